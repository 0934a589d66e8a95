/*
 * Unchecked exception type; its constructors keep no message or index, and getField returns 0.
 */
package com.dalvato.sync.pim;

public class FieldFullException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FieldFullException(String a_Msg, int a_Index) {}
	public FieldFullException(String a_Msg) {}
	public FieldFullException() {}

	public int getField() { return 0; }
}
