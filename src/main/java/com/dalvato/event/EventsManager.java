/*
 * Collects call, SMS and birthday activity into counted events, stores them through the PhoneBooks
 * event provider, and tells an Events listener how many arrived. open() loads the last refresh
 * times from shared preferences and imports everything newer. It then registers call-log and SMS
 * content observers and a daily birthday timer, and close() undoes those registrations. Imported
 * rows are first merged per day and per contact id (or per phone number when the contact is
 * unknown) in pending maps that saveEvents writes out and empties. Main events such as missed
 * calls, unread SMS and near birthdays stay per contact in mTreeEvents for getTopEvent. The import
 * steps in open(), the observers and the daily timer hold mLock while they touch these maps, and
 * the birthday notification list has its own lock.
 */
package com.dalvato.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Contacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.ActionContactActivity;
import com.dalvato.phonebook.ui.ContactListActivity;
import com.dalvato.phonebook.ui.phoneBook;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.provider.PhoneBooksProvider;
import com.dalvato.tools.ContactTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.SmsTools;
import com.dalvato.tools.TDbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered for ACTION_CLEAR_BIRTHDAY in the constructor, so dismissing the birthday notification
 * reaches onReceive; it is also passed to SocialNetWorkEngine as its SaveEvents.
 */
public class EventsManager extends BroadcastReceiver implements SaveEvents {
	private static final String TAG = "EventsManager - ";
	/**
	 * Existing event rows are looked up with these columns; the stored count sits at
	 * EVENTS_COUNT_COLUMN_INDEX and is added to when a pending event merges into an existing row.
	 */
	private static final String[] EVENTS_PROJECTION = { android.provider.BaseColumns._ID, "__count", };
	private static final int EVENTS_COUNT_COLUMN_INDEX = 1;
	/**
	 * Each index constant below must match the position of its column in this array, because
	 * cursors are read by index.
	 */
	private static final String[] CALL_LOGS_PROJECTION = { android.provider.BaseColumns._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE };
	private static final int DATE_COLUMN_INDEX = 1;
	private static final int NUMBER_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	/**
	 * Contact extension rows named BIRTHDAY: value holds the date text passed to DateTools, and
	 * person holds the contact id.
	 */
	private static final String[] BIRTHDAY_PROJECTION = { "_id", "value", "person", };
	private static final int BIRTHDAY_VALUE_COLUMN_INDEX = 1;
	private static final int BIRTHDAY_PERSON_COLUMN_INDEX = 2;
	private static final String[] CHECK_CALL_LOGS_PROJECTION = { android.provider.BaseColumns._ID, CallLog.Calls.NUMBER, };
	private static final int CHECK_NUMBER_COLUMN_INDEX = 1;
	private static final String PREFS_NAME = "Settings";
	/**
	 * Debounce unit for content changes: each pending count sleeps this long, and a change extends
	 * the wait only when more than half of it has passed since the wait began.
	 */
	private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5000;
	/**
	 * Main events per contact, keyed by LastSubType; only putMainEvent fills it and getTopEvent
	 * reads it, while saveEvents leaves it untouched.
	 */
	private HashMap<Long/*ContactId*/, HashMap<Integer/*Event.SERVER_TYPE_XXX*/, TEvent>> mTreeEvents;
	/**
	 * Pending imported events with a known contact, keyed by day, then contact id, then Type;
	 * saveEvents empties it.
	 */
	private HashMap<Long/*Day*/, HashMap<Long/*ContactId*/, HashMap<Integer/*Event.SERVER_TYPE_XXX*/, TEvent>>> mTreeContactId;
	/**
	 * Same as mTreeContactId for events whose ContactId is -1, keyed by the raw phone number
	 * instead.
	 */
	private HashMap<Long/*Day*/, HashMap<String/*PhoneNumber*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>>> mTreePhoneNumber;
	/**
	 * Holds each pending TEvent once, in insertion order, and shares the objects of the two maps
	 * above, so a count merged there is what saveEvents writes.
	 */
	private ArrayList<TEvent> mList;
	private Context mContext;
	private SocialNetWorkEngine mSNClient;
	private Events mEvents;
	/**
	 * Refresh cut-offs in epoch milliseconds: only rows dated after them are imported, and they
	 * persist in the Settings preferences so a restart does not import the same rows again.
	 */
	private long mLastInboxRefreshDate;
	private long mLastSentRefreshDate;
	private long mLastCallRefreshDate;
	/**
	 * Guards the event maps and the import and save sequences; mLockBirthday guards only
	 * mBirthdaysList.
	 */
	private Object mLock = new Object();
	private Object mLockBirthday = new Object();
	private DailyTimer mDailyTimerTask;
	private Timer mDailyTimer;
	private NotificationManager mNotificationManager;
	public static final String ACTION_CLEAR_BIRTHDAY = "com.fac.phonebook.birthdays";
	/**
	 * Counts of main and ordinary events put since the last commit(); commit reports and resets
	 * them, and observer refreshes subtract what they report themselves.
	 */
	private int mMainEventCount;
	private int mEventCount;
	/**
	 * Contact ids already shown in the current birthday notification; cleared when that
	 * notification is dismissed.
	 */
	private ArrayList<Long> mBirthdaysList;
	private ChangeObserver mCallObserver;
	private ChangeObserver mSmsObserver;

