/*
 * Exercises the contact list's long-press menu on two lists. One is opened with no filter and
 * shows the starred contacts; the other is opened with filter 3 and shows a contact that has a
 * call count. The helpers read the menu titles from the latest alert dialog and click an item by
 * its title, and the test then checks the contact rows. Only ContactRows.setUp runs before the
 * test, and there is no tear-down.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvato.phonebook.R;

/**
 * Star, unstar and delete through a list's long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityMenuTest {
	@Before
	public void setUp() {
		ContactRows.setUp();
	}

	/**
	 * Builds and sets up the list, then runs the looper until exactly that many row views exist,
	 * because rows arrive from a worker thread; any other count times out after ten seconds.
	 */
	private static ActivityController<ContactListActivity> open(Intent a_Intent, final int a_Rows) throws Exception {
		ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class, a_Intent)
				.setup();
		final ListView list = controller.get().getListView();
		ContactRows.waitFor(() -> list.getChildCount() == a_Rows);
		return controller;
	}

	/** Long-presses a row and returns the titles of the menu that opens. */
	private static List<String> longPress(ListView a_List, int a_Row) {
		a_List.getChildAt(a_Row).performLongClick();
		// The dialog's adapter holds MenuItem objects, so their titles are read in adapter order.
		ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			titles.add(((MenuItem) menu.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	private static void choose(List<String> a_Menu, String a_Title) {
		// Clicks by the title's index, so the titles passed in must come from the same dialog that
		// is on screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(a_Menu.indexOf(a_Title));
	}

	@Test
	public void theLongPressMenuStarsUnstarsAndDeletes() throws Exception {
		Uri gina = ContactRows.person("Gina Lee", 1);
		ContactRows.phone(gina, Contacts.Phones.TYPE_MOBILE, "0677777777");
		Uri hugo = ContactRows.person("Hugo Park", 1);
		Uri ivan = ContactRows.person("Ivan Roy", 0);
		ContentValues called = new ContentValues();
		called.put(Contacts.People.TIMES_CONTACTED, 3);
		// Only a nonzero call count puts this unstarred contact on the most-called list.
		ContactRows.resolver().update(ivan, called, null, null);

		// Favorites: unstar Gina, delete Hugo; the list reloads when it comes back to the front.
		ActivityController<ContactListActivity> favorites = open(new Intent(), 2);
		ContactListActivity activity = favorites.get();
		ListView list = activity.getListView();
		List<String> menu = longPress(list, 0);
		// The call item carries the phone type in its label, and a starred contact is offered
		// remove-star rather than add-star.
		assertEquals(Arrays.asList(activity.getString(R.string.menu_callNumber) + " Mobile",
				activity.getString(R.string.menu_sendSMS), activity.getString(R.string.menu_removeStar),
				activity.getString(R.string.menu_editContact), activity.getString(R.string.menu_deleteContact)), menu);
		choose(menu, activity.getString(R.string.menu_removeStar));
		assertEquals(Collections.singletonList("0"), ContactRows.column(gina, Contacts.People.STARRED, null));

		menu = longPress(list, 1);
		choose(menu, activity.getString(R.string.menu_deleteContact));
		// Delete asks first; confirm presses OK and runs the looper.
		ContactRows.confirm();
		assertTrue(ContactRows.column(hugo, Contacts.People._ID, null).isEmpty());
		// The deleted contact leaves the screen only when the list reloads on resume, and the
		// unstarred one is already gone, so the list ends empty.
		favorites.pause().resume();
		ContactRows.waitFor(() -> list.getCount() == 0);

		// Most called: star Ivan.
		ActivityController<ContactListActivity> mostCalled = open(new Intent().putExtra("filter", 3), 1);
		ListView calledList = mostCalled.get().getListView();
		choose(longPress(calledList, 0), activity.getString(R.string.menu_addStar));
		assertEquals(Collections.singletonList("1"), ContactRows.column(ivan, Contacts.People.STARRED, null));
		// Starring from a list other than favorites must raise the main screen's favorites-changed
		// flag.
		assertTrue(MainActivity.isFavoriteChanged());
	}
}
