package com.dalvato.phonebook.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.dalvato.event.IRemoteService;
import com.dalvato.event.IRemoteServiceCallback;
import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;
import com.dalvato.widget.ToolbarActivity;

import java.util.ArrayList;

/**
 * Main activity, contains the different tabs.<br />
 * Bind and listen to service core events to initialize tabs and refresh them.
 */
public class MainActivity extends ToolbarActivity {
	private static final String TAG = "MainActivity - ";
	/**
	 * Flag to ignore activity state
	 */
	public final static String EXTRA_IGNORE_STATE = "ignore-state";
	/**
	 * Set in onCreate; hideToolbar, showToolbar and isToolbarVisible dereference it, so they must
	 * only be called after an instance has been created.
	 */
	private static MainActivity mInstance;
	private static boolean mRefreshFavorites = false;
	/**
	 * Set only by the service's onLoaded callback; until then every static service wrapper below
	 * skips the call and returns its default.
	 */
	private static boolean mServiceLoaded = false;
	/**
	 * Event called when the service events have been updated
	 * Caught by each tab
	 */
	public interface ActivityEvent {
		public void onNewMainEvent(int a_Count);
		public void onNewEvent(int a_Count);
		public void onDeletedEvents();
		public void onDeletedContactEvents(boolean a_ReloadEvents);
	}
	/**
	 * Static and shared by every instance and tab; registration is synchronized on the class.
	 */
	private static ArrayList<ActivityEvent> mCallbacks = new ArrayList<MainActivity.ActivityEvent>();

	/**
	 * Used to add a tab event listener
	 * @param a_Event tab event
	 */
	public synchronized static void registerCallback(ActivityEvent a_Event) {
		mCallbacks.add(a_Event);
	}

	/**
	 * Used to remove a tab event listener
	 * @param a_Event tab event
	 */
	public synchronized static void unRegisterCallback(ActivityEvent a_Event) {
		mCallbacks.remove(a_Event);
	}

	public interface SnEvent {
		/**
		 * Event when sn refresh has ended
		 */
		public void onEndRefreshSn();
	}
	private static ArrayList<SnEvent> mSnCallbacks = new ArrayList<MainActivity.SnEvent>();

	/**
	 * Used when Sn is need to be refresh
	 * @param a_Event Client event
	 */
	public synchronized static void registerSnCallback(SnEvent a_Event) {
		mSnCallbacks.add(a_Event);
	}

	/**
	 * Used when Sn is not need to be refresh anymore
	 * @param a_Event Client event
	 */
	public synchronized static void unRegisterSnCallback(SnEvent a_Event) {
		mSnCallbacks.remove(a_Event);
	}

	/**
	 * @return true if favorites changed, one time only
	 */
	public static boolean isFavoriteChanged() {
		// Read-and-clear: the first caller after refreshFavorite gets true, and later callers get
		// false until refreshFavorite is called again.
		boolean ret = mRefreshFavorites;
		mRefreshFavorites = false;
		return ret;
	}

	/**
	 * Set the favorite refresh
	 */
	public static void refreshFavorite() {
		mRefreshFavorites = true;
	}

	/**
	 * Clear all logs
	 * @param a_RemoveSms true if server event too
	 */
	public static void clearLogs(boolean a_RemoveSms) {
		if (mServiceLoaded) {
			try {
				mService.clear(a_RemoveSms);
			} catch (android.os.RemoteException ex) {
				Log.v("PHONEBOOK", TAG+"clearLogs", ex);
			}
		}
	}

	/**
	 * Clear all logs from a list of phones
	 * @param a_Phones list of phones
	 * @param a_RemoveSms true if server event too
	 */
	public static void clearLogs(String[] a_Phones, boolean a_RemoveSms) {
		if (mServiceLoaded) {
			// The remote call takes a List, so the array is copied; a_Phones must not be null, and
			// an empty array sends an empty list.
			ArrayList<String> phones = new ArrayList<String>(a_Phones.length);
			for (int i = 0; i < a_Phones.length; i++)
				phones.add(a_Phones[i]);
			try {
				mService.clearByPhones(phones, a_RemoveSms);
			} catch (android.os.RemoteException ex) {
				Log.v("PHONEBOOK", TAG+"clearLogs", ex);
			}
		}
	}

	/**
	 * Force check birthday
	 * @param a_ContactId contact id
	 */
	public static void refreshBirthday(long a_ContactId) {
		if (mServiceLoaded) {
			try {
				mService.refreshBirthday(a_ContactId);
			} catch (android.os.RemoteException ex) {
				Log.v("PHONEBOOK", TAG+"refreshBirthday", ex);
			}
		}
	}

