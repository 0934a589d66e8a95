/*
 * Base screen for creating or editing a contact. onCreate resolves the contact from a parcelable
 * extra or by loading the intent's data Uri, settles the favorite flag and then calls the
 * subclass's init. Subclasses copy a ContactTools into the form with fillView and back with
 * fillContact, while the photo picked in AddPhotoActivity arrives through onActivityResult and is
 * read with getResBitmap. The nav bar's right button shows a wait dialog and runs the subclass's
 * save on a background thread. The outcome is posted back through the handler to the UI thread,
 * which closes the dialog, sets the activity result and finishes.
 */
package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;
import com.dalvato.widget.BImageButton;
import com.dalvato.widget.BNavBar;
import com.dalvato.widget.BNavBar.OnNavBarButtonClickListener;

abstract public class AbstractContactActivity extends Activity implements OnNavBarButtonClickListener, 
                                                                         OnClickListener, Runnable
{
    /**
     * Intent extra keys: CONTACT carries the ContactTools in and out, AVATAR_ID and PARAM_BITMAP
     * are read from the photo screen's result, and FAVORITES is the caller's initial favorite
     * flag.
     */
    public static final String CONTACT = "contact";
    public static final String AVATAR_ID = "avatarId";
    public static final String PARAM_BITMAP = "bitmap";
    public static final String FAVORITES = "favorites";
    
    protected ContactTools mContact;
    /**
     * Result codes compared in onActivityResult, which has branches only for SELECT_PHOTO_AVATAR
     * and SELECT_PHOTO_LOCAL.
     */
    public static final int SELECT_PHOTO_AVATAR = 1;
    public static final int SELECT_PHOTO_LOCAL = 2;
    public static final int SELECT_PHOTO_NEW = 3;
    public static final int SELECT_PHOTO_REMOTE = 4;
    private LinearLayout _addDetails;
    private ImageButton _imageButton;
    private Bitmap _bitmap;
    /**
     * Drawable resource shown as the photo, or -1 when the photo is _bitmap instead; getResBitmap
     * chooses between the two by this value's sign.
     */
    private int _resId;
    protected String _phoneNumber;
    /**
     * Set to true in onActivityResult once the user picks a photo; nothing in this class clears
     * it.
     */
    protected boolean mSavePhoto;
    private boolean _favorites;
    
    /**
     * Views hidden by hideDetails and shown again by onClick when the add-details row is tapped.
     */
    private static final int[] resIds = {
        R.id.contact_title_email_addresses,
        R.id.contact_work_phone_number,
        R.id.contact_title_phone_number,
        R.id.contact_mobile_email,
        R.id.contact_work_email,
        R.id.contact_title_addresses,
        R.id.contact_home_addr,
        R.id.contact_work_addr,
        R.id.contact_title_info,
        R.id.contact_website,
        R.id.contact_note
   };
    
    private static final int DIALOG_WAIT = 0;
    /**
     * Written by the save thread in run and read on the UI thread in updateResultsInUi, after the
     * handler post.
     */
    private boolean mSaved;
    
    /**
     * Created with the activity on the UI thread, so runnables posted to it from the save thread
     * run there.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog mWaitDialog;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_contact);
        
        _addDetails = (LinearLayout) findViewById(R.id.add_details);
        
        // Titlebar
        BNavBar navBar = (BNavBar) findViewById(R.id.nav_bar);
        navBar.setListener(this);
        
        _imageButton = (ImageButton) findViewById(R.id.new_contact_image);
        _imageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                onClickAddPhoto();
            }});
        
        // Read again below; a starred contact (mStarred > 0) overrides the extra with true.
        _favorites = getIntent().getBooleanExtra(FAVORITES, false);
        mContact = (ContactTools)getIntent().getParcelableExtra(CONTACT);
        if (mContact == null) {
            Uri uri = getIntent().getData();
            // An INSERT names the directory to create the contact in, not a contact to load.
            if (uri != null && !Intent.ACTION_INSERT.equals(getIntent().getAction())) {
                mContact = new ContactTools();
                mContact.load(this, uri);
            }
        }
        if (mContact != null && mContact.mStarred > 0) {
        	_favorites = true;
        }
        else {
        	_favorites = getIntent().getBooleanExtra(FAVORITES, false);
        }
        // -1 means no drawable resource is chosen; fillView or a picked avatar may set one.
        _resId = -1;
        
        // Number passed by the caller under the "phone" extra, kept for subclasses.
        _phoneNumber = getIntent().getStringExtra("phone");
        
        // Called last so the subclass sees mContact, _favorites and _phoneNumber already set.
        init();
    	
	}
	
	public void onNavBarButtonClick(View a_View, int a_Button)
    {
        switch(a_Button)
        {
            case BNavBar.BUTTON_RIGHT:
                onClickSave();
                break;

            case BNavBar.BUTTON_LEFT:
                onClickCancel();
                break;
        }
    }
    
    /**
     * The null check lets layouts that lack some of these views still collapse; afterwards the
     * add-details row is the only way to show them again.
     */
    protected void hideDetails() {
        for (int resId : resIds) {
            View view = findViewById(resId);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        
        _addDetails.setVisibility(View.VISIBLE);
        _addDetails.setOnClickListener(this);
    }
    
    /**
     * No null check here, so every id in resIds must exist in the layout when the row is clicked.
     */
    public void onClick(View a_View) {
        for (int resId : resIds) {
            findViewById(resId).setVisibility(View.VISIBLE);
        }
        _addDetails.setVisibility(View.GONE);
    }
	
	/**
	 * A null value leaves the field as it is instead of clearing it.
	 */
	protected void setText(int a_ViewId, String a_Value) {
        if (a_Value != null) {
            EditText editText = (EditText) findViewById(a_ViewId);
            if (editText != null) {
                editText.setText(a_Value);
            }
        }
    }
    
    /**
     * Returns null when the view is missing, and an empty string for an empty field.
     */
    protected String getEditText(int a_ViewId) {
        EditText text = (EditText) findViewById(a_ViewId);
        return (text != null)?text.getText().toString():null;
    }
    
    protected boolean getStarred(int a_ViewId) {
        BImageButton button = (BImageButton) findViewById(a_ViewId);
        return (button != null)?button.isChecked():false;
    }
    
    /**
     * Unlike getStarred there is no null check, so the view must exist.
     */
    protected void setStarred(int a_ViewId, boolean a_Checked) {
        BImageButton button = (BImageButton) findViewById(a_ViewId);
        button.setChecked(a_Checked);
    }
	
	/**
	 * Pads to at least two characters: "7" becomes "07", "12" stays "12", and longer input such as
	 * a four-digit year is appended whole.
	 */
	private static void appendTwoDigits(StringBuffer a_Buffer, String a_Number)
    {
        if (a_Number.length() < 2)
            a_Buffer.append("0");
        a_Buffer.append(a_Number);
    }
    
    /**
     * Builds day, month and year in that order, e.g. "3", "11", "1985" gives "03111985". An empty
     * or missing day, month or year makes the whole result "".
     */
    protected String getBirthday()
    {
        String temp = getEditText(R.id.new_contact_birthday_day);
        if ((temp != null) && (temp.length() > 0))
        {
            StringBuffer buffer = new StringBuffer(8);
            appendTwoDigits(buffer, temp);
        
            temp = getEditText(R.id.new_contact_birthday_month);
            if ((temp != null) && (temp.length() > 0))
            {
                appendTwoDigits(buffer, temp);
                temp = getEditText(R.id.new_contact_birthday_year);
                if ((temp != null) && (temp.length() > 0))
                {
                    appendTwoDigits(buffer, temp);
                    return buffer.toString();
                }
            }
        }
        
        return "";
    }
    
    /**
     * Reads only the eight-character form: "03111985" puts "03", "11" and "1985" into the day,
     * month and year fields, and any other length is ignored.
     */
    protected void setBirthday(String a_Birthday)
    {
        if ((a_Birthday != null) && (a_Birthday.length() == 8) )
        {
            setText(R.id.new_contact_birthday_day, a_Birthday.substring(0, 2));
            setText(R.id.new_contact_birthday_month, a_Birthday.substring(2, 4));
            setText(R.id.new_contact_birthday_year, a_Birthday.substring(4));
        }
    }
    
    /**
     * With no stored photo the default avatar is shown and _resId is set to it, so getResBitmap
     * then returns that drawable.
     */
    protected void fillView(ContactTools a_Contact) {
        setText(R.id.new_contact_name, a_Contact.mFormattedName);
        setText(R.id.new_contact_company, a_Contact.mOrg);
        setText(R.id.new_contact_jobtitle, a_Contact.mTitle);
        setText(R.id.new_contact_note, a_Contact.mNote);
        setText(R.id.new_contact_mobile_number, a_Contact.getPhoneNumber(CommonDataKinds.Phone.TYPE_MOBILE));
        setText(R.id.new_contact_home_number, a_Contact.getPhoneNumber(CommonDataKinds.Phone.TYPE_HOME));
        setText(R.id.new_contact_work_number, a_Contact.getPhoneNumber(CommonDataKinds.Phone.TYPE_WORK));
        setText(R.id.new_contact_home_email, a_Contact.getEmail(CommonDataKinds.Email.TYPE_HOME));
        setText(R.id.new_contact_work_email, a_Contact.getEmail(CommonDataKinds.Email.TYPE_WORK));
        setText(R.id.new_contact_home_addr, a_Contact.getAddress(CommonDataKinds.StructuredPostal.TYPE_HOME));
        setText(R.id.new_contact_home_work, a_Contact.getAddress(CommonDataKinds.StructuredPostal.TYPE_WORK));
        setText(R.id.new_contact_website, a_Contact.mUrl);
        setBirthday(a_Contact.mBirthday);
        
        _bitmap = ContactTools.getPhoto(this, a_Contact.mContactUri, true);
        if (_bitmap != null) {
        	_imageButton.setImageBitmap(_bitmap);
        }
        else
        {
            _resId = R.drawable.avatar_default_man_128;
            _imageButton.setImageResource(_resId);
        }
    }
    
    /**
     * Reads the same view ids fillView writes. The starred value comes from _favorites, not from
     * any view.
     */
    protected void fillContact(ContactTools a_Contact)
    {
        a_Contact.mFormattedName = getEditText(R.id.new_contact_name);
        a_Contact.mOrg = getEditText(R.id.new_contact_company);
        a_Contact.mTitle = getEditText(R.id.new_contact_jobtitle);
        a_Contact.mNote = getEditText(R.id.new_contact_note);
        a_Contact.setPhoneNumber(CommonDataKinds.Phone.TYPE_MOBILE, getEditText(R.id.new_contact_mobile_number));
        a_Contact.setPhoneNumber(CommonDataKinds.Phone.TYPE_HOME, getEditText(R.id.new_contact_home_number));
        a_Contact.setPhoneNumber(CommonDataKinds.Phone.TYPE_WORK, getEditText(R.id.new_contact_work_number));
        a_Contact.setEmail(CommonDataKinds.Email.TYPE_HOME, getEditText(R.id.new_contact_home_email));
        a_Contact.setEmail(CommonDataKinds.Email.TYPE_WORK, getEditText(R.id.new_contact_work_email));
        a_Contact.setAddress(CommonDataKinds.StructuredPostal.TYPE_HOME, getEditText(R.id.new_contact_home_addr));
        a_Contact.setAddress(CommonDataKinds.StructuredPostal.TYPE_WORK, getEditText(R.id.new_contact_home_work));
        a_Contact.mUrl = getEditText(R.id.new_contact_website);
        a_Contact.mBirthday = getBirthday();
        
    	if (_favorites) {
    		a_Contact.mStarred = 1;
    	}
    	else {
    		a_Contact.mStarred = 0;
    	}
    	
    }
    
    private void onClickCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * The request code is not checked; onActivityResult dispatches on the result code the photo
     * screen returns.
     */
    private void onClickAddPhoto() {
        Intent intent = new Intent(this, AddPhotoActivity.class);
        startActivityForResult(intent, 0);
    }
    
    abstract protected void init();
    
    abstract protected boolean save();
    
	/**
	 * An avatar result selects a drawable resource, and a local result takes the bitmap and resets
	 * _resId to -1 so that getResBitmap returns it. Any other code, RESULT_CANCELED among them,
	 * changes nothing.
	 */
	@Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (a_ResultCode == SELECT_PHOTO_AVATAR) {
            _resId = a_Data.getIntExtra(AVATAR_ID, -1);
            mSavePhoto = true;
            _imageButton.setImageResource(_resId);
        }
        else if (a_ResultCode == SELECT_PHOTO_LOCAL) {
            _bitmap = (Bitmap) a_Data.getParcelableExtra(PARAM_BITMAP);
            mSavePhoto = true;
            _resId = -1;
            _imageButton.setImageBitmap(_bitmap);
        }
    }
    
    /**
     * Decodes the chosen drawable again on each call when _resId is set; otherwise returns the
     * picked or loaded bitmap, or null when there is none.
     */
    public Bitmap getResBitmap() {
        if (_resId < 0) {
            return (_bitmap != null)?_bitmap:null;
        }
        else {
            return  BitmapFactory.decodeResource(getResources(), _resId);
        }
    }
    
    /**
     * The dialog is shown before the thread starts so that it is already up while save runs.
     */
    private void onClickSave() {
    	showDialog(DIALOG_WAIT);
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
    /**
     * Runs on the background thread; views may only be changed on the UI thread, so the outcome
     * goes back through mHandler.
     */
    public void run() {
        mSaved = save();
        mHandler.post(mUpdateResults);
    }

    /**
     * The wait dialog cannot be cancelled by the user, so it stays up until updateResultsInUi
     * cancels it.
     */
    @Override
    protected Dialog onCreateDialog(int a_Id) {
        switch(a_Id) {
	        // Spinning progress dialog shown while the contact is being saved.
	        case DIALOG_WAIT:
	            mWaitDialog = new ProgressDialog(this);
	            mWaitDialog.setMessage(getText(R.string.wait_msg));
	            mWaitDialog.setIndeterminate(true);
	            mWaitDialog.setCancelable(false);
	            return mWaitDialog;
        }
        return null;
    }
    
    /**
     * Posted by run so that updateResultsInUi executes on the thread that owns mHandler.
     */
    private final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};
    
    private void updateResultsInUi() {
        // Back to the UI thread -- close the wait dialog and return the result
        if (mWaitDialog != null) {
            mWaitDialog.cancel();
            mWaitDialog = null;
        }
        if (mSaved) {
        	// On success the contact goes back to the caller as the CONTACT extra, and as the data
        	// Uri and shortcut name that a picker's "create new contact" row reads.
        	Intent data = new Intent().putExtra(CONTACT,  mContact);
        	if (mContact != null) data.setData(mContact.mContactUri).putExtra(Intent.EXTRA_SHORTCUT_NAME, mContact.mFormattedName);
        	setResult(RESULT_OK, data);
        }
        else {
        	setResult(RESULT_CANCELED);
        }
        // Reached on both paths, so the screen closes whether or not save succeeded.
        finish();
    }
}