	/**
	 * Debounces bursts of call-log or SMS changes: the first change starts a low-priority thread
	 * that waits, later changes may extend the wait, and the thread then rescans only the data
	 * type it was built for.
	 */
	private class ChangeObserver extends ContentObserver implements Runnable {
		private boolean mWaiting;
		private int mDataType;
		private int mCptEvent;
		private boolean mCancelEvent;
		private long mLastEvent;
		private Thread mThread;
		
		public ChangeObserver(int a_DataType) {
			// new Handler() uses the constructing thread's Looper, so onChange runs on that thread
			// and it must have a Looper.
			super(new Handler());
			this.mDataType = a_DataType;
		}
		

		
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK-SERVICE", TAG+"onChange, type =" + mDataType);
			launchWithDelay();
		}
		
		/**
		 * Worked case: a change at 0 ms starts the thread with one pending wait; a change at 1000
		 * ms is within 2500 ms of the start and only logs; one at 3000 ms raises the count to 2,
		 * so the thread sleeps until 5000 ms, then again until 10000 ms before it rescans.
		 */
		private void launchWithDelay() {
			// Any new change clears a cancel request, so the pending wait still ends in a rescan.
			mCancelEvent = false;
			if (mWaiting == false) {
				//Start a new waiting
				mLastEvent = System.currentTimeMillis();
				mCptEvent = 1;
				mWaiting = true;
				mThread = new Thread(this);
				mThread.setPriority(Thread.MIN_PRIORITY);
				mThread.start();
			} else {
				long now = System.currentTimeMillis();
				// mLastEvent is set only when a wait starts, so every change more than 2500 ms
				// after that start adds another 5000 ms sleep, however close together those
				// changes are.
				if (now - mLastEvent > REFRESH_DELAY_AFTER_NOTIFICATION/2) {
					mCptEvent = mCptEvent + 1;
					if (AppConfig.DEBUG) Log.v("PHONEBOOK-SERVICE", TAG+"launchWithDelay, add a delay");
				} else {
					if (AppConfig.DEBUG) Log.v("PHONEBOOK-SERVICE", TAG+"launchWithDelay, we wait for a sync");
				}
			}
		}
		
