/*
 * Puts the stand-ins of the platform's providers where the platform would hold them: registers
 * ContactsStandIn ("contacts"), CallLogStandIn ("call_log"), SmsStandIn ("sms") and MmsSmsStandIn
 * ("mms-sms") with the content resolver of the Robolectric application, each with an empty database.
 * Tests and the start call it before the app touches the platform's data.
 */
package com.dalvato.standin;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.function.Consumer;

import org.robolectric.Robolectric;

public final class StandIns {
	public static void registerProviders() {
		Robolectric.setupContentProvider(ContactsStandIn.class, "contacts");
		Robolectric.setupContentProvider(CallLogStandIn.class, "call_log");
		Robolectric.setupContentProvider(SmsStandIn.class, "sms");
		Robolectric.setupContentProvider(MmsSmsStandIn.class, "mms-sms");
	}

	/** The arguments of a stand-in's own condition followed by the caller's, either may be null. */
	static String[] args(String[] a_Own, String[] a_Caller) {
		if (a_Own == null || a_Caller == null) {
			return a_Own != null ? a_Own : a_Caller;
		}
		return DatabaseUtils.appendSelectionArgs(a_Own, a_Caller);
	}

	/** A stand-in's in-memory database, whose tables a_CreateTables makes when it is first opened. */
	static SQLiteOpenHelper database(Context a_Context, final Consumer<SQLiteDatabase> a_CreateTables) {
		return new SQLiteOpenHelper(a_Context, null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				a_CreateTables.accept(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}
}
