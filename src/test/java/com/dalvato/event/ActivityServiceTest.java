/*
 * Runs the service under Robolectric on rows from PlatformRows: three people, a birthday for
 * Alice, SMS and calls, and two calls from a number given to no person. bind creates the service,
 * binds it and waits for onLoaded. Each test then acts through IRemoteService, idles the main
 * looper so the service reacts to new call-log rows, and reads the Client queue and the event
 * rows.
 */
package com.dalvato.event;

import static com.dalvato.event.PlatformRows.call;
import static com.dalvato.event.PlatformRows.count;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

/**
 * The event service as a client reaches it: started, bound through IRemoteService, telling the client
 * through IRemoteServiceCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityServiceTest {
	private long mAlice;
	private long mBob;
	private long mCarol;
	private ServiceController<ActivityService> mController;

	/** Keeps what the service tells; counts of 0 (the periodic birthday check) are left out. */
	private static class Client extends IRemoteServiceCallback.Stub {
		final CountDownLatch mLoaded = new CountDownLatch(1);
		final BlockingQueue<String> mTold = new LinkedBlockingQueue<String>();

		public void onNewMainEvent(int a_nCount) {
		}

		public void onNewEvent(int a_nCount) {
			if (a_nCount > 0)
				mTold.add("new " + a_nCount);
		}

		public void onDeletedEvents() {
			mTold.add("deleted");
		}

		public void onDeletedContactEvents(boolean a_reloadEvents) {
			mTold.add("deleted contact " + a_reloadEvents);
		}

		public void onLoaded() {
			mLoaded.countDown();
		}

		public void onEndRefreshSn() {
		}

		/**
		 * poll returns null after 20 seconds with nothing told, so a missing callback fails the
		 * assertEquals that reads it instead of hanging.
		 */
		String next() throws InterruptedException {
			return mTold.poll(20, TimeUnit.SECONDS);
		}
	}

	@Before
	public void setUp() {
		PlatformRows.setUp();
		mAlice = person("Alice", "0611111111");
		mBob = person("Bob", "0622222222");
		mCarol = person("Carol", "0644444444");
		PlatformRows.birthday(mAlice, 0);
		sms("inbox", "0611111111", mAlice, 1, day(-1, 9));
		call("0622222222", CallLog.Calls.MISSED_TYPE, day(-1, 10));
		sms("sent", "0622222222", 0, 1, day(-1, 11));
		sms("inbox", "0644444444", mCarol, 0, day(-1, 12));
		call("0633333333", CallLog.Calls.INCOMING_TYPE, day(-1, 13));
		call("0633333333", CallLog.Calls.OUTGOING_TYPE, day(-1, 14));
	}

	@After
	public void tearDown() {
		// Destroys the service made by bind; a test that never binds leaves mController null.
		if (mController != null)
			mController.destroy();
	}

	/** Starts the service as the app does, binds it and waits until it has loaded. */
	private IRemoteService bind(Client a_Client) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(IRemoteService.class.getName()).setPackage(app.getPackageName());
		mController = Robolectric.buildService(ActivityService.class, intent).create();
		// onBind is called directly, so asInterface gets the service's own binder and the
		// callbacks are plain calls in this process.
		IRemoteService service = IRemoteService.Stub.asInterface(mController.get().onBind(intent));
		service.registerCallback(a_Client);
		assertTrue(a_Client.mLoaded.await(20, TimeUnit.SECONDS));
		return service;
	}

	@Test
	public void loadsImportsFollowsCallsAndClears() throws Exception {
		Client client = new Client();
		IRemoteService service = bind(client);

		// Bob's top event is the missed call, counted once, and not the SMS sent to his number.
		TEvent alice = service.getTopEvent(mAlice);
		assertEquals(TEvent.SUB_TYPE_BIRTHDAY, alice.LastSubType);
		assertEquals(0, alice.Count);
		TEvent bob = service.getTopEvent(mBob);
		assertEquals(TEvent.SUB_TYPE_MISSED_CALL, bob.LastSubType);
		assertEquals(1, bob.Count);
		assertEquals(TEvent.SUB_TYPE_UNREAD_SMS, service.getTopEvent(mCarol).LastSubType);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		assertEquals(sorted(event(0, -1, -1, 2), event(0, mBob, -1, 1), event(8, mAlice, -1, 1), event(8, mBob, -1, 1),
				event(8, mCarol, -1, 1)), events());

		// A new missed call from Carol's number, dated now. Idling the main looper lets the
		// service react to it before the client is read.
		call("0644444444", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("new 1", client.next());
		assertTrue(events().contains(event(0, mCarol, 0, 1)));
		assertEquals(TEvent.SUB_TYPE_MISSED_CALL, service.getTopEvent(mCarol).LastSubType);

		// 0633333333 belongs to no person. After clearing it, one expected event is gone and the
		// call log drops from 4 rows (the 3 from setUp plus Carol's) to 2.
		service.clearByPhones(new ArrayList<String>(Arrays.asList("0633333333")), false);
		assertEquals("deleted contact true", client.next());
		assertEquals(sorted(event(0, mBob, -1, 1), event(0, mCarol, 0, 1), event(8, mAlice, -1, 1), event(8, mBob, -1, 1),
				event(8, mCarol, -1, 1)), events());
		assertEquals(2, count(CallLog.Calls.CONTENT_URI));

		service.clear(true);
		assertEquals("deleted", client.next());
		assertEquals(0, events().size());
		assertEquals(0, count(CallLog.Calls.CONTENT_URI));
		assertEquals(0, count(Uri.parse("content://sms")));
		assertNull(service.getTopEvent(mBob));
	}

	@Test
	public void anEmptyNumberListClearsNothing() throws Exception {
		Client client = new Client();
		IRemoteService service = bind(client);

		// An empty list still reports a deletion, with false, and the 5 events and 3 calls from
		// setUp stay.
		service.clearByPhones(new ArrayList<String>(), true);

		assertEquals("deleted contact false", client.next());
		assertEquals(5, events().size());
		assertEquals(3, count(CallLog.Calls.CONTENT_URI));
	}

	@Test
	public void aServiceCreatedAgainCountsANewCallOnce() throws Exception {
		bind(new Client());
		// The expected events below hold a single row for Carol's call, so a destroyed first
		// service that still reacted would show up as a duplicate.
		mController.destroy();
		Client client = new Client();
		bind(client);

		call("0644444444", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("new 1", client.next());
		// Leaves time for a second import, were the first service still following the call log.
		Thread.sleep(1000);
		assertEquals(sorted(event(0, -1, -1, 2), event(0, mBob, -1, 1), event(0, mCarol, 0, 1), event(8, mAlice, -1, 1),
				event(8, mBob, -1, 1), event(8, mCarol, -1, 1)), events());
	}

	@Test
	public void aClientBindingAfterTheLoadIsToldItIsLoaded() throws Exception {
		IRemoteService service = bind(new Client());

		Client late = new Client();
		// The latch is checked right after registerCallback with no wait, so onLoaded has to
		// arrive during registration.
		service.registerCallback(late);

		assertEquals(0, late.mLoaded.getCount());
	}
}
