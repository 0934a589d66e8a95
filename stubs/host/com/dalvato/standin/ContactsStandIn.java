/*
 * Stand-in for the platform's legacy contacts provider (authority "contacts", android.provider.Contacts),
 * which Robolectric does not have. It keeps people, their phones, contact methods (e-mails and postal
 * addresses), organizations, extensions (birthday, web site), photos, groups and group memberships in an
 * in-memory SQLite database, with the URIs, columns, selections and orders the app uses: people with the
 * number, type and label of their primary phone, people/filter/<name>, people/<id>/<phones|contact_methods|
 * organizations|extensions>[/<row>], people/<id>/photo, phones/filter/<number> (numbers compared the way the
 * platform compares them), groups/system_id/<id>/members. Deleting a person deletes its rows; the first
 * phone of a person becomes its primary phone. Every write notifies the observers of its Uri.
 */
package com.dalvato.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

public class ContactsStandIn extends ContentProvider {
	private static final String AUTHORITY = "contacts";

	private static final int PEOPLE = 1;
	private static final int PEOPLE_ID = 2;
	private static final int PEOPLE_FILTER = 3;
	private static final int PEOPLE_DATA = 4;
	private static final int PEOPLE_DATA_ID = 5;
	private static final int PEOPLE_PHOTO = 6;
	private static final int PHONES_FILTER = 7;
	private static final int DATA = 8;
	private static final int DATA_ID = 9;
	private static final int GROUP_MEMBERS = 10;

	/** The person's own columns, then those of the primary phone. */
	private static final String PEOPLE_VIEW = "CREATE VIEW people_view AS SELECT people._id AS _id, people.name AS name, "
			+ "people.name AS display_name, people.notes AS notes, people.starred AS starred, "
			+ "people.times_contacted AS times_contacted, people.last_time_contacted AS last_time_contacted, "
			+ "people.primary_phone AS primary_phone, phones.number AS number, phones.type AS type, phones.label AS label "
			+ "FROM people LEFT OUTER JOIN phones ON people.primary_phone = phones._id";

