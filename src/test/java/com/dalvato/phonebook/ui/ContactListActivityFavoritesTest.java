/*
 * Opens the first tab with two starred contacts and one unstarred, then checks the title count and
 * the rows. It uses the add button to create a contact through the new-contact form, and checks
 * that the contact is stored starred and listed once the tab reloads. The test hands the form's
 * result back itself and pauses and resumes the tab, because no real activity stack runs here.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.provider.Contacts;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvato.phonebook.R;

/**
 * Job 2: the favorites tab lists the starred contacts with their count, and "+" adds a favorite.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityFavoritesTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	@Test
	public void favoritesListTheStarredContactsAndPlusAddsAFavorite() throws Exception {
		// Only contacts with starred set to 1 should be listed; the one with a phone shows its
		// type and number after ' | '.
		ContactRows.phone(ContactRows.person("Bob Stone", 1), Contacts.Phones.TYPE_MOBILE, "0622334455");
		ContactRows.person("Alice Martin", 1);
		ContactRows.person("Carl Young", 0);
		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		ActivityController<? extends Activity> tab = Tabs.open(main, 0);
		Activity favorites = tab.get();

		assertEquals("Favorites (2)", ((TextView) favorites.findViewById(R.id.title_text)).getText().toString());
		// Rows are not in insertion order: the second contact inserted is listed first.
		assertEquals(Arrays.asList("Alice Martin", "Bob Stone | Mobile 0622334455"), Tabs.rows(favorites));

		favorites.findViewById(R.id.title_button_add).performClick();
		// The add button starts the form for a result, so the recorded request is kept to feed the
		// result back later.
		ShadowActivity.IntentForResult add = shadowOf(favorites).getNextStartedActivityForResult();
		assertEquals(NewContactActivity.class.getName(), add.intent.getComponent().getClassName());
		NewContactActivity form = Robolectric.buildActivity(NewContactActivity.class, add.intent).setup().get();
		((EditText) form.findViewById(R.id.new_contact_name)).setText("Dana Scully");
		form.findViewById(R.id.button_right).performClick();
		// Saving completes asynchronously, so the looper is run until the form is finishing.
		ContactRows.waitFor(() -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// A contact added from the favorites tab is stored with starred set to 1.
		assertEquals(Arrays.asList("1"),
				ContactRows.column(Contacts.People.CONTENT_URI, Contacts.People.STARRED, "name=?", "Dana Scully"));

		// back on the list, which reloads
		shadowOf(favorites).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// Pausing and resuming makes the list reload, and Tabs.loaded then waits for it to fill.
		tab.pause().resume();
		Tabs.loaded(favorites);
		assertEquals("Favorites (3)", ((TextView) favorites.findViewById(R.id.title_text)).getText().toString());
		assertTrue(Tabs.rows(favorites).contains("Dana Scully"));
	}
}
