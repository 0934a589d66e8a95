/*
 * Checked exception that carries an integer error code alongside the usual optional message. Each
 * constructor stores the code, which is one of the constants declared here, and callers read it
 * back with getExceptionType to tell failures apart. The code is not checked, so any int is
 * accepted and returned unchanged.
 */
package com.dalvato.sync.encoder.pim;

public class SyncException extends Exception
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The default of 0 matches no declared constant, but both constructors overwrite it.
	 */
	private int _exceptionType = 0;
	// Constants for exception types
	public final static int SECURITY_ERROR = 1;
	public final static int LOGIN_MISSING = 2;
	public final static int PWD_MISSING = 3;
	public final static int URL_MISSING = 4;
	public final static int DATABASE_OPEN_ERROR = 5;
	public final static int LIST_IDS_ERROR = 6;
	public final static int DATABASE_NOT_FOUND = 7;
	public final static int DATABASE_CLOSE_ERROR = 8;
	public final static int ITEM_INVALID = 9;
	public final static int ITEM_PARSING_ERROR = 10;
	public final static int ITEM_NOT_FOUND= 11;
	public final static int ITEM_ACCESS_ERROR= 12;
	public final static int ITEM_ALREADY_EXISTS = 13;
	public final static int ITEM_CREATION_ERROR = 14;
	public final static int SYNC_RESULTS_ERROR = 15;
	public final static int CONNECTION_ERROR = 16;
	public final static int NO_RESPONSE = 17;
	public final static int DATABASE_FULL_ERROR = 18;
	public final static int ITEM_INVALID_SIZE = 19;
	public final static int BAD_FORMAT = 20;
	public final static int ITEM_LEAVE_FILTER = 21;
	public final static int CONNECTION_TIME_OUT = 22;

	/**
	 * Without a message, getMessage falls back to whatever the Exception base gives.
	 */
	public SyncException(int a_ErrorType) {
		super();
		_exceptionType = a_ErrorType;
	}
	
	public SyncException(int a_ErrorType, String detailMessage) {
		super(detailMessage);
		_exceptionType = a_ErrorType;
	}

	public int getExceptionType() {
		return _exceptionType;
	}
	
	

};
