/*
 * Checks the main screen's fourth tab: its six rows, the intent each row starts, and the
 * most-called list that the second row leads to. Call counts are written onto seeded contacts
 * before launch. The list can then be checked for its order and for leaving out a contact that was
 * never called. Tabs sets up and tears down the shared environment around each test.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dalvato.profile.MyProfileActivity;
import com.dalvato.profile.ViewSnActivity;

/**
 * Job 15: the More tab and what each of its rows opens; the most called list it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class BMyGroupsViewTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	/**
	 * Clicks the row at the given position and takes the next recorded started intent off the
	 * shadow's queue, so each tap returns its own intent rather than an earlier one.
	 */
	private static Intent tap(Activity a_Activity, int a_Position) {
		shadowOf((ListView) a_Activity.findViewById(android.R.id.list)).performItemClick(a_Position);
		return shadowOf(a_Activity).getNextStartedActivity();
	}

	/**
	 * ContactRows.person inserts a new unstarred contact, so this creates the contact and then
	 * writes its call count onto it.
	 */
	private static void contacted(String a_Name, int a_Times) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.TIMES_CONTACTED, a_Times);
		ContactRows.resolver().update(ContactRows.person(a_Name, 0), values, null, null);
	}

	@Test
	public void moreTabRowsOpenVoicemailTheListsAndTheProfile() throws Exception {
		contacted("Alice Martin", 12);
		contacted("Bob Stone", 3);
		// A count of zero must keep this contact off the most-called list, which the final size
		// check depends on.
		contacted("Carl Young", 0);
		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		Activity more = Tabs.open(main, 3).get();
		// Builds the shadow list's row views so that rows can be read and clicked.
		shadowOf((ListView) more.findViewById(android.R.id.list)).populateItems();

		assertEquals(Arrays.asList("Voicemail", "Most called", "Least called", "My profile", "Social networks", "Birthdays"),
				Tabs.rows(more));
		// no voicemail number: the settings
		assertEquals(Settings.ACTION_SETTINGS, tap(more, 0).getAction());
		// Once a voicemail number is set, the same first row dials it instead of opening settings.
		shadowOf((TelephonyManager) more.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("0612345678");
		Intent voicemail = tap(more, 0);
		assertEquals(Intent.ACTION_CALL, voicemail.getAction());
		assertEquals(Uri.parse("tel:0612345678"), voicemail.getData());
		// The Least called row opens the contact list with filter 4, and the Birthdays row opens
		// it with filter 7.
		assertEquals(4, tap(more, 2).getIntExtra("filter", 0));
		assertEquals(MyProfileActivity.class.getName(), tap(more, 3).getComponent().getClassName());
		assertEquals(ViewSnActivity.class.getName(), tap(more, 4).getComponent().getClassName());
		assertEquals(7, tap(more, 5).getIntExtra("filter", 0));

		Intent mostCalled = tap(more, 1);
		// The shadow only records the most-called intent and starts nothing, so the list activity
		// is built from that intent here.
		Activity list = Robolectric.buildActivity(ContactListActivity.class, mostCalled).setup().get();
		Tabs.loaded(list);
		// The expected order is by call count, 12 before 3, and the title counts the two listed
		// contacts.
		assertEquals(Arrays.asList("Most called (2)", "Alice Martin | x 12", "Bob Stone | x 3"),
				Arrays.asList(Tabs.text(list.findViewById(com.dalvato.phonebook.R.id.title_text)),
						Tabs.rows(list).get(0), Tabs.rows(list).get(1)));
		assertEquals(2, Tabs.rows(list).size());
	}
}