		/**
		 * Sleeps once per pending count, then resets the waiting state before rescanning, so a
		 * change that arrives during the rescan starts a fresh wait instead of being absorbed.
		 */
		public void run() {
			int mainEventCount = 0, eventCount = 0;
			if (AppConfig.DEBUG) Log.v("PHONEBOOK-SERVICE", TAG+"launchWithDelay.run, cptEvent = " + mCptEvent);
			while (!mCancelEvent && mCptEvent > 0) {
				try {
					Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
				} catch (Exception e) {
				}
				// An interrupted sleep falls through to here too, so it still uses up one pending
				// count.
				mCptEvent--;
				if (AppConfig.DEBUG) Log.v("PHONEBOOK-SERVICE", TAG+"launchWithDelay.run, cptEvent = " + mCptEvent);
			}
			this.mCancelEvent = false;
			this.mCptEvent = 0;
			this.mLastEvent = 0;
			this.mWaiting = false;
			this.mThread = null;
			// Each branch drops the old main events of its kind before re-checking, so
			// putMainEvent stores fresh entries rather than adding counts to stale ones; the check
			// must run before the refresh, because the refresh moves the cut-off date to now.
			synchronized (mLock) {
				switch (mDataType) {
				case TEvent.TYPE_SMS: // SMS
					removeType(TEvent.SUB_TYPE_UNREAD_SMS);
					mainEventCount = checkUnreadSms(mContext);
					eventCount = refreshInboxSms(mContext);
					eventCount += refreshSentSms(mContext);
					break;
				case TEvent.TYPE_CALL: // calls
					removeType(TEvent.SUB_TYPE_MISSED_CALL);
					mainEventCount = checkMissedCall(mContext);
					eventCount = refreshCall(mContext);
					break;
				}
				saveEvents(mContext);
				// These events are reported below, so commit must not report them again.
				mMainEventCount -= mainEventCount;
				mEventCount -= eventCount;
			}
			// Listeners are told outside the lock, and only about non-zero counts.
			if (mainEventCount > 0 && mEvents != null)
				mEvents.onNewMainEvent(mainEventCount);
			if (eventCount > 0 && mEvents != null)
				mEvents.onNewEvent(eventCount);
			// Persists the cut-off dates that the refresh calls just moved.
			saveSettings();
		}
	}
	// Class construtor
	public EventsManager(Context aContext, Events aEvents) {
		// Only collections, observers, the timer and the social-network client are set up here;
		// nothing is imported or observed until open(), except the ACTION_CLEAR_BIRTHDAY receiver,
		// which is registered at once.
		mContext = aContext;
		mEvents = aEvents;
		
		mTreeEvents = new HashMap<Long/*ContactId*/, HashMap<Integer/*Event.SERVER_TYPE_XXX*/, TEvent>>(20);
		
		mTreeContactId = new HashMap<Long/*Day*/, HashMap<Long/*ContactId*/, HashMap<Integer/*Event.SERVER_TYPE_XXX*/, TEvent>>>(20);
		mTreePhoneNumber = new HashMap<Long/*Day*/, HashMap<String/*PhoneNumber*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>>>(20);
		mList = new ArrayList<TEvent>(20);
		mBirthdaysList = new ArrayList<Long>(20);
		mCallObserver = new ChangeObserver(TEvent.TYPE_CALL);
		mSmsObserver  = new ChangeObserver(TEvent.TYPE_SMS);
		mDailyTimerTask = new DailyTimer();
		mDailyTimer = new Timer();
		
		mSNClient = new SocialNetWorkEngine(mContext, this);
		
		mMainEventCount = 0;
		mEventCount = 0;
		mNotificationManager = (NotificationManager) mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);		
		mContext.registerReceiver(this, new IntentFilter(ACTION_CLEAR_BIRTHDAY));
	}

	/**
	 * Undoes the constructor's receiver registration and open()'s observers and timer; a cancelled
	 * Timer cannot be scheduled again, so open() cannot follow close() on the same instance.
	 */
	public void close() {
		mContext.unregisterReceiver(this);
		mContext.getContentResolver().unregisterContentObserver(mCallObserver);
		mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
		mDailyTimer.cancel();
	}

	/**
	 * Order matters: cut-off dates first, because every check and refresh queries rows newer than
	 * them; main-event checks before refreshes, because each refresh moves its cut-off to now;
	 * observers only after the first import.
	 */
	public void open() {
		loadSettings();
		synchronized (mLock) {
			checkBirthday(mContext);
			checkMissedCall(mContext);
			checkUnreadSms(mContext);
			mSNClient.open();
			
			refreshCall(mContext);
			refreshInboxSms(mContext);
			refreshSentSms(mContext);
			saveEvents(mContext);
		}
		saveSettings();
		// true makes changes to descendant URIs notify as well.
		mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallObserver);
		mContext.getContentResolver().registerContentObserver(SmsTools.SMS_URI, true, mSmsObserver);
		// The first run is at DateTools.tomorrow(10, 5), then once a day. A TimerTask can be
		// scheduled only once, so a second open() throws IllegalStateException.
		mDailyTimer.schedule(mDailyTimerTask, new java.util.Date(DateTools.tomorrow(10, 5)), 24*60*60*1000);
	}

	/**
	 * Cut-offs default to 0 on the first run, so every existing call and SMS is imported once.
	 */
	private void loadSettings() {
		// Restore preferences
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mLastInboxRefreshDate = settings.getLong("LastInboxRefreshDate", 0);
		mLastSentRefreshDate = settings.getLong("LastSentRefreshDate", 0);
		mLastCallRefreshDate = settings.getLong("LastCallRefreshDate", 0);
	}

	private void saveSettings() {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastInboxRefreshDate", this.mLastInboxRefreshDate);
		editor.putLong("LastSentRefreshDate", this.mLastSentRefreshDate);
		editor.putLong("LastCallRefreshDate", this.mLastCallRefreshDate);
		// Don't forget to commit your edits!!!
		editor.commit();
	}

	/**
	 * Deletes every event, call-log and status row (and all SMS when aSms is true) and forgets the
	 * main events; the cut-offs move to now so later refreshes import only newer rows.
	 */
	public void clear(boolean aSms) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"clear");
		
		mContext.getContentResolver().delete(PhoneBooks.Event.CONTENT_URI, null, null);
		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		mContext.getContentResolver().delete(PhoneBooks.Status.CONTENT_URI, null, null);
		if (aSms)
			mContext.getContentResolver().delete(SmsTools.SMS_URI, null, null);
		synchronized (mLock) {
			mTreeEvents.clear();
		}
		mLastInboxRefreshDate = System.currentTimeMillis();
		mLastSentRefreshDate = mLastInboxRefreshDate;
		mLastCallRefreshDate = mLastInboxRefreshDate;
		saveSettings();
	}
	
	/**
	 * Deletes call-log rows for the given numbers, plus their SMS when aSms is true; event rows
	 * are matched on _s1, limited to call events when aSms is false. Returns true only when at
	 * least one event row was deleted; the call-log and SMS counts are ignored.
	 */
	public boolean clear(List<String> aPhones, boolean aSms) {
		int count;
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"clear");
		
		// An empty list deletes nothing and returns false.
		if (aPhones.isEmpty()) return false;
		String[] phones = new String[aPhones.size()];
		aPhones.toArray(phones);
		
		// The numbers are passed as selection arguments to the clause built by
		// ContactTools.createWhere.
		String where = "(" + ContactTools.createWhere(CallLog.Calls.NUMBER, phones, false) + ")";
		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, phones);
		if (aSms) {
			where = "(" + ContactTools.createWhere("address", phones, false) + ")";
			mContext.getContentResolver().delete(SmsTools.SMS_URI, where, phones);
			
			where = "(" + ContactTools.createWhere("_s1", phones, false) + ")";
			count = mContext.getContentResolver().delete(PhoneBooks.Event.CONTENT_URI, where, phones);
		} else {
			//We remove only call events
			where = "(" + ContactTools.createWhere("_s1", phones, false) + ")";
			count = mContext.getContentResolver().delete(PhoneBooks.Event.CONTENT_URI, where + " and " + "_type" + "="+ TEvent.TYPE_CALL, phones);
		}
		return count>0;
	}
	
	/**
	 * Adds to the per-contact main events under the event's LastSubType, adding its Count to any
	 * entry already there, and counts one main event for the next commit().
	 */
	public void putMainEvent(TEvent aParam) {
		putEvent(Long.valueOf(aParam.ContactId), Integer.valueOf(aParam.LastSubType), aParam);
		mMainEventCount++;
	}
	
	/**
	 * Merges one imported event into the pending per-day maps: an unknown contact (ContactId -1)
	 * is keyed by phone number, a known one by contact id. A repeat on the same day and Type adds
	 * one to the stored Count and takes the new LastSubType, keeping the first one's Modified.
	 * Example: three calls to one contact on one day leave one TEvent with Count 3.
	 */
	public void putEvent(TEvent aParam) {
		if (aParam.ContactId == -1) {
			TEvent event = getEvent(Long.valueOf(aParam.Day), aParam.PhoneNumber, Integer.valueOf(aParam.Type));
			if (event == null) {
				putEvent(Long.valueOf(aParam.Day), aParam.PhoneNumber, Integer.valueOf(aParam.Type), aParam);
			} else {
				event.Count += 1;
				event.LastSubType = aParam.LastSubType;				
			}
		} else {
			TEvent event = getEvent(Long.valueOf(aParam.Day), Long.valueOf(aParam.ContactId), Integer.valueOf(aParam.Type));
			if (event == null) {
				putEvent(Long.valueOf(aParam.Day), Long.valueOf(aParam.ContactId), Integer.valueOf(aParam.Type), aParam);
			} else {
				event.Count += 1;
				event.LastSubType = aParam.LastSubType;				
			}			
		}
		// Counted once per call, even when the event merged into an existing one.
		mEventCount++;		
	}
	/**
	 * Writes the pending events, then reports and resets the counts gathered since the previous
	 * commit.
	 */
	public void commit() {
		saveEvents(mContext);
		if (mEvents != null) {
			if (mMainEventCount>0) mEvents.onNewMainEvent(mMainEventCount);
			if (mEventCount>0) mEvents.onNewEvent(mEventCount);
		}
		mMainEventCount = 0;
		mEventCount = 0;
	}
	
	/**
	 * Rebuilds one contact's birthday main event. The old one is removed; a birthday within three
	 * days either way (diff -3 to 3) is put back and its diff is stored through
	 * PhoneBooksProvider.birthdayUpdate, otherwise -1 is stored. Example: diff 2 adds the event,
	 * while diff 5 or no BIRTHDAY row stores -1; only diff 0 shows the notification.
	 */
	public void refreshBirthday(long aContactId) {
		Cursor cursor;
		String birthday;
		long now = System.currentTimeMillis();
		int diff; 
		boolean refresh = false;
		
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"refreshBirthday");
		synchronized (mLock) {
			removeEvent(aContactId, TEvent.SUB_TYPE_BIRTHDAY);
			cursor = mContext.getContentResolver().query(Contacts.Extensions.CONTENT_URI, BIRTHDAY_PROJECTION,
					"person=? and name=?", 
					new String[] { Long.toString(aContactId), "BIRTHDAY" },
					null
			);
			if (cursor.moveToFirst()) {
				birthday = cursor.getString(BIRTHDAY_VALUE_COLUMN_INDEX);
				diff = DateTools.getDiffDaysWith(now, birthday);
				if (diff>=-3 && diff<=3) {
					putMainEvent(new TEvent(aContactId, TEvent.TYPE_BIRTHDAY, TEvent.SUB_TYPE_BIRTHDAY, diff));
					refresh = true;
					PhoneBooksProvider.birthdayUpdate(aContactId, diff);
					if (diff == 0)
						showBirthdayNotification(aContactId, birthday);
				} else {
					//remove birthday
					PhoneBooksProvider.birthdayUpdate(aContactId, -1);					
				}
			} else {
				//remove birthday
				PhoneBooksProvider.birthdayUpdate(aContactId, -1);				
			}
			cursor.close();
		}
		// Listeners are told after mLock is released, about one ordinary and one main event.
		if (refresh) {
			mEvents.onNewEvent(1);
			mEvents.onNewMainEvent(1);
		}
	}
	
	
	/**
	 * Scans every contact's BIRTHDAY extension and adds a main event for each one within three
	 * days either way; it removes nothing itself, so DailyTimer drops the old birthday events
	 * before rerunning it.
	 */
	private void checkBirthday(Context context) {
		long now = System.currentTimeMillis();
		Cursor cursor = context.getContentResolver().query(Contacts.Extensions.CONTENT_URI, BIRTHDAY_PROJECTION,
				"name=?", new String[] { "BIRTHDAY" }, null);
		while (cursor.moveToNext()) {
			String birthday = cursor.getString(BIRTHDAY_VALUE_COLUMN_INDEX);
			int diff = DateTools.getDiffDaysWith(now, birthday);
			if (diff>=-3 && diff<=3) {
				Long contactId = new Long(cursor.getLong(BIRTHDAY_PERSON_COLUMN_INDEX));
				putMainEvent(new TEvent(contactId.longValue(), TEvent.TYPE_BIRTHDAY, TEvent.SUB_TYPE_BIRTHDAY, diff));
				if (diff == 0)
					showBirthdayNotification(contactId, birthday);
			}
		}
		cursor.close();
	}

	/**
	 * Adds a main event for each missed call still flagged NEW and dated after the call cut-off,
	 * newest first, and returns how many it added; it leaves the cut-off unchanged.
	 */
	private int checkMissedCall(Context context) {
		int count = 0;
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CHECK_CALL_LOGS_PROJECTION,
				CallLog.Calls.NEW + "> 0 and " + CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE +" and " + CallLog.Calls.DATE + ">?", new String[] {
				Long.toString(mLastCallRefreshDate) }, CallLog.Calls.DATE+" DESC");
		while (cursor.moveToNext()) {
			// The contact id comes from the number, so several calls from one contact add up under
			// one entry.
			Long contactId = new Long(ContactTools.getContactIdWithPhone(context, cursor.getString(CHECK_NUMBER_COLUMN_INDEX)));
			putMainEvent(new TEvent(contactId.longValue(), TEvent.TYPE_CALL, TEvent.SUB_TYPE_MISSED_CALL, 1));
			count++;
		}
		cursor.close();
		return count;
	}

	/**
	 * Same as checkMissedCall, but for unread inbox SMS newer than the inbox cut-off; the contact
	 * id is taken from the row's person column as stored, with no mapping of 0 to -1.
	 */
	private int checkUnreadSms(Context context) {
		int count = 0;
		Cursor cursor = SmsTools.searchInboxUnreadByDate(context, mLastInboxRefreshDate);
		while (cursor.moveToNext()) {
			Long contactId = new Long(cursor.getLong(SmsTools.PERSON_COLUMN_INDEX));
			putMainEvent(new TEvent(contactId.longValue(), TEvent.TYPE_SMS, TEvent.SUB_TYPE_UNREAD_SMS, 1));
			count++;
		}
		cursor.close();
		return count;
	}

	//Return count of imported events
	private int refreshCall(Context context) {
		// Imports every call after the cut-off as a pending event and returns the number of rows,
		// so merged rows still count one each. Rows come newest first, so a merged day keeps the
		// newest Modified, while its LastSubType ends as that of the oldest call.
		TEvent param;
		int count = 0;
		int type;
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"refreshCall");
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOGS_PROJECTION,
				CallLog.Calls.DATE + ">?", new String[] {
				Long.toString(mLastCallRefreshDate) }, CallLog.Calls.DATE+" DESC");
		while (cursor.moveToNext()) {
			param = new TEvent();
			param.PhoneNumber = cursor.getString(NUMBER_COLUMN_INDEX);
			type = cursor.getInt(TYPE_COLUMN_INDEX);
			// Any call that is neither missed nor incoming is recorded as outgoing.
			if (type == CallLog.Calls.MISSED_TYPE)
				param.LastSubType = TEvent.SUB_TYPE_MISSED_CALL;
			else if (type == CallLog.Calls.INCOMING_TYPE)
				param.LastSubType = TEvent.SUB_TYPE_INCOMING_CALL;
			else
				param.LastSubType = TEvent.SUB_TYPE_OUTGOING_CALL;
			// putEvent keys the event by phone number only when this returns -1.
			param.ContactId = ContactTools.getContactIdWithPhone(context, param.PhoneNumber);
			param.Type = TEvent.TYPE_CALL;
			param.Modified = cursor.getLong(DATE_COLUMN_INDEX);
			// Rows whose timestamps give the same removeHHMMSS value share a day key and merge in
			// putEvent.
			param.Day = new Long(DateTools.removeHHMMSS(param.Modified));
			param.Count = 1;
			count++;
			putEvent(param);
		}
		cursor.close();
		// The cut-off moves to the current time, not to the date of the newest row read.
		mLastCallRefreshDate = System.currentTimeMillis();
		return count;
	}

	/**
	 * Imports sent SMS after the sent cut-off as pending events, resolving each contact from the
	 * number as refreshCall does.
	 */
	private int refreshSentSms(Context context) {
		int count = 0;
		TEvent param;
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"refreshSentSms");
		Cursor cursor = SmsTools.searchSentByDate(context, mLastSentRefreshDate);
		while (cursor.moveToNext()) {
			param = new TEvent();
			param.PhoneNumber = cursor.getString(SmsTools.PHONE_COLUMN_INDEX);
			param.LastSubType = TEvent.SUB_TYPE_SENT_SMS;
			param.ContactId = ContactTools.getContactIdWithPhone(context, param.PhoneNumber);
			param.Type = TEvent.TYPE_SMS;
			param.Modified = cursor.getLong(SmsTools.DATE_COLUMN_INDEX);
			param.Day = DateTools.removeHHMMSS(param.Modified);
			param.Count = 1;
			count++;
			putEvent(param);
		}
		cursor.close();
		mLastSentRefreshDate = System.currentTimeMillis();
		return count;
	}

	/**
	 * Imports inbox SMS after the inbox cut-off, marking read ones as inbox and unread ones as
	 * unread; the contact comes from the row's person column.
	 */
	private int refreshInboxSms(Context context) {
		int count = 0;
		int read;
		TEvent param;
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"refreshInboxSms");
		Cursor cursor = SmsTools.searchInboxByDate(context, mLastInboxRefreshDate);
		while (cursor.moveToNext()) {
			param = new TEvent();
			param.PhoneNumber = cursor.getString(SmsTools.PHONE_COLUMN_INDEX);
			read = cursor.getInt(SmsTools.READ_COLUMN_INDEX);
			if (read > 0)
				param.LastSubType = TEvent.SUB_TYPE_INBOX_SMS;
			else
				param.LastSubType = TEvent.SUB_TYPE_UNREAD_SMS;
			param.ContactId = cursor.getLong(SmsTools.PERSON_COLUMN_INDEX);
			// A person of 0 is mapped to -1, so putEvent and saveEvents key such messages by phone
			// number.
			if (param.ContactId == 0)
				param.ContactId = -1;
			if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"refreshInboxSms, contactId = " + param.ContactId);
			param.Type = TEvent.TYPE_SMS;
			param.Modified = cursor.getLong(SmsTools.DATE_COLUMN_INDEX);
			param.Day = new Long(DateTools.removeHHMMSS(param.Modified));
			param.Count = 1;
			count++;
			putEvent(param);
		}
		cursor.close();
		mLastInboxRefreshDate = System.currentTimeMillis();
		return count;
	}

	//Put new value
	private void putEvent(Long aContactId, Integer aType, TEvent aValue) {
		// Merges into mTreeEvents by contact and key: an existing entry gains aValue.Count,
		// otherwise aValue itself is stored.
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"putEvent ContactId = " + aContactId + ", Type = " + aType + ", Value = " + aValue.Count);
		TEvent val = null;
		HashMap<Integer/*Event.SERVER_TYPE_XXX*/, TEvent> cell = mTreeEvents.get(aContactId);
		if (cell != null) {
			val = cell.get(aType);
			if (val != null) {
				val.Count += aValue.Count;
			} else {
				//add
				cell.put(aType, aValue);
			}
		} else {
			//create new row
			cell = new HashMap<Integer/*Event.SERVER_TYPE_XXX*/, TEvent>(10);
			cell.put(aType, aValue);
			mTreeEvents.put(aContactId, cell);
		}
	}

	/**
	 * Drops one main event and removes the contact's row once it is empty, so getTopEvent never
	 * finds an empty map.
	 */
	private void removeEvent(long aContactId, int serverType) {
		HashMap<Integer, TEvent> com = mTreeEvents.get(aContactId);
		if (com != null) {
			if (com.remove(serverType) != null) {
				if (com.size() == 0) {
					mTreeEvents.remove(aContactId);
				}
			}
		}
	}

	/**
	 * Drops one main-event kind from every contact. Emptied contact rows are gathered first and
	 * removed after the loop, because removing from mTreeEvents while iterating its entry set
	 * would throw ConcurrentModificationException.
	 */
	private void removeType(int serverType) {
		Iterator<Map.Entry<Long, HashMap<Integer, TEvent>>> it = mTreeEvents.entrySet().iterator();
		ArrayList<Long> list = new ArrayList<Long>(mTreeEvents.size());
		
		while (it.hasNext()) {
			Map.Entry<Long, HashMap<Integer, TEvent>> elem = it.next();
			HashMap<Integer, TEvent> val = elem.getValue(); 
			if (val.remove(serverType) != null)
				if (val.size() == 0)
					list.add(elem.getKey());
		}
		if (list.size() > 0) {
			Iterator<Long> it2 = list.iterator();
			while (it2.hasNext())
				mTreeEvents.remove(it2.next());
		}
	}
	
	/**
	 * Picks one main event for a contact by fixed priority: birthday, then missed call, then
	 * unread SMS, then social network. Other kinds and unknown contacts give null, and the stored
	 * TEvent itself is returned.
	 */
	public TEvent getTopEvent(long aContactId) {
		synchronized (mLock) {
			HashMap<Integer/*Event.SERVER_TYPE_XXX*/, TEvent> com = mTreeEvents.get(aContactId);
			TEvent elem;
			if (com != null) {
				elem = com.get(Integer.valueOf(TEvent.SUB_TYPE_BIRTHDAY));
				if (elem == null) {
					elem = com.get(Integer.valueOf(TEvent.SUB_TYPE_MISSED_CALL));
					if (elem == null) {
						elem = com.get(Integer.valueOf(TEvent.SUB_TYPE_UNREAD_SMS));
						if (elem == null) {
							elem = com.get(Integer.valueOf(TEvent.SUB_TYPE_SOCIAL_NETWORK));
							if (elem == null) {
								elem = null;
							}
						}
					}
				}
			} else
				elem = null;
			return elem;
		}
	}

	//Return refresh value
	private TEvent getEvent(Long aDay, Long aContactId, Integer aType) {
		// Looks up a pending event by day, contact and Type; returns null when any level is
		// missing.
		HashMap<Long/*ContactId*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>> cell;
		HashMap<Integer/*Event.TYPE_XXX*/, TEvent> cellFeed;
		cell = mTreeContactId.get(aDay);
		if (cell != null) {
			cellFeed = cell.get(aContactId);
			if (cellFeed != null) {
				//return value
				return cellFeed.get(aType);
			}
		}
		return null;
	}

	//Put new value
	private void putEvent(Long aDay, Long aContactId, Integer aType, TEvent aFeeds) {
		// Stores a pending event, creating the day and contact levels as needed, and appends it to
		// mList; putEvent(TEvent) calls this only after getEvent found nothing, so each key
		// appears in mList once.
		HashMap<Long/*ContactId*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>> cell;
		HashMap<Integer/*Event.TYPE_XXX*/, TEvent> cellFeed;
		cell = mTreeContactId.get(aDay);
		if (cell != null) {
			cellFeed = cell.get(aContactId);
			if (cellFeed != null) {
				cellFeed.put(aType, aFeeds);
			} else {
				cellFeed = new HashMap<Integer/*Event.TYPE_XXX*/, TEvent>();
				cellFeed.put(aType, aFeeds);
				cell.put(aContactId, cellFeed);
			}
		} else {
			cell = new HashMap<Long/*ContactId*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>>(10);
			cellFeed = new HashMap<Integer/*Event.TYPE_XXX*/, TEvent>();
			cellFeed.put(aType, aFeeds);
			cell.put(aContactId, cellFeed);
			mTreeContactId.put(aDay, cell);
		}
		mList.add(aFeeds);
	}

	//Return refresh value
	private TEvent getEvent(Long aDay, String aPhoneNumber, Integer aType) {
		// Phone-number counterpart of the contact lookup; numbers must match exactly here, unlike
		// the suffix match used against the database.
		HashMap<String/*PhoneNumber*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>> cell;
		HashMap<Integer/*Event.TYPE_XXX*/, TEvent> cellFeed;
		cell = mTreePhoneNumber.get(aDay);
		if (cell != null) {
			cellFeed = cell.get(aPhoneNumber);
			if (cellFeed != null) {
				//return value
				return cellFeed.get(aType);
			}
		}
		return null;
	}

	//Put new value
	private void putEvent(Long aDay, String aPhoneNumber, Integer aType, TEvent aFeeds) {
		// Phone-number counterpart of the contact put, with the same one-entry-per-key rule for
		// mList.
		HashMap<String/*PhoneNumber*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>> cell;
		HashMap<Integer/*Event.TYPE_XXX*/, TEvent> cellFeed;
		cell = mTreePhoneNumber.get(aDay);
		if (cell != null) {
			cellFeed = cell.get(aPhoneNumber);
			if (cellFeed != null) {
				cellFeed.put(aType, aFeeds);
			} else {
				cellFeed = new HashMap<Integer/*Event.TYPE_XXX*/, TEvent>();
				cellFeed.put(aType, aFeeds);
				cell.put(aPhoneNumber, cellFeed);
			}
		} else {
			cell = new HashMap<String/*PhoneNumber*/, HashMap<Integer/*Event.TYPE_XXX*/, TEvent>>(10);
			cellFeed = new HashMap<Integer/*Event.TYPE_XXX*/, TEvent>();
			cellFeed.put(aType, aFeeds);
			cell.put(aPhoneNumber, cellFeed);
			mTreePhoneNumber.put(aDay, cell);
		}
		mList.add(aFeeds);
	}

	/**
	 * Finds a stored event row for a contact, Type and day. Returns a cursor on its first row, or
	 * null after closing an empty cursor; the caller must close a non-null cursor.
	 */
	private Cursor getEvent(Context context, long aContactId, int aType, long aDay) {
		Cursor cursor = context.getContentResolver().query(PhoneBooks.Event.CONTENT_URI, EVENTS_PROJECTION, "_person" + "=? and " + "_type" + "=? and "
				+ "_date" + "=?", new String[] { Long.toString(aContactId), Integer.toString(aType), Long.toString(aDay) }, null);
		if (cursor != null && cursor.moveToFirst()) {
		} else {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}

	private Cursor getEvent(Context context, String aPhoneNumber, int aType, long aDay) {
		Cursor cursor;
		String phone;
		// Matches on the last eight characters with a leading wildcard, so one number written with
		// or without a prefix finds the same row. Example: 0612345678 gives %12345678, and a
		// number of eight characters or fewer is used whole.
		if (aPhoneNumber.length() > 8) {
			phone = aPhoneNumber.substring(aPhoneNumber.length() - 8);
		} else
			phone = aPhoneNumber;
		phone = "%" + phone;
		
		cursor = context.getContentResolver().query(PhoneBooks.Event.CONTENT_URI, EVENTS_PROJECTION, "_s1" + " like ? and " + "_type" + "=? and " + "_date"
				+ "=?", new String[] { phone, Integer.toString(aType), Long.toString(aDay) }, null);
		if (cursor != null && cursor.moveToFirst()) {
		} else {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Writes each pending event. With no stored row for its key, a full row is inserted; otherwise
	 * the stored count grows by the pending Count, and date, modified time, sub-type and provider
	 * are overwritten. Example: a stored count of 2 and a pending Count of 3 give 5.
	 */
	private void saveEvents(Context context) {
		Iterator<TEvent> it = mList.iterator();
		TEvent element;
		ContentValues values;
		Cursor cursor = null;
		while (it.hasNext()) {
			element = it.next();
			// Events without a contact are matched on phone number, the others on contact id.
			if (element.ContactId == -1) {
				cursor = getEvent(context, element.PhoneNumber, element.Type, element.Day);
			} else {
				cursor = getEvent(context, element.ContactId, element.Type, element.Day);
			}
			if (cursor == null) {
				//create new feed in database
				values = new ContentValues(10);
				// _s1 holds the phone number, or the text when there is no number.
				if (element.PhoneNumber != null)
					values.put("_s1", element.PhoneNumber);
				else if (element.Text != null)
					values.put("_s1", element.Text);
				values.put("_person", Long.valueOf(element.ContactId));								
				values.put("_type", Integer.valueOf(element.Type));
				values.put("__count", Integer.valueOf(element.Count));
				values.put("_date", Long.valueOf(element.Day));
				values.put("_modified", Long.valueOf(element.Modified));
				values.put("_position", Integer.valueOf(element.LastSubType));
				values.put("_provider", Integer.valueOf(element.Provider));
				context.getContentResolver().insert(PhoneBooks.Event.CONTENT_URI, values);
			} else {
				int count = cursor.getInt(EVENTS_COUNT_COLUMN_INDEX) ;
				values = new ContentValues(10);
				values.put("__count", Integer.valueOf(element.Count + count));
				values.put("_date", Long.valueOf(element.Day));
				values.put("_modified", Long.valueOf(element.Modified));
				values.put("_position", Integer.valueOf(element.LastSubType));
				values.put("_provider", Integer.valueOf(element.Provider));
				// _s1 is rewritten only from Text, so an update keeps the stored phone number.
				if (element.Text != null)
					values.put("_s1", element.Text);
				TDbUtils.updateRow(context.getContentResolver(), PhoneBooks.Event.CONTENT_URI, cursor, values);
				cursor.close();
			}
		}
		// Pending state is emptied after the writes, so the maps merge only within one batch;
		// later batches merge through the stored count.
		mList.clear();
		mTreeContactId.clear();
		mTreePhoneNumber.clear();
	}

	
	/**
	 * Social-network work is delegated to mSNClient.
	 */
	public void refreshSN(boolean aAll) {
		mSNClient.refresh(aAll);
	}
	
	public boolean isRefreshingSN() {
		return mSNClient.isRefreshing();
	}
	
	public boolean loadLastSn(String aKey, int aProvider, String aSnId) {
		return this.mSNClient.loadLastSn(aKey, aProvider, aSnId);
	}

	/**
	 * Only ACTION_CLEAR_BIRTHDAY is registered; the birthday notification's delete intent sends it
	 * when the user dismisses the notification.
	 */
	public void onReceive(Context aContext, Intent aIntent) {
		hideBirthdayNotification();
	}

	/**
	 * Shows or updates the single birthday notification. When other contacts are already listed,
	 * it shows a count and their joined names; otherwise it shows this contact's name and age.
	 * Example: listed A and B, both with names, plus new C gives a count of 3 and the text A,B, C.
	 */
	public void showBirthdayNotification(long aContactId, String aBirthdate) {
		int cpt = 0;
		Intent contentIntent = null;
		String title = null, msg = null, ticker = null;
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"showBirthdayNotification ContactId = " + aContactId);
		synchronized (mLockBirthday) {
			// A contact still listed is not notified again by the next check.
			if (mBirthdaysList.contains(aContactId))
				return;
			if (mBirthdaysList.size() > 0) {
				Iterator<Long> it = mBirthdaysList.iterator();
				// Listed contacts whose name lookup returns null are left out of both the text and
				// the count.
				StringBuffer names = new StringBuffer(mBirthdaysList.size() * 50);
				Long contactId;
				String name;
				// Generate notification
				while (it.hasNext()) {
					contactId = it.next();
					name = ContactTools.getName(mContext, ContactTools.contactUri(contactId));
					if (name != null) {
						if (cpt > 0)
							names.append(',');
						names.append(name);
						cpt++;
					}
				}
				if (cpt > 0) {
					// Adds the new contact to the count of named listed contacts.
					cpt++;
					name = ContactTools.getName(mContext, ContactTools.contactUri(aContactId));
					names.append(", ");
					names.append(name);
					title = cpt + " " + mContext.getString(R.string.notification_title_birthdays);
					msg = names.toString();
					ticker = mContext.getString(R.string.notification_ticker_birthday) + " " + ContactTools.getName(mContext, ContactTools.contactUri(aContactId));
					contentIntent = new Intent(mContext, ContactListActivity.class).putExtra("filter", phoneBook.CONTACT_LIST_FILTER_BIRTHDAY).putExtra(
							"birthdays", true);
					contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
			// Reached with an empty list, or when no listed contact had a name; either case gives
			// a single-contact notification.
			if (contentIntent == null) {
				contentIntent = new Intent(mContext, ActionContactActivity.class).putExtra("contactId", aContactId).putExtra(
						"birthdays", true);
				contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				title = ContactTools.getName(mContext, ContactTools.contactUri(aContactId));
				msg = mContext.getString(R.string.notification_title_birthday) + " (" + ContactTools.getAge(mContext, aBirthdate) + ")";
				ticker = mContext.getString(R.string.notification_ticker_birthday) + " " + title;
			}
			// Listed only after the text is built, so this contact is not counted twice.
			mBirthdaysList.add(aContactId);
		}
		if (contentIntent != null) {
			Notification notification = new Notification(R.drawable.picto_birthday, ticker, System.currentTimeMillis());
			notification.setLatestEventInfo(mContext, title, msg,	PendingIntent.getActivity(mContext, 0, contentIntent,0));
			notification.deleteIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_CLEAR_BIRTHDAY), 0);
			// The drawable id doubles as the notification id, so each call replaces the previous
			// notification and hideBirthdayNotification cancels it by the same id.
			mNotificationManager.notify(R.drawable.picto_birthday, notification);
		}
	}

	/**
	 * Forgets the listed contacts, so the next birthday starts a fresh single-contact
	 * notification, and removes the notification.
	 */
	private void hideBirthdayNotification() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"hideBirthdayNotification");
		synchronized (mLockBirthday) {
			mBirthdaysList.clear();
		}
		mNotificationManager.cancel(R.drawable.picto_birthday);
	}

	/**
	 * Runs on the Timer thread once a day: birthday main events are rebuilt under mLock, then
	 * listeners are called with zero counts.
	 */
	private class DailyTimer extends TimerTask {
		public void run() {
			synchronized (mLock) {
				if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG+"DailyTimer run");
				removeType(TEvent.SUB_TYPE_BIRTHDAY);
				checkBirthday(mContext);
			}
			PhoneBooksProvider.birthdayQuery(mContext);
			if (mEvents != null) {
				mEvents.onNewMainEvent(0);
				mEvents.onNewEvent(0);
			}
		}
	}
	
    /**
     * Callbacks for the listener passed to the constructor. The two count callbacks receive how
     * many events arrived and may run on the observer thread, the timer thread, or the thread
     * calling commit or refreshBirthday.
     */
    public interface Events {
		public void onNewMainEvent(int aCount);
		public void onNewEvent(int aCount);
		public void onDeletedEvents();
		public void onDeletedContactEvents(boolean aReloadEvents);
    }
}
