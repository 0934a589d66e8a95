package com.dalvato.event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Contacts;

import com.dalvato.provider.PhoneBooks;
import com.dalvato.provider.PhoneBooksProvider;
import com.dalvato.standin.StandIns;
import com.dalvato.tools.DateTools;

/**
 * Contacts, calls and SMS put into the platform's stand-ins as the phone would, the events the app
 * keeps from them, and its network account and links of contacts to network friends.
 */
public final class PlatformRows {
	public static final long DAY = 86400000L;

	private PlatformRows() {
	}

	/** Registers the stand-ins and forgets the birthday list that the app's provider keeps in a static. */
	public static void setUp() {
		StandIns.registerProviders();
		ReflectionHelpers.setStaticField(PhoneBooksProvider.class, "mBirthdayList", null);
	}

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Midnight (as the app counts days) of the day a_Days from today, plus a_Hours. */
	public static long day(int a_Days, int a_Hours) {
		return DateTools.removeHHMMSS(System.currentTimeMillis()) + a_Days * DAY + a_Hours * 3600000L;
	}

	/** A person with the given name and phone numbers; returns its id. */
	public static long person(String a_Name, String... a_Numbers) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, a_Name);
		Uri person = resolver().insert(Contacts.People.CONTENT_URI, values);
		for (String number : a_Numbers) {
			values = new ContentValues();
			values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
			values.put(Contacts.Phones.NUMBER, number);
			resolver().insert(Uri.withAppendedPath(person, "phones"), values);
		}
		return ContentUris.parseId(person);
	}

	/** The person's birthday, a_Days from today, born in 1990. */
	public static void birthday(long a_Person, int a_Days) {
		ContentValues values = new ContentValues();
		values.put("name", "BIRTHDAY");
		values.put("value", new SimpleDateFormat("ddMM").format(System.currentTimeMillis() + a_Days * DAY) + "1990");
		resolver().insert(Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, a_Person),
				"extensions"), values);
	}

	public static void call(String a_Number, int a_Type, long a_Date) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, a_Number);
		values.put(CallLog.Calls.TYPE, a_Type);
		values.put(CallLog.Calls.NEW, a_Type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
		values.put(CallLog.Calls.DATE, a_Date);
		resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** An SMS in the inbox ("inbox", with the sender's person id) or the sent box ("sent", person 0). */
	public static void sms(String a_Box, String a_Address, long a_Person, int a_Read, long a_Date) {
		ContentValues values = new ContentValues();
		values.put("address", a_Address);
		values.put("person", a_Person);
		values.put("read", a_Read);
		values.put("date", a_Date);
		values.put("body", "Hello");
		resolver().insert(Uri.parse("content://sms/" + a_Box), values);
	}

	/** My network account a_Key on the networks a_Networks (SocialNetWorkEngine.ID_ flags), as adding them stores it. */
	public static void account(String a_Key, int a_Networks) {
		ContentValues account = new ContentValues();
		account.put(PhoneBooks.StatusAccount.KEY, a_Key);
		account.put(PhoneBooks.StatusAccount.TYPE, a_Networks);
		resolver().insert(PhoneBooks.StatusAccount.CONTENT_URI, account);
	}

	/** The person linked to the Facebook friend a_SnId. */
	public static void link(long a_Person, String a_SnId) {
		ContentValues link = new ContentValues();
		link.put(PhoneBooks.SnMapping.CONTACT_ID, a_Person);
		link.put(PhoneBooks.SnMapping.SN_CONTACT_ID, a_SnId);
		link.put(PhoneBooks.SnMapping.PROVIDER, SocialNetWorkEngine.ID_FACEBOOK);
		resolver().insert(PhoneBooks.SnMapping.CONTENT_URI, link);
	}

	/** The app's events as "type person day count" (day relative to today), sorted. */
	public static List<String> events() {
		List<String> events = new ArrayList<String>();
		Cursor cursor = resolver().query(PhoneBooks.Event.CONTENT_URI, new String[] { "_type", "_person", "_date",
				"__count" }, null, null, null);
		while (cursor.moveToNext()) {
			events.add(event(cursor.getInt(0), cursor.getLong(1), (int) ((cursor.getLong(2) - day(0, 0)) / DAY),
					cursor.getInt(3)));
		}
		cursor.close();
		Collections.sort(events);
		return events;
	}

	public static String event(int a_Type, long a_Person, int a_Day, int a_Count) {
		return a_Type + " " + a_Person + " " + a_Day + " " + a_Count;
	}

	public static List<String> sorted(String... a_Events) {
		List<String> events = new ArrayList<String>(Arrays.asList(a_Events));
		Collections.sort(events);
		return events;
	}

	public static int count(Uri a_Uri) {
		Cursor cursor = resolver().query(a_Uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
