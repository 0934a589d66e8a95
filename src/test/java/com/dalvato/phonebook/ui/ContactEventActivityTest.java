/*
 * Drives the per-contact history screen against seeded call log, SMS and contact rows. The first
 * test checks that calls and messages are merged newest first under day headers and that a missed
 * call is coloured. It then opens the SMS thread, deletes one entry from the long-press menu,
 * starts a call, opens the contact from the menu and clears history with the SMS choice. The
 * second test checks that each entry row carries its own event id as its list item id. The screen
 * loads on worker threads, so checks after an action wait through ContactRows.waitFor.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.event.PlatformRows;
import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;

/**
 * Job 13: a contact's history, its SMS thread, deleting one entry, clearing, viewing the contact and
 * calling.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEventActivityTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	/** The rows without the times, which depend on the clock: "Today", "You called". */
	private static List<String> timeline(Activity a_Activity) {
		// Each alternative in the pattern starts with a space. Suffixes such as ' 5 minutes ago'
		// or ' | At ...' therefore match, while bare header rows like 'Today' and 'Yesterday' do
		// not.
		return Tabs.rows(a_Activity, " - .*| \\d+ (minutes|hours) ago| Yesterday| \\| At .*");
	}

	@Test
	public void historyShowsCallsAndSmsNewestFirstAndDeletesOneEntry() throws Exception {
		// Times are relative to now, so entries a minute or two old fall under Today and the
		// day(-1, ...) entries fall under Yesterday.
		long now = System.currentTimeMillis();
		long alice = PlatformRows.person("Alice Martin", "0611223344");
		PlatformRows.call("0611223344", CallLog.Calls.MISSED_TYPE, now - 60000);
		PlatformRows.sms("inbox", "0611223344", alice, 1, now - 120000);
		PlatformRows.call("0611223344", CallLog.Calls.OUTGOING_TYPE, PlatformRows.day(-1, 12));
		PlatformRows.sms("sent", "0611223344", 0, 1, PlatformRows.day(-1, 11));
		// A call from another number must stay out of this contact's history and must survive both
		// the delete and the clear.
		PlatformRows.call("0699887766", CallLog.Calls.INCOMING_TYPE, now - 30000);
		Tabs.launch(Tabs.launcher());
		Uri contact = ContactTools.contactUri(alice);
		ActivityController<ContactEventActivity> controller = Robolectric.buildActivity(ContactEventActivity.class,
				new Intent(Intent.ACTION_VIEW, contact)).setup();
		ContactEventActivity history = controller.get();
		// The list fills from a worker thread, so the looper is run until the adapter has rows.
		ContactRows.waitFor(() -> ((ListView) history.findViewById(android.R.id.list)).getAdapter().getCount() > 0);

		assertEquals(Arrays.asList("Today", "Alice Martin tried to call you", "You received a message from Alice Martin | Hello",
				"Yesterday", "You called", "You sent a message | Hello"), timeline(history));
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// Position 1 is the missed call, just under the Today header, and its title must take the
		// missed-call colour.
		TextView missed = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.event_title);
		assertEquals(history.getResources().getColor(R.color.event_list_call_missed), missed.getCurrentTextColor());

		// a tap on the SMS opens its thread
		shadowOf(list).populateItems();
		// Position 2 is the received message; the expected thread id is read back from the inbox
		// row the seed created.
		shadowOf(list).performItemClick(2);
		Intent thread = shadowOf(history).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", thread.getType());
		assertEquals("0611223344", thread.getStringExtra("address"));
		assertEquals(Long.parseLong(ContactRows.column(Uri.parse("content://sms/inbox"), "thread_id", null).get(0)),
				thread.getLongExtra("thread_id", -1));

		// long-press, Delete: yesterday's call goes
		list.getChildAt(4).performLongClick();
		// Child 4 counts both headers: Today, missed call, message, Yesterday, then yesterday's
		// outgoing call.
		Tabs.choose((AlertDialog) ShadowDialog.getLatestDialog(), "Delete");
		ContactRows.waitFor(() -> timeline(history).size() == 5);
		assertEquals(Arrays.asList("Today", "Alice Martin tried to call you", "You received a message from Alice Martin | Hello",
				"Yesterday", "You sent a message | Hello"), timeline(history));
		// Only that call row is gone from the call log, read in id order; the other number's call
		// is untouched.
		assertEquals(Arrays.asList("0611223344", "0699887766"),
				ContactRows.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, null));

		// the call button, the menu's contact view, then Clear with the SMS
		history.findViewById(R.id.button_right).performClick();
		Intent call = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0611223344", call.getDataString());
		// Menu items are chosen by index: 3 opens the contact view and 2 opens the Clear dialog.
		Tabs.menu(history, 3);
		Intent view = shadowOf(history).getNextStartedActivity();
		assertEquals(ViewContactActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(contact, view.getData());
		Tabs.menu(history, 2);
		AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second choice and then cancels, so that the next opening can show whether the
		// pick was kept.
		clear.getListView().performItemClick(null, 1, 1);
		clear.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// reopened after Cancel, Clear shows its first choice checked, the one OK would run
		Tabs.menu(history, 2);
		clear = (AlertDialog) ShadowDialog.getLatestDialog();
		// After Cancel, the reopened dialog has index 0 checked again.
		assertEquals(0, clear.getListView().getCheckedItemPosition());
		clear.getListView().performItemClick(null, 1, 1);
		// The second choice, confirmed with OK, removes this contact's calls and the SMS rows, and
		// the screen then finishes with result code 5.
		clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContactRows.waitFor(() -> history.isFinishing());
		assertEquals(5, shadowOf(history).getResultCode());
		assertEquals(Arrays.asList("0699887766"), ContactRows.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, null));
		// No SMS rows remain, including the sent message that was stored with person id 0.
		assertEquals(0, PlatformRows.count(Uri.parse("content://sms")));
	}

	@Test
	public void eachEntryUnderADayHeaderHasItsOwnId() throws Exception {
		long alice = PlatformRows.person("Alice Martin", "0611223344");
		PlatformRows.call("0611223344", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 60000);
		PlatformRows.call("0611223344", CallLog.Calls.OUTGOING_TYPE, PlatformRows.day(-1, 12));
		Tabs.launch(Tabs.launcher());
		ContactEventActivity history = Robolectric.buildActivity(ContactEventActivity.class,
				new Intent(Intent.ACTION_VIEW, ContactTools.contactUri(alice))).setup().get();
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// Four rows are expected: two day headers and two calls.
		ContactRows.waitFor(() -> list.getAdapter().getCount() == 4);

		// Today, the missed call, Yesterday, the outgoing call
		for (int position : new int[] { 1, 3 }) {
			View row = list.getAdapter().getView(position, null, list);
			// Positions 1 and 3 are entries rather than headers; the event id in each row's tag
			// must equal the adapter's item id at that position.
			assertEquals(((ContactEventActivity.EventItemCache) row.getTag()).eventId, list.getItemIdAtPosition(position));
		}
	}
}
