/*
 * Checked exception whose message describes a failed or rejected server call.
 */
package com.vallevel.sng.androidclient;

public class SNCallException extends Exception {
	private static final long	serialVersionUID	= 1L;

	public SNCallException(String message) {
		super(message);
	}
}
