/*
 * Checks the screen for choosing a contact photo. It lists four sources: the avatar library, the
 * gallery, the camera and the network pictures. The gallery and camera Intents must ask for a 96
 * by 96 crop that returns its data. The screen answers code 1 with an avatarId, or code 2 with the
 * picture as a "bitmap" extra. The action pad, given code 2, saves that picture as the contact's
 * photo.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.GridView;

import com.dalvato.phonebook.R;
import com.dalvato.profile.MyProfilePhotosActivity;

/**
 * The photo choices: the avatar library, the gallery and the camera with their crop requests, the
 * network pictures, and a chosen picture saved for the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoActivityTest {
	@Before
	public void setUp() {
		// Clears the providers, so the contact made in the second test starts with no photo.
		ContactRows.setUp();
	}

	private static Intent choose(AddPhotoActivity a_Activity, int a_Row) {
		// Row position and id are passed the same, and the Intent that the row started is
		// returned.
		a_Activity.getListView().performItemClick(null, a_Row, a_Row);
		return shadowOf(a_Activity).getNextStartedActivity();
	}

	private static void assertCrop(Intent a_Intent) {
		// Both gallery and camera must request a 96 by 96 crop that returns the picture as data.
		assertEquals("true", a_Intent.getStringExtra("crop"));
		assertEquals(96, a_Intent.getIntExtra("outputX", 0));
		assertEquals(96, a_Intent.getIntExtra("outputY", 0));
		assertTrue(a_Intent.getBooleanExtra("return-data", false));
	}

	@Test
	public void eachChoiceStartsItsSourceAndAnswersWithThePicture() {
		AddPhotoActivity activity = Robolectric.buildActivity(AddPhotoActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(4, activity.getListAdapter().getCount());

		Intent library = choose(activity, 0);
		assertEquals(BAvatarLibraryView.class.getName(), library.getComponent().getClassName());
		BAvatarLibraryView avatars = Robolectric.buildActivity(BAvatarLibraryView.class, library).setup().get();
		GridView grid = (GridView) avatars.findViewById(R.id.myGrid);
		// The grid shows 20 avatars. Position 2 is the third, so its result carries
		// avatars128x128_03.
		assertEquals(20, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		// The library answers RESULT_FIRST_USER, which is the 1 passed back to the chooser below.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(avatars).getResultCode());
		Intent avatar = shadowOf(avatars).getResultIntent();
		assertEquals(R.drawable.avatars128x128_03, avatar.getIntExtra("avatarId", -1));

		Intent gallery = choose(activity, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		assertCrop(gallery);
		Intent camera = choose(activity, 2);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		assertCrop(camera);
		assertEquals(MyProfilePhotosActivity.class.getName(), choose(activity, 3).getComponent().getClassName());

		// An avatar result comes back as code 1 with the avatarId unchanged.
		shadow.receiveResult(library, 1, avatar);
		assertEquals(1, shadow.getResultCode());
		assertEquals(R.drawable.avatars128x128_03, shadow.getResultIntent().getIntExtra("avatarId", -1));
		Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		// A cropped picture comes back in "data". The chooser answers code 2 with it under
		// "bitmap" and then finishes.
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		assertEquals(2, shadow.getResultCode());
		assertEquals(picture, shadow.getResultIntent().getParcelableExtra("bitmap"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPictureChosenFromTheActionPadIsSavedAsTheContactPhoto() {
		Uri eve = ContactRows.person("Eve Adams", 0);
		assertNull(Contacts.People.loadContactPhoto(RuntimeEnvironment.getApplication(), eve, 0, null));
		ActionContactActivity pad = Robolectric.buildActivity(ActionContactActivity.class,
				new Intent(Intent.ACTION_VIEW, eve)).setup().get();
		shadowOf(pad).clickMenuItem(4);
		Intent photo = shadowOf(pad).getNextStartedActivity();

		// Code 2 with a bitmap is the answer the pad saves as the contact's photo.
		shadowOf(pad).receiveResult(photo, 2,
				new Intent().putExtra("bitmap", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));

		assertNotNull(Contacts.People.loadContactPhoto(pad, eve, 0, null));
	}
}
