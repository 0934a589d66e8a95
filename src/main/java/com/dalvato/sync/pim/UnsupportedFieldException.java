package com.dalvato.sync.pim;

/** Exception thrown when an unsupported field is used */
public class UnsupportedFieldException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Arguments are discarded, so getMessage returns null and getField always returns 0.
	 */
	public UnsupportedFieldException(String a_Msg, int a_Index) {}
	public UnsupportedFieldException(String a_Msg) {}
	public UnsupportedFieldException() {}

	public int getField() { return 0; }
}
