package com.dalvato.sync.parser;

import java.util.Vector;

/**
 * Object being decoded, with the SyncML id of the element that created it and its child list
 */
public class TObject {
	/**
	 * Decoded object
	 */
	public Object _object;

	/**
	 * SyncML Id of the element
	 */
	public int _type;

	/**
	 * Child objects and values
	 */
	public Vector<Object> _itemList = new Vector<Object>();

	public TObject(Object a_Object, int a_Type) {
		_object = a_Object;
		_type = a_Type;
	}
}
