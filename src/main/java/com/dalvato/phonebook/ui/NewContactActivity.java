/*
 * Creates a contact from the form: init prefills the mobile number, and save fills a ContactTools,
 * creates it only when it has a name, then may store the photo and ask MainActivity to recheck its
 * birthday.
 */
package com.dalvato.phonebook.ui;

import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;

/**
 * Activity to create a new contact
 */
public class NewContactActivity  extends AbstractContactActivity {
	@Override
	protected void init() {
		hideDetails();
		if (_phoneNumber != null)    //Mobile phone number if present
			setText(R.id.new_contact_mobile_number, _phoneNumber);
	}

	@Override
	protected boolean save() {
		ContactTools saveContact = new ContactTools();    //New contact
		fillContact(saveContact);
		boolean ret = false;
		// With a null or empty name nothing is created and save returns false.
		if (saveContact.mFormattedName != null && saveContact.mFormattedName.length() > 0) {
			if (saveContact.create(this) != null && mSavePhoto) {
				ContactTools.savePhoto(this, saveContact.mContactUri, getResBitmap());
			}
			if (saveContact.mContactUri != null) mContact = saveContact;
			if (saveContact.mBirthday != null && saveContact.mBirthday.length() > 0) {
				MainActivity.refreshBirthday(saveContact.mId);
			}
			ret = true;
		}
		return ret;
	}
}
