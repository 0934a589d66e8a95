/*
 * Walks MyProfileActivity from account creation to a saved profile. Entering a key and pressing
 * next starts MyProfileAccountsActivity to add a network. That activity's real result is fed back,
 * which then starts MyProfileAddFriendsActivity. After that come a status post on the chosen
 * network and an avatar picked through AddPhotoActivity. The test then checks that one
 * StatusAccount row holds the key, the network type, the posted text and a photo. The second test
 * starts from an existing account in edit mode and posts after pressing the left button.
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
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalvato.event.PlatformRows;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.AddPhotoActivity;
import com.dalvato.phonebook.ui.ContactRows;
import com.dalvato.phonebook.ui.Tabs;
import com.dalvato.provider.PhoneBooks;

/**
 * My profile: the account is created, a network added, a status posted to it and a photo chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
		// The account key has only a Facebook network on the gateway.
		Tabs.gateway().addAccount("alex-key", "Facebook", "fb-alex", "alex");
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	static void clickNav(Activity a_Activity, int a_Button) {
		// Looks the button up inside nav_bar, so a view with the same id elsewhere in the layout
		// is not clicked instead.
		a_Activity.findViewById(R.id.nav_bar).findViewById(a_Button).performClick();
	}

	@Test
	public void createTheAccountAddANetworkPostAndSetThePhoto() throws Exception {
		ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
		final MyProfileActivity activity = controller.get();
		// A fresh profile opens on its first screen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_screen1).getVisibility());

		((EditText) activity.findViewById(R.id.profile_key)).setText("alex-key");
		clickNav(activity, R.id.button_right);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		// The accounts activity is built from the exact intent the profile started, and its real
		// result is passed back. This links the two screens without mocking either one.
		final MyProfileAccountsActivity accounts = Robolectric.buildActivity(MyProfileAccountsActivity.class, add).setup().get();
		accounts.getListView().performItemClick(null, 0, 0);
		// The click leads to work that is waited on, so the test polls until the activity finishes
		// before reading its result.
		ContactRows.waitFor(() -> accounts.isFinishing());
		shadowOf(activity).receiveResult(add, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
		Intent friends = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyProfileAddFriendsActivity.class.getName(), friends.getComponent().getClassName());
		// The key typed on the first screen is handed on to the friends screen as "snKey".
		assertEquals("alex-key", friends.getStringExtra("snKey"));
		shadowOf(activity).receiveResult(friends, Activity.RESULT_OK, null);
		// Pause and resume are run before the pad is used, so anything the activity refreshes in
		// onResume has already run.
		controller.pause().resume();

		// The pad holds the added network; choosing it and posting puts the text on the gateway.
		activity.findViewById(R.id.one).performClick();
		((EditText) activity.findViewById(R.id.profile_text)).setText("Back from holidays");
		clickNav(activity, R.id.button_right);
		// Posting runs in the background, so the test polls the gateway until the Facebook status
		// equals the posted text.
		ContactRows.waitFor(() -> "Back from holidays".equals(Tabs.gateway().getStatus("Facebook", "fb-alex")));

		activity.findViewById(R.id.profile_photo).performClick();
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddPhotoActivity.class.getName(), photo.getComponent().getClassName());
		// The photo screen answers with result code 1, which is Activity.RESULT_FIRST_USER rather
		// than RESULT_OK, and with a drawable id under "avatarId".
		shadowOf(activity).receiveResult(photo, 1, new Intent().putExtra("avatarId", R.drawable.avatars128x128_03));

		// One account row holds the key, the network, the post and the photo.
		assertEquals(Arrays.asList("alex-key"), ContactRows.column(PhoneBooks.StatusAccount.CONTENT_URI, "__key", null));
		assertEquals(Collections.singletonList("1"), ContactRows.column(PhoneBooks.StatusAccount.CONTENT_URI, "_type", null));
		assertEquals(Collections.singletonList("Back from holidays"),
				ContactRows.column(PhoneBooks.StatusAccount.CONTENT_URI, "_text", null));
		assertTrue(Integer.parseInt(ContactRows.column(PhoneBooks.StatusAccount.CONTENT_URI, "length(_photo)", null).get(0)) > 0);
	}

	@Test
	public void afterCancellingTheAccountEditTheStatusIsPosted() throws Exception {
		// The account row exists before the activity opens, so ACTION_EDIT has an account to work
		// on.
		PlatformRows.account("alex-key", SocialNetWorkEngine.ID_FACEBOOK);
		MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class, new Intent(Intent.ACTION_EDIT))
				.setup().get();
		// The left nav button is pressed, and the status pad must still post afterwards.
		clickNav(activity, R.id.button_left);

		activity.findViewById(R.id.one).performClick();
		((EditText) activity.findViewById(R.id.profile_text)).setText("Back from holidays");
		clickNav(activity, R.id.button_right);
		ContactRows.waitFor(() -> "Back from holidays".equals(Tabs.gateway().getStatus("Facebook", "fb-alex")));
	}
}
