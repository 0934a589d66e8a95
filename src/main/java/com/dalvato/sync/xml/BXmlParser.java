package com.dalvato.sync.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Xml event parser.
 */
public class BXmlParser implements ContentHandler {
	/**
	 * Character data collected since the last start or end tag; created on the first characters()
	 * call.
	 */
	private StringBuffer _xmlContent;
	/**
	 * Xml reader.
	 */
	private XMLReader _xmlReader;
	/**
	 * User handler for xml event.
	 */
	private IXmlEvent _xmlEvent;

	/**
	 * Create a xml parser entry 
	 * @param a_FileXmlEvent User handler for xml event.
	 */
	public BXmlParser(IXmlEvent a_FileXmlEvent) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			SAXParser sp = spf.newSAXParser();

			// Get the XMLReader of the SAXParser we created
			_xmlReader = sp.getXMLReader();

			// Do not resolve external entities
			try {
				// Each feature is set in its own try so a reader that rejects one still gets the
				// other; a rejected feature is ignored.
				_xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception ignored) {
			}
			try {
				_xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
		} catch (Exception se) {
			se.printStackTrace();
		}
		_xmlReader.setContentHandler(this);

		_xmlEvent = a_FileXmlEvent;
	}
	
	/**
	 * Change the user handler for xml event.
	 * 
	 * @param a_FileXmlEvent User handler for xml event.
	 */
	public void setXmlEvent(IXmlEvent a_FileXmlEvent) {
		_xmlEvent = a_FileXmlEvent;
	}

	/**
	 * Parse xml content stream.
	 * 
	 * @param a_Stream  Stream to parse.
	 * @throws XmlParserException.
	 */
	public void parseStream(InputStream a_Stream) throws XmlParserException {
		try {
			// IOException and SAXException both reach the caller as PARSING_ERROR, with the
			// original exception as the cause.
			_xmlReader.parse(new InputSource(a_Stream));
		} catch (IOException ex) {
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		} catch (SAXException ex) {
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		}
	}

	/**
	 * Content data. 
	 * 
	 * @param a_Ch
	 * @param a_Start
	 * @param a_Length
	 */
	public void characters(char[] a_Ch, int a_Start, int a_Length) {
		if (_xmlContent == null) {
			_xmlContent = new StringBuffer();
		}

		// detect \r\n in data
		if ((a_Start > 0) && (a_Ch[a_Start] == '\n')
				&& (a_Ch[a_Start - 1] == '\r')) {
			// When a chunk starts with '\n' and the char before it in the parser buffer is '\r',
			// each leading '\n' is written as "\r\n". Example: '\r' then "\n\nab" appends
			// "\r\n\r\n" then "ab".
			while ((a_Length > 0) && (a_Ch[a_Start] == '\n')) {
				_xmlContent.append("\r\n");
				a_Start += 1;
				a_Length -= 1;
			}
		}
		// The loop above may consume the whole chunk.
		if (a_Length > 0) {
			_xmlContent.append(a_Ch, a_Start, a_Length);
		}
	}

	/**
	 * Xml event Start a document
	 */
	public void startDocument() {
	}

	/**
	 * Xml event End a document
	 */
	public void endDocument() {
	}

	/**
	 * Xml event Process an instruction
	 * 
	 * @param a_Target The target
	 * @param a_Data The content data.
	 */
	public void processingInstruction(String a_Target, String a_Data) {
	}

	/**
	 * Xml event Start a element
	 * 
	 * @param a_NamespaceURI
	 * @param a_LocalName The element name.
	 * @param a_QName
	 * @param a_Atts The attributes.
	 */
	public void startElement(String a_NamespaceURI, String a_LocalName,
			String a_QName, Attributes a_Atts) {
		Map<String, String> attributes = new HashMap<String, String>(a_Atts
				.getLength());
		// Attributes are keyed by local name, so a later attribute with the same local name
		// replaces an earlier one.
		for (int i = 0; i < a_Atts.getLength(); i += 1) {
			String name = a_Atts.getLocalName(i);
			String value = a_Atts.getValue(i);

			attributes.put(name, value);
		}

		if (_xmlContent != null) {
			// Text seen before a nested start tag is dropped; only text after the most recent
			// start tag reaches dataElement.
			_xmlContent.delete(0, _xmlContent.length());
		}
		_xmlEvent.startElement(a_LocalName, attributes);
	}

	/**
	 * Xml event End a element
	 * 
	 * @param a_NamespaceURI
	 * @param a_LocalName The element name.
	 * @param a_QName
	 */
	public void endElement(String a_NamespaceURI, String a_LocalName,
			String a_QName) {
		// pass the collected text, if any, before closing the element
		if (_xmlContent != null && _xmlContent.length() > 0) {
			// All text chunks of the element arrive as one dataElement call, and only when
			// non-empty. Clearing here keeps the parent's end tag from receiving it again.
			_xmlEvent.dataElement(_xmlContent.toString());
			_xmlContent.delete(0, _xmlContent.length());
		}
		_xmlEvent.endElement(a_LocalName);
	}

	/**
	 * Xml event start a prefix mapping
	 * 
	 * @param a_Prefix
	 * @param a_Uri
	 */
	public void startPrefixMapping(String a_Prefix, String a_Uri) {
	}

	/**
	 * Xml event End a prefix mapping
	 * 
	 * @param a_Prefix
	 */
	public void endPrefixMapping(String a_Prefix) {
	}

	/**
	 * Skipped entity
	 * 
	 * @param a_Name
	 */
	public void skippedEntity(String a_Name) {
	}

	/**
	 * Set the xml document locator.
	 * 
	 * @param a_Locator A locator for this document.
	 */
	public void setDocumentLocator(Locator a_Locator) {
	}

	/**
	 * Ignorable white space
	 * 
	 * @param a_Ch
	 * @param a_Start
	 * @param a_Length
	 */
	public void ignorableWhitespace(char[] a_Ch, int a_Start, int a_Length) {
	}
}
