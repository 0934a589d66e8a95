/*
 * Drives the app's PhoneBooks provider through the platform content resolver under Robolectric,
 * with PlatformRows supplying the resolver and seeding rows. The shared check helper inserts a row
 * into a table and reads it back by the returned row Uri. It then updates the row there, reads the
 * table Uri, deletes the row and expects the table to be empty, so each checked table must start
 * the test empty. One test runs check on four tables and then works on Birthday rows built from a
 * person and a birthday. The other first writes a version-7 database file by hand, so the provider
 * has to upgrade it before check runs.
 */
package com.dalvato.provider;

import static com.dalvato.event.PlatformRows.birthday;
import static com.dalvato.event.PlatformRows.count;
import static com.dalvato.event.PlatformRows.person;
import static com.dalvato.event.PlatformRows.resolver;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import com.dalvato.event.PlatformRows;
import com.dalvato.widget.BirthdayCursor;

/**
 * The app's provider as another caller reaches it through the content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBooksProviderTest {
	@Before
	public void setUp() {
		// Runs before each test so the resolver and row helpers start from PlatformRows' own
		// state; check's closing count of zero relies on each table holding no other rows.
		PlatformRows.setUp();
	}

	@Test
	public void eachTableInsertsQueriesUpdatesAndDeletes() {
		check(PhoneBooks.Event.CONTENT_URI, "_s1");
		check(PhoneBooks.Status.CONTENT_URI, "_text");
		check(PhoneBooks.SnMapping.CONTENT_URI, "_sn");
		check(PhoneBooks.StatusAccount.CONTENT_URI, "__key");

		long ann = person("Ann");
		birthday(ann, 1);
		ContentValues name = new ContentValues();
		name.put("Name", "Ann");
		// The update selects by ContactId and must touch exactly one row, the one made for Ann
		// above.
		assertEquals(1, resolver().update(PhoneBooks.Birthday.CONTENT_URI, name, "ContactId=?",
				new String[] { Long.toString(ann) }));
		Cursor birthdays = resolver().query(PhoneBooks.Birthday.CONTENT_URI, null, null, null, null);
		assertEquals(1, birthdays.getCount());
		birthdays.moveToFirst();
		// Columns are read by BirthdayCursor's indices, so the query with a null projection must
		// return them in the order that cursor expects.
		assertEquals(ann, birthdays.getLong(BirthdayCursor.CONTACT_ID_COLUMN_INDEX));
		assertEquals(1, birthdays.getInt(BirthdayCursor.COUNT_COLUMN_INDEX));
		assertEquals("Ann", birthdays.getString(BirthdayCursor.CACHE_NAME_COLUMN_INDEX));
		birthdays.close();
	}

	@Test
	public void aVersion7DatabaseIsUpgradedToTheTablesOfAFreshInstall() {
		// The tables the upgrade from version 6 to 7 left, with its index on the wrong table.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("phonebooks.db");
		// The file is opened directly rather than through the provider, so its folder has to exist
		// before openOrCreateDatabase runs.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, _person INTEGER, _type INTEGER,"
				+ " _provider INTEGER, _date INTEGER, _modified INTEGER, __count INTEGER, _s1 TEXT, _s2 TEXT, _position INTEGER);");
		old.execSQL("CREATE TABLE status (_id INTEGER PRIMARY KEY, _person INTEGER, _nickname TEXT, _key TEXT, _text TEXT,"
				+ " _location TEXT, _photo BLOB, _provider INTEGER, _date INTEGER);");
		old.execSQL("CREATE INDEX statusIndex1 ON event (_person);");
		old.execSQL("CREATE TABLE statusaccount (_id INTEGER PRIMARY KEY, _login TEXT, _password TEXT, __key TEXT,"
				+ " _name TEXT, _type INTEGER);");
		// The stamped version makes the provider, on its first open of this file, treat it as a
		// version-7 database rather than a new one.
		old.setVersion(7);
		old.close();

		// Status is checked on _url, a column the hand-made table lacks, and SnMapping has no
		// table in the file at all, so both pass only once the upgrade has added them.
		check(PhoneBooks.Status.CONTENT_URI, "_url");
		check(PhoneBooks.SnMapping.CONTENT_URI, "_sn");
	}

	/** A row of the table is inserted, read by its Uri, updated and deleted. */
	private static void check(Uri a_Table, String a_Column) {
		ContentValues values = new ContentValues();
		values.put(a_Column, "first");
		Uri row = resolver().insert(a_Table, values);
		assertEquals("first", value(row, a_Column));
		values.put(a_Column, "second");
		// The update goes to the row Uri with no selection, so a count of 1 shows that the Uri's
		// id alone picks the row.
		assertEquals(1, resolver().update(row, values, null, null));
		// Read by the table Uri this time, which works because value asserts a single row and the
		// table holds only this one.
		assertEquals("second", value(a_Table, a_Column));
		assertEquals(1, resolver().delete(row, null, null));
		assertEquals(0, count(a_Table));
	}

	private static String value(Uri a_Uri, String a_Column) {
		Cursor cursor = resolver().query(a_Uri, new String[] { a_Column }, null, null, null);
		// Exactly one row is required, so the helper serves both a row Uri and a table Uri holding
		// one row.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}
}
