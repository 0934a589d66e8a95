/*
 * Stand-in for the platform's call log provider (authority "call_log", android.provider.CallLog), which
 * Robolectric does not have. It keeps calls/ (number, date, duration, type, new) in an in-memory SQLite
 * database and answers calls and calls/<id> with the caller's projection, selection and order. Every write
 * notifies the observers of its Uri.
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
import android.provider.CallLog;

public class CallLogStandIn extends ContentProvider {
	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("call_log", "calls", CALLS);
		sMatcher.addURI("call_log", "calls/#", CALLS_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
						+ "duration INTEGER NOT NULL DEFAULT 0, type INTEGER, new INTEGER NOT NULL DEFAULT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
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
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query("calls", projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != CALLS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = mHelper.getWritableDatabase().insert("calls", null, values);
		if (id < 0) {
			return null;
		}
		Uri result = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update("calls", values, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete("calls", where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case CALLS:
			return selection;
		case CALLS_ID:
			return DatabaseUtils.concatenateWhere("_id=?", selection);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (sMatcher.match(uri) == CALLS_ID) {
			return StandIns.args(new String[] { uri.getLastPathSegment() }, selectionArgs);
		}
		return selectionArgs;
	}
}
