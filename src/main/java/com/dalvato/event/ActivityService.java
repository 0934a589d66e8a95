/*
 * Runs an Android bound service that opens an EventsManager on a low-priority background thread
 * and passes the manager's notifications on to remote clients. A client binds with an intent whose
 * action is the IRemoteService class name and gets mBinder. Through it the client registers
 * callbacks, reads the top event or refresh state, and asks for refreshes and clears, which run on
 * new threads. Each EventsManager.Events method sends its notification to every registered
 * callback. mLoaded lets a client that registers late hear about the load at once, and
 * mRefreshSNRunning keeps refreshSN to one run at a time.
 */
package com.dalvato.event;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class ActivityService extends Service implements EventsManager.Events {

	private final static String TAG = "ActivityService - ";

	/**
	 * RemoteCallbackList drops a callback whose process dies, and its broadcasts need strict
	 * beginBroadcast/finishBroadcast pairs.
	 */
	private final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();

	private EventsManager mEventsManager;
	/**
	 * Holds the argument for the current refreshSN run; it is written before that run's thread
	 * starts and read inside it.
	 */
	private boolean mAll;
	/**
	 * Volatile because the loader thread writes it and binder threads read it in registerCallback.
	 */
	private volatile boolean mLoaded;
	/**
	 * Set in refreshSN and cleared by its worker thread, so it is volatile for visibility across
	 * threads.
	 */
	private volatile boolean mRefreshSNRunning;

	@Override
	public void onCreate() {
		mEventsManager = new EventsManager(this, this);
		// open runs off the thread that calls onCreate. mLoaded is set before the broadcast, so a
		// client that registers around then is told either by that broadcast or by
		// registerCallback.
		Thread lThread = new Thread() {
			@Override
			public void run() {
				mEventsManager.open();
				mLoaded = true;
				onLoaded();
			}
		};
		lThread.setPriority(Thread.MIN_PRIORITY);
		lThread.start();
	}

	@Override
	public void onDestroy() {
		mEventsManager.close();
		// kill unregisters every callback and makes later register calls fail.
		mCallbacks.kill();
	}

	@Override
	public IBinder onBind(Intent intent) {
		//Return corresponding Interface 
		if (IRemoteService.class.getName().equals(intent.getAction())) {
			return mBinder;
		}
		return null;
	}

	public synchronized void onLoaded() {
		// beginBroadcast takes a snapshot of the callbacks and returns their count; items must be
		// read by index before finishBroadcast.
		final int lCallbackCount = mCallbacks.beginBroadcast();
		for (int i = 0; i < lCallbackCount; ++i) {
			// A RemoteException from one client is logged and the loop goes on to the rest.
			try {
				mCallbacks.getBroadcastItem(i).onLoaded();
			} catch (RemoteException lException) {
				Log.e("PHONEBOOK-SERVICE", TAG + "onNewMainEvent", lException);
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Synchronized, like every broadcast here, so no two overlap, since RemoteCallbackList does not
	 * allow nested broadcasts.
	 */
	public synchronized void onNewMainEvent(final int a_nCount) {
		final int lCallbackCount = mCallbacks.beginBroadcast();
		for (int i = 0; i < lCallbackCount; ++i) {
			try {
				mCallbacks.getBroadcastItem(i).onNewMainEvent(a_nCount);
			} catch (RemoteException lException) {
				Log.e("PHONEBOOK-SERVICE", TAG + "onNewMainEvent", lException);
			}
		}
		mCallbacks.finishBroadcast();
	}

	public synchronized void onNewEvent(final int a_nCount) {
		final int lCallbackCount = mCallbacks.beginBroadcast();
		for (int i = 0; i < lCallbackCount; ++i) {
			try {
				mCallbacks.getBroadcastItem(i).onNewEvent(a_nCount);
			} catch (RemoteException lException) {
				Log.e("PHONEBOOK-SERVICE", TAG + "onNewEvent", lException);
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public synchronized void onDeletedEvents() {
		final int lCallbackCount = mCallbacks.beginBroadcast();
		for (int i = 0; i < lCallbackCount; ++i) {
			try {
				mCallbacks.getBroadcastItem(i).onDeletedEvents();
			} catch (RemoteException lException) {
				Log.e("PHONEBOOK-SERVICE", TAG + "onNewMainEvent", lException);
			}
		}
		
		mCallbacks.finishBroadcast();
	}

	@Override
	public synchronized void onDeletedContactEvents(boolean a_ReloadEvents) {
		final int lCallbackCount = mCallbacks.beginBroadcast();
		for (int i = 0; i < lCallbackCount; ++i) {
			try {
				mCallbacks.getBroadcastItem(i)
						.onDeletedContactEvents(a_ReloadEvents);
			} catch (RemoteException lException) {
				Log.e("PHONEBOOK-SERVICE", TAG + "onNewMainEvent", lException);
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Called by the refreshSN worker thread once its run has finished.
	 */
	public synchronized void onEndRefreshSn() {
		final int lCallbackCount = mCallbacks.beginBroadcast();
		for (int i = 0; i < lCallbackCount; ++i) {
			try {
				mCallbacks.getBroadcastItem(i).onEndRefreshSn();
			} catch (RemoteException lException) {
				Log.e("PHONEBOOK-SERVICE", TAG + "onEndRefreshSn", lException);
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * The IRemoteInterface is defined through IDL
	 */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		/**
		 * Register the callback to be notified
		 */
		public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
			// A null callback is ignored. A RemoteException from the direct onLoaded call leaves
			// registerCallback instead of being logged.
			if (cb != null)
				mCallbacks.register(cb);
			// A client that registers once the service is loaded is told at once.
			if (cb != null && mLoaded)
				cb.onLoaded();
		}

		/**
		 * Unregister the callback
		 */
		public void unregisterCallback(IRemoteServiceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}

		@Override
		public void refresh() {
		}

		// Synchronized on the stub, so two calls at once cannot both see the flags clear. While a
		// run is active, or the manager reports one, the call returns false and starts nothing.
		public synchronized boolean refreshSN(boolean a_All) {
			boolean lCan = false;
			if (!mRefreshSNRunning && !isRefreshingSN()) {
				mRefreshSNRunning = true;
				mAll = a_All;
				Thread lThread = new Thread() {
					@Override
					public void run() {
						mEventsManager.refreshSN(mAll);
						// Cleared before the end broadcast, so a client that reacts to it can
						// start a new refresh at once.
						mRefreshSNRunning = false;
						onEndRefreshSn();
					}
				};
				lThread.setPriority(Thread.MIN_PRIORITY);
				lThread.start();
				lCan = true;
			}
			return lCan;
		}

		public boolean isRefreshingSN() {
			return mEventsManager.isRefreshingSN();
		}

		@Override
		public boolean loadLastSn(String auth, int providerId, String uid) {
			return mEventsManager.loadLastSn(auth, providerId, uid);
		}

		/**
		 * Clear an event list
		 */
		public void clear(boolean a_Sms) {
			// onDeletedEvents is broadcast only after clear returns, on the same worker thread.
			final boolean lSms = a_Sms;
			Thread lThread = new Thread() {
				@Override
				public void run() {
					mEventsManager.clear(lSms);
					onDeletedEvents();
				}
			};
			lThread.start();
		}

		/**
		 * Clear an event list
		 */
		public void clearByPhones(final List<String> a_Phones, boolean a_Sms) {
			final boolean lSms = a_Sms;
			Thread lThread = new Thread() {
				@Override
				public void run() {
					// The value clear returns becomes the reload flag sent to every client.
					onDeletedContactEvents(mEventsManager.clear(a_Phones, lSms));
				}
			};
			lThread.start();
		}

		public TEvent getTopEvent(long a_ContactId) {
			// Returns null if called before onCreate has built the manager.
			if (mEventsManager == null) {
				return null;
			}
			return mEventsManager.getTopEvent(a_ContactId);
		}

		@Override
		public void refreshBirthday(final long a_ContactId) {
			// No callback is sent when this refresh finishes.
			Thread lThread = new Thread() {
				@Override
				public void run() {
					mEventsManager.refreshBirthday(a_ContactId);
				}
			};
			lThread.setPriority(Thread.MIN_PRIORITY);
			lThread.start();
		}

	};
}