	/**
	 * Force sn refresh
	 * @param a_All true if all, false only new
	 */
	public static boolean refreshSN(boolean a_All) {
		if (!mServiceLoaded)
			return false;
		try {
			// False covers "not loaded", "remote call failed" and a false result from the service,
			// so callers cannot tell these apart.
			return mService.refreshSN(a_All);
		} catch (android.os.RemoteException ex) {
			Log.v("PHONEBOOK", TAG+"refreshSN", ex);
			return false;
		}
	}

	/**
	 * Check whether a sn refresh is running
	 * @return true if refreshing
	 */
	public static boolean isRefreshingSN() {
		if (!mServiceLoaded)
			return false;
		try {
			return mService.isRefreshingSN();
		} catch (android.os.RemoteException ex) {
			Log.v("PHONEBOOK", TAG+"refreshSN", ex);
			return false;
		}
	}

	/**
	 * Force last sn
	 * @return service result, false if the service is not loaded or failed
	 */
	public static boolean loadLastSn(String a_Key, int a_Provider, String a_SnId) {
		if (!mServiceLoaded)
			return false;
		try {
			return mService.loadLastSn(a_Key, a_Provider, a_SnId);
		} catch (android.os.RemoteException ex) {
			Log.v("PHONEBOOK", TAG+"loadLastSn", ex);
			return false;
		}
	}

