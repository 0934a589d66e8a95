/*
 * Shows a single contact as a scrolling list and turns taps on its rows into calls, emails, map
 * lookups or web views. onCreate loads the contact from the intent URI into a ContactTools, hands
 * its phone numbers to a CallTools, and then builds the inner BContactAdapter. The adapter
 * flattens the contact into an ordered list of TItem rows and builds one view per row on demand.
 * Editing goes to EditContactActivity; its result replaces the contact and rebuilds every row.
 * Leaving reports RESULT_OK if an edit came back, RESULT_CANCELED otherwise, or
 * phoneBook.RESULT_DELETED after a delete.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.tools.CallTools;
import com.dalvato.tools.ContactTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.TMethodsField;
import com.dalvato.widget.BImageButton;
import com.dalvato.widget.BImageButton.OnButtonClickListener;
import com.dalvato.widget.BNavBar;
import com.dalvato.widget.BNavBar.OnNavBarButtonClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The activity also listens to the nav bar buttons and to the map buttons on address rows, so taps
 * from both end up in call().
 */
public class ViewContactActivity extends ListActivity implements OnButtonClickListener, OnNavBarButtonClickListener {

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on them. MENU_SEND_MAIL is
	 * never added to the menu here.
	 */
	public static final int						MENU_EDIT					= 0;

	public static final int						MENU_DELETE					= 1;
	public static final int						MENU_SEND_SMS				= 2;
	public static final int						MENU_SEND_MAIL				= 3;

	/**
	 * Height in pixels of single-line field rows, passed straight to LayoutParams.
	 */
	public static final int						LINE_HEIGHT					= 48;

	/**
	 * Text sizes are passed to TextView.setTextSize(float), which reads them as scaled pixels; the
	 * name is drawn at 26.
	 */
	public static final int						TEXT_NAME_SIZE				= 20 + 6;
	public static final int						TEXT_BIG_SIZE				= 22;
	public static final int						TEXT_TITLE_SIZE				= 12;
	public static final int						TEXT_SIZE					= 20;

	/**
	 * Kept from onCreateOptionsMenu so setContactMenu can add items to it.
	 */
	private Menu								_menu;
	private BContactAdapter						_adapter;

	/**
	 * Kept so onPrepareOptionsMenu can show or hide SMS without searching the menu each time.
	 */
	private MenuItem							mSendSmsMenuItem;

	private ContactTools						mContact;
	private CallTools							mCall;

	/**
	 * Display width in pixels, read in each onResume; address rows size their text from it.
	 */
	private int									_width;
	/**
	 * Set once an edit returns RESULT_OK, so back navigation reports RESULT_OK to the caller.
	 */
	private boolean								_contactUpdated;

	/**
	 * Set by initFields when the contact's top event is a call.
	 */
	private boolean								_missedCall;

	@Override
	public void onCreate(Bundle a_Icicle) {

		// The order below matters: the contact must be loaded before setPhones and before the
		// adapter is built, because the adapter constructor calls refresh(), which reads mContact
		// at once.
		super.onCreate(a_Icicle);

		// The window title is removed; the BNavBar in the contact layout takes its place.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact);

		// init modules
		mCall = new CallTools(this);
		mContact = new ContactTools();
		mContact.load(this, getIntent().getData());

		mCall.setPhones(mContact.mPhones);

		BNavBar navBar = (BNavBar) findViewById(R.id.nav_bar);
		navBar.setListener(this);

		_adapter = new BContactAdapter(this, this);

		// With no divider the rows run together, and separators and titles come only from the
		// adapter's own rows.
		getListView().setDivider(null);
		setListAdapter(_adapter);

	}

