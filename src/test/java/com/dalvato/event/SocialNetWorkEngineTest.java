/*
 * Checks how social-network statuses reach the app's provider. Before each test, the gateway has
 * Facebook friends, the user has a Facebook account key, and Jo is a contact with one number. One
 * test links a friend to Jo through the add-friends screen and expects the friend's last status,
 * its profile URL and a social-network event for today. Another test runs two refreshes while the
 * gateway's clock is off from the phone's, and checks that the second refresh fetches only the
 * newer status. The last test checks that a status photo is cached from its first load.
 */
package com.dalvato.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dalvato.phonebook.ui.ContactRows;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.phonebook.ui.Tabs;
import com.dalvato.profile.MyProfileAddFriendsActivity;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.standin.GatewayServer;
import com.dalvato.tools.ContactTools;

/**
 * Statuses through the event service: the last one of a newly linked contact, and what a refresh asks
 * the gateway for.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialNetWorkEngineTest {
	private GatewayServer mGateway;
	private long mJo;

	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
		mGateway = Tabs.gateway();
		Tabs.facebookFriends();
		PlatformRows.account("alex-key", SocialNetWorkEngine.ID_FACEBOOK);
		mJo = PlatformRows.person("Jo Martin", "0611223344");
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	private static List<String> statuses() {
		// The provider concatenates the person id and the status text in SQL; sorting makes the
		// order of the assert fixed.
		List<String> statuses = ContactRows.column(PhoneBooks.Status.CONTENT_URI, "_person || ' ' || _text", null);
		Collections.sort(statuses);
		return statuses;
	}

	private static void refresh() throws Exception {
		// The latch is released by the end-of-refresh callback. A refresh that never ends fails
		// after 20 seconds instead of hanging.
		final CountDownLatch end = new CountDownLatch(1);
		MainActivity.registerSnCallback(new MainActivity.SnEvent() {
			public void onEndRefreshSn() {
				end.countDown();
			}
		});
		assertTrue(MainActivity.refreshSN(false));
		assertTrue(end.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void linkingAFriendToAContactLoadsItsLastStatus() throws Exception {
		mGateway.postStatus("Facebook", "fb-jo", "Off to the lake", mGateway.now());
		Tabs.launch(Tabs.launcher());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileAddFriendsActivity.class)
				.setData(ContactTools.contactUri(mJo)).putExtra("snKey", "alex-key").putExtra("provider", 1);
		final MyProfileAddFriendsActivity add = Robolectric.buildActivity(MyProfileAddFriendsActivity.class, intent).setup().get();
		// Waits until the friend list has loaded both rows.
		ContactRows.waitFor(() -> add.getListAdapter().getCount() == 2);

		// Row 0 is the friend that the mapping assert below expects to be linked to Jo.
		add.getListView().performItemClick(null, 0, 0);
		ContactRows.waitFor(() -> add.isFinishing());

		assertEquals(Arrays.asList(mJo + " fb-jo"), ContactRows.column(PhoneBooks.SnMapping.CONTENT_URI, "_person || ' ' || _sn", null));
		assertEquals(Arrays.asList(mJo + " Off to the lake"), statuses());
		// The status URL points at the gateway's profile page for that network and friend id.
		assertEquals(Arrays.asList("http://" + mGateway.getHost() + "/profile/Facebook/fb-jo"),
				ContactRows.column(PhoneBooks.Status.CONTENT_URI, "_url", null));
		assertEquals(1, PlatformRows.events().size());
		// Linking gives one event of the social-network type for Jo, dated today; its count is
		// left out of the check.
		assertTrue(PlatformRows.events().get(0).startsWith(TEvent.TYPE_SOCIAL_NETWORK + " " + mJo + " 0 "));
	}

	@Test
	public void aRefreshAsksForTheStatusesSinceTheLastOneOnTheGatewaysClock() throws Exception {
		long sam = PlatformRows.person("Sam Lee", "0622334455");
		PlatformRows.link(mJo, "fb-jo");
		PlatformRows.link(sam, "fb-sam");
		// The gateway's clock is an hour behind the phone's.
		mGateway.setClockOffset(-3600000);
		// Both statuses predate the gateway's now, so the first refresh must fetch them.
		mGateway.postStatus("Facebook", "fb-jo", "Off to the lake", mGateway.now() - 600000);
		mGateway.postStatus("Facebook", "fb-sam", "Packing", mGateway.now() - 300000);
		Tabs.launch(Tabs.launcher());

		refresh();
		assertEquals(Arrays.asList(mJo + " Off to the lake", sam + " Packing"), statuses());

		// Makes sure the new status gets a later timestamp than anything the first refresh saw.
		Thread.sleep(20);
		mGateway.postStatus("Facebook", "fb-sam", "Just arrived", mGateway.now());
		refresh();

		// Only Sam's new status comes; those older than the first refresh are not fetched again.
		assertEquals(Arrays.asList(mJo + " Off to the lake", sam + " Just arrived", sam + " Packing"), statuses());
	}

	@Test
	public void aStatusPhotoIsTheMaskedOneFromItsFirstLoad() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues values = new ContentValues();
		values.put("_person", mJo);
		values.put("_photo", png.toByteArray());
		// The status row carries only a person and a 96 by 96 PNG, and the cache is cleared so
		// that loadPhoto does the first load.
		long id = ContentUris.parseId(PlatformRows.resolver().insert(PhoneBooks.Status.CONTENT_URI, values));
		SocialNetWorkEngine.clearPhotosCache();

		Bitmap first = SocialNetWorkEngine.loadPhoto(RuntimeEnvironment.getApplication(), id, null);

		// getPhoto must hand back the very Bitmap from the first load, not a new decode.
		assertSame(SocialNetWorkEngine.getPhoto(RuntimeEnvironment.getApplication(), id), first);
	}
}
