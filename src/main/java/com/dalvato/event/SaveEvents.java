/*
 * Receives events one at a time, main or plain, then commits.
 */
package com.dalvato.event;

public interface SaveEvents {
	void putEvent(TEvent a_Event);
	void putMainEvent(TEvent a_Event);
	void commit();
}
