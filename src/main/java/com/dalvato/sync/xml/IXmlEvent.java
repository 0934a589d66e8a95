package com.dalvato.sync.xml;

import java.util.Map;

/**
 * Xml event.
 */
public interface IXmlEvent {

	/**
	 * Start a xml element
	 * @param a_Name The element name.
	 * @param a_Attributes The attributes.
	 */
	void startElement(String a_Name, Map<String, String> a_Attributes);

	/**
	 * data in xml element
	 * @param a_Data The content data.
	 */
	void dataElement(String a_Data);

	/**
	 * End a xml element.
	 * 
	 * @param name The element name.
	 */
	void endElement(String name);
}
