/*
 * Stand-in for the conversation part of the platform's telephony provider (authority "mms-sms"), which
 * Robolectric does not have. It answers messages/byphone/<number>: the messages of the sms provider (the
 * SmsStandIn) whose address is the same phone number, with the caller's projection, selection and order.
 * It holds no data of its own, so it has nothing to write.
 */
package com.dalvato.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class MmsSmsStandIn extends ContentProvider {
	private static final int MESSAGES_BY_PHONE = 1;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("mms-sms", "messages/byphone/*", MESSAGES_BY_PHONE);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sMatcher.match(uri) != MESSAGES_BY_PHONE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor messages = getContext().getContentResolver().query(Uri.parse("content://sms"), null, selection,
				selectionArgs, sortOrder);
		String[] columns = projection != null ? projection : messages.getColumnNames();
		MatrixCursor result = new MatrixCursor(columns);
		int address = messages.getColumnIndexOrThrow("address");
		while (messages.moveToNext()) {
			if (PhoneNumberUtils.compare(uri.getLastPathSegment(), messages.getString(address))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					int column = messages.getColumnIndexOrThrow(columns[i]);
					row[i] = messages.isNull(column) ? null : messages.getString(column);
				}
				result.addRow(row);
			}
		}
		messages.close();
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Cannot insert into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Cannot update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Cannot delete " + uri);
	}
}
