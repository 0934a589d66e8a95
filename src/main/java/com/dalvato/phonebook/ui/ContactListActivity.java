/*
 * Shows a filterable contact list for several screens (all, starred, most or least called,
 * birthdays), or acts as a picker that hands a contact, phone or postal address back to the
 * caller. onCreate turns the launching intent into a mode bit set and a filter, then builds the
 * adapter, header row and title bar. onResume starts an asynchronous query, and the QueryHandler
 * callback installs the cursor, restores saved list state and puts the row count in the title.
 * mReload is the shared flag that makes the next onResume requery; it is set at creation, after an
 * OK result from a child screen and after a deletion. On the birthday screen, row ids are birthday
 * records and are mapped to people with getContactId before any person lookup.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Extensions;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;
import com.dalvato.tools.CallTools;
import com.dalvato.tools.ContactTools;
import com.dalvato.tools.Utils;
import com.dalvato.widget.MyListView;
import com.dalvato.widget.ScrollListManager;

/**
 * Extends ListActivity, so getListView and setListAdapter bind to the list declared in whichever
 * layout onCreate loads.
 */
public class ContactListActivity extends ListActivity {

    /**
     * Each mode combines the MODE_MASK_ flag bits below with a low part. For example, 0x9000002A
     * carries MODE_MASK_PICKER (0x80000000) and MODE_MASK_CREATE_NEW (0x10000000), so it is
     * treated as a picker and gets the new-contact header row, while 0x80000028 carries only the
     * picker bit.
     */
    static final int MODE_INSERT_OR_EDIT_CONTACT = 0x9000002D;
    static final int MODE_PICK_CONTACT = 0x80000028;
    static final int MODE_PICK_PHONE = 0xC0000032;
    static final int MODE_PICK_OR_CREATE_CONTACT = 0x9000002A;
    static final int MODE_PICK_POSTAL = 0xE0000037;
    /**
     * Flag bits tested with & elsewhere: CREATE_NEW adds a header row, NO_FILTER skips the first
     * text-filter call, and PICKER disables both menus and turns clicks into results.
     */
    static final int MODE_MASK_CREATE_NEW = 0x10000000;
    static final int MODE_MASK_NO_FILTER = 0x20000000;
    static final int MODE_MASK_NO_PRESENCE = 0x40000000;
    static final int MODE_MASK_PICKER = 0x80000000;
    /**
     * Value of mMode when no picker action matched; it has no PICKER bit, so clicks open the
     * contact screen.
     */
    static final int MODE_UNKNOWN = 0;

    private static final String TAG = "ContactList - ";
    /**
     * Bundle keys for the list's saved state and focus, written in onSaveInstanceState and read
     * back in onRestoreInstanceState.
     */
    private static final String LIST_STATE_KEY = "liststate";
    private static final String FOCUS_KEY = "listfocused";

    /**
     * One token for every list query, so cancelOperation in startQuery can drop an earlier pending
     * query.
     */
    private static final int QUERY_TOKEN = 42;

    /**
     * Context-menu item ids. Call, SMS and edit carry intents that the framework starts, while
     * delete and toggle-star are handled in onContextItemSelected.
     */
    private static final int MENU_ITEM_CALL = 2;
    private static final int MENU_ITEM_SEND_SMS = 4;
    private static final int MENU_ITEM_EDIT = 6;
    private static final int MENU_ITEM_DELETE = 7;
    private static final int MENU_ITEM_TOGGLE_STAR = 8;

    private QueryHandler mQueryHandler;
    private ContactListAdapter mAdapter;

    /**
     * Mode bit set derived from the launching intent in onCreate; it stays MODE_UNKNOWN for normal
     * browsing.
     */
    private int mMode;
    
    /**
     * Chooses which contact subset startQuery loads and which title and back label are shown. In
     * picker modes other than plain contact picking it keeps the field default.
     */
    private int mFilter;
    /**
     * When true, the next onResume requeries and clears the flag.
     */
    private boolean mReload;

    /**
     * Item cache of the row selected when the call key was pressed; onCreateDialog reads it back
     * for the contact name.
     */
    private ContactListAdapter.ContactListItemCache _selectedContact;

