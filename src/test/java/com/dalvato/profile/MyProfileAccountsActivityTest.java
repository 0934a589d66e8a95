/*
 * Covers MyProfileAccountsActivity in its two modes, selected by the intent action. ACTION_INSERT
 * lists networks that can be added to the account. Picking one stores that network on the account,
 * and it also stores my status and photo from that network. ACTION_CHOOSER lists an add-new header
 * followed by the account's networks, and answers with the one picked. setUp gives the account key
 * two networks on the gateway, and a Twitter status to fetch. It also stores a platform account
 * row for the key with type 1.
 */
package com.dalvato.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dalvato.event.PlatformRows;
import com.dalvato.phonebook.ui.ContactRows;
import com.dalvato.phonebook.ui.Tabs;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.standin.GatewayServer;

/**
 * The networks of my account: adding one fetches my own status there; choosing one answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileAccountsActivityTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
		GatewayServer gateway = Tabs.gateway();
		gateway.addAccount("alex-key", "Facebook", "fb-alex", "alex");
		gateway.addAccount("alex-key", "Twitter", "tw-alex", "alex_t");
		gateway.postStatus("Twitter", "tw-alex", "Reading", gateway.now());
		PlatformRows.account("alex-key", 1);
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	private static MyProfileAccountsActivity open(String a_Action) {
		// The intent names the activity class and an action but carries no data URI.
		Intent intent = new Intent(a_Action, null, RuntimeEnvironment.getApplication(), MyProfileAccountsActivity.class);
		return Robolectric.buildActivity(MyProfileAccountsActivity.class, intent).setup().get();
	}

	@Test
	public void addingANetworkFetchesMyStatusThereAndChoosingOneAnswersIt() throws Exception {
		final MyProfileAccountsActivity add = open(Intent.ACTION_INSERT);
		// Every network but the account's Facebook; Twitter is the sixth.
		assertEquals(7, add.getListAdapter().getCount());
		assertEquals("Twitter", ((TextView) add.getListAdapter().getView(5, null, add.getListView())).getText().toString());
		// Position 5 is the Twitter row checked just above. Picking it leads to work that is
		// waited on, since the activity only finishes afterwards.
		add.getListView().performItemClick(null, 5, 5);
		ContactRows.waitFor(() -> add.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The answer carries the picked network's provider value, 256.
		assertEquals(256, shadowOf(add).getResultIntent().getIntExtra("provider", -1));
		// The account type goes from the 1 stored in setUp to 257, which is 1 combined with the
		// returned provider 256.
		assertEquals(Collections.singletonList("257"), ContactRows.column(PhoneBooks.StatusAccount.CONTENT_URI, "_type", null));
		// The status fetched from the gateway is stored with _person -2 and provider 256, holding
		// the "Reading" text posted in setUp.
		assertEquals(Arrays.asList("Reading"), ContactRows.column(PhoneBooks.Status.CONTENT_URI, "_text", "_person=? and _provider=?", "-2", "256"));
		// length(_photo) is computed in SQL. A positive length shows that a photo was stored
		// alongside the status.
		assertTrue(Integer.parseInt(ContactRows.column(PhoneBooks.Status.CONTENT_URI, "length(_photo)", null).get(0)) > 0);

		// Choosing: the "add new" header, then the account's networks.
		MyProfileAccountsActivity choose = open(Intent.ACTION_CHOOSER);
		// Three rows: the header and the account's two networks, now that the type holds both.
		assertEquals(3, choose.getListView().getCount());
		// Position 2 with item id 1 is picked. The answer is the provider that was just added.
		choose.getListView().performItemClick(null, 2, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		assertEquals(256, shadowOf(choose).getResultIntent().getIntExtra("provider", -1));
	}

	@Test
	public void aCancelledAddFromTheChooserIsAnsweredAsCancelled() {
		MyProfileAccountsActivity choose = open(Intent.ACTION_CHOOSER);
		// Position 0 is the header, which starts a nested ACTION_INSERT instead of answering at
		// once.
		choose.getListView().performItemClick(null, 0, 0);
		Intent nested = shadowOf(choose).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, nested.getAction());
		// Cancelling the nested add makes the chooser finish with RESULT_CANCELED as well, so its
		// caller sees the whole choice cancelled.
		shadowOf(choose).receiveResult(nested, Activity.RESULT_CANCELED, null);

		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).getResultCode());
	}
}
