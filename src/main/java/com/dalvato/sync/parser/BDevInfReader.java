package com.dalvato.sync.parser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class used to decode devinf WbXML packet
 */
public class BDevInfReader extends BSyncMLCommonReader implements IWbXmlEvent {

	/**
	 * Class TFilterParam
	 */
	private class TFilterParam {
		/**
		 * Collects keyword and property-name strings while a filter capabilities element is open.
		 * end(115) copies them into arrays.
		 */
		public TFilterParam() {
		}

		public Vector<String> KeyWords = new Vector<String>();
		public Vector<String> PropNames = new Vector<String>();
	};

	/**
	 * TDevInf Object
	 */
	protected TDevInf _devInf; // Object affectation in Constructor

	/**
	 * List in DataStore
	 */
	protected Vector<String> _syncCapList;

	/**
	 * Tag CTCap
	 */
	protected boolean _ctCap;

	/**
	 * Object TFilterParam
	 */
	protected TFilterParam _filterParam;

	/**
	 * PropertyReader Object
	 */
	protected BDevInfPropertyReader _propertyReader;

	/**
	 * Constructor
	 * 
	 * @param a_DevInf
	 *            TDevInf to use to store data
	 */
	public BDevInfReader(TDevInf a_DevInf) {
		// Parsed values are written into the given object once the device info root element opens.
		_devInf = a_DevInf;
	}

