/*
 * Represents one address-book person, mapped onto the platform's legacy People contacts provider
 * behind a PIM-style item interface of integer field and attribute codes. Values are held in
 * memory as plain strings plus arrays of type/data pairs for phones, emails and postal addresses.
 * createAndLoad or load(int) fill these from provider cursors. The set/add methods change only
 * memory until save or commit writes them back. Writing creates or updates the person row, then
 * saveOthers reconciles the organization, phone and contact-method rows against the in-memory
 * arrays, updating, deleting or inserting rows as needed.
 */
package com.dalvato.sync.pim;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Class for Contact PIM Item. Part of the generic implementation of blackberry PIM API for android.
 */
public class Contact implements PIMItem {
	/**
	 * Provider row id of the person; -1 marks a contact not yet written, which save treats as a
	 * request to create one.
	 */
	public long                _id; 
	public String              _formattedName;
	/**
	 * Person URI built from _id; stays null for an unsaved contact, and load(int) returns at once
	 * while it is null.
	 */
	public Uri			       _contactUri;
	public Context             _context;
	/**
	 * Chosen through setForUpdate; decides whether commit runs its phone check before or after
	 * saving.
	 */
	private boolean			   _forUpdate;

	/**
	 * List of fields used by the blackberry PIMAPI.
	 */
	public final static int FORMATTED_NAME   = 105;
	/**
	 * Bit flags for load(int) and loadOthers; each set bit selects one provider table to read, so
	 * flags may be OR-ed together.
	 */
	public final static int PEOPLE 	    = 0x00000001;
	public final static int PHONES	    = 0x00000002;
	public final static int METHODS   	= 0x00000004;
	public final static int ALL 		= 0x0000003F; // PEOPLE | PHONES | METHODS | ORGANIZATION | CALL_LOGS | MOOD;
	public final static int UID			= 117;
	// Extra column
	public final static int ORGANIZATION = 0x00000010;
	public final static int CALL_LOGS	 = 0x00000020;
	public final static int MOOD		 = 0x00000008;
	/**
	 * A separate set of flags from the ones above, so values such as 0x2 repeat across the two
	 * sets.
	 */
	public final static int EXTRA_MOOD         = 0x00000002;
	public final static int EXTRA_PROFILE      = 0x00000001;
	public final static int EXTRA_URLS		   = 0x00000004;
	public final static int EXTRA_ALL		   = EXTRA_MOOD | EXTRA_PROFILE | EXTRA_URLS;
	
	public final static int NAME   	     = 0x0000006a;  // 106
	public final static int NAME_FAMILY  = 0x00000000;
	public final static int NAME_GIVEN 	 = 0x00000001;
	public final static int NAME_OTHER	 = 0x00000002;
	public final static int NAME_PREFIX  = 0x00000003;
	public final static int NAME_SUFFIX	 = 0x00000004;  
	public final static int NICKNAME     = 0x0000006b; // 107
	public final static int NOTE		 = 0x0000006c; // 108
	public final static int ORG			 = 0x0000006d; // 109
	public final static int PHOTO		 = 0x0000006e; // 110
	public final static int PHOTO_URL	 = 0x0000006f; // 111
	public final static int PUBLIC_KEY	 = 0x00000070; // 112
	public final static int PUBLIC_KEY_STRING	 = 0x00000071; // 113
	public final static int REVISION	 = 0x00000072; // 114
	public final static int TEL			 = 0x00000073; // 115
	public final static int TITLE 		 = 0x00000074; // 116
	public final static int URL			 = 0x00000076; // 118
	
	
	/**
	 * List of attributes used by the Blackberry PIMAPI.
	 */
	public final static int ADDR		     = 100;
	/**
	 * Slot indices inside the seven-element address array read by setStringArray and produced by
	 * getStringArray.
	 */
	public final static int ADDR_POBOX	     = 0;
	public final static int ADDR_EXTRA   	 = 1;
	public final static int ADDR_STREET  	 = 2;
	public final static int ADDR_LOCALITY	 = 3;
	public final static int ADDR_REGION 	 = 4;
	public final static int ADDR_POSTALCODE  = 5;
	public final static int ADDR_COUNTRY	 = 6;
	public final static int BIRTHDAY 		 = 101;	
	public final static int CLASS 		     = 102;
	public final static int CLASS_CONFIDENTIAL = 200;
	public final static int CLASS_PRIVATE  	   = 201;  
	public final static int CLASS_PUBLIC	   = 202;
	public final static int EMAIL 			   = 103;
	public final static int FORMATTED_ADDR	   = 104;
	
	/**
	 * Attributes are single bits so they can be OR-ed; the fax cases below rely on this, e.g.
	 * ATTR_HOME|ATTR_FAX = 8|4 = 12 and ATTR_WORK|ATTR_FAX = 512|4 = 516.
	 */
	public final static int ATTR_NONE = 0;
	public final static int ATTR_ASST = 1;
	public final static int ATTR_AUTO = 2;
	public final static int ATTR_FAX = 4;
	public final static int ATTR_HOME = 8;
	public final static int ATTR_MOBILE = 16;
	public final static int ATTR_OTHER = 32;
	public final static int ATTR_PAGER = 64;
	public final static int ATTR_PREFERRED = 128;
	public final static int ATTR_SMS = 256;
	public final static int ATTR_WORK = 512;
		
	/**
	 * List of fields suppoted by the blackberry PIMAPI. Match the Android contact fields.
	 */
	public final static int[] _supportedFields = {
	    UID,
		FORMATTED_NAME, 
		ORG,
		TITLE,
		NOTE,
		TEL,
		EMAIL,
		ADDR,
		PHOTO
		};

	/**
	 * These three type arrays are read only for their lengths, which give the starting capacities
	 * of the maps and lists in saveOthers.
	 */
	private final static Integer[] phoneTypes = new Integer[] {
		new Integer(Contacts.PhonesColumns.TYPE_MOBILE),
		new Integer(Contacts.PhonesColumns.TYPE_HOME),
		new Integer(Contacts.PhonesColumns.TYPE_WORK),
		new Integer(Contacts.PhonesColumns.TYPE_FAX_WORK),
		new Integer(Contacts.PhonesColumns.TYPE_FAX_HOME),
		new Integer(Contacts.PhonesColumns.TYPE_PAGER),
		new Integer(Contacts.PhonesColumns.TYPE_OTHER)
	};

	private final static Integer[] emailTypes = new Integer[] {
		new Integer(Contacts.ContactMethodsColumns.TYPE_OTHER),
		new Integer(Contacts.ContactMethodsColumns.TYPE_HOME),
		new Integer(Contacts.ContactMethodsColumns.TYPE_WORK)
	};

	private final static Integer[] addressTypes = new Integer[] {
		new Integer(Contacts.ContactMethodsColumns.TYPE_OTHER),
		new Integer(Contacts.ContactMethodsColumns.TYPE_HOME),
		new Integer(Contacts.ContactMethodsColumns.TYPE_WORK)
	};
	
