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
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sync service as the platform starts and binds it, syncing the contacts stand-in with the
 * SyncML server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoxSyncServiceTest {
	private static final String SERVER_CARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:%s;%s\r\nTEL;CELL:%s\r\nEND:VCARD\r\n";

	private Application mContext;
	private ContentResolver mResolver;
	private SyncMLServer mServer;
	private IRemoteSyncService mService;
	private ServiceConnection mConnection;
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
		System.setProperty("robolectric.bindRealServices", "true");
		new BootObserver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
		bind();
	}

	@After
	public void tearDown() {
		mContext.unbindService(mConnection);
		System.clearProperty("robolectric.bindRealServices");
		mServer.stop();
	}

	@Test
	public void firstSyncIsSlowAndBringsEachSideTheOtherSideContacts() throws Exception {
		addPhoneContact("Ann Phone", "5550101");
		mServer.addContact("syncml", String.format(SERVER_CARD, "Server", "Sam", "5550202"));

		ShadowLog.stream = System.out; System.setProperty("syncml.debug", "true");
		assertEquals(0, sync());
		System.out.println("SERVER " + mServer.getContacts("syncml") + " PHONE " + phoneNames());

		assertTrue(serverNames().contains("Phone;Ann"));
		assertEquals(List.of("Ann Phone", "Sam Server"), phoneNames());
		assertEquals(201, TVoxSyncHistory.getDefaultWithDatabases(mContext).Databases[0].SyncMode);
	}

	private void bind() throws Exception {
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IRemoteSyncService.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		mService = null;
		mContext.bindService(new Intent(IRemoteSyncService.class.getName()).setPackage(mContext.getPackageName()),
				mConnection, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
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
		int[] end = mEnds.poll(60, TimeUnit.SECONDS);
		assertTrue("no end of sync", end != null);
		return end;
	}

	private long addPhoneContact(String a_Name, String a_Number) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, a_Name);
		Uri person = Contacts.People.createPersonInMyContactsGroup(mResolver, values);
		ContentValues phone = new ContentValues();
		phone.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		phone.put(Contacts.Phones.NUMBER, a_Number);
		mResolver.insert(Uri.withAppendedPath(person, Contacts.People.Phones.CONTENT_DIRECTORY), phone);
		return ContentUris.parseId(person);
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
	private Collection<String> serverNames() {
		List<String> names = new ArrayList<String>();
		for (String card : mServer.getContacts("syncml").values()) {
			for (String line : card.split("\r\n")) {
				if (line.startsWith("N")) {
					names.add(line.substring(line.indexOf(':') + 1).replaceAll(";+$", ""));
				}
			}
		}
		return names;
	}
}
