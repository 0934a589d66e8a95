/*
 * Shared part of the stand-ins that keep one table of the platform's data in an in-memory SQLite database
 * (CallLogStandIn, SmsStandIn); it replaces nothing itself. It creates the table, answers query, update and
 * delete on the rows that the stand-in's condition for the Uri and the caller's selection name (with the
 * caller's projection and order), inserts the row that the stand-in makes of the caller's values, and
 * notifies the observers of the Uri on every write.
 */
package com.dalvato.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

abstract class TableStandIn extends ContentProvider {
	private final String mTable;
	private final String[] mCreate;
	private SQLiteOpenHelper mHelper;

	/** The table's name and the statements that create it and the tables it needs. */
	TableStandIn(String table, String... create) {
		mTable = table;
		mCreate = create;
	}

	@Override
	public boolean onCreate() {
		mHelper = StandIns.database(getContext(), db -> {
			for (String statement : mCreate) {
				db.execSQL(statement);
			}
		});
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(mTable, projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id = db.insert(mTable, null, row(db, uri, values));
		if (id < 0) {
			return null;
		}
		Uri result = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(mTable, values, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(mTable, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/** The row to insert for the values given to the Uri; IllegalArgumentException where the Uri takes none. */
	abstract ContentValues row(SQLiteDatabase db, Uri uri, ContentValues values);

	/** The stand-in's condition for the Uri joined to the caller's selection. */
	abstract String where(Uri uri, String selection);

	/** The arguments of the stand-in's condition for the Uri followed by the caller's. */
	abstract String[] args(Uri uri, String[] selectionArgs);
}
