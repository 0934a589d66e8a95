/*
 * Shows social network status entries for the contact given as the intent's data URI, or, with no
 * URI, queries with the person key "-2". onCreate sets up the title, the add button, the adapter,
 * an async query handler and the scroll manager; onResume starts the first query. onQueryComplete
 * hands the cursor to the adapter, restores saved list state and updates the title count. The add
 * button and the context menu start account and friend activities whose results chain through
 * onActivityResult, and a finished ADD_FRIENDS request triggers a requery. Deleting from the
 * context menu removes the status row and clears that provider's bit from the account.
 */
package com.dalvato.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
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
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.event.TSnAccount;
import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.tools.CallTools;
import com.dalvato.tools.ContactTools;
import com.dalvato.widget.MyListView;
import com.dalvato.widget.ScrollListManager;

/**
 * view an social network given a person uri, or the local social network (the database is peopleset)
 */
public class ViewSnActivity extends ListActivity {

	private static final String TAG = "ViewSnActivity - ";

	/**
	 * Menu ids are offsets from Menu.FIRST and only need to differ from each other.
	 */
	private static final int MENU_ITEM_ADD_FRIENDS = Menu.FIRST + 1;
	private static final int MENU_ITEM_REMOVE_FRIENDS = Menu.FIRST + 3;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 6;

	private static final int ADD_FRIENDS = 3023;

	/**
	 * PROVIDER_PICKED and NEW_PROVIDER_PICKED keep the contact and no-contact paths apart in
	 * onActivityResult.
	 */
	private static final int PROVIDER_PICKED = 3024;
	private static final int NEW_PROVIDER_PICKED = 3022;

	/**
	 * Shared by cancelOperation and startQuery, so a new query replaces any pending one.
	 */
	private static final int QUERY_TOKEN_SOCIAL_NETWORK = 42;

	private SnAdapter mAdapter;

	private QueryHandler mQueryHandler;

	private ScrollListManager mScrollListManager;

	private CallTools mCallTools;

	private Uri mContactUri;

	private String _defaultTitle;
	private TextView _title;

	private Button _addContact;

	/**
	 * Set in onCreate, so only the first onResume after creation queries; later resumes keep the
	 * current data.
	 */
	private boolean mReload;

	/**
	 * -1 makes onQueryComplete skip setSelection.
	 */
	private int mSelectedPos;


	private static final String LIST_STATE_KEY = "liststate";

	private static final String FOCUS_KEY = "listfocused";

	/**
	 * Held from onRestoreInstanceState until the next query completes, then cleared.
	 */
	private Parcelable mListState = null;

	private boolean mListHasFocus;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (icicle == null) {
			Log.v("PHONEBOOK", TAG + "onCreate, null");
		} else {
			Log.v("PHONEBOOK", TAG + "onCreate");
		}

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// API level "3" gets its own layout; every other SDK string uses contact_list_2.
		if (Build.VERSION.SDK.equals("3")) {
			setContentView(R.layout.contact_list_3);
		} else {
			setContentView(R.layout.contact_list_2);
		}
		// Read the requested contact detail, or the whole peopleset
		final Intent intent = getIntent();
		// A null URI selects the list without a contact.
		mContactUri = intent.getData();

		mReload = true;
		mCallTools = new CallTools(this);
		_title = (TextView) findViewById(R.id.title_text);
		_addContact = (Button) findViewById(R.id.title_button_add);

		mSelectedPos = -1;

