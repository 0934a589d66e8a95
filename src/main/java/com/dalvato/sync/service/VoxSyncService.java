/*
 * Runs as a background Android service that clients bind to through an AIDL stub to start, stop
 * and configure contact syncs, with settings kept in the "Settings" preferences. A sync can start
 * from three places: a client's startSync call, a one-shot Timer task, or a contacts
 * ContentObserver whose changes are grouped by a worker thread (run). All three go through
 * launchSync, which checks TSyncUtils, re-reads the app status and asks BSyncLauncher to start.
 * The launcher reports progress through event(), which clears the running state when a sync ends,
 * registers the observer again and passes the event on to every registered callback. onCreate
 * loads the settings, checks for a SIM change and reschedules a sync that was pending when the
 * service was last destroyed.
 */
package com.dalvato.sync.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.sync.engine.CLIENTENUM;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that will run in background.
 */
public class VoxSyncService extends Service implements BSyncLauncher.ISyncLauncherEvent,
		BAppStatus.IUserNotification, Runnable {

	// States:
	private static final int APP_STATUS_DEFAULT = -2;

	/**
	 * Status that checkOnBoot writes to preferences when the SIM serial differs from the stored
	 * one, or when none is stored.
	 */
	private static final int APP_STATUS_RESTRICTED_DEFAULT = 0;

	private static final String APP_STATUS_URL = "http://sync-server.example/dev41/a";

	private static final boolean SIM_SWAP = false;

	/**
	 * Wait per round in run(). launchWithDelay adds a round only for changes that come more than
	 * half of this (15000 ms) after the delay thread started.
	 */
	private static final long SYNC_DELAY_AFTER_NOTIFICATION = 30000;

	private static final String SYNC_SERVER_URL = "http://sync-server.example/dev41/s";

	private static final long SYNC_TIMER_DELAY = 43200000; // 12 hours

	/**
	 * Used by onCreate instead of the 12-hour delay when onDestroy saved a pending timer.
	 */
	private static final long SYNC_TIMER_DELAY_AFTER_BOOT = 3600000; // 1 hour

	private static final boolean SYNC_WHILE_ROAMING = true;

	public static final boolean SYNC_WHILE_WIFI = true;

	/**
	 * Persisted under "AppStatus". APP_STATUS_DEFAULT marks first use, and the value 2 makes
	 * launchWithDelay ignore contact changes.
	 */
	private int _appStatus;

	private boolean _autoSync;

	/**
	 * Set when a manual launch succeeds while the delay thread is waiting, so run() leaves its
	 * loop and skips its own launch.
	 */
	private volatile boolean _cancelSyncAuto;

	private ChangeObserver _contactObserver;

	/**
	 * Rounds of waiting left for the delay thread. Increments and decrements hold _delayLock.
	 */
	private volatile int _cptSyncAuto;

	private final Object _delayLock = new Object();

	private boolean _firstUse;

	private BAppStatus _getAppStatus;

	// google sync
	private boolean _googleSync;

	private String _groupId;

	/**
	 * Time the current delay thread started, or 0 when no thread is waiting.
	 */
	private long _lastSyncAuto;

	private NotificationManager _nM;

	/**
	 * SIM serial found at creation when it differs from the stored one, otherwise null.
	 * resetSimSwapped stores it.
	 */
	private String _newSim;

	/**
	 * Keeps register and unregister calls on the resolver paired.
	 */
	private boolean _registeredContactObserver;

	private boolean _simSwap;

	/**
	 * True when the timer came from a saved pending time. A completed sync then clears the saved
	 * "Timer" value.
	 */
	private boolean _syncBoot;

	/**
	 * Set when launchWithDelay starts the delay thread, and cleared by event() when a sync ends or
	 * is suspended.
	 */
	private volatile boolean _syncDelay;

	private BSyncLauncher _syncLauncher;

	/**
	 * True from a successful launcher start until event() reports end or suspension.
	 */
	private boolean _syncStarted;

	private Thread _syncThread;

	private Timer _syncTimer;

	/**
	 * Its scheduled execution time is what onDestroy saves under "Timer".
	 */
	private SyncTimer _syncTimerTask;

	/**
	 * Callbacks registered by clients to receive sync events
	 */
	private final RemoteCallbackList<IRemoteSyncServiceCallback> _callbacks = new RemoteCallbackList<IRemoteSyncServiceCallback>();

	/**
	 * The IRemoteInterface is defined through IDL
	 */
	private final IRemoteSyncService.Stub mBinder = new IRemoteSyncService.Stub() {

		/**
		 * This is called by Activitys in order to add a new callback object
		 * @param cb the callback interface
		 */
		public void registerCallback(IRemoteSyncServiceCallback cb) {
			// Null callbacks are ignored. RemoteCallbackList drops clients whose process has died.
			if (cb != null) {
				_callbacks.register(cb);
			}
		}

		/**
		 * Remove the given callback interface
		 * @param cb the callback interface
		 */
		public void unregisterCallback(IRemoteSyncServiceCallback cb) {
			if (cb != null) {
				_callbacks.unregister(cb);
			}
		}

		public void startSync() {
			// This check is not atomic. launchSync checks _syncStarted again while holding the
			// service lock.
			if (_syncStarted) {
				Log.v("VoxSyncService", "sync already started");
			} else {
				// Runs on a new thread so the binder call returns without waiting for launchSync's
				// status check and start.
				Thread t = new Thread() {
					public void run() {
						Log.v("VoxSyncService", "startSync");
						boolean result = launchSync(false);
						if (result) {
							showNotification(getText(R.string.service_sync_started));
						}
						Log.v("VoxSyncService", "startSync = " + result);
					}
				};
				t.start();
			}
		}

		public void stopSync() {
			Log.v("VoxSyncService", "stopSync");
			// Aborts a status check in progress. The launcher is only stopped while a sync is
			// running.
			if (_getAppStatus != null) {
				_getAppStatus.abort();
			}
			if (_syncLauncher != null && _syncStarted) {
				_syncLauncher.stopSync();
			}
		}

		public void showIcon() {
			Log.v("VoxSyncService", "showIcon");
			if (_syncStarted) {
				showNotification(getText(R.string.service_sync_started));
			}
		}

		public boolean isSyncing() {
			Log.v("VoxSyncService", "isSyncing = " + _syncStarted);
			return _syncStarted;
		}

		public boolean isSimSwapped() {
			Log.v("VoxSyncService", "isSimSwapped = " + _simSwap);
			return _simSwap;
		}

		public void resetSimSwapped() {
			Log.v("VoxSyncService", "resetSimSwapped");
			_simSwap = false;
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			SharedPreferences.Editor editor = settings.edit();
			// Storing the new serial makes the next checkOnBoot treat this SIM as known.
			editor.putString("Sim", _newSim);
			editor.commit();
		}

		public boolean isAutoSync() {
			Log.v("VoxSyncService", "isAutoSync");
			return _autoSync;
		}

		public int getAppStatus() {
			int nAppStatus;
			if (_getAppStatus != null) {
				Log.v("VoxSyncService", "already checking appStatus");
				// -1 tells the caller a status check is already running, the same value
				// readAppStatus returns in that case.
				nAppStatus = -1;
			} else {
				nAppStatus = readAppStatus();
			}
			return nAppStatus;
		}

		public void resetStatus() {
			Log.v("VoxSyncService", "resetStatus");
			// Returns the service to its first-use state. It clears the launcher's data, deletes
			// all stored accounts and writes the defaults. The empty "Sim" makes the next
			// checkOnBoot treat the current SIM as swapped.
			_appStatus = APP_STATUS_DEFAULT;
			_firstUse = true;
			_autoSync = false;
			_googleSync = false;
			_groupId = "";
			if (_syncLauncher != null) {
				_syncLauncher.clean();
			}
			TVoxSyncAccount.deleteAll(getApplicationContext());

			SharedPreferences settings = getSharedPreferences("Settings", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("AppStatus", _appStatus);
			editor.putBoolean("AutoSync", _autoSync);
			editor.putString("GroupId", _groupId);
			editor.putBoolean("GoogleSync", _googleSync);
			editor.putString("Sim", "");
			editor.commit();
		}

		public void enableAutoSync(boolean autoSync) {
			Log.v("VoxSyncService", "enableAutoSync = " + autoSync);
			_autoSync = autoSync;
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("AutoSync", _autoSync);
			editor.commit();
			// Only registers when auto sync is on. Turning it off leaves the observer registered,
			// and onChange then skips the sync.
			registerContentObserver();
		}

		public boolean isGoogleSync() {
			return _googleSync;
		}

		public void setGoogleSync(boolean googleSync) {
			_googleSync = googleSync;
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("GoogleSync", _googleSync);
			editor.commit();
		}

		public boolean isFirstUse() {
			Log.v("VoxSyncService", "isFirstUse = " + _firstUse);
			return _firstUse;
		}

		public void resetFirstUse() {
			Log.v("VoxSyncService", "resetFirstUse");
			// Not persisted. onCreate sets _firstUse again from the stored status.
			_firstUse = false;
		}

		public String getGroupId() {
			return _groupId;
		}

		public void setGroupId(String groupId) {
			_groupId = groupId;
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GroupId", _groupId);
			editor.commit();
		}
	};

	@Override
	public void onCreate() {
		_nM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Must exist before checkOnBoot, which calls removeMapping on it.
		_syncLauncher = new BSyncLauncher(this, this);
		_contactObserver = new ChangeObserver();

		SharedPreferences settings = getSharedPreferences("Settings", 0);
		_appStatus = settings.getInt("AppStatus", APP_STATUS_DEFAULT);
		_autoSync = settings.getBoolean("AutoSync", false);
		_googleSync = settings.getBoolean("GoogleSync", false);
		_groupId = settings.getString("GroupId", "allContacts");

		// Runs after the settings are read so its overrides of _appStatus and _autoSync take
		// effect.
		checkOnBoot(settings);

		if (_autoSync) {
			registerContentObserver();

			// A positive value is the scheduled time saved by onDestroy. The sync is rescheduled
			// one hour out rather than at that time.
			long when = settings.getLong("Timer", 0);
			if (_syncTimer == null && when > 0) {
				// a sync was pending before the service stopped, reschedule it
				createTimer(SYNC_TIMER_DELAY_AFTER_BOOT);
				_syncBoot = true;
			}
		} else {
			// Without auto sync, any saved pending time is discarded.
			saveTimer(0);
		}

		if (_appStatus == APP_STATUS_DEFAULT) {
			_firstUse = true;
			Log.v("VoxSyncService", "onCreate, first use");
		}

		Log.v("VoxSyncService", "onCreate, appStatus = " + _appStatus);
	}

	@Override
	public void onLowMemory() {
		Log.v("VoxSyncService", "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (_syncTimer != null) {
			if (_syncTimerTask != null) {
				// Saved so the next onCreate can reschedule the pending sync.
				saveTimer(_syncTimerTask.scheduledExecutionTime());
				_syncTimerTask.cancel();
			}
			_syncTimer.cancel();
			_syncTimerTask = null;
			_syncTimer = null;
		}

		unregisterContentObserver();
		_nM.cancel(R.string.service_sync_started);
		_callbacks.kill();
		Log.v("VoxSyncService", "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binds only when the intent action equals the AIDL interface's class name. Other actions
		// get null, so the bind fails.
		return IRemoteSyncService.class.getName().equals(intent.getAction()) ? mBinder
				: null;
	}

	/**
	 * A value of 0 means no sync is pending.
	 */
	private void saveTimer(long when) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("Timer", when);
		editor.commit();
	}

	/**
	 * The argument is a delay in milliseconds. Each call starts a new Timer thread with a one-shot
	 * SyncTimer.
	 */
	private void createTimer(long when) {
		Log.v("VoxSyncService", "schedule a sync in " + when + " ms");

		_syncTimer = new Timer();
		_syncTimerTask = new SyncTimer();
		_syncTimer.schedule(_syncTimerTask, when);
	}

	/**
	 * @see com.dalvato.sync.service.BSyncLauncher.ISyncLauncherEvent#event(int, int,
	 *      String)
	 */
	public synchronized void event(int a_nSyncState, int a_nDbId,
			String a_sParam) {
		// Every beginBroadcast must be paired with the finishBroadcast at the end. The method is
		// synchronized because broadcasts cannot be nested, and this also serializes it with
		// launchSync.
		final int N = _callbacks.beginBroadcast();
		Log.v("VoxSyncService", "event(" + a_nSyncState + ", " + a_nDbId + ", "
				+ a_sParam + ")");

		// states 7 and 8 mark the end of a sync
		if (a_nSyncState == CLIENTENUM.SyncState.SUSPENDED
				|| a_nSyncState == CLIENTENUM.SyncState.END) {
			_syncStarted = false;
			_syncDelay = false;
			hideNotification();

			// Only an END reported with db id 0 cancels the timer, and a suspension keeps it. If
			// the timer came from the boot reschedule, the saved time is cleared as well.
			if (a_nSyncState == CLIENTENUM.SyncState.END && a_nDbId == 0
					&& _syncTimer != null) {
				_syncTimer.cancel();
				_syncTimer = null;

				if (_syncBoot) {
					_syncBoot = false;
					saveTimer(0);
				}
			}

			// launchSync removed the observer when the sync started, so contact writes made during
			// the sync do not start launchWithDelay.
			registerContentObserver();
		}

		for (int i = 0; i < N; i++) {
			try {
				_callbacks.getBroadcastItem(i)
						.event(a_nSyncState, a_nDbId, a_sParam);
			} catch (RemoteException e) {
				Log.e("VoxSyncService", "event", e);
			}
		}
		_callbacks.finishBroadcast();
	}

	/**
	 * @see com.dalvato.sync.service.BAppStatus.IUserNotification#showNotification(java.lang.CharSequence)
	 */
	public void showNotification(CharSequence text) {
		Notification notification = new Notification(
				R.drawable.icon_status_bar, text, System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this,
				getText(R.string.service_sync_label), text, contentIntent);

		// Uses the string resource id as the notification id, the same id that hideNotification
		// and onDestroy cancel, so at most one icon is shown.
		_nM.notify(R.string.service_sync_started, notification);
	}

	public void hideNotification() {
		_nM.cancel(R.string.service_sync_started);
	}

	private synchronized boolean launchSync(boolean a_AutoSync) {
		Log.v("VoxSyncService", "launchSync");
		// Returns true when a sync was already running, and callers then show the notification
		// again.
		if (_syncLauncher != null && !_syncStarted) {
			if (TSyncUtils.canLaunchSync(this, true)) {
				int nAppStatus = readAppStatus();
				// A status of 2 or a failed or busy check (negative) blocks the sync.
				if (nAppStatus == 2 || nAppStatus < 0) {
					return false;
				}

				if (_syncLauncher.startSync(_groupId)) {
					unregisterContentObserver();
					_syncStarted = true;
					if (!a_AutoSync && _syncDelay) {
						// A manual start cancels the waiting delay thread's own launch.
						_cancelSyncAuto = true;
					}
				}
			} else {
				// When TSyncUtils refuses, a scheduled sync is pushed to 12 hours from now.
				if (_syncTimer != null) {
					_syncTimer.cancel();
					createTimer(SYNC_TIMER_DELAY);
				}
			}
		}

		return _syncStarted;
	}

	private void launchWithDelay() {
		// Uses the cached status without checking it again.
		if (_appStatus != 2 && !_syncStarted) {
			_cancelSyncAuto = false;

			if (_syncDelay) {
				long now = System.currentTimeMillis();
				// Example: the thread starts at t=0. A change at 10 s only logs, but a change at
				// 20 s adds a round, so the thread waits 30 s twice and the sync launches at about
				// 60 s.
				if (now - _lastSyncAuto > SYNC_DELAY_AFTER_NOTIFICATION / 2) {
					synchronized (_delayLock) {
						_cptSyncAuto++;
					}
					Log.v("VoxSyncService", "launchWithDelay, add a delay");
				} else {
					Log.v("VoxSyncService",
							"launchWithDelay, we wait for a sync");
				}
			} else {
				_lastSyncAuto = System.currentTimeMillis();
				_cptSyncAuto = 1;
				_syncDelay = true;
				// The service itself is the Runnable, so run() is the delay loop.
				_syncThread = new Thread(this);
				_syncThread.start();
			}
		} else {
			if (_syncStarted) {
				Log
						.v("VoxSyncService",
								"launchWithDelay, sync alreday started, we do nothing");
			} else {
				Log
						.v("VoxSyncService",
								"launchWithDelay, appStatus is equal to 2, we do nothing");
			}
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		Log.v("VoxSyncService",
				"launchWithDelay.run, we wait for a sync, cptSyncAuto = "
						+ _cptSyncAuto);
		// The cancel flag is only seen between sleeps, and an interrupted sleep still counts as
		// one round.
		while (!_cancelSyncAuto && _cptSyncAuto > 0) {
			try {
				Thread.sleep(SYNC_DELAY_AFTER_NOTIFICATION);
			} catch (Exception e) {
			}
			synchronized (_delayLock) {
				_cptSyncAuto--;
			}
			Log.v("VoxSyncService", "launchWithDelay.run, cptSyncAuto = "
					+ _cptSyncAuto);
		}

		if (!_cancelSyncAuto) {
			if (launchSync(true)) {
				showNotification(getText(R.string.service_sync_started));
			}
		}
		// Resets the counter state for the next delay thread.
		_cancelSyncAuto = false;
		_cptSyncAuto = 0;
		_lastSyncAuto = 0;
		_syncThread = null;
	}

	private void checkOnBoot(SharedPreferences a_Settings) {
		String oldSim = a_Settings.getString("Sim", "");

		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null serial (no SIM, or not readable) leaves the stored settings unchanged.
		_newSim = telMan.getSimSerialNumber();

		Log.v("VoxSyncService", "oldSim = " + oldSim);
		Log.v("VoxSyncService", "newSim = " + _newSim);
		// An empty stored serial also counts as a swap, so the first start with a SIM resets the
		// status and auto sync.
		if (_newSim != null
				&& (oldSim.length() == 0 || !oldSim.equals(_newSim))) {
			SharedPreferences.Editor editor = a_Settings.edit();
			editor.putInt("AppStatus", APP_STATUS_RESTRICTED_DEFAULT);
			editor.putBoolean("AutoSync", false);
			editor.commit();

			// Keeps APP_STATUS_DEFAULT so onCreate still detects first use.
			if (_appStatus != APP_STATUS_DEFAULT) {
				_appStatus = 0;
			}
			_autoSync = false;
			_simSwap = true;

			_syncLauncher.removeMapping();
		} else {
			_newSim = null;
		}

		// Creates the default account when none is stored.
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(this);
		if (null == account) {
			account = new TVoxSyncAccount("syncml", "syncml", SYNC_SERVER_URL,
					APP_STATUS_URL, "./Address", SYNC_WHILE_ROAMING,
					SYNC_WHILE_WIFI);
			Log.v("VoxSyncService", "create account");
			account.create(this);
		}
	}

	/**
	 * Reads the application status and stores it when it has changed.
	 * 
	 * @return the status read, or -1 if a check is already running
	 */
	private int readAppStatus() {
		Log.v("VoxSyncService", "checkAppStatus");
		int nStatus;

		// _getAppStatus also serves as the in-progress flag. It is set while the blocking check
		// runs, and stopSync aborts it.
		if (_getAppStatus != null) {
			Log.v("VoxSyncService", "/checkAppStatus");
			nStatus = -1;
		} else {
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			_getAppStatus = new BAppStatus(this, this);

			nStatus = _getAppStatus.getAppStatus();
			// Negative results leave the stored status alone. A new status of 0 or 2 also turns
			// auto sync off, and both values are saved together.
			if (nStatus > -1 && nStatus != _appStatus) {
				_appStatus = nStatus;
				switch (_appStatus) {
				case 0:
				case 2:
					_autoSync = false;
					break;
				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("AppStatus", _appStatus);
				editor.putBoolean("AutoSync", _autoSync);
				editor.commit();
			} else {
				Log.v("VoxSyncService", "appStatus = " + _appStatus
						+ " haven't changed");
			}

			_getAppStatus = null;
			Log.v("VoxSyncService", "/checkAppStatus");
		}

		return nStatus;
	}

	private void registerContentObserver() {
		if (!_registeredContactObserver && _autoSync) {
			getContentResolver().registerContentObserver(
					Contacts.CONTENT_URI, true, _contactObserver);
			_registeredContactObserver = true;
		}
	}

	private void unregisterContentObserver() {
		if (_registeredContactObserver) {
			getContentResolver().unregisterContentObserver(_contactObserver);
			_registeredContactObserver = false;
		}
	}

	private class ChangeObserver extends ContentObserver {

		public ChangeObserver() {
			// The Handler binds to the creating thread's looper, here the thread running onCreate,
			// so onChange runs there.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.v("BMainA.ChangeObserver", "onChange =" + selfChange);

			// Skips the sync when TSyncUtils reports that contact sync with Google is checked.
			if (_autoSync
					&& !TSyncUtils.isContactGoogleSyncChecked(getContentResolver())) {
				Log.v("BMainA.ChangeObserver", "launchWithDelay");
				launchWithDelay();
			} else if (!_autoSync) {
				Log.v("BMainA.ChangeObserver",
						"we skip the sync because autoSync is desactived");
			} else {
				Log
						.v("BMainA.ChangeObserver",
								"we skip the sync because contact google sync is checked");
			}
		}
	}

	/**
	 * Runs on the Timer's own thread, once per createTimer call.
	 */
	private class SyncTimer extends TimerTask {

		@Override
		public void run() {
			if (launchSync(false)) {
				showNotification(getText(R.string.service_sync_started));
			}
		}
	}
}
