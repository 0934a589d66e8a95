/*
 * Tests the contact list when it is started to pick something or to add a number. Each test opens
 * the list with a given intent, waits for a fixed number of rows and clicks one. It then checks
 * the result intent or the next intent started, and follows into the new-contact or edit screen
 * where the flow needs it. The seed is one contact with two phones, an e-mail and a postal
 * address, and one contact with a single mobile number. The three-row cases show that some modes
 * add a create-new row ahead of the contacts.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvato.phonebook.R;

/**
 * The contact list as a picker for other apps, and as the "add this number to a contact" chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityPickerTest {
	/**
	 * URIs of the two seeded contacts, set again before every test.
	 */
	private Uri mJane;
	private Uri mKarl;

	@Before
	public void setUp() {
		ContactRows.setUp();
		mJane = ContactRows.person("Jane Moss", 0);
		ContactRows.phone(mJane, Contacts.Phones.TYPE_HOME, "0188888888");
		ContactRows.phone(mJane, Contacts.Phones.TYPE_WORK, "0177777777");
		ContactRows.method(mJane, Contacts.KIND_EMAIL, Contacts.ContactMethods.TYPE_HOME, "jane@home.example");
		ContactRows.method(mJane, Contacts.KIND_POSTAL, Contacts.ContactMethods.TYPE_HOME, "5 Elm Court");
		mKarl = ContactRows.person("Karl Nash", 0);
		ContactRows.phone(mKarl, Contacts.Phones.TYPE_MOBILE, "0699999999");
	}

	/**
	 * Starts the list for the intent and waits until exactly the given number of row views are
	 * laid out.
	 */
	private static ContactListActivity open(Intent a_Intent, final int a_Rows) throws Exception {
		ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, a_Intent).setup().get();
		final ListView list = activity.getListView();
		ContactRows.waitFor(() -> list.getChildCount() == a_Rows);
		return activity;
	}

	private static void click(ContactListActivity a_Activity, int a_Row) {
		shadowOf(a_Activity.getListView()).performItemClick(a_Row);
	}

	@Test
	public void anUnknownNumberGoesIntoANewOrAnExistingContact() throws Exception {
		// The number to add travels in the 'phone' extra of an insert-or-edit request on the
		// person item type.
		Intent add = new Intent(Intent.ACTION_INSERT_OR_EDIT).setType("vnd.android.cursor.item/person")
				.putExtra("phone", "0712345678");

		// Three rows: the create-new row first, then the two contacts, with the second contact at
		// row 2.
		ContactListActivity chooser = open(new Intent(add), 3);
		click(chooser, 0);
		Intent create = shadowOf(chooser).getNextStartedActivity();
		assertEquals(NewContactActivity.class.getName(), create.getComponent().getClassName());
		// The new-contact screen is started with result forwarding while the chooser finishes, so
		// any result skips the chooser and goes to its caller.
		assertTrue((create.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(chooser.isFinishing());
		NewContactActivity form = Robolectric.buildActivity(NewContactActivity.class, create).setup().get();
		// The carried number lands in the mobile field.
		assertEquals("0712345678", ((EditText) form.findViewById(R.id.new_contact_mobile_number)).getText().toString());

		chooser = open(new Intent(add), 3);
		click(chooser, 2);
		Intent edit = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(mKarl, edit.getData());
		final EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
		// Saving the editor untouched appends the carried number after the existing phone, and the
		// phones are read back in id order.
		editor.findViewById(R.id.nav_bar).findViewById(R.id.button_right).performClick();
		ContactRows.waitFor(() -> editor.isFinishing());
		assertEquals(Arrays.asList("0699999999", "0712345678"),
				ContactRows.column(Uri.withAppendedPath(mKarl, "phones"), Contacts.Phones.NUMBER, null));
	}

	@Test
	public void pickingAContactOrMakingAShortcutAnswersWithTheContact() throws Exception {
		// A plain pick shows only the two contacts, and row 1 answers with the second contact's
		// URI.
		ContactListActivity picker = open(new Intent(Intent.ACTION_PICK).setType(Contacts.People.CONTENT_TYPE), 2);
		click(picker, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(mKarl, shadowOf(picker).getResultIntent().getData());

		// Shortcut mode shows three rows with the first contact at row 1. It answers with that
		// contact's name, a view intent for it and the app's contacts icon.
		ContactListActivity shortcut = open(new Intent(Intent.ACTION_CREATE_SHORTCUT), 3);
		click(shortcut, 1);
		Intent result = shadowOf(shortcut).getResultIntent();
		assertEquals("Jane Moss", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(mJane, open.getData());
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(shortcut.getResources().getResourceName(R.drawable.ic_launcher_contacts), icon.resourceName);
	}

	@Test
	public void pickingAPhoneOrAPostalAddressAnswersWithThatRow() throws Exception {
		// Phone picking shows two rows; row 1 answers with the URI of the second contact's mobile
		// phone row.
		ContactListActivity phones = open(new Intent(Intent.ACTION_GET_CONTENT).setType(Contacts.Phones.CONTENT_ITEM_TYPE), 2);
		click(phones, 1);
		Uri phone = shadowOf(phones).getResultIntent().getData();
		assertEquals(Collections.singletonList("0699999999"), ContactRows.column(phone, Contacts.Phones.NUMBER, null));

		// Postal picking answers with the URI of the contact-method row that holds the address.
		ContactListActivity postal = open(new Intent(Intent.ACTION_PICK).setType(Contacts.ContactMethods.CONTENT_POSTAL_TYPE), 2);
		click(postal, 0);
		Uri address = shadowOf(postal).getResultIntent().getData();
		assertEquals(Collections.singletonList("5 Elm Court"),
				ContactRows.column(address, Contacts.ContactMethods.DATA, null));
	}

	@Test
	public void theCreateNewRowAnswersWithTheCreatedContact() throws Exception {
		ContactListActivity picker = open(new Intent(Intent.ACTION_GET_CONTENT).setType(Contacts.People.CONTENT_ITEM_TYPE), 3);
		ShadowActivity shadow = shadowOf(picker);
		click(picker, 0);
		ShadowActivity.IntentForResult insert = shadow.getNextStartedActivityForResult();
		// The action, data and resolved type of the insert request must resolve to the new-contact
		// screen.
		ResolveInfo target = picker.getPackageManager().resolveActivity(new Intent(insert.intent.getAction())
				.setDataAndType(insert.intent.getData(), insert.intent.resolveType(picker)), 0);
		assertEquals(NewContactActivity.class.getName(), target.activityInfo.name);

		final NewContactActivity form = Robolectric.buildActivity(NewContactActivity.class, new Intent(insert.intent)).setup().get();
		((EditText) form.findViewById(R.id.new_contact_name)).setText("Lena Ortiz");
		form.findViewById(R.id.nav_bar).findViewById(R.id.button_right).performClick();
		ContactRows.waitFor(() -> form.isFinishing());
		// The form's result is passed back by hand; the picker must then answer with the new
		// contact's URI and finish.
		shadow.receiveResult(insert.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		Uri lena = shadow.getResultIntent().getData();
		assertEquals(Collections.singletonList("Lena Ortiz"), ContactRows.column(lena, Contacts.People.NAME, null));
		assertTrue(picker.isFinishing());
	}
}
