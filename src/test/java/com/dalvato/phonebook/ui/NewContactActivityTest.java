/*
 * Fills every field of the new-contact form, with the "favorites" extra set at start and an avatar
 * returned from AddPhotoActivity. It then saves and reads the provider back to find each value in
 * its table. Only one person must exist afterwards; its id builds the URI used for every later
 * read. Phones, contact methods, the organization and extensions are each checked in the order
 * they were typed.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.EditText;

import com.dalvato.phonebook.R;

/**
 * A contact typed into the new-contact form is saved in the contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class NewContactActivityTest {
	@Before
	public void setUp() {
		ContactRows.setUp();
	}

	/**
	 * Sets a field's text by id with setText; no key events are sent.
	 */
	private static void type(Activity a_Activity, int a_Id, String a_Text) {
		((EditText) a_Activity.findViewById(a_Id)).setText(a_Text);
	}

	@Test
	public void theTypedContactWithItsAvatarIsSavedAsAFavorite() throws Exception {
		final NewContactActivity activity = Robolectric.buildActivity(NewContactActivity.class,
				new Intent().putExtra("favorites", true)).setup().get();
		activity.findViewById(R.id.add_details).performClick();
		type(activity, R.id.new_contact_name, "Carla Diaz");
		type(activity, R.id.new_contact_mobile_number, "0611111111");
		type(activity, R.id.new_contact_home_number, "0122222222");
		type(activity, R.id.new_contact_work_number, "0133333333");
		type(activity, R.id.new_contact_home_email, "carla@home.example");
		type(activity, R.id.new_contact_work_email, "carla@work.example");
		type(activity, R.id.new_contact_home_addr, "3 Oak Road");
		type(activity, R.id.new_contact_home_work, "4 Mill Lane");
		type(activity, R.id.new_contact_company, "Globex");
		type(activity, R.id.new_contact_jobtitle, "Buyer");
		// Day, month and year are typed separately. The extensions rows later hold them joined as
		// 09111990, with the day padded to two digits.
		type(activity, R.id.new_contact_birthday_day, "9");
		type(activity, R.id.new_contact_birthday_month, "11");
		type(activity, R.id.new_contact_birthday_year, "1990");
		type(activity, R.id.new_contact_website, "http://carla.example");
		type(activity, R.id.new_contact_note, "Neighbour");
		activity.findViewById(R.id.new_contact_image).performClick();
		// Tapping the image must start AddPhotoActivity. Its result comes back with request code 1
		// and an avatarId extra, as if avatars128x128_05 had been picked.
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddPhotoActivity.class.getName(), photo.getComponent().getClassName());
		shadowOf(activity).receiveResult(photo, 1, new Intent().putExtra("avatarId", R.drawable.avatars128x128_05));

		activity.findViewById(R.id.nav_bar).findViewById(R.id.button_right).performClick();
		// The test waits for the activity to finish before reading any result or row.
		ContactRows.waitFor(() -> activity.isFinishing());

		// The provider starts with no people here, so the one _ID row is the saved contact and
		// gives its URI.
		List<String> ids = ContactRows.column(Contacts.People.CONTENT_URI, Contacts.People._ID, null);
		assertEquals(1, ids.size());
		Uri carla = Uri.withAppendedPath(Contacts.People.CONTENT_URI, ids.get(0));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(carla, shadowOf(activity).getResultIntent().getData());
		assertEquals(Collections.singletonList("Carla Diaz"), ContactRows.column(carla, Contacts.People.NAME, null));
		// The "favorites" extra passed at start is expected to appear as STARRED "1".
		assertEquals(Collections.singletonList("1"), ContactRows.column(carla, Contacts.People.STARRED, null));
		assertEquals(Collections.singletonList("Neighbour"), ContactRows.column(carla, Contacts.People.NOTES, null));
		// The numbers come back as mobile, home, work. The contact methods list both emails and
		// then both postal addresses.
		assertEquals(Arrays.asList("0611111111", "0122222222", "0133333333"),
				ContactRows.column(Uri.withAppendedPath(carla, "phones"), Contacts.Phones.NUMBER, null));
		assertEquals(Arrays.asList("carla@home.example", "carla@work.example", "3 Oak Road", "4 Mill Lane"),
				ContactRows.column(Uri.withAppendedPath(carla, "contact_methods"), Contacts.ContactMethods.DATA, null));
		assertEquals(Collections.singletonList("Globex"),
				ContactRows.column(Uri.withAppendedPath(carla, "organizations"), Contacts.Organizations.COMPANY, null));
		// The birthday and website share the extensions table. The date is stored as day, month,
		// year, so 9/11/1990 gives 09111990.
		assertEquals(Arrays.asList("09111990", "http://carla.example"),
				ContactRows.column(Uri.withAppendedPath(carla, "extensions"), Contacts.Extensions.VALUE, null));
		// With no fallback resource (0) and no options, a non-null photo shows the chosen avatar
		// was stored for the contact.
		assertNotNull(Contacts.People.loadContactPhoto(activity, carla, 0, null));
	}
}
