package com.dalvato.sync.xml;

/**
 * Exception for file xml parser. 
 */
public class XmlParserException extends Exception {

	/**
	 * Serial
	 */
	static final long serialVersionUID = 0;

	public static final int FILE_NOT_FOUND = 2;
	public static final int PARSING_ERROR = 3;

	private int _exceptionType;

	/**
	 * Exception message.
	 * 
	 * @param a_ErrorType Expception type.
	 * @param a_Message Expception message.
	 */
	public static String getMessage(final int a_ErrorType, String a_Message) {
		// The message for PARSING_ERROR ignores a_Message. FILE_NOT_FOUND embeds it, printing
		// "null" when it is null. Other types use a_Message, or "Unknown error" when it is null.
		StringBuffer msg = new StringBuffer(100);
		switch (a_ErrorType) {
			case FILE_NOT_FOUND:
				msg.append("file " + a_Message + " not found");
				break;
	
			case PARSING_ERROR:
			    msg.append("parsing error");
			    break;
	
			default:
			    if (a_Message != null) {
			        msg.append(a_Message);
			    } else {
			        msg.append("Unknown error");
			    }
		}
	
		return msg.toString();
	}

	/**
	 * Create a XmlParserException.
	 * 
	 * @param a_ErrorType Exception type.
	 * @param a_Cause Exception cause.
	 */
	public XmlParserException(final int a_ErrorType, Throwable a_Cause) {
		// The message comes from the cause, not from getMessage(int, String).
		super(a_Cause);
		_exceptionType = a_ErrorType;
	}

	/**
	 * Get Expception type.
	 * 
	 * @return Expception type.
	 */
	public int getExceptionType()  {
	    return _exceptionType;
	}
}