	/**
	 * Method used to parse the devinf document
	 * 
	 * @param a_MimeType
	 *            type of the return
	 * @param a_Data
	 *            Devinf documents
	 */
	public void processData(String a_MimeType, byte[] a_Data) throws IOException {
		// Parse the WbXML buffer
		WbXmlParser parser = new WbXmlParser(this,
				SYNCMLENUM.DevInfExtension);

		// An IOException is printed and rethrown, so the caller sees that parsing failed.
		try {
			parser.parseBuffer(a_Data);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Starts a TSyncML element
	 * 
	 * @param a_tagId
	 *            SyncML Id of the element
	 */
	public void start(int a_tagId) {
		// Container elements push their parent and become current, and end() pops them back. Flag
		// elements only mark the current object when its type matches.
		switch (a_tagId) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_FIELDLEVEL: // field level
			if ((_currentObject != null)
					&& _currentObject._object.getClass().isAssignableFrom(
							TSyncCapabilities.class)) {
				((TSyncCapabilities) _currentObject._object).FieldLevel = true;
			}
			break;

		// The new sync capabilities object goes into the parent's item list right away, so a
		// parent object must already be current. A fresh property reader per element keeps props
		// from leaking between capabilities.
		case SYNCMLENUM.XltTagID.TN_DEVINF_CTCAP: // sync capabilities
			_stackObject.push(_currentObject);
			TObject newObject = new TObject(new TSyncCapabilities(), a_tagId);
			_currentObject._itemList.addElement(newObject._object);
			_currentObject = newObject;

			_propertyReader = new BDevInfPropertyReader();
			break;

		// Starting a new list drops any earlier one that was never closed.
		case SYNCMLENUM.XltTagID.TN_DEVINF_SYNCCAP: // list of sync modes
			_syncCapList = new Vector<String>();
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_HIERARCHICALSYNC:
			if ((_currentObject != null)
					&& _currentObject._object.getClass().isAssignableFrom(
							TDataStore.class)) {
				((TDataStore) _currentObject._object).SupportHierarchicalSync = true;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_NOFM:
			if ((_currentObject != null)
					&& _currentObject._object.getClass().isAssignableFrom(
							TDevInf.class)) {
				((TDevInf) _currentObject._object).SupportNumberOfChanges = true;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_LARGEOBJECT:
			if ((_currentObject != null)
					&& _currentObject._object.getClass().isAssignableFrom(
							TDevInf.class)) {
				((TDevInf) _currentObject._object).SupportLargeObjs = true;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_UTC:
			break; // Nothing to do

		// The data store is listed under the device info root, so the root has to be open before
		// it.
		case SYNCMLENUM.XltTagID.TN_DEVINF_DATASTORE: // data store
			_stackObject.push(_currentObject);
			TObject storeObject = new TObject(new TDataStore(), a_tagId);
			_currentObject._itemList.addElement(storeObject._object);
			_currentObject = storeObject;
			break;

		// Memory info is not listed. end(73) assigns it to the parent data store.
		case SYNCMLENUM.XltTagID.TN_DEVINF_DSMEM: // data store memory
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TDSMem(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_SHAREDMEM: // shared memory
			if ((_currentObject != null)
					&& _currentObject._object.getClass().isAssignableFrom(
							TDSMem.class)) {
				((TDSMem) _currentObject._object).Shared = true;
			}
			break;

		// The root replaces the current object without pushing, so end(70) pops nothing.
		case SYNCMLENUM.XltTagID.TN_DEVINF_DEVINF: // device info root
			_currentObject = new TObject(_devInf, a_tagId);
			break;

		// These three elements share TEncodingInf. The tag stored in TObject decides which data
		// store field receives it at end().
		case SYNCMLENUM.XltTagID.TN_DEVINF_RXPREF:
		case SYNCMLENUM.XltTagID.TN_DEVINF_TXPREF:
		case SYNCMLENUM.XltTagID.TN_DEVINF_RXFILTER:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TEncodingInf(), a_tagId);
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_FILTERCAP: // filter capabilities
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TFilterCapabilities(), a_tagId);
			_filterParam = new TFilterParam();
			break;

		// While sync capabilities is current, unknown tags go to the property reader, which keeps
		// its own current object and stack.
		default:
			// Properties inside a sync capabilities element
			if ((_propertyReader != null) && (_currentObject != null)) {
				if (_currentObject._type == SYNCMLENUM.XltTagID.TN_DEVINF_CTCAP) {
					_propertyReader.start(a_tagId);
				}
			}
			break;
		}// switch(a_tagId)

		_currentTag = a_tagId;
	}

	/**
	 * Ends a TSyncML element
	 * 
	 * @param a_tagId
	 *            SyncML Id of the element
	 */
	public void end(int a_tagId) {
		switch (a_tagId) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_CTCAP:
			// Properties come from the property reader and are null when none were read.
			_currentObject._itemList.removeAllElements();
			((TSyncCapabilities) _currentObject._object).Properties = _propertyReader
					.getProperties();
			_currentObject = _stackObject.pop();
			_propertyReader = null;
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_SYNCCAP:
			if (_syncCapList != null) {
				// Each collected entry is parsed as an int. A non-numeric entry throws
				// NumberFormatException out of end(), which processData() does not catch.
				int nb = _syncCapList.size();

				if (nb > 0) {
					((TDataStore) _currentObject._object).SyncModes = new int[_syncCapList
							.size()];
					int i = 0;
					while (i < nb) {
						((TDataStore) _currentObject._object).SyncModes[i] = Integer
								.parseInt(_syncCapList.elementAt(i));
						++i;
					}
				}

				// Cleared so that later tag-92 text outside a list is ignored by dataStore().
				_syncCapList = null;
			}
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_DATASTORE:
			// When no sync capabilities were collected, SyncCapabilities keeps its previous value.
			if (_currentObject._itemList.size() > 0) {
				((TDataStore) _currentObject._object).SyncCapabilities = new TSyncCapabilities[_currentObject._itemList
						.size()];
				_currentObject._itemList
						.copyInto(((TDataStore) _currentObject._object).SyncCapabilities);
				_currentObject._itemList.removeAllElements();
			}
			_currentObject = _stackObject.pop();
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_DSMEM:
			// The popped parent is cast to TDataStore, so memory info is expected directly inside
			// a data store.
			TObject object = _stackObject.pop();
			((TDataStore) object._object).Memory = (TDSMem) _currentObject._object;
			_currentObject = object;
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_DEVINF:
			// The root is not popped and stays the current object after it closes.
			if (_currentObject._itemList.size() > 0) {
				((TDevInf) _currentObject._object).DataStores = new TDataStore[_currentObject._itemList
						.size()];
				_currentObject._itemList
						.copyInto(((TDevInf) _currentObject._object).DataStores);
				_currentObject._itemList.removeAllElements();
			}
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_RXPREF:
		case SYNCMLENUM.XltTagID.TN_DEVINF_TXPREF:
		case SYNCMLENUM.XltTagID.TN_DEVINF_RXFILTER:
			setEncodingInf();
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_FILTERCAP:
			object = _stackObject.pop();

			// Arrays are assigned only when non-empty, so a filter with no keywords leaves
			// KeyWords unchanged.
			if (_filterParam.KeyWords.size() > 0) {
				((TFilterCapabilities) _currentObject._object).KeyWords = new String[_filterParam.KeyWords
						.size()];
				_filterParam.KeyWords
						.copyInto(((TFilterCapabilities) _currentObject._object).KeyWords);
			}

			if (_filterParam.PropNames.size() > 0) {
				((TFilterCapabilities) _currentObject._object).PropNames = new String[_filterParam.PropNames
						.size()];
				_filterParam.PropNames
						.copyInto(((TFilterCapabilities) _currentObject._object).PropNames);
			}

			((TDataStore) object._object).FilterCapabilities = (TFilterCapabilities) _currentObject._object;

			_currentObject = object;
			_filterParam = null;
			break;

		default:
			if ((_propertyReader != null) && (_currentObject != null)) {
				if (_currentObject._type == SYNCMLENUM.XltTagID.TN_DEVINF_CTCAP) {
					_propertyReader.end(a_tagId);
				}
			}
			break;
		}// switch(a_tagId)

		_currentTag = 0;
	}

	/**
	 * Gets the data of the element
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	public void data(String a_Data) {
		// Text goes first by the current object's type, then by _currentTag. Inside sync
		// capabilities it also reaches the property reader, which ignores it unless a prop is
		// open.
		if (_currentObject != null) {
			switch (_currentObject._type) {
			case SYNCMLENUM.XltTagID.TN_DEVINF_DEVINF:
				devinf(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_DEVINF_CTCAP:
				syncCap(a_Data);

				if (_propertyReader != null) {
					_propertyReader.data(a_Data);
				}
				break;
			case SYNCMLENUM.XltTagID.TN_DEVINF_FILTERCAP:
				filterCap(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_DEVINF_RXPREF:
			case SYNCMLENUM.XltTagID.TN_DEVINF_TXPREF:
			case SYNCMLENUM.XltTagID.TN_DEVINF_RXFILTER:
				encodingInf(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_DEVINF_DATASTORE:
				dataStore(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_DEVINF_DSMEM:
				dsMem(a_Data);
				break;
			}// switch (_currentObject._type)

			_currentTag = 0;
		}// if (_currentObject != null)
	}

	/**
	 * Gets the data of the element TSyncML(Devinf) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void devinf(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_MAN:
			((TDevInf) _currentObject._object).Manufacturer = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_MOD:
			((TDevInf) _currentObject._object).Model = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_FWV:
			((TDevInf) _currentObject._object).Firmware = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_SWV:
			((TDevInf) _currentObject._object).Software = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_DEVID:
			((TDevInf) _currentObject._object).DeviceId = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_DEVTYP:
			((TDevInf) _currentObject._object).DeviceType = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_VERDTD:
			((TDevInf) _currentObject._object).VersionDtd = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(DataStore) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void dataStore(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_SOURCEREF:
			((TDataStore) _currentObject._object).SourceRef = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_DISPLAYNAME:
			((TDataStore) _currentObject._object).DisplayName = a_Data;
			break;
		// Unlike the property reader, a non-numeric value here throws out of data().
		case SYNCMLENUM.XltTagID.TN_DEVINF_MAXGUIDSIZE:
			((TDataStore) _currentObject._object).MaxGuidSize = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_SYNCTYPE:
			// Sync types are kept only inside an open sync-mode list.
			if (_syncCapList != null) {
				_syncCapList.addElement(a_Data);
			}
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(EncodingInf) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void encodingInf(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_CTTYPE:
			((TEncodingInf) _currentObject._object).ContentType = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_VERCT:
			((TEncodingInf) _currentObject._object).Version = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(SyncCap) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void syncCap(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_CTTYPE:
			((TSyncCapabilities) _currentObject._object).ContentType = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_VERCT:
			((TSyncCapabilities) _currentObject._object).Version = a_Data;
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(FilterCap) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void filterCap(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_CTTYPE:
			((TFilterCapabilities) _currentObject._object).Type = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_VERCT:
			((TFilterCapabilities) _currentObject._object).Version = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_FILTERKEYWORD:
			_filterParam.KeyWords.addElement(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_PROPNAME:
			_filterParam.PropNames.addElement(a_Data);
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(DsMem) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void dsMem(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_MAXMEM:
			((TDSMem) _currentObject._object).MaxMem = Integer
					.parseInt(a_Data);
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_MAXID:
			((TDSMem) _currentObject._object).MaxId = Integer.parseInt(a_Data);
			break;
		}
	}

	/**
	 * Ends the current TEncodingInf object
	 */
	protected void setEncodingInf() {
		// Pop the parent data store object
		TObject object = _stackObject.pop();

		// The popped parent is cast to TDataStore for all three encoding kinds.
		switch (_currentObject._type) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_RXPREF:
			((TDataStore) object._object).DecodingPref = (TEncodingInf) _currentObject._object;
			_currentObject = object;
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_TXPREF:
			((TDataStore) object._object).EncodingPref = (TEncodingInf) _currentObject._object;
			_currentObject = object;
			break;

		case SYNCMLENUM.XltTagID.TN_DEVINF_RXFILTER:
			((TDataStore) object._object).FilterRx = (TEncodingInf) _currentObject._object;
			_currentObject = object;
			break;
		}// switch (_currentObject._type)
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id,
			Hashtable<Integer, WbXmlParser.Attribute> a_Attributes) throws IOException {
		// Tags that the table maps to 0 are dropped without reaching start().
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);

		if (tagId != 0) {
			start(tagId);
		}

		return null;
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public void endElement(int a_Ext, int a_Id) throws IOException {
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);

		if (tagId != 0) {
			end(tagId);
		}
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public boolean dataElement(String a_Data) throws IOException {
		// Null or empty text is skipped. The return value is always false.
		if ((a_Data != null) && (a_Data.length() > 0)) {
			data(a_Data);
		}

		return false;
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public void dataElement(byte[] a_Data) throws IOException {
		if ((a_Data != null) && (a_Data.length > 0)) {
			// The bytes are decoded with the platform default charset.
			data(new String(a_Data));
		}
	}

	/**
	 * IWbXmlEvent interface implementation (for conversion)
	 */
	@Override
	public void dataElement(byte[] a_Data, int a_Size) throws IOException {
	}

	/**
	 * Associates CTCap tag with a datastore
	 * 
	 * @param a_CtCapList
	 *            data to associates
	 */
	protected void ctCapInDataStore(Vector<TSyncCapabilities> a_CtCapList) {
		// Gives each data store the CTCaps whose ContentType matches its EncodingPref ContentType,
		// ignoring case. One CTCap can go to several stores. For example, with store 0 preferring
		// text/x-vcard, store 1 preferring text/calendar, and CTCaps [TEXT/X-VCARD], only store 0
		// gets a one-element array. Stores with no match keep their existing array.
		if ((_devInf.DataStores == null)
				|| (_devInf.DataStores.length == 0)
				|| (a_CtCapList == null)
				|| (a_CtCapList.size() == 0)) {
			return;
		}

		Vector[] ctCapTree = new Vector[_devInf.DataStores.length];
		int size = a_CtCapList.size();
		int i, j;

		for (i = 0; i < size; i++) {
			TSyncCapabilities ctCap = a_CtCapList
					.elementAt(i);

			for (j = 0; j < _devInf.DataStores.length; j++) {
				if ((_devInf.DataStores[j].EncodingPref != null)
						&& ctCap.ContentType
								.equalsIgnoreCase(_devInf.DataStores[j].EncodingPref.ContentType)) {
					if (ctCapTree[j] == null) {
						ctCapTree[j] = new Vector();
					}

					ctCapTree[j].addElement(ctCap);
				}// if (_devInf.DataStores[j].EncodingPref != null)
			}// for (j = 0; j < _devInf.DataStores.length; j++)
		}

		// A matching store's SyncCapabilities is replaced, not merged.
		for (i = 0; i < ctCapTree.length; i++) {
			if (ctCapTree[i] != null) {
				_devInf.DataStores[i].SyncCapabilities = new TSyncCapabilities[ctCapTree[i]
						.size()];

				for (j = 0; j < ctCapTree[i].size(); j++) {
					_devInf.DataStores[i].SyncCapabilities[j] = (TSyncCapabilities) ctCapTree[i]
							.elementAt(j);
				}// for (j = 0; j < ctCapTree[i].size(); j++)
			}
		}// for (i = 0; i < ctCapTree.length; i++)
	}
}
