package com.dalvato.sync.parser;

/**
 * Serialises a TDevInf to WbXML in a fixed element order. Properties are added through
 * BDevInfPropertyWriter into the same writer.
 */
public class BDevInfWriter {
	protected WbXmlWriter _writer;

	public BDevInfWriter() {
		_writer = new WbXmlWriter(500);
	}
	
	public byte[] getData() {
		return _writer.getData();
	}

	private void syncCapabilities(TSyncCapabilities a_SyncCapabilities) {
		_writer.startElement(65);
		// ContentType and Version are always written. FieldLevel is written as an empty element
		// only when true.
		_writer.element(66, a_SyncCapabilities.ContentType);
		_writer.element(96, a_SyncCapabilities.Version);

		if (a_SyncCapabilities.FieldLevel) {
			_writer.element(117);
		}

		if (a_SyncCapabilities.Properties != null) {
			BDevInfPropertyWriter.properties(_writer,
					a_SyncCapabilities.Properties);
		}

		_writer.endElement(65);
	}// syncCapabilities

	/**
	 * A null argument writes nothing, so optional preferences can be passed in directly.
	 */
	private void encodingInf(int a_Id, TEncodingInf a_EncodingInf) {
		if (a_EncodingInf != null) {
			_writer.startElement(a_Id);
			_writer.element(66, a_EncodingInf.ContentType);
			_writer.element(96, a_EncodingInf.Version);
			_writer.endElement(a_Id);
		}
	}// encodingInf

	private void filterCapabilities(TFilterCapabilities a_Capabilities) {
		if (a_Capabilities != null) {
			_writer.startElement(115);
			_writer.element(66, a_Capabilities.Type);
			_writer.element(96, a_Capabilities.Version);

			int i;
			if (a_Capabilities.KeyWords != null) {
				for (i = 0; i < a_Capabilities.KeyWords.length; i++) {
					_writer.element(116,
							a_Capabilities.KeyWords[i]);
				}
			}

			if (a_Capabilities.PropNames != null) {
				for (i = 0; i < a_Capabilities.PropNames.length; i++) {
					_writer.element(84,
							a_Capabilities.PropNames[i]);
				}
			}

			_writer.endElement(115);
		}
	}// filterCapabilities

	private void dataStore(TDataStore a_DataStore) {
		_writer.startElement(67);
		_writer.element(89, a_DataStore.SourceRef);

		if ((a_DataStore.DisplayName != null)
				&& (a_DataStore.DisplayName.length() > 0)) {
			_writer.element(72, a_DataStore.DisplayName);
		}

		// Order is preferred decoding, then each decoding (85), then preferred encoding, then each
		// encoding (93).
		encodingInf(86, a_DataStore.DecodingPref);

		int i;
		if (a_DataStore.Decoding != null) {
			for (i = 0; i < a_DataStore.Decoding.length; i++) {
				encodingInf(85, a_DataStore.Decoding[i]);
			}
		}

		encodingInf(94, a_DataStore.EncodingPref);

		if (a_DataStore.Encoding != null) {
			for (i = 0; i < a_DataStore.Encoding.length; i++) {
				encodingInf(93, a_DataStore.Encoding[i]);
			}
		}

		if (a_DataStore.SyncCapabilities != null) {
			for (i = 0; i < a_DataStore.SyncCapabilities.length; i++) {
				syncCapabilities(a_DataStore.SyncCapabilities[i]);
			}
		}

		if (a_DataStore.SupportHierarchicalSync) {
			_writer.element(118);
		}

		// A null or empty mode array writes no list element at all.
		if ((a_DataStore.SyncModes != null) && (a_DataStore.SyncModes.length > 0)) {
			_writer.startElement(91);
			for (i = 0; i < a_DataStore.SyncModes.length; i++) {
				_writer.element(92, Integer
						.toString(a_DataStore.SyncModes[i]));
			}
			_writer.endElement(91);
		}

		if (a_DataStore.FilterRx != null) {
			encodingInf(114, a_DataStore.FilterRx);
		}

		if (a_DataStore.FilterCapabilities != null) {
			filterCapabilities(a_DataStore.FilterCapabilities);
		}

		_writer.endElement(67);
	}// dataStore

	public void write(TDevInf a_DevInf) {
		_writer.startDocument(2,
				4131, false);

		_writer.startElement(70);
		// The DTD version is always "1.2", whatever VersionDtd holds.
		_writer.element(97, "1.2");
		// Identification fields are written even when null.
		_writer.element(77, a_DevInf.Manufacturer);
		_writer.element(81, a_DevInf.Model);
		_writer.element(75, a_DevInf.Firmware);
		_writer.element(90, a_DevInf.Software);
		_writer.element(76, a_DevInf.Hardware);
		_writer.element(69, a_DevInf.DeviceId);
		_writer.element(71, a_DevInf.DeviceType);

		// Capability flags are written as empty elements, and only when true.
		if (a_DevInf.Utc) {
			_writer.element(103);
		}

		if (a_DevInf.SupportLargeObjs) {
			_writer.element(105);
		}

		if (a_DevInf.SupportNumberOfChanges) {
			_writer.element(104);
		}

		if (a_DevInf.DataStores != null) {
			for (int i = 0; i < a_DevInf.DataStores.length; i++) {
				dataStore(a_DevInf.DataStores[i]);
			}
		}

		_writer.endElement(70);
	}
}
