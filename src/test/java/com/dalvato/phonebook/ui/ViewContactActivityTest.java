/*
 * Opens ViewContactActivity on one contact and checks three things: what its rows show, which
 * intent a tap on a row or on the button inside a row starts, and what the menu items do. setUp
 * fills the contacts provider through ContactRows with a single person, Bob Stone. It gives him a
 * note, a mobile number, a work e-mail, a home address, an organization and two extension rows.
 * Each test then builds a fresh activity on that contact. Each test reads the started intents in
 * order from the Robolectric shadow.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;
import com.dalvato.widget.BImageButton;

/**
 * The details of one contact: what each row shows, what a tap on it starts, and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewContactActivityTest {
	/**
	 * Content URI of the contact built in setUp. The extension rows, the organization and every
	 * activity intent hang off this URI.
	 */
	private Uri mBob;

	@Before
	public void setUp() {
		// ContactRows.setUp runs before any row is inserted, so every ContactRows call below uses
		// the state it prepares.
		ContactRows.setUp();
		mBob = ContactRows.person("Bob Stone", 0);
		ContentValues notes = new ContentValues();
		notes.put(Contacts.People.NOTES, "Met at the fair");
		ContactRows.resolver().update(mBob, notes, null, null);
		ContactRows.phone(mBob, Contacts.Phones.TYPE_MOBILE, "0622334455");
		ContactRows.method(mBob, Contacts.KIND_EMAIL, Contacts.ContactMethods.TYPE_WORK, "bob@work.example");
		ContactRows.method(mBob, Contacts.KIND_POSTAL, Contacts.ContactMethods.TYPE_HOME, "2 High Street");
		ContentValues org = new ContentValues();
		org.put(Contacts.Organizations.COMPANY, "Acme");
		org.put(Contacts.Organizations.TITLE, "Engineer");
		org.put(Contacts.Organizations.TYPE, Contacts.Organizations.TYPE_WORK);
		ContactRows.resolver().insert(Uri.withAppendedPath(mBob, "organizations"), org);
		// The birthday is stored as day, month and year run together: 07031985 is read back by the
		// first test as 7 March 1985.
		extension("BIRTHDAY", "07031985");
		extension("URL", "http://bob.example");
	}

	/**
	 * Inserts one name/value pair under the contact's "extensions" sub-path. The birthday and the
	 * web address only reach the provider this way.
	 */
	private void extension(String a_Name, String a_Value) {
		ContentValues values = new ContentValues();
		values.put(Contacts.Extensions.NAME, a_Name);
		values.put(Contacts.Extensions.VALUE, a_Value);
		ContactRows.resolver().insert(Uri.withAppendedPath(mBob, "extensions"), values);
	}

	private ViewContactActivity open() {
		// Builds the activity with ACTION_VIEW on the contact URI and takes it through setup, so
		// it is created, started and resumed before any row is read.
		return Robolectric.buildActivity(ViewContactActivity.class, new Intent(Intent.ACTION_VIEW, mBob)).setup().get();
	}

	/** The rows of the list, each as the text of its text views. */
	private static List<String> rows(ListView a_List) {
		// Asks the adapter for a fresh view for each position rather than reading the ListView's
		// children, so rows that are not laid out on screen are still counted.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < a_List.getAdapter().getCount(); i++) {
			rows.add(text(a_List.getAdapter().getView(i, null, a_List)));
		}
		return rows;
	}

	/**
	 * Flattens a view to text, depth first. A TextView gives its own text, and a ViewGroup joins
	 * its children's text with no separator. Any other view gives an empty string. A row therefore
	 * matches a string in the tests only if all of its text views together spell exactly that
	 * string.
	 */
	private static String text(View a_View) {
		if (a_View instanceof TextView) {
			return ((TextView) a_View).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (a_View instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
				text.append(text(((ViewGroup) a_View).getChildAt(i)));
			}
		}
		return text.toString();
	}

	private static Intent tap(ViewContactActivity a_Activity, List<String> a_Rows, String a_Row) {
		// If no row has that exact text, indexOf returns -1, and the click goes to position -1.
		int position = a_Rows.indexOf(a_Row);
		// The position doubles as the item id, and no row view is passed.
		a_Activity.getListView().performItemClick(null, position, position);
		// getNextStartedActivity removes the intent it returns from the shadow's queue. Each tap
		// therefore has to be read right after it is made, or the next read returns an older
		// intent.
		return shadowOf(a_Activity).getNextStartedActivity();
	}

	/**
	 * Depth-first search for the first BImageButton in a view tree, or null if there is none. The
	 * button is tested before ViewGroup, so a matching button's own children are never searched.
	 */
	private static BImageButton mapButton(View a_View) {
		if (a_View instanceof BImageButton) {
			return (BImageButton) a_View;
		}
		if (a_View instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
				BImageButton button = mapButton(((ViewGroup) a_View).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	@Test
	public void rowsShowTheContactAndATapCallsMailsMapsOrBrowses() {
		ViewContactActivity activity = open();
		ListView list = activity.getListView();
		List<String> rows = rows(list);

		assertTrue(rows.toString(), rows.contains("Bob Stone"));
		assertTrue(rows.toString(), rows.contains("Engineer"));
		assertTrue(rows.toString(), rows.contains("Acme"));
		assertTrue(rows.toString(), rows.contains("Met at the fair"));
		// Period.between counts only whole years. On the day before 7 March the age is one less
		// than on the day itself, so the expected text follows the date the test runs.
		int age = Period.between(LocalDate.of(1985, 3, 7), LocalDate.now()).getYears();
		// GregorianCalendar months start at 0, so month 2 is March. In an English locale "d MMM"
		// gives "7 Mar", and the row then reads "7 Mar, " followed by the age and the years
		// string.
		String birthday = new SimpleDateFormat("d MMM").format(new GregorianCalendar(1985, 2, 7).getTime()) + ", " + age
				+ activity.getString(R.string.time_years);
		assertTrue(rows.toString(), rows.contains(birthday));

		// Each kind of row maps to its own intent: the number gives a tel: URI, and the e-mail
		// gives a mailto: URI built with Uri.fromParts. The address is sent as a geo query with
		// its spaces turned to plus signs, and the URL is sent as-is under ACTION_VIEW.
		assertEquals("tel:0622334455", tap(activity, rows, "0622334455").getDataString());
		assertEquals(Uri.fromParts("mailto", "bob@work.example", null), tap(activity, rows, "bob@work.example").getData());
		assertEquals("geo:0,0?q=2+High+Street", tap(activity, rows, "2 High Street").getDataString());
		Intent web = tap(activity, rows, "http://bob.example");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://bob.example", web.getDataString());

		// The address row also holds a button of its own. Clicking that button must start the same
		// geo intent as tapping the whole row.
		BImageButton map = mapButton(list.getAdapter().getView(rows.indexOf("2 High Street"), null, list));
		map.performClick();
		assertEquals("geo:0,0?q=2+High+Street", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuSendsAnSmsEditsAndDeletes() {
		ViewContactActivity activity = open();
		ShadowActivity shadow = shadowOf(activity);

		shadow.clickMenuItem(ViewContactActivity.MENU_SEND_SMS);
		// The SMS goes to the contact's only phone number.
		assertEquals("smsto:0622334455", shadow.getNextStartedActivity().getDataString());
		shadow.clickMenuItem(ViewContactActivity.MENU_EDIT);
		Intent edit = shadow.getNextStartedActivity();
		assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent carries the whole contact as a parcelable ContactTools under "contact",
		// not just its URI.
		assertEquals("Bob Stone", ((ContactTools) edit.getParcelableExtra("contact")).mFormattedName);

		shadow.clickMenuItem(ViewContactActivity.MENU_DELETE);
		// The delete menu item only takes effect after ContactRows.confirm runs, so the provider
		// is checked after that call.
		ContactRows.confirm();

		// With Bob as the only person inserted, an empty people table shows the deletion went
		// through.
		assertTrue(ContactRows.column(Contacts.People.CONTENT_URI, Contacts.People._ID, null).isEmpty());
		// The test expects result code 5 and the activity to be finishing once the contact is
		// gone.
		assertEquals(5, shadow.getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void afterAnEditTheSmsGoesToTheEditedNumber() {
		ViewContactActivity activity = open();
		ShadowActivity shadow = shadowOf(activity);
		shadow.clickMenuItem(ViewContactActivity.MENU_EDIT);
		Intent edit = shadow.getNextStartedActivity();

		// The phone number is changed straight in the provider. A ContactTools is then loaded for
		// the same contact and returned as the result of the captured edit intent.
		ContentValues number = new ContentValues();
		number.put(Contacts.Phones.NUMBER, "0699887766");
		// The contact's phone rows are read under the "phones" sub-path, and the first id is
		// taken. setUp inserts only one phone.
		String phone = ContactRows.column(Uri.withAppendedPath(mBob, "phones"), Contacts.Phones._ID, null).get(0);
		ContactRows.resolver().update(Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, phone), number, null, null);
		ContactTools edited = new ContactTools();
		edited.load(activity, mBob);
		// The result must be delivered against the same intent object the activity started, so the
		// shadow can match it to that request.
		shadow.receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("contact", edited));

		// After the result arrives, both the list and the SMS menu item use the new number, not
		// the one loaded when the activity opened.
		assertTrue(rows(activity.getListView()).contains("0699887766"));
		shadow.clickMenuItem(ViewContactActivity.MENU_SEND_SMS);
		assertEquals("smsto:0699887766", shadow.getNextStartedActivity().getDataString());
	}
}
