/*
 * Shows the device contacts from the legacy Contacts.People provider in a list, filtered either to
 * all contacts or to those with a primary phone number, a choice kept in the default shared
 * preferences. startQuery runs an asynchronous query through QueryHandler, and onQueryComplete
 * hands the cursor to ContactListAdapter, restores any saved list position and sets the title
 * count. ScrollListManager is started for each query and on resume, and stopped in onPause. When
 * onResume finds the display rotated to ROTATION_90, a LandscapeWiew is created and from then on
 * takes over queries, keys, dialogs and saved state. Child activities that return RESULT_OK, and
 * main events from MainActivity, cause the list to be queried again.
 */
package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;
import com.dalvato.tools.CallTools;
import com.dalvato.tools.ContactTools;
import com.dalvato.tools.Utils;
import com.dalvato.widget.MyLinearLayout;
import com.dalvato.widget.MyListView;
import com.dalvato.widget.ScrollListManager;

import java.lang.reflect.Method;

/**
 * Listens for list row clicks, MainActivity event callbacks, clicks in the filter choice dialog
 * and size changes of the Cupcake layout.
 */
public class phoneBook extends Activity implements
        AdapterView.OnItemClickListener,
        MainActivity.ActivityEvent,
        DialogInterface.OnClickListener,
		MyLinearLayout.ISizeChanged {

    /**
    * key use to get the filter value
    */
    public static final String CONTACT_LIST_FILTER = "filter";
    /**
    * value use to filter nothing
    */
    public static final int CONTACT_LIST_FILTER_NONE = 0;
    /**
    * value use to filter the contact without phone number
    */
    public static final int CONTACT_LIST_FILTER_PHONE_ONLY = 1;
    /**
    * value use to show only favorite
    */
    public static final int CONTACT_LIST_FILTER_FAVORITE = 2;
    /**
    * value use to show most call
    */
    public static final int CONTACT_LIST_FILTER_MOST_CALL = 3;
    /**
    * value use to show less call
    */
    public static final int CONTACT_LIST_FILTER_LESS_CALL = 4;
    /**
    * value use to show only useful data
    */
    public static final int CONTACT_LIST_FILTER_USEFUL = 5;
    /**
    * value use to show only presence
    */
    public static final int CONTACT_LIST_FILTER_PRESENCE = 6;
    /**
     * value use to show only birthday
     */
    public static final int CONTACT_LIST_FILTER_BIRTHDAY = 7;

    /**
    * Optional value used to tell the contact list to clear birthdays
    */
    public static final String CONTACT_LIST_CLEAR_BIRTHDAYS = "birthdays";

	/**
    * dialog to track all the phones
    */
    public static final int DIALOG_PHONES_LIST = 1;

    /**
    * dialog to track all the E-mails
    */
    public static final int DIALOG_EMAILS_LIST = 2;

	/**
    * dialog to track confirmation at deletion 
    */
    public static final int DIALOG_DELETE = 3;

    /**
    * dialog to track confirmation at deletion of a sms
    */
    public static final int DIALOG_DELETE_SMS = 4;

	/**
	 * Display filters.
	 */
	public static final int FILTER_PHONE_NUMBER = 1;
	
	/**
	 * The two FILTER_* values double as indexes into the filter choice dialog: 0 is "all contacts"
	 * and 1 is "with phone numbers". They must keep the same order as displayGroups in
	 * onOptionsItemSelected.
	 */
	public static final int FILTER_ALL_CONTACTS = 0;
	
	/** 
	 *  Add contact to a existing contact 
	 */
	public static final int REQUEST_CODE_ADD_TO_CONTACT = 15;	
	
	/** 
	 *  Show a contact 
	 */
	public static final int REQUEST_CODE_SHOW_CONTACT = 4;
	
	/** 
	 *  Add new contact
	 */
	public static final int REQUEST_CODE_ADD_CONTACT = 5;

	/** 
	 *  CAll
	 */
	public static final int REQUEST_CODE_CALL = 13;

	/** 
	 *  Edit Contact photo
	 */
	public static final int REQUEST_EDIT_CONTACT_PHOTO = 14;

	/** 
	 *  Show About popup
	 */
	public static final int REQUEST_CODE_ABOUT = 12;

	
	/**
	 * Subactivities request codes
	 */
	public static final int REQUEST_SUBACTIVITY_NEW_CONTACT = 1;
	/**
	 * Handled in onActivityResult together with the add and show request codes.
	 */
	public static final int REQUEST_EDIT_CONTACT = 2;
	
	public static final int REQUEST_CODE_CONTACT_EVENT = 16;
	
	/**
	 * Result code
	 */
	public static final int RESULT_DELETED = 5;
	
	
	
	/**
	 * Menu const
	 */
	public static final int MENU_ADD = 0;
	/**
	 * Option menu ids, matched in onOptionsItemSelected.
	 */
	public static final int MENU_ABOUT = 5;
	public static final int MENU_GROUP = 6;
	
	/**
    * used for the start query function
    */
	private static final int QUERY_TOKEN = 42;

	/**
     * Context menu
     */
    private static final int MENU_ITEM_CALL = 2;
    /**
     * Context menu ids. The call, SMS and edit items carry their own intents, which the menu
     * starts itself, so only delete and toggle star reach onContextItemSelected.
     */
    private static final int MENU_ITEM_EDIT = 6;
    private static final int MENU_ITEM_DELETE = 7;
    private static final int MENU_ITEM_SEND_SMS = 4;
    private static final int MENU_ITEM_TOGGLE_STAR = 8;

	/**
	 * Preference key for the stored filter (0 or 1). FILTER_PHONE_NUMBER is the default when
	 * nothing is stored yet.
	 */
	private static final String PREF_DISPLAY_TYPE = "display_system_group";

	private TextView mTitle;
	private CallTools mCallTools;
	private ListView mListView;
	private ContactListAdapter mAdapter;
	private QueryHandler mQueryHandler;
	/**
	 * Current filter. While the choice dialog is open it may hold a choice that is not yet
	 * confirmed; OK stores it and Cancel reloads it from preferences.
	 */
	private int mFilter;
	/**
	 * Tag of the row selected when the CALL key was pressed; onCreateDialog passes its name text
	 * to CallTools.
	 */
	private ContactListAdapter.ContactListItemCache _selectedContact;
	/**
	 * Set whenever the contacts may have changed; onResume clears it and queries again, in
	 * portrait only.
	 */
	private boolean mReload;
	/**
	 * Stays null until onResume sees a ROTATION_90 display; once set, every delegating method
	 * below routes to it.
	 */
	private LandscapeWiew mLandscapeView;
	private LinearLayout _contactsList;
	private ScrollListManager mScrollListManager;
	
	 /** Saving list/cursor state **/
    private Parcelable mListState = null;
    /**
     * Held, together with mListState, until the next query completes, because list state restored
     * before rows exist would be lost.
     */
    private boolean mListHasFocus;
    private static final String TAG = "phoneBook - ";
    private static final String LIST_STATE_KEY = "liststate";
    private static final String FOCUS_KEY = "listfocused";
    private static final String LIST_FIRST_VISIBLE_POS = "listfirstvisiblepos";
    private static final String LIST_SELECTED_POS = "listselectedpos";
    /**
     * Starts at 0, is set on item click or from saved state, and is applied in onQueryComplete
     * only when it is above -1.
     */
    private int mSelectedPos;
    /**
     * Only read when LandscapeWiew is built in onResume.
     */
    private int mFirstVisiblePos;
	
    
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if(AppConfig.DEBUG) {
			if(icicle == null)
				Log.v("PHONEBOOK", TAG + "onCreate, null");
			else
				Log.v("PHONEBOOK", TAG + "onCreate");
		}
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On Cupcake the phonebook_3 layout is used. The MyListView and MyLinearLayout casts below
		// depend on it, while other versions cast to FastScrollView from phonebook_2.
		if(Utils.getOsVersion() == Build.VERSION_CODES.CUPCAKE)
			setContentView(R.layout.phonebook_3);
		else
			setContentView(R.layout.phonebook_2);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Restores the last confirmed filter, so that the first startQuery from onResume uses it.
		mFilter = prefs.getInt(PREF_DISPLAY_TYPE,
				FILTER_PHONE_NUMBER);
		mCallTools = new CallTools(this);
		mReload = true;
		_contactsList = (LinearLayout) findViewById(R.id.contacts_list);
		// If the layout has no contacts_list, the list, adapter, query handler and scroll manager
		// are never created. Later code checks mScrollListManager and mQueryHandler for null
		// before querying.
		if (_contactsList != null) {
			mListView = (ListView) findViewById(android.R.id.list);
			mListView.setOnItemClickListener(this);
			// Add an empty view
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with the parent so it gets layout params, but not attached by the
				// inflater. It is added explicitly and then set as the list's empty view.
				View empty = inflater.inflate(R.layout.empty_view, _contactsList, false);
				_contactsList.addView(empty);
				mListView.setEmptyView(empty);
			mTitle = (TextView) findViewById(R.id.title_text);
			View view = findViewById(R.id.title_button_add);
			if(view != null) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						newContact();
					}

				});
			}

			// Created without a cursor; rows arrive only when onQueryComplete calls changeCursor.
			mAdapter = ContactListAdapter.newInstance(this,
							R.layout.contacts_list_item, null, CONTACT_LIST_FILTER_NONE);
			setListAdapter(mAdapter);
			// Automatic state saving is off. onSaveInstanceState stores the list state by hand and
			// onQueryComplete reapplies it once data exists.
			getListView().setSaveEnabled(false);
			getListView().setTextFilterEnabled(true);
			// Long presses call onCreateContextMenu on this activity.
			getListView().setOnCreateContextMenuListener(this);
			mQueryHandler = new QueryHandler(this);
			mScrollListManager = new ScrollListManager(this , getListView(), mAdapter);
			// Cupcake only: the custom list reports scrolling to the manager, the layout reports
			// size changes to onMyLinearLayoutSizeChanged, and the search button is shown.
			if(Utils.getOsVersion() == Build.VERSION_CODES.CUPCAKE) {
				((MyListView)getListView()).setListener(mScrollListManager);
				((MyLinearLayout) findViewById(R.id.contacts_list)).setListener(this);
				findViewById(R.id.title_button_search).setVisibility(View.VISIBLE);
				view = findViewById(R.id.title_button_search);
				if (view != null) {
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							search();
						}
					});
				}
			} else {
				((FastScrollView) findViewById(R.id.scrollview)).setOnScrollListener(mScrollListManager);
				// On other versions, the layout's own empty view is hidden in favour of the
				// inflated one added above.
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
			view = findViewById(R.id.header);
			if(view != null) {
			    // Tiled bitmap background for the header
			    ShapeDrawable topRect = new ShapeDrawable(new RectShape());
			    // A bitmap shader set to REPEAT on both axes tiles the header image across the
			    // whole header, whatever its size.
			    topRect.getPaint().setShader(new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.header_bar_bckg), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			    view.setBackgroundDrawable(topRect);
			}
		}
		// Paired with unRegisterCallback in onDestroy, so MainActivity no longer calls back into a
		// destroyed activity.
		MainActivity.registerCallback(this);
	}
    
    /**
     * Returns null when the layout had no contacts_list.
     */
    public ListView getListView() {
		return mListView;
	}
    
    public void setListAdapter(ListAdapter a_Adapter) {
    	mListView.setAdapter(a_Adapter);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
             // Items without adapter menu info are not handled here.
             menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         } catch (ClassCastException e) {
            return false;
        }
        // The adapter returns its cursor moved to the long-pressed row, so the column reads below
        // refer to that contact.
        Cursor cursor = (Cursor)getListView().getAdapter().getItem(menuInfo.position);
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
        		// The delete runs only after the user confirms. It marks mReload, but the list is
        		// queried again only on the next onResume.
        		final Uri uri = ContentUris.withAppendedId(
        				Contacts.People.CONTENT_URI, cursor.getLong(ContactListAdapter.ID_COLUMN_INDEX));
        		new AlertDialog.Builder(this).setMessage(R.string.action_contact_delete)
						.setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int arg1) {
						        ContactTools.deleteContact(phoneBook.this, uri);
						        mReload = true;																	       	
							}
        		})
        		.setNegativeButton(R.string.question_response_no, new DialogInterface.OnClickListener(){
    					public void onClick(DialogInterface dialog, int arg1) {}	
    				})
				.show();
                break;
            }

            case MENU_ITEM_TOGGLE_STAR: {
                // Toggle the star
                ContentValues values = new ContentValues(1);
                // Flips the starred flag: 0 becomes 1, and any non-zero value becomes 0.
                values.put(Contacts.People.STARRED, cursor.getInt(ContactListAdapter.STARRED_COLUMN_INDEX) == 0 ? 1 : 0);
				Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cursor.getInt(ContactListAdapter.ID_COLUMN_INDEX));
                // Writes the flag to the provider, then asks MainActivity to refresh its
                // favorites.
                getContentResolver().update(personUri,values,null, null);
                MainActivity.refreshFavorite();
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Reached after the delete dialog has been shown.
        return super.onContextItemSelected(item);
	}
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        // A null cursor leaves the menu empty, so no context menu appears.
        Cursor cursor = (Cursor)getListView().getAdapter().getItem(info.position);
        if (cursor != null) {
            // The row id from the adapter identifies the person, both for the edit intent and in
            // the URI.
            long id = info.id;
            Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
			menu.setHeaderTitle(cursor.getString(ContactListAdapter.NAME_COLUMN_INDEX));
			long phoneId = cursor.getLong(ContactListAdapter.PRIMARY_PHONE_ID_COLUMN_INDEX);
            // Call and SMS items are offered only when the contact has a primary phone id above 0.
            if(phoneId > 0) {
				CharSequence label = cursor.getString(ContactListAdapter.LABEL_COLUMN_INDEX);
				int type = cursor.getInt(ContactListAdapter.TYPE_COLUMN_INDEX);
				// Turns the phone type and custom label into display text, which is appended to
				// the call item's title.
				label = Contacts.Phones.getDisplayLabel(this, type, label);
				// ACTION_CALL on the phone row URI, which the system resolves to that number.
				Intent intent = new Intent(Intent.ACTION_CALL, 
		                ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, phoneId));
			
	            menu.add(0, MENU_ITEM_CALL, 0, getString(R.string.menu_callNumber) + " " + label).setIntent(intent);
				// An sms: URI built from the primary number opens a message to it.
				Intent smsintent = new Intent(Intent.ACTION_SENDTO,
	                    Uri.fromParts("sms", cursor.getString(ContactListAdapter.NUMBER_COLUMN_INDEX), null));
	            menu.add(0, MENU_ITEM_SEND_SMS, 0,  R.string.menu_sendSMS).setIntent(smsintent);
			}
            // The item text shows the opposite of the current starred state, matching the toggle
            // in onContextItemSelected.
            if (cursor.getInt(ContactListAdapter.STARRED_COLUMN_INDEX) == 0) {
                menu.add(0, MENU_ITEM_TOGGLE_STAR, 0, R.string.menu_addStar);
            } else {
           		menu.add(0, MENU_ITEM_TOGGLE_STAR, 0, R.string.menu_removeStar);
            }
			// Started by the menu without a request code, so no result comes back to
			// onActivityResult from this edit.
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editContact).setIntent(
					new Intent(Intent.ACTION_EDIT, personUri, this, EditContactActivity.class));
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteContact);					
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		if(AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onResume");
		// The landscape view is built on the first rotated resume with the current filter and
		// positions, and its first query is started right away. Later rotated resumes only forward
		// onResume to it.
		if(getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90) {
			if(mLandscapeView == null) {
				mLandscapeView = new LandscapeWiew(this, _contactsList, mFilter, mSelectedPos, mFirstVisiblePos);
				startQuery();
			} else {
				mLandscapeView.onResume();
			}
		} else {
			// Portrait: runs a new query only if something marked the data as changed since the
			// last load.
			if(mReload) {
				mReload = false;
				startQuery();
			} else if(mScrollListManager != null && !mAdapter.isLoading()) {
				// No query is running, so the list is marked busy but not loading: the next draw
				// loads the row details that onPause stopped.
				mScrollListManager.start();
				mAdapter.setLoading(false);
			}
		}
	}

	/**
	 * Stops row loading before pausing; onResume or the next query restarts it.
	 */
	@Override
	protected void onPause() {
		if(mScrollListManager != null)
			mScrollListManager.stop();
		if(mLandscapeView != null)
			mLandscapeView.onPause();
		super.onPause();
	}
	
	/**
	 * Closes the adapter's last cursor, since no further query will replace it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.unRegisterCallback(this);
		if (mAdapter != null) {
            Cursor c = mAdapter.getCursor();
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu) {
		super.onCreateOptionsMenu(a_Menu);
  		// Order of the options menu: add, about, then display group.
  		a_Menu.add(0, MENU_ADD, 0, R.string.menu_add).setIcon(R.drawable.menu_add);		
		a_Menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(R.drawable.menu_about);
		a_Menu.add(0, MENU_GROUP, 0, R.string.menu_group).setIcon(R.drawable.menu_display_group);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem a_Item) {
		boolean ret = false;
		// The entry order must match the FILTER_* values, since mFilter is used as the checked
		// index and a tapped index becomes mFilter.
		CharSequence[] displayGroups = {
				getResources().getString(R.string.filter_contact_all),
				getResources().getString(R.string.filter_contact_with_phonenumbers)
		};
		switch (a_Item.getItemId()) {			
		case MENU_ADD:
			newContact();			
			ret = true;
			break;
		case MENU_ABOUT:
			showAbout();
			ret = true;
			break;
		// This activity listens to the buttons and to the choices. onClick tells them apart by
		// a_Which. ret stays false for this item.
		case MENU_GROUP: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.select_group_title)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, this);
			builder.setSingleChoiceItems(
					displayGroups, mFilter, this);
			builder.show();
		}
		}		
		return ret;
	}
	
	/**
	 * Choice taps arrive with their index (0 or 1); OK and Cancel arrive with the negative
	 * BUTTON_POSITIVE and BUTTON_NEGATIVE constants. For example, with a stored filter of 1,
	 * tapping "all" sets mFilter to 0, then Cancel reads 1 back from preferences and nothing is
	 * queried.
	 */
	public void onClick(DialogInterface dialogInterface, int a_Which) {
		if (a_Which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putInt(PREF_DISPLAY_TYPE, mFilter).commit();
			// The landscape view gets the filter first, because startQuery delegates to it when it
			// exists.
			if(mLandscapeView != null)
				mLandscapeView.setFilter(mFilter);
			startQuery();
		} else if (a_Which == DialogInterface.BUTTON_NEGATIVE) {
			mFilter = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt(PREF_DISPLAY_TYPE, FILTER_PHONE_NUMBER);
		} else {
			// a display group was selected
			mFilter = a_Which;
		}
	}
	

	
	/**
	 * Any filter other than FILTER_PHONE_NUMBER gets the all-contacts title. A non-empty list adds
	 * its count, for example "(42)", and an empty one shows the bare title.
	 */
	private void setDefaultTitle() {
		String title = null;
		switch (mFilter) {
		case FILTER_PHONE_NUMBER:
			title = getResources().getString(R.string.phonebook_title_phone_only);
			break;
		default:
			title = getResources().getString(R.string.phonebook_title_all_contacts);
		}
		if(mTitle != null) {
			int count = mAdapter.getCount();
			if(count > 0) {
				mTitle.setText(title + " (" + mAdapter.getCount() + ")");
			} else {
				mTitle.setText(title);
			}
		}
	}
	
	/**
	 * Sent to the contact screen as the "backres" extra.
	 */
	public int getBackRes() {
		return R.string.phonebook_back_all_contacts;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int a_Position, long a_Id) {
		// Kept so the same row can be selected again after the next reload.
		mSelectedPos = a_Position;
		showContact(a_Id, a_Position);
	}
	
	protected void showContact(long a_Id, int a_Position) {
		// Opens ActionContactActivity for the contact. RESULT_OK on return sets mReload in
		// onActivityResult.
		Intent i = new Intent(Intent.ACTION_VIEW, ContactTools.contactUri(a_Id),
				this, ActionContactActivity.class)
				.putExtra("contactId", a_Id)
				.putExtra("backres", getBackRes());
		startActivityForResult(i, REQUEST_CODE_SHOW_CONTACT);
	}
	
	private void showAbout() {
		startActivityForResult(new Intent(this, AboutActivity.class), REQUEST_CODE_ABOUT);			
	}
	
	private void newContact() {
		startActivityForResult(new Intent(this, NewContactActivity.class),
				REQUEST_CODE_ADD_CONTACT);
	}

	private void search() {
		// Does nothing unless MainActivity's toolbar is showing. Otherwise it hides the toolbar
		// and asks the input method service to show the keyboard for the list.
		if(MainActivity.isToolbarVisible()) {
			MainActivity.hideToolbar();
			Object obj = getSystemService(Context.INPUT_METHOD_SERVICE);
			try {
				Method m;
				// showSoftInput(View, int) is looked up by name at runtime, and any failure there
				// is only logged in debug builds.
				m = obj.getClass().getMethod("showSoftInput", new Class[]{View.class, int.class});
				m.invoke(obj, getListView(), 0);
			} catch (Exception ex) {
				if(AppConfig.DEBUG)
					Log.v("PHONEBOOK", TAG + "search", ex);
			}
		}
	}

    public void onMyLinearLayoutSizeChanged(int w, int h, int oldw, int oldh) {
    	// Reacts only when the previous height was below 300 pixels, so a layout that grows from a
    	// small height brings the toolbar back.
    	if(oldh < 300) {
    		if(AppConfig.DEBUG)
				Log.v("PHONEBOOK", TAG + "onMyLinearLayoutSizeChanged, showToolbar");
			// The thread only posts to the UI thread, so showToolbar runs after the current
			// size-change callback has returned, not inside it.
			Thread t = new Thread() { 
			    @Override
				public void run() {
			        phoneBook.this.runOnUiThread(new Runnable() { 
			            @Override
						public void run() {
			            	MainActivity.showToolbar();
			            } 
			        }); 
			    } 
			};
			t.start();
		}
    }    
    
    @Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		// Only RESULT_OK from adding, editing or showing a contact marks a reload; other request
		// codes and results are ignored. For example, saving a new contact returns RESULT_OK, sets
		// mReload, and onResume then queries again.
		switch (a_RequestCode) {
		case REQUEST_CODE_ADD_CONTACT:
		case REQUEST_EDIT_CONTACT:
		case REQUEST_CODE_SHOW_CONTACT:
			// Contacts list will be reloaded
			if(a_ResultCode == Activity.RESULT_OK) {
				mReload = true;
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		// In landscape, keys go to LandscapeWiew first, and only unhandled ones fall through to
		// the default handling.
		if(mLandscapeView != null) {
			boolean handled = mLandscapeView.onKeyDown(a_KeyCode, a_Event);
			if(handled)
				return true;
		} else {
			switch (a_KeyCode) {
			// Portrait: the CALL key is always consumed, even when no row is selected or the row
			// has no tag.
			case KeyEvent.KEYCODE_CALL:
				if(getListView() != null && getListView().getSelectedView() != null) {
					// The row tag is the adapter's per-row cache, which holds the contact id and
					// name view.
					_selectedContact = (ContactListAdapter.ContactListItemCache) getListView().getSelectedView().getTag();
					if(_selectedContact == null)
						return true;	
					// Loads the contact's phones into CallTools, then dials.
					mCallTools.load(ContactTools.contactUri(_selectedContact.contactId), CallTools.FLAG_PHONES);
					mCallTools.call();
					return true;
				} else {
					return true;
				}
			}
		}
		return super.onKeyDown(a_KeyCode, a_Event);
	}

	public void startQuery() {
		if(mLandscapeView != null) {
			mLandscapeView.startQuery();
		} else {
			if (mScrollListManager != null && mQueryHandler != null) {
		        // Started for each query and on resume, and stopped in onPause.
		        mScrollListManager.start();
				// Cancels any query still pending under the same token, so an older result cannot
				// replace the newer one.
				mQueryHandler.cancelOperation(QUERY_TOKEN);
				switch (mFilter) {
				case FILTER_ALL_CONTACTS:
	                mQueryHandler.startQuery(QUERY_TOKEN, null, Contacts.People.CONTENT_URI,
	                        ContactListAdapter.CONTACTS_PROJECTION, null, null, "display_name COLLATE LOCALIZED ASC");
					break;
				case FILTER_PHONE_NUMBER:
	                mQueryHandler.startQuery(QUERY_TOKEN, null, Contacts.People.CONTENT_URI,
	                        ContactListAdapter.CONTACTS_PROJECTION, "primary_phone IS NOT NULL", null, "display_name COLLATE LOCALIZED ASC");
					break;
				}
	        }
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle icicle) {
		if(AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "onSaveInstanceState");
        super.onSaveInstanceState(icicle);
		// Portrait saves the list state, focus, selected row and first visible row. Landscape
		// saves its own state plus its selected row.
		if(mLandscapeView == null && getListView() != null) {
			if(AppConfig.DEBUG)
				Log.v("PHONEBOOK", TAG + "onSaveInstanceState, portrait");
	        // Save list state in the bundle so we can restore it after the QueryHandler has run
            icicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
            icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
            // When no row is selected this is -1, which makes onQueryComplete skip setSelection
            // after a restore.
            icicle.putInt(LIST_SELECTED_POS,getListView().getSelectedItemPosition());
            icicle.putInt(LIST_FIRST_VISIBLE_POS, getListView().getFirstVisiblePosition());
		} else if(mLandscapeView != null) {
			if(AppConfig.DEBUG)
				Log.v("PHONEBOOK", TAG + "onSaveInstanceState, landscape");
			mLandscapeView.onSaveInstanceState(icicle);
	        icicle.putInt(LIST_SELECTED_POS, mLandscapeView.getSelectedItemPosition());
		}
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle icicle) {
		if(AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "onRestoreInstanceState");
        super.onRestoreInstanceState(icicle);
        // Missing keys read as 0. The values are applied later by onQueryComplete or passed into
        // LandscapeWiew by onResume.
        mSelectedPos = icicle.getInt(LIST_SELECTED_POS);
        mFirstVisiblePos = icicle.getInt(LIST_FIRST_VISIBLE_POS);
        
		if(mLandscapeView == null) {
			if(AppConfig.DEBUG)
				Log.v("PHONEBOOK", TAG + "onRestoreInstanceState, portrait");
	        mListState = icicle.getParcelable(LIST_STATE_KEY);
	        mListHasFocus = icicle.getBoolean(FOCUS_KEY);
		} else {
			if(AppConfig.DEBUG)
				Log.v("PHONEBOOK", TAG + "onRestoreInstanceState, landscape");
			mLandscapeView.onRestoreInstanceState(icicle);
		}
    }
	
	/**
	 * Returns null when neither a landscape view nor a selected contact exists.
	 */
	protected Dialog onCreateDialog(int a_Id) {
		if(mLandscapeView != null) {
			return mLandscapeView.onCreateDialog(a_Id);
		} else if(_selectedContact != null) {
			return mCallTools.onCreateDialog(a_Id, _selectedContact.nameView.getText());
		}
		return null;
	}

	@Override
	public void onNewEvent(int a_Count) { }

	/**
	 * A main event from MainActivity queries again, unless the activity is already finishing.
	 */
	@Override
	public void onNewMainEvent(int a_Count) {
		if(!isFinishing())
			startQuery();
	}

	@Override
	public void onDeletedEvents() { }

	@Override
	public void onDeletedContactEvents(boolean a_ReloadEvents) { }

	/**
     * The query handler.
     */
    private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
		}

		/**
		 * Runs on the thread that created the handler, which is the UI thread in onCreate, so
		 * touching the adapter and views here is allowed.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if(AppConfig.DEBUG)
				Log.d("QueryHandler", "onQueryComplete, token = " + token);
			
			if (!isFinishing()) {
				// Clears the loading flag before the new cursor arrives, so rows bound from it can
				// load their details.
				mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);
                // Restore the saved list state, if any
                if (mListState != null) {
                    // The saved state is applied once and then cleared, so later reloads keep the
                    // user's current scroll position.
                    getListView().onRestoreInstanceState(mListState);
                    if (mListHasFocus) {
                        getListView().requestFocus();
                    }
                    mListHasFocus = false;
                    mListState = null;
                }
				// Runs after changeCursor so that the count in the title reflects the new rows.
				setDefaultTitle();
				if(mSelectedPos > -1) {
					getListView().setSelection(mSelectedPos);
				}
			} else {
				// While finishing, no adapter takes the cursor, so it is closed here.
				cursor.close();
			}
		}
	}
}
