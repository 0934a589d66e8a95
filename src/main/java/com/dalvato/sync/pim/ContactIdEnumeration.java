/*
 * Walks the Android contacts provider row by row and turns each row into a sync id for a
 * ContactList. The constructor picks a query from the list's group id, opens the cursor and moves
 * to its first row. nextElement builds a Contact from the current row, wraps it according to the
 * fill mode, then advances. The cursor and context are released as soon as the last row is
 * consumed or no rows exist, so hasMoreElements should be checked before each nextElement.
 */
package com.dalvato.sync.pim;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.dalvato.sync.encoder.pim.TSyncId;

import java.util.Enumeration;

/** Contact Id enumeration and contact enumeration */
public class ContactIdEnumeration implements Enumeration<TSyncId> {

	/**
	 * Fill modes; nextElement treats any value other than MODE_ID as contact mode.
	 */
	public static int MODE_ID = 0;
	public static int MODE_CONTACT = 1;

	/** Contact id cursor */
	private Cursor _managedCursor;

	/** Application context */
	private Context _context;

	/** PIM list */
	private ContactList _pimList;

	/** Indicator signaling if we have more elements or not */
	private boolean _hasNext;

	private int mFillMode;

	private static final String[] projection = new String[]{
		Contacts.People._ID,
		Contacts.People.NAME,
		Contacts.People.NOTES
	};

	/**
	 * Constructor
	 * @param a_Context Android's application context
	 * @param a_PimList PimList
	 * @param a_FillMode Filling mode
	 */
	public ContactIdEnumeration(Context a_Context, ContactList a_PimList, int a_FillMode) {
		String groupId = a_PimList.getGroupId();
		_context  = a_Context;
		_pimList = a_PimList;
		mFillMode = a_FillMode;

		// Null, empty or allContacts group ids all query every person, unsorted; the next two
		// branches sort by name.
		if (groupId == null || groupId.length() == 0 || groupId.equals(ContactList.SYSTEM_GROUP_ID_ALL_CONTACTS))
		{
			_managedCursor = _context.getContentResolver().query(Contacts.People.CONTENT_URI, projection, null, null, null);
		} else if (groupId.equals(ContactList.SYSTEM_GROUP_ID_ALL_CONTACTS_WITH_PHONES)) {
			_managedCursor = _context.getContentResolver().query(Contacts.People.CONTENT_URI,
					projection, 
					Contacts.People.PRIMARY_PHONE_ID + " IS NOT NULL", null, 
					Contacts.People.NAME + " ASC");
		} else if(groupId.equals("Starred in Android")) {
			_managedCursor = _context.getContentResolver().query(Contacts.People.CONTENT_URI,
					projection, 
					Contacts.People.STARRED + "=1", null, 
					Contacts.People.NAME + " ASC");
		}else{
			// Any other value is treated as a system group id, and that group's members are
			// queried.
			_managedCursor = a_Context.getContentResolver().query(
					Uri.parse("content://contacts/groups/system_id/" + groupId + "/members"), projection, null, null, null);
		}

		// An empty result releases the cursor at once, so hasMoreElements is false from the start.
		if (_managedCursor.moveToFirst())
		{
			_hasNext = true;
		} else {
			_hasNext = false;
			_managedCursor.close();
			_managedCursor = null;
			_context = null;
		}
	}

	public boolean hasMoreElements()
	{
		return _hasNext;
	}

	public TSyncId nextElement() {
		TSyncId id = null;

		// After exhaustion the cursor is null, and this returns null rather than throwing.
		if (_hasNext && _managedCursor != null) {
			Contact contact = Contact.createAndLoad(_context, _pimList, _managedCursor);

			// MODE_ID keeps only the id string, 0L and the contact's hash code; otherwise the
			// loaded Contact travels with the id.
			if (mFillMode == MODE_ID) {
				id = new TSyncId(Long.toString(contact._id), 0L, contact.hashCode());
			} else {
				id = new TSyncId(Long.toString(contact._id), contact);
			}

			// Advancing only after the id is built keeps the cursor on the next unread row.
			_hasNext = _managedCursor.moveToNext();

			if (!_hasNext) {
				_managedCursor.close();
				_managedCursor = null;
				_context = null;
			}
		}

		return id;
	}
}
