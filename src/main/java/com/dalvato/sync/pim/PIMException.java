package com.dalvato.sync.pim;

/** Exception thrown by the PIM layer, with its reason */
public class PIMException extends Exception {
	private static final long serialVersionUID = 1L;
	private int _reason;

	public PIMException(String a_Msg, int a_Reason) {
		super(a_Msg);
		_reason = a_Reason;
	}

	public int getReason() { return _reason; }
}