	/**
	 * Right nav button edits the contact; left button leaves through back(), which chooses the
	 * result code. Other button ids are ignored.
	 */
	public void onNavBarButtonClick(View a_View, int a_Button) {
		switch (a_Button) {
		case BNavBar.BUTTON_RIGHT:
			editContact();
			break;
		case BNavBar.BUTTON_LEFT:
			back();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu) {

		super.onCreateOptionsMenu(a_Menu);
		_menu = a_Menu;
		setContactMenu();

		return true;
	}

	/**
	 * Runs only once a menu exists. SMS is added first and its item kept, so visibility can be
	 * switched later without rebuilding the menu.
	 */
	private void setContactMenu() {

		if (_menu != null) {

			mSendSmsMenuItem = _menu.add(0, MENU_SEND_SMS, 0, R.string.menu_send_sms);
			mSendSmsMenuItem.setIcon(R.drawable.menu_send_sms);

			_menu.add(0, MENU_EDIT, 0, R.string.menu_edit).setIcon(R.drawable.menu_edit);
			_menu.add(0, MENU_DELETE, 0, R.string.menu_delete).setIcon(R.drawable.menu_delete);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu a_Menu) {

		// SMS is shown only when the contact has at least one phone; a null or empty phone array
		// hides it. mSendSmsMenuItem was set in onCreateOptionsMenu, which the framework runs
		// before this method.
		if ((mContact.mPhones != null) && (mContact.mPhones.length > 0)) {
			mSendSmsMenuItem.setVisible(true);
		} else {
			mSendSmsMenuItem.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem a_Item) {

		// Edit and delete reuse the same paths as the nav bar and the dialog; SMS is handed to
		// CallTools, which already holds the phone list.
		switch (a_Item.getItemId()) {
		case MENU_EDIT:
			editContact();
			break;
		case MENU_DELETE:
			deleteContactDialog();
			break;
		case MENU_SEND_SMS:
			mCall.sendSms();
			break;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int a_Id) {
		// Every managed dialog is built by CallTools, with the contact's formatted name passed
		// along for display.
		return mCall.onCreateDialog(a_Id, mContact.mFormattedName);
	}

	protected void deleteContact() {
		// Deletes the row behind the contact URI through the content resolver, with no selection
		// arguments.
		getContentResolver().delete(mContact.mContactUri, null, null);
	}

	/**
	 * Asks for confirmation first; only the positive button deletes. Returns true in every case
	 * because the dialog is shown asynchronously.
	 */
	protected boolean deleteContactDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder
				.setMessage(R.string.action_contact_delete)
				.setPositiveButton(R.string.question_response_yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								deleteContact();
								// The result code lets the caller tell a deletion apart from OK
								// and cancel; finish() closes the view on a row that no longer
								// exists.
								setResult(phoneBook.RESULT_DELETED);
								finish();
							}
						})
				.setNegativeButton(R.string.question_response_no,
						new DialogInterface.OnClickListener() {

							// The negative button does nothing, so the dialog just closes and the
							// contact stays.
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).show();
		return true;
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Refreshed on every resume so the width used for address rows follows the current
		// display.
		_width = getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Used by the left nav button. It reports RESULT_OK only if an edit was saved during this
	 * visit.
	 */
	private void back() {
		if (_contactUpdated) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {

		boolean res = false;

		// Back is handled here only after an edit, so the caller learns of the change. A plain
		// back falls to super, which finishes the activity with its default result.
		if ((a_KeyCode == KeyEvent.KEYCODE_BACK) && (_contactUpdated)) {
			setResult(RESULT_OK);
			finish();
			res = true;
		} else if (a_KeyCode == KeyEvent.KEYCODE_CALL) {
			// The hardware call key is consumed and passed to CallTools, which decides which of
			// the phones to dial.
			mCall.call();
			res = true;
		} else {
			res = super.onKeyDown(a_KeyCode, a_Event);
		}
		return res;
	}

	/**
	 * The current ContactTools is put into the intent as an extra, so the editor starts from the
	 * loaded data. The request code is matched in onActivityResult.
	 */
	private void editContact() {
		Intent i = new Intent(Intent.ACTION_EDIT, mContact.mContactUri, this,
				EditContactActivity.class);
		i.putExtra("contact", mContact);
		startActivityForResult(i, phoneBook.REQUEST_EDIT_CONTACT);
	}

	@Override
	protected void onListItemClick(ListView a_ListView, View a_View, int a_Position, long a_Id) {

		// Row positions come from the adapter, so the position maps straight into _fields.
		BContactAdapter.TItem prop = (BContactAdapter.TItem) _adapter.getItem(a_Position);

		// Only rows that carry a TMethodsField parameter act on a tap. Titles, alerts, the name
		// row and notes fall through; most of them are also reported as disabled by isEnabled.
		switch (prop.Type) {
		case BContactAdapter.TYPE_PHONE:
		case BContactAdapter.TYPE_EMAIL:
		case BContactAdapter.TYPE_ADDRESS:
		case BContactAdapter.TYPE_URL:
			call((TMethodsField) prop.Parameter);
			break;

		default:
			break;
		}

	}

	/**
	 * Call to associated button on click.
	 * 
	 * @param a_Source
	 * @param a_Parameter
	 * @param a_ObjectParameter
	 */
	public void onClick(View a_Source, int a_Parameter, Object a_ObjectParameter) {
		// Reached from the map button on address rows. The button's object parameter is that row's
		// TMethodsField, so the address is opened in a map.
		call((TMethodsField) a_ObjectParameter);
	}

	/**
	 * Dispatches on the field's King: numbers are dialled, addresses shown on a map, emails
	 * composed and URLs opened as a parsed Uri. Returns false for a null field or any King not
	 * listed, true once an action was started.
	 */
	private boolean call(TMethodsField a_MethodsFields) {
		boolean res = false;

		if (a_MethodsFields == null) {
			return false;
		}

		switch (a_MethodsFields.King) {
		case TMethodsField.KING_NUMBER:
			CallTools.callNumber(this, a_MethodsFields.Value);
			res = true;
			break;
		case TMethodsField.KING_ADDRESS:
			CallTools.showMap(this, a_MethodsFields.Value);
			res = true;
			break;
		case TMethodsField.KING_EMAIL:
			CallTools.sendEmail(this, a_MethodsFields.Value);
			res = true;
			break;
		case TMethodsField.KING_URL:
			CallTools.showUri(this, Uri.parse(a_MethodsFields.Value));
			res = true;
			break;
		}

		return res;
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {

		// Only a saved edit is taken. Cancelled edits and other request codes leave the contact
		// and rows as they were.
		if ((a_RequestCode == phoneBook.REQUEST_EDIT_CONTACT) && (a_ResultCode == RESULT_OK)) {
			_contactUpdated = true;
			// The edited contact comes back as a parcelable extra and replaces the loaded one.
			// CallTools gets the new phones so SMS and the call key use them, and refresh()
			// rebuilds every row from the new data.
			mContact = (ContactTools) a_Data.getParcelableExtra("contact");
			mCall.setPhones(mContact.mPhones);

			_adapter.refresh();
		}
	}

	/**
	 * Builds the row list from the outer activity's mContact. The activity must load the contact
	 * before constructing it, because the constructor fills the rows at once.
	 */
	public class BContactAdapter extends BaseAdapter {

		/**
		 * Row kinds stored in TItem.Type; getView and isSelectable switch on them.
		 */
		public static final int							TYPE_ICON_NAME					= 0;
		public static final int							TYPE_LAST_CALL					= 1;
		public static final int							TYPE_MOOD						= 2;
		public static final int							TYPE_WEATHER					= 3;
		public static final int							TYPE_BIRTHDAY					= 4;
		public static final int							TYPE_PHONE						= 5;
		public static final int							TYPE_EMAIL						= 6;
		public static final int							TYPE_TITLE						= 7;
		public static final int							TYPE_ADDRESS					= 8;
		public static final int							TYPE_SEPARATOR					= 9;
		public static final int							TYPE_NOTES						= 10;
		public static final int							TYPE_URL						= 11;
		public static final int							TYPE_CALL_HISTORY				= 12;
		public static final int							TYPE_EVENT						= 13;
		public static final int							TYPE_BUSINESSCARD				= 14;
		public static final int							TYPE_ALERT						= 15;
		public static final int							TYPE_PRESENCE					= 16;

		/**
		 * SubType values are read according to the row's Type. The alert and title families
		 * overlap in values, so 1 means a missed call for an alert row and the address title for a
		 * title row.
		 */
		public static final int							SUB_TYPE_NONE					= 0;
		public static final int							SUB_TYPE_ALERT_MISSED_CALL		= 1;
		public static final int							SUB_TYPE_ALERT_BIRTHDAY			= 2;
		public static final int							SUB_TYPE_ALERT_NEW_MOOD			= 3;
		public static final int							SUB_TYPE_ALERT_NEW_CARD			= 4;
		public static final int							SUB_TYPE_ALERT_UNREAD_SMS		= 5;

		public static final int							SUB_TYPE_TITLE_ADDRESS			= 1;
		public static final int							SUB_TYPE_TITLE_OTHERS_PROFILE	= 2;
		public static final int							SUB_TYPE_TITLE_INFOS			= 3;
		public static final int							SUB_TYPE_TITLE_DETAILS			= 4;

		/**
		 * Rows in display order; list positions index into this directly.
		 */
		private ArrayList<TItem>						_fields;
		private Context									_context;
		private OnButtonClickListener					_listener;
		/**
		 * View cache keyed by position. getView returns the cached view instead of rebuilding or
		 * using convertView, and refresh() empties it.
		 */
		private HashMap<Integer, View>					_positionToView;

		/**
		 * _updateMood forces mood rows to be rebuilt after setBigMood changes the mood size.
		 */
		private boolean									_updateMood;
		private boolean									_bigMood;

		/**
		 * Parsed birthday date; set only when the contact's birthday string parses.
		 */
		private Calendar								_birthday;
		private boolean									_before;
		/**
		 * Days given by the birthday alert, made non-negative, or -1 when there is no birthday
		 * row. initFields also uses it to choose between a title and a separator before notes.
		 */
		private int										_birthdayJ;
		private int										mItemNameColor;

		public BContactAdapter(Context a_Context, OnButtonClickListener a_Listener) {
			_context = a_Context;
			_listener = a_Listener;
			_positionToView = new HashMap<Integer, View>();
			_fields = new ArrayList<TItem>();
			// -1 marks "no birthday row" until initFields finds one.
			_birthdayJ = -1;
			mItemNameColor = _context.getResources().getColor(R.color.view_contact_list_item_name);

			// Fills the rows at once, so getCount is correct before the ListView first asks.
			refresh();
		}

		/**
		 * Appends rows in a fixed order: optional alert, name, last call, the work, phone and
		 * email fields under a Details title, addresses, birthday and notes under Info, then URL
		 * and status under Other profiles. Each group is added only when its data is present.
		 */
		private void initFields() {
			int j = 0;
			int birthdayDiff = 0;
			boolean otherProfile = false;

			// alerts
			TEvent event = MainActivity.getTopEvent(mContact.mId);
			if (event != null) {
				switch (event.Type) {
				case TEvent.TYPE_CALL:
					_missedCall = true;
					_fields.add(new TItem(BContactAdapter.TYPE_ALERT, BContactAdapter.SUB_TYPE_ALERT_MISSED_CALL,
							new Integer(event.Count)));
					break;
				case TEvent.TYPE_BIRTHDAY:
					_fields.add(new TItem(BContactAdapter.TYPE_ALERT, BContactAdapter.SUB_TYPE_ALERT_BIRTHDAY, new Integer(
							event.Count)));
					birthdayDiff = event.Count;
					break;
				case TEvent.TYPE_SMS:
					_fields.add(new TItem(BContactAdapter.TYPE_ALERT, BContactAdapter.SUB_TYPE_ALERT_UNREAD_SMS, new Integer(
							event.Count)));
					break;
				}
			}

			// Name, Job, Company
			_fields.add(new TItem(BContactAdapter.TYPE_ICON_NAME));
			// Marks where the Details title goes if any detail row follows. It is taken before the
			// last-call row, so that row ends up under the title.
			int posTitle = _fields.size();

			if (mContact.mLastTimeContacted > 0) {
				_fields.add(new TItem(BContactAdapter.TYPE_LAST_CALL));
			}

			// Information
			String temp = mContact.mTitle;
			// Job title and organisation are shown as TYPE_PHONE rows with King values 5 and 6, so
			// they use the single-line field layout.
			if ((temp != null) && (0 < temp.length())) {
				TMethodsField methodsField = new TMethodsField();
				methodsField.Value = temp;
				methodsField.King = 5;
				methodsField.IconId = R.drawable.picto_work;
				_fields.add(new TItem(BContactAdapter.TYPE_PHONE, 0, methodsField));
				j = 1;
			}
			temp = mContact.mOrg;
			if ((temp != null) && (0 < temp.length())) {
				TMethodsField methodsField = new TMethodsField();
				methodsField.Value = temp;
				methodsField.King = 6;
				// j is set only when a job title row was added, so the organisation row gets the
				// work icon only when it is the first work row.
				if (j == 0) {
					methodsField.IconId = R.drawable.picto_work;
				} else {
					methodsField.IconId = -1;
				}
				_fields.add(new TItem(BContactAdapter.TYPE_PHONE, 0, methodsField));
			}

			TMethodsField[] methodsFields;
			methodsFields = mContact.mPhones;
			if ((methodsFields != null) && (0 < methodsFields.length)) {
				// Rows hold the contact's own TMethodsField objects, so taps and icons use
				// whatever the loader put in them.
				for (j = 0; j < methodsFields.length; j++) {
					_fields.add(new TItem(BContactAdapter.TYPE_PHONE, 0, methodsFields[j]));
				}
			}
			methodsFields = mContact.mEmails;
			if ((methodsFields != null) && (0 < methodsFields.length)) {
				for (j = 0; j < methodsFields.length; j++) {
					_fields.add(new TItem(BContactAdapter.TYPE_EMAIL, 0, methodsFields[j]));
				}
			}

			// Inserted afterwards, and only if something was added after the name. Example: name,
			// last call and one phone give [name, last call, phone], posTitle 1, size 3, so the
			// title goes in at 1: [name, title, last call, phone].
			if (posTitle != _fields.size()) {
				_fields.add(posTitle, new TItem(BContactAdapter.TYPE_TITLE, BContactAdapter.SUB_TYPE_TITLE_DETAILS));
			}

			// Addresses
			methodsFields = mContact.mAddress;
			if ((methodsFields != null) && (0 < methodsFields.length)) {
				_fields.add(new TItem(BContactAdapter.TYPE_TITLE, BContactAdapter.SUB_TYPE_TITLE_ADDRESS));
				for (j = 0; j < methodsFields.length; j++) {
					_fields.add(new TItem(BContactAdapter.TYPE_ADDRESS, 0, methodsFields[j]));
				}
			}

			// Extras
			if ((mContact.mBirthday != null) && (0 < mContact.mBirthday.length())) {
				_birthday = DateTools.toCalendar(mContact.mBirthday);
				if (_birthday != null) {
					// Without a birthday alert birthdayDiff is 0, so the row counts as today or
					// before and _birthdayJ becomes 0. A negative alert count is turned positive.
					if (birthdayDiff >= 0) {
						_before = true;
						_birthdayJ = birthdayDiff;
					} else {
						_birthdayJ = -birthdayDiff;
					}

					_fields.add(new TItem(BContactAdapter.TYPE_TITLE, BContactAdapter.SUB_TYPE_TITLE_INFOS));
					_fields.add(new TItem(BContactAdapter.TYPE_BIRTHDAY));
				}
			}

			temp = mContact.mNote;
			if ((temp != null) && (0 < temp.length())) {
				// Notes start the Info section only when no birthday row did; otherwise a
				// separator splits them from the birthday. A birthday without notes still gets a
				// closing separator.
				if (_birthdayJ == -1) {
					_fields.add(new TItem(BContactAdapter.TYPE_TITLE, BContactAdapter.SUB_TYPE_TITLE_INFOS));
				} else {
					_fields.add(new TItem(BContactAdapter.TYPE_SEPARATOR));
				}

				_fields.add(new TItem(BContactAdapter.TYPE_NOTES));
			} else if (_birthdayJ != -1) {
				_fields.add(new TItem(BContactAdapter.TYPE_SEPARATOR));
			}

			if ((mContact.mUrl != null) && (mContact.mUrl.length() > 0)) {
				_fields.add(new TItem(BContactAdapter.TYPE_TITLE, BContactAdapter.SUB_TYPE_TITLE_OTHERS_PROFILE));
				otherProfile = true;
				TMethodsField methodsField = new TMethodsField();
				methodsField.Value = mContact.mUrl;
				methodsField.King = TMethodsField.KING_URL;
				methodsField.IconId = R.drawable.picto_website;
				_fields.add(new TItem(BContactAdapter.TYPE_URL, 0, methodsField));
			}
			// A social status, when the provider has one, adds an event row with the provider's
			// icon. King is KING_NONE, so call() does nothing for it, and the Other profiles title
			// is added only if the URL did not add it first.
			TStatus status = PhoneBooks.getStatus(_context, mContact.mContactUri);
			if (status != null) {
				if (otherProfile == false) {
					_fields.add(new TItem(BContactAdapter.TYPE_TITLE, BContactAdapter.SUB_TYPE_TITLE_OTHERS_PROFILE));
				}
				TMethodsField methodsField = new TMethodsField();
				methodsField.Value = status.Text;
				methodsField.King = TMethodsField.KING_NONE;
				methodsField.IconId = SocialNetWorkEngine.getProviderIconRes(status.Provider);
				_fields.add(new TItem(BContactAdapter.TYPE_EVENT, 0, methodsField));
			}

		}

		/**
		 * Rebuilds everything from the current mContact. Clearing the view cache is needed because
		 * positions may now hold different rows; notifyDataSetChanged makes the ListView ask
		 * again.
		 */
		public void refresh() {
			_fields.clear();
			_positionToView.clear();
			_birthdayJ = -1;
			initFields();
			notifyDataSetChanged();
		}

		/**
		 * Returning false makes the ListView ask isEnabled for each row, so titles, alerts and
		 * separators cannot be selected.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int a_Position) {
			// A position outside _fields throws from ArrayList.get rather than returning false.
			TItem item = _fields.get(a_Position);

			return item != null ? item.isSelectable() : false;
		}

		public int getCount() {
			return _fields.size();
		}

		public Object getItem(int a_ItemsPosition) {
			return _fields.get(a_ItemsPosition);
		}

		/**
		 * Positions are used as ids; they change whenever refresh() reorders the rows.
		 */
		public long getItemId(int a_ItemsPosition) {
			return a_ItemsPosition;
		}

		/**
		 * Only a real change marks mood rows for rebuilding and notifies the list; setting the
		 * same value again does nothing.
		 */
		public void setBigMood(boolean a_BigMood) {
			if (_bigMood != a_BigMood) {
				_updateMood = true;
				_bigMood = a_BigMood;
				notifyDataSetChanged();
			}
		}

		public boolean isBigMood() {
			return _bigMood;
		}

		public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {

			// A cached view is reused for its position, so each row is built once per refresh. The
			// exception is a mood row while _updateMood is set.
			View view = _positionToView.get(a_Position);

			if ((view == null) || (_updateMood && (_fields.get(a_Position).Type == BContactAdapter.TYPE_MOOD))) {
				TItem item = _fields.get(a_Position);
				switch (item.Type) {
				case TYPE_ICON_NAME:
					view = getIconNameView();
					break;
				case TYPE_LAST_CALL:
					view = getLastCallView();
					break;
				case TYPE_BIRTHDAY:
					// Birthday text is built from _birthday, which is non-null whenever a birthday
					// row exists, since initFields adds that row only after a successful parse.
					TMethodsField methodsField = createMethodBirthday();
					view = getBirthdayFieldView(methodsField);
					break;
				case TYPE_PHONE:
					methodsField = (TMethodsField) item.Parameter;
					view = getMethodsFieldView(methodsField);

					break;
				case TYPE_EMAIL:
					methodsField = (TMethodsField) item.Parameter;
					view = getMethodsFieldView(methodsField);

					break;
				case TYPE_ADDRESS:
					methodsField = (TMethodsField) item.Parameter;
					view = getAddressFieldView(methodsField, _listener);

					break;
				// Notes read mContact.mNote directly instead of a row parameter, so they show the
				// current contact's note.
				case TYPE_NOTES:
					view = getInfoView(R.drawable.picto_note, mContact.mNote);

					break;
				case TYPE_URL:
					methodsField = (TMethodsField) item.Parameter;
					view = getMethodsFieldView(methodsField);
					break;
				case TYPE_EVENT:
					methodsField = (TMethodsField) item.Parameter;
					view = getEventFieldView(methodsField);
					break;
				case TYPE_SEPARATOR:
					view = getSeparatorView();
					break;
				case TYPE_TITLE:
					switch (item.SubType) {
					case SUB_TYPE_TITLE_ADDRESS:
						view = getTitleView(getResources().getString(R.string.new_contact_title_addresses));
						break;

					case SUB_TYPE_TITLE_OTHERS_PROFILE:
						view = getTitleView(getResources().getString(R.string.new_contact_other_profiles));
						break;

					case SUB_TYPE_TITLE_INFOS:
						view = getTitleView(getResources().getString(R.string.new_contact_title_info));
						break;

					case SUB_TYPE_TITLE_DETAILS:
						view = getTitleView(getResources().getString(R.string.new_contact_details));
						break;
					}
					break;
				case TYPE_ALERT:
					String temp;

					switch (item.SubType) {
					// Alert text depends on the count: 1 uses the singular string; otherwise the
					// number is put in front of the plural string, so 3 gives "3" followed by the
					// missed-calls text.
					case SUB_TYPE_ALERT_MISSED_CALL:
						if (((Integer) item.Parameter).intValue() == 1) {
							temp = getResources().getString(R.string.contact_one_missed_call);
						} else {
							temp = ((Integer) item.Parameter).intValue() + getResources().getString(R.string.contact_missed_calls);
						}
						view = getAlertView(temp, R.drawable.picto_missed_call, item.SubType, ((Integer) item.Parameter).intValue());
						break;
					case SUB_TYPE_ALERT_UNREAD_SMS:
						if (((Integer) item.Parameter).intValue() == 1) {
							temp = getResources().getString(R.string.contact_one_unread_sms);
						} else {
							temp = ((Integer) item.Parameter).intValue() + getResources().getString(R.string.contact_unread_sms);
						}
						view = getAlertView(temp, R.drawable.picto_sms, item.SubType, ((Integer) item.Parameter).intValue());
						break;
					case SUB_TYPE_ALERT_BIRTHDAY:
						// 0 days means today and 1 tomorrow. Otherwise the text is birthday_in,
						// the number and birthday_days with spaces between, so 5 gives birthday_in
						// + " 5 " + birthday_days.
						if (((Integer) item.Parameter).intValue() == 0) {
							temp = getResources().getString(R.string.birthday_today);
						} else if (((Integer) item.Parameter).intValue() == 1) {
							temp = getResources().getString(R.string.birthday_tomorrow);
						} else {
							temp = getResources().getString(R.string.birthday_in) + " " + ((Integer) item.Parameter).intValue() + " "
									+ getResources().getString(R.string.birthday_days);
						}

						view = getAlertView(temp, R.drawable.picto_birthday, item.SubType, ((Integer) item.Parameter).intValue());
						break;
					}
					break;
				}

				// A type with no branch leaves view null, and null is never cached.
				if (view != null) {
					_positionToView.put(new Integer(a_Position), view);
				}
			}
			return view;
		}

		private TMethodsField createMethodBirthday() {
			TMethodsField method = new TMethodsField();
			method.King = TMethodsField.KING_BIRTHDAY;
			method.IconId = R.drawable.picto_birthday;
			// Value is the month string of the birthday date, a comma, then the age that
			// ContactTools computes from the raw birthday string.
			method.Value = DateTools.getMonthString(_birthday.getTime()) + ", " + ContactTools.getAge(_context, mContact.mBirthday);

			return method;
		}

		/**
		 * Header row: a fixed 82-pixel band holding the 60 by 60 photo, the name in a
		 * 190-pixel-wide column, and a star when the contact is starred.
		 */
		private View getIconNameView() {
			LinearLayout v = new LinearLayout(_context);
			v.setOrientation(LinearLayout.VERTICAL);

			LinearLayout l = new LinearLayout(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 82);
			p.leftMargin = 5;
			p.rightMargin = 5;
			p.gravity = Gravity.CENTER_VERTICAL;
			l.setLayoutParams(p);

			l.setGravity(Gravity.CENTER_VERTICAL);

			ImageView icon = new ImageView(_context);

			// The final false argument is passed through to ContactTools.getPhoto unchanged.
			Bitmap photo = ContactTools.getPhoto(_context, mContact.mContactUri, false);
			icon.setImageBitmap(photo);

			p = new LinearLayout.LayoutParams(60, 60);
			p.leftMargin = 10;
			p.rightMargin = 12;
			icon.setLayoutParams(p);
			l.addView(icon);

			TextView label = new TextView(_context);
			label.setText(mContact.mFormattedName);
			label.setTextSize(TEXT_NAME_SIZE);
			label.setTextColor(mItemNameColor);
			label.setGravity(Gravity.CENTER_VERTICAL);
			// Width is fixed at 190 pixels and the height of -1 fills the band, so gravity centers
			// the name vertically.
			p = new LinearLayout.LayoutParams(190, -1);
			label.setLayoutParams(p);
			l.addView(label);

			if (mContact.mStarred > 0) {
				ImageView iconFavorite = new ImageView(_context);
				iconFavorite.setImageResource(R.drawable.favorite_on_on);

				p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				p.leftMargin = 5;
				iconFavorite.setBackgroundColor(Color.TRANSPARENT);
				iconFavorite.setLayoutParams(p);

				l.addView(iconFavorite);

			}

			v.addView(l);
			return v;
		}

		private View getLastCallView() {
			LinearLayout v = new LinearLayout(_context);

			TextView textView = new TextView(_context);

			// Label text followed by the relative time since the contact was last reached; the row
			// exists only when that time is positive.
			textView.setText(_context.getResources().getString(R.string.contact_last_call)
					+ DateTools.getRelativeTime(_context, mContact.mLastTimeContacted));
			textView.setTextColor(_context.getResources().getColor(R.color.event_list_lastcall_label));
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.leftMargin = 16;
			p.topMargin = 5;
			p.bottomMargin = 10;

			textView.setLayoutParams(p);
			v.addView(textView);
			return v;
		}

		/**
		 * A 10-pixel bar filled with a flat colour, drawn by a RectShape in an ImageView.
		 */
		private View getSeparatorView() {
			LinearLayout l = new LinearLayout(_context);
			l.setClickable(false);

			ImageView line = new ImageView(_context);
			ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
			mDrawable.getPaint().setColor(0xff2e3a43);
			line.setImageDrawable(mDrawable);

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 10);
			p.leftMargin = 2;

			line.setLayoutParams(p);
			l.addView(line);
			return l;
		}

		/**
		 * Inflates the contact_alert layout and fills in its text and icon. The text sits on a
		 * rounded background: eight radii of 6, an x and y for each corner. The type and count
		 * arguments are not read here.
		 */
		private View getAlertView(String a_Text, int a_IconId, int a_Type, int a_Count) {

			View view = null;
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.contact_alert, null, false);

			TextView text = (TextView) view.findViewById(R.id.alert_text);
			ImageView icon = (ImageView) view.findViewById(R.id.alert_icon);

			// Missed Calls/smd/etc
			text.setPadding(15, 2, 15, 2);
			ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));
			shapeDrawable.getPaint().setColor(0xFFFF9737);
			text.setBackgroundDrawable(shapeDrawable);
			text.setText(a_Text);
			icon.setImageResource(a_IconId);

			return view;
		}

		/**
		 * Note row: icon on the left and the text next to it in a nested layout, with no line
		 * limit, so long notes wrap.
		 */
		private View getInfoView(int a_IconId, String a_Text) {
			LinearLayout l = new LinearLayout(_context);

			LinearLayout v = new LinearLayout(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			p.bottomMargin = 10;
			p.topMargin = 5;
			v.setLayoutParams(p);

			ImageView icon = new ImageView(_context);
			icon.setImageResource(a_IconId);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.leftMargin = 21;
			p.bottomMargin = 5;
			p.topMargin = 5;

			icon.setLayoutParams(p);
			v.addView(icon);

			LinearLayout vertical = new LinearLayout(_context);

			TextView textView = new TextView(_context);
			textView.setTextColor(mItemNameColor);
			textView.setText(a_Text);
			textView.setTextSize(TEXT_BIG_SIZE);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			p.leftMargin = 16;
			p.rightMargin = 16;
			textView.setLayoutParams(p);

			vertical.addView(textView);

			v.addView(vertical);

			l.addView(v);

			return l;
		}

		/**
		 * Section header: a band 18 pixels tall with the list shape as background, holding one
		 * line of small title text. Width -1 fills the parent.
		 */
		private View getTitleView(String a_Title) {
			LinearLayout l = new LinearLayout(_context);
			LinearLayout v = new LinearLayout(_context);
			v.setBackgroundResource(R.drawable.shape_contact_list);
			v.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(-1, 18);
			v.setLayoutParams(pr);

			TextView labelTitle = new TextView(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
			p.leftMargin = 6;

			labelTitle.setTextColor(_context.getResources().getColor(R.color.view_contact_list_item_title));
			labelTitle.setGravity(Gravity.LEFT);
			labelTitle.setLayoutParams(p);
			labelTitle.setText(a_Title);
			labelTitle.setTextSize(TEXT_TITLE_SIZE);
			labelTitle.setSingleLine();
			v.addView(labelTitle);
			l.addView(v);

			return l;
		}

		/**
		 * Single-line field row LINE_HEIGHT pixels tall. The icon is set only for a positive
		 * IconId, so a -1 (the organisation after a job title) leaves it empty. Long values are
		 * cut with an ellipsis at the end.
		 */
		private View getMethodsFieldView(TMethodsField a_MethodsField) {
			LinearLayout v = new LinearLayout(_context);
			v.setGravity(Gravity.CENTER_VERTICAL);
			v.setOrientation(LinearLayout.VERTICAL);

			LinearLayout subLayout = new LinearLayout(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LINE_HEIGHT);
			p.gravity = Gravity.CENTER_VERTICAL;
			subLayout.setLayoutParams(p);

			ImageView icon = new ImageView(_context);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.CENTER_VERTICAL;
			p.leftMargin = 21;
			if (a_MethodsField.IconId > 0) {
				icon.setImageResource(a_MethodsField.IconId);
			}
			icon.setLayoutParams(p);
			subLayout.addView(icon);

			TextView text = new TextView(_context);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, -1);
			p.leftMargin = 16;
			p.rightMargin = 16;
			text.setLayoutParams(p);
			text.setTextColor(mItemNameColor);
			text.setText(a_MethodsField.Value);
			text.setTextSize(TEXT_BIG_SIZE);
			text.setSingleLine();
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setEllipsize(TextUtils.TruncateAt.END);
			subLayout.addView(text);

			v.addView(subLayout);
			return v;
		}

		/**
		 * Same layout as the field row, but without right margin or ellipsis, so the month and age
		 * text is not shortened.
		 */
		private View getBirthdayFieldView(TMethodsField a_MethodsField) {
			LinearLayout v = new LinearLayout(_context);
			v.setOrientation(LinearLayout.VERTICAL);
			v.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout subLayout = new LinearLayout(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LINE_HEIGHT);
			p.gravity = Gravity.CENTER_VERTICAL;
			subLayout.setLayoutParams(p);
			subLayout.setGravity(Gravity.CENTER_VERTICAL);

			ImageView icon = new ImageView(_context);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.CENTER_VERTICAL;
			p.leftMargin = 21;
			if (a_MethodsField.IconId > 0) {
				icon.setImageResource(a_MethodsField.IconId);
			}
			icon.setLayoutParams(p);
			subLayout.addView(icon);

			TextView text = new TextView(_context);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, -1);
			p.leftMargin = 16;
			text.setLayoutParams(p);
			text.setTextColor(mItemNameColor);
			text.setText(a_MethodsField.Value);
			text.setTextSize(TEXT_BIG_SIZE);
			text.setSingleLine();
			text.setGravity(Gravity.CENTER_VERTICAL);
			subLayout.addView(text);

			v.addView(subLayout);
			return v;
		}

		/**
		 * Address row, top-aligned: icon, wrapping address text and a map button. The button
		 * carries the row's TMethodsField, and clicks go to the listener, which is the activity's
		 * onClick.
		 */
		private View getAddressFieldView(TMethodsField a_MethodsField, OnButtonClickListener a_Listener) {
			LinearLayout v = new LinearLayout(_context);
			v.setOrientation(LinearLayout.VERTICAL);

			LinearLayout subLayout = new LinearLayout(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			p.bottomMargin = 10;
			p.gravity = Gravity.TOP;
			subLayout.setLayoutParams(p);

			subLayout.setGravity(Gravity.TOP);

			ImageView icon = new ImageView(_context);
			p = new LinearLayout.LayoutParams(20, LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.TOP;
			p.leftMargin = 21;
			p.topMargin = 5;
			if (a_MethodsField.IconId > 0) {
				icon.setImageResource(a_MethodsField.IconId);
			}
			icon.setLayoutParams(p);
			subLayout.addView(icon);

			LinearLayout vertical = new LinearLayout(_context);

			TextView text = new TextView(_context);
			// Text width comes from the display width minus 115 pixels, leaving room for the icon
			// and the map button; a 320-pixel display gives 205. It relies on _width, which is set
			// in onResume.
			p = new LinearLayout.LayoutParams(_width - 115, -1);
			p.gravity = Gravity.TOP;
			p.leftMargin = 16;
			p.rightMargin = 10;
			text.setTextSize(TEXT_BIG_SIZE);
			text.setPadding(0, 0, 0, 0);
			text.setLayoutParams(p);
			text.setTextColor(mItemNameColor);
			text.setText(a_MethodsField.Value);
			text.setGravity(Gravity.TOP);
			vertical.addView(text);

			subLayout.addView(vertical);

			BImageButton btn = new BImageButton(_context);
			btn.setRessources(R.drawable.picto_map_on, R.drawable.picto_map_off, R.drawable.picto_map_click);
			btn.setObjectParameter(a_MethodsField);
			btn.setBackgroundColor(Color.TRANSPARENT);
			btn.setOnButtonClickListener(a_Listener);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.topMargin = 10;
			p.gravity = Gravity.TOP;
			btn.setLayoutParams(p);
			subLayout.addView(btn);

			v.addView(subLayout);
			return v;
		}

		/**
		 * Builds a horizontal row: website icon with fixed margins and a label filling the height,
		 * centered vertically. The label is given the local title value.
		 */
		public View getUrlView(String a_Url) {
			LinearLayout v = new LinearLayout(_context);

			String title = null;
			TextView label = new TextView(_context);

			ImageView icon = new ImageView(_context);
			icon.setImageResource(R.drawable.picto_website);

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.bottomMargin = 5;
			p.topMargin = 5;
			p.leftMargin = 18;

			icon.setLayoutParams(p);

			label.setText(title);
			label.setTextSize(TEXT_BIG_SIZE);
			label.setTextColor(mItemNameColor);

			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			p.leftMargin = 13;
			label.setLayoutParams(p);

			label.setGravity(Gravity.CENTER_VERTICAL);

			v.addView(icon);
			v.addView(label);

			return v;
		}

		/**
		 * Status row: provider icon at top left and the status text beside it, top-aligned and
		 * free to wrap over several lines.
		 */
		private View getEventFieldView(TMethodsField a_MethodsField) {
			LinearLayout subLayout = new LinearLayout(_context);
			subLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout horizontal = new LinearLayout(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			p.bottomMargin = 10;
			p.gravity = Gravity.TOP;
			horizontal.setLayoutParams(p);

			horizontal.setGravity(Gravity.TOP);

			ImageView icon = new ImageView(_context);
			p = new LinearLayout.LayoutParams(20, LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.TOP;
			p.leftMargin = 21;
			p.topMargin = 5;
			if (a_MethodsField.IconId > 0) {
				icon.setImageResource(a_MethodsField.IconId);
			}
			icon.setLayoutParams(p);
			horizontal.addView(icon);

			LinearLayout vertical = new LinearLayout(_context);

			TextView text = new TextView(_context);
			p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, -1);
			p.gravity = Gravity.TOP;
			p.leftMargin = 16;
			p.rightMargin = 10;
			text.setTextSize(TEXT_BIG_SIZE);
			text.setPadding(0, 0, 0, 0);
			text.setLayoutParams(p);
			text.setTextColor(mItemNameColor);
			text.setText(a_MethodsField.Value);
			text.setGravity(Gravity.TOP);
			vertical.addView(text);

			horizontal.addView(vertical);

			subLayout.addView(horizontal);
			return subLayout;
		}

		/**
		 * One list row: Type picks the layout and SubType the variant. Parameter holds an Integer
		 * count for alert rows, a TMethodsField for field, address, URL and event rows, and is
		 * left null otherwise.
		 */
		public final class TItem {
			public int	Type;
			public int	SubType;

			public Object	Parameter;

			public TItem(int a_Type) {
				Type = a_Type;
			}

			public TItem(int a_Type, int a_SubType) {
				Type = a_Type;
				SubType = a_SubType;
			}

			public TItem(int a_Type, int a_SubType, Object a_Parameter) {
				Type = a_Type;
				SubType = a_SubType;
				Parameter = a_Parameter;
			}

			public boolean isSelectable() {
				// Name, separator, alert, last-call and title rows are display only; every other
				// type, including notes and birthday, reports as selectable.
				return ((Type != TYPE_ICON_NAME) && (Type != TYPE_SEPARATOR) && (Type != TYPE_ALERT) && (Type != TYPE_LAST_CALL) && (Type != TYPE_TITLE));
			}
		}
	}
}
