package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.ListView;

import com.dalvato.event.PlatformRows;
import com.dalvato.tools.ContactTools;

/**
 * Job 12: the activity tab, a day-grouped feed of calls and SMS, with its long-press menu and clear.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	/** The rows without the times, which depend on the clock: "Today", "Alice Martin | 1 missed call". */
	private static List<String> feed(Activity a_Activity) {
		return Tabs.rows(a_Activity, " - .*| \\(.*\\)$");
	}

	@Test
	public void feedGroupsCallsAndSmsByDayAndClears() throws Exception {
		long now = System.currentTimeMillis();
		long alice = PlatformRows.person("Alice Martin", "0611223344");
		PlatformRows.call("0611223344", CallLog.Calls.MISSED_TYPE, now - 60000);
		PlatformRows.sms("inbox", "0611223344", alice, 1, now - 120000);
		PlatformRows.call("0699887766", CallLog.Calls.INCOMING_TYPE, PlatformRows.day(-1, 12));
		PlatformRows.sms("sent", "0611223344", 0, 1, PlatformRows.day(-1, 11));
		PlatformRows.birthday(PlatformRows.person("Bob Stone"), 2);
		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		final Activity feed = Tabs.open(main, 1).get();
		// the names of the events' contacts are looked up in the background
		ContactRows.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return Tabs.rows(feed).get(2).startsWith("Alice Martin");
		});

		assertEquals(Arrays.asList("Today", "Bob Stone | Birthday in 2 days", "Alice Martin | 1 missed call", "Alice Martin | Received 1 SMS", "Yesterday",
				"0699887766 | 1 call", "Alice Martin | Sent 1 SMS"), feed(feed));

		// a tap opens the history; the unknown number's long-press menu adds it to a contact
		ListView list = (ListView) feed.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(2);
		Intent history = shadowOf(feed).getNextStartedActivity();
		assertEquals(ContactEventActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(ContactTools.contactUri(alice), history.getData());
		list.getChildAt(5).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("0699887766", shadowOf(menu).getTitle().toString());
		Tabs.choose(menu, "Add to contacts");
		Intent add = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(ContactListActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("0699887766", add.getStringExtra("phone"));

		// a choice left by Cancel is not shown checked again: Clear opens on its first choice
		Tabs.menu(feed, 2);
		AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
		clear.getListView().performItemClick(null, 1, 1);
		clear.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Tabs.menu(feed, 2);
		assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());

		// menu Clear, first choice: the calls and events go, the SMS and the birthday stay
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContactRows.waitFor(() -> feed(feed).size() == 2);
		assertEquals(Arrays.asList("Today", "Bob Stone | Birthday in 2 days"), feed(feed));
		assertEquals(0, PlatformRows.count(CallLog.Calls.CONTENT_URI));
		assertEquals(2, PlatformRows.count(Uri.parse("content://sms")));
	}
}
