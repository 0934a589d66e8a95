/*
 * Checks the contacts tab with the display turned a quarter: a gallery of contacts, with the
 * selected contact's name and one line of text beneath it. That line shows the top event when
 * there is one, or else the last-contacted date. rotatedContactsTab sets the rotation before
 * MainActivity starts, then switches to tab 2 and starts its activity. The tests type a letter to
 * filter the gallery and tap the selected item to open the action pad. They also pause and resume
 * to check a photo stays drawn, and draw an empty gallery to check that no name appears. settle
 * runs pending main-looper work before any shown text is read.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Contacts;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.event.PlatformRows;
import com.dalvato.phonebook.R;
import com.dalvato.standin.Start;
import com.dalvato.widget.MyGallery;
import com.dalvato.widget.MySimpleDateFormat;

/**
 * Job 4: the contacts tab rotated shows the contacts as a gallery, with type-to-filter and the
 * selected contact's top event or last call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeWiewTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
		// the gallery's own selection (Robolectric's stand-in for it tells the listener of no view)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		// System properties are shared by the whole JVM, so clearing this one keeps real spinner
		// selection from leaking into later test classes.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		Tabs.tearDown();
	}

	/**
	 * Runs everything posted to the main looper within the next 500 ms. The tests call it after
	 * each gallery change, before reading the name and line.
	 */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The display turned a quarter, the app launched, then the contacts tab opened. */
	private static ActivityController<? extends Activity> rotatedContactsTab() throws Exception {
		// The rotation must be set before launch so the activities start in landscape.
		Display display = ((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
		shadowOf(display).setRotation(Surface.ROTATION_90);
		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		// Switching the tab alone does not start the tab's activity; Start.showSelectedTab starts
		// it and returns its controller.
		main.getTabHost().setCurrentTab(2);
		return Start.showSelectedTab(main);
	}

	/**
	 * A hidden field reads as "", the same as an empty one.
	 */
	private static String shown(Activity a_Activity, int a_Id) {
		TextView view = (TextView) a_Activity.findViewById(a_Id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void rotatedContactsTabShowsTheGalleryWithTheSelectedContactsLine() throws Exception {
		// Alice comes from PlatformRows with her number and gets a missed call now. Bob comes from
		// ContactRows with a mobile number and LAST_TIME_CONTACTED set to PlatformRows.day(-2,
		// 10).
		PlatformRows.person("Alice Martin", "0611223344");
		Uri bob = ContactRows.person("Bob Stone", 0);
		ContactRows.phone(bob, Contacts.Phones.TYPE_MOBILE, "0622334455");
		ContentValues contacted = new ContentValues();
		contacted.put(Contacts.People.LAST_TIME_CONTACTED, PlatformRows.day(-2, 10));
		ContactRows.resolver().update(bob, contacted, null, null);
		PlatformRows.call("0611223344", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());

		Activity contacts = rotatedContactsTab().get();
		MyGallery gallery = (MyGallery) contacts.findViewById(R.id.gallery);
		// The wait holds until both contacts are in the gallery; settle then lets the first
		// selection reach the text fields.
		ContactRows.waitFor(() -> gallery.getCount() == 2);
		settle();

		// Alice, first, with her one missed call
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.landscape).getVisibility());
		assertEquals("Alice Martin", shown(contacts, R.id.contact_name));
		// Alice has an event, her missed call, so her line shows it. Bob has no event, so his line
		// later shows the last-call date.
		assertEquals("1 missed call", shown(contacts, R.id.contact_text));
		// the gallery's letter index: the names from B on start at Bob, the second
		assertEquals(1, ((ContactGalleryAdapter) gallery.getAdapter()).getPositionForSection(1));

		// typing "b" leaves Bob, with his last call
		contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		// Typing b into the activity filters the gallery down to Bob. A count of 1 signals that
		// the filter has run.
		ContactRows.waitFor(() -> gallery.getCount() == 1);
		settle();
		assertEquals("Bob Stone", shown(contacts, R.id.contact_name));
		// The expected line is the contact_last_call string followed by the stored date, formatted
		// as MMM d, yyyy by the app's own MySimpleDateFormat.
		assertEquals(contacts.getString(R.string.contact_last_call) + new MySimpleDateFormat(contacts, "MMM d, yyyy")
				.format(new Date(PlatformRows.day(-2, 10))), shown(contacts, R.id.contact_text));

		// a tap on the selected contact opens its action pad
		gallery.performItemClick(gallery.getSelectedView(), 0, gallery.getSelectedItemId());
		Intent pad = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ActionContactActivity.class.getName(), pad.getComponent().getClassName());
		assertEquals(bob, pad.getData());
	}

	@Test
	public void galleryKeepsShowingContactPhotosAfterAPause() throws Exception {
		Uri alice = ContactRows.person("Alice Martin", 0);
		ContactRows.phone(alice, Contacts.Phones.TYPE_MOBILE, "0611223344");
		// A 96x96 solid red PNG becomes Alice's photo, so red in the gallery can only come from
		// that photo.
		Bitmap red = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		Contacts.People.setPhotoData(ContactRows.resolver(), alice, png.toByteArray());
		ActivityController<? extends Activity> tab = rotatedContactsTab();
		MyGallery gallery = (MyGallery) tab.get().findViewById(R.id.gallery);
		ContactRows.waitFor(() -> gallery.getCount() == 1);

		// The pause and resume are the case under test: the photo must still be shown after them.
		tab.pause().resume();
		settle();
		Bitmap shown = ((BitmapDrawable) ((ImageView) gallery.getSelectedView()).getDrawable()).getBitmap();
		// Samples the point centred across and a quarter of the way down; for a 96-pixel bitmap
		// that is (48, 24).
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));
	}

	@Test
	public void emptyGalleryDrawsWithoutASelectedContact() throws Exception {
		Activity contacts = rotatedContactsTab().get();
		MyGallery gallery = (MyGallery) contacts.findViewById(R.id.gallery);
		// With no contacts the count stays 0, so the wait is for the adapter to get any cursor,
		// meaning the empty query has returned.
		ContactRows.waitFor(() -> ((CursorAdapter) gallery.getAdapter()).getCursor() != null);
		settle();
		// Robolectric draws no frame of its own: the screen's first draw after the empty result
		gallery.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// With nothing selected, the name field is hidden or empty.
		assertEquals("", shown(contacts, R.id.contact_name));
	}
}
