/*
 * Checks type-to-filter on three filtered lists. Four contacts each get a starred flag, a call
 * count and a last-contacted time some days back. Each list is then opened, A and L are sent to
 * the focused list, and the names left are compared. Filter 2 keeps the starred contacts, 3 keeps
 * the called ones in call-count order, and 4 keeps those not contacted for 60 days.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.widget.ListView;

import com.dalvato.event.PlatformRows;

/**
 * The lists' type-to-filter: typed text narrows each list within its own filter (favorites, most
 * called, not called for 60 days).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListAdapterTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
		// Three names start with 'Al'; the fourth exists only to be dropped by the typing.
		person("Alice Martin", 1, 5, PlatformRows.day(-90, 0));
		person("Albert Durand", 0, 2, PlatformRows.day(-1, 0));
		person("Alfred Weiss", 0, 0, PlatformRows.day(-70, 0));
		person("Bob Stone", 1, 9, PlatformRows.day(-80, 0));
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	private static void person(String a_Name, int a_Starred, int a_Times, long a_Last) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.TIMES_CONTACTED, a_Times);
		values.put(Contacts.People.LAST_TIME_CONTACTED, a_Last);
		ContactRows.resolver().update(ContactRows.person(a_Name, a_Starred), values, null, null);
	}

	/** The names the list shows once "al" is typed into it. */
	private static List<String> typed(int a_Filter) throws Exception {
		Activity activity = Robolectric.buildActivity(ContactListActivity.class,
				new Intent().putExtra("filter", a_Filter)).setup().get();
		Tabs.loaded(activity);
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The count before typing is kept so the wait ends once filtering changes it; if typing
		// changes nothing, waitFor times out.
		final int before = list.getAdapter().getCount();
		list.requestFocus();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L));
		ContactRows.waitFor(() -> list.getAdapter().getCount() != before);
		List<String> names = new ArrayList<String>();
		for (String row : Tabs.rows(activity)) {
			// Only the text before the first ' | ' is kept, so counts and dates in the rows do not
			// matter.
			names.add(row.split(" \\| ")[0]);
		}
		return names;
	}

	@Test
	public void typedTextNarrowsEachListWithinItsFilter() throws Exception {
		assertEquals(Arrays.asList("Alice Martin"), typed(2));
		// Unstarred and contacted yesterday, the 2-call contact shows up only here, after the
		// 5-call one; the uncalled contact is left out.
		assertEquals(Arrays.asList("Alice Martin", "Albert Durand"), typed(3));
		assertEquals(Arrays.asList("Alice Martin", "Alfred Weiss"), typed(4));
	}
}
