package com.dalvato.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.dalvato.event.TEvent;

/**
 * The merged timelines of the activity feed and of a contact's history: newest first, with the
 * special columns the list adapters read.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMergeCursorTest {
	/** Rows of (_id, date), dates given newest first as the queries sort them. */
	private static MatrixCursor rows(String a_Prefix, long... a_Dates) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "date" });
		for (int i = 0; i < a_Dates.length; i++) {
			cursor.addRow(new Object[] { a_Prefix + i, a_Dates[i] });
		}
		return cursor;
	}

	private static String order(Cursor a_Cursor, int a_Column) {
		StringBuilder ids = new StringBuilder();
		while (a_Cursor.moveToNext()) {
			ids.append(a_Cursor.getString(0)).append('/').append(a_Cursor.getInt(a_Column)).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void mergesNewestFirstWithTiesInSourceOrderAndSkipsMissingSources() {
		Cursor merged = new MyMergeCursor(new Cursor[] { rows("a", 50, 30, 10), null, rows("b", 40, 30) },
				new int[] { 1, 1, 1 });

		assertEquals(5, merged.getCount());
		assertArrayEquals(new String[] { "_id", "date" }, merged.getColumnNames());
		assertEquals(0, merged.getColumnIndexOrThrow("_id"));
		// source index at -1000
		assertEquals("a0/0 b0/2 a1/0 b1/2 a2/0", order(merged, -1000));
		merged.moveToPosition(1);
		assertEquals(40L, merged.getLong(-1002));
		assertEquals("b0", merged.getString(0));
		merged.close();
	}

	@Test
	public void tokenZeroHandsTheTokenOfTheNestedMergeOn() {
		// A contact's history: calls merged with the SMS inbox and sent box, as ContactEventActivity
		// nests them.
		Cursor sms = new MyMergeCursor(new Cursor[] { rows("in", 40, 10), rows("out", 30) }, new int[] { 1, 1 },
				new int[] { 10, 11 });
		Cursor history = new MyMergeCursor(new Cursor[] { rows("call", 35, 5), sms }, new int[] { 1, 1 },
				new int[] { 12, 0 });

		assertEquals("in0/10 call0/12 out0/11 in1/10 call1/12", order(history, -1001));
		history.moveToPosition(2);
		assertEquals(30L, history.getLong(-1002));
		assertEquals(1, history.getInt(-1000));
		history.close();
	}

	@Test
	public void birthdaysAreReadOnlyByTheirDate() {
		// BirthdayCursor answers only the getters of its own columns; the feed merges it with events.
		ArrayList<TEvent> list = new ArrayList<TEvent>();
		TEvent birthday = new TEvent(7, TEvent.TYPE_BIRTHDAY, TEvent.SUB_TYPE_BIRTHDAY, 3);
		birthday.Modified = 45;
		list.add(birthday);
		Cursor feed = new MyMergeCursor(new Cursor[] { new BirthdayCursor(list), rows("e", 60, 20) },
				new int[] { BirthdayCursor.MODIFIED_COLUMN_INDEX, 1 });

		feed.moveToPosition(1);
		assertEquals(0, feed.getInt(-1000));
		assertEquals(7L, feed.getLong(BirthdayCursor.CONTACT_ID_COLUMN_INDEX));
		assertEquals(3, feed.getInt(BirthdayCursor.COUNT_COLUMN_INDEX));
		feed.moveToPosition(2);
		assertEquals("e1", feed.getString(0));
		feed.close();
	}
}
