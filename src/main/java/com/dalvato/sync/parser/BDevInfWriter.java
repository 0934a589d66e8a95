/*
 * Serializes a TDevInf tree into one device-information WBXML document. write starts the document
 * and emits the root element with its device fields, then walks each data store. dataStore calls
 * encodingInf, syncCapabilities and filterCapabilities for its nested parts. syncCapabilities
 * passes properties to BDevInfPropertyWriter.properties on the same _writer, so every element
 * lands in one buffer, which getData returns once write has run.
 */
package com.dalvato.sync.parser;

public class BDevInfWriter {
	protected WbXmlWriter _writer;

	public BDevInfWriter() {
		_writer = new WbXmlWriter(500);
	}
	
	public byte[] getData() {
		return _writer.getData();
	}

	/**
	 * Writes one CTCap block: content type and version every time, FieldLevel as an empty element
	 * only when set, then the properties nested before the closing tag, where BDevInfReader routes
	 * them to its property reader.
	 */
	private void syncCapabilities(TSyncCapabilities a_SyncCapabilities) {
		_writer.startElement(SYNCMLENUM.XltTagID.TN_DEVINF_CTCAP);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_CTTYPE, a_SyncCapabilities.ContentType);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_VERCT, a_SyncCapabilities.Version);

		if (a_SyncCapabilities.FieldLevel) {
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_FIELDLEVEL);
		}

		if (a_SyncCapabilities.Properties != null) {
			BDevInfPropertyWriter.properties(_writer,
					a_SyncCapabilities.Properties);
		}

		_writer.endElement(SYNCMLENUM.XltTagID.TN_DEVINF_CTCAP);
	}// syncCapabilities

	/**
	 * A null a_EncodingInf writes nothing, so optional preferences and entries can be passed in
	 * without checks; a_Id picks the wrapping tag, e.g. TN_DEVINF_RXPREF for the preferred one and
	 * TN_DEVINF_RX for each extra entry.
	 */
	private void encodingInf(int a_Id, TEncodingInf a_EncodingInf) {
		if (a_EncodingInf != null) {
			_writer.startElement(a_Id);
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_CTTYPE, a_EncodingInf.ContentType);
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_VERCT, a_EncodingInf.Version);
			_writer.endElement(a_Id);
		}
	}// encodingInf

	private void filterCapabilities(TFilterCapabilities a_Capabilities) {
		if (a_Capabilities != null) {
			_writer.startElement(SYNCMLENUM.XltTagID.TN_DEVINF_FILTERCAP);
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_CTTYPE, a_Capabilities.Type);
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_VERCT, a_Capabilities.Version);

			// Keywords go first, then property names, each as a repeated single element;
			// BDevInfReader collects them back into the KeyWords and PropNames arrays.
			int i;
			if (a_Capabilities.KeyWords != null) {
				for (i = 0; i < a_Capabilities.KeyWords.length; i++) {
					_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_FILTERKEYWORD,
							a_Capabilities.KeyWords[i]);
				}
			}

			if (a_Capabilities.PropNames != null) {
				for (i = 0; i < a_Capabilities.PropNames.length; i++) {
					_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_PROPNAME,
							a_Capabilities.PropNames[i]);
				}
			}

			_writer.endElement(SYNCMLENUM.XltTagID.TN_DEVINF_FILTERCAP);
		}
	}// filterCapabilities

	/**
	 * Children go out in a fixed order: source ref, display name, receive preference and entries,
	 * transmit preference and entries, CTCaps, hierarchical flag, sync modes, receive filter,
	 * filter capabilities.
	 */
	private void dataStore(TDataStore a_DataStore) {
		_writer.startElement(SYNCMLENUM.XltTagID.TN_DEVINF_DATASTORE);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_SOURCEREF, a_DataStore.SourceRef);

		// An empty display name is skipped just like a null one.
		if ((a_DataStore.DisplayName != null)
				&& (a_DataStore.DisplayName.length() > 0)) {
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_DISPLAYNAME, a_DataStore.DisplayName);
		}

		encodingInf(SYNCMLENUM.XltTagID.TN_DEVINF_RXPREF, a_DataStore.DecodingPref);

		int i;
		if (a_DataStore.Decoding != null) {
			for (i = 0; i < a_DataStore.Decoding.length; i++) {
				encodingInf(SYNCMLENUM.XltTagID.TN_DEVINF_RX, a_DataStore.Decoding[i]);
			}
		}

		encodingInf(SYNCMLENUM.XltTagID.TN_DEVINF_TXPREF, a_DataStore.EncodingPref);

		if (a_DataStore.Encoding != null) {
			for (i = 0; i < a_DataStore.Encoding.length; i++) {
				encodingInf(SYNCMLENUM.XltTagID.TN_DEVINF_TX, a_DataStore.Encoding[i]);
			}
		}

		if (a_DataStore.SyncCapabilities != null) {
			for (i = 0; i < a_DataStore.SyncCapabilities.length; i++) {
				syncCapabilities(a_DataStore.SyncCapabilities[i]);
			}
		}

		if (a_DataStore.SupportHierarchicalSync) {
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_HIERARCHICALSYNC);
		}

		// Each mode is written as decimal text, e.g. SyncModes {1, 2} gives two SyncType elements
		// "1" and "2", which the reader turns back into ints with Integer.parseInt; an empty array
		// writes no SyncCap at all.
		if ((a_DataStore.SyncModes != null) && (a_DataStore.SyncModes.length > 0)) {
			_writer.startElement(SYNCMLENUM.XltTagID.TN_DEVINF_SYNCCAP);
			for (i = 0; i < a_DataStore.SyncModes.length; i++) {
				_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_SYNCTYPE, Integer
						.toString(a_DataStore.SyncModes[i]));
			}
			_writer.endElement(SYNCMLENUM.XltTagID.TN_DEVINF_SYNCCAP);
		}

		if (a_DataStore.FilterRx != null) {
			encodingInf(SYNCMLENUM.XltTagID.TN_DEVINF_RXFILTER, a_DataStore.FilterRx);
		}

		if (a_DataStore.FilterCapabilities != null) {
			filterCapabilities(a_DataStore.FilterCapabilities);
		}

		_writer.endElement(SYNCMLENUM.XltTagID.TN_DEVINF_DATASTORE);
	}// dataStore

	public void write(TDevInf a_DevInf) {
		_writer.startDocument(SYNCMLENUM.Extension.DEVINF,
				SYNCMLENUM.SyncMLParam.WBXML_DEVINF_IDENTIFIER_12, false);

		_writer.startElement(SYNCMLENUM.XltTagID.TN_DEVINF_DEVINF);
		// The DTD version is the literal "1.2" whatever a_DevInf.VersionDtd holds, in line with
		// the 1.2 identifier given to startDocument.
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_VERDTD, "1.2");
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_MAN, a_DevInf.Manufacturer);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_MOD, a_DevInf.Model);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_FWV, a_DevInf.Firmware);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_SWV, a_DevInf.Software);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_HWV, a_DevInf.Hardware);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_DEVID, a_DevInf.DeviceId);
		_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_DEVTYP, a_DevInf.DeviceType);

		// Boolean capabilities become empty marker elements, written only when true.
		if (a_DevInf.Utc) {
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_UTC);
		}

		if (a_DevInf.SupportLargeObjs) {
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_LARGEOBJECT);
		}

		if (a_DevInf.SupportNumberOfChanges) {
			_writer.element(SYNCMLENUM.XltTagID.TN_DEVINF_NOFM);
		}

		if (a_DevInf.DataStores != null) {
			for (int i = 0; i < a_DevInf.DataStores.length; i++) {
				dataStore(a_DevInf.DataStores[i]);
			}
		}

		_writer.endElement(SYNCMLENUM.XltTagID.TN_DEVINF_DEVINF);
	}
}
