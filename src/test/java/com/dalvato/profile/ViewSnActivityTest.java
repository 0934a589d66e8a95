/*
 * Exercises ViewSnActivity in two cases. Opened with a contact URI, it lists that contact's
 * statuses, and a tap opens the status's profile URL. Opened with no data, it lists my own
 * statuses per network, and a context-menu item followed by confirmation unlinks a network. The
 * first test builds the contact case from a Status row inserted by hand. It builds the second case
 * from two gateway accounts whose last profiles are saved through SocialNetWorkEngine.
 */
package com.dalvato.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.event.PlatformRows;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.ContactRows;
import com.dalvato.phonebook.ui.Tabs;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.standin.GatewayServer;
import com.vallevel.sng.androidclient.SNGAndroidClient;

/**
 * The statuses screen: a contact's statuses with the profile link, and mine with a network unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewSnActivityTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	/**
	 * Builds the activity with ACTION_VIEW on the given URI, which may be null, and waits until
	 * the adapter holds the expected number of rows, since the statuses load asynchronously.
	 */
	private static ViewSnActivity open(Uri a_Contact, final int a_Rows) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, a_Contact, RuntimeEnvironment.getApplication(), ViewSnActivity.class);
		final ViewSnActivity activity = Robolectric.buildActivity(ViewSnActivity.class, intent).setup().get();
		ContactRows.waitFor(() -> activity.getListAdapter().getCount() == a_Rows);
		return activity;
	}

	@Test
	public void aContactsStatusOpensItsProfileAndMyNetworkIsUnlinked() throws Exception {
		GatewayServer gateway = Tabs.gateway();
		Uri jo = ContactRows.person("Jo Martin", 0);
		ContentValues status = new ContentValues();
		// The status is tied to the contact by the numeric id at the end of its URI.
		status.put(PhoneBooks.Status.CONTACT_ID, Long.parseLong(jo.getLastPathSegment()));
		status.put(PhoneBooks.Status.PROVIDER, SocialNetWorkEngine.ID_FACEBOOK);
		status.put(PhoneBooks.Status.TEXT, "Off to the lake");
		status.put(PhoneBooks.Status.NICKNAME, "jo.m");
		// The profile URL points at the gateway's own host, so the link the tap opens can be
		// compared exactly.
		status.put(PhoneBooks.Status.URL, "http://" + gateway.getHost() + "/profile/Facebook/fb-jo");
		status.put(PhoneBooks.Status.DATE, System.currentTimeMillis());
		ContactRows.resolver().insert(PhoneBooks.Status.CONTENT_URI, status);

		ViewSnActivity contact = open(jo, 1);
		// The title shows the contact's name and the count of statuses.
		assertEquals("Jo Martin (1)", ((TextView) contact.findViewById(R.id.title_text)).getText().toString());
		ListView list = contact.getListView();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Off to the lake", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
		// The row view, its position and the adapter's item id are all passed, as a real tap
		// would.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		Intent link = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://" + gateway.getHost() + "/profile/Facebook/fb-jo", link.getDataString());

		// My statuses on Facebook and Twitter, as adding those networks stored them.
		gateway.addAccount("alex-key", "Facebook", "fb-alex", "alex");
		gateway.addAccount("alex-key", "Twitter", "tw-alex", "alex");
		// The account type holds both networks, combined with a bitwise OR.
		PlatformRows.account("alex-key", SocialNetWorkEngine.ID_FACEBOOK | SocialNetWorkEngine.ID_TWITTER);
		SNGAndroidClient client = SNGAndroidClient.getInstance(SocialNetWorkEngine.SNG_SERVER);
		SocialNetWorkEngine.loadAndSaveLastProfile(RuntimeEnvironment.getApplication(), client, "alex-key", SocialNetWorkEngine.ID_FACEBOOK);
		SocialNetWorkEngine.loadAndSaveLastProfile(RuntimeEnvironment.getApplication(), client, "alex-key", SocialNetWorkEngine.ID_TWITTER);

		// A null URI opens my statuses instead of a contact's, and the two saved networks give two
		// rows.
		final ViewSnActivity mine = open(null, 2);
		assertEquals(mine.getString(R.string.sn_my_sn) + " (2)", ((TextView) mine.findViewById(R.id.title_text)).getText().toString());
		// The row order is not fixed, so the Twitter row's position is found by reading the
		// provider column of row 0. If row 0 is not Twitter, the test takes row 1.
		int twitter = ((Cursor) mine.getListAdapter().getItem(0)).getInt(SnAdapter.PROVIDER_COLUMN_INDEX) == SocialNetWorkEngine.ID_TWITTER ? 0 : 1;
		// The menu info carries the chosen row's position and item id. No row view is passed.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, twitter, mine.getListAdapter().getItemId(twitter));
		// RoboMenuItem is subclassed so that getMenuInfo returns the info built above. This tells
		// the activity which row the item was chosen for.
		mine.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 6) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Unlinking waits for the confirmation dialog. The looper is then drained so its work
		// finishes before the provider is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Only one provider's status is left for person -2, and the account type keeps only one
		// network.
		assertEquals(Arrays.asList("1"), ContactRows.column(PhoneBooks.Status.CONTENT_URI, "_provider", "_person=?", "-2"));
		assertEquals(Collections.singletonList("1"), ContactRows.column(PhoneBooks.StatusAccount.CONTENT_URI, "_type", null));
	}

	@Test
	public void withoutAnAccountAContactOffersNoNetworkToAdd() throws Exception {
		// With no account stored, the contact opens with no statuses.
		ViewSnActivity contact = open(ContactRows.person("Jo Martin", 0), 0);
		assertEquals(View.GONE, contact.findViewById(R.id.title_button_add).getVisibility());
	}
}
