/*
 * Checks how EventsManager turns call log and SMS rows into stored events, and how it handles
 * birthday alerts and the daily birthday check. Each test puts platform rows in place through
 * PlatformRows, opens a manager as the service would, then reads the stored events back as sorted
 * "type person day count" strings. A second call to open closes the previous manager first, so a
 * test can play a restart and see what the next start adds. The manager opened last is closed
 * after each test.
 */
package com.dalvato.event;

import static com.dalvato.event.PlatformRows.DAY;
import static com.dalvato.event.PlatformRows.birthday;
import static com.dalvato.event.PlatformRows.call;
import static com.dalvato.event.PlatformRows.day;
import static com.dalvato.event.PlatformRows.event;
import static com.dalvato.event.PlatformRows.events;
import static com.dalvato.event.PlatformRows.person;
import static com.dalvato.event.PlatformRows.sms;
import static com.dalvato.event.PlatformRows.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.provider.CallLog;

import com.dalvato.tools.DateTools;

/**
 * The rules the event service rests on: how calls and SMS are counted into events, which birthdays
 * become alerts, and the periodic birthday check.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsManagerTest {
	/**
	 * Holds the manager opened last, so that open can close it before a restart and tearDown can
	 * close it at the end.
	 */
	private EventsManager mManager;

	/**
	 * Ignores every callback; a test that needs one overrides it in an anonymous subclass.
	 */
	private static class Listener implements EventsManager.Events {
		public void onNewMainEvent(int aCount) {
		}

		public void onNewEvent(int aCount) {
		}

		public void onDeletedEvents() {
		}

		public void onDeletedContactEvents(boolean aSms) {
		}
	}

	@Before
	public void setUp() {
		// Runs before each test so that no birthday list cached by an earlier test leaks into this
		// one.
		PlatformRows.setUp();
	}

	@After
	public void tearDown() {
		if (mManager != null)
			mManager.close();
	}

	/** Opens a manager as the service does when it starts. */
	private EventsManager open() {
		// Closing first plays a service stop, so the next open can only work from what the earlier
		// one stored.
		if (mManager != null)
			mManager.close();
		mManager = new EventsManager(RuntimeEnvironment.getApplication(), new Listener());
		mManager.open();
		return mManager;
	}

	@Test
	public void callsAndSmsAreCountedPerDayAndContactAndAddOntoStoredCounts() {
		// Alice owns two numbers, so calls from either number count under her one person id.
		long alice = person("Alice", "0611111111", "0655555555");
		call("0611111111", CallLog.Calls.INCOMING_TYPE, day(-1, 10));
		call("0655555555", CallLog.Calls.MISSED_TYPE, day(-1, 11));
		call("0611111111", CallLog.Calls.OUTGOING_TYPE, day(0, 0) + 1000);
		call("0633333333", CallLog.Calls.INCOMING_TYPE, day(-1, 12));
		call("0633333333", CallLog.Calls.INCOMING_TYPE, day(-1, 13));
		call("0633333333", CallLog.Calls.INCOMING_TYPE, day(-2, 10));
		sms("inbox", "0655555555", alice, 1, day(-1, 14));
		open();
		// Rows are merged per contact and per day, whatever the call type: incoming and missed on
		// day -1 give Alice a count of 2, and the outgoing call just after midnight gives 1 on day
		// 0. The unknown number goes under person -1, split by day into 2 and 1. The SMS is a row
		// of its own, type 8.
		assertEquals(sorted(event(0, alice, -1, 2), event(0, alice, 0, 1), event(0, -1, -1, 2), event(0, -1, -2, 1),
				event(8, alice, -1, 1)), events());

		// The next start imports only what came since, onto the stored counts.
		call("0655555555", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() + 1);
		// Only the new call is imported, and it raises Alice's day-0 count from 1 to 2 while older
		// rows keep their counts.
		open();
		assertEquals(sorted(event(0, alice, -1, 2), event(0, alice, 0, 2), event(0, -1, -1, 2), event(0, -1, -2, 1),
				event(8, alice, -1, 1)), events());
	}

	@Test
	public void aCallThatComesWhileTheCallLogIsImportedIsImportedAfterIt() throws Exception {
		long alice = person("Alice", "0611111111");
		// A one-element array lets the anonymous listener read and clear the observer.
		final ContentObserver[] observer = new ContentObserver[1];
		mManager = new EventsManager(RuntimeEnvironment.getApplication(), new Listener() {
			@Override
			public void onNewEvent(int aCount) {
				// The second call comes as the import of the first one reports.
				ContentObserver second = observer[0];
				// Cleared before use, so the second call is added only once even if onNewEvent
				// fires again. Until the observer is fetched, the slot is null and reports do
				// nothing.
				observer[0] = null;
				if (second != null) {
					call("0611111111", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() + 1);
					second.onChange(false);
				}
			}
		});
		mManager.open();
		// Read after open, because that is when the manager has its call observer.
		observer[0] = ReflectionHelpers.getField(mManager, "mCallObserver");
		call("0611111111", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() + 1);
		observer[0].onChange(false);

		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds, because the import may finish on another thread.
		while (!events().contains(event(0, alice, 0, 2)) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// Exactly one row with count 2: both calls are counted, and neither is counted twice.
		assertEquals(Arrays.asList(event(0, alice, 0, 2)), events());
	}

	@Test
	public void birthdaysUpToThreeDaysAwayBecomeAlertsAcrossTheTurnOfTheYear() {
		long before = person("Dora");
		long after = person("Ed");
		long tooEarly = person("Fay");
		long tooLate = person("Gus");
		birthday(before, -3);
		birthday(after, 3);
		birthday(tooEarly, -4);
		birthday(tooLate, 4);
		EventsManager manager = open();

		// An alert's Count is the signed distance in days to the birthday: -3 for three days ago,
		// 3 for three days ahead. Four days either way gives no top event.
		assertEquals(-3, manager.getTopEvent(before).Count);
		assertEquals(3, manager.getTopEvent(after).Count);
		assertNull(manager.getTopEvent(tooEarly));
		assertNull(manager.getTopEvent(tooLate));
		// The year of birth is ignored. Two days before year end, a birthday on the first day of
		// the next year is 2 days away. Two days into a year, a birthday on the second-last day of
		// the year before is -3.
		assertEquals(2, DateTools.getDiffDaysWith(new GregorianCalendar(2026, Calendar.DECEMBER, 30, 12, 0)
				.getTimeInMillis(), "01011990"));
		assertEquals(-3, DateTools.getDiffDaysWith(new GregorianCalendar(2027, Calendar.JANUARY, 2, 12, 0)
				.getTimeInMillis(), "30121990"));
	}

	@Test
	public void theBirthdayCheckStartsTodayAndRepeatsWithoutAddingUp() {
		long hana = person("Hana");
		long ivo = person("Ivo");
		birthday(hana, 0);
		birthday(ivo, 2);
		EventsManager manager = open();
		// The daily check is a private TimerTask, read by reflection; its first run must come
		// within a day of opening.
		TimerTask check = ReflectionHelpers.getField(manager, "mDailyTimerTask");

		assertTrue(check.scheduledExecutionTime() < System.currentTimeMillis() + DAY);
		// Running it twice checks that a repeat neither adds to the counts nor repeats the alert.
		check.run();
		check.run();
		assertEquals(2, manager.getTopEvent(ivo).Count);
		assertEquals(0, manager.getTopEvent(hana).Count);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the birthday that falls today gives a notification, titled with the contact's name;
		// the birthday two days away gives none.
		assertEquals(1, shadowOf(notifications).size());
		assertEquals("Hana", shadowOf(notifications).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
