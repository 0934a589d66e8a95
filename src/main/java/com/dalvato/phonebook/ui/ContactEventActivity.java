package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.Contacts;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.tools.CallTools;
import com.dalvato.tools.ContactTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.SmsTools;
import com.dalvato.tools.TMethodsField;
import com.dalvato.widget.BNavBar;
import com.dalvato.widget.MyMergeCursor;
import com.dalvato.widget.MyResourceCursorAdapter;
import com.dalvato.widget.MySimpleDateFormat;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Activity used to display the events attached to a contact.
 */
public class ContactEventActivity extends ListActivity implements MainActivity.ActivityEvent,
		BNavBar.OnNavBarButtonClickListener, Runnable {
	/** Show the about zone */
	private static final int MENU_ABOUT = 1;

	/** Delete all the events */
	private static final int MENU_DELETE = 2;

	/** See the contact */
	private static final int MENU_VIEW_CONTACT = 3;

	/** Delete the selected item */
	private static final int MENU_ITEM_DELETE = 4;

	/** Refresh all the event */
	private static final int MENU_REFRESH = 0;

	/** Token for the query */
	private static final int QUERY_TOKEN_SMS_INBOX = 70;

	/** Token for the query */
	private static final int QUERY_TOKEN_SMS_SENT = 71;

	/** Token for the query */
	private static final int QUERY_TOKEN_CALL = 72;

	/** Token for the query */
	private static final int QUERY_TOKEN_SOCIAL_NETWORK = 73;

	/** Token for the sms inbox events */
	private static final int TOKEN_SMS_INBOX = 10;

	/** Token for the sms sent events */
	private static final int TOKEN_SMS_SENT = 11;

	/** Token for the call */
	private static final int TOKEN_CALL = 12;

	/** Token for the social network */
	private static final int TOKEN_SN = 13;

	/** Projection used for the social network query */
	private static final String[]	SN_PROJECTIONS	= new String[] { "_id",
			"_date", "_provider", "_text" };

	/** Projection used to query the events */
	private static final String[] PROJECTION = new String[] { CallLog.Calls._ID,
			CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NEW,
			CallLog.Calls.NUMBER, CallLog.Calls.TYPE };

	/** The id (_id) column index */
	public static final int ID_COLUMN_INDEX = 0;

	/** The date column index */
	public static final int DATE_COLUMN_INDEX = 1;

	/** The call duration column index */
	public static final int DURATION_COLUMN_INDEX = 2;

	/** The social network provider column index */
	public static final int PROVIDER_COLUMN_INDEX = 2;

	/** The text column index */
	public static final int TEXT_COLUMN_INDEX = 3;

	/** The call new missed column index */
	public static final int NEW_COLUMN_INDEX = 3;

	/** The phone number column index */
	public static final int NUMBER_COLUMN_INDEX = 4;

	/** The call type column index */
	public static final int TYPE_COLUMN_INDEX = 5;

	/** Extra key for phone number */
	public static final String PHONE_NUMBER = "phone";

	/** Extra key for voicemail */
	public static final String VOICEMAIL = "voidemail";

	/** The log tag for this class */
	private static final String TAG = "ContactEventActivity - ";

	/** The event state key */
	private static final String			LIST_STATE_KEY	= "contacteventliststate";

	/** The event focused key */
	private static final String			FOCUS_KEY		= "contacteventfocused";

	/** The contact photo */
	private static Bitmap mContactPhoto;

	/** The query handler used to load using assync query */
	private QueryHandler mQueryHandler;

	/** The nav bar */
	private BNavBar mBNavBar;

	/** The list adapter */
	private BFeedsListAdapter mAdapter;

	/** The dialog's delete button */
	private int mDialogDeleteButton;

	/** The contact name */
	private String mName;

	/** The contact phone numbers */
	private String[] mPhones;

	/** This handler is used to update UI */
	private Handler	mHandler = new Handler();

	/** The event selected for deletion */
	private EventItemCache mCurrentTag;

	/** The contact uri */
	private Uri mContactUri;

	/** Call tools */
	private CallTools mCallTools;

	/** Is the event list has focus */
	private boolean	mListHasFocus;

	/** List state */
	private Parcelable mListState = null;

	/** Menu delete item */
	private MenuItem mDeleteMenuItem;

	/** The remove all flag (to close correctly this activity) */
	private boolean mCleanAll;

	/** The reload events flag (to reload the list) */
	private boolean mReloadEvents;

	/** True if we delete something */
	private boolean mDeleted;

	/**
	 * This class contains all the views needed in any event list item These
	 * objects are kept to avoid searching the views at each refresh
	 */
	static final class EventItemCache {
		/** The type of the event */
		public int		eventType;

		/** The folder type for the sms */
		public long		eventFolder;

		/** The primary key for the event */
		public long		eventId;

		/** The text view of the event */
		public TextView	labelView;

		/** The separator */
		public LinearLayout separator;

		/** The event */
		public View		event;

		/** The description rectangle view */
		public View		description;

		/** The separator view */
		public TextView	separatorView;

		/** The title view */
		public TextView	titleView;

		/** The photo view for message sent */
		public ImageView	photoRightView;

		/** The photo view for message received */
		public ImageView	photoLeftView;

		/** The phone number associated to the event */
		public String phoneNumber;
	}

	/**
	 * This adapater goal is to bind the event data inside the view
	 */
	final class BFeedsListAdapter extends MyResourceCursorAdapter {
		/** Today date format */
		private SimpleDateFormat		mTodayDateFormat;

		/** Rest of the time date format */
		private MySimpleDateFormat		mDateFormat;

		/** We use this boolean to fill up the model */
		private boolean	mLoading = true;

		/**
		 * Constructor
		 * 
		 * @param a_Context
		 *            The context which contains the adapter
		 * @param a_Resource
		 *            The resource id of the layout used when creating a new
		 *            view.
		 * @param a_Cursor
		 *            The cursor
		 * 
		 */
		public BFeedsListAdapter(Context a_Context, int a_Resource, Cursor a_Cursor) {
			super(a_Context, a_Resource, a_Cursor, -1);
			mContext = a_Context;
			// hh is the 12-hour hour (01 to 12) and aaa the AM/PM marker: 14:05 gives "At 02:05
			// PM".
			mTodayDateFormat = new SimpleDateFormat("'At' hh:mm aaa");
			mDateFormat = new MySimpleDateFormat(a_Context, "MMMMMMMM d, yyyy");
		}

		/**
		 * Set the loading state
		 * 
		 * @param a_Loading
		 *            The new loading state
		 */
		public void setLoading(boolean a_Loading) {
			mLoading = a_Loading;
		}

		/**
		 * Get the loading state
		 * 
		 * @return The adapter's loading state
		 */
		public boolean isLoading() {
			return mLoading;
		}

		/**
		 * Override isEmpty method to always return false while the list is
		 * loading in background. In this way, the list does not display
		 * an "empty view" before the data arrives.
		 * 
		 * @see android.widget.ListAdapter#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			// While loading, the list reports not empty, so the empty view is not shown before the
			// cursors arrive.
			return mLoading ? false : super.isEmpty();
		}

		@Override
		public View newView(Context a_Context, ViewGroup a_Parent) {
			View view = super.newView(a_Context, a_Parent);
			EventItemCache cache = new EventItemCache();
			cache.photoRightView = (ImageView) view.findViewById(R.id.photoright);
			cache.photoLeftView = (ImageView) view.findViewById(R.id.photoleft);
			cache.titleView = (TextView) view.findViewById(R.id.event_title);
			cache.labelView = (TextView) view.findViewById(R.id.event_text);
			cache.separatorView = (TextView) view.findViewById(R.id.separator_text);
			cache.description = view.findViewById(R.id.event_description);
			cache.separator = (LinearLayout) view.findViewById(R.id.event_separator);
			cache.event = view.findViewById(R.id.event_item);
			view.setTag(cache);
			return view;
		}

		/**
		 * @see android.widget.ResourceCursorAdapter#bindView(android.view.View,
		 *      android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View a_View, Context a_Context, Cursor a_Cursor, MyResourceCursorAdapter.Separator a_Separator) {
			EventItemCache cache = (EventItemCache) a_View.getTag();
			int eventType;
			int providerId;
			String body;
			int callTextColor = a_Context.getResources().getColor(R.color.event_list_call);
			int callMissedTextColor = a_Context.getResources().getColor(R.color.event_list_call_missed);
			int smsTextColor = a_Context.getResources().getColor(R.color.event_list_sms);
			int snTextColor = a_Context.getResources().getColor(R.color.event_list_sn);
			// A separator row shows only the day header: the relative day name, " - ", then the
			// date formatted from the separator's Long value.
			if (a_Separator != null) {
				cache.separator.setVisibility(View.VISIBLE);
				cache.event.setVisibility(View.GONE);
				cache.separatorView.setText(DateTools.getRelativeTimeByDayRessource(a_Context,
						a_Separator.Id)
						+ " - " + mDateFormat.format((Long) a_Separator.Value));
				// -1 marks a day header. run() deletes nothing for it and onListItemClick ignores
				// it.
				cache.eventType = -1;
			} else {
				// the merge cursor exposes the source token at column -1001
				eventType = a_Cursor.getInt(-1001);
				// Column 0 is _id in both PROJECTION and SN_PROJECTIONS. This id is what run()
				// deletes by.
				cache.eventId = a_Cursor.getLong(ID_COLUMN_INDEX);
				cache.separator.setVisibility(View.GONE);
				cache.event.setVisibility(View.VISIBLE);
				if (eventType == TOKEN_CALL) {
					int type = a_Cursor.getInt(TYPE_COLUMN_INDEX);
					long duration = a_Cursor.getLong(DURATION_COLUMN_INDEX);
					long date = a_Cursor.getLong(DATE_COLUMN_INDEX);
					if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG
							+ "bindView, eventId = " + cache.eventId + ", date = " + date);
					cache.labelView.setText(getDate(date, duration));					
					// create a round shape + shader
					ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] {
							6, 6, 6, 6, 6, 6, 6, 6 }, null, null));
					if (type == CallLog.Calls.MISSED_TYPE) {
						cache.titleView.setText(getMissedCall(date));
						cache.titleView.setTextColor(callMissedTextColor);
						cache.photoLeftView.setVisibility(View.VISIBLE);
						cache.photoRightView.setVisibility(View.GONE);
						cache.photoLeftView.setImageBitmap(mContactPhoto);
						// eventType 0 marks a call log row. run() deletes it from CallLog.Calls by
						// eventId.
						cache.eventType = TEvent.TYPE_CALL;
						// The gradient runs vertically over the first 60 pixels. CLAMP repeats the
						// end colour below that.
						drawable.getPaint().setShader(
								new LinearGradient(0, 0, 0, 60, 0xFFFEBDCF,
										0xFFD56473, Shader.TileMode.CLAMP));
					} else if (type == CallLog.Calls.INCOMING_TYPE) {
						cache.titleView.setText(getIncomingCall(date));
						cache.titleView.setTextColor(callTextColor);
						cache.photoLeftView.setVisibility(View.VISIBLE);
						cache.photoRightView.setVisibility(View.GONE);
						cache.photoLeftView.setImageBitmap(mContactPhoto);
						cache.eventType = TEvent.TYPE_CALL;
						drawable.getPaint().setShader(
								new LinearGradient(0, 0, 0, 60, 0xFFDDFECF,
										0xFF9EDB73, Shader.TileMode.CLAMP));
					} else {
						cache.titleView.setText(getOutcomingCall(date));
						cache.titleView.setTextColor(callTextColor);
						cache.photoLeftView.setVisibility(View.GONE);
						cache.photoRightView.setVisibility(View.VISIBLE);
						cache.photoRightView.setImageResource(R.drawable.avatars32x32_me);
						cache.eventType = TEvent.TYPE_CALL;
						drawable.getPaint().setShader(
								new LinearGradient(0, 0, 0, 60, 0xFFDDFECF,
										0xFF9EDB73, Shader.TileMode.CLAMP));
					}
					cache.description.setBackgroundDrawable(drawable);
				} else if (eventType == TOKEN_SN) {
					// Social network rows reuse indices 2 and 3, which in SN_PROJECTIONS hold
					// _provider and _text. In the call projection the same numbers are the
					// duration and new columns.
					providerId = a_Cursor.getInt(PROVIDER_COLUMN_INDEX);
					long date = a_Cursor.getLong(DATE_COLUMN_INDEX);
					String status = a_Cursor.getString(TEXT_COLUMN_INDEX);
					cache.labelView.setText(status);
					cache.titleView.setText(getSn(date, providerId));
					cache.titleView.setTextColor(snTextColor);
					cache.photoLeftView.setVisibility(View.VISIBLE);
					cache.photoRightView.setVisibility(View.GONE);
					cache.photoLeftView.setImageBitmap(mContactPhoto);
					// eventType 10 marks a social network status. run() deletes nothing for it and
					// a click does nothing.
					cache.eventType = TEvent.TYPE_SOCIAL_NETWORK;

					// create a round shape + shader
					ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] {
							6, 6, 6, 6, 6, 6, 6, 6 }, null, null));
					drawable.getPaint().setShader(
							new LinearGradient(0, 0, 0, 60, 0xFFCDE4F8,
									0xFF81ACE9, Shader.TileMode.CLAMP));
					cache.description.setBackgroundDrawable(drawable);
				} else {
					// The SMS branch reads fixed positions of SmsTools.PROJECTIONS. Column 3 is
					// the date, the same index given to the merge cursors as the SMS date column.
					int read = a_Cursor.getInt(SmsTools.READ_COLUMN_INDEX);
					body = a_Cursor.getString(SmsTools.BODY_COLUMN_INDEX);
					long date = a_Cursor.getLong(SmsTools.DATE_COLUMN_INDEX);
					cache.labelView.setText(body);
					// eventType 8 marks an SMS. run() deletes it by _id from SmsTools.SMS_URI, and
					// a click opens the conversation for phoneNumber.
					cache.eventType = TEvent.TYPE_SMS;
					cache.phoneNumber = a_Cursor.getString(SmsTools.PHONE_COLUMN_INDEX);

					// create a round shape + shader
					ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] {
							6, 6, 6, 6, 6, 6, 6, 6 }, null, null));
					// An unread row always takes the received layout, whatever its source token.
					// Only read rows are told apart by TOKEN_SMS_SENT.
					if (read == 0) {
						cache.titleView.setText(getReceiveSms(date));
						cache.titleView.setTextColor(smsTextColor);
						cache.photoLeftView.setVisibility(View.VISIBLE);
						cache.photoRightView.setVisibility(View.GONE);
						cache.photoLeftView.setImageBitmap(mContactPhoto);
						cache.eventFolder = TEvent.SUB_TYPE_INBOX_SMS;
						drawable.getPaint().setShader(
								new LinearGradient(0, 0, 0, 60, 0xFFCDE4F8,
										0xFF81ACE9, Shader.TileMode.CLAMP));
					} else if (eventType == TOKEN_SMS_SENT) {
						cache.titleView.setText(getSentSms(date));
						cache.titleView.setTextColor(smsTextColor);
						cache.photoLeftView.setVisibility(View.GONE);
						cache.photoRightView.setVisibility(View.VISIBLE);
						cache.photoRightView.setImageResource(R.drawable.avatars32x32_me);
						cache.eventFolder = TEvent.SUB_TYPE_SENT_SMS;
						drawable.getPaint().setShader(
								new LinearGradient(0, 0, 0, 60, 0xFFCDE4F8,
										0xFF81ACE9, Shader.TileMode.CLAMP));
					} else {
						cache.titleView.setText(getReceiveSms(date));
						cache.titleView.setTextColor(smsTextColor);
						cache.photoLeftView.setVisibility(View.VISIBLE);
						cache.photoRightView.setVisibility(View.GONE);
						cache.photoLeftView.setImageBitmap(mContactPhoto);
						cache.eventFolder = TEvent.SUB_TYPE_INBOX_SMS;
						drawable.getPaint().setShader(
								new LinearGradient(0, 0, 0, 60, 0xFFCDE4F8,
										0xFF81ACE9, Shader.TileMode.CLAMP));
					}
					cache.description.setBackgroundDrawable(drawable);
				}
			}
		}

		/**
		 * Get the call date with the good format
		 * 
		 * @param a_Date
		 *            The date
		 * @param a_Duration
		 *            The call duration
		 * @return The formated date
		 */
		private String getDate(long a_Date, long a_Duration) {
			String date = mTodayDateFormat.format(a_Date);
			// The duration is appended only when it is above zero. A call with duration 0, such as
			// a missed call, shows the time alone.
			if (a_Duration > 0) {
				date += getResources().getString(R.string.time_for)
						+ DateTools.getDuration(mContext, a_Duration);
			}
			return date;
		}

		/**
		 * Format the Missed call date
		 * 
		 * @param a_Date
		 *            the date when the call has occured.
		 * @return String the formated date
		 */
		 private String getMissedCall(long a_Date) {
			 return mName
			 + getResources().getString(R.string.contact_tried_to_call)
			 + DateTools.getRelativeTime(mContext, a_Date);
		 }
		
		 /**
		 * Format the Incoming call date
		 * 
		 * @param a_Date
		 *            the date when the call has occured.
		 * @return The formated date
		 */
		 private String getIncomingCall(long a_Date) {
			 return mName + getResources().getString(R.string.contact_called)
			 + DateTools.getRelativeTime(mContext, a_Date);
		 }
		
		 /**
		 * Format the Outgoing call date
		 * 
		 * @param a_Date
		 *            the date when the call has occured.
		 * @return String the formated date
		 */
		 private String getOutcomingCall(long a_Date) {
			 return getResources().getString(
			 R.string.contact_you_called)
			 + DateTools.getRelativeTime(mContext, a_Date)
			 + getResources().getString(R.string.contact_you_called_suffix);
		 }
		
		 /**
		 * Format the Sent Sms date
		 * 
		 * @param a_Date
		 *            the date when the sms has occured.
		 * @return String the formated date
		 */
		 private String getSentSms(long a_Date) {
			 return getResources().getString(
			 R.string.contact_you_sent_a_message)
			 + DateTools.getRelativeTime(mContext, a_Date)
			 + getResources().getString(
			 R.string.contact_you_sent_a_message_suffix);
		 }
		
		 /**
		 * Format the Received Sms date
		 * 
		 * @param a_Date
		 *            the date when the sms has occured.
		 * @return String the formated date
		 */
		 private String getReceiveSms(long a_Date) {
			 return getResources().getString(
			 R.string.contact_you_received_a_message) + mName + " "
			 + DateTools.getRelativeTime(mContext, a_Date)
			 + getResources().getString(
			 R.string.contact_you_received_a_message_suffix);
		 }
		
		 /**
		 * Get the Sn display string
		 * 
		 * @param a_Date
		 *            the date when the status has occured.
		 * @param a_Provider
		 *            The provider Id
		 * @return String The sn display string
		 */
		 private String getSn(long a_Date, int a_Provider) {
			 StringBuffer sb = new StringBuffer();
			 sb.append(mName).
			 append(getResources().getString(R.string.contact_posted_status_on)).
			 append(SocialNetWorkEngine.getProvider(a_Provider)).
			 append(" ").
			 append(DateTools.getRelativeTime(mContext, a_Date)).
			 append(getResources().getString(R.string.contact_posted_status_on_suffix));
			 return sb.toString();
		 }
	}

	/**
	 * The query handler used in this context to make asynconous query. We start
	 * 4 differents query and when all are completed their cursors are merged
	 * into the one displayed by the list.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		/** The cursors of the completed queries, keyed by token */
		private Map<Integer, Cursor> mQueriesCompleted;

		/**
		 * Constructor, Initialize the asynchronous query handler
		 * 
		 * @param a_Context
		 *            The content which embbed this query handler
		 */
		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
			mQueriesCompleted = new HashMap<Integer, Cursor>();
		}

		/**
		 * Clear the map before make a new query
		 */
		public void clear() {
			mQueriesCompleted.clear();
		}

		/**
		 * We precise here that cursor must not be closed because each cursor
		 * returned here will be closed when all queries are completed.
		 * 
		 * @see android.content.AsyncQueryHandler#onQueryComplete(int,
		 *      java.lang.Object, android.database.Cursor)
		 */
		@Override
		protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
			onQueriesComplete(a_Token, a_Cookie, a_Cursor);
		}

		/**
		 * Method called each time a query is completed; once all the needed
		 * cursors are there, they are merged and given to the adapter
		 * 
		 * @param a_Token
		 *            The token
		 * @param a_Cookie
		 *            The cookie int
		 * @param a_Cursor
		 *            The cursor return by the query
		 */
		protected synchronized void onQueriesComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
			// Synchronized so the map and the completion test are updated by one completion at a
			// time.
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG
					+ "onQueryComplete, token = " + a_Token);
			// A null result is not stored, so its slot stays empty and the completion test below
			// stays false for this round of queries.
			if (a_Cursor != null) {
				mQueriesCompleted.put(a_Token, a_Cursor);
			} else {
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG
						+ "onQueryComplete, cursor is null with token = " + a_Token);
			}
			// Once the activity is finishing, no cursor is handed to the adapter, so every cursor
			// collected so far is closed here instead.
			if (!ContactEventActivity.this.isFinishing()) {
				Cursor smsInboxCursor = mQueriesCompleted.get(QUERY_TOKEN_SMS_INBOX);
				Cursor smsSentCursor = mQueriesCompleted.get(QUERY_TOKEN_SMS_SENT);
				Cursor callCursor = mQueriesCompleted.get(QUERY_TOKEN_CALL);
				Cursor socialNetworkCursor = mQueriesCompleted.get(QUERY_TOKEN_SOCIAL_NETWORK);
				// The merge waits only for the queries startQuery actually issued: the inbox query
				// always, the call and sent queries only when mPhones is non-null, and the social
				// network query only when mContactUri is non-null. Any change to the query set in
				// startQuery must be mirrored here and in getCount.
				if ((mPhones == null || (callCursor != null && smsSentCursor != null))
						&& smsInboxCursor != null
						&& (mContactUri == null || socialNetworkCursor != null)) {
					if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onQueriesComplete");
					Cursor smsCursor;
					Cursor phoneCursor;
					Cursor logCursor;
					// the second array gives the date column index of each merged cursor
					if (mPhones != null) {
						// bindView tells calls, social network and SMS rows apart only by the
						// token read at column -1001. Each source's token must therefore stay
						// visible through the nested merge cursors. Date columns are 1 for calls
						// and social network (_date is second in SN_PROJECTIONS) and 3 for SMS,
						// matching the indices bindView reads.
						smsCursor = new MyMergeCursor(new Cursor[] { smsInboxCursor, smsSentCursor },
								new int[] { 3, 3 }, new int[] { TOKEN_SMS_INBOX, TOKEN_SMS_SENT });
						if (mContactUri == null) {
							phoneCursor = new MyMergeCursor(new Cursor[] { callCursor, smsCursor }, new int[] { 1, 3 }, new int[] { TOKEN_CALL, 0 });
						} else {
							logCursor = new MyMergeCursor(new Cursor[] { callCursor, socialNetworkCursor },
									new int[] { 1, 1 },
									new int[] { TOKEN_CALL, TOKEN_SN });
	
							phoneCursor = new MyMergeCursor(new Cursor[] { logCursor,
									smsCursor }, new int[] { 1,
									3 }, new int[] { 0, 0 });
						}
					} else {
						if (mContactUri == null) {
							phoneCursor = smsInboxCursor;
						} else {
							phoneCursor = new MyMergeCursor(new Cursor[] { smsInboxCursor, socialNetworkCursor }, new int[] { 3, 1 }, new int[] { TOKEN_SMS_INBOX, TOKEN_SN });
						}
					}

					// Loading is cleared before the cursor is swapped in, so isEmpty starts
					// reporting the real state exactly when the data arrives.
					mAdapter.setLoading(false);
					mAdapter.changeCursor(phoneCursor);

					// The saved list position is applied only after real rows exist, and only
					// once: both fields are reset so a later reload does not jump back to it.
					if (mListState != null) {
						getListView().onRestoreInstanceState(mListState);
						if (mListHasFocus) {
							getListView().requestFocus();
						}
						mListHasFocus = false;
						mListState = null;
					}
				}
			} else {
				Iterator<Cursor> cursors = mQueriesCompleted.values().iterator();
				while (cursors.hasNext()) {
					cursors.next().close();
				}
			}
		}
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_event);
		mBNavBar = (BNavBar) findViewById(R.id.nav_bar);
		mBNavBar.setListener(this);

		getListView().setDivider(null);
		getListView().setOnCreateContextMenuListener(this);
		// The list's own state saving is off. Its state is saved by hand in onSaveInstanceState
		// and restored after the asynchronous load, because restoring before the rows arrive would
		// apply it to an empty list.
		getListView().setSaveEnabled(false);
		getListView().setOnCreateContextMenuListener(this);

		mCallTools = new CallTools(this);
		mQueryHandler = new QueryHandler(this);
		mPhones = null;
		TMethodsField[] phones = null;

		// Two modes: a contact URI in the intent data, or a bare phone number in the PHONE_NUMBER
		// extra. In the second mode the number also serves as the displayed name.
		mContactUri = getIntent().getData();
		if (mContactUri == null) {
			mName = getIntent().getStringExtra(PHONE_NUMBER);
			mContactPhoto = ContactTools.getDefaultPhotoMan60(this);
			String phone = getIntent().getStringExtra(PHONE_NUMBER);
			if (phone != null && phone.length() > 0) {
				phones = new TMethodsField[] { new TMethodsField(phone, TMethodsField.KING_NUMBER, Contacts.Phones.TYPE_MOBILE) };
				mPhones = new String[] { phone };
			}
		} else {
			mContactPhoto = ContactTools.getPhoto(this, mContactUri, false);
			mName = ContactTools.getName(this, mContactUri);
			phones = TMethodsField.loadPhones(this, mContactUri);
			if (phones != null) {
				mPhones = TMethodsField.toString(phones);
			}
		}
		// Filtering runs in both modes, so mPhones here is whatever filterPhones returns for the
		// loaded numbers.
		mPhones = ContactTools.filterPhones(mPhones);

		if (phones != null) {
			mCallTools.setPhones(phones);
		}
		if (getIntent().getBooleanExtra(VOICEMAIL, false)) {
			mBNavBar.setTextCenter(getString(R.string.voicemail));
		} else {
			mBNavBar.setTextCenter(mName);
		}
		mAdapter = new BFeedsListAdapter(this, R.layout.event_item, null);
		setListAdapter(mAdapter);
		startQuery();
		// Registered after the first query is started. From now on MainActivity events trigger
		// refreshes through mAnimationResults.
		MainActivity.registerCallback(this);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.unRegisterCallback(this);
		// The adapter's current cursor is closed when the activity goes away.
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Cancel all the query
	 */
	private void cancelQuery() {
		mQueryHandler.cancelOperation(QUERY_TOKEN_SMS_INBOX);
		mQueryHandler.cancelOperation(QUERY_TOKEN_SMS_SENT);
		mQueryHandler.cancelOperation(QUERY_TOKEN_CALL);
		mQueryHandler.cancelOperation(QUERY_TOKEN_SOCIAL_NETWORK);
		mQueryHandler.clear();
	}

	/**
	 * Get the count and close the merged cursor
	 * 
	 * @return The total count to display
	 */
	private int getCount() {
		// Synchronous twin of startQuery plus onQueriesComplete: same queries, same merge layout,
		// run on the calling thread. It is called from the delete worker thread and from the UI
		// thread. Only the count is kept; the merged cursor is closed before returning.
		Cursor smsInboxCursor;
		Cursor phoneCursor;
		Cursor logCursor;
		Cursor smsSentCursor = null;
		Cursor callCursor= null;
		Cursor socialNetworkCursor = null;
		String[] args = null;
		if (mContactUri == null) {
			smsInboxCursor = getContentResolver().query(SmsTools.SMS_INBOX_URI, SmsTools.PROJECTIONS,
					ContactTools.createWhere("address", mPhones, false), mPhones, CallLog.Calls.DATE + " DESC");
		} else {
			// Parsing, then printing, normalises the contact id taken from the URI. A non-numeric
			// last segment throws NumberFormatException.
			args = new String[] { Long.toString(Long.parseLong(mContactUri.getLastPathSegment())) };
			smsInboxCursor = getContentResolver().query(SmsTools.SMS_INBOX_URI, SmsTools.PROJECTIONS,
					"person=?", args, CallLog.Calls.DATE + " DESC");
		}
		if (mPhones != null) {
			String[] args2 = ContactTools.convertPhones(mPhones, false);
			String where = ContactTools.createWhere(CallLog.Calls.NUMBER, mPhones, true);
			callCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
					PROJECTION, where, args2, CallLog.Calls.DATE + " DESC");
			smsSentCursor = getContentResolver().query(SmsTools.SMS_SENT_URI, SmsTools.PROJECTIONS,
					ContactTools.createWhere("address", mPhones, false), mPhones, CallLog.Calls.DATE
					+ " DESC");
		}
		if (args != null) {
			socialNetworkCursor = getContentResolver().query(PhoneBooks.Status.CONTENT_URI,
					SN_PROJECTIONS, "_person=?", args, "_date DESC");
		}
		if (mPhones != null) {
			logCursor = new MyMergeCursor(new Cursor[] { smsInboxCursor, smsSentCursor },
					new int[] { 3, 3 }, new int[] { TOKEN_SMS_INBOX, TOKEN_SMS_SENT });
			if (mContactUri == null) {
				phoneCursor = new MyMergeCursor(new Cursor[] { callCursor, logCursor }, new int[] { 1, 3 }, new int[] { TOKEN_CALL, 0 });
			} else {
				phoneCursor = new MyMergeCursor(new Cursor[] {
						new MyMergeCursor(new Cursor[] { callCursor, socialNetworkCursor },
								new int[] { 1, 1 },
								new int[] { TOKEN_CALL, TOKEN_SN }), logCursor }, new int[] { 1, 3 }, new int[] { 0, 0 });
			}
		} else if (mContactUri == null) {
			phoneCursor = smsInboxCursor;
		} else {
			phoneCursor = new MyMergeCursor(new Cursor[] { smsInboxCursor, socialNetworkCursor }, new int[] { 3, 1 }, new int[] { TOKEN_SMS_INBOX, TOKEN_SN });
		}
		int count = phoneCursor.getCount();
		phoneCursor.close();
		return count;
	}

	/**
	 * Start the background query
	 */
	public void startQuery() {
		String[] args = null;

		// Pending queries are cancelled and the completed-cursor map emptied, so the completion
		// test counts only cursors from this round.
		cancelQuery();
		if (mContactUri == null) {
		    mQueryHandler.startQuery(QUERY_TOKEN_SMS_INBOX, null, SmsTools.SMS_INBOX_URI, SmsTools.PROJECTIONS,
				ContactTools.createWhere("address", mPhones, false), mPhones, CallLog.Calls.DATE + " DESC");
		} else {
			args = new String[] { Long.toString(Long.parseLong(mContactUri.getLastPathSegment())) };
			mQueryHandler.startQuery(QUERY_TOKEN_SMS_INBOX, null, SmsTools.SMS_INBOX_URI, SmsTools.PROJECTIONS,
					"person=?", args, CallLog.Calls.DATE + " DESC");
		}
		if (mPhones != null) {
			String[] args2 = ContactTools.convertPhones(mPhones, false);
			String where = ContactTools.createWhere(CallLog.Calls.NUMBER, mPhones, true);
			mQueryHandler.startQuery(QUERY_TOKEN_CALL, null, CallLog.Calls.CONTENT_URI,
					PROJECTION, where,
					args2, CallLog.Calls.DATE + " DESC");
			mQueryHandler.startQuery(QUERY_TOKEN_SMS_SENT, null, SmsTools.SMS_SENT_URI, SmsTools.PROJECTIONS,
					ContactTools.createWhere("address", mPhones, false), mPhones, CallLog.Calls.DATE
					+ " DESC");
		}
		if (args != null) {
			mQueryHandler.startQuery(QUERY_TOKEN_SOCIAL_NETWORK, null, PhoneBooks.Status.CONTENT_URI,
					SN_PROJECTIONS, "_person=?", args,
					"_date DESC");
		}
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int a_Id) {
		Dialog dialog;
		switch (a_Id) {
		case phoneBook.DIALOG_DELETE:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.menu_delete).setTitle(
					R.string.menu_clear).setSingleChoiceItems(R.array.event_delete_items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int a_WhichButton) {
							mDialogDeleteButton = a_WhichButton;
						}
					}).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface a_Dialog, int a_Button) {
					mDeleted = true;
					mBNavBar.startAnimation();
					cancelQuery();
					// Item 0 calls clearLogs with false. Any other item calls it with true and
					// sets mCleanAll, so the next refresh finishes the activity.
					if (mDialogDeleteButton == 0) {
						MainActivity.clearLogs(mPhones, false);
					} else {
						mCleanAll = true;
						MainActivity.clearLogs(mPhones, true);
					}
				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int a_WhichButton) {

				}
			}).create();
			break;
		default:
			dialog = mCallTools.onCreateDialog(a_Id, mName);
			break;
		}
		return dialog;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Runs on the worker thread started from onContextItemSelected. With no selected event it
		// only posts the refresh to the UI thread.
		if (mCurrentTag == null) {
			mHandler.post(mAnimationResults);
		} else {
			if (mCurrentTag.eventType == TEvent.TYPE_CALL) {
				getContentResolver().delete(CallLog.Calls.CONTENT_URI,
						CallLog.Calls._ID + "=?",
						new String[] { Long.toString(mCurrentTag.eventId) });
			} else if (mCurrentTag.eventType == TEvent.TYPE_SMS) {
				getContentResolver().delete(SmsTools.SMS_URI, "_id=?",
						new String[] { Long.toString(mCurrentTag.eventId) });
			}
			// When the contact has no event left, its rows in PhoneBooks.Event are removed too,
			// matched on _s1 against every phone number.
			if (getCount() == 0) {
				String where = "(" + ContactTools.createWhere("_s1", mPhones, false) + ")";
				getContentResolver().delete(PhoneBooks.Event.CONTENT_URI, where, mPhones);
			}
			// Cleared before the UI refresh is posted, so a later run() with no selection only
			// refreshes.
			mCurrentTag = null;
			mHandler.post(mAnimationResults);
		}
	}

	/**
	 * @see com.dalvato.widget.BNavBar.OnNavBarButtonClickListener#onNavBarButtonClick(android.view.View,
	 *      int)
	 */
	public void onNavBarButtonClick(View a_View, int a_Id) {
		switch (a_Id) {
		case BNavBar.BUTTON_RIGHT:
			mCallTools.call();
			break;
		case BNavBar.BUTTON_LEFT:
			// Result 5 tells the caller that a delete was confirmed from the clear dialog; result
			// 0 means nothing was deleted that way.
			if (mDeleted) {
				setResult(phoneBook.RESULT_DELETED);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		}
	}

	/**
	 * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu,
	 *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu a_Menu, View a_View, ContextMenu.ContextMenuInfo a_MenuInfo) {

		AdapterView.AdapterContextMenuInfo info;
		// The menu info is cast with a guard. Any other kind of menu info leaves the context menu
		// empty.
		try {
			info = (AdapterView.AdapterContextMenuInfo) a_MenuInfo;
		} catch (ClassCastException e) {
			return;
		}

		EventItemCache tag = (EventItemCache) info.targetView.getTag();
		if (tag != null) {
			// The delete entry is offered only for call log and SMS rows.
			if (tag.eventType == TEvent.TYPE_CALL || tag.eventType == TEvent.TYPE_SMS) {
				a_Menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
			}
		}
	}

	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		EventItemCache tag = (EventItemCache) info.targetView.getTag();
		if (tag == null) {
			return false;
		} else {
			switch (item.getItemId()) {
			case MENU_ITEM_DELETE:
				final EventItemCache current = new EventItemCache();
				current.eventType = tag.eventType;
				current.eventId = tag.eventId;
				// The deletion and the recount touch content providers, so they run on a separate
				// thread. The animation started here is stopped in animationResultsInUi.
				mBNavBar.startAnimation();
				Thread t = new Thread(new Runnable() {
					public void run() {
						synchronized (ContactEventActivity.this) {
							mCurrentTag = current;
							ContactEventActivity.this.run();
						}
					}
				});
				t.start();
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
		outState.putBoolean(FOCUS_KEY, getListView().hasFocus());
	}

	/** @see android.app.Activity#onRestoreInstanceState(Bundle) */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mListState = state.getParcelable(LIST_STATE_KEY);
		mListHasFocus = state.getBoolean(FOCUS_KEY);
	}

	/**
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView,
	 *      android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View a_View, int a_Position, long a_Id) {
		EventItemCache cache = (EventItemCache)a_View.getTag();
		if (AppConfig.DEBUG) Log.d("EventsActivity", "onListItemClick, type = " + cache.eventType + ", id = " + a_Id);
		// Only SMS rows react to a click.
		if (cache.eventType == TEvent.TYPE_SMS) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			long threadId = SmsTools.getThreadId(this, cache.phoneNumber);
			if (AppConfig.DEBUG) Log.d("EventsActivity", "onListItemClick, threadId = " + threadId);
			intent.setType("vnd.android-dir/mms-sms");
			intent.putExtra("address", cache.phoneNumber);
			// The thread_id extra is added only when getThreadId returned something other than -1.
			// Otherwise only the address is passed.
			if (threadId != -1) {
				intent.putExtra("thread_id", threadId);
			}
			startActivity(intent);
		}		
	}

	/**
	 * This Runnable will animations results inside the UI thread
	 */
	private final Runnable mAnimationResults = new Runnable() {
		public void run() {
			animationResultsInUi();
		}
	};

	/**
	 * Stop the progress
	 */
	private void animationResultsInUi() {
		// The activity closes with result 5 when everything was cleared or no event is left.
		// Otherwise the progress animation stops and the list is redrawn.
		if (mCleanAll || getCount() == 0) {
			setResult(phoneBook.RESULT_DELETED);
			finish();
		} else {
			mBNavBar.stopAnimation();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @see com.dalvato.phonebook.ui.MainActivity.ActivityEvent#onNewMainEvent(int)
	 */
	public void onNewMainEvent(int a_Count) {}

	/**
	 * @see com.dalvato.phonebook.ui.MainActivity.ActivityEvent#onNewEvent(int)
	 */
	public void onNewEvent(int a_Count) {
		// Posted through mHandler, which was created with the activity, so the refresh runs on the
		// UI thread whatever thread delivers the event.
		mHandler.post(mAnimationResults);
	}

	/**
	 * @see com.dalvato.phonebook.ui.MainActivity.ActivityEvent#onDeletedEvents()
	 */
	public void onDeletedEvents() {
	}

	/**
	 * @see com.dalvato.phonebook.ui.MainActivity.ActivityEvent#onDeletedContactEvents(boolean)
	 */
	public void onDeletedContactEvents(boolean a_ReloadEvents) {
		// Once set to true, the reload flag stays true. A later false does not clear it.
		if (!mReloadEvents) {
			mReloadEvents = a_ReloadEvents;
		}
		mHandler.post(mAnimationResults);
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu) {
		super.onCreateOptionsMenu(a_Menu);
		a_Menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(R.drawable.menu_about).setIntent(
				new Intent(this, AboutActivity.class));
		// mContactUri is null in phone number mode, so this intent then carries no data.
		a_Menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_viewContact).setIcon(
				R.drawable.menu_view_contact).setIntent(
				new Intent(Intent.ACTION_VIEW, mContactUri, this, ViewContactActivity.class));
		mDeleteMenuItem = a_Menu.add(0, MENU_DELETE, 0, R.string.menu_clear).setIcon(
				R.drawable.menu_delete);
		return true;
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu a_Menu) {
		// The clear entry is shown only while the adapter has rows.
		if (mAdapter.getCount() > 0) {
			mDeleteMenuItem.setVisible(true);
		} else {
			mDeleteMenuItem.setVisible(false);
		}
		return true;
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem a_Item) {
		switch (a_Item.getItemId()) {
		case MENU_DELETE:
			// Reset to match the item preselected with index 0 in setSingleChoiceItems, in a dialog
			// built again. The choice listener only fires when the user picks an item.
			mDialogDeleteButton = 0;
			removeDialog(phoneBook.DIALOG_DELETE);
			showDialog(phoneBook.DIALOG_DELETE);
			return true;
		}
		return false;
	}

	/**
	 * The about activity
	 */
	protected void showAbout() {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		switch (a_KeyCode) {
		case KeyEvent.KEYCODE_CALL:
			mCallTools.call();
			return true;
		}
		return super.onKeyDown(a_KeyCode, a_Event);
	}
}