		// The button is hidden unless an account exists. With a contact, it picks a provider
		// through ACTION_CHOOSER; without one, it uses ACTION_INSERT. Each path returns under its
		// own request code.
		TSnAccount acc = SocialNetWorkEngine.getSnAccount(this);
		if (mContactUri != null) {
			_defaultTitle = ContactTools.getName(this, mContactUri);
			if (acc == null) {
				_addContact.setVisibility(View.GONE);
			}
			_addContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_CHOOSER, null, ViewSnActivity.this,
									MyProfileAccountsActivity.class);
					startActivityForResult(intent, PROVIDER_PICKED);
				}
			});

		} else {
			_defaultTitle = getResources().getString(R.string.sn_my_sn);
			if (acc == null) {
				_addContact.setVisibility(View.GONE);
			} else {
				_addContact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_INSERT, null, ViewSnActivity.this,
										MyProfileAccountsActivity.class);
						startActivityForResult(intent, NEW_PROVIDER_PICKED);
					}

				});
			}
		}

		// The adapter starts with no cursor; its loading flag keeps the list from looking empty
		// until the query returns.
		mAdapter = new SnAdapter(this, R.layout.sn_list_item, null, mContactUri);
		ListView oListView = getListView();
		oListView.setTextFilterEnabled(true);
		setListAdapter(mAdapter);

		// The list's automatic state saving is off; onSaveInstanceState stores it manually, and it
		// is restored only after data arrives, when there are rows to position on.
		getListView().setSaveEnabled(false);

		getListView().setOnCreateContextMenuListener(this);

		mQueryHandler = new QueryHandler(this);
		// The cast requires the layout's list to be a MyListView.
		mScrollListManager = new ScrollListManager(this, getListView(), mAdapter);
		((MyListView) getListView()).setListener(mScrollListManager);

		// The header bitmap is tiled in both directions through a BitmapShader on a rectangle
		// drawable.
		final Bitmap background = BitmapFactory
						.decodeResource(getResources(), R.drawable.header_bar_bckg);

		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		drawable.getPaint().setShader(
						new BitmapShader(background, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

		findViewById(R.id.header).setBackgroundDrawable(drawable);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Close the cursor
		Cursor cursor = mAdapter.getCursor();
		// After changeCursor the adapter holds the query cursor, so it is closed here.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG+"onResume");
		if (mReload) {
			mReload = false;
			startQuery();
		}
	}

	private void setDefaultTitle() {
		// A count is appended only when rows exist; with 4 rows the title reads "Name (4)", with 0
		// just "Name".
		int mCount = mAdapter.getCount();
		if (mCount > 0) {
			_title.setText(_defaultTitle + " (" + mAdapter.getCount() + ")");
		} else {
			_title.setText(_defaultTitle);
		}

	}

	/**
	 * @return resources ID for "back" text.
	 */
	public int getBackRes() {
		return R.string.back;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int a_Position, long a_Id) {

		SnAdapter.SnListItemCache cache = (SnAdapter.SnListItemCache) v.getTag();

		// Rows without a URL, or with an empty one, ignore the click.
		if (cache.url != null && cache.url.length() > 0)
			CallTools.showUri(this, Uri.parse(cache.url));

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (a_RequestCode == PROVIDER_PICKED && a_ResultCode == RESULT_OK) {
			// providerID is -1 if the picker returned no "provider" extra.
			final int providerID = a_Data.getIntExtra("provider", -1);
			TSnAccount snAccount = SocialNetWorkEngine.getSnAccount(this);
			// The contact URI goes along as data; the NEW_PROVIDER_PICKED branch sends no data.
			Intent it = new Intent(this, MyProfileAddFriendsActivity.class).setData(mContactUri).putExtra(
							"snKey", snAccount.Key).putExtra(
							"provider", providerID);
			startActivityForResult(it, ADD_FRIENDS);

		} else if (a_RequestCode == NEW_PROVIDER_PICKED && a_ResultCode == RESULT_OK) {
			final int providerID = a_Data.getIntExtra("provider", -1);
			TSnAccount snAccount = SocialNetWorkEngine.getSnAccount(this);
			Intent it = new Intent(this, MyProfileAddFriendsActivity.class).putExtra(
							"snKey", snAccount.Key).putExtra(
							"provider", providerID);
			startActivityForResult(it, ADD_FRIENDS);

		} else if (a_RequestCode == ADD_FRIENDS) {
			startQuery();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		boolean bKeyHandled = false;

		switch (a_KeyCode) {
			case KeyEvent.KEYCODE_CALL:
				// The call key is consumed even without a contact, so the default call handling
				// never runs here.
				if (mContactUri == null) {
					bKeyHandled = true;
				} else {
					// Phone numbers must be loaded before call() can dial.
					mCallTools.load(mContactUri, CallTools.FLAG_PHONES);
					mCallTools.call();
					bKeyHandled = true;
				}
				break;

			default:
				bKeyHandled = super.onKeyDown(a_KeyCode, a_Event);
				break;
		}
		return bKeyHandled;
	}

	public void startQuery() {
		String key;
		// With a contact the key is the URI's last path segment; for a URI ending "/17" the query
		// uses _person = "17".
		if (mContactUri == null) {
			key = "-2";
		} else {
			key = mContactUri.getLastPathSegment();
		}
		// The scroll manager is started before the cursor query is issued.
		mScrollListManager.start();
		// Cancelling first stops an older, slower query from overwriting newer results.
		mQueryHandler.cancelOperation(QUERY_TOKEN_SOCIAL_NETWORK);
		mQueryHandler.startQuery(QUERY_TOKEN_SOCIAL_NETWORK, null,
						PhoneBooks.Status.CONTENT_URI, SnAdapter.SN_PROJECTIONS,
						"_person=?", new String[] { key },
						"_date DESC");
	}

	/**
	 * Loads the social network statuses asynchronously.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
			// A finishing activity never hands the cursor to the adapter, so it is closed here
			// instead.
			if (isFinishing()) {
				a_Cursor.close();
				return;
			}
			// Cleared before changeCursor so isEmpty reflects the real row count once data is
			// bound.
			mAdapter.setLoading(false);

			// changeCursor also closes the previous cursor.
			mAdapter.changeCursor(a_Cursor);

			// Restored only once; clearing afterwards keeps later requeries from jumping back to
			// the saved position.
			if (mListState != null) {
				getListView().onRestoreInstanceState(mListState);
				if (mListHasFocus) {
					getListView().requestFocus();
				}
				mListHasFocus = false;
				mListState = null;
			}

			setDefaultTitle();
			if (mSelectedPos > -1)
				getListView().setSelection(mSelectedPos);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Scroll position and focus are saved so onQueryComplete can restore them after the
		// requery.
		icicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
		icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		mListState = icicle.getParcelable(LIST_STATE_KEY);
		mListHasFocus = icicle.getBoolean(FOCUS_KEY);
	}

	/**
	 * Create a dialog used to call or send mails.
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int a_Id) {
		String strContactName = ContactTools.getName(this, mContactUri);

		return mCallTools.onCreateDialog(a_Id, strContactName);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View,
	 * android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menus not raised by the list carry other info types and get no items.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// For a cursor adapter, getItem returns the cursor moved to that row.
		Cursor cursor = (Cursor) getListView().getAdapter().getItem(info.position);
		if (cursor != null) {
			// The header title is the provider name for the row's provider id.
			menu.setHeaderTitle(SocialNetWorkEngine.getProvider(cursor.getInt(SnAdapter.PROVIDER_COLUMN_INDEX)));
			menu.add(0, MENU_ITEM_ADD_FRIENDS, 0, R.string.sn_link_friends);
			menu.add(0, MENU_ITEM_REMOVE_FRIENDS, 0, R.string.sn_unlink_friends);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.sn_unlink_profile);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		// The cursor is read here, when the item is chosen, so the row's provider and id come from
		// the adapter's current cursor.
		Cursor cursor = (Cursor) getListView().getAdapter().getItem(info.position);

		if (cursor != null) {
			final int providerId = cursor.getInt(SnAdapter.PROVIDER_COLUMN_INDEX);
			switch (item.getItemId()) {
				case MENU_ITEM_ADD_FRIENDS: {
					TSnAccount snAccount = SocialNetWorkEngine.getSnAccount(this);

					Intent it = new Intent(Intent.ACTION_CHOOSER, null, this, MyProfileAddFriendsActivity.class)
									.putExtra("snKey", snAccount.Key).putExtra(
													"provider", providerId);
					startActivity(it);
				}
					break;
				case MENU_ITEM_REMOVE_FRIENDS: {
					Intent it = new Intent(Intent.ACTION_CHOOSER, null, this, MyProfileRemoveFriendsActivity.class)
									.putExtra("provider", providerId);
					startActivity(it);
				}
					break;
				case MENU_ITEM_DELETE: {
					// Builds the content URI of this status row from its _id column.
					final Uri uri = ContentUris.withAppendedId(PhoneBooks.Status.CONTENT_URI, cursor.getLong(SnAdapter.ID_COLUMN_INDEX));

					new AlertDialog.Builder(this).setMessage(
									getResources().getString(R.string.sn_action_profile_unlink) + " "
													+ SocialNetWorkEngine.getProvider(providerId) + " ?")
									.setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {
											// The row is deleted first, then the provider is
											// treated as a bit mask: with Providers 0b0110 and
											// providerId 0b0010 the result is 0b0100.
											getContentResolver().delete(uri, null, null);
											TSnAccount snAccount = SocialNetWorkEngine.getSnAccount(ViewSnActivity.this);
											snAccount.Providers &= ~providerId;
											SocialNetWorkEngine.saveAccount(ViewSnActivity.this.getContentResolver(), null,
															snAccount.Providers);

										}
									}).setNegativeButton(R.string.question_response_no, new Dialog.OnClickListener() {
										// "No" only dismisses the dialog.
										public void onClick(DialogInterface arg0, int arg1) {
										}
									}).show();

				}
					break;

				default:
					break;
			}
		}

		// The superclass result is returned even after an item was handled here.
		return super.onContextItemSelected(item);
	}

}
