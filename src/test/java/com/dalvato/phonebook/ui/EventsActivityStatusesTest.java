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
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;

import com.dalvato.event.PlatformRows;
import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.standin.GatewayServer;
import com.vallevel.sng.androidclient.SNGAndroidClient;

/**
 * Job 12, the statuses: the feed's refresh button fetches the linked friends' new statuses, which
 * become events of their contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsActivityStatusesTest {
	private GatewayServer mGateway;

	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
		mGateway = new GatewayServer().start();
		ReflectionHelpers.setStaticField(SNGAndroidClient.class, "instance", null);
		SNGAndroidClient.getInstance(mGateway.getHost());
	}

	@After
	public void tearDown() {
		mGateway.stop();
		Tabs.tearDown();
	}

	@Test
	public void refreshingTurnsNewStatusesOfLinkedFriendsIntoEvents() throws Exception {
		long jo = PlatformRows.person("Jo Martin", "0611223344");
		mGateway.addAccount("alex-key", "Facebook", "fb-alex", "alex");
		mGateway.addFriend("alex-key", "Facebook", "fb-jo", "Jo", "Martin", "jo.m");
		mGateway.addFriend("alex-key", "Facebook", "fb-sam", "Sam", "Lee", "sammy");
		mGateway.postStatus("Facebook", "fb-jo", "Off to the lake", mGateway.now());
		mGateway.postStatus("Facebook", "fb-sam", "Not linked", mGateway.now());
		ContentValues account = new ContentValues();
		account.put(PhoneBooks.StatusAccount.KEY, "alex-key");
		account.put(PhoneBooks.StatusAccount.TYPE, 1);
		ContactRows.resolver().insert(PhoneBooks.StatusAccount.CONTENT_URI, account);
		ContentValues link = new ContentValues();
		link.put(PhoneBooks.SnMapping.CONTACT_ID, jo);
		link.put(PhoneBooks.SnMapping.SN_CONTACT_ID, "fb-jo");
		link.put(PhoneBooks.SnMapping.PROVIDER, 1);
		ContactRows.resolver().insert(PhoneBooks.SnMapping.CONTENT_URI, link);

		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		final Activity feed = Tabs.open(main, 1).get();
		assertTrue(Tabs.rows(feed).isEmpty());
		final View refresh = feed.findViewById(R.id.refresh_button);
		refresh.performClick();
		ContactRows.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return refresh.getVisibility() == View.VISIBLE && Tabs.rows(feed).size() == 2
					&& Tabs.rows(feed).get(1).startsWith("Jo Martin");
		});

		assertTrue(Tabs.rows(feed).get(0).startsWith("Today"));
		assertTrue(Tabs.rows(feed).get(1), Tabs.rows(feed).get(1).contains("Off to the lake"));
		// One status event of Jo today; the unlinked friend's status is left out.
		assertEquals(1, PlatformRows.events().size());
		assertTrue(PlatformRows.events().get(0).startsWith(TEvent.TYPE_SOCIAL_NETWORK + " " + jo + " 0 "));
	}
}
