/*
 * Checks that MyProfilePhotosActivity shows one picture per network whose profile was saved
 * beforehand, and that picking one returns it. The test first adds Facebook and Flickr accounts on
 * the gateway. It then saves the last profile from each through SocialNetWorkEngine before opening
 * the grid. A tap on a grid cell finishes the activity with RESULT_OK and a Bitmap under "data".
 */
package com.dalvato.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.Tabs;
import com.vallevel.sng.androidclient.SNGAndroidClient;

/**
 * My pictures from the networks, one of which is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfilePhotosActivityTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	@Test
	public void myNetworkPicturesAreShownAndOneIsChosen() {
		Tabs.gateway().addAccount("alex-key", "Facebook", "fb-alex", "alex");
		Tabs.gateway().addAccount("alex-key", "Flickr", "fl-alex", "alex");
		SNGAndroidClient client = SNGAndroidClient.getInstance(SocialNetWorkEngine.SNG_SERVER);
		// Both profiles are loaded and saved before the activity is built, so the grid has data
		// when it first loads.
		SocialNetWorkEngine.loadAndSaveLastProfile(RuntimeEnvironment.getApplication(), client, "alex-key", SocialNetWorkEngine.ID_FACEBOOK);
		SocialNetWorkEngine.loadAndSaveLastProfile(RuntimeEnvironment.getApplication(), client, "alex-key", SocialNetWorkEngine.ID_FLICKR);

		MyProfilePhotosActivity activity = Robolectric.buildActivity(MyProfilePhotosActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		// The main looper is drained so the grid has created its child views before they are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, grid.getChildCount());
		// The tapped child view and its item id are passed along with position 1, since some
		// item-click handlers read them.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bitmap picture = shadowOf(activity).getResultIntent().getParcelableExtra("data");
		assertNotNull(picture);
	}
}
