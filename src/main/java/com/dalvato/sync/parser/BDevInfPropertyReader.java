package com.dalvato.sync.parser;

import java.util.Vector;

/**
 *  Class used to decode all properties (prop, propParam) in SyncCap
 */
public class BDevInfPropertyReader extends BSyncMLCommonReader {

	/**
	 * Objects Prop in SyncCap
	 */
	protected Vector<Object> _properties = new Vector<Object>();

	/**
	 * Objects PropParams in SyncCap
	 */
	protected Vector<Object> _propParams = new Vector<Object>();

	/**
	 * Starts a TSyncML element (prop or propParam)
	 * 
	 * @param a_tagId
	 *            SyncML Id of the element
	 */
	public void start(int a_tagId) {
		// A prop starts a fresh current object without saving the old one, while a propParam saves
		// the enclosing prop on the stack so that end(110) can return to it.
		switch (a_tagId) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_PROPERTY: // prop
			_currentObject = new TObject(new TProperty(), a_tagId);
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_PROPPARAM: // propParam
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TPropParam(), a_tagId);
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_NOTRUNCATE: // no truncate
			// The flag is set only while a prop is the current object. It is ignored when no
			// element is open.
			if ((_currentObject != null)
					&& _currentObject._object.getClass().isAssignableFrom(
							TProperty.class)) {
				((TProperty) _currentObject._object).NoTruncate = true;
			}
			break;
		default:
			break;
		}// switch (a_tagId)

		// data() uses this tag to pick the field that receives the element text.
		_currentTag = a_tagId;
	}

	/**
	 * Ends a TSyncML element (prop or propParam)
	 * 
	 * @param a_tagId
	 *            SyncML Id of the element
	 */
	public void end(int a_tagId) {
		switch (a_tagId) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_PROPERTY: // prop
			// ValEnum strings collected for this prop become an array, and the list is cleared.
			if (_currentObject._itemList.size() > 0) {
				((TProperty) _currentObject._object).ValEnums = new String[_currentObject._itemList
						.size()];
				_currentObject._itemList
						.copyInto(((TProperty) _currentObject._object).ValEnums);
				_currentObject._itemList.removeAllElements();
			}

			// Every propParam closed since the previous prop ended is attached here. The list is
			// then cleared so the next prop starts with none.
			if (_propParams.size() > 0) {
				((TProperty) _currentObject._object).PropParams = new TPropParam[_propParams
						.size()];
				_propParams
						.copyInto(((TProperty) _currentObject._object).PropParams);
				_currentObject._itemList.removeAllElements();
				_propParams.removeAllElements();
			}

			_properties.addElement(_currentObject._object);
			// Clearing the current object makes data() ignore text that arrives between props.
			_currentObject = null;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_PROPPARAM: // propParam
			// Restores the enclosing prop. This param's ValEnums come from its own item list, so
			// they never mix with the prop's.
			TObject object = _stackObject.pop();

			if (_currentObject._itemList.size() > 0) {
				((TPropParam) _currentObject._object).ValEnums = new String[_currentObject._itemList
						.size()];
				_currentObject._itemList
						.copyInto(((TPropParam) _currentObject._object).ValEnums);
				_currentObject._itemList.removeAllElements();
			}

			_propParams.addElement(_currentObject._object);
			_currentObject = object;
			break;
		default:
			break;
		}// switch (a_tagId)

		// Reset so that text after a closing tag is not stored in the last field.
		_currentTag = 0;
	}

	/**
	 * Gets the data of the element TSyncML(prop or propParam)
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	public void data(String a_Data) {
		if (_currentObject != null) {
			switch (_currentObject._type) {
			case SYNCMLENUM.XltTagID.TN_DEVINF_PROPERTY:
				property(a_Data);
				break;
			case SYNCMLENUM.XltTagID.TN_DEVINF_PROPPARAM:
				propParam(a_Data);
				break;
			}// switch (_currentObject._type)

			// Only the first text chunk of an element is recorded, because the tag is cleared here
			// until the next start().
			_currentTag = 0;
		}
	}

	/**
	 * Gets the data of the element TSyncML(prop) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void property(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_DISPLAYNAME:
			((TProperty) _currentObject._object).DisplayName = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_PROPNAME:
			((TProperty) _currentObject._object).Name = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_DATATYPE:
			((TProperty) _currentObject._object).Type = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_MAXOCCUR:
			// A non-numeric value is printed and skipped, so the field keeps its previous value
			// and parsing continues.
			try {
				((TProperty) _currentObject._object).MaxOccur = Integer
						.parseInt(a_Data);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_MAXSIZE:
			try {
				((TProperty) _currentObject._object).MaxSize = Integer
						.parseInt(a_Data);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_VALENUM:
			// Values accumulate until end(109) turns them into the ValEnums array.
			_currentObject._itemList.addElement(a_Data);
			break;
		}
	}

	/**
	 * Gets the data of the element TSyncML(propParam) in current object
	 * 
	 * @param a_Data
	 *            Value of the element
	 */
	protected void propParam(String a_Data) {
		switch (_currentTag) {
		case SYNCMLENUM.XltTagID.TN_DEVINF_DISPLAYNAME:
			((TPropParam) _currentObject._object).DisplayName = a_Data;
			break;
		// A propParam's name uses tag 83, while a prop's name uses 84. BDevInfPropertyWriter uses
		// the same pairing.
		case SYNCMLENUM.XltTagID.TN_DEVINF_PARAMNAME:
			((TPropParam) _currentObject._object).Name = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_DATATYPE:
			((TPropParam) _currentObject._object).Type = a_Data;
			break;
		case SYNCMLENUM.XltTagID.TN_DEVINF_VALENUM:
			_currentObject._itemList.addElement(a_Data);
			break;
		}
	}

	/**
	 * Gets the properties read so far
	 * 
	 * @return array of TProperty in packet, or null if there is none
	 */
	public TProperty[] getProperties() {
		// Returns null rather than an empty array when nothing was read. It also empties both
		// lists, so the next call starts from nothing.
		TProperty[] props = null;

		if (_properties.size() != 0) {
			props = new TProperty[_properties.size()];
			_properties.copyInto(props);
			_properties.removeAllElements();
			_propParams.removeAllElements();
		}

		return props;
	}
}