	/**
	 * Return top event for contact
	 * @param a_ContactId contact id
	 * @return top event, null if no events
	 */
	public static TEvent getTopEvent(long a_ContactId) {
		if (!mServiceLoaded)
			return null;
		try {
			return mService.getTopEvent(a_ContactId);
		} catch (Exception ex) {
			Log.d("PHONEBOOK", TAG+"getTopEvent", ex);
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		// Starting the service as well as binding keeps it running after unbindService in
		// onDestroy.
		startService(new Intent(IRemoteService.class.getName()).setPackage(getPackageName()));    //Start service
		mBound = bindService(new Intent(IRemoteService.class.getName()).setPackage(getPackageName()),
				mConnection, Context.BIND_AUTO_CREATE);
		Intent i = getIntent();
		String action = i.getAction();
		String type = i.resolveType(this);
		// && binds tighter than ||, so this is either a call button with no type, or a VIEW of the
		// call log content type; both open the call log tab.
		if ((type == null) && (action != null) && action.equals(Intent.ACTION_CALL_BUTTON)
				|| (type != null) && type.equals(CallLog.Calls.CONTENT_TYPE) && (action != null) &&
				action.equals(Intent.ACTION_VIEW)) {
			getTabHost().setCurrentTab(1);    //call log tab
		}
		if ("com.android.contacts.action.FILTER_CONTACTS".equals(action)) {
			setupFilterText(i);
		} else if (isDialIntent(i)) {
			setupDialUri(i);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		ContactTools.clearPhotosCache();
	}

	@Override
	protected void onDestroy() {
		// The binding made in onCreate stays until unbound, even if the connection never
		// completed or the service died.
		if (mBound)    //Unbind if used
			unbindService(mConnection);    //Unbind service
		super.onDestroy();
	}

	private boolean mBound = false;
	private static IRemoteService mService = null;    //Service Stub
	/**
	 * Static, so the connection and mService are shared across activity instances.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IRemoteService.Stub.asInterface(service);    //Service started
			try {
				// The callback must be registered as soon as the binder arrives, or tabs get no
				// events; a failure is only logged.
				mService.registerCallback(mCallback);
			} catch (RemoteException ex) {
				Log.v("PHONEBOOK", TAG+"onServiceConnected", ex);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mServiceLoaded = false;
			mService = null;
		}
	};

	private synchronized static ArrayList<ActivityEvent> getCallbacks() {
		return new ArrayList<ActivityEvent>(mCallbacks);
	}

	private synchronized static ArrayList<SnEvent> getSnCallbacks() {
		return new ArrayList<SnEvent>(mSnCallbacks);
	}

	/**
	 * These methods are called by the remote service on binder threads, not the UI thread, so
	 * listeners run off the UI thread.
	 */
	private static IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		public void onNewMainEvent(int a_Count) {
			for (ActivityEvent event : getCallbacks())
				event.onNewMainEvent(a_Count);
		}

		public void onNewEvent(int a_Count) {
			for (ActivityEvent event : getCallbacks())
				event.onNewEvent(a_Count);
		}

		public void onDeletedEvents() {
			for (ActivityEvent event : getCallbacks())
				event.onDeletedEvents();
		}

		public void onDeletedContactEvents(boolean a_ReloadEvents) {
			for (ActivityEvent event : getCallbacks())
				event.onDeletedContactEvents(a_ReloadEvents);
		}

		public synchronized void onLoaded() {
			// The flag is set before notifying, so listeners that call back into getTopEvent and
			// similar wrappers are not turned away; the zero arguments trigger each tab's initial
			// load.
			mServiceLoaded = true;
			for (ActivityEvent event : getCallbacks()) {
				event.onNewEvent(0);
				event.onNewMainEvent(0);
			}
		}

		public void onEndRefreshSn() {    //Sn refresh ended
			for (SnEvent callback : getSnCallbacks())
				callback.onEndRefreshSn();
		}
	};

	/**
	 * Hide toolbar
	 */
	public static void hideToolbar() {
		mInstance.getTabHost().getTabWidget().setVisibility(View.GONE);
	}

	/**
	 * Show toolbar
	 */
	public static void showToolbar() {
		mInstance.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
	}

	/**
	 * Check if toolbar is visible or not
	 * @return true if visible
	 */
	public static boolean isToolbarVisible() {
		return mInstance.getTabHost().getTabWidget().getVisibility() == View.VISIBLE;
	}
	
	private Uri mDialUri;
	
    /**
     * Returns the URI to dial if an intent has been received to open the
     * dialer with this number. If there is none, then null is returned.
     *
     * NOTE: the Uri returned is single-use only. Subsequent calls to this
     * method for the same Uri will return null.
     */
    public Uri getAndClearDialUri() {
    	// Single use: the stored Uri is cleared, so a second call for the same intent returns
    	// null.
    	Uri uri = mDialUri;
        mDialUri = null;
        return uri;
    }
    /**
     * Saves the dialing number, if any, present in the intent,
     * unless the intent was launched from history.
     *
     * @param intent the intent that contains the dialing number to process
     */
    private void setupDialUri(Intent intent) {
        // An intent relaunched from recent tasks would re-enter an old number, so it is ignored.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }

        mDialUri = intent.getData();
    }
    /**
     * Handles a new intent delivered to the running activity
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        // Must run before setCurrentTab: it gives a call-button intent the call log type that
        // selects tab 1.
        fixIntent(intent);

        // Update the selected tab
        setCurrentTab(intent);
        
        // The filter action is checked first; the dial Uri is only stored for other intents.
        if ("com.android.contacts.action.FILTER_CONTACTS".equals(intent.getAction())) {
        	setupFilterText(intent);
        } else if (isDialIntent(intent)) {
            setupDialUri(intent);
        }
    }
    /**
     * Returns true if the given intent contains a phone number to populate the dialer with
     */
    private boolean isDialIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_DIAL.equals(action)) {
            return true;
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            final Uri data = intent.getData();
            // A VIEW counts as a dial request only with a tel: Uri; other data is ignored.
            if (data != null && "tel".equals(data.getScheme())) {
                return true;
            }
        }
        return false;
    }
    private boolean isSendKeyWhileInCall(Intent intent, boolean callLogActivity) {
        // In-call detection is not supported, always false
        return false;
    }
    /**
     * Sets the current tab based on the intent's request type
     *
     * @param intent Intent that contains information about which tab should be selected
     */
    private void setCurrentTab(Intent intent) {
    	boolean callLogActivity = CallLog.Calls.CONTENT_TYPE.equals(intent.getType());
        if (isSendKeyWhileInCall(intent, callLogActivity)) {
            finish();
            return;
        }

		// Tabs that read this intent during the tab switch see the flag as true; it is reset to
		// false right after.
		intent.putExtra(EXTRA_IGNORE_STATE, true);
		// An intent addressed to this class opens tab 0 or the call log tab 1; any other component
		// name opens tab 2.
		if (intent.getComponent().getClassName().equals(getClass().getName())) {
			if (callLogActivity)
				getTabHost().setCurrentTab(1);
			else
				getTabHost().setCurrentTab(0);
		} else {
			getTabHost().setCurrentTab(2);
		}
		intent.putExtra(EXTRA_IGNORE_STATE, false);
        
    }
    /**
     * Turns a call button intent into a call log view request
     */
    private void fixIntent(Intent intent) {
        if (Intent.ACTION_CALL_BUTTON.equals(intent.getAction())) {
            intent.setDataAndType(CallLog.Calls.CONTENT_URI,
                    CallLog.Calls.CONTENT_TYPE);
            // Marks the intent as coming from the call button after its data has been rewritten.
            intent.putExtra("call_key", true);
            setIntent(intent);
        }
    }
    /**
     * Saves the filter text, if any, present in the intent,
     * unless the intent was launched from history.
     * 
     * @param intent the intent that contains the filter text to process
     */
    private void setupFilterText(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        
        String filterText = intent.getStringExtra(
        		"com.android.contacts.extra.FILTER_TEXT");
        // A missing or empty filter keeps the previous mFilterText.
        if (filterText != null && filterText.length() > 0) {
            mFilterText = filterText;
        }
    }
    private String mFilterText;
}
