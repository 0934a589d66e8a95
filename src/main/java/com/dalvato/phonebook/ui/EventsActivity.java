/*
 * Shows a merged list of birthday rows and call, SMS and social-network event rows, grouped under
 * day separators, and lets the user open, call, message, star or delete them. startQuery runs two
 * asynchronous provider queries. QueryHandler keeps each finished cursor by token and, once both
 * have arrived, hands a merged cursor to BFeedsListAdapter. While binding rows, the adapter queues
 * contact-name lookups for a low-priority worker thread that starts after the first pre-draw; the
 * worker caches names, writes them back to the event and birthday tables and asks the adapter's
 * handler to redraw. MainActivity callbacks trigger requeries and drive the refresh animation, and
 * mReload tells onResume whether to query again.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.CallLog.Calls;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.dalvato.widget.BirthdayCursor;
import com.dalvato.widget.MyListView;
import com.dalvato.widget.MyMergeCursor;
import com.dalvato.widget.MyResourceCursorAdapter;
import com.dalvato.widget.MySimpleDateFormat;
import com.dalvato.widget.ScrollListManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * List of Events
 */
public class EventsActivity extends ListActivity implements
		MainActivity.ActivityEvent, MainActivity.SnEvent {

	private static final int MENU_ABOUT = Menu.FIRST;

	private static final int MENU_DELETE = Menu.FIRST + 1;

	private static final int MENU_REFRESH = 0;

	private static final int MENU_ITEM_EDIT = Menu.FIRST + 5;

	private static final int MENU_ITEM_VIEW_CONTACT = Menu.FIRST;

	private static final int MENU_ITEM_CALL = Menu.FIRST + 1;

	private static final int MENU_ITEM_SEND_SMS = Menu.FIRST + 3;

	private static final int MENU_ITEM_TOGGLE_STAR = Menu.FIRST + 7;

	private static final int MENU_ITEM_DELETE = Menu.FIRST + 8;

	private static final int MENU_ITEM_ADD_TO_CONTACT = Menu.FIRST + 9;

	/**
	 * Tokens for the two queries that QueryHandler must both receive before it merges them; the
	 * update token only tags the missed-call reset.
	 */
	private static final int QUERY_TOKEN_EVENTS = 43;

	private static final int QUERY_TOKEN_BIRTHDAYS = 44;

	private static final int UPDATE_TOKEN = 45;

	/**
	 * Indices into PROJECTION for event rows; birthday rows are read with BirthdayCursor's indices
	 * instead.
	 */
	private static final int ID_COLUMN_INDEX = 0;

	private static final int EVENT_TYPE_COLUMN_INDEX = 1;

	private static final int CONTACT_ID_COLUMN_INDEX = 2;

	private static final int MODIFIED_COLUMN_INDEX = 3;

	private static final int PHONE_NUMBER_COLUMN_INDEX = 4;

	private static final int COUNT_COLUMN_INDEX = 5;

	private static final int CACHE_NAME_COLUMN_INDEX = 6;

	private static final int PROVIDER_NAME_COLUMN_INDEX = 7;

	private static final int DAY_COLUMN_INDEX = 8;

	/**
	 * Indices into CONTACTS_PROJECTION, used on the contact cursor read in onCreateContextMenu and
	 * for the star toggle.
	 */
	private static final int NAME_COLUMN_INDEX = 1;

	private static final int TYPE_COLUMN_INDEX = 2;

	private static final int LABEL_COLUMN_INDEX = 3;

	private static final int STARRED_COLUMN_INDEX = 4;

	private static final int PRIMARY_PHONE_ID_COLUMN_INDEX = 5;

	private static final int NUMBER_COLUMN_INDEX = 1;

	/**
	 * Bundle keys for the list's scroll state and focus; onSaveInstanceState writes them and the
	 * next merged cursor applies them.
	 */
	private static final String LIST_STATE_KEY = "eventliststate";

	private static final String FOCUS_KEY = "eventfocused";

	/**
	 * Held from onRestoreInstanceState until onQueriesComplete applies it, because the list has no
	 * rows to restore before then; it is cleared after one use.
	 */
	private Parcelable mListState = null;

	private boolean mListHasFocus;

	private static final String TAG = "EventsActivity - ";

	/**
	 * Placeholder stored in mContactName while a lookup is queued. It is a distinct instance
	 * compared with ==, so it is told apart from any name the provider returns.
	 */
	private static final String NAME_EMPTY = new String();

	/**
	 * The order must match the *_COLUMN_INDEX constants above: "_s1" at 4 is read as the phone
	 * number or status text, "_s2" at 6 as the stored name, "_provider" at 7 and "_date" at 8 as
	 * the event day.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "_position", "_person",
			"_modified", "_s1", "__count", "_s2",
			"_provider", "_date" };

	/**
	 * Column 0 is also read as the person id when the star is toggled.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] {
			"_id", // 0
			"number", // 1
			"type", // 2
			"label", // 3
			"starred", // 4
			"primary_phone", // 5
	};

	/**
	 * Kept so onPrepareOptionsMenu can hide the clear item while the list has no rows.
	 */
	private MenuItem mDeleteMenuItem;

	private BFeedsListAdapter mAdapter;

	private QueryHandler mQueryHandler;

	private TelephonyManager mTelephonyManager;

	/**
	 * True while the loader animation runs; onResume only resynchronizes with the social-network
	 * refresh when it is false.
	 */
	private boolean mAnimationStarted;

	/**
	 * Set by onDeletedEvents so that the next updateResultsInUi ends the clearing state begun in
	 * the delete dialog.
	 */
	private boolean mStopAnimation;

	private View mRefreshButton;

	/**
	 * Row whose SMS deletion waits on DIALOG_DELETE_SMS; both dialog buttons read it and then
	 * reset it to null.
	 */
	private EventListItemCache mCurrentTag;

	/**
	 * Read once in onCreate; bindView compares each unlinked number with it to mark voicemail
	 * rows.
	 */
	private String mVoiceMailNumber;

	private ScrollListManager mScrollListManager;

	/**
	 * Activity-level handler created with the activity, so Runnables posted to it from
	 * MainActivity callbacks or from the thread in onResume run on the activity's thread.
	 */
	private Handler mHandler = new Handler();

	private AnimationDrawable mFrameAnimation;

	private ImageView mImgAnimation;

	/**
	 * Each of these Runnables only forwards to its ...InUi method so the work can be posted to
	 * mHandler.
	 */
	private final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	private final Runnable mStopAnimationResults = new Runnable() {
		public void run() {
			stopAnimationResultsInUi();
		}
	};

	private final Runnable mStartAnimationResults = new Runnable() {
		public void run() {
			startAnimationResultsInUi();
		}
	};

	/**
	 * When true, onResume runs startQuery. Deletions and results that may change contacts or
	 * events set it.
	 */
	private boolean mReload;

	/**
	 * Sets up the list with an adapter that has no cursor; rows appear only after onResume sees
	 * mReload set and starts the first query.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.my_pulse);

		// Adapter
		mAdapter = new BFeedsListAdapter(this, R.layout.events_list_item, null);
		mQueryHandler = new QueryHandler(this);

		// Scroll Manager
		mScrollListManager = new ScrollListManager(this, getListView(), mAdapter);

		mReload = true;

		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		setListAdapter(mAdapter);
		// Automatic list state saving is turned off; onSaveInstanceState stores the state
		// explicitly and onQueriesComplete restores it once rows exist.
		getListView().setSaveEnabled(false);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnScrollListener(mScrollListManager);
		((MyListView) getListView()).setListener(mScrollListManager);

		// Foreground Header
		View header = findViewById(R.id.header);
		// The header background is the header bar bitmap, tiled in both directions through a
		// shader.
		if (header != null) {
			ShapeDrawable background = new ShapeDrawable(new RectShape());
			background
					.getPaint()
					.setShader(
							new BitmapShader(BitmapFactory
									.decodeResource(getResources(), R.drawable.header_bar_bckg),
									Shader.TileMode.REPEAT,	Shader.TileMode.REPEAT));
			header.setBackgroundDrawable(background);
		}

		// The refresh button and the social-network callback are wired up only when
		// AppConfig.PROFILE is set. Otherwise mRefreshButton stays null, and every later use
		// checks for that.
		if (AppConfig.PROFILE) {
			mRefreshButton = findViewById(R.id.refresh_button);
			if (mRefreshButton != null) {
				mRefreshButton.setVisibility(View.VISIBLE);
				mRefreshButton
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								refresh();
							}
						});
			}
			MainActivity.registerSnCallback(this);
		}

		mVoiceMailNumber = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.getVoiceMailNumber();

		// Register for Callbacks
		MainActivity.registerCallback(this);

		// Only logs, in debug builds, whether the telephony service could be obtained.
		Object test = getSystemService(TELEPHONY_SERVICE);
		if (test != null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "test = " + test.toString());
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "test = null");
			}
		}
	}

	/**
	 * Clears cached names so every row is looked up again, then either requeries or resumes detail
	 * loading, and finally matches the loader animation to the social-network refresh state.
	 */
	@Override
	protected void onResume() {
		if (mAdapter != null) {
			mAdapter.clearCache();
		}

		// startQuery also resets the missed-call flags, so the else branch performs that reset
		// itself.
		if (mReload) {
			startQuery();
			mReload = false;
		} else {
			resetNewCallsFlag();
			// No query is running, so the list is marked busy but not loading: the next draw
			// loads the row details that onPause stopped.
			if (!mAdapter.isLoading()) {
				mScrollListManager.start();
				mAdapter.setLoading(false);
			}
		}

		if (!mAnimationStarted && mRefreshButton != null) {
			// Synchronize the animation with the sn engine state
			if (MainActivity.isRefreshingSN()) {

				// The animation start is posted back to the UI handler from a short-lived thread
				// after a 10 ms sleep, rather than being run directly.
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							sleep(10);
						} catch (Exception e) {
						}
						mHandler.post(mStartAnimationResults);
					}
				};
				t.start();

			} else {
				mRefreshButton.setVisibility(View.VISIBLE);
				stopAnimation();
			}
		}

		// Dropping the listener reference makes the next bindView register a pre-draw listener
		// again, which restarts the worker thread that onPause stopped.
		mAdapter.mPreDrawListener = null;
		super.onResume();
	}

	/**
	 * Reaches the telephony service's cancelMissedCallsNotification by reflection. It finds the
	 * declared getITelephony method on the TelephonyManager, calls it, and then calls the
	 * no-argument method on the returned object. If getITelephony is not found nothing happens,
	 * and any exception is caught and logged only in debug builds.
	 */
	private void cancelMissedCallsNotification() {
		try {

			Method[] methods = mTelephonyManager.getClass()
					.getDeclaredMethods();

			Method method = null;
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("getITelephony")) {
					method = methods[i];
					break;
				}
			}

			if (method != null) {
				method.setAccessible(true);
				Object object = method.invoke(mTelephonyManager, (Object[]) null);
				method = object.getClass()
						.getMethod("cancelMissedCallsNotification",	(Class[]) null);
				method.setAccessible(true);
				method.invoke(object, (Object[]) null);
			}

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK",
						TAG + " Failed to clear missed calls notification due to remote excetpion",	e);
			}
		}

	}

	/**
	 * The button hides and the animation starts only when MainActivity.refreshSN accepts the
	 * request; onEndRefreshSn later restores both.
	 */
	public void refresh() {
		if (mRefreshButton != null) {
			if (MainActivity.refreshSN(false)) {
				mRefreshButton.setVisibility(View.GONE);
				startAnimation();
			}
		}
	}

	/**
	 * Marks every new missed call as seen through an asynchronous update, using the selection type
	 * = missed type AND new = 1 and setting new to 0. It then clears the missed-calls
	 * notification.
	 */
	private void resetNewCallsFlag() {
		final StringBuilder where = new StringBuilder();
		where.append(Calls.TYPE);
		where.append("=");
		where.append(Calls.MISSED_TYPE);
		where.append(" AND ");
		where.append(Calls.NEW);
		where.append("=1");

		ContentValues values = new ContentValues(1);
		values.put(Calls.NEW, "0");
		mQueryHandler.startUpdate(UPDATE_TOKEN, null, Calls.CONTENT_URI,
				values, where.toString(), null);
		cancelMissedCallsNotification();
	}

	/**
	 * Unregisters both callbacks so MainActivity stops posting to this activity, then closes the
	 * adapter's cursor if it is still open.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.unRegisterCallback(this);
		MainActivity.unRegisterSnCallback(this);

		final Cursor cursor = mAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Stops the scroll manager and asks the worker thread to exit; the thread sees mDone within
	 * about a second because it waits at most 1000 ms.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mScrollListManager.stop();
		mAdapter.stopRequestProcessing();
	}

	/**
	 * Pending queries are cancelled and the completed-cursor map is emptied, so an old cursor
	 * cannot be merged with a new one and both queries must finish before the list changes. Events
	 * arrive newest first by _modified, and birthdays use the provider's default columns and
	 * order.
	 */
	public void startQuery() {
		// clear cached values
		mScrollListManager.start();
		mQueryHandler.cancelOperation(QUERY_TOKEN_EVENTS);
		mQueryHandler.cancelOperation(QUERY_TOKEN_BIRTHDAYS);
		mQueryHandler.clear();
		resetNewCallsFlag();
		mQueryHandler.startQuery(QUERY_TOKEN_EVENTS, null,
				PhoneBooks.Event.CONTENT_URI, PROJECTION, null, null,
				"_modified DESC");

		mQueryHandler.startQuery(QUERY_TOKEN_BIRTHDAYS, null,
				PhoneBooks.Birthday.CONTENT_URI, null, null, null, null);
	}

	private void clearLogs() {
		// Starts at the first choice, which is also the item checked by default in dialog 3; the
		// dialog is built again so that an earlier choice is not left checked.
		mDialogDeleteButton = 0;
		removeDialog(phoneBook.DIALOG_DELETE);
		showDialog(phoneBook.DIALOG_DELETE);
	}

	/**
	 * The activity keeps dialogs after creating them, which is why clearLogs removes DIALOG_DELETE
	 * before showing it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The single-choice index is kept in mDialogDeleteButton. On OK the list is blanked,
		// because setCleaning makes getCount return 0, and the animation runs until
		// onDeletedEvents reports the end. Choice 0 calls MainActivity.clearLogs(false); any other
		// choice calls clearLogs(true).
		case phoneBook.DIALOG_DELETE:
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.menu_delete).setTitle(R.string.menu_clear)
					.setSingleChoiceItems(R.array.event_delete_items, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int whichButton) {
									mDialogDeleteButton = whichButton;
								}
							}).setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int whichButton) {
									if (mRefreshButton != null) {
										mRefreshButton.setVisibility(View.GONE);
									}
									startAnimation();
									
									mScrollListManager.stop();
									mAdapter.stopRequestProcessing();
									mAdapter.clearCache();
									mAdapter.setCleaning(true);
									if (mDialogDeleteButton == 0) {
										MainActivity.clearLogs(false);
									} else {
										MainActivity.clearLogs(true);
									}
								}
							}).setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;

		// Yes deletes that row's SMS messages for the day and then the event row; No deletes only
		// the event row. Both set mReload so the next onResume requeries.
		case phoneBook.DIALOG_DELETE_SMS:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.sms_delete).setPositiveButton(
					R.string.question_response_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A linked contact matches all of its phone numbers, while an unlinked
							// row matches the number shown as the row's name.
							if (mCurrentTag.contactUri != null) {
								deleteSmsWithDayAndPhones(
										mCurrentTag.eventDay,
										mCurrentTag.contactUri);
							} else {
								deleteSmsWithDayAndPhone(
										mCurrentTag.eventDay,
										mCurrentTag.nameView
												.getText()
												.toString());
							}
							getContentResolver().delete(
									Uri.withAppendedPath(
											PhoneBooks.Event.CONTENT_URI,
											Long.toString(mCurrentTag.eventId)),
									null, null);
							mReload = true;
							mCurrentTag = null;
						}
					}).setNegativeButton(R.string.question_response_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getContentResolver().delete(
									Uri.withAppendedPath(
											PhoneBooks.Event.CONTENT_URI,
											Long.toString(mCurrentTag.eventId)),
									null, null);

							mReload = true;
							mCurrentTag = null;
						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putParcelable(LIST_STATE_KEY, getListView()
				.onSaveInstanceState());
		icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		mListState = icicle.getParcelable(LIST_STATE_KEY);
		mListHasFocus = icicle.getBoolean(FOCUS_KEY);
	}

	/**
	 * Call, SMS and social-network rows open ContactEventActivity. A linked contact is opened by
	 * its uri; otherwise the shown number is passed as the phone extra, or, for a voicemail row,
	 * the voicemail number plus the voidemail flag. Birthday rows with a contact open
	 * ViewContactActivity, and separators do nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		final EventListItemCache tag = (EventListItemCache) view.getTag();
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG
					+ "onListItemClick, type = " + tag.eventType);
		}
		// Calls, SMS and social network events
		if (tag.eventType == TEvent.SUB_TYPE_INCOMING_CALL
				|| tag.eventType == TEvent.SUB_TYPE_OUTGOING_CALL
				|| tag.eventType == TEvent.SUB_TYPE_MISSED_CALL
				|| tag.eventType == TEvent.SUB_TYPE_SENT_SMS
				|| tag.eventType == TEvent.SUB_TYPE_UNREAD_SMS
				|| tag.eventType == TEvent.SUB_TYPE_INBOX_SMS
				|| tag.eventType == TEvent.SUB_TYPE_SOCIAL_NETWORK) {
			if (tag.contactUri == null) {
				final String phoneNumber = (String) tag.nameView.getText();
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG
							+ "onListItemClick, uri is null, phone number = "
							+ phoneNumber);
				}
				Intent i = new Intent(this, ContactEventActivity.class);
				if (tag.voicemail) {
					i.putExtra("phone", mVoiceMailNumber);
					i.putExtra("voidemail", true);
				} else {
					i.putExtra("phone", phoneNumber);
				}
				startActivityForResult(i, phoneBook.REQUEST_CODE_CONTACT_EVENT);
			} else {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG
							+ "onListItemClick, uri = " + tag.contactUri);
				}
				startActivityForResult(new Intent(Intent.ACTION_VIEW,
						tag.contactUri, this, ContactEventActivity.class), phoneBook.REQUEST_CODE_CONTACT_EVENT);
			}
		} else if (tag.eventType == TEvent.SUB_TYPE_BIRTHDAY && 
				tag.contactUri != null) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW,
					tag.contactUri, this, ViewContactActivity.class), phoneBook.REQUEST_CODE_SHOW_CONTACT);
		}
	}

	/**
	 * Requeries on the next onResume after a contact was viewed or added with RESULT_OK, or after
	 * ContactEventActivity returns RESULT_DELETED.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (((requestCode == phoneBook.REQUEST_CODE_SHOW_CONTACT || requestCode == phoneBook.REQUEST_CODE_ADD_TO_CONTACT) && 
					resultCode == RESULT_OK)
				|| (requestCode == phoneBook.REQUEST_CODE_CONTACT_EVENT && resultCode == phoneBook.RESULT_DELETED)) {
			mReload = true;
		}
	}

	/**
	 * Index chosen in the clear dialog; 0 is the first entry of R.array.event_delete_items.
	 */
	private int mDialogDeleteButton;

	/**
	 * Finds the loader image and its frame animation on first use; the view's background must be
	 * an AnimationDrawable for the cast to succeed.
	 */
	private void startAnimation() {
		if (mImgAnimation == null) {
			// Look up the loader animation on first use
			mImgAnimation = (ImageView) findViewById(R.id.loader_anim);
			mFrameAnimation = (AnimationDrawable) mImgAnimation.getBackground();
		}
		mImgAnimation.setVisibility(View.VISIBLE);
		mFrameAnimation.start();
		mAnimationStarted = true;
	}

	/**
	 * The null checks let it run before any startAnimation call, as onResume does.
	 */
	private void stopAnimation() {
		if (mFrameAnimation != null) {
			mFrameAnimation.stop();
		}
		if (mImgAnimation != null) {
			mImgAnimation.setVisibility(View.INVISIBLE);
		}
		mAnimationStarted = false;
	}

	/**
	 * Items that carry an intent from onCreateContextMenu are left to the default handling;
	 * add-to-contact, delete and star are handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		// The tag is the EventListItemCache attached in newView; a view without one gets no
		// action.
		final EventListItemCache tag = (EventListItemCache) menuInfo.targetView.getTag();
		if (tag == null) {
			return false;
		}
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
		case MENU_ITEM_VIEW_CONTACT:
		case MENU_ITEM_CALL:
		case MENU_ITEM_SEND_SMS:
			ret = super.onContextItemSelected(item);
			break;

		// Opens ContactListActivity to insert or edit a person, passing the row's shown text, the
		// number of an unlinked caller, as the phone extra.
		case MENU_ITEM_ADD_TO_CONTACT: {
			CharSequence nameContact = tag.nameView.getText();
			final Intent intent = new Intent(
					Intent.ACTION_INSERT_OR_EDIT, null, this,
					ContactListActivity.class)
					.setType("vnd.android.cursor.item/person").putExtra(
							"phone", (String) nameContact);

			startActivityForResult(intent, phoneBook.REQUEST_CODE_ADD_TO_CONTACT);
			break;
		}
		// Call rows are deleted at once: first that day's call-log entries, then the event row.
		// SMS rows first ask through DIALOG_DELETE_SMS whether the messages themselves should also
		// go. Other types change nothing.
		case MENU_ITEM_DELETE:
			if (tag.eventType == TEvent.SUB_TYPE_INCOMING_CALL
					|| tag.eventType == TEvent.SUB_TYPE_OUTGOING_CALL
					|| tag.eventType == TEvent.SUB_TYPE_MISSED_CALL) {
				if (tag.contactUri != null) {
					deleteCallWithDayAndPhones(tag.eventDay,
							tag.contactUri);
				} else {
					deleteCallWithDayAndPhone(
							tag.eventDay,
							tag.nameView.getText().toString());
				}
				getContentResolver().delete(
						Uri.withAppendedPath(PhoneBooks.Event.CONTENT_URI,
								Long.toString(tag.eventId)), null,
						null);
				mReload = true;
			} else if (tag.eventType == TEvent.SUB_TYPE_INBOX_SMS
					|| tag.eventType == TEvent.SUB_TYPE_SENT_SMS
					|| tag.eventType == TEvent.SUB_TYPE_UNREAD_SMS) {

				mCurrentTag = tag;

				showDialog(phoneBook.DIALOG_DELETE_SMS);

			}
			break;

		// Flips the contact's starred flag, so 0 becomes 1 and any other value becomes 0, and
		// writes it to the People row whose id is column 0 of the contact cursor.
		case MENU_ITEM_TOGGLE_STAR: {
			final Cursor c = getContentResolver().query(
					tag.contactUri, CONTACTS_PROJECTION,
					null, null, null);
			if (!c.moveToFirst()) {
				c.close();
				return false;
			}

			final ContentValues values = new ContentValues(1);
			values.put("starred", c.getInt(STARRED_COLUMN_INDEX) == 0 ? 1
					: 0);
			final Uri personUri = ContentUris.withAppendedId(
					Contacts.People.CONTENT_URI, c.getInt(0));
			getContentResolver().update(personUri, values, null, null);
			c.close();
			break;
		}

		default:
			ret = super.onContextItemSelected(item);
			break;

		}
		return ret;
	}

	/**
	 * Deletes call-log entries for any of the contact's numbers within one day: DATE strictly
	 * after day and strictly before day + 86400000 ms (24 hours). For day = 1000 the window is
	 * 1000 < date < 86401000. The numbers loaded through TMethodsField are also passed as
	 * selection arguments to the clause built by ContactTools.createWhere.
	 */
	private void deleteCallWithDayAndPhones(long day, Uri contactUri) {
		final String[] phones = TMethodsField.toString(TMethodsField
				.loadPhones(this, contactUri));
		final String where = 
				"(" + ContactTools.createWhere(Calls.NUMBER, phones, false) + 
				") and (" + Calls.DATE + ">" + Long.toString(day) + 
				" and " + Calls.DATE + "<" + Long.toString(day + 86400000L) + ")";
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG +
					"deleteCallWithDayAndPhone, " + where);
		}
		if (AppConfig.DEBUG) {
			Log.d("deleteCallWithDayAndPhone",
					contactUri.toString());
			Log.d("deleteCallWithDayAndPhone", where);
			for (int i = 0; i < phones.length; i++) {
				Log.d("deleteCallWithDayAndPhone", "phone = " + phones[i]);
			}
		}
		int result = getContentResolver().delete(Calls.CONTENT_URI,
				where, phones);
		if (AppConfig.DEBUG) {
			Log.d("deleteCallWithDayAndPhone", "result = " + result);
		}
	}

	/**
	 * Same one-day window as deleteCallWithDayAndPhones, but for the single number shown on the
	 * row.
	 */
	private void deleteCallWithDayAndPhone(long day, String phone) {
		final String[] phones = new String[] { phone };
		final String where = "(" + ContactTools.createWhere(Calls.NUMBER, phones, false) + 
				") and (" + Calls.DATE + ">" + Long.toString(day) + 
				" and "	+ Calls.DATE + "<" + Long.toString(day + 86400000L) + ")";
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG +
					"deleteCallWithDayAndPhone, "
							+ where);
		}
		if (AppConfig.DEBUG) {
			Log.d("deleteCallWithDayAndPhone", where);
			for (int i = 0; i < phones.length; i++) {
				Log.d("deleteCallWithDayAndPhone", "phone = " + phones[i]);
			}
		}
		int result = getContentResolver().delete(Calls.CONTENT_URI, where,
				phones);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG +
					"deleteCallWithDayAndPhone result = "
							+ result);
		}
	}

	/**
	 * SMS counterpart of deleteCallWithDayAndPhones; it matches the address and date columns under
	 * SmsTools.SMS_URI within the same 24-hour window.
	 */
	private void deleteSmsWithDayAndPhones(long day, Uri contactUri) {
		final String[] phones = TMethodsField.toString(TMethodsField
				.loadPhones(this, contactUri));
		final String where = "(" + ContactTools.createWhere(
									"address", phones, false) + 
				") and (" + "date" + ">" + Long.toString(day) + 
				" and " + "date" + "<" + Long.toString(day + 86400000L) + ")";
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG +
					"deleteSmsWithDayAndPhones, "
							+ where);
		}
		if (AppConfig.DEBUG) {
			Log.d("deleteSmsWithDayAndPhones", contactUri.toString());
			Log.d("deleteSmsWithDayAndPhones", where);
			for (int i = 0; i < phones.length; i++) {
				Log.d("deleteSmsWithDayAndPhones", "phone = " + phones[i]);
			}
		}
		int result = getContentResolver().delete(SmsTools.SMS_URI, where, phones);
		if (AppConfig.DEBUG) {
			Log.d("deleteSmsWithDayAndPhones", "result = " + result);
		}
	}

	/**
	 * Single-number SMS delete using the same window.
	 */
	private void deleteSmsWithDayAndPhone(long day, String phone) {
		final String[] phones = new String[] { phone };
		final String where = "(" + ContactTools.createWhere("address", phones, false) + 
				") and (" + "date" + ">" + Long.toString(day) + 
				" and " + "date" + "<" + Long.toString(day + 86400000L) + ")";
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG +
					"deleteSmsWithDayAndPhones, " + where);
		}
		if (AppConfig.DEBUG) {
			Log.d("deleteSmsWithDayAndPhones", where);
			for (int i = 0; i < phones.length; i++) {
				Log.d("deleteSmsWithDayAndPhones", "phone = " + phones[i]);
			}
		}
		int result = getContentResolver().delete(SmsTools.SMS_URI, where, phones);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG +
					"deleteSmsWithDayAndPhones result = "
							+ result);
		}
	}

	/**
	 * This method will add all the options applicable to a long press on a
	 * contact.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		final EventListItemCache tag = (EventListItemCache) info.targetView.getTag();

		if (tag == null) {
			return;
		}

		menu.setHeaderTitle(tag.nameView.getText());
		// For a linked contact the items come from the contact row. If the query finds no row,
		// only the header title is set.
		if (tag.contactUri != null) {
			final Cursor c = getContentResolver().query(tag.contactUri,
					CONTACTS_PROJECTION, null, null, null);

			if (!c.moveToFirst()) {
				c.close();
				return;
			}

			final long primaryPhoneId = c.getLong(PRIMARY_PHONE_ID_COLUMN_INDEX);

			// Call and SMS items appear only when the contact has a primary phone; the call item's
			// text adds that phone's display label built from its type and label.
			if (primaryPhoneId > 0) {
				CharSequence label = c.getString(LABEL_COLUMN_INDEX);
				label = Contacts.Phones.getDisplayLabel(this, c
						.getInt(TYPE_COLUMN_INDEX), label);
				final Intent intent = new Intent(Intent.ACTION_CALL, ContentUris
						.withAppendedId(Contacts.Phones.CONTENT_URI, primaryPhoneId));

				menu.add(0, MENU_ITEM_CALL, 0,
						getString(R.string.menu_callNumber) + " " + label)
						.setIntent(intent);

				menu.add(0, MENU_ITEM_SEND_SMS, 0,
						R.string.menu_sendSMS).setIntent(
						new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", c
								.getString(NUMBER_COLUMN_INDEX), null)));
			}

			final int starState = c.getInt(STARRED_COLUMN_INDEX);
			c.close();
			// The star item's text names the action that the toggle will perform.
			if (starState == 0) {
				menu.add(0, MENU_ITEM_TOGGLE_STAR, 0, R.string.menu_addStar);
			} else {
				menu.add(0, MENU_ITEM_TOGGLE_STAR, 0, R.string.menu_removeStar);
			}

			menu.add(0, MENU_ITEM_VIEW_CONTACT, 0, R.string.menu_viewContact)
					.setIntent(
							new Intent(Intent.ACTION_VIEW, tag.contactUri,
									this, ViewContactActivity.class));

			menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editContact).setIntent(
					new Intent(Intent.ACTION_EDIT, tag.contactUri, this,
							EditContactActivity.class));

		} else {
			// Unlinked numbers get call, SMS and add-to-contact items, while a voicemail row gets
			// only a call to voicemail.
			final CharSequence name = tag.nameView.getText();
			if (!tag.voicemail) {
				menu.add(0, MENU_ITEM_CALL, 0,
						getString(R.string.menu_callNumber) + " " + name)
						.setIntent(CallTools.callNumber((String) name));

				menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.menu_sendSMS)
						.setIntent(CallTools.sendSms((String) name));

				menu.add(0, MENU_ITEM_ADD_TO_CONTACT, 0,
						R.string.activity_addToContact);
			} else {
				menu.add(0, MENU_ITEM_CALL, 0,
						getString(R.string.menu_callNumber) + " "
								+ getString(R.string.voicemail)).setIntent(
						CallTools.callVoicemail());
			}

		}

		// bindView gives separators and birthday rows eventId -1, so only event rows offer delete.
		if (tag.eventId != -1) {
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(R.drawable.menu_about);
		mDeleteMenuItem = menu.add(0, MENU_DELETE, 0, R.string.menu_clear).setIcon(
				R.drawable.menu_delete);
		return true;
	}

	/**
	 * The clear item is hidden whenever getCount is 0, which includes the clearing state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mAdapter.getCount() > 0) {
			mDeleteMenuItem.setVisible(true);
		} else {
			mDeleteMenuItem.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case MENU_REFRESH:
			break;
		case MENU_ABOUT:
			showAbout();
			break;
		case MENU_DELETE:
			clearLogs();
			break;
		default:
			ret = false;
		}
		return ret;
	}

	protected void showAbout() {
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	public void onNewMainEvent(int nNewEvent) {
	}

	/**
	 * Each MainActivity callback only posts to mHandler, so the UI work runs on the activity's
	 * thread.
	 */
	public void onNewEvent(int nNewEvent) {
		mHandler.post(mUpdateResults);
	}

	/**
	 * mStopAnimation is set before posting so that updateResultsInUi ends the clearing state and
	 * requeries.
	 */
	public void onDeletedEvents() {
		mStopAnimation = true;
		mHandler.post(mUpdateResults);
	}
	
	public void onDeletedContactEvents(boolean reloadEvents) {
	}

	/**
	 * Stops the animation on the UI thread and empties ContactTools' photo cache.
	 */
	public void onEndRefreshSn() {
		mHandler.post(mStopAnimationResults);
		ContactTools.clearPhotosCache();
	}

	private void stopAnimationResultsInUi() {
		stopAnimation();
		if (mRefreshButton != null) {
			mRefreshButton.setVisibility(View.VISIBLE);
		}
		// Rebinds the visible rows once the refresh has ended.
		mAdapter.notifyDataSetChanged();
	}

	private void startAnimationResultsInUi() {
		startAnimation();
		if (mRefreshButton != null) {
			mRefreshButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends a pending clearing state first, then requeries unless the activity is finishing.
	 */
	private void updateResultsInUi() {

		if (mStopAnimation) {
			stopAnimation();
			if (mRefreshButton != null) {
				mRefreshButton.setVisibility(View.VISIBLE);
			}
			mStopAnimation = false;
			mAdapter.setCleaning(false);
		}
		if (!isFinishing()) {
			startQuery();
		}
	}

	/**
	 * Collects the two query results. AsyncQueryHandler delivers onQueryComplete on the thread
	 * that created the handler, and onQueriesComplete is also synchronized.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		/**
		 * Finished cursors keyed by token; startQuery clears the map before each new pair of
		 * queries.
		 */
		private Map<Integer, Cursor> mQueriesCompleted = new HashMap<Integer, Cursor>();

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		public void clear() {
			mQueriesCompleted.clear();
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			onQueriesComplete(token, cookie, cursor);
		}

		protected synchronized void onQueriesComplete(int token,
				Object cookie, Cursor cursor) {

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onQueryComplete, token = "
						+ token);
			}

			// A second result for the same token replaces the first.
			mQueriesCompleted.put(token, cursor);

			if (!EventsActivity.this.isFinishing()) {
				Cursor birthdaysCursor = mQueriesCompleted
						.get(QUERY_TOKEN_BIRTHDAYS);

				Cursor eventsCursor = mQueriesCompleted
						.get(QUERY_TOKEN_EVENTS);
				// Nothing is shown until both the birthday and the event cursors are present;
				// birthdays come first in the merged cursor.
				if (birthdaysCursor != null && eventsCursor != null) {
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "onQueriesComplete");
					}

					final MyMergeCursor mergeCursor = new MyMergeCursor(
							new Cursor[] { birthdaysCursor, eventsCursor },
							new int[] { 2, 3 });
					// Loading is switched off before the cursor changes, so isEmpty reports the
					// real state when the list redraws.
					mAdapter.setLoading(false);
					mAdapter.changeCursor(mergeCursor);

					// The saved list position is applied once, on the first merge after a restore.
					if (EventsActivity.this.mListState != null) {
						EventsActivity.this.getListView()
								.onRestoreInstanceState(mListState);
						if (EventsActivity.this.mListHasFocus) {
							EventsActivity.this.getListView().requestFocus();
						}
						EventsActivity.this.mListHasFocus = false;
						EventsActivity.this.mListState = null;
					}
				}
			} else {
				// While finishing, every cursor received so far is closed instead of being shown.
				Iterator<Cursor> iter = mQueriesCompleted.values().iterator();
				while (iter.hasNext()) {
					iter.next().close();
				}
			}
		}

	}

	/**
	 * Binds merged rows and runs the contact-name lookups. bindView queues CallerInfoQuery
	 * requests, the worker thread started through onPreDraw handles them in run, and results come
	 * back as REDRAW messages. Inside this class, mHandler is the adapter's own handler, which
	 * shadows the activity's.
	 */
	private final class BFeedsListAdapter extends MyResourceCursorAdapter
			implements ScrollListManager.BaseAdapter, Runnable,
			ViewTreeObserver.OnPreDrawListener {

		private Context mContext;

		private Bitmap mDefaultPhoto;

		private MySimpleDateFormat mDateFormat;

		/**
		 * Maps a contact uri to its display name, or to NAME_EMPTY while a lookup is queued; it is
		 * shared by the worker thread and UI binds.
		 */
		private Map<Uri, String> mContactName;
		/**
		 * Queue of pending lookups; it is also the lock and wait/notify monitor shared by
		 * enqueueRequest and run.
		 */
		private LinkedList<CallerInfoQuery> mRequests;

		/**
		 * Starts true so that isEmpty does not report an empty list before the first cursor
		 * arrives.
		 */
		private boolean mLoading = true;
		private CharSequence mUnknownNameText;
		private static final int REDRAW = 1;

        private static final int START_THREAD = 2;

		/**
		 * Stop flag for the worker loop; stopRequestProcessing sets it and startRequestProcessing
		 * clears it.
		 */
		private boolean mDone;
		private boolean mCleaning;
		/**
		 * Set when the pre-draw listener is registered; onPreDraw clears it so the worker start is
		 * scheduled once per registration.
		 */
		private boolean mFirst;

		/**
		 * Non-null once bindView has registered this adapter as a pre-draw listener; onResume and
		 * setCleaning(false) reset it to allow a new registration.
		 */
		ViewTreeObserver.OnPreDrawListener mPreDrawListener;

		private int mLabelColor;

		public BFeedsListAdapter(Context context, int resourceId, Cursor cursor) {
			super(context, resourceId, cursor, 3);

			mContext = context;
			mUnknownNameText = context.getText(R.string.unknown_name);
			mDefaultPhoto = ContactTools
					.getDefaultPhotoMan60(context);
			mDateFormat = new MySimpleDateFormat(context, "MMMMMMMM d, yyyy");
			// Shared by the worker thread's lookups and the UI thread's binds.
			mContactName = Collections.synchronizedMap(new HashMap<Uri, String>());
			mRequests = new LinkedList<CallerInfoQuery>();
			mPreDrawListener = null;

			mLabelColor = mContext.getResources().getColor(
					R.color.event_list_item_label);
		}

		/**
		 * Schedules START_THREAD 1000 ms after the first draw that follows a registration. It
		 * always returns true, so drawing continues.
		 */
		public boolean onPreDraw() {
			if (mFirst) {
				mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
				mFirst = false;
			}
			return true;
		}

		public void setCleaning(boolean cleaning) {
			mCleaning = cleaning;
			if (!cleaning) {
				mPreDrawListener = null;
			}
		}

		public void setLoading(boolean loading) {
			mLoading = loading;
		}

		public boolean isLoading() {
			return mLoading;
		}

		/**
		 * Cleaning forces empty, loading forces not empty, and otherwise the cursor decides.
		 */
		@Override
		public boolean isEmpty() {
			if (mCleaning) {
				return true;
			}
			return mLoading ? false : super.isEmpty();
		}

		@Override
		public int getCount() {
			if (mCleaning) {
				return 0;
			}
			return super.getCount();
		}

		public String getContactInfo(Uri contactUri) {
			return mContactName.get(contactUri);
		}

		/**
		 * Each call starts a new minimum-priority thread that runs this adapter's run loop.
		 */
		public void startRequestProcessing() {
			mDone = false;
			Thread callerThread = new Thread(this);
			callerThread.setPriority(Thread.MIN_PRIORITY);
			callerThread.start();
		}

		public void stopRequestProcessing() {
			mDone = true;
		}

		public void clearCache() {
			synchronized (mContactName) {
				mContactName.clear();
			}
		}

		/**
		 * Writes a looked-up name back only when it differs from the stored one. Birthday rows are
		 * matched by ContactId and event rows have _s2 set by _person, both using the contact
		 * uri's last path segment; for a uri ending in /12 the selection argument is "12".
		 */
		private void updateCallLog(CallerInfoQuery ciq, String name) {
			
			if (!TextUtils.equals(ciq.Name, name)) {
				final ContentValues values = new ContentValues(1);
				if (ciq.Type == TEvent.SUB_TYPE_BIRTHDAY) {
					values.put("Name", name);
					mContext.getContentResolver().update(
							PhoneBooks.Birthday.CONTENT_URI, values,
							"ContactId" + "=?",
							new String[] { ciq.contactUri
									.getLastPathSegment() });
				} else {
					values.put("_s2", name);
					mContext.getContentResolver().update(
							PhoneBooks.Event.CONTENT_URI, values,
							"_person" + "=?",
							new String[] { ciq.contactUri.getLastPathSegment() });
				}
			}

		}

		/**
		 * Used when the contact uri returns no row: that contact's events get _person -1 and so
		 * bind as unlinked numbers after the next query.
		 */
		private void removeCallLog(CallerInfoQuery ciq) {
			final ContentValues values = new ContentValues(1);
			values.put("_person", -1);
			mContext.getContentResolver().update(
					PhoneBooks.Event.CONTENT_URI, values,
					"_person" + "=?",
					new String[] { ciq.contactUri.getLastPathSegment() });
		}
		
		/**
		 * Enqueues a contact lookup request and wakes up the worker thread.
		 * 
		 * @param contactUri
		 *            the uri of the contact
		 * @param name
		 *            the name of the contact
		 * @param type
		 *            the event type
		 */
		private void enqueueRequest(Uri contactUri, String name, int type) {
			CallerInfoQuery ciq = new CallerInfoQuery();
			ciq.contactUri = contactUri;
			ciq.Name = name;
			ciq.Type = type;
			synchronized (mRequests) {
				mRequests.add(ciq);
				// notifyAll wakes a worker that is waiting in run.
				mRequests.notifyAll();
			}
		}

		/**
		 * Handles one request on the worker thread. With a contact uri, it reads display_name
		 * unless a real name is already cached, caches the result, and calls updateCallLog.
		 * Without a uri, it looks the number up as a contact and links the matching events by _s1.
		 */
		private void queryContactInfo(CallerInfoQuery ciq) {
			if (ciq.contactUri != null 
					|| ciq.Type == TEvent.SUB_TYPE_BIRTHDAY) {

				String name = mContactName.get(ciq.contactUri);

				// NAME_EMPTY means bindView queued this lookup, so the name counts as not yet
				// known.
				if (name == null || name == NAME_EMPTY) {
					String[] projection = new String[] { "_id", 
							"display_name" };
					Cursor cursor = mContext.getContentResolver().query(
							ciq.contactUri,	projection, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							name = cursor.getString(1);
							mContactName.put(ciq.contactUri, name);
						} else {
							removeCallLog(ciq);
						}
						// REDRAW is sent only when the queue is empty, so a burst of lookups leads
						// to a single list refresh.
						synchronized (mRequests) {
							if (mRequests.isEmpty()) {
								mHandler.sendEmptyMessage(REDRAW);
							}
						}
						cursor.close();
					}
				} else {
					synchronized (mRequests) {
						if (mRequests.isEmpty()) {
							mHandler.sendEmptyMessage(REDRAW);
						}
					}
				}

				if (name != null) {
					updateCallLog(ciq, name);
				}

			} else {
				// Here Name holds the phone number; a contact id of -1 means no match, and nothing
				// changes.
				long contactId = ContactTools.getContactIdWithPhone(mContext,
						ciq.Name);
				if (contactId != -1) {
					ContentValues values = new ContentValues(1);
					values.put("_person", contactId);
					mContext.getContentResolver().update(
							PhoneBooks.Event.CONTENT_URI, values,
							"_s1" + "=?", new String[] { ciq.Name });
					synchronized (mRequests) {
						if (mRequests.isEmpty()) {
							mHandler.sendEmptyMessage(REDRAW);
						}
					}
				}
			}
		}

		/**
		 * Takes one request under the lock and runs the lookup outside it, so enqueueRequest is
		 * not blocked by provider queries. With an empty queue it waits up to 1000 ms before
		 * checking mDone again.
		 */
		public void run() {
			while (!mDone) {
				CallerInfoQuery ciq = null;
				synchronized (mRequests) {
					if (!mRequests.isEmpty()) {
						ciq = mRequests.removeFirst();
					} else {
						try {
							mRequests.wait(1000);
						} catch (InterruptedException ie) {
							// Ignore and continue processing requests
						}
					}
				}

				if (ciq != null) {
					queryContactInfo(ciq);
				}
			}
		}
		
		/**
		 * Stores the row's views in a tag so that bindView, clicks and menus reach them without
		 * searching again.
		 */
		@Override
		public View newView(Context context, ViewGroup parent) {
			final View itemView = super.newView(context, parent);

			final EventListItemCache cache = new EventListItemCache();
			cache.photoView = (ImageView) itemView.findViewById(R.id.photo);
			cache.iconView = (ImageView) itemView.findViewById(R.id.event_icon);
			cache.nameView = (TextView) itemView.findViewById(R.id.name);
			cache.labelView = (TextView) itemView
					.findViewById(R.id.event_text);
			cache.separatorView = (TextView) itemView
					.findViewById(R.id.separator_text);
			cache.separator = (LinearLayout) itemView
					.findViewById(R.id.events_list_separator);
			cache.event = (LinearLayout) itemView
					.findViewById(R.id.events_list_event);
			itemView.setTag(cache);

			return itemView;
		}

		/**
		 * Row views are reused, so each bind resets voicemail, and every branch sets the type, ids
		 * and uri anew.
		 */
		@Override
		public void bindView(View itemView, Context context, Cursor cursor,
				Separator separator) {
			String name = null;
			String callerName = null;

			final EventListItemCache cache = (EventListItemCache) itemView
					.getTag();

			cache.voicemail = false;

			// Separator rows get eventId -1 and no uri, which keeps them out of clicks and the
			// delete menu. Their text is the relative day from separator.Id followed by the
			// formatted date from separator.Value.
			if (separator != null) {
				cache.eventType = TEvent.TYPE_SEPARATOR;
				cache.eventId = -1;
				cache.contactUri = null;
				cache.separator.setVisibility(View.VISIBLE);
				cache.event.setVisibility(View.GONE);
				cache.separatorView.setText(DateTools
						.getRelativeTimeByDayRessource(context, separator.Id)
						+ " - " + mDateFormat.format((Long) separator.Value));
			} else {
				cache.separator.setVisibility(View.GONE);
				cache.event.setVisibility(View.VISIBLE);
				// Special column of the merged cursor, 0 for a birthday row
				if (cursor
						.getInt(-1000) == 0) {
					cache.eventType = TEvent.SUB_TYPE_BIRTHDAY;
					cache.contactId = cursor
							.getLong(BirthdayCursor.CONTACT_ID_COLUMN_INDEX);
					cache.eventId = -1;
				} else {
					cache.eventType = cursor.getInt(EVENT_TYPE_COLUMN_INDEX);
					cache.contactId = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
					cache.eventId = cursor.getLong(ID_COLUMN_INDEX);
					cache.eventDay = cursor.getLong(DAY_COLUMN_INDEX);
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "bindView, "
								+ "contactId = " + cache.contactId + ", "
								+ "day = " + cache.eventDay);
					}
				}

				// contactId -1 marks a row with no linked contact; the stored number then becomes
				// the name.
				if (cache.contactId == -1) {

					name = cursor.getString(PHONE_NUMBER_COLUMN_INDEX);

					// A null or empty value, or "-1", shows the unknown-name text with the default
					// photo.
					if (name == null || name.length() == 0
							|| name.equals("-1")) {
						name = (String) mUnknownNameText;
						cache.photoView.setImageBitmap(mDefaultPhoto);
					} else if (mVoiceMailNumber != null
							&& name.equals(mVoiceMailNumber)) {
						cache.voicemail = true;
						name = getString(R.string.voicemail);
						cache.photoView
								.setImageResource(R.drawable.picto_useful_answer_phone);
					} else {
						cache.photoView.setImageBitmap(mDefaultPhoto);
					}

					cache.nameView.setText(name);
					// photoRead true means no contact photo will be fetched for this row.
					cache.photoRead = true;
					cache.contactUri = null;

					// Queued with a null uri so the worker tries to link this number to a contact.
					enqueueRequest(null, name, cache.eventType);

				} else {

					cache.photoRead = false;
					cache.contactUri = ContactTools.contactUri(cache.contactId);

					if (cache.eventType == TEvent.SUB_TYPE_BIRTHDAY) {
						callerName = cursor
								.getString(BirthdayCursor.CACHE_NAME_COLUMN_INDEX);
					} else {
						callerName = cursor
								.getString(CACHE_NAME_COLUMN_INDEX);
					}

					// Example: the first bind of contact 12 finds nothing cached, stores
					// NAME_EMPTY, queues a lookup and shows the stored name. After the worker
					// caches the name and sends REDRAW, the next bind shows the cached name.
					name = mContactName.get(cache.contactUri);

					if (name == null) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK",
									TAG + "bindView, name is null for uri = "
											+ cache.contactUri
											+ ", name = " + name);
						}

						mContactName.put(cache.contactUri, NAME_EMPTY);
						enqueueRequest(cache.contactUri, 
								callerName, cache.eventType);

					} else if (name != NAME_EMPTY && 
							!TextUtils.equals(name, callerName)) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "bindView, name = "
									+ name + ", callerName = " + callerName);
						}
						// A cached name that differs from the stored one queues a request so the
						// worker rewrites the stored name.
						enqueueRequest(cache.contactUri, callerName, cache.eventType);
					}

					// Until a real name is cached, the stored name is shown, or an empty string if
					// there is none.
					if (name == null || (name == NAME_EMPTY)
							|| name.length() == 0) {
						name = callerName;
						if (name == null) {
							name = "";
						}
					}

					cache.nameView.setText(name);
					// Falls back to the default photo when ContactTools.getPhoto returns none.
					if (!cache.loadPhotoFromCache(context)) {
						cache.photoView.setImageBitmap(mDefaultPhoto);
					}
				}

				// Label text and icon depend on the event type; unknown types hide both.
				if (cache.eventType == TEvent.SUB_TYPE_BIRTHDAY) {
					// getBirthday reads this count as days until the birthday, with 0 meaning
					// today.
					final int countToday = cursor.getInt(BirthdayCursor.COUNT_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(getBirthday(countToday));
					cache.iconView.setBackgroundResource(R.drawable.picto_birthday);

				} else if (cache.eventType == TEvent.SUB_TYPE_INCOMING_CALL) {

					final int count = cursor.getInt(COUNT_COLUMN_INDEX);
					final long date = cursor.getLong(MODIFIED_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(getCall(count, date));
					cache.iconView.setBackgroundResource(R.drawable.picto_call);

				} else if (cache.eventType == TEvent.SUB_TYPE_OUTGOING_CALL) {
					final int count = cursor.getInt(COUNT_COLUMN_INDEX);
					final long date = cursor.getLong(MODIFIED_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(getCall(count, date));
					cache.iconView.setBackgroundResource(R.drawable.picto_call);

				} else if (cache.eventType == TEvent.SUB_TYPE_MISSED_CALL) {
					final int count = cursor.getInt(COUNT_COLUMN_INDEX);
					final long date = cursor.getLong(MODIFIED_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(getMissedCall(count, date));
					cache.iconView
							.setBackgroundResource(R.drawable.picto_missed_call);
				} else if (cache.eventType == TEvent.SUB_TYPE_UNREAD_SMS) {
					final int count = cursor.getInt(COUNT_COLUMN_INDEX);
					final long date = cursor.getLong(MODIFIED_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(getUnreadSms(count, date));
					cache.iconView
							.setBackgroundResource(R.drawable.picto_sms);
				} else if (cache.eventType == TEvent.SUB_TYPE_INBOX_SMS) {
					final int count = cursor.getInt(COUNT_COLUMN_INDEX);
					final long date = cursor.getLong(MODIFIED_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(getInboxSms(count, date));
					cache.iconView
							.setBackgroundResource(R.drawable.picto_sms);
				} else if (cache.eventType == TEvent.SUB_TYPE_SENT_SMS) {
					final int count = cursor.getInt(COUNT_COLUMN_INDEX);
					final long date = cursor.getLong(MODIFIED_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(getSentSms(count, date));
					cache.iconView
							.setBackgroundResource(R.drawable.picto_sms);

				} else if (cache.eventType == TEvent.SUB_TYPE_SOCIAL_NETWORK) {
					final int count = cursor.getInt(COUNT_COLUMN_INDEX);
					final long date = cursor.getLong(MODIFIED_COLUMN_INDEX);
					// For social-network rows the _s1 column is shown as the label text, and the
					// icon comes from the provider column.
					final String statusText = cursor.getString(PHONE_NUMBER_COLUMN_INDEX);

					cache.labelView.setVisibility(View.VISIBLE);
					cache.iconView.setVisibility(View.VISIBLE);
					cache.labelView.setTextColor(mLabelColor);
					cache.labelView.setText(statusText);
					cache.iconView.setBackgroundResource(
							SocialNetWorkEngine.getProviderIconRes(cursor.getInt(PROVIDER_NAME_COLUMN_INDEX)));

				} else {
					cache.labelView.setVisibility(View.INVISIBLE);
					cache.iconView.setVisibility(View.INVISIBLE);
				}

			}

			// Registers the adapter as a pre-draw listener on the first bind after a reset; mFirst
			// limits the effect to one START_THREAD per registration.
			if (mPreDrawListener == null) {
				mFirst = true;
				mPreDrawListener = this;
				itemView.getViewTreeObserver().addOnPreDrawListener(this);
			}

		}

		/**
		 * 0 gives the today text and 1 the tomorrow text; any other value builds "in N days", so 5
		 * gives birthday_in, " 5 ", birthday_days.
		 */
		private String getBirthday(int countToday) {
			String result;
			if (countToday == 0) {
				result = mContext.getResources().getString(
						R.string.birthday_today);
			} else if (countToday == 1) {
				result = mContext.getResources().getString(
						R.string.birthday_tomorrow);
			} else {
				result = 
					mContext.getResources().getString(
						R.string.birthday_in) + " " +
					countToday + " " +
					mContext.getResources().getString(
						R.string.birthday_days);
			}

			return result;
		}

		/**
		 * Count plus string makes the label, and the relative time in parentheses is appended only
		 * when the date falls today; the other label helpers follow the same pattern.
		 */
		private String getUnreadSms(int count, 
				long date) {
			String labelText = null;
			if (count == 1) {
				labelText = "1" + " "
						+ mContext.getResources().getString(R.string.activity_unread_sms);
			} else {
				labelText = count + " "
						+ mContext.getResources().getString(R.string.activity_unread_sms);
			}
			if (DateTools.isToday(date)) {
				labelText = labelText
						+ " ("
						+ DateTools.getRelativeTime(mContext,
								date) + ")";
			}

			return labelText;
		}

		/**
		 * One received message uses the one-prefix and one-suffix strings with no number;
		 * otherwise the count sits between event_received and the SMS word.
		 */
		private String getInboxSms(int count, long date) {
			String labelText = null;
			if (count == 1) {
				labelText = mContext.getResources().getString(R.string.event_received_one) 
						+ mContext.getResources().getString(R.string.activity_inbox_sms)
						+ mContext.getResources().getString(R.string.event_received_one_suffix);
			} else {
				labelText =	mContext.getResources().getString(R.string.event_received)
						+ count + " "
						+ mContext.getResources().getString(R.string.activity_inbox_sms)
						+ mContext.getResources().getString(
								R.string.event_received_suffix);
			}
			if (DateTools.isToday(date)) {
				labelText = labelText + " ("
						+ DateTools.getRelativeTime(mContext, date)
						+ ")";
			}

			return labelText;
		}

		/**
		 * One sent message uses the one-prefix and one-suffix strings; otherwise event_sent, the
		 * count and the SMS word are joined.
		 */
		private String getSentSms(int count,long date) {
			String labelText = null;
			if (count == 1) {
				labelText = mContext.getResources().getString(R.string.event_sent_one) 
						+ mContext.getResources().getString(R.string.activity_inbox_sms)
						+ mContext.getResources().getString(R.string.event_sent_one_suffix);
			} else {
				labelText =	mContext.getResources().getString(R.string.event_sent)
						+ count
						+ " "
						+ mContext.getResources().getString(R.string.activity_inbox_sms)
						+ mContext.getResources().getString(R.string.event_sent_suffix);
			}
			if (DateTools.isToday(date)) {
				labelText = labelText + " ("
						+ DateTools.getRelativeTime(mContext, date) + ")";
			}

			return labelText;
		}

		/**
		 * Singular string for one call and plural otherwise, so count 3 gives "3 " followed by
		 * activity_missed_calls.
		 */
		private String getMissedCall(int count, long date) {
			String labelText = null;
			if (count == 1) {
				labelText = "1" + " "
						+ mContext.getResources().getString(R.string.activity_missed_call);
			} else {
				labelText = count + " "
						+ mContext.getResources().getString(R.string.activity_missed_calls);
			}
			if (DateTools.isToday(date)) {
				labelText = labelText
						+ " ("
						+ DateTools.getRelativeTime(mContext,
								date) + ")";
			}

			return labelText;
		}

		/**
		 * Same singular and plural choice as getMissedCall, using the activity_call strings.
		 */
		private String getCall(int count, long date) {
			String labelText = null;
			if (count == 1) {
				labelText = "1" + " "
						+ mContext.getResources().getString(R.string.activity_call);
			} else {
				labelText = count + " "
						+ mContext.getResources().getString(R.string.activity_calls);
			}
			if (DateTools.isToday(date)) {
				labelText = labelText
						+ " ("
						+ DateTools.getRelativeTime(mContext,
								date) + ")";
			}

			return labelText;
		}

		/**
		 * Runs on the thread that created the adapter, so the worker can ask for redraws and
		 * onPreDraw can start the worker after a delay.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REDRAW:
					notifyDataSetChanged();
					break;

				case START_THREAD:
					startRequestProcessing();
					break;

				default:
					break;
				}
			}
		};
    }

	/**
	 * One queued lookup: contactUri is null for unlinked numbers, Name is the stored name or the
	 * number, and Type is the event type.
	 */
	private static final class CallerInfoQuery {
		Uri contactUri;

		String Name;

		int Type;
	}

	/**
	 * Per-row view holder and state, also handed to ScrollListManager through the ItemCache
	 * interface.
	 */
	static final class EventListItemCache implements ScrollListManager.ItemCache {

		public ImageView photoView;
		public ImageView iconView;

		public LinearLayout separator;
		public LinearLayout event;

		public TextView nameView;
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);

		public TextView labelView;
		public CharArrayBuffer labelBuffer = new CharArrayBuffer(128);

		public TextView separatorView;

		/**
		 * These fields are set in bindView and read by clicks, menus and deletes; eventId is -1
		 * for separators and birthdays.
		 */
		public int eventType;
		public long eventId;

		public long contactId;

		public Uri contactUri;

		public long eventDay;

		public boolean voicemail;

		/**
		 * True once a photo has been applied or when the row needs no contact photo.
		 */
		public boolean photoRead;

		public Bitmap roundPhoto;

		/**
		 * Fetches the round photo into roundPhoto without touching views and returns true when one
		 * was found; showDetails applies it later. It skips rows without a contact or with
		 * photoRead already set, and does not set photoRead itself.
		 */
		public boolean loadDetails(Context context) {
			roundPhoto = null;
			boolean result = false;
			if (contactUri != null && !photoRead) {
				roundPhoto = ContactTools.getPhotoForList(context, 
						contactUri, true);
				if (roundPhoto != null) {
					result = true;
				}
			}
			return result;
		}

		public boolean detailsLoaded() {
			return photoRead;
		}

		/**
		 * Applies the photo fetched by loadDetails and releases the reference.
		 */
		public void showDetails(Context context) {
			if (roundPhoto != null) {
				photoView.setImageBitmap(roundPhoto);
				roundPhoto = null;
			}
		}

		/**
		 * Fetches and applies the photo at once, setting photoRead only when a photo was found.
		 */
		public boolean loadPhoto(Context context) {
			if (!photoRead) {
				if (contactUri != null) {
					final Bitmap bitmap = ContactTools.getPhotoForList(context,
							contactUri, true);
					if (bitmap != null) {
						photoView.setImageBitmap(bitmap);
						photoRead = true;
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Uses ContactTools.getPhoto rather than getPhotoForList and sets photoRead on success;
		 * bindView calls it on every bind of a linked row.
		 */
		public boolean loadPhotoFromCache(Context context) {
			if (contactUri != null) {
				final Bitmap bitmap = ContactTools.getPhoto(context, contactUri);
				if (bitmap != null) {
					photoView.setImageBitmap(bitmap);
					photoRead = true;
					return true;
				}
			}
			return false;
		}
	}

}
