/*
 * Stand-in for the SMS part of the platform's telephony provider (authority "sms"), which Robolectric does
 * not have. It keeps the messages (thread_id, address, person, date, read, type, subject, body) in an
 * in-memory SQLite database and answers sms (every message), sms/inbox (type 1) and sms/sent (type 2), each
 * with /<id>, with the caller's projection, selection and order. A message inserted into inbox or sent gets
 * that type, and the thread of its number (messages to the same number share one). Every write notifies
 * the observers of its Uri.
 */
package com.dalvato.standin;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class SmsStandIn extends TableStandIn {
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

	public SmsStandIn() {
		super("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, "
				+ "person INTEGER, date INTEGER, read INTEGER NOT NULL DEFAULT 0, type INTEGER, subject TEXT, body TEXT)",
				"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	ContentValues row(SQLiteDatabase db, Uri uri, ContentValues values) {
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
		return row;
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

	@Override
	String where(Uri uri, String selection) {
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

	@Override
	String[] args(Uri uri, String[] selectionArgs) {
		switch (sMatcher.match(uri)) {
		case ALL_ID:
		case INBOX_ID:
		case SENT_ID:
			return StandIns.args(new String[] { uri.getLastPathSegment() }, selectionArgs);
		}
		return selectionArgs;
	}
}
