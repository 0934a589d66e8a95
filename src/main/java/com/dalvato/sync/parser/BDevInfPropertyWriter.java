package com.dalvato.sync.parser;

/**
 * Writes prop and propParam elements. properties() appends to a caller's writer, while write()
 * builds a standalone document in the internal writer.
 */
public class BDevInfPropertyWriter {

	protected WbXmlWriter _writer;

	/**
	 * Default constructor
	 */
	public BDevInfPropertyWriter() {
		_writer = new WbXmlWriter(500);
	}

	/**
	 * Writes the propParams
	 * 
	 * @param a_Writer
	 *            WbXmlWriter to use for the writing
	 * @param a_PropParam
	 *            param to write
	 */
	private static void propParam(WbXmlWriter a_Writer,
			TPropParam a_PropParam) {
		// Optional text fields are left out when null or empty. Name is always written.
		if ((a_PropParam.DisplayName != null)
				&& (a_PropParam.DisplayName.length() > 0)) {
			a_Writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_DISPLAYNAME,
					a_PropParam.DisplayName);
		}

		a_Writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_PARAMNAME, a_PropParam.Name);

		if ((a_PropParam.Type != null) && (a_PropParam.Type.length() > 0)) {
			a_Writer
					.element(SYNCMLENUM.XltTagID.TN_DEVINF_DATATYPE, a_PropParam.Type);
		}

		// Each enum value becomes its own element, in array order.
		if (a_PropParam.ValEnums != null) {
			for (int i = 0; i < a_PropParam.ValEnums.length; i++) {
				a_Writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_VALENUM,
						a_PropParam.ValEnums[i]);
			}// for
		}
	}// propParam

	/**
	 * Writes the property
	 * 
	 * @param a_Writer
	 *            WbXmlWriter to use for the writing
	 * @param a_Property
	 *            TProperty to write
	 */
	private static void property(WbXmlWriter a_Writer, TProperty a_Property) {
		a_Writer.startElement(SYNCMLENUM.XltTagID.TN_DEVINF_PROPERTY);

		if ((a_Property.DisplayName != null)
				&& (a_Property.DisplayName.length() > 0)) {
			a_Writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_DISPLAYNAME,
					a_Property.DisplayName);
		}

		a_Writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_PROPNAME, a_Property.Name);

		// MaxSize is written only when positive, so zero is treated as "not given".
		if (a_Property.MaxSize > 0) {
			a_Writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_MAXSIZE, Integer
					.toString(a_Property.MaxSize));
		}

		int i;
		if (a_Property.ValEnums != null) {
			for (i = 0; i < a_Property.ValEnums.length; i++) {
				a_Writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_VALENUM,
						a_Property.ValEnums[i]);
			}// for
		}

		// propParam() writes only the body of a param, so the 110 wrapper has to be opened and
		// closed here.
		if (a_Property.PropParams != null) {
			for (i = 0; i < a_Property.PropParams.length; i++) {
				a_Writer.startElement(SYNCMLENUM.XltTagID.TN_DEVINF_PROPPARAM);
				propParam(a_Writer, a_Property.PropParams[i]);
				a_Writer.endElement(SYNCMLENUM.XltTagID.TN_DEVINF_PROPPARAM);
			}// for
		}

		a_Writer.endElement(SYNCMLENUM.XltTagID.TN_DEVINF_PROPERTY);

	}// property

	/**
	 * Writes the properties
	 * 
	 * @param a_Writer
	 *            WbXmlWriter to use for the writing
	 * @param a_Properties
	 *            TProperty to write
	 */
	public static void properties(WbXmlWriter a_Writer,
			TProperty[] a_Properties) {
		if (a_Properties != null) {
			for (int i = 0; i < a_Properties.length; i++) {
				property(a_Writer, a_Properties[i]);
			}// for
		}
	}

	/**
	 * Writes the properties in internal WbXmlWriter
	 * 
	 * @param a_Properties
	 *            TProperty to write
	 */
	public void write(TProperty[] a_Properties) {
		if (a_Properties != null) {
			// A null array starts no document, so getData() returns whatever the writer already
			// holds.
			_writer.startDocument(SYNCMLENUM.Extension.DEVINF,
					SYNCMLENUM.SyncMLParam.WBXML_DEVINF_IDENTIFIER_12, false);

			for (int i = 0; i < a_Properties.length; i++) {
				property(_writer, a_Properties[i]);
			}// for
		}
	}

	/**
	 * Get WbXML Data
	 * 
	 * @return byte array to define the WbXML message
	 */
	public byte[] getData() {
		return _writer.getData();
	}
}