	/**
	 * Define and array to hold phone number informations. Specific to the blackberry PIMAPI implementation.
	 */
	protected TDataType[] _phones;
	/**
	 * Define and array to hold email informations. Specific to the blackberry PIMAPI implementation.
	 */
	protected TDataType[] _emails;
	/**
	 * Define and array to hold address informations. Specific to the blackberry PIMAPI implementation.
	 */
	protected TDataType[] _address;
	/**
	 * Define a string to hold the contact title informations. Specific to the blackberry PIMAPI implementation.
	 */
	protected String _title;
	/**
	 * Define a string to hold the contact note informations. Specific to the blackberry PIMAPI implementation.
	 */
	protected String _note;
	/**
	 * Define a string to hold the contact organisation informations. Specific to the blackberry PIMAPI implementation.
	 */
	protected String _org;
	/**
	 * Define a byte array to hold the contact photo informations. Specific to the blackberry PIMAPI implementation.
	 */
	protected byte[] _photoData;
		
	/**
	 * Column projections for the organization, phone and contact-method sub-queries in loadOthers.
	 */
	private static final String []projectionPhone = new String [] {
		Contacts.People.Phones.TYPE,
		Contacts.People.Phones.NUMBER
	};

	private static final String []projectionOrg = new String [] {
		Contacts.Organizations.COMPANY,
		Contacts.Organizations.TITLE
	};
		
	private final static String []projectionMethod = new String [] {
		Contacts.People.ContactMethods.KIND,
		Contacts.People.ContactMethods.TYPE,
		Contacts.People.ContactMethods.DATA
	};
	/**
	 * Owning list; commit reads its group id to decide whether a contact without phones is
	 * rejected.
	 */
	private ContactList _pimList;
			
	private Contact(Context a_Context, long a_Id) 
	{
	    _context = a_Context;
	    _id = a_Id;
	    // A negative id leaves _contactUri null; createAndLoad uses -1 so that load(Cursor) fills
	    // the id from the cursor's _ID column.
	    if (_id>=0) {
	        _contactUri = contactUri(_id);
	    }
	}

	/**
	 * Constructor, create a new empty instance of a blackberry PIM Contact. 
	 * @param a_Context The Context we are running in.
	 * @param a_Id The unique identifer of the item.
	 * @param a_PimList The Contact list to which this instance of Contact belongs.
	 */
	public Contact(Context a_Context, long a_Id, ContactList a_PimList)
	{
		this(a_Context, a_Id);
		_pimList = a_PimList;
	}
	
