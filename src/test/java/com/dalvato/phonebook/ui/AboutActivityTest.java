/*
 * Opens the About screen and checks that it shows the installed package's versionName.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import com.dalvato.phonebook.R;

/**
 * The About screen shows the version of the installed app.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsTheAppVersion() throws Exception {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		// Pins the version so that an empty versionName can't make both sides match.
		assertEquals("1.0", version);
		assertEquals(version, ((TextView) activity.findViewById(R.id.about_release)).getText().toString());
	}
}
