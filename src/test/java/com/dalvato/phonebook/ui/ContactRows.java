package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts;

import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.standin.StandIns;
import com.dalvato.tools.ContactTools;

/**
 * Contacts put into the contacts stand-in as another app would, and the waits that the screens' worker
 * threads need.
 */
public final class ContactRows {
	private ContactRows() {
	}

	/** Registers the provider stand-ins and clears the statics the screens read. */
	public static void setUp() {
		StandIns.registerProviders();
		ReflectionHelpers.setStaticField(MainActivity.class, "mServiceLoaded", false);
		ContactTools.mPhotosCache = null;
		SocialNetWorkEngine.mPhotosCache = null;
	}

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A person with the given name and starred flag. */
	public static Uri person(String a_Name, int a_Starred) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, a_Name);
		values.put(Contacts.People.STARRED, a_Starred);
		return resolver().insert(Contacts.People.CONTENT_URI, values);
	}

	public static void phone(Uri a_Person, int a_Type, String a_Number) {
		ContentValues values = new ContentValues();
		values.put(Contacts.Phones.TYPE, a_Type);
		values.put(Contacts.Phones.NUMBER, a_Number);
		resolver().insert(Uri.withAppendedPath(a_Person, "phones"), values);
	}

	/** An e-mail (kind 1) or postal address (kind 2). */
	public static void method(Uri a_Person, int a_Kind, int a_Type, String a_Data) {
		ContentValues values = new ContentValues();
		values.put(Contacts.ContactMethods.KIND, a_Kind);
		values.put(Contacts.ContactMethods.TYPE, a_Type);
		values.put(Contacts.ContactMethods.DATA, a_Data);
		resolver().insert(Uri.withAppendedPath(a_Person, "contact_methods"), values);
	}

	/** One column of every row of a query, as text. */
	public static List<String> column(Uri a_Uri, String a_Column, String a_Selection, String... a_Args) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = resolver().query(a_Uri, new String[] { a_Column }, a_Selection, a_Args, "_id ASC");
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	/** Answers yes to the dialog on screen. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, letting worker threads post back. */
	public static void waitFor(Callable<Boolean> a_Condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!a_Condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