	public static Uri contactUri(long a_Id) 
	{
		// Person URI is the People content URI plus the decimal id, e.g. id 42 gives
		// .../people/42; parseContactUri reverses it.
		return Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(a_Id));
	}
	
	public static long parseContactUri(Uri a_ContactUri)
	{
	    // Throws NumberFormatException when the last path segment is not a number.
	    return Long.parseLong(a_ContactUri.getLastPathSegment());
	}


	/**
	 * Stores one of the four single-value text fields, trimmed; other field codes are ignored,
	 * including UID, which only getString reports.
	 */
	public void setString(int a_Type, String a_Data) {
	    switch(a_Type) {
	    case NOTE:
		_note = a_Data.trim();
		break;
	    case ORG:
		_org = a_Data.trim();
		break;
	    case TITLE:
		_title = a_Data.trim();
		break;
	    case FORMATTED_NAME:
		_formattedName = a_Data.trim();
		break;
	    }
	}
	
	public String getString(int a_Type) 
	{
	    switch(a_Type) {
	    case NOTE:
		return _note;
	    case ORG:
		return _org;
	    case TITLE:
		return _title;
	    case FORMATTED_NAME:
		return _formattedName;
	    case UID:
		// UID is derived from the row id, so an unsaved contact reports "-1".
		return Long.toString(_id);
	    default:
		return null;
	    }
	}

	public void setDate(int a_Type, long a_Date) {
	}

	public long getDate(int a_Type) {
		return 0;
	}
	
	/**
	 * Parses an eight-character DDMMYYYY string, e.g. "25121985" gives day 25, month index 11 and
	 * year 1985. Years before 1970 are clamped to 1970 with the same day and month. Because only
	 * the date parts are set, the hour, minute and second come from the moment of the call. Any
	 * other length returns 0, and non-digits throw NumberFormatException.
	 */
	public static long toDate(String a_Date) 
	{
 		if (a_Date != null && a_Date.length() == 8) {
 			Calendar calendar = Calendar.getInstance();
 			String temp = a_Date.substring(0, 2);
 			if (temp != null && temp.length() > 0) {
 				int day = Integer.parseInt(temp);
 				temp = a_Date.substring(2, 4);
 				if (temp != null && temp.length() > 0) {
 					int month = Integer.parseInt(temp) - 1;
 					temp = a_Date.substring(4);
 					if (temp != null && temp.length() > 0) {
 						int year = Integer.parseInt(temp);
 						if (year < 1970) {
 							calendar.set(1970, month, day);
 						}
 						else {
 							calendar.set(year, month, day);
 						}
 						return calendar.getTimeInMillis();
 					}
 				}
 			}
 		}
 		return 0;
	}
	
	/**
	 * Maps a PIM attribute onto a provider type and appends a new entry. Only exact attribute
	 * values are matched, so ATTR_MOBILE is accepted for TEL alone, and any unlisted combination
	 * stores nothing.
	 */
	public void setString(int a_Type, int a_Attribute, String a_Data) 
	{
	    switch(a_Type) {
	    case TEL:
		switch(a_Attribute) {
		case ATTR_HOME:
		    setPhoneNumber(Contacts.PhonesColumns.TYPE_HOME, a_Data);
		    break;
		case ATTR_MOBILE:
		    setPhoneNumber(Contacts.PhonesColumns.TYPE_MOBILE, a_Data);
		    break;
		case ATTR_OTHER:
		    setPhoneNumber(Contacts.PhonesColumns.TYPE_OTHER, a_Data);
		    break;
		case ATTR_PAGER:
		    setPhoneNumber(Contacts.PhonesColumns.TYPE_PAGER, a_Data);
		    break;
		case (ATTR_HOME | ATTR_FAX):
		    setPhoneNumber(Contacts.PhonesColumns.TYPE_FAX_HOME, a_Data);
		    break;
		case (ATTR_WORK | ATTR_FAX):
		    setPhoneNumber(Contacts.PhonesColumns.TYPE_FAX_WORK, a_Data);
		    break;
		case ATTR_WORK:
		    setPhoneNumber(Contacts.PhonesColumns.TYPE_WORK, a_Data);
		    break;
		}
		break;
	    case EMAIL:
		switch(a_Attribute) {
		case ATTR_HOME:
		    setEmail(Contacts.ContactMethodsColumns.TYPE_HOME, a_Data);
		    break;
		case ATTR_OTHER:
		    setEmail(Contacts.ContactMethodsColumns.TYPE_OTHER, a_Data);
		    break;
		case ATTR_WORK:
		    setEmail(Contacts.ContactMethodsColumns.TYPE_WORK, a_Data);
		    break;
		}
		break;
	    case ADDR:
		switch(a_Attribute) {
		case ATTR_HOME:
		    setAddress(Contacts.ContactMethodsColumns.TYPE_HOME, a_Data);
		    break;
		case ATTR_OTHER:
		    setAddress(Contacts.ContactMethodsColumns.TYPE_OTHER, a_Data);
		    break;
		case ATTR_WORK:
		    setAddress(Contacts.ContactMethodsColumns.TYPE_WORK, a_Data);
		    break;
		}
		break;
	    }
	}
	
	/**
	 * List fields return the entry at a_Index, or null when the index is past the end.
	 * Single-value fields ignore the index and delegate to getString(int).
	 */
	public String getString(int a_Field, int a_Index) 
	{
	    switch(a_Field) {
	    case TEL:
	    case EMAIL:
	    case ADDR:
		TDataType[] dataTypes = getDataType(a_Field);
		if( dataTypes != null && dataTypes.length > a_Index )
		    return dataTypes[a_Index].Data;
		break;
	    case NOTE:
	    case ORG:
	    case TITLE:
	    case FORMATTED_NAME:
	    case UID:
		return getString(a_Field);
	    }
	    return null;
	 }
	
	public TDataType[] getDataType(int a_Type)
	{
		switch(a_Type) {
		case TEL:
			return _phones;
		case EMAIL:
			return _emails;
		case ADDR:
			return _address;
		}
		return null;
	}
	
	/**
	 * Same mapping as the three-argument setString, but returns 0 for any unmatched field or
	 * attribute instead of dropping the value.
	 */
	public int getAndroidAttribute(int a_Field, int a_Attribute)
	{
		switch(a_Field) {
		case TEL:
			switch(a_Attribute) {
			case ATTR_HOME:
				return Contacts.PhonesColumns.TYPE_HOME;
			case ATTR_MOBILE:
				return Contacts.PhonesColumns.TYPE_MOBILE;
			case ATTR_OTHER:
				return Contacts.PhonesColumns.TYPE_OTHER;
			case ATTR_PAGER:
				return Contacts.PhonesColumns.TYPE_PAGER;
			case (ATTR_HOME|ATTR_FAX):
				return Contacts.PhonesColumns.TYPE_FAX_HOME;
			case (ATTR_WORK|ATTR_FAX):
				return Contacts.PhonesColumns.TYPE_FAX_WORK;
			case (ATTR_WORK):
				return Contacts.PhonesColumns.TYPE_WORK;
			}
			break;
		case EMAIL:
			switch(a_Attribute) {
			case ATTR_HOME:
				return Contacts.ContactMethodsColumns.TYPE_HOME;
			case ATTR_OTHER:
				return Contacts.ContactMethodsColumns.TYPE_OTHER;
			case ATTR_WORK:
				return Contacts.ContactMethodsColumns.TYPE_WORK;
			}
			break;
		case ADDR:
			switch(a_Attribute) {
			case ATTR_HOME:
				return Contacts.ContactMethodsColumns.TYPE_HOME;
			case ATTR_OTHER:
				return Contacts.ContactMethodsColumns.TYPE_OTHER;
			case ATTR_WORK:
				return Contacts.ContactMethodsColumns.TYPE_WORK;
			}
			break;
		}
		return 0;
	}
	
	/**
	 * Replaces the whole array for TEL, EMAIL or ADDR; other field codes are ignored.
	 */
	public void setDataType(int a_Field, TDataType[] a_DataTypes)
	{
		switch(a_Field) {
		case TEL:
			_phones = a_DataTypes;
			break;
		case EMAIL:
			_emails = a_DataTypes;
			break;
		case ADDR:
			_address = a_DataTypes;
			break;
		}
	}
	
	/**
	 * Reverse of getAndroidAttribute for one stored entry. For example, a phone of TYPE_FAX_WORK
	 * yields ATTR_WORK|ATTR_FAX = 516. A provider type with no mapping, or an index past the end,
	 * yields ATTR_NONE.
	 */
	public int getAttributes(int a_Field, int a_Index) {
		switch(a_Field) {
		case TEL:
			TDataType[] phoneTypes = getDataType(a_Field);
			if( phoneTypes != null && phoneTypes.length > a_Index ) {
				switch(phoneTypes[a_Index].Type) {
				case Contacts.PhonesColumns.TYPE_FAX_HOME:
					return ATTR_HOME | ATTR_FAX;
				case Contacts.PhonesColumns.TYPE_FAX_WORK:
					return ATTR_WORK | ATTR_FAX;
				case Contacts.PhonesColumns.TYPE_HOME:
					return ATTR_HOME;
				case Contacts.PhonesColumns.TYPE_MOBILE:
					return ATTR_MOBILE;
				case Contacts.PhonesColumns.TYPE_OTHER:
					return ATTR_OTHER;
				case Contacts.PhonesColumns.TYPE_PAGER:
					return ATTR_PAGER;
				case Contacts.PhonesColumns.TYPE_WORK:
					return ATTR_WORK;
				}
			}
			break;
		case EMAIL:
			TDataType[] emailTypes = getDataType(a_Field);
			if( emailTypes != null && emailTypes.length > a_Index ) {
				switch(emailTypes[a_Index].Type) {
				case Contacts.ContactMethodsColumns.TYPE_HOME:
					return ATTR_HOME;
				case Contacts.ContactMethodsColumns.TYPE_OTHER:
					return ATTR_OTHER;
				case Contacts.ContactMethodsColumns.TYPE_WORK:
					return ATTR_WORK;
				}
			}
			break;
		case ADDR:
			TDataType[] addressTypes = getDataType(a_Field);
			if( addressTypes != null && addressTypes.length > a_Index ) {
				switch(addressTypes[a_Index].Type) {
				case Contacts.ContactMethodsColumns.TYPE_HOME:
					return ATTR_HOME;
				case Contacts.ContactMethodsColumns.TYPE_OTHER:
					return ATTR_OTHER;
				case Contacts.ContactMethodsColumns.TYPE_WORK:
					return ATTR_WORK;
				}
			}
			break;
		}
		return ATTR_NONE;
	}
	
	/**
	 * Lists the non-empty fields in a fixed order, using a scratch array one shorter than
	 * _supportedFields because UID is never added. The scratch array is then trimmed to the number
	 * filled. For example, a contact with only a name and phones gives [FORMATTED_NAME, TEL].
	 * PHOTO never appears while hasPhotoData returns false.
	 */
	public int[] getFields() 
	{
		int[] fields = new int[_supportedFields.length-1];
		int pos = 0;
		
		if (_formattedName != null && _formattedName.length() > 0) {
			fields[pos++] = FORMATTED_NAME;
		}
		if (_org != null && _org.length() > 0) {
			fields[pos++] = ORG;
		}
		if (_title != null && _title.length() > 0) {
			fields[pos++] = TITLE;
		}
		if (_phones != null && _phones.length > 0) {
			fields[pos++] = TEL;
		}
		if (_emails != null && _emails.length > 0) {
			fields[pos++] = EMAIL;
		}
		if (_note != null && _note.length() > 0) {
			fields[pos++] = NOTE;
		}
		if (_address != null && _address.length > 0) {
			fields[pos++] = ADDR;
		}
        if (hasPhotoData()) {
            fields[pos++] = PHOTO;
        }
		if (pos < _supportedFields.length-1) {
			int[] temp = new int[pos];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = fields[i];
			}
			fields = temp;
		}
		return fields;
	}
	
	/**
	 * UID always counts as one value; single-value text fields count 1 when non-empty; unknown
	 * fields count 0.
	 */
	public int countValues(int a_Field) 
	{
		switch(a_Field) {
		case EMAIL:
			return (_emails == null || _emails.length == 0) ? 0 : _emails.length;
		case TEL:
			return (_phones == null || _phones.length == 0) ? 0 : _phones.length;
		case ADDR:
			return (_address == null || _address.length == 0) ? 0 : _address.length;
		case NOTE:
			return (_note == null || _note.length() == 0) ? 0 : 1;
		case ORG:
			return (_org == null || _org.length() == 0) ? 0 : 1;
		case TITLE:
			return (_title == null || _title.length() == 0) ? 0 : 1;
		case FORMATTED_NAME:
			return (_formattedName == null || _formattedName.length() == 0) ? 0 : 1;
		case PHOTO:
			return (hasPhotoData()) ? 1 : 0;
		case UID:
			return 1;
		}
		return 0;
	}
    
	public long getId()
	{
	    return _id;
	}
	
    /**
     * Returns true only when a new person row was created. The new id is parsed from the last
     * segment of the returned URI before saveOthers runs, so the child rows are written under the
     * new person.
     */
    public boolean save()
    {
        boolean isNew = false;
        Uri uri;
  	    if (_id==-1) {
  	        uri = createBody();
  	        _id = Long.parseLong(uri.getLastPathSegment());
            isNew = true;
            _contactUri = uri;
        }
        else {
            uri = saveBody();
        }
        saveOthers(uri);
        return isNew;
    }
    
	/**
	 * The cursor supplies the person columns, so only the organization, phone and method tables
	 * are queried afterwards; PEOPLE is left out of the flags.
	 */
	public static Contact createAndLoad(Context a_Context, ContactList a_PimList, Cursor a_Cursor)
	{
	    Contact contact = new Contact(a_Context, -1, a_PimList);	
	    contact.load(a_Cursor);
	    contact.loadOthers(Contact.ORGANIZATION | Contact.PHONES | Contact.METHODS);
        return contact;
	}

    private void load(Cursor a_Cursor) 
	{
        if( a_Cursor != null ) {
	        // Only a contact without a URI takes its id from the cursor; an existing contact keeps
	        // its own id.
	        if (_contactUri == null) { 
	            _id = getLong(a_Cursor, Contacts.People._ID);
	            _contactUri = contactUri(_id);
	        }
	        _formattedName = getString(a_Cursor, Contacts.People.NAME);
	        _note = getString(a_Cursor, Contacts.People.NOTES);
		}
	}
	
    /**
     * Each flag bit runs one sub-query under the person URI. A table that returns no rows leaves
     * the matching in-memory values unchanged rather than clearing them. Only the first
     * organization row is read.
     */
    private void loadOthers(int a_Load) 
	{
	    Uri uri;
	    Cursor cur;
	    if( (a_Load & ORGANIZATION) > 0) {
	        uri = _contactUri.buildUpon().appendPath(Contacts.Organizations.CONTENT_DIRECTORY).build();
	        cur = _context.getContentResolver().query(uri, projectionOrg, null, null, null);
	        if (cur != null) {
	            if (!cur.moveToFirst()) {
	                cur.close();
	            }
	            else {
	                _org = getString(cur, Contacts.Organizations.COMPANY);
	                _title = getString(cur, Contacts.Organizations.TITLE);
	                cur.close();
	            }
	        }
	    }

	    if( (a_Load & PHONES) > 0) {
	        uri = _contactUri.buildUpon().appendPath(Contacts.People.Phones.CONTENT_DIRECTORY).build();
	        cur = _context.getContentResolver().query(uri, projectionPhone, null, null, null);
	        if (cur != null) {
	            if (!cur.moveToFirst()) {
	                cur.close();
	            }
	            else {
	                // The array is sized from the row count, and the loop stops either at the last
	                // row or once the array is full, whichever comes first.
	                _phones = new TDataType[cur.getCount()];
	                int pos = 0;
	                do {
		                int index = cur.getColumnIndexOrThrow(Contacts.People.Phones.TYPE);
	                    _phones[pos] = new TDataType();
	                    _phones[pos].Type = cur.getInt(index);
		                _phones[pos].Data = getString(cur, Contacts.People.Phones.NUMBER);
		                pos = pos + 1;
	                    if (!cur.moveToNext() || pos >= _phones.length) {
	                        break;
	                    }
	                } while(true);
		            cur.close();
	            }
	        }
	    }

	    if( (a_Load & METHODS) > 0) {
	        uri = _contactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
	        cur = _context.getContentResolver().query(uri, projectionMethod, null, null, null);
	        if (cur != null) {
	            if (!cur.moveToFirst()) {
	                cur.close();
	            }
	            else {
	                // Contact methods hold both emails and postal addresses; rows are split by
	                // KIND, and rows of any other kind are skipped.
	                ArrayList<TDataType> address = new ArrayList<TDataType>(cur.getCount());
	                ArrayList<TDataType> emails = new ArrayList<TDataType>(cur.getCount());
	                do {
	                    int index = cur.getColumnIndexOrThrow(Contacts.People.ContactMethods.KIND);
	                    int kind = cur.getInt(index);
		                index = cur.getColumnIndexOrThrow(Contacts.People.ContactMethods.TYPE);
		                TDataType type = new TDataType();
		                type.Type = cur.getInt(index);
		                type.Data = getString(cur, Contacts.People.ContactMethods.DATA);
                        if( kind == Contacts.KIND_EMAIL) {
	                        emails.add(type);
                        } else if( kind == Contacts.KIND_POSTAL) {
	                        address.add(type);
                        }
                    } while(cur.moveToNext());
		            cur.close();
                    // Arrays are replaced only when at least one row of that kind was found, so
                    // existing values survive an empty result.
                    if( emails.size() > 0) {
                        _emails = new TDataType[emails.size()];
                        emails.toArray(_emails);
                    }
                    if( address.size() > 0) {
                        _address = new TDataType[address.size()];
                        address.toArray(_address);
                    }
	            }
	        }
	    }
	}

	/**
	 * Does nothing for an unsaved contact. When PEOPLE is requested and the person row is missing,
	 * it returns before loading any sub-tables.
	 */
	public void load(int a_Load) 
	{
		if( _contactUri == null) return;
	    if( (a_Load & PEOPLE) > 0) {
	        Cursor cur = _context.getContentResolver().query(_contactUri, null, null, null, null);
	        if (!cur.moveToFirst()) {
	            cur.close();
	            return;
	        }
	        
	        load(cur);
	        cur.close();
	    }
	    loadOthers(a_Load);
	}
	
	/**
	 * Finds the a_Pos-th entry (counting from 0) whose Type equals a_Type, skipping null slots.
	 * For example, with types [HOME, WORK, HOME], asking for HOME at position 1 returns the third
	 * element. Returns null when there are fewer matches.
	 */
	private TDataType getData(TDataType[] a_DataType, int a_Pos, int a_Type)
	{
		if (a_DataType == null || a_DataType.length == 0) {
			return null;
		}

		int pos = 0;
		for (int i = 0; i < a_DataType.length; i++) {
			if (a_DataType[i] == null) continue;
			if (a_DataType[i].Type == a_Type) {
				if (pos == a_Pos) {
					return a_DataType[i];
				}
				else {
					pos++;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null rather than an empty array when there are no emails.
	 */
	public String[] getEmails()
	{
		if (_emails == null || _emails.length == 0) {
			return null;
		}
		String[] emails = new String[_emails.length];
		for (int i = 0; i < _emails.length; i++) {
			emails[i] = _emails[i].Data;
		}
		return emails;
	}
	
	/**
	 * Always appends and never replaces, returning a new array one longer than the input, or of
	 * length 1 for null or empty input. The caller must store the returned array. For example, an
	 * array of length 2 becomes length 3 with the new entry at index 2.
	 */
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String a_Data)
	{
		int pos = -1;
		if (a_DataType == null || a_DataType.length == 0) {
			// Create a new array
			pos = 0;
			a_DataType = new TDataType[1];
		}
		if (pos == -1) {
			TDataType[] temp = new TDataType[a_DataType.length+1];
			pos = 0;
			for (int i = 0; i < a_DataType.length; i++) {
				temp[i] = a_DataType[pos++];
			}
			a_DataType = temp;
		}
		a_DataType[pos] = new TDataType();
		a_DataType[pos].Type = a_Type;
		a_DataType[pos].Data = a_Data;
		return a_DataType;
	}
	
	public String[] getPhoneNumbers()
	{
		if (_phones == null || _phones.length == 0) {
			return null;
		}
		String[] phones = new String[_phones.length];
		for (int i = 0; i < _phones.length; i++) {
			phones[i] = _phones[i].Data;
		}
		return phones;
	}
	
	private TDataType getPhoneNumber(int a_Type, int a_Pos) 
	{
		return getData(_phones, a_Pos, a_Type);
	}

	private void setPhoneNumber(int a_Type, String a_Data) 
	{
        _phones = setData(_phones, a_Type, a_Data);
	}

	private TDataType getEmail(int a_Type, int a_Pos) 
	{
		return getData(_emails, a_Pos, a_Type);
	}

	private void setEmail(int a_Type, String a_Data) 
	{
        _emails = setData(_emails, a_Type, a_Data);
	}

	private TDataType getAddress(int a_Type, int a_Pos) 
	{
		return getData(_address, a_Pos, a_Type);
	}
	
	/**
	 * Reads an application-private file through openFileInput into memory. A missing or unreadable
	 * file, or an empty path, gives null, because both exceptions are caught and data is assigned
	 * only after a full copy.
	 */
	public static byte[] getPhotoData(Activity a_Activity, String a_Path)
	{
	    byte[] data = null;
		if (a_Path!=null && a_Path.length()>0) {
			try {	 		
			    ByteArrayOutputStream ouput = new ByteArrayOutputStream(2000);
			    InputStream input = a_Activity.openFileInput(a_Path);
			    try {
			        Contact.copyInputToOutput(input, ouput, 1000 );
			        data = ouput.toByteArray();
			    } finally {
			        input.close();
			    }
			} catch (FileNotFoundException fnfe) {
			} catch (IOException ioe) {
			}
	 	}
	    return data;
	}
	
	/**
	 * Fills the buffer completely before each write, so small reads are merged into whole chunks.
	 * The inner loop also retries a read that returns 0. A short chunk can only happen at end of
	 * stream, where the buffer is cut down to the bytes read before writing. For example, 2500
	 * bytes with a_Size 1000 are written as 1000, 1000 and 500, and 2500 is returned.
	 */
	public static long copyInputToOutput(InputStream a_InputStream, OutputStream a_Output, int a_Size) throws IOException
	{
	    long total = 0;
	    int bytesRead;
	    int len;
	    byte []bytes = new byte[a_Size];
	    do {
	        bytesRead = 0;
	        do {
	            len = a_InputStream.read(bytes, bytesRead, bytes.length-bytesRead);
	            if(len>0) bytesRead += len;
	        } while (len>=0 && bytesRead<bytes.length);
	        if(bytesRead>0) {
	            if(bytesRead<bytes.length) {
	                byte []temp = new byte[bytesRead];
	                System.arraycopy(bytes, 0, temp, 0, bytesRead);
	                bytes = temp;
	            }
	            total += bytes.length;
	            a_Output.write(bytes);
	        }
	    } while(len>=0);
	    return total;
	}

	public boolean hasPhotoData()
	{
	    // Photos are never reported as present.
        return false;
	}
	
	/**
	 * Caches the photo after the first successful read; when the provider has no photo stream,
	 * null is returned and the next call queries again.
	 */
	public byte[] getPhotoData()
	{
	    if (_photoData!=null) {
	        return _photoData;
	    }
		try {	 		
		    InputStream input = Contacts.People.openContactPhotoInputStream(_context.getContentResolver(), _contactUri);
		    if (input!=null) {
		        ByteArrayOutputStream ouput = new ByteArrayOutputStream(2000);
		        try {
		            copyInputToOutput(input, ouput, 1000 );
		            _photoData = ouput.toByteArray();
		        } finally {
		            input.close();
		        }
		    }
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
	    return _photoData;
	}
	
	private void setAddress(int a_Type, String a_Data)
	{
		_address = setData(_address, a_Type, a_Data);
	}

	/**
	 * Maps both SQL null and the empty string to null, so callers test only for null.
	 */
	private static String getString(Cursor a_Cursor, String a_Column) 
	{
		int nCol = a_Cursor.getColumnIndexOrThrow(a_Column);
		if (nCol >= 0) {
			String temp =  a_Cursor.getString(nCol);
			if (temp != null && temp.length() > 0) {
				return temp;
			}
		}
		return null;
	}

    /**
     * Returns whether the value is empty. With a_ForceEmpty an empty or null value is still
     * written, clearing the column; without it, empty values leave the row untouched so the caller
     * can delete it instead.
     */
    private boolean setString(Uri a_Uri, Cursor a_Cursor, String a_Column, String a_Value, boolean a_ForceEmpty) 
	{
        boolean empty = a_Value==null || a_Value.length() == 0;
        if (a_ForceEmpty || !empty) {
            ContentValues values = new ContentValues(1);
            values.put(a_Column, a_Value);
            updateRow(a_Uri, a_Cursor, values);
        }
        return empty;
	}

	/**
	 * Inserts only when at least one of the two data values is non-empty; the type column alone
	 * never creates a row.
	 */
	private void insertString(Uri a_Uri, 
	        String a_ColumnType, Integer a_Type, 
	        String a_ColumnData1, String a_Data1, 
	        String a_ColumnData2, String a_Data2) 
	{
		ContentValues values = new ContentValues(3);
		if (a_Data1 != null && a_Data1.length() > 0) {
		    values.put(a_ColumnData1, a_Data1);
		}
		if (a_Data2 != null && a_Data2.length() > 0) {
            values.put(a_ColumnData2, a_Data2);
		}
		if (values.size()>0) {
		    values.put(a_ColumnType, a_Type);
		    _context.getContentResolver().insert(a_Uri, values);
		}
	}
	
	private void insertString(Uri a_Uri, 
	        String a_ColumnType, Integer a_Type,
	        String a_ColumnData, String a_Data)
	{
		if (a_Data != null && a_Data.length() > 0) {
			ContentValues values = new ContentValues(2);
		    values.put(a_ColumnType, a_Type);
		    values.put(a_ColumnData, a_Data);
			_context.getContentResolver().insert(a_Uri, values);
		}
	}
	
	private void insertString(Uri a_Uri, 
	        String a_ColumnType1, Integer a_Type1,
	        String a_ColumnType2, Integer a_Type2,
	        String a_ColumnData, String a_Data)
	{
		if (a_Data != null && a_Data.length() > 0) {
			ContentValues values = new ContentValues(3);
		    values.put(a_ColumnType1, a_Type1);
		    values.put(a_ColumnType2, a_Type2);
		    values.put(a_ColumnData, a_Data);
			_context.getContentResolver().insert(a_Uri, values);
		}
	}
	
	/**
	 * The new person is placed in the My Contacts group; the returned URI ends with the new row
	 * id, which save parses.
	 */
	protected Uri createBody() 
    {
        ContentValues values = new ContentValues(2);
        values.put(Contacts.People.NAME, _formattedName);
        values.put(Contacts.People.NOTES, _note);
        Uri uri = Contacts.People.createPersonInMyContactsGroup(_context.getContentResolver(), values);
        return uri;
    }
    
	protected Uri saveBody() 
    {
        ContentValues values = new ContentValues(2);
        values.put(Contacts.People.NAME, _formattedName);
        values.put(Contacts.People.NOTES, _note);
        updateRow(_contactUri, null, values);
        return _contactUri;
    }
    
    /**
     * With a cursor, the target is the base URI plus the cursor row's _ID; without one, a_Uri
     * itself is deleted. updateRow builds its target the same way.
     */
    private void deleteRow(Uri a_Uri, Cursor a_Cursor) 
    {
        Uri uri = a_Uri;
        if(a_Cursor != null) 
        {
            uri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        }
        _context.getContentResolver().delete(uri, null, null);
    }
    
    private void updateRow(Uri a_Uri, Cursor a_Cursor, ContentValues a_Values) 
    {
        Uri uri = a_Uri;
        if(a_Cursor != null) 
        {
            uri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        }
        _context.getContentResolver().update(uri, a_Values, null, null);
    }

    /**
     * Reconciles three child tables with memory. For phones, emails and addresses, the n-th
     * existing row of a given type is paired with the n-th in-memory entry of that type. A paired
     * row is updated, or deleted if the new value is empty. Unpaired rows are deleted, and
     * in-memory entries left unpaired are inserted. For example, with two HOME phone rows and one
     * HOME phone in memory, the first row is updated and the second is deleted.
     */
    protected void saveOthers(Uri a_ContactUri)
    {
	    Cursor cur = null;
	    Uri uri = null;
	    
	    HashMap<Integer,Integer> phoneNumberByType = new HashMap<Integer,Integer>(phoneTypes.length);
	    HashMap<Integer,Integer> emailByType = new HashMap<Integer,Integer>(emailTypes.length);
	    HashMap<Integer,Integer> addressByType = new HashMap<Integer,Integer>(addressTypes.length);
	    
	    int pos = 0;
	    Integer countByType;
	    Integer dataType;

	    // The organization row is updated in place when it exists; pos counts how many of title
	    // and company were empty.
	    boolean orgUpdated = false;
	    uri = a_ContactUri.buildUpon().appendPath(Contacts.Organizations.CONTENT_DIRECTORY).build();
        cur = _context.getContentResolver().query(uri, null, null, null, null);
        if (cur.moveToFirst()) {
            orgUpdated = true;
            if (setString(Contacts.Organizations.CONTENT_URI, cur, Contacts.Organizations.TITLE, _title, true))
            {
                pos++;
            }
            if (setString(Contacts.Organizations.CONTENT_URI, cur, Contacts.Organizations.COMPANY, _org, true))
            {
                pos++;
            }
            if (pos == 2) {
                // Both are empty, remove the org node.
                deleteRow(Contacts.Organizations.CONTENT_URI, cur);
            }
        }
        cur.close();
        
        // No organization row existed, so one of TYPE_WORK is inserted; insertString skips it when
        // both title and company are empty.
        if (!orgUpdated) {
    	    insertString(uri,
    	            Contacts.Organizations.TYPE, Integer.valueOf(Contacts.Organizations.TYPE_WORK),
    	            Contacts.Organizations.TITLE, _title,
    	            Contacts.Organizations.COMPANY, _org);
        }

        uri = a_ContactUri.buildUpon().appendPath(Contacts.People.Phones.CONTENT_DIRECTORY).build();
        ArrayList<TDataType> valuesUpdated = new ArrayList<TDataType>(phoneTypes.length);
        cur = _context.getContentResolver().query(uri, null, null, null, null);
        if (cur.moveToFirst()) {
    	    do {
    	        int index = cur.getColumnIndexOrThrow(Contacts.People.Phones.TYPE);
    	        int type = cur.getInt(index);
    	        dataType = new Integer(type);
    	        // Running count of rows seen per provider type; count-1 is the position passed to
    	        // getPhoneNumber, which gives the pairing by order within a type.
    	        countByType = phoneNumberByType.get(dataType);
    	        if (countByType==null) {
    	            countByType = new Integer(1);
    	        } else {
    	            countByType = new Integer(countByType.intValue()+1);
    	        }
    	        phoneNumberByType.put(dataType, countByType);
    	        
    	        TDataType phone = getPhoneNumber(type, countByType.intValue()-1);
    	        if (phone!=null) {
    	            valuesUpdated.add(phone);
        	        if (setString(uri, cur, Contacts.People.Phones.NUMBER, phone.Data, false)) {
        	            deleteRow(uri, cur);
        	        }
    	        }
    	        else {
    	    	    deleteRow(uri, cur);
    	        }
    	    } while(cur.moveToNext());
        }
        cur.close();

        // Entries already paired with a row are skipped, so only new entries are inserted, and
        // null data is never inserted.
        if (_phones != null) {
            for(int i=0; i<_phones.length; i++) {
                if (!valuesUpdated.contains(_phones[i])) {
                    String value = _phones[i].Data;
                    if (value!=null) {
                		insertString(uri,  
                	        Contacts.People.Phones.TYPE, Integer.valueOf(_phones[i].Type), 
                	        Contacts.People.Phones.NUMBER, value);
                    }
                }
            }
        }

        uri = a_ContactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
        // One list records paired entries for both emails and addresses, since both live in the
        // contact-methods table.
        valuesUpdated = new ArrayList<TDataType>(emailTypes.length+addressTypes.length);
	    cur = _context.getContentResolver().query(uri, null, null, null, null);
	    if (cur.moveToFirst()) {
	        do {
	            int index = cur.getColumnIndexOrThrow(Contacts.People.ContactMethods.KIND);
	            int type = cur.getInt(index);
                // Only email and postal rows are reconciled; rows of other kinds are neither
                // updated nor deleted.
                if (type==Contacts.KIND_EMAIL) {
    	            index = cur.getColumnIndexOrThrow(Contacts.People.ContactMethods.TYPE);
    	            type = cur.getInt(index);
                    dataType = new Integer(type);
    	            countByType = emailByType.get(dataType);
    	            if (countByType==null) {
    	                countByType = new Integer(1);
    	            } else {
    	                countByType = new Integer(countByType.intValue()+1);
    	            }
                    emailByType.put(dataType, countByType);
                    
                    TDataType email = getEmail(type, countByType.intValue()-1);
                    if (email!=null) {
                        valuesUpdated.add(email);
            	        if (setString(uri, cur, Contacts.People.ContactMethods.DATA, email.Data, false)) {
            	            deleteRow(uri, cur);
            	        }
                    }
                    else {
        	    	    deleteRow(uri, cur);
                    }
                } else if (type==Contacts.KIND_POSTAL) {
    	            int idxType = cur.getColumnIndexOrThrow(Contacts.People.ContactMethods.TYPE);
    	            type = cur.getInt(idxType);
                    dataType = new Integer(type);
    	            countByType = addressByType.get(dataType);
    	            if (countByType==null) {
    	                countByType = new Integer(1);
    	            } else {
    	                countByType = new Integer(countByType.intValue()+1);
    	            }
                    addressByType.put(dataType, countByType);
                    
                    TDataType address = getAddress(type, countByType.intValue()-1);
                    if (address!=null) {
                        valuesUpdated.add(address);
            	        if (setString(uri, cur, Contacts.People.ContactMethods.DATA, address.Data, false)) {
            	            deleteRow(uri, cur);
            	        }
                    }
                    else {
        	    	    deleteRow(uri, cur);
                    }
                }
            } while(cur.moveToNext());
        }
        cur.close();

        if (_emails != null) {
            for(int i=0; i<_emails.length; i++) {
                if (!valuesUpdated.contains(_emails[i])) {
                    String value = _emails[i].Data;
                    if (value!=null) {
                		insertString(uri, 
                		        Contacts.People.ContactMethods.KIND, Integer.valueOf(Contacts.KIND_EMAIL), 
                		        Contacts.People.ContactMethods.TYPE, Integer.valueOf(_emails[i].Type), 
                		        Contacts.People.ContactMethods.DATA, value);
                    }
                }
            }
        }

        if (_address != null) {
            for(int i=0; i<_address.length; i++) {
                if (!valuesUpdated.contains(_address[i])) {
                    String value = _address[i].Data;
                    if (value!=null) {
                		insertString(uri, 
                		        Contacts.People.ContactMethods.KIND, Integer.valueOf(Contacts.KIND_POSTAL), 
                		        Contacts.People.ContactMethods.TYPE, Integer.valueOf(_address[i].Type), 
                		        Contacts.People.ContactMethods.DATA, value);
                    }
                }
            }
        }
    }
    
	/**
	 * Returns the column as a long.
	 */
	public static long getLong(Cursor a_Cursor, String a_Column) 
	{
		int nCol = a_Cursor.getColumnIndexOrThrow(a_Column);
		if (nCol >= 0) {
			return a_Cursor.getLong(nCol);
		}
		return -1;
	}

	public void deleteContact()
	{
	    deleteContact(_context, _id);
	}
	
	/**
	 * Delete the contact designated by a contact id.
	 * 
	 * @param a_Context Context
	 * @param a_ContactId the id of the contact to delete.
	 */
	public static void deleteContact(Context a_Context, long a_ContactId)
	{
	    Uri personUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(a_ContactId));
	    a_Context.getContentResolver().delete(personUri, null, null);
	}
	
	/**
	 * Delete all the contacts in the database.
	 * 
	 * @param a_Context
	 */
    public static void deleteAllContact(Context a_Context)
    {
	    // Deletes every row under the People content URI in one call.
	    a_Context.getContentResolver().delete(Contacts.People.CONTENT_URI, null, null);
    }
    
    /**
     * Returns the number of person rows, or 0 when the query yields none.
     */
    public static int getCount(Context a_Context){
	    int i = 0;
	    Cursor cursor = a_Context.getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null, null);
	    if(cursor.moveToFirst())
	    {
	    	i = cursor.getCount();
	    }
	    // Close the Cursor
	    cursor.close();    
	    return i;
      }
   
	/**
	 * Only PHOTO is stored; the array reference is kept as given, with offset and length not
	 * applied.
	 */
	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length)
	{
	    if (a_Field==PHOTO) {
	        _photoData = a_Value;
	    }
	}
	
	public void addBoolean(int field, int attributes, boolean value)
	{
	}
	
	public void addDate(int field, int attributes, long value)
	{
	}
	
	public void addInt(int field, int attributes, int value)
	{
	}

	/**
	 * Index 0 is passed, but setString(int,int,int,String) ignores the index and appends for list
	 * fields.
	 */
	public void addString(int a_Field, int a_Attributes, String a_Value) 
	{
	    setString(a_Field, 0, a_Attributes, a_Value);
	}

	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) 
	{
	    setStringArray(a_Field, 0, a_Attributes, a_Value);
	}
	
	public void addToCategory(String a_Category)
	{
	}

	public void setForUpdate(boolean a_ForUpdate)
	{
	    _forUpdate = a_ForUpdate;
	}
	
	/**
	 * For a contact not marked for update in the group "allContactsWithPhones", a missing phone
	 * throws before anything is written. For a contact marked for update, save runs first and the
	 * same check throws afterwards, so the row is already written when the exception is raised.
	 */
	public void commit() throws PIMException 
	{
	    if (_pimList!=null && !_forUpdate) {
	        String groupId = _pimList.getGroupId();
	        if (groupId!=null && groupId.equals("allContactsWithPhones")) {
	            if (_phones==null||_phones.length==0) {
	                throw new PIMException("Contact "+_id+" have no phone number", 7);
	            }
	        }
	    }
        save();
        if (_pimList!=null && _forUpdate) {
            String groupId = _pimList.getGroupId();
            if (groupId!=null && groupId.equals("allContactsWithPhones")) {
                if (_phones==null||_phones.length==0) {
                    throw new PIMException("Contact "+_id+" have no phone number", 8);
                }
            }
        }
	}

	public byte[] getBinary(int a_Field, int a_Index)
	{
	    if (a_Field==PHOTO) {
	        return getPhotoData();
	    }
	    return null;
	}
	
	public boolean getBoolean(int a_Field, int a_Index)
	{
		return false;
	}
	
	public String[] getCategories()
	{
		return null;
	}

	public long getDate(int field, int index)
	{
		return 0;
	}

	public int getInt(int a_Field, int a_Index)
	{
		return 0;
	}

	public PIMList getPIMList()
	{
		return _pimList;
	}
	
	/**
	 * Only the address field is supported. The stored address is one joined string, so it is
	 * returned whole in the ADDR_STREET slot of a seven-element array, with the other slots null.
	 */
	public String[] getStringArray(int a_Field, int a_Index)
	{
	    String[] fields = null;
	    if (a_Field==ADDR) {
	        TDataType[] addrTypes = getDataType(a_Field);
	        if( addrTypes != null && addrTypes.length > a_Index ) {
	            // TODO Better split of the address in all fields
	            fields = new String[7];
	            fields[ADDR_STREET] = addrTypes[a_Index].Data;
	        }
	    }
	    return fields;
	}

	public boolean isModified()
	{
		return false;
	}

	public int maxCategories()
	{
		return 0;
	}

	public void removeFromCategory(String a_Category)
	{
	}

	public void removeValue(int a_Field, int a_Index)
	{
	}

	public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length)
	{
	}

	public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value)
	{
	}

	public void setDate(int field, int index, int attributes, long value)
	{
	}
	
	public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value)
	{
	}
	/**
	 * The index is ignored and TEL or EMAIL values are appended. An unmatched attribute is still
	 * stored, with type 0 from getAndroidAttribute. ADDR is not handled here and goes through
	 * setStringArray.
	 */
	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value)
	{
	    switch( a_Field) {
	    case EMAIL:
	    case TEL:
           TDataType[] dataTypes = getDataType(a_Field);
	       TDataType[] newData = setData(dataTypes, getAndroidAttribute(a_Field, a_Attributes), a_Value);
	       setDataType(a_Field, newData);
	       break;
        case FORMATTED_NAME:
	    case NOTE:
        case ORG:
        case TITLE:
            setString(a_Field, a_Value);
            break;
	    }
	}
    
	/**
	 * Expects exactly seven parts, indexed by the ADDR_ constants. Non-null parts are joined with
	 * single spaces in index order into one appended entry; for example, [null, null, "1 Main St",
	 * "Springfield", null, "12345", "US"] gives "1 Main St Springfield 12345 US". Empty strings
	 * are non-null, so each adds a space. Arrays of any other length are ignored.
	 */
	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value)
	{
	    if (a_Field==ADDR && a_Value!=null && a_Value.length==7) {
	        StringBuffer temp = new StringBuffer(200);
	        boolean space = false;
	        for(int i=0; i<7; i++) {
	            if (a_Value[i]!=null) {
	                if (space) temp.append(" ");
	                temp.append(a_Value[i]);
	                space = true;
	            }
	        }
	        TDataType[] addrTypes = getDataType(a_Field);
	        TDataType[] newData = setData(addrTypes, getAndroidAttribute(a_Field, a_Attributes), temp.toString());
	        setDataType(a_Field, newData);
	    }
	}

	public int getPreferredIndex(int field)
	{
		return 0;
	}
	
	/**
	 * This method is tweaked to generate different hashcode for two string concatenated
	 * in reverse order.  
	 * @param x int x
	 * @param y int y
	 * @return a number with x and y combined in a certain order
	 */
	static final int combineHash(int x, int y)
	{
	  // Runs eight steps with multiplier 21. The first three take the low 16 bits of x, x>>>8 and
	  // x>>>16; from step four, y is used, shifted the same way. Because the weights differ,
	  // swapping arguments changes the result: (1,0) gives 441·21^5 = 1801088541, while (0,1)
	  // gives 21^4 = 194481. Products wrap on int overflow.
	  int rc = 0;
	  for(int i=7; i>=0; --i){ 
	    if(i==4){
	      x = y;
	    }  
	    rc = rc*21 + (char) x;
	    x = x >>> 8;
	  }
	  return rc;
	}

	/**
	 * An initial seed of -1 is replaced by the string's own hash, and a null string is folded in
	 * as -1.
	 */
	public static int createHash(int a_Hashcode, String a_Temp){
		if(a_Hashcode == -1 && a_Temp != null){
			return a_Temp.hashCode();
		}
		else if(a_Temp == null){
			return combineHash(a_Hashcode, -1);
		}
		return combineHash(a_Hashcode, a_Temp.hashCode());
	}

	/**
	 * The list arrays are sorted in place by order before hashing, so calling this reorders the
	 * stored phones, addresses and emails. Null phones add nothing, while null addresses or emails
	 * fold in 0.
	 */
	public int hashCode()
	{	
		Log.v("BAndroidContact", "hashcode");
		int hashcode = -1;
		
		hashcode = createHash(hashcode, _formattedName);
		hashcode = createHash(hashcode, _note);
		hashcode = createHash(hashcode, _org);
		hashcode = createHash(hashcode, _title);

		int i;
		if( _phones != null ) {
		    order(_phones);
		    hashcode = combineHash(hashcode, _phones.length);
			for( i = 0; i < _phones.length; i++) {
			    if(_phones[i] == null){
			    	continue;
			    }
	            hashcode = combineHash(hashcode, _phones[i].Type);
		        hashcode = createHash(hashcode, _phones[i].Data);
			}
		}
		if( _address != null ) {
		    order(_address);
		    hashcode = combineHash(hashcode, _address.length);
			for( i = 0; i < _address.length; i++) {
	            if(_address[i] == null){
	            	continue;
	            }
		        hashcode = combineHash(hashcode, _address[i].Type);
		        hashcode = createHash(hashcode, _address[i].Data);
			}
		}
		else{
			hashcode = combineHash(hashcode, 0);
		}
		if( _emails != null ) {
		    order(_emails);
		    hashcode = combineHash(hashcode, _emails.length);
			for( i = 0; i < _emails.length; i++) {
	            if(_emails[i] == null){
	            	continue;
	            }
		        hashcode = combineHash(hashcode, _emails[i].Type);
		        hashcode = createHash(hashcode, _emails[i].Data);
			}
		}
		else{
			hashcode = combineHash(hashcode, 0);
		}
		return hashcode;
	}
	
	/**
	 * Selection sort by Type in descending order: each pass finds the largest remaining Type and
	 * swaps it into position x. For example, types [1, 3, 2] become [3, 2, 1].
	 */
	private void order(TDataType[] a_Array){
		for (int x=0; x < a_Array.length; x++){
            TDataType temp;
            int index_of_max = x;
            for (int y=x; y < a_Array.length; y++){
	            if (a_Array[index_of_max].Type < a_Array[y].Type){
	                    index_of_max = y;
	            }
            }
            temp = a_Array[x];
            a_Array[x] = a_Array[index_of_max];
            a_Array[index_of_max] = temp;
		}
	}
	
}
