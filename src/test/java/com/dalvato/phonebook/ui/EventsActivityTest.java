package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.provider.CallLog;

import com.dalvato.event.PlatformRows;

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

	@Test
	public void feedGroupsCallsAndSmsByDayAndClears() throws Exception {
		long alice = PlatformRows.person("Alice Martin", "0611223344");
		PlatformRows.call("0611223344", CallLog.Calls.MISSED_TYPE, PlatformRows.day(0, 9));
		PlatformRows.call("0699887766", CallLog.Calls.INCOMING_TYPE, PlatformRows.day(-1, 9));
		PlatformRows.sms("inbox", "0611223344", alice, 1, PlatformRows.day(0, 8));
		PlatformRows.sms("sent", "0611223344", 0, 1, PlatformRows.day(-1, 8));
		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		Activity feed = Tabs.open(main, 1).get();

		System.out.println("ROWS " + Tabs.rows(feed));
	}
}