	/** Tables of the rows that belong to one person. */
	private static final String[] PERSON_TABLES = { "phones", "contact_methods", "organizations", "extensions", "photos",
			"groupmembership" };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "people", PEOPLE);
		sMatcher.addURI(AUTHORITY, "people/filter/*", PEOPLE_FILTER);
		sMatcher.addURI(AUTHORITY, "people/#", PEOPLE_ID);
		sMatcher.addURI(AUTHORITY, "people/#/photo", PEOPLE_PHOTO);
		for (String table : new String[] { "phones", "contact_methods", "organizations", "extensions" }) {
			sMatcher.addURI(AUTHORITY, "people/#/" + table, PEOPLE_DATA);
			sMatcher.addURI(AUTHORITY, "people/#/" + table + "/#", PEOPLE_DATA_ID);
		}
		sMatcher.addURI(AUTHORITY, "phones/filter/*", PHONES_FILTER);
		for (String table : new String[] { "phones", "contact_methods", "organizations", "extensions", "groups",
				"groupmembership" }) {
			sMatcher.addURI(AUTHORITY, table, DATA);
			sMatcher.addURI(AUTHORITY, table + "/#", DATA_ID);
		}
		sMatcher.addURI(AUTHORITY, "groups/system_id/*/members", GROUP_MEMBERS);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = StandIns.database(getContext(), ContactsStandIn::createTables);
		return true;
	}

	private static void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT, "
				+ "starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0, "
				+ "last_time_contacted INTEGER, primary_phone INTEGER)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, type INTEGER, "
				+ "number TEXT, label TEXT, isprimary INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, "
				+ "kind INTEGER, type INTEGER, data TEXT, label TEXT)");
		db.execSQL("CREATE TABLE organizations (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, "
				+ "type INTEGER, label TEXT, company TEXT, title TEXT)");
		db.execSQL("CREATE TABLE extensions (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, name TEXT, "
				+ "value TEXT)");
		db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, data BLOB)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, system_id TEXT)");
		db.execSQL("CREATE TABLE groupmembership (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, "
				+ "group_id INTEGER)");
		db.execSQL(PEOPLE_VIEW);
		// The group that People.createPersonInMyContactsGroup puts every new person in.
		ContentValues values = new ContentValues(2);
		values.put("name", "My Contacts");
		values.put("system_id", "Contacts");
		db.insert("groups", null, values);
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case PEOPLE:
		case PEOPLE_FILTER:
			return Contacts.People.CONTENT_TYPE;
		case PEOPLE_ID:
			return Contacts.People.CONTENT_ITEM_TYPE;
		case PEOPLE_DATA:
		case DATA:
			return "phones".equals(table(uri)) ? Contacts.Phones.CONTENT_TYPE : null;
		case PEOPLE_DATA_ID:
		case DATA_ID:
			return "phones".equals(table(uri)) ? Contacts.Phones.CONTENT_ITEM_TYPE : null;
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		int match = sMatcher.match(uri);
		Rows rows;
		switch (match) {
		case PEOPLE_FILTER:
			// Matches the start of any word of the name.
			rows = new Rows("people_view", "name LIKE ? OR name LIKE ?",
					new String[] { uri.getLastPathSegment() + "%", "% " + uri.getLastPathSegment() + "%" });
			break;
		case PHONES_FILTER:
			ArrayList<String> ids = matchingPhones(db, uri.getLastPathSegment());
			rows = new Rows("phones", "_id IN (" + placeholders(ids.size()) + ")", ids.toArray(new String[ids.size()]));
			break;
		case GROUP_MEMBERS:
			rows = new Rows("people_view", "_id IN (SELECT person FROM groupmembership JOIN groups ON "
					+ "groupmembership.group_id = groups._id WHERE groups.system_id=?)",
					new String[] { uri.getPathSegments().get(2) });
			break;
		default:
			rows = rows(uri, match, "people_view");
		}
		if (rows == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = db.query(rows.mTable, projection, DatabaseUtils.concatenateWhere(rows.mWhere, selection),
				StandIns.args(rows.mArgs, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		String table;
		switch (sMatcher.match(uri)) {
		case PEOPLE:
			table = "people";
			break;
		case PEOPLE_DATA:
			table = table(uri);
			row.put("person", Long.valueOf(uri.getPathSegments().get(1)));
			break;
		case DATA:
			table = table(uri);
			break;
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = db.insert(table, null, row);
		if (id < 0) {
			return null;
		}
		if ("people".equals(table)) {
			ContentValues photo = new ContentValues(1);
			photo.put("person", Long.valueOf(id));
			db.insert("photos", null, photo);
		} else if ("phones".equals(table)) {
			choosePrimaryPhone(db, row.getAsLong("person"));
		}
		Uri result = ContentUris.withAppendedId(uri, id);
		notifyChange(result);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = sMatcher.match(uri);
		Rows rows = match != PEOPLE_DATA ? rows(uri, match, "people") : null;
		if (rows == null) {
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		int count = db.update(rows.mTable, values, DatabaseUtils.concatenateWhere(rows.mWhere, selection),
				StandIns.args(rows.mArgs, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = sMatcher.match(uri);
		Rows rows = match != PEOPLE_PHOTO ? rows(uri, match, "people") : null;
		if (rows == null) {
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		String table = rows.mTable;
		String where = DatabaseUtils.concatenateWhere(rows.mWhere, selection);
		String[] args = StandIns.args(rows.mArgs, selectionArgs);
		// The people whose rows go, read before they go: a deleted person takes its rows along, and a
		// person losing its primary phone gets another.
		ArrayList<Long> persons = new ArrayList<Long>();
		if ("people".equals(table) || "phones".equals(table)) {
			Cursor cursor = db.query(table, new String[] { "people".equals(table) ? "_id" : "person" }, where, args, null,
					null, null);
			while (cursor.moveToNext()) {
				persons.add(Long.valueOf(cursor.getLong(0)));
			}
			cursor.close();
		}
		int count = db.delete(table, where, args);
		for (Long person : persons) {
			if ("people".equals(table)) {
				for (String personTable : PERSON_TABLES) {
					db.delete(personTable, "person=?", new String[] { person.toString() });
				}
			} else {
				choosePrimaryPhone(db, person);
			}
		}
		notifyChange(uri);
		return count;
	}

	/** The table, condition and arguments of the rows a Uri names. */
	private static class Rows {
		final String	mTable;
		final String	mWhere;
		final String[]	mArgs;

		Rows(String table, String where, String[] args) {
			mTable = table;
			mWhere = where;
			mArgs = args;
		}
	}

	/**
	 * The rows of a person, a person's data or photo, or a table of data that the Uri names (people's own
	 * rows in the table named people), or null when it names none of these.
	 */
	private static Rows rows(Uri uri, int match, String people) {
		switch (match) {
		case PEOPLE:
			return new Rows(people, null, null);
		case PEOPLE_ID:
			return new Rows(people, "_id=?", new String[] { uri.getPathSegments().get(1) });
		case PEOPLE_DATA:
			return new Rows(table(uri), "person=?", new String[] { uri.getPathSegments().get(1) });
		case PEOPLE_DATA_ID:
			return new Rows(table(uri), "person=? AND _id=?",
					new String[] { uri.getPathSegments().get(1), uri.getLastPathSegment() });
		case PEOPLE_PHOTO:
			return new Rows("photos", "person=?", new String[] { uri.getPathSegments().get(1) });
		case DATA:
			return new Rows(table(uri), null, null);
		case DATA_ID:
			return new Rows(table(uri), "_id=?", new String[] { uri.getLastPathSegment() });
		}
		return null;
	}

	/** The table named by the first path segment, or by the third one under people/<id>/. */
	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if ("people".equals(table)) {
			table = uri.getPathSegments().get(2);
		}
		return table;
	}

	/** Keeps the person's primary phone, or makes its first phone the primary one when it has none. */
	private static void choosePrimaryPhone(SQLiteDatabase db, Long person) {
		if (person == null) {
			return;
		}
		String[] args = new String[] { person.toString() };
		Cursor cursor = db.query("phones", new String[] { "_id" }, "person=? AND _id=(SELECT primary_phone FROM people "
				+ "WHERE _id=?)", new String[] { person.toString(), person.toString() }, null, null, null);
		boolean kept = cursor.moveToFirst();
		cursor.close();
		if (kept) {
			return;
		}
		cursor = db.query("phones", new String[] { "_id" }, "person=?", args, null, null, "_id ASC", "1");
		ContentValues values = new ContentValues(1);
		if (cursor.moveToFirst()) {
			values.put("primary_phone", Long.valueOf(cursor.getLong(0)));
			ContentValues primary = new ContentValues(1);
			primary.put("isprimary", Integer.valueOf(1));
			db.update("phones", primary, "_id=?", new String[] { Long.toString(cursor.getLong(0)) });
		} else {
			values.putNull("primary_phone");
		}
		cursor.close();
		db.update("people", values, "_id=?", args);
	}

	/** Ids of the phones whose number is the same phone number as the given one. */
	private static ArrayList<String> matchingPhones(SQLiteDatabase db, String number) {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor cursor = db.query("phones", new String[] { "_id", "number" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
				ids.add(cursor.getString(0));
			}
		}
		cursor.close();
		return ids;
	}

	private static String placeholders(int count) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++) {
			text.append(i > 0 ? ",?" : "?");
		}
		return text.toString();
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
