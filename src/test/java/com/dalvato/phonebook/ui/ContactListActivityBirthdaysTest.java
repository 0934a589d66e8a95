/*
 * Seeds two contacts whose birthday is today and one whose birthday is ten days off, then launches
 * the app so it posts its birthday notification. It opens the list that the notification's content
 * intent points at. It checks the title count, the two rows for today with date and age, and the
 * later row ending in 10. Finally it checks that showing the list removes the notification once
 * the main looper runs.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalvato.event.PlatformRows;
import com.dalvato.phonebook.R;

/**
 * Job 16: the birthday notification opens the birthdays list, which clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityBirthdaysTest {
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	@Test
	public void birthdayNotificationOpensTheBirthdaysListWhichClearsIt() throws Exception {
		// As the rows checked below show, the second argument is a day offset from today, so 0
		// puts the birthday today.
		PlatformRows.birthday(PlatformRows.person("Alice Martin"), 0);
		PlatformRows.birthday(PlatformRows.person("Bob Stone"), 0);
		PlatformRows.birthday(PlatformRows.person("Carl Young"), 10);
		Tabs.launch(Tabs.launcher());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);

		// The pending intent is not fired; the intent saved in it is used to build the list
		// activity directly.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		Activity birthdays = Robolectric.buildActivity(ContactListActivity.class, open).setup().get();
		Tabs.loaded(birthdays);
		// The expected text is today's day and short month with birth year 1990, and the age is
		// the current year minus 1990.
		String today = new SimpleDateFormat("d MMM").format(new Date()) + " 1990, "
				+ (Calendar.getInstance().get(Calendar.YEAR) - 1990) + " years";
		assertEquals("Birthdays (3)", Tabs.text(birthdays.findViewById(R.id.title_text)));
		assertEquals(Arrays.asList("Alice Martin | " + today, "Bob Stone | " + today), Tabs.rows(birthdays).subList(0, 2));
		assertTrue(Tabs.rows(birthdays).get(2).matches("Carl Young \\| .* \\| 10"));
		// the list tells the service, which takes the notification away
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notifications).size());
	}
}
