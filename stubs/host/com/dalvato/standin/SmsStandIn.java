/*
 * Stand-in for the SMS part of the platform's telephony provider (authority "sms"), which Robolectric does
 * not have. It keeps the messages (thread_id, address, person, date, read, type, subject, body) in an
 * in-memory SQLite database and answers sms (every message), sms/inbox (type 1) and sms/sent (type 2), each
 * with /<id>, with the caller's projection, selection and order. A message inserted into inbox or sent gets
 * that type, and the thread of its number (messages to the same number share one). Every write notifies
 * the observers of its Uri.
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
import android.telephony.PhoneNumberUtils;

public class SmsStandIn extends ContentProvider {
	private static final int ALL = 0;
	private static final int ALL_ID = 1;
	private static final int INBOX = 2;
	private static final int INBOX_ID = 3;
	private static final int SENT = 4;
	private static final int SENT_ID = 5;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("sms", null, ALL);
		sMatcher.addURI("sms", "#", ALL_ID);
		sMatcher.addURI("sms", "inbox", INBOX);
		sMatcher.addURI("sms", "inbox/#", INBOX_ID);
		sMatcher.addURI("sms", "sent", SENT);
		sMatcher.addURI("sms", "sent/#", SENT_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, "
						+ "person INTEGER, date INTEGER, read INTEGER NOT NULL DEFAULT 0, type INTEGER, subject TEXT, body TEXT)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query("sms", projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		switch (sMatcher.match(uri)) {
		case ALL:
			break;
		case INBOX:
			row.put("type", Integer.valueOf(1));
			break;
		case SENT:
			row.put("type", Integer.valueOf(2));
			break;
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		if (!row.containsKey("thread_id")) {
			row.put("thread_id", Long.valueOf(threadId(db, row.getAsString("address"))));
		}
		long id = db.insert("sms", null, row);
		if (id < 0) {
			return null;
		}
		Uri result = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update("sms", values, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete("sms", where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/** The thread of the number, created when the number has none yet. */
	private static long threadId(SQLiteDatabase db, String address) {
		Cursor cursor = db.query("threads", new String[] { "_id", "address" }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				if (PhoneNumberUtils.compare(address, cursor.getString(1))) {
					return cursor.getLong(0);
				}
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues(1);
		values.put("address", address);
		return db.insert("threads", null, values);
	}

	private static String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case ALL:
			return selection;
		case ALL_ID:
			return DatabaseUtils.concatenateWhere("_id=?", selection);
		case INBOX:
			return DatabaseUtils.concatenateWhere("type=1", selection);
		case INBOX_ID:
			return DatabaseUtils.concatenateWhere("type=1 AND _id=?", selection);
		case SENT:
			return DatabaseUtils.concatenateWhere("type=2", selection);
		case SENT_ID:
			return DatabaseUtils.concatenateWhere("type=2 AND _id=?", selection);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		switch (sMatcher.match(uri)) {
		case ALL_ID:
		case INBOX_ID:
		case SENT_ID:
			return StandIns.args(new String[] { uri.getLastPathSegment() }, selectionArgs);
		}
		return selectionArgs;
	}
}
