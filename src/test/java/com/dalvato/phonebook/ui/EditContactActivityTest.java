/*
 * Checks that the contact editor fills its form from a stored person and takes a passed number
 * into a free field. It then checks that saving writes the edits back to the provider. The test
 * opens the editor with ACTION_EDIT on Dan's URI and a "phone" extra. It changes the name, empties
 * the email and types a company, then presses the nav bar's right button. After the activity
 * finishes it reads the person's phones, contact methods and organizations back as columns.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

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
import com.dalvato.tools.ContactTools;

/**
 * The edit form comes filled in, takes a passed number into a free slot, and saves the changes.
 */
@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {
	@Before
	public void setUp() {
		ContactRows.setUp();
	}

	/**
	 * Finds a form field by id and casts it. A missing id yields null, and a view of another class
	 * throws ClassCastException.
	 */
	private static EditText field(Activity a_Activity, int a_Id) {
		return (EditText) a_Activity.findViewById(a_Id);
	}

	@Test
	public void theFilledFormTakesThePassedNumberAndSavesTheChanges() throws Exception {
		// Dan is created with 1 as the second argument, and after the save his STARRED column is
		// expected to read "1" still.
		Uri dan = ContactRows.person("Dan Brown", 1);
		ContactRows.phone(dan, Contacts.Phones.TYPE_MOBILE, "0644444444");
		ContactRows.method(dan, Contacts.KIND_EMAIL, Contacts.ContactMethods.TYPE_HOME, "dan@home.example");

		// setup() runs the activity through create, start and resume, so the form is already
		// filled when the asserts read it.
		final EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class,
				new Intent(Intent.ACTION_EDIT, dan).putExtra("phone", "0655555555")).setup().get();

		assertEquals("Dan Brown", field(activity, R.id.new_contact_name).getText().toString());
		assertEquals("0644444444", field(activity, R.id.new_contact_mobile_number).getText().toString());
		// The mobile field already holds the stored 0644444444, so the passed 0655555555 lands in
		// the home-number field.
		assertEquals("0655555555", field(activity, R.id.new_contact_home_number).getText().toString());
		assertEquals("dan@home.example", field(activity, R.id.new_contact_home_email).getText().toString());

		field(activity, R.id.new_contact_name).setText("Dan Browne");
		// Emptying the email field is expected to remove that contact method: contact_methods
		// comes back as an empty list after the save.
		field(activity, R.id.new_contact_home_email).setText("");
		field(activity, R.id.new_contact_company).setText("Initech");
		// Save is the right button inside the nav bar. The test waits on isFinishing before
		// reading any result or row.
		activity.findViewById(R.id.nav_bar).findViewById(R.id.button_right).performClick();
		ContactRows.waitFor(() -> activity.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Dan Browne",
				((ContactTools) shadowOf(activity).getResultIntent().getParcelableExtra("contact")).mFormattedName);
		// The phones come back as the stored mobile followed by the passed home number. The
		// organizations table holds only the newly typed company.
		assertEquals(Collections.singletonList("Dan Browne"), ContactRows.column(dan, Contacts.People.NAME, null));
		assertEquals(Collections.singletonList("1"), ContactRows.column(dan, Contacts.People.STARRED, null));
		assertEquals(Arrays.asList("0644444444", "0655555555"),
				ContactRows.column(Uri.withAppendedPath(dan, "phones"), Contacts.Phones.NUMBER, null));
		assertEquals(Collections.emptyList(),
				ContactRows.column(Uri.withAppendedPath(dan, "contact_methods"), Contacts.ContactMethods.DATA, null));
		assertEquals(Collections.singletonList("Initech"),
				ContactRows.column(Uri.withAppendedPath(dan, "organizations"), Contacts.Organizations.COMPANY, null));
	}
}
