/*
 * SAX handler for an sng reply: it reads the status attribute of the sng element, the text of an
 * error element, and the statusText and statusIcon inside a userStatus element, which become an
 * SNUserStatus when that element closes. Character data collects in charData and is emptied at
 * every start and end tag, so each field gets only the text just before its closing tag.
 * saxParseString parses a string with whatever handler is passed in, using a parser from the
 * shared factory.
 */
package com.vallevel.sng.androidclient;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SNUserStatusXMLHandler extends DefaultHandler {
	private static final String		TAG_SNG					= "sng";
	private static final String		TAG_SNG_ATTR_STATUS		= "status";
	private static final String		TAG_ERROR				= "error";

	private static final String		TAG_USERSTATUS			= "userStatus";

	private static final String		TAG_STATUSTEXT			= "statusText";

	private static final String		TAG_STATUSICON			= "statusIcon";

	StringBuffer					charData				= new StringBuffer();

	private String					apiStatus;
	private String					error;

	private String					statusText;
	private String					statusIcon;

	private SNUserStatus			snUserStatus			= null;

	public SNUserStatus getSNUserStatus() {
		return snUserStatus;
	}

	public String getApiStatus() {
		return apiStatus;
	}

	public String getError() {
		return error;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		charData = charData.append(new String(ch, start, length));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (TAG_STATUSTEXT.equals(localName)) {
			statusText = charData.toString();
			// Text that is empty or only whitespace is stored as null.
			if (statusText == null || statusText.trim().length() < 1) {
				statusText = null;
			}
		} else if (TAG_STATUSICON.equals(localName)) {
			statusIcon = charData.toString();
			if (statusIcon == null || statusIcon.trim().length() < 1) {
				statusIcon = null;
			}
		} else if (TAG_USERSTATUS.equals(localName)) {
			// Uses whatever the two children set since the userStatus start tag reset them, so a
			// missing child leaves null.
			snUserStatus = new SNUserStatus(statusText, statusIcon);
		} else if (TAG_ERROR.equals(localName)) {
			error = charData.toString();
		}
		charData.delete(0, charData.length());
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (TAG_SNG.equals(localName)) {
			apiStatus = attributes.getValue(TAG_SNG_ATTR_STATUS);
		} else if (TAG_USERSTATUS.equals(localName)) {
			statusText = null;
			statusIcon = null;
		}
		charData.delete(0, charData.length());
	}

	private static SAXParserFactory	factory	= null;

	static {
		factory = SAXParserFactory.newInstance();
		// Namespace awareness fills localName, which every tag comparison here uses.
		factory.setNamespaceAware(true);
	}

	private static void disableExternalEntities(SAXParser parser) throws SAXException {
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Set on each new parser's reader, since these features belong to the reader and not to
		// the shared factory.
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}

	public void saxParseString(String xmlStr, DefaultHandler handler) throws Exception {
		try {
			SAXParser parser = factory.newSAXParser();
			disableExternalEntities(parser);
			StringReader reader = new StringReader(xmlStr);
			InputSource inputSource = new InputSource(reader);
			parser.parse(inputSource, handler);
		} catch (Exception ex) {
			throw ex;
		}
	}
}
