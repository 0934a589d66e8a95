/*
 * Checks the main screen's launch and the intents it handles. The first test launches through
 * Tabs, which binds the event service. It then checks the four tab labels, that the current tab
 * opens ContactListActivity with no filter extra, and that the service was started and answers a
 * top-event query. The second test sends call-button, call-log, dial and contact-filter intents,
 * both at launch and through newIntent. It checks which tab each one selects, and that a dial URI
 * is handed out once.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.dalvato.event.IRemoteService;
import com.dalvato.event.PlatformRows;
import com.dalvato.event.TEvent;

/**
 * Job 1: the launch, its tab bar and the service, and the intents the main screen takes in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Tabs.setUp resets MainActivity's shared static fields and starts a gateway, which tearDown
	 * stops again.
	 */
	@Before
	public void setUp() throws Exception {
		Tabs.setUp();
	}

	@After
	public void tearDown() {
		Tabs.tearDown();
	}

	@Test
	public void launchShowsTheTabsOpensFavoritesAndBindsTheEventService() throws Exception {
		long alice = PlatformRows.person("Alice Martin", "0611223344");
		PlatformRows.call("0611223344", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());

		MainActivity main = Tabs.launch(Tabs.launcher()).get();
		// Whichever tab the launch left current is opened, and its list is loaded before the
		// asserts.
		Activity favorites = Tabs.open(main, main.getTabHost().getCurrentTab()).get();

		// Tabs.text joins visible, non-empty labels with " | ", so the whole bar reads as one
		// string.
		assertEquals("Favorites | Activity | Contacts | More", Tabs.text(main.findViewById(android.R.id.tabs)));
		assertEquals(ContactListActivity.class, favorites.getClass());
		assertFalse(favorites.getIntent().hasExtra("filter"));
		// The service is requested with the IRemoteService class name as its action.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(IRemoteService.class.getName(), service.getAction());
		// the bound service answers: Alice's missed call is her top event
		assertEquals(TEvent.SUB_TYPE_MISSED_CALL, MainActivity.getTopEvent(alice).LastSubType);
	}

	@Test
	public void callIntentsOpenTheActivityTabAndDialIntentsAreTakenIn() throws Exception {
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		// Tab 1 is the activity feed. A launch by the call button and a launch viewing the
		// call-log content type both select it.
		assertEquals(1, Tabs.launch(new Intent(Intent.ACTION_CALL_BUTTON).setComponent(component)).get()
				.getTabHost().getCurrentTab());
		ActivityController<MainActivity> main = Tabs.launch(new Intent(Intent.ACTION_VIEW)
				.setType(CallLog.Calls.CONTENT_TYPE).setComponent(component));
		assertEquals(1, main.get().getTabHost().getCurrentTab());

		// a phone number to dial: the favorites tab, the number kept once
		main.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0611223344")).setComponent(component));
		assertEquals(0, main.get().getTabHost().getCurrentTab());
		assertEquals(Uri.parse("tel:0611223344"), main.get().getAndClearDialUri());
		assertNull(main.get().getAndClearDialUri());
		main.newIntent(new Intent(Intent.ACTION_CALL_BUTTON).setComponent(component));
		assertEquals(1, main.get().getTabHost().getCurrentTab());
		// A filter-contacts action carrying filter text also selects tab 0.
		main.newIntent(new Intent("com.android.contacts.action.FILTER_CONTACTS")
				.putExtra("com.android.contacts.extra.FILTER_TEXT", "ali").setComponent(component));
		assertEquals(0, main.get().getTabHost().getCurrentTab());
	}
}
