package com.dalvato.sync.parser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Events sent by WbXmlParser
 */
public interface IWbXmlEvent {
	/**
	 * Element start; the returned stream, if any, receives the next opaque data
	 */
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id,
			Hashtable<Integer, WbXmlParser.Attribute> a_Attributes) throws IOException;

	public void endElement(int a_Ext, int a_Id) throws IOException;

	/**
	 * String data; true suspends the parsing
	 */
	public boolean dataElement(String a_Data) throws IOException;

	public void dataElement(byte[] a_Data) throws IOException;

	public void dataElement(byte[] a_Data, int a_Size) throws IOException;
}
