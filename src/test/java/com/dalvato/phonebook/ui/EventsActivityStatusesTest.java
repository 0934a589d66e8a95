/*
 * Checks that the feed's refresh button fetches new statuses from the gateway and turns them into
 * social-network events. Only statuses of friends linked to a contact count. Jo is a contact
 * linked to fb-jo; Sam's status, on fb-sam, has no linked contact. After the refresh the feed
 * shows a day header and Jo's row with the status text. The event store holds exactly one event,
 * tied to Jo's contact id.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.dalvato.event.PlatformRows;
import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.standin.GatewayServer;

/**
 * Job 12, the statuses: the feed's refresh button fetches the linked friends' new statuses, which
 * become events of their contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsActivityStatusesTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	@Test
	public void refreshingTurnsNewStatusesOfLinkedFriendsIntoEvents() throws Exception {
		// Jo's contact id serves two purposes: linking Jo to the Facebook friend fb-jo, and
		// checking the contact field of the stored event.
		long jo = PlatformRows.person("Jo Martin", "0611223344");
		Tabs.facebookFriends();
		GatewayServer gateway = Tabs.gateway();
		gateway.postStatus("Facebook", "fb-jo", "Off to the lake", gateway.now());
		gateway.postStatus("Facebook", "fb-sam", "Not linked", gateway.now());
		// The key matches the account that Tabs.facebookFriends registered on the gateway along
		// with Jo and Sam as friends.
		PlatformRows.account("alex-key", 1);
		PlatformRows.link(jo, "fb-jo");

		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		final Activity feed = Tabs.open(main, 1).get();
		// With no events stored yet, the feed opens with an empty list.
		assertTrue(Tabs.rows(feed).isEmpty());
		final View refresh = feed.findViewById(R.id.refresh_button);
		refresh.performClick();
		// Each poll advances the main looper by 100 ms so that posted work runs. The wait ends
		// only when the refresh button is visible and the second row, under the day header, begins
		// with Jo's name.
		ContactRows.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return refresh.getVisibility() == View.VISIBLE && Tabs.rows(feed).size() == 2
					&& Tabs.rows(feed).get(1).startsWith("Jo Martin");
		});

		assertTrue(Tabs.rows(feed).get(0).startsWith("Today"));
		assertTrue(Tabs.rows(feed).get(1), Tabs.rows(feed).get(1).contains("Off to the lake"));
		// One status event of Jo today; the unlinked friend's status is left out.
		assertEquals(1, PlatformRows.events().size());
		// The event line must begin with the social-network type, Jo's id and 0; the fields after
		// those are not checked.
		assertTrue(PlatformRows.events().get(0).startsWith(TEvent.TYPE_SOCIAL_NETWORK + " " + jo + " 0 "));
	}
}
