package com.dalvato.phonebook.ui;

import android.provider.Contacts;
import android.text.TextUtils;

import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;

public class EditContactActivity extends AbstractContactActivity {

	/**
	 * Birthday as loaded; save compares against it to decide whether the birthday list needs
	 * refreshing.
	 */
	private String mBirthday;

	/* (non-Javadoc)
	 * @see com.dalvato.phonebook.ui.AbstractContactActivity#init()
	 */
	@Override
	protected void init() {
		if (mContact != null) {
			fillView(mContact);
			mBirthday = mContact.mBirthday;
			// A passed-in number goes into the first empty slot among mobile, home and work; if
			// all three are filled it is not shown.
			if (_phoneNumber != null) {
				if (TextUtils.isEmpty(mContact.getPhoneNumber(Contacts.Phones.TYPE_MOBILE))) {
					setText(R.id.new_contact_mobile_number, _phoneNumber);
				} else if (TextUtils.isEmpty(mContact.getPhoneNumber(Contacts.Phones.TYPE_HOME))) {
					setText(R.id.new_contact_home_number, _phoneNumber);
				}else if (TextUtils.isEmpty(mContact.getPhoneNumber(Contacts.Phones.TYPE_WORK))) {
					setText(R.id.new_contact_work_number, _phoneNumber);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvato.phonebook.ui.AbstractContactActivity#save()
	 */
	@Override
	protected boolean save() {
		boolean res = false;
		if (mContact != null) {
			fillContact(mContact);
			mContact.save(this);
			if (mSavePhoto) {
				ContactTools.savePhoto(this, mContact.mContactUri, getResBitmap());
			}
			// Refreshes only on a real change: two different values, or a non-empty value added or
			// removed. Changing null to an empty string does not count.
			if ((mBirthday != null && mContact.mBirthday != null && !mBirthday.equals(mContact.mBirthday))
			  || (mBirthday == null && mContact.mBirthday != null && mContact.mBirthday.length() > 0)
			  || (mBirthday != null && mBirthday.length() > 0 && mContact.mBirthday == null)) {
				MainActivity.refreshBirthday(mContact.mId);
			}
			res = true;
		}
		return res;
	}
}
