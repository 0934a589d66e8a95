/*
 * Stand-in for the platform's call log provider (authority "call_log", android.provider.CallLog), which
 * Robolectric does not have. It keeps calls/ (number, date, duration, type, new) in an in-memory SQLite
 * database and answers calls and calls/<id> with the caller's projection, selection and order. Every write
 * notifies the observers of its Uri.
 */
package com.dalvato.standin;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogStandIn extends TableStandIn {
	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("call_log", "calls", CALLS);
		sMatcher.addURI("call_log", "calls/#", CALLS_ID);
	}

	public CallLogStandIn() {
		super("calls", "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
				+ "duration INTEGER NOT NULL DEFAULT 0, type INTEGER, new INTEGER NOT NULL DEFAULT 1)");
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case CALLS:
			return CallLog.Calls.CONTENT_TYPE;
		case CALLS_ID:
			return CallLog.Calls.CONTENT_ITEM_TYPE;
		}
		return null;
	}

	@Override
	ContentValues row(SQLiteDatabase db, Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != CALLS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		return values;
	}

	@Override
	String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case CALLS:
			return selection;
		case CALLS_ID:
			return DatabaseUtils.concatenateWhere("_id=?", selection);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	String[] args(Uri uri, String[] selectionArgs) {
		if (sMatcher.match(uri) == CALLS_ID) {
			return StandIns.args(new String[] { uri.getLastPathSegment() }, selectionArgs);
		}
		return selectionArgs;
	}
}
