/*
 * Exposes the Android system contacts as a PIMList, optionally limited to one group id. Many PIM
 * metadata and category methods are fixed stubs. The methods that do work describe the supported
 * Contact fields and their attributes, hand id enumeration to ContactIdEnumeration, and create,
 * load or delete Contact objects against the stored context. The context comes from an untyped
 * parameter. The group id stays null unless the two-argument constructor is used, and a null group
 * id makes enumeration cover all contacts.
 */
package com.dalvato.sync.pim;

import android.content.Context;

import com.dalvato.sync.encoder.pim.TSyncId;

import java.util.Enumeration;

/**
 * System Contact impl of PIM List
 */
public class ContactList implements PIMList {

	/**
	 * Group ids that ContactIdEnumeration recognises as all contacts, and as all contacts having a
	 * primary phone.
	 */
	public static final String SYSTEM_GROUP_ID_ALL_CONTACTS = "allContacts";
	public static final String SYSTEM_GROUP_ID_ALL_CONTACTS_WITH_PHONES = "allContactsWithPhones";

	/** Application context */
	protected Context _context;

	protected String _groupId;

	/**
	 * PIM passes its own constructor parameter here; anything that is not a Context throws
	 * ClassCastException.
	 */
	public ContactList(Object a_Param) {
		_context = (Context)a_Param;
	}

	public ContactList(Object a_Param, String a_GroupId) {
		_context = (Context)a_Param;
		_groupId = a_GroupId;
	}

	public void addCategory(String a_Category) {}

	public void close() {}

	public void deleteCategory(String category, boolean deleteUnassignedItems) {}

	public String getArrayElementLabel(int stringArrayField, int arrayElement) { return null; }

	public String getAttributeLabel(int attribute) { return null; }

	public String[] getCategories() { return null; }

	/**
	 * Fields default to STRING; only ADDR maps to STRING_ARRAY and PHOTO to BINARY.
	 */
	public int getFieldDataType(int a_Field) {
		int returnValue = PIMItem.STRING;

		switch (a_Field) {			
		case Contact.ADDR:
			returnValue = PIMItem.STRING_ARRAY;
			break;
		case Contact.PHOTO:
			returnValue = PIMItem.BINARY;
			break;
		}
		return returnValue;
	}

	public String getFieldLabel(int a_Field) { return null; }

	public String getName() {return null;}

	public Object getParameters() { return _context; }

	public String getGroupId() { return _groupId; }

	public int[] getSupportedArrayElements(int stringArrayField) {return null; }

	/**
	 * Returns null for any field other than ADDR, EMAIL and TEL; TEL adds mobile, fax and pager to
	 * the other, home and work set.
	 */
	public int[] getSupportedAttributes(int a_Field) {
		int[] returnValue = null;

		switch (a_Field) {
		case Contact.ADDR:
			returnValue = new int[] {
					Contact.ATTR_OTHER,
					Contact.ATTR_HOME,
					Contact.ATTR_WORK
			};
			break;
		case Contact.EMAIL:
			returnValue = new int[] {
					Contact.ATTR_OTHER,
					Contact.ATTR_HOME,
					Contact.ATTR_WORK
			};
			break;
		case Contact.TEL:
			returnValue = new int[] {
					Contact.ATTR_OTHER,
					Contact.ATTR_HOME,
					Contact.ATTR_MOBILE,
					Contact.ATTR_WORK,
					Contact.ATTR_FAX,
					Contact.ATTR_PAGER
			};
			break;
		}
		return returnValue;
	}

	public int[] getSupportedFields()
	{
		return Contact._supportedFields;
	}

	public boolean isCategory(String category) { return false; }

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) { return false; }

	public boolean isSupportedAttribute(int field, int attribute) { return false; }

	/**
	 * Linear scan of Contact._supportedFields, so the result always agrees with
	 * getSupportedFields.
	 */
	public boolean isSupportedField(int a_Field) {
		boolean returnValue = false;
		for (int i=0; i < Contact._supportedFields.length; i++) {
			if (Contact._supportedFields[i] == a_Field) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	public Enumeration<PIMItem> items() { return null; }

	/**
	 * Passes this list so the enumeration can read its group id for choosing the query.
	 */
	public Enumeration<TSyncId> ids(int a_FillMode) throws PIMException {
		return new ContactIdEnumeration(_context, this, a_FillMode);
	}

	public Enumeration<PIMItem> items(PIMItem a_MatchingItem)  { return null; }

	/**
	 * With a_Load false the contact is not read; it is only marked for update.
	 */
	public Contact getContact(long a_Id, boolean a_Load) {
		Contact thisContact = new Contact(_context, a_Id, this);

		if (a_Load) {
			thisContact.load(23);
		} else {
			thisContact.setForUpdate(true);
		}

		return thisContact;
	}

	public Enumeration<PIMItem> items(String a_MatchingValue) { return null; }

	public Enumeration<PIMItem> itemsByCategory(String a_Category) { return null; }

	public int maxCategories() { return 0; }

	public int maxValues(int field) { return 0; }

	public void renameCategory(String a_CurrentCategory, String a_NewCategory) {}

	/**
	 * Address arrays hold 7 elements; every other field reports 0.
	 */
	public int stringArraySize(int a_StringArrayField) {
		int returnValue = 0;
		if (a_StringArrayField == Contact.ADDR) {
			returnValue = 7;
		}
		return returnValue;
	}

	/**
	 * Create a new Contact that is not yet stored (id -1).
	 */
	public Contact createContact()
	{
		Contact newContact = new Contact(_context, -1L, this);
		return newContact;
	}

	public Contact importContact(Contact contact)
	{
		return null;
	}

	public void removeContact(Contact a_Contact) throws PIMException 
	{
		a_Contact.deleteContact();
	}

	/**
	 * The id string must parse as a long, e.g. "42"; a non-numeric id throws
	 * NumberFormatException.
	 */
	public void delete(String a_Id) {
		Contact.deleteContact(_context, Long.parseLong(a_Id));
	}
}
