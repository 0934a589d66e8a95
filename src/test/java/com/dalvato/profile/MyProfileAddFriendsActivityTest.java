/*
 * Links a network friend to a phone contact and then removes the link again.
 * MyProfileAddFriendsActivity lists the friends that Tabs.facebookFriends sets up for the account
 * key. Tapping a friend picks a contact through ContactListActivity, and the right nav button
 * saves the pairing as an SnMapping row. MyProfileRemoveFriendsActivity then lists the linked
 * contact, and saving with its row checked deletes that mapping.
 */
package com.dalvato.profile;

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
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.ContactListActivity;
import com.dalvato.phonebook.ui.ContactRows;
import com.dalvato.phonebook.ui.Tabs;
import com.dalvato.provider.PhoneBooks;

/**
 * Network friends linked to contacts, and unlinked again.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileAddFriendsActivityTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
		Tabs.facebookFriends();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	@Test
	public void aFriendIsLinkedToAPickedContactAndUnlinked() throws Exception {
		Uri jo = ContactRows.person("Jo Martin", 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileAddFriendsActivity.class)
				.putExtra("snKey", "alex-key").putExtra("provider", 1);
		final MyProfileAddFriendsActivity add = Robolectric.buildActivity(MyProfileAddFriendsActivity.class, intent).setup().get();
		// Friends load asynchronously, so the test waits for both rows before reading the first
		// one.
		ContactRows.waitFor(() -> add.getListAdapter().getCount() == 2);
		assertEquals("jo.m", ((TextView) add.getListAdapter().getView(0, null, add.getListView())).getText().toString());

		add.getListView().performItemClick(null, 0, 0);
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactListActivity.class.getName(), pick.getComponent().getClassName());
		// The picked contact comes back as the result's data URI.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jo));
		// A friend disappears from the list once it is linked, leaving one row.
		assertEquals(1, add.getListAdapter().getCount());
		MyProfileActivityTest.clickNav(add, R.id.button_right);
		ContactRows.waitFor(() -> add.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The SQL expression joins person, network id and provider with spaces. For example, a
		// contact URI ending in 4 gives "4 fb-jo 1".
		assertEquals(Arrays.asList(jo.getLastPathSegment() + " fb-jo 1"),
				ContactRows.column(PhoneBooks.SnMapping.CONTENT_URI, "_person || ' ' || _sn || ' ' || _provider", null));

		Intent unlink = new Intent(RuntimeEnvironment.getApplication(), MyProfileRemoveFriendsActivity.class).putExtra("provider", 1);
		final MyProfileRemoveFriendsActivity remove = Robolectric.buildActivity(MyProfileRemoveFriendsActivity.class, unlink).setup().get();
		ListView list = remove.getListView();
		assertEquals("Jo Martin", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		// Checking the row marks that link for removal. Nothing is deleted until the right button
		// is pressed.
		list.setItemChecked(0, true);
		MyProfileActivityTest.clickNav(remove, R.id.button_right);
		ContactRows.waitFor(() -> remove.isFinishing());

		// With the only link removed, the mapping table is empty.
		assertTrue(ContactRows.column(PhoneBooks.SnMapping.CONTENT_URI, "_id", null).isEmpty());
	}
}
