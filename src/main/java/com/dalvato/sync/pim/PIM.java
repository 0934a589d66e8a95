package com.dalvato.sync.pim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Android system PIM Object Implementation */
public class PIM {
	/** Open the PIM list in read only mode */
	public static final int READ_ONLY = 1;

	/** Open the PIM list in write only mode */
	public static final int WRITE_ONLY = 2;

	/** Open the PIM list in read/write mode */
	public static final int READ_WRITE = 3;

	/** Indicates that what is being accessed is a ContactList */
	public static final int CONTACT_LIST = 1;

	/** Constructor parameter */
	private Object _parameter;

	/** Unique instance of PIM */
	private static PIM _pim;
	
	/** Private constructor */
	private PIM(Object a_Parameter) {
		_parameter = a_Parameter;
	}

	/** Returns the unique instance of PIM */
	public static PIM getInstance(Object a_Parameter)
	{
		// Only the first call's parameter is kept. Later calls return the same instance and ignore
		// theirs.
		if (_pim == null)
		{
			_pim = new PIM(a_Parameter);
		}

		return _pim;
	}

	/** Returns an instance of a ContactList, or null for other list types */
	public PIMList openPIMList(int a_PimListType, int a_Mode) {
		PIMList openPIMList = null;
		
		if ( a_PimListType == CONTACT_LIST) {
			openPIMList = new ContactList(_parameter);
		}

		return openPIMList;
	}

	/**
	 * The group id is stored on the list and later picks which contacts ids() enumerates.
	 */
	public PIMList openPIMList(int a_PimListType, int a_Mode, String a_GroupId) {
		PIMList openPIMList = null;
		if ( a_PimListType == CONTACT_LIST) {
			openPIMList = new ContactList(_parameter, a_GroupId);
		}

		return openPIMList;
	}


	/**
	 * These serial-format and listing methods do nothing or return null.
	 */
	public String[] listPIMLists(int PIMListType) { return null; }

	public PIMItem[] fromSerialFormat(InputStream is, String dataFormat) { return null; }

	public void toSerialFormat(PIMItem item, OutputStream os, String dataFormat, String charEncoding) throws PIMException, IOException {}

	public String[] supportedSerialFormats(int pimListType) { return null; }

}
