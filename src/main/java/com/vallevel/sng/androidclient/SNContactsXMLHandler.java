/*
 * Parses a server's XML reply with SAX into a list of contacts, the status attribute of the root
 * element and any error text. Text events collect in a shared buffer that is cleared at every
 * start and end tag, so a leaf element's value is read at its own end tag. A contact start tag
 * resets the per-contact fields and the matching end tag turns them into an SNContact. The parse
 * methods feed events into the handler passed in, and callers pass the same object whose getters
 * they read afterwards.
 */
package com.vallevel.sng.androidclient;

import java.io.FileReader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SNContactsXMLHandler extends DefaultHandler {
	private static final String		TAG_SNG					= "sng";
	private static final String		TAG_SNG_ATTR_STATUS		= "status";
	private static final String		TAG_ERROR				= "error";

	private static final String		TAG_CONTACT				= "contact";

	private static final String		TAG_CONTACTID			= "contactId";

	private static final String		TAG_FIRSTNAME			= "firstName";

	private static final String		TAG_LASTNAME			= "lastName";

	private static final String		TAG_NICKNAME			= "nickName";

	private static final String		TAG_STATUSTEXT			= "statusText";

	private static final String		TAG_STATUSTEXTLASTUPDATETIME	= "statusTextLastUpdateTime";

	private static final String		TAG_STATUSICON			= "statusIcon";

	private static final String		TAG_PROFILEWEBURL		= "profileWebURL";

	/**
	 * Characters may arrive in several chunks for one element, so they are appended rather than
	 * assigned.
	 */
	StringBuffer					charData				= new StringBuffer();

	private String					apiStatus;
	private String					error;

	private String					contactId;
	private String					firstName;
	private String					lastName;
	private String					nickName;
	private String					statusText;
	private Timestamp				statusTextLastUpdateTime;
	private String					statusIcon;
	private String					profileWebURL;

	/**
	 * Never cleared, so a second parse through the same handler adds its contacts to the first
	 * parse's list; use one instance per reply.
	 */
	private ArrayList<SNContact>	snContacts				= new ArrayList<SNContact>();

	private SNContact				snContact				= null;

	public ArrayList<SNContact> getSnContacts() {
		return snContacts;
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
		// contactId keeps its raw text. Even an empty element gives a non-null value, and that
		// lets the contact be kept.
		if (TAG_CONTACTID.equals(localName)) {
			contactId = charData.toString();
		} else if (TAG_FIRSTNAME.equals(localName)) {
			firstName = charData.toString();
			// Blank text, such as an empty or whitespace-only element, becomes null.
			if (firstName == null || firstName.trim().length() < 1) {
				firstName = null;
			}
		} else if (TAG_LASTNAME.equals(localName)) {
			lastName = charData.toString();
			if (lastName == null || lastName.trim().length() < 1) {
				lastName = null;
			}
		} else if (TAG_NICKNAME.equals(localName)) {
			nickName = charData.toString();
			if (nickName == null || nickName.trim().length() < 1) {
				nickName = null;
			}
		} else if (TAG_STATUSTEXT.equals(localName)) {
			statusText = charData.toString();
			if (statusText == null || statusText.trim().length() < 1) {
				statusText = null;
			}
		} else if (TAG_STATUSTEXTLASTUPDATETIME.equals(localName)) {
			try {
				// An unparsable time is ignored, which leaves the null set at the contact's start
				// tag or any value set earlier in the same contact; blank text gives null.
				statusTextLastUpdateTime = CommonHelper.getInstance().getTimestamp(charData.toString());
			} catch (Exception ex) {

			}
		} else if (TAG_STATUSICON.equals(localName)) {
			statusIcon = charData.toString();
			if (statusIcon == null || statusIcon.trim().length() < 1) {
				statusIcon = null;
			}
		} else if (TAG_PROFILEWEBURL.equals(localName)) {
			profileWebURL = charData.toString();
			if (profileWebURL == null || profileWebURL.trim().length() < 1) {
				profileWebURL = null;
			}
		} else if (TAG_CONTACT.equals(localName)) {
			// A contact without a contactId element is dropped; neither contact in the sample in
			// main has one, so that list stays empty.
			if (contactId != null) {
				snContact = new SNContact(contactId, firstName, lastName, nickName, statusText, statusIcon, profileWebURL,
						statusTextLastUpdateTime);
				snContacts.add(snContact);
			}
		} else if (TAG_ERROR.equals(localName)) {
			// Left null when the reply has no error element.
			error = charData.toString();
		}
		// Because the buffer is cleared after every end tag, a parent element sees only the text
		// after its last child, which is why only leaf elements are read.
		charData.delete(0, charData.length());
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (TAG_SNG.equals(localName)) {
			// The status is null when the root element has no status attribute.
			apiStatus = attributes.getValue(TAG_SNG_ATTR_STATUS);
		} else if (TAG_CONTACT.equals(localName)) {
			// Resetting here keeps the previous contact's fields from carrying over into a contact
			// that omits them.
			contactId = null;
			firstName = null;
			lastName = null;
			nickName = null;

			statusText = null;

			statusIcon = null;
			statusTextLastUpdateTime = null;
			profileWebURL = null;
		}
		charData.delete(0, charData.length());
	}

	/**
	 * DefaultHandler ignores recoverable errors and warnings but throws on fatal ones, so only
	 * malformed XML stops the parse.
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		super.warning(e);
	}

	private static SAXParserFactory	factory	= null;

	static {
		factory = SAXParserFactory.newInstance();
		// Namespace awareness is what fills in localName; without it the tag comparisons could see
		// empty names.
		factory.setNamespaceAware(true);
	}

	/**
	 * Stops the parser from loading the external general and parameter entities a document names.
	 */
	private static void disableExternalEntities(SAXParser parser) throws SAXException {
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}

	public void saxParseFile(String xmlFile, DefaultHandler handler) throws Exception {
		try {
			// Builds a new factory on every call instead of using the shared static one; the file
			// reader is closed in finally even when parsing fails.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			disableExternalEntities(parser);
			FileReader fileReader = new FileReader(xmlFile);
			try {
				InputSource inputSource = new InputSource(fileReader);
				parser.parse(inputSource, handler);
			} finally {
				fileReader.close();
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void saxParseString(String xmlStr, DefaultHandler handler) throws Exception {
		try {
			// Uses the shared factory, and each call creates its own parser from it.
			SAXParser parser = factory.newSAXParser();
			disableExternalEntities(parser);
			StringReader reader = new StringReader(xmlStr);
			InputSource inputSource = new InputSource(reader);
			parser.parse(inputSource, handler);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Parses a fixed sample reply and prints its status, its error and the contacts found.
	 */
	public static void main(String[] args) throws Exception {
		SNContactsXMLHandler handler = new SNContactsXMLHandler();

		String httpXMLResponse = "<sng status=\"success\">"
				+ "<contacts>"
				+ "<contact><firstName>Alex</firstName><lastName>Sample</lastName><nickName>Alex Sample</nickName><statusTextLastUpdateTime>20080211120000</statusTextLastUpdateTime><statusIcon>http://images.example/icons/contact1.jpg</statusIcon></contact>"
				+ "<contact><firstName>Jamie</firstName><lastName>Sample</lastName><nickName>Jamie Sample</nickName><statusText>test.</statusText><statusIcon>http://images.example/icons/contact2.jpg</statusIcon></contact>"
				+ "</contacts>" + "</sng>";
		handler.saxParseString(httpXMLResponse, handler);
		System.out.println("API Status : " + handler.getApiStatus());
		System.out.println("Error : " + handler.getError());
		System.out.println("Result : " + handler.getSnContacts());
	}
}
