package com.dalvato.sync.parser;

import java.util.Stack;

/**
 * Common state of the SyncML readers
 */
public class BSyncMLCommonReader {
	/**
	 * Object being decoded
	 */
	protected TObject _currentObject;

	/**
	 * SyncML Id of the current data element
	 */
	protected int _currentTag;

	/**
	 * Enclosing objects
	 */
	protected Stack<TObject> _stackObject = new Stack<TObject>();
}
