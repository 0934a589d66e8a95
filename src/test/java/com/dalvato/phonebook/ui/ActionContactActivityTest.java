/*
 * Checks the action pad that ACTION_VIEW opens for one contact. Each button and menu item must
 * start the right Intent, the star must be written to the contact, and the pad must finish with
 * RESULT_OK when the contact is deleted. The last-call and top-event text line is also checked.
 * The contact Alice has a mobile number, a home email and a home postal address, so each action
 * button has data.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.widget.TextView;

import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.profile.MyProfileAccountsActivity;
import com.dalvato.provider.PhoneBooks;

/**
 * The action pad of one contact: each button's Intent, the star, the menu, and how it reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionContactActivityTest {
	private Uri mAlice;

	@Before
	public void setUp() {
		// Clears the providers before Alice is added, so her rows are the only contact data.
		ContactRows.setUp();
		mAlice = ContactRows.person("Alice Martin", 0);
		ContactRows.phone(mAlice, Contacts.Phones.TYPE_MOBILE, "0611223344");
		ContactRows.method(mAlice, Contacts.KIND_EMAIL, Contacts.ContactMethods.TYPE_HOME, "alice@example.com");
		ContactRows.method(mAlice, Contacts.KIND_POSTAL, Contacts.ContactMethods.TYPE_HOME, "1 Main Street");
	}

	private ActionContactActivity open() {
		// setup() runs the whole create-start-resume chain, so the pad has already loaded the
		// contact.
		return Robolectric.buildActivity(ActionContactActivity.class, new Intent(Intent.ACTION_VIEW, mAlice)).setup().get();
	}

	private static Intent click(Activity a_Activity, int a_Id) {
		a_Activity.findViewById(a_Id).performClick();
		// getNextStartedActivity takes the Intent off a queue, so each click reads only its own
		// Intent.
		return shadowOf(a_Activity).getNextStartedActivity();
	}

	@Test
	public void eachButtonStartsItsActionAndTheStarIsSaved() {
		// An event of the contact enables the history button, a network account the link button.
		ContentValues event = new ContentValues();
		// The event needs only the contact id and a modified time to count as history.
		event.put(PhoneBooks.Event.CONTACT_ID, Long.parseLong(mAlice.getLastPathSegment()));
		event.put(PhoneBooks.Event.MODIFIED, System.currentTimeMillis());
		ContactRows.resolver().insert(PhoneBooks.Event.CONTENT_URI, event);
		ContentValues account = new ContentValues();
		account.put(PhoneBooks.StatusAccount.KEY, "my-key");
		account.put(PhoneBooks.StatusAccount.TYPE, 1);
		ContactRows.resolver().insert(PhoneBooks.StatusAccount.CONTENT_URI, account);

		ActionContactActivity activity = open();

		assertEquals("Alice Martin", ((TextView) activity.findViewById(R.id.contact_name)).getText().toString());
		assertEquals("tel:0611223344", click(activity, R.id.one).getDataString());
		Intent sms = click(activity, R.id.two);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:0611223344", sms.getDataString());
		assertEquals(Uri.fromParts("mailto", "alice@example.com", null), click(activity, R.id.three).getData());
		// Spaces in the postal address are encoded as + in the geo query.
		assertEquals("geo:0,0?q=1+Main+Street", click(activity, R.id.four).getDataString());
		Intent history = click(activity, R.id.five);
		assertEquals(ContactEventActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(mAlice, history.getData());
		Intent link = click(activity, R.id.six);
		assertEquals(MyProfileAccountsActivity.class.getName(), link.getComponent().getClassName());
		// The link button opens the accounts screen through ACTION_CHOOSER.
		assertEquals(Intent.ACTION_CHOOSER, link.getAction());

		activity.findViewById(R.id.contact_favorite).performClick();
		// The star is stored in the contact's STARRED column as "1".
		assertEquals(Collections.singletonList("1"), ContactRows.column(mAlice, Contacts.People.STARRED, null));

		activity.findViewById(R.id.nav_bar).findViewById(R.id.button_right).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewContactActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(mAlice, details.getData());
	}

	@Test
	public void menuEditsChangesThePictureAndDeletes() {
		ActionContactActivity activity = open();
		ShadowActivity shadow = shadowOf(activity);

		// Menu item 5 is edit, 4 is the photo choice and 6 is delete, which shows a dialog that
		// confirm accepts.
		shadow.clickMenuItem(5);
		Intent edit = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(mAlice, edit.getData());
		shadow.clickMenuItem(4);
		assertEquals(AddPhotoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		shadow.clickMenuItem(6);
		ContactRows.confirm();

		assertTrue(ContactRows.column(Contacts.People.CONTENT_URI, Contacts.People._ID, null).isEmpty());
		assertTrue(activity.isFinishing());
		// RESULT_OK tells the list behind the pad to reload.
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
	}

	@Test
	public void aContactDeletedFromItsDetailsClosesThePadWithAChange() {
		ActionContactActivity activity = open();
		activity.findViewById(R.id.nav_bar).findViewById(R.id.button_right).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();

		// The details screen answers 5 when its contact was deleted; the list behind must reload.
		shadowOf(activity).receiveResult(details, 5, null);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void theLastCallLineShowsAfterAnEditOfAContactThatHadNone() {
		ActivityController<ActionContactActivity> controller = Robolectric.buildActivity(ActionContactActivity.class,
				new Intent(Intent.ACTION_VIEW, mAlice)).setup();
		ActionContactActivity activity = controller.get();
		TextView line = (TextView) activity.findViewById(R.id.contact_text);
		assertEquals(View.INVISIBLE, line.getVisibility());

		shadowOf(activity).clickMenuItem(5);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		ContentValues contacted = new ContentValues();
		contacted.put(Contacts.People.LAST_TIME_CONTACTED, System.currentTimeMillis());
		ContactRows.resolver().update(mAlice, contacted, null, null);
		// Delivering the result between pause and resume follows the order in which the platform
		// returns from the editor.
		controller.pause();
		shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
		controller.resume();

		// The pad re-reads the contact after the edit and shows the line once LAST_TIME_CONTACTED
		// is set.
		assertEquals(View.VISIBLE, line.getVisibility());
		assertTrue(line.getText().toString().startsWith(activity.getString(R.string.action_contact_last_call)));
	}

	@Test
	public void theTopEventLineCountsOneMissedCallInTheSingular() {
		ActionContactActivity activity = open();
		TextView line = (TextView) activity.findViewById(R.id.contact_text);

		activity.showDetails(activity, new TEvent(1, TEvent.TYPE_CALL, TEvent.SUB_TYPE_MISSED_CALL, 1));
		// A count of 1 shows the singular text with no number.
		assertEquals(activity.getString(R.string.action_contact_missed_call), line.getText().toString());

		activity.showDetails(activity, new TEvent(1, TEvent.TYPE_CALL, TEvent.SUB_TYPE_MISSED_CALL, 3));
		// A count above 1 puts the number before the plural text.
		assertEquals("3 " + activity.getString(R.string.action_contact_missed_calls), line.getText().toString());
	}
}
