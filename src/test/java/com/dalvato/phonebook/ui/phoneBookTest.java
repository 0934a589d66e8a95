/*
 * Drives the contacts tab of MainActivity, which is the activity at tab index 2 opened through
 * Tabs. The first test runs a single sequence of steps, and each step depends on the one before.
 * It checks the title and rows for the display group shown at first, then switches the group to
 * all contacts and checks that choice is saved. It then filters the list by typed keys, taps a
 * contact and follows the menu items. Tabs.setUp and Tabs.tearDown wrap each test.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook.R;

/**
 * Job 3: the contacts tab with its display group, type-to-filter search, add, about and the tap on
 * a contact.
 */
@RunWith(RobolectricTestRunner.class)
public class phoneBookTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	private static String title(Activity a_Activity) {
		// Reads the title bar text. The cast fails if the title_text view is not a TextView.
		return ((TextView) a_Activity.findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void contactsTabShowsTheDisplayGroupFiltersTypedTextAndOpensContacts() throws Exception {
		// Only Alice and Albert get a phone, so Bob counts only once the group includes contacts
		// without one.
		ContactRows.phone(ContactRows.person("Alice Martin", 0), Contacts.Phones.TYPE_MOBILE, "0611223344");
		ContactRows.phone(ContactRows.person("Albert Durand", 0), Contacts.Phones.TYPE_HOME, "0144556677");
		ContactRows.person("Bob Stone", 0);
		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		Activity contacts = Tabs.open(main, 2).get();

		// first time: only the contacts with phones
		assertEquals("Contacts with phones (2)", title(contacts));
		// Rows come out in name order, so Albert Durand sorts before Alice Martin.
		assertEquals(Arrays.asList("Albert Durand | Home 0144556677", "Alice Martin | Mobile 0611223344"),
				Tabs.rows(contacts));

		// menu Display group: all contacts, kept
		Tabs.menu(contacts, 6);
		AlertDialog group = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The first entry of the group dialog is chosen, and then OK confirms it. The choice is
		// applied only on the positive button.
		group.getListView().performItemClick(null, 0, 0);
		group.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Tabs.loaded runs before the title is read, so the title reflects the reloaded list.
		Tabs.loaded(contacts);
		assertEquals("All contacts (3)", title(contacts));
		// The default of 1 passed to getInt differs from the expected 0, so a missing preference
		// fails the check.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(contacts).getInt("display_system_group", 1));

		// search: the tab bar goes, typed text filters the list
		contacts.findViewById(R.id.title_button_search).performClick();
		assertFalse(MainActivity.isToolbarVisible());
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		// The list needs focus, or the key events below are not sent to it.
		list.requestFocus();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L));
		// Typing "a" then "l" keeps the two names starting with "Al" and drops Bob Stone. The
		// filter runs asynchronously, so the test waits for the count to settle at 2.
		ContactRows.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Albert Durand | Home 0144556677", "Alice Martin | Mobile 0611223344"),
				Tabs.rows(contacts));

		// a tap opens the action pad; the menu adds a contact and shows About
		shadowOf(list).performItemClick(1);
		Intent pad = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ActionContactActivity.class.getName(), pad.getComponent().getClassName());
		// Since the group is now all contacts, the pad's back label is the all-contacts string.
		assertEquals(R.string.phonebook_back_all_contacts, pad.getIntExtra("backres", 0));
		// The contact id sent to the pad is the adapter's own item id for the tapped row. A
		// default of -1 makes a missing extra fail.
		assertEquals(list.getAdapter().getItemId(1), pad.getLongExtra("contactId", -1));
		Tabs.menu(contacts, 0);
		assertEquals(NewContactActivity.class.getName(),
				shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
		Tabs.menu(contacts, 5);
		assertEquals(AboutActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noContactsShowsTheEmptyText() throws Exception {
		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		Activity contacts = Tabs.open(main, 2).get();
		// The main looper is drained so queued loading has finished before the empty text is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// With no contacts at all, the expected text joins the group title and the empty-list
		// message.
		assertEquals("Contacts with phones | No contacts", Tabs.text(contacts.findViewById(R.id.contacts_list)));
	}
}