    /**
     * Set only for the create-shortcut action; it makes returnPickerResult build a launcher
     * shortcut instead of a plain data result.
     */
    private boolean mCreateShortcut;

    private CallTools mCallTools;

    // Title
    private String _defaultTitle;
    private TextView _title;
    private Button _addContact;
    
    // Scroll shortcut
    private ScrollListManager mScrollListManager;
    /**
     * List state and focus are held from onRestoreInstanceState until the first query result
     * arrives, because before then the list has no rows to restore into.
     */
    private Parcelable mListState = null;
    private boolean mListHasFocus;
    
    /**
     * Position of the last row opened with showContact, or -1. It is reapplied after each requery
     * so the list does not jump back to the top.
     */
    private int mSelectedPos;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle == null) {
            Log.v("PHONEBOOK", TAG+"onCreate, null");
        } else {
            Log.v("PHONEBOOK", TAG+"onCreate");
        }
        
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"SDK = " + Build.VERSION.SDK);
        // The same version test also picks the scroll hookup further down, so each layout must
        // contain the view type cast to there: MyListView on Cupcake, otherwise a FastScrollView
        // with id scrollview.
        if (Utils.getOsVersion() == Build.VERSION_CODES.CUPCAKE) {
            setContentView(R.layout.contact_list_3);
        } else {
            setContentView(R.layout.contact_list_2);
        }

        mMode = MODE_UNKNOWN;

        final Intent intent = getIntent();
        final String action = intent.getAction();
        boolean showBirthday = intent.getBooleanExtra("birthdays", false);

        if (showBirthday) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"sendBroadcast");
            // Sent only when the 'birthdays' extra is true, whatever filter is chosen below.
            sendBroadcast(new Intent("com.fac.phonebook.birthdays"));
        }

        // Maps the action and resolved MIME type to a mode. For example, ACTION_PICK on the people
        // type gives MODE_PICK_CONTACT with no filter, and ACTION_GET_CONTENT on a single person
        // gives MODE_PICK_OR_CREATE_CONTACT. Any other action is a normal browse whose filter
        // comes from the 'filter' extra, favorites when absent; a type matching none of the checks
        // leaves MODE_UNKNOWN.
        if (Intent.ACTION_PICK.equals(action)) {
            final String type = intent.resolveType(this);
            if (People.CONTENT_TYPE.equals(type)) {
                mMode = MODE_PICK_CONTACT;
                mFilter = phoneBook.CONTACT_LIST_FILTER_NONE;
            } else if (Phones.CONTENT_TYPE.equals(type)) {
                mMode = MODE_PICK_PHONE;
            } else if (ContactMethods.CONTENT_POSTAL_TYPE.equals(type)) {
                mMode = MODE_PICK_POSTAL;
            }
        } else if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            mMode = MODE_PICK_OR_CREATE_CONTACT;
            mCreateShortcut = true;
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            final String type = intent.resolveType(this);
            if (People.CONTENT_ITEM_TYPE.equals(type)) {
                mMode = MODE_PICK_OR_CREATE_CONTACT;
            } else if (Phones.CONTENT_ITEM_TYPE.equals(type)) {
                mMode = MODE_PICK_PHONE;
            } else if (ContactMethods.CONTENT_POSTAL_ITEM_TYPE.equals(type)) {
                mMode = MODE_PICK_POSTAL;
            }
        } else if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            mMode = MODE_INSERT_OR_EDIT_CONTACT;
        } else {
        	// defaults to the favorites list
        	mFilter = getIntent().getIntExtra("filter", phoneBook.CONTACT_LIST_FILTER_FAVORITE);
        }

        mReload = true;

        mCallTools = new CallTools(this);

        _title = (TextView) findViewById(R.id.title_text);
        _addContact = (Button) findViewById(R.id.title_button_add);

        mSelectedPos = -1;

        // Display (or not) the add button (add button is not displayed in the call count and birthday screens)
        if (mFilter == phoneBook.CONTACT_LIST_FILTER_LESS_CALL || mFilter == phoneBook.CONTACT_LIST_FILTER_MOST_CALL || mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY)
        {
        	// Call-count and birthday screens use the call item layout and offer no add button.
        	_addContact.setVisibility(View.GONE);
            mAdapter = ContactListAdapter.newInstance(this, R.layout.contacts_list_item_call, null, mFilter); // set favorite/call info
        }
        else
        {
            /// Event for Add/new contact
        	_addContact.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					newContact();
				}
			});
            
            mAdapter = ContactListAdapter.newInstance(this, R.layout.contacts_list_item, null, mFilter);
        }

        ListView list = getListView();
        // Modes carrying MODE_MASK_NO_FILTER, such as postal picking (0xE0000037), skip this call.
        if ((mMode & MODE_MASK_NO_FILTER) != MODE_MASK_NO_FILTER) {
            list.setTextFilterEnabled(true);
        }

        // MODE_PICK_OR_CREATE_CONTACT and MODE_INSERT_OR_EDIT_CONTACT get a 'new contact' header
        // row. It becomes position 0 with id -1 and shifts the data rows by one, which
        // onListItemClick relies on.
        if ((mMode & MODE_MASK_CREATE_NEW) == MODE_MASK_CREATE_NEW) {
            View header = getLayoutInflater().inflate(
                    android.R.layout.simple_list_item_1, list, false);
            TextView headerText = (TextView) header.findViewById(android.R.id.text1);
            // Add the header item
            headerText.setText(R.string.pickerNewContactHeader);
            // Put a + in front of the text
            headerText.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.btn_add_normal),
                    null, null, null);
            headerText.setPadding(10, 0, 0, 0);            
            headerText.setCompoundDrawablePadding(10);
            // Add it as the first item
            list.addHeaderView(header);

            // The header row takes the place of the title-bar add button.
            _addContact.setVisibility(View.GONE);
        }
        
        // The header must be added before setListAdapter on these platform versions, which is why
        // it comes first.
        setListAdapter(mAdapter);

        // Automatic saving is off; onSaveInstanceState stores the state explicitly so it can be
        // reapplied only after the asynchronous query has filled the list.
        getListView().setSaveEnabled(false);

        getListView().setTextFilterEnabled(true);

        // Long presses on rows reach this activity's onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        mQueryHandler = new QueryHandler(this);

        /// Fast scroller shortcut
        mScrollListManager = new ScrollListManager(this, getListView(), mAdapter);

        // The scroll manager shares the adapter and is hooked to MyListView on Cupcake or to the
        // FastScrollView otherwise. startQuery calls its start before each load.
        if (Utils.getOsVersion() == Build.VERSION_CODES.CUPCAKE) {
    		((MyListView) getListView()).setListener(mScrollListManager);
        } else {
    		((FastScrollView) findViewById(R.id.scrollview)).setOnScrollListener(mScrollListManager);
        }

        // header
        ShapeDrawable fillShape = new ShapeDrawable(new RectShape());
        // Repeat tiling spreads the header bitmap over the whole header area, whatever its width.
        BitmapShader fillShader = new BitmapShader(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.header_bar_bckg),
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        fillShape.getPaint().setShader(fillShader);
        findViewById(R.id.header).setBackgroundDrawable(fillShape);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the cursor last installed by the query callback, if it is still open.
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onResume");
        // check the favorite
        if (mReload || (mFilter == phoneBook.CONTACT_LIST_FILTER_FAVORITE && MainActivity.isFavoriteChanged())) {
            // Requeries on the first resume, after mReload was set, or on the favorites screen
            // when MainActivity reports a favorites change.
            mReload = false;
            startQuery();
        }
    }

    public boolean onCreateOptionsMenu(Menu a_Menu) {
        boolean ret = false;
        // Picker modes add no items and return false, so no options menu is shown.
        if ((mMode & MODE_MASK_PICKER) != MODE_MASK_PICKER) {
            a_Menu.add(Menu.NONE, phoneBook.MENU_ADD, 0, R.string.menu_add)
                    .setIcon(R.drawable.menu_add);
            a_Menu.add(Menu.NONE, phoneBook.MENU_ABOUT, 0, R.string.menu_about)
                    .setIcon(R.drawable.menu_about);

            ret = super.onCreateOptionsMenu(a_Menu);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item) {
        boolean bRet;

        switch (a_Item.getItemId()) {
        case phoneBook.MENU_ADD:
            newContact();
            bRet = true;
            break;

        case phoneBook.MENU_ABOUT:
            showAbout();
            bRet = true;
            break;

        default:
            bRet = false;
        }

        return bRet;
    }
    
    /*
     * Gives customized title (based on /res/string.xml).
     * Displays only related part of customized title (based on the activity calling this main activity)
     */
    private void setDefaultTitle() {
    	// Called from the query callback, so the count reflects the freshly installed cursor. A
    	// filter value outside these cases keeps the previous _defaultTitle.
    	switch (mFilter) {
        	case phoneBook.CONTACT_LIST_FILTER_NONE:    // displays "All Contacts"
                _defaultTitle = getResources().getString(R.string.phonebook_title_all_contacts);        		
        		break;
        	case phoneBook.CONTACT_LIST_FILTER_FAVORITE:    // displays "Favorites"
                _defaultTitle = getResources().getString(R.string.phonebook_title_favorites);
        		break;
        	case phoneBook.CONTACT_LIST_FILTER_MOST_CALL:    // displays "Most Called"
                _defaultTitle = getResources().getString(R.string.phonebook_title_most_call);
        		break;
        	case phoneBook.CONTACT_LIST_FILTER_LESS_CALL:    // displays "Less Called"
                _defaultTitle = getResources().getString(R.string.phonebook_title_less_call);
        		break;
        	case phoneBook.CONTACT_LIST_FILTER_BIRTHDAY:    // displays "Birthdays"
                _defaultTitle = getResources().getString(R.string.phonebook_title_birthday);
        		break;
    	} 
        // Appends number of contacts when the list is not empty
        int cnt = mAdapter.getCount();
        // With 12 rows on the favorites screen the title reads the favorites string followed by "
        // (12)"; an empty list shows the bare string.
        if (cnt > 0) {
        	_title.setText(_defaultTitle + " ("+mAdapter.getCount()+")");
        } else {
        	_title.setText(_defaultTitle); 
        }
    }
    
    /*
     * Returns the string to be used in order to display title of the activity calling this main activity
     */
    public int getBackRes() {
        // Sent to the contact screen as the 'backres' extra in showContact. Normal and picker
        // lists fall through to the generic back string.
        int res;

        switch (mFilter) {
        case phoneBook.CONTACT_LIST_FILTER_FAVORITE:
            res = R.string.phonebook_back_favorites;
            break;
        case phoneBook.CONTACT_LIST_FILTER_MOST_CALL:
            res = R.string.phonebook_back_most_call;
            break;
        case phoneBook.CONTACT_LIST_FILTER_LESS_CALL:
            res = R.string.phonebook_back_less_call;
            break;
        case phoneBook.CONTACT_LIST_FILTER_BIRTHDAY:
            res = R.string.phonebook_back_birthday;
            break;
        default:
            res = R.string.back;
            break;
        }

        return res;
    }

    private void returnPickerResult(String name, Uri uri) {
        final Intent intent = new Intent();

        // A shortcut result wraps a view intent for the contact, its name and an icon: the contact
        // photo when one loads, otherwise the launcher resource.
        if (mCreateShortcut) {
            final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, uri);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            Bitmap bitmap = People.loadContactPhoto(this, uri, 0, null);
            if (bitmap != null) {
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            } else {
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_contacts));
            }

            setResult(RESULT_OK, intent);
        } else {
            // Other pickers return only the URI as the result data.
            setResult(RESULT_OK, intent.setData(uri));
        }
        // The picker finishes in both cases so the caller receives the result.
        finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int a_Position, long a_Id) {
        // Insert-or-edit hands off to the new or edit screen and finishes.
        // FLAG_ACTIVITY_FORWARD_RESULT sends that screen's result straight back to whoever started
        // this list, and the original extras are copied so it sees the same request.
        if (mMode == MODE_INSERT_OR_EDIT_CONTACT) {
            Intent intent;
            // Position 0 is the 'new contact' header that this mode always has.
            if (a_Position == 0) {
                intent = new Intent(Intent.ACTION_INSERT, null, this,
                        NewContactActivity.class);
            } else {
                intent = new Intent(Intent.ACTION_EDIT, ContentUris
                    .withAppendedId(People.CONTENT_URI, a_Id), this,
                    EditContactActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
            finish();
        } else if (a_Id != -1) {
            // Without the picker bit, the position is remembered and the contact screen opens.
            if ((mMode & MODE_MASK_PICKER) == 0) {
                mSelectedPos = a_Position;
                showContact(a_Id, a_Position);
            } else if (mMode == MODE_PICK_CONTACT
                    || mMode == MODE_PICK_OR_CREATE_CONTACT) {
                final Uri uri = ContentUris.withAppendedId(
                        People.CONTENT_URI, a_Id);

                // Worked example: in MODE_PICK_OR_CREATE_CONTACT the header is position 0, so
                // tapping position 3 reads adapter row 2 for the shortcut name.
                if (mCreateShortcut) {
                    // Subtract one if the Create New Contact item is present
                    final Cursor cursor = (Cursor) mAdapter.getItem(a_Position -
                            ((mMode == MODE_PICK_OR_CREATE_CONTACT) ? 1 : 0));
                    returnPickerResult(cursor.getString(ContactListAdapter.NAME_COLUMN_INDEX), uri);
                } else {
                    returnPickerResult(null, uri);
                }
            } else if (mMode == MODE_PICK_PHONE) {
                // The returned URI uses the row's primary phone id, not the person id.
                final Uri uri = ContentUris.withAppendedId(Phones.CONTENT_URI,
                        ((Cursor) mAdapter.getItem(a_Position)).getLong(ContactListAdapter.PRIMARY_PHONE_ID_COLUMN_INDEX));
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
            } else if (mMode == MODE_PICK_POSTAL) {
                // The rows are people, so the person's first postal address is looked up.
                final Cursor postal = getContentResolver().query(Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, a_Id), "contact_methods"),
                        new String[] { ContactMethods._ID }, ContactMethods.KIND + "=?", new String[] { Integer.toString(android.provider.Contacts.KIND_POSTAL) }, null);
                // A contact without a postal address returns nothing and the picker stays open;
                // the lookup cursor is closed either way.
                if (postal.moveToFirst()) {
                    setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactMethods.CONTENT_URI, postal.getLong(0))));
                    finish();
                }
                postal.close();
            }
        } else {
            // Handle the create new contact item
            if ((mMode & MODE_MASK_CREATE_NEW) == MODE_MASK_CREATE_NEW &&
                    a_Position == 0) {
                // Create new contact
                final Intent newContact = new Intent(Intent.ACTION_INSERT,
                   People.CONTENT_URI);
        
                // The created contact comes back in onActivityResult and is returned as the pick
                // result.
                startActivityForResult(newContact, phoneBook.REQUEST_SUBACTIVITY_NEW_CONTACT);
            }
        }
    }

    protected void showContact(long a_Id, int a_Position) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"showContact, id = "+a_Id);
        // Birthday rows carry birthday record ids, which are mapped to the person id first; an
        // unknown record maps to -1.
        if (mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
            a_Id = getContactId(a_Id);
        }

        Intent i = new Intent(Intent.ACTION_VIEW, ContactTools.contactUri(a_Id),
                this, ActionContactActivity.class)
                .putExtra("contactId", a_Id)
                .putExtra("backres", getBackRes());

        // Tells the contact screen it was opened from the favorites list.
        if (mFilter == phoneBook.CONTACT_LIST_FILTER_FAVORITE) {
            i.putExtra("favorites", true);
        }
        // An OK result from this screen sets mReload in onActivityResult.
        startActivityForResult(i, phoneBook.REQUEST_CODE_SHOW_CONTACT);
    }

    protected void showAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivityForResult(i, phoneBook.REQUEST_CODE_ABOUT);
    }

    protected void newContact() {
        Intent i = new Intent(this, NewContactActivity.class);
        if (mFilter == phoneBook.CONTACT_LIST_FILTER_FAVORITE) {
            i.putExtra("favorites", true);
        }
        startActivityForResult(i, phoneBook.REQUEST_CODE_ADD_CONTACT);
    }

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        switch (a_RequestCode) {
        case phoneBook.REQUEST_SUBACTIVITY_NEW_CONTACT:
            // A contact was created
            if (a_ResultCode == RESULT_OK && a_Data != null) {
                // Returns the new contact to the caller as if it had been picked from the list,
                // with its shortcut-name extra as the name.
                Uri newContact = a_Data.getData();
                final String name = a_Data.getStringExtra(
                        Intent.EXTRA_SHORTCUT_NAME);
                returnPickerResult(name, newContact);
            }
            break;
        case phoneBook.REQUEST_CODE_SHOW_CONTACT:
        case phoneBook.REQUEST_CODE_ADD_CONTACT:
        case phoneBook.REQUEST_EDIT_CONTACT:
            // Changes made on these screens show up through the requery on the following onResume.
            if (a_ResultCode == RESULT_OK) {
                mReload = true;
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
        boolean bRet;

        switch (a_KeyCode) {
        case KeyEvent.KEYCODE_CALL:
            // With no selected row, such as in touch mode, the key is consumed and nothing is
            // dialled.
            if ( getListView().getSelectedView() == null ) {
                bRet = true;
                break;
            }
            // The selected row's tag is expected to be the adapter's item cache, which holds the
            // contact id.
            _selectedContact = (ContactListAdapter.ContactListItemCache) getListView()
                    .getSelectedView().getTag();
            if (_selectedContact == null) {
                bRet = true;
                break;
            }
            // CallTools is loaded with the contact's phones before calling. Its dialogs come back
            // through onCreateDialog, which needs the _selectedContact set here.
            mCallTools.load(ContactTools.contactUri(_selectedContact.contactId),
                    CallTools.FLAG_PHONES);
            mCallTools.call();

            bRet = true;
            break;

        default:
            bRet = super.onKeyDown(a_KeyCode, a_Event);
        }

        return bRet;
    }

    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context a_Context) {
            super(a_Context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Once the activity is finishing the adapter is not given the result, so the cursor is
            // closed here instead.
            if (!isFinishing()) {
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);

                // Now that the cursor is populated again, it's possible to restore the list state
                if (mListState != null) {
                    // Saved state is applied once and then cleared, so later requeries do not jump
                    // back to it.
                    getListView().onRestoreInstanceState(mListState);
                    if (mListHasFocus) {
                        getListView().requestFocus();
                    }
                    mListHasFocus = false;
                    mListState = null;
                }
                
            	setDefaultTitle();
            	
            	// Restore the new scroll position of the list view without this it would select
            	// the first element of the list.
            	if (mSelectedPos > -1) {
            		// Runs after the state restore, so mSelectedPos decides the final position.
            		getListView().setSelection(mSelectedPos);
            	}

            } else {
                cursor.close();
            }
        }
    }

    public void startQuery() {
    	mScrollListManager.start();

        // Keeps only the newest request for QUERY_TOKEN pending.
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        // Each filter has its own selection and sort order. Birthday rows come from the extensions
        // table, so their ids are not person ids.
        switch (mFilter) {
        case phoneBook.CONTACT_LIST_FILTER_NONE:
            mQueryHandler.startQuery(QUERY_TOKEN, null, People.CONTENT_URI,
                    ContactListAdapter.CONTACTS_PROJECTION, null, null,
                    "display_name COLLATE LOCALIZED ASC");
            break;
        case phoneBook.CONTACT_LIST_FILTER_FAVORITE:
            mQueryHandler.startQuery(QUERY_TOKEN, null, People.CONTENT_URI,
                    ContactListAdapter.CONTACTS_PROJECTION, "starred=1", null,
                    "display_name COLLATE LOCALIZED ASC");
            break;
        case phoneBook.CONTACT_LIST_FILTER_MOST_CALL:
            // Only people contacted at least once are listed, highest count first, with ties
            // ordered by name.
            mQueryHandler.startQuery(QUERY_TOKEN, null, People.CONTENT_URI,
                    ContactListAdapter.CONTACTS_PROJECTION,
                    "times_contacted > 0", null,
                    "times_contacted DESC, display_name ASC");
            break;
        case phoneBook.CONTACT_LIST_FILTER_LESS_CALL:
            // 5184000000 ms is 60 × 86,400,000 ms. Rows last contacted before that cutoff are
            // listed, most-contacted first, then by name.
            long ts = System.currentTimeMillis()
                    - 5184000000L;
    		// Contacts not contacted during the last 60 days
    		mQueryHandler.startQuery(QUERY_TOKEN, null, People.CONTENT_URI,
                    ContactListAdapter.CONTACTS_PROJECTION,
                    "last_time_contacted < ?",
                    new String[]{Long.toString(ts)},
                    "times_contacted DESC, display_name ASC");

            break;
        case phoneBook.CONTACT_LIST_FILTER_BIRTHDAY:
            mQueryHandler.startQuery(QUERY_TOKEN, null,
                    Extensions.CONTENT_URI, ContactListAdapter.BIRTHDAY_PROJECTION,
                            "name=?", new String[] { "BIRTHDAY" }, null);
            break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Stored explicitly because the list's own saving is disabled in onCreate.
        icicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
        icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        // Held until onQueryComplete, since restoring now would apply to an empty list.
        mListState = icicle.getParcelable(LIST_STATE_KEY);
        mListHasFocus = icicle.getBoolean(FOCUS_KEY);
    }
    
    //
    // Call stuff
    //
    @Override
    protected Dialog onCreateDialog(int a_Id) {
        // Dialog ids are interpreted by CallTools. With no call-key selection there is nothing to
        // show, and null is returned.
        return _selectedContact != null ? mCallTools.onCreateDialog(a_Id,
                _selectedContact.nameView.getText()) : null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View a_View,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Picker modes get no context menu.
        if ((mMode & MODE_MASK_PICKER) != MODE_MASK_PICKER) {
            Cursor cursor;
            Uri personUri;
            // Get the menu info.
            AdapterView.AdapterContextMenuInfo info;
            try {
                // A menu info of another type leaves the menu empty.
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            } catch (ClassCastException e) {
                return;
            }

            // On the birthday screen the row is a fresh query for the mapped person and is closed
            // at the end. Other screens read the adapter's row, which stays owned by the adapter.
            if (mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
            	// for birthday bank list we need to recover the contactId to display the persons name for this birthday event
            	long id = getContactId(info.id);
                personUri = ContentUris.withAppendedId(People.CONTENT_URI, id);
            	cursor = getContentResolver().query(personUri, ContactListAdapter.CONTACTS_PROJECTION, null, null, null);
            	cursor.moveToFirst();
            } else {
	            cursor = (Cursor) getListView().getAdapter().getItem(
	                    info.position);
	            personUri = ContentUris.withAppendedId(People.CONTENT_URI, info.id);
            }
            
            if (cursor != null) {
                menu.setHeaderTitle(cursor.getString(ContactListAdapter.NAME_COLUMN_INDEX));

                // Add Call op.
                long phoneId = cursor.getLong(ContactListAdapter.PRIMARY_PHONE_ID_COLUMN_INDEX);
                // Call and SMS items appear only when the person has a primary phone; a phoneId of
                // 0 or less means none.
                if (phoneId > 0) {
                    CharSequence phoneType = cursor.getString(ContactListAdapter.LABEL_COLUMN_INDEX);
                    int type = cursor.getInt(ContactListAdapter.TYPE_COLUMN_INDEX);
                    // A custom label is used as given; otherwise the type code is turned into its
                    // standard label text.
                    phoneType = Phones.getDisplayLabel(this, type, phoneType);

                    Intent intent = new Intent(Intent.ACTION_CALL,
                            ContentUris.withAppendedId(Phones.CONTENT_URI,
                                    phoneId));
                    menu.add(Menu.NONE, MENU_ITEM_CALL, 0,
                            getString(R.string.menu_callNumber)+" "+phoneType).setIntent(intent);
                    menu
                            .add(Menu.NONE, MENU_ITEM_SEND_SMS, 0,
                                    R.string.menu_sendSMS)
                            .setIntent(
                                    new Intent(Intent.ACTION_SENDTO, Uri
                                            .fromParts("sms", cursor
                                                    .getString(ContactListAdapter.NUMBER_COLUMN_INDEX), null)));
                }
                // Toggle star
                if (cursor.getInt(ContactListAdapter.STARRED_COLUMN_INDEX) == 0) {
                    // The label follows the current starred value, so the item reads as add or
                    // remove.
                    menu.add(Menu.NONE, MENU_ITEM_TOGGLE_STAR, 0,
                            R.string.menu_addStar);
                } else {
                    menu.add(Menu.NONE, MENU_ITEM_TOGGLE_STAR, 0,
                            R.string.menu_removeStar);
                }
                // Edit contact
                menu.add(
                        Menu.NONE,
                        MENU_ITEM_EDIT,
                        0,
                        R.string.menu_editContact)
                        .setIntent(
                                new Intent(Intent.ACTION_EDIT, personUri, this,
                                        EditContactActivity.class));
                // Delete contact
                menu.add(Menu.NONE, MENU_ITEM_DELETE, 0,
                        R.string.menu_deleteContact);
                
                if (mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
                	cursor.close(); // this cursor was queried here, not owned by the adapter
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final Cursor cursor;

        // Get the menu info.
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Another info type means the row cannot be located, so the item is not handled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        if (mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
        	// for birthday bank list we need to recover the contactId to display the persons name for this birthday event
        	long id = getContactId(info.id);
            Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, id);
        	cursor = getContentResolver().query(personUri, ContactListAdapter.CONTACTS_PROJECTION, null, null, null);
        	cursor.moveToFirst();
        } else {
	        cursor = (Cursor) getListView().getAdapter().getItem(
	                info.position);
        }
        switch (item.getItemId()) {
        case MENU_ITEM_DELETE: {
            // The URI is captured before the dialog is shown, so the listener needs no cursor. On
            // the birthday screen that cursor is already closed below by the time the user
            // answers.
            final Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, cursor
                    .getLong(ContactListAdapter.ID_COLUMN_INDEX));
            new AlertDialog.Builder(this)
                    .setMessage(R.string.action_contact_delete)
                    .setPositiveButton(R.string.question_response_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int arg1) {
                                    ContactTools.deleteContact(ContactListActivity.this,
                                            uri);
                                    // No query is started here; the list refreshes on the next
                                    // onResume.
                                    mReload = true;
                                }
                            })
                    .setNegativeButton(R.string.question_response_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int arg1) {
                                    // No-op
                                }
                            }).show();
            break;
        }

        case MENU_ITEM_TOGGLE_STAR: {
            ContentValues values = new ContentValues(1);
            // A starred value of 0 becomes 1, and any other value becomes 0.
            values.put(People.STARRED, (cursor.getInt(ContactListAdapter.STARRED_COLUMN_INDEX)==0) ? 1 : 0);
            Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI,
                    cursor.getInt(ContactListAdapter.ID_COLUMN_INDEX));
            this.getContentResolver().update(personUri, values, null, null);
            MainActivity.refreshFavorite();
            if (mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
            	cursor.close(); // this cursor was queried here, not owned by the adapter
            }
            // Returning here skips the shared close below, which is why this case closes the
            // birthday cursor itself.
            return true;
        }

        default:
            break;
        }
        
        // Close properly the cursor
        if (mFilter == phoneBook.CONTACT_LIST_FILTER_BIRTHDAY) {
        	cursor.close(); // this cursor was queried here, not owned by the adapter
        }
        
        // Call, SMS and edit items reach this line, and the superclass returns false. The
        // framework then starts the intents attached in onCreateContextMenu.
        return super.onContextItemSelected(item);
    }
    
    // get the contactId matching this birthdayId
    private long getContactId(long birthdayId) {
	    // Reads the 'person' column of the birthday extension row; a null cursor or a missing row
	    // gives -1.
	    Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Extensions.CONTENT_URI, birthdayId),
	            new String[] { "person" }, null, null, null);
	    long personId = -1;
	    if (cursor != null) {
	    	if (cursor.moveToFirst())
	    		personId = cursor.getLong(0);
	    	cursor.close();
	    }
	    return personId;
    }

 }
