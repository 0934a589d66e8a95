/*
 * Imports contacts from XML events: text inside a "contact" element is decoded into a new item of
 * the device contact list opened read-write, then committed. startElement arms mTag and
 * dataElement uses it. endElement resets mTag, which works because BXmlParser hands over collected
 * text just before endElement. getCount reports how many entries decoded.
 */
package com.dalvato.tools;

import android.content.Context;

import com.dalvato.sync.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.encoder.pim.SyncException;
import com.dalvato.sync.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.pim.ContactList;
import com.dalvato.sync.pim.PIM;
import com.dalvato.sync.pim.PIMException;
import com.dalvato.sync.pim.PIMItem;
import com.dalvato.sync.pim.PIMList;
import com.dalvato.sync.xml.IXmlEvent;

import java.util.Map;

public class ContactImportEvent implements IXmlEvent {

	private static final int DATA = 1;
	
	/**
	 * Zero means text is ignored; DATA means the current element is "contact".
	 */
	private int mTag = 0;
	private BPimObjectEncoder mPimObjectEncoder;
	private Context mContext;
	private PIM mPim;
	private PIMList mPimList;
	
	private int mCount = 0;

	public ContactImportEvent(Context a_Context) {
		mContext = a_Context;
		mPim = PIM.getInstance(mContext);
		mPimList = mPim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, null);
		mPimObjectEncoder = new BContactObjectEncoder(mPimList);
	}

	@Override
	public void dataElement(String a_Data) {
		if (a_Data != null && a_Data.length() != 0) {
			switch (mTag) {
			case DATA:
				addContact(a_Data);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void endElement(String a_Name) {
		// Resets for every element, so text from any element other than "contact" is never
		// decoded.
		mTag = 0;
	}

	@Override
	public void startElement(String a_Name, Map<String, String> a_Attributes) {
		if (a_Name.equals("contact")) {
			mTag = DATA;
		}
	}

	/**
	 * An entry that fails to decode is dropped without commit. mCount rises after a successful
	 * decode but before commit, so an entry whose commit fails is still counted. Commit errors,
	 * including OutOfMemoryError, are swallowed so one bad entry does not stop the import.
	 */
	private void addContact(String a_EncodedData) {
		PIMItem pimItem = ((ContactList) mPimList).createContact();
		try {
			mPimObjectEncoder.decode(false, a_EncodedData.getBytes(), pimItem);
			++mCount;
		} catch (SyncException ex) {
			// ignore error
			return;
		}
		try {
			pimItem.commit();
		} catch (OutOfMemoryError err) {
			// ignore error
		} catch (PIMException ex) {
			// ignore error
		} catch (Exception ex) {
			// ignore error
		}
	}
	
	public int getCount(){
		return mCount;
	}

}
