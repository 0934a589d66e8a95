/*
 * Adapts the shared PIM connector base to contact lists. The constructor passes the contact list
 * type, the local name, the vCard content type and version, and the UID and revision fields. The
 * overrides create and remove items through the list cast to ContactList, build the encoder once,
 * and pass decoded items back unchanged. A hash of the contact's name serves as the
 * determining-fields value, and the preferred flag on telephone attributes is masked when the
 * encoder supports it.
 */
package com.dalvato.sync.connector.pim.contact;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.connector.IDataConnector;
import com.dalvato.sync.connector.pim.BPimConnector;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.pim.Contact;
import com.dalvato.sync.pim.ContactList;
import com.dalvato.sync.pim.PIM;
import com.dalvato.sync.pim.PIMException;
import com.dalvato.sync.pim.PIMItem;

/**
 * 
 * Specific connector for contact entities
 * 
 */
public class BContactConnector extends BPimConnector implements IDataConnector {

	public BContactConnector() {
		super(PIM.CONTACT_LIST, "./Address", "text/x-vcard", "2.1", Contact.UID, Contact.REVISION);
	}

	@Override
	protected void deleteItem(PIMItem aPimContact) throws SyncException {
		try {

			// The casts hold only while _pimList is a contact list. A PIMException is logged and
			// replaced by a SyncException with ITEM_ACCESS_ERROR, and the original exception is
			// not attached to it.
			ContactList contactList = (ContactList) _pimList;
			Contact contact = (Contact) aPimContact;
			contactList.removeContact(contact);
		} catch (PIMException e) {
			BSyncDBLogger.debug(e);
			throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
		}
	}

	@Override
	protected PIMItem createItem() {
		return ((ContactList) _pimList).createContact();
	}

	/**
	 * This connector returns null for both the display name and the extended field values of a
	 * contact.
	 */
	@Override
	protected String getDisplayName(PIMItem aContact) {
		return null;
	}

	@Override
	protected String getExtendedFieldValue(PIMItem aContact, int fieldId) {
		return null;
	}

	@Override
	protected void initEncoder() {
		// The null check keeps a single encoder per connector, so repeated calls reuse the one
		// built over _pimList.
		if (_pimObjectEncoder == null) {
			_pimObjectEncoder = new BContactObjectEncoder(_pimList);
		}
	}

	@Override
	protected PIMItem convertItemAfterDecode(int aItemType, PIMItem aItem)
			throws SyncException {
		// Contacts need no conversion after decoding, so the item type is ignored and the same
		// instance is returned.
		return aItem;
	}

	@Override
	protected String getDeterminingFieldsHashCode(PIMItem aContact) {
		String hash = null;
		String formattedName = null;

		// Formatted name (field 105) takes precedence when available
		if (_pimList.isSupportedField(Contact.FORMATTED_NAME)) {

			// A missing formatted name surfaces as IndexOutOfBoundsException. It is logged, and
			// the method falls through to build the name from the name array.
			try {
				formattedName = aContact.getString(Contact.FORMATTED_NAME, 0);
				// A null formatted name does not return here, and the name array is tried next.
				if (formattedName != null) {
					return String.valueOf(formattedName.hashCode());
				}
			} catch (IndexOutOfBoundsException e) {
				BSyncDBLogger
						.debug("getHashCodeOnDeterminingFields() - No Formatted name, we build it");
			}

		}

		// Otherwise build it from the name array (field 106)
		if (_pimList.isSupportedField(Contact.NAME)) {

			String[] formattedNameFamilyGiven = aContact.getStringArray(
					Contact.NAME, 0);

			// Family name
			if (formattedNameFamilyGiven != null
					&& formattedNameFamilyGiven.length > 0
					&& formattedNameFamilyGiven[0] != null) {
				// For example, {"Doe", "John"} yields "Doe John", {"Doe"} yields "Doe" and {null,
				// "John"} yields "John".
				formattedName = formattedNameFamilyGiven[0];
			}
			// Given name
			if (formattedNameFamilyGiven != null
					&& formattedNameFamilyGiven.length > 1
					&& formattedNameFamilyGiven[1] != null) {
				if (formattedName != null) {
					formattedName = formattedName + " "
							+ formattedNameFamilyGiven[1];
				} else {

					formattedName = formattedNameFamilyGiven[1];
				}
			}

		}

		// If neither field is supported, or both name parts are null, the method returns null.
		if (formattedName != null) {
			hash = String.valueOf(formattedName.hashCode());
		}

		return hash;

	}

	@Override
	public int getAttributes(PIMItem aPimItem, int aField, int aDataIndex) {

		// Only TEL fields can lose the preferred bit. Every other field, and every other attribute
		// bit, passes through unchanged.
		int attribute = super.getAttributes(aPimItem, aField, aDataIndex);

		// Drop attribute 0x80 on field 115 when the encoder supports it
		if (aField == Contact.TEL && ((attribute & Contact.ATTR_PREFERRED) > 0)
				&& _pimObjectEncoder.isSupported(aField, Contact.ATTR_PREFERRED)) {
			attribute &= ~Contact.ATTR_PREFERRED;
		}

		return attribute;
	}

}
