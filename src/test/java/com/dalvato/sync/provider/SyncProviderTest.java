/*
 * Runs each table of the sync provider through the content resolver under Robolectric. check
 * inserts a row with one column set to "11", reads it back by the returned row Uri and updates it
 * there to "22". It then reads it by the table Uri, deletes it by row Uri and expects an empty
 * table. value asserts a single row, so every table must start the test empty.
 */
package com.dalvato.sync.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The sync provider as another caller reaches it through the content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncProviderTest {
	@Test
	public void eachTableInsertsQueriesUpdatesAndDeletes() {
		check(Sync.Account.CONTENT_URI, Sync.Account.SERVER);
		check(Sync.History.CONTENT_URI, Sync.History.STATUS);
		check(Sync.DatabaseHistory.CONTENT_URI, Sync.DatabaseHistory.DATABASE);
		check(Sync.LastSyncInf.CONTENT_URI, Sync.LastSyncInf.LAST_END_SYNC);
		check(Sync.Ids.CONTENT_URI, Sync.Ids.CONTACTID);
	}

	/** A row of the table is inserted, read by its Uri, updated and deleted. */
	private static void check(Uri a_Table, String a_Column) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(a_Column, "11");
		Uri row = resolver.insert(a_Table, values);
		assertEquals("11", value(row, a_Column));
		values.put(a_Column, "22");
		// The update by row Uri with no selection must touch exactly one row.
		assertEquals(1, resolver.update(row, values, null, null));
		assertEquals("22", value(a_Table, a_Column));
		assertEquals(1, resolver.delete(row, null, null));
		// A full-table query confirms that the delete left no row behind.
		Cursor cursor = resolver.query(a_Table, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	private static String value(Uri a_Uri, String a_Column) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(a_Uri, new String[] { a_Column },
				null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}
}
