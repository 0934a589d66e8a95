/*
 * Exercises the sync service end to end under Robolectric. setUp registers the StandIns providers,
 * starts a SyncMLServer and creates the sync account pointing at it. It then lets BootObserver
 * start the service and binds IRemoteSyncService. The registered callback queues each event's
 * state and database id in mEnds. sync starts a run and takes the next queued event, using its
 * second value as the run's code. Tests seed contacts on each side, run syncs and compare the
 * lists built by phoneNames and serverNames, along with history and service state.
 */
package com.dalvato.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Contacts;
import android.telephony.TelephonyManager;

import com.dalvato.standin.StandIns;
import com.dalvato.standin.SyncMLServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sync service as the platform starts and binds it, syncing the contacts stand-in with the
 * SyncML server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoxSyncServiceTest {
	/**
	 * The first %s is the family name and the second the given name of N, then the mobile number;
	 * ("Server", "Sam") gives N:Server;Sam, which serverNames reads as "Server;Sam".
	 */
	private static final String SERVER_CARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:%s;%s\r\nTEL;CELL:%s\r\nEND:VCARD\r\n";

	private Application mContext;
	private ContentResolver mResolver;
	private SyncMLServer mServer;
	private IRemoteSyncService mService;
	private ServiceConnection mConnection;
	/**
	 * Each callback event is queued as {state, dbId} in arrival order; awaitEnd takes them one at
	 * a time with a timeout.
	 */
	private final LinkedBlockingQueue<int[]> mEnds = new LinkedBlockingQueue<int[]>();

	@Before
	public void setUp() throws Exception {
		StandIns.registerProviders();
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		mServer = new SyncMLServer().start();
		// The sync account is the app's setting of the server and application-status addresses.
		new TVoxSyncAccount("syncml", "syncml", mServer.getSyncUrl(), mServer.getAppStatusUrl(), "./Address", true, true)
				.create(mContext);
		// Set before the boot broadcast starts the service and before bind; tearDown clears it
		// again.
		System.setProperty("robolectric.bindRealServices", "true");
		// The receiver is called directly with the boot intent, so the service is started before
		// the test binds to it.
		new BootObserver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
		bind();
	}

	@After
	public void tearDown() {
		// Unbinds the connection from the most recent bind; tests that rebind replace mConnection,
		// so this always releases the live one.
		mContext.unbindService(mConnection);
		System.clearProperty("robolectric.bindRealServices");
		mServer.stop();
	}

	@Test
	public void firstSyncIsSlowAndBringsEachSideTheOtherSideContacts() throws Exception {
		// Ann gets a second number of type OTHER, which the server copy must carry as
		// TEL;TYPE=X-OTHER,VOICE.
		addPhone(addPhoneContact("Ann Phone", "5550101"), Contacts.Phones.TYPE_OTHER, "5550109");
		mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Sam", "5550202"));

		assertEquals(0, sync());

		// serverNames keeps the order of getContacts' values, so the expected list has the
		// server's own contact first; phoneNames is sorted by name.
		assertEquals(List.of("Server;Sam", "Phone;Ann"), serverNames());
		assertTrue(mServer.getContacts("syncml").toString().contains("TEL;TYPE=X-OTHER,VOICE:5550109\r\n"));
		assertEquals(List.of("Ann Phone", "Sam Server"), phoneNames());
		assertEquals(201, TVoxSyncHistory.getDefaultWithDatabases(mContext).Databases[0].SyncMode);
	}

	@Test
	public void fastSyncCarriesAnAddAChangeAndADeleteEachWay() throws Exception {
		long ann = addPhoneContact("Ann Phone", "5550101");
		long bob = addPhoneContact("Bob Phone", "5550102");
		String sam = mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Sam", "5550201"));
		String tom = mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Tom", "5550202"));
		// A first full sync pairs both sides, so the second run carries only the changes made
		// below.
		assertEquals(0, sync());

		addPhoneContact("Eve Phone", "5550103");
		rename(ann, "Ann Changed");
		mResolver.delete(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, bob), null, null);
		mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Una", "5550203"));
		mServer.replaceContact("syncml", sam, String.format(SERVER_CARD, "Changed", "Sam", "5550201"));
		mServer.deleteContact("syncml", tom);
		assertEquals(0, sync());

		// This run records mode 200, unlike the 201 of a first run.
		assertEquals(200, TVoxSyncHistory.getDefaultWithDatabases(mContext).Databases[0].SyncMode);
		assertEquals(List.of("Ann Changed", "Eve Phone", "Sam Changed", "Una Server"), phoneNames());
		// The phone name "Ann Changed" reaches the server as N "Changed;Ann", last word first; Bob
		// and Tom are gone from both sides.
		assertEquals(List.of("Changed;Sam", "Changed;Ann", "Server;Una", "Phone;Eve"), serverNames());
	}

	@Test
	public void stopEndsARunningSyncAndTheNextSyncCarriesWhatItLeft() throws Exception {
		addPhoneContact("Ann Phone", "5550101");
		mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Sam", "5550202"));
		// holdReply and whenHeld let stopSync be called while the run is waiting on the server, so
		// the service is still syncing when it is stopped.
		mServer.holdReply(2);
		mService.startSync();
		mServer.whenHeld(() -> {
			mService.stopSync();
			return null;
		});

		int[] end = awaitEnd();
		// The stopped run ends with state 7 and code 8197 instead of the 0 of a completed run.
		assertEquals(List.of(7, 8197), List.of(end[0], end[1]));
		assertFalse(mService.isSyncing());
		// A following sync still completes and leaves one copy of each contact on each side.
		assertEquals(0, sync());
		assertEquals(List.of("Ann Phone", "Sam Server"), phoneNames());
		assertEquals(List.of("Server;Sam", "Phone;Ann"), serverNames());
	}

	@Test
	public void aNewSimRemovesTheMappingSoTheNextSyncIsSlow() throws Exception {
		addPhoneContact("Ann Phone", "5550101");
		mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Sam", "5550202"));
		assertEquals(0, sync());

		// With a new SIM serial seen on the next bind, the sync after it runs in mode 201 again
		// although both contacts were already paired, and still leaves one copy of each.
		shadowOf(mContext.getSystemService(TelephonyManager.class)).setSimSerialNumber("8933150319");
		mContext.unbindService(mConnection);
		bind();
		assertEquals(0, sync());

		assertEquals(201, TVoxSyncHistory.getDefaultWithDatabases(mContext).Databases[0].SyncMode);
		assertEquals(List.of("Ann Phone", "Sam Server"), phoneNames());
		assertEquals(List.of("Server;Sam", "Phone;Ann"), serverNames());
	}

	@Test
	public void aNewSimIsReportedUntilItIsStored() throws Exception {
		shadowOf(mContext.getSystemService(TelephonyManager.class)).setSimSerialNumber("8933150319");
		mContext.unbindService(mConnection);
		bind();
		assertTrue(mService.isSimSwapped());

		// resetSimSwapped is expected to store the new serial, so after another rebind the service
		// no longer reports a swap.
		mService.resetSimSwapped();
		mContext.unbindService(mConnection);
		bind();
		assertFalse(mService.isSimSwapped());
	}

	@Test
	public void aWrongPasswordAndABlockedApplicationAreRefusedWithTheirCodes() throws Exception {
		mServer.setPassword("syncml", "changed");
		// The run ends with code 8209 instead of 0.
		assertEquals(8209, sync());

		mServer.setPassword("syncml", "syncml");
		// With app status 2 the service reports 2 and does not start a run. No end event is
		// awaited, so the test polls the service log for "startSync = false" for up to 500 × 20 ms
		// = 10 s.
		mServer.setAppStatus(2);
		assertEquals(2, mService.getAppStatus());
		mService.startSync();
		for (int i = 0; i < 500 && !logged("startSync = false"); i++) {
			Thread.sleep(20);
		}
		assertTrue(logged("startSync = false"));
	}

	@Test
	public void historyKeepsEachRunWithItsCounts() throws Exception {
		addPhoneContact("Ann Phone", "5550101");
		String sam = mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Sam", "5550202"));
		assertEquals(0, sync());

		TVoxSyncHistory history = TVoxSyncHistory.getDefaultWithDatabases(mContext);
		assertEquals(0, history.Error);
		assertTrue(history.Size > 0);
		assertEquals("./Address", history.Databases[0].Database);
		// ServerAdded, ClientAdded and ClientUpdated read 1, 1, 0 after the first run, and 0, 0, 1
		// after only the server's Sam card has changed.
		assertEquals(List.of(1, 1, 0), List.of(history.Databases[0].ServerAdded, history.Databases[0].ClientAdded,
				history.Databases[0].ClientUpdated));

		mServer.replaceContact("syncml", sam, String.format(SERVER_CARD, "Changed", "Sam", "5550202"));
		assertEquals(0, sync());
		history = TVoxSyncHistory.getDefaultWithDatabases(mContext);
		assertEquals(List.of(0, 0, 1), List.of(history.Databases[0].ServerAdded, history.Databases[0].ClientAdded,
				history.Databases[0].ClientUpdated));
	}

	@Test
	public void autoSyncRunsAfterAContactChange() throws Exception {
		mService.enableAutoSync(true);
		addPhoneContact("Ann Phone", "5550101");
		// Auto sync is on before the contact is added. Idling the main looper runs what that
		// change queued there, and the test then waits for the end event of the run it sets off,
		// without calling startSync.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, awaitEnd()[1]);
		assertEquals(List.of("Phone;Ann"), serverNames());
	}

	@Test
	public void aContactLargerThanAMessageGoesInPiecesAndArrivesWhole() throws Exception {
		// The 18400-character note makes the card larger than one message.
		long ann = addPhoneContact("Ann Phone", "5550101");
		ContentValues values = new ContentValues();
		// Its last piece leaves less than 200 bytes free in its message.
		values.put(Contacts.People.NOTES, "n".repeat(18400));
		mResolver.update(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, ann), values, null, null);

		assertEquals(0, sync());

		// The note is quoted-printable, folded with soft line breaks.
		String card = mServer.getContacts("syncml").values().iterator().next().replace("=\r\n", "");
		// The whole note must appear unbroken once the soft breaks are removed, so the pieces
		// arrived complete and in order.
		assertTrue(card.contains("NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:" + "n".repeat(18400) + "\r\nEND:VCARD"));
	}

	@Test
	public void aPackageWhoseReplyIsLostIsSentAgainAndAppliedOnce() throws Exception {
		addPhoneContact("Ann Phone", "5550101");
		mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Sam", "5550202"));
		// The run still ends with 0, and each contact appears once on each side.
		mServer.loseReply(2);

		assertEquals(0, sync());

		assertEquals(List.of("Server;Sam", "Phone;Ann"), serverNames());
		assertEquals(List.of("Ann Phone", "Sam Server"), phoneNames());
	}

	private void bind() throws Exception {
		// The connection only stores the binder's interface; onServiceDisconnected does nothing.
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IRemoteSyncService.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// Cleared so the interface from an earlier bind is not used; idling the main looper
		// delivers onServiceConnected before registerCallback uses mService.
		mService = null;
		// The intent is named by the interface class and limited to this app's package.
		mContext.bindService(new Intent(IRemoteSyncService.class.getName()).setPackage(mContext.getPackageName()),
				mConnection, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		// Every bind registers a new callback, and each one queues into the same mEnds.
		mService.registerCallback(new IRemoteSyncServiceCallback.Stub() {
			public void event(int a_nSyncState, int a_nDbId, String a_sParam) {
				mEnds.add(new int[] { a_nSyncState, a_nDbId });
			}
		});
	}

	/** Starts a sync through the service and returns the code it ends with. */
	private int sync() throws Exception {
		mService.startSync();
		return awaitEnd()[1];
	}

	private int[] awaitEnd() throws InterruptedException {
		// A null poll after 90 seconds fails the test with "no end of sync".
		int[] end = mEnds.poll(90, TimeUnit.SECONDS);
		assertTrue("no end of sync", end != null);
		return end;
	}

	private long addPhoneContact(String a_Name, String a_Number) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, a_Name);
		// The returned Uri's last segment is the person id used for phones, renames and deletes.
		long person = ContentUris.parseId(Contacts.People.createPersonInMyContactsGroup(mResolver, values));
		addPhone(person, Contacts.Phones.TYPE_MOBILE, a_Number);
		return person;
	}

	private void addPhone(long a_Person, int a_Type, String a_Number) {
		ContentValues phone = new ContentValues();
		phone.put(Contacts.Phones.TYPE, a_Type);
		phone.put(Contacts.Phones.NUMBER, a_Number);
		// The phone is inserted under the person's phones directory Uri.
		mResolver.insert(Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, a_Person),
				Contacts.People.Phones.CONTENT_DIRECTORY), phone);
	}

	private void rename(long a_Person, String a_Name) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, a_Name);
		mResolver.update(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, a_Person), values, null, null);
	}

	private static boolean logged(String a_Message) {
		// Only log lines under the VoxSyncService tag count, and the message must match exactly.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoxSyncService")) {
			if (item.msg.equals(a_Message)) {
				return true;
			}
		}
		return false;
	}

	private List<String> phoneNames() {
		List<String> names = new ArrayList<String>();
		Cursor cursor = mResolver.query(Contacts.People.CONTENT_URI, new String[] { Contacts.People.NAME }, null, null,
				Contacts.People.NAME + " ASC");
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		return names;
	}

	/** The N values of the server's contacts. */
	private List<String> serverNames() {
		List<String> names = new ArrayList<String>();
		for (String card : mServer.getContacts("syncml").values()) {
			for (String line : card.split("\r\n")) {
				// Both N: and N; lines count. The value after the first colon is kept with
				// trailing semicolons trimmed, so N:Server;Sam;;; gives Server;Sam.
				if (line.startsWith("N:") || line.startsWith("N;")) {
					names.add(line.substring(line.indexOf(':') + 1).replaceAll(";+$", ""));
				}
			}
		}
		return names;
	}
}
