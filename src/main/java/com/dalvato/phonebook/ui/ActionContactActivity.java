/*
 * Shows one contact's name, photo, favorite star and a status line, with a pad of action buttons
 * for call, SMS, email, map, events and a social-network or contact-view button. onCreate resolves
 * the contact from the intent's data URI or a contactId extra. The first onResume runs init, which
 * loads phone, email and address data through CallTools, fills the header with loadContact and
 * enables only the buttons that have data; later resumes just recheck the events button. Edit,
 * view and photo results set mReload and mContactUpdated, so the next resume reloads everything
 * and leaving the screen reports RESULT_OK to the caller.
 */
package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.event.TEvent;
import com.dalvato.event.TSnAccount;
import com.dalvato.phonebook.R;
import com.dalvato.profile.MyProfileAccountsActivity;
import com.dalvato.profile.MyProfileAddFriendsActivity;
import com.dalvato.profile.ViewSnActivity;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.tools.CallTools;
import com.dalvato.tools.ContactTools;
import com.dalvato.widget.BNavBar;
import com.dalvato.widget.MySimpleDateFormat;

import java.util.Date;

/**
 * The {@link ActionContactActivity} class shows the actions available
 * for a contact.
 * 
 */
public class ActionContactActivity extends Activity implements BNavBar.OnNavBarButtonClickListener, View.OnClickListener
{
	private final static String TAG = "ActionContactActivity - ";
	
    /**
     * Intent extra holding a string resource id for the left navigation button label;
     * R.string.back is used when it is absent.
     */
    public static final String BACK_RES = "backres";
    /**
     * Boolean intent extra; when true, onCreate sends the birthdays broadcast and hides the left
     * navigation button.
     */
    public static final String CLEAR_BIRTHDAYS = "birthdays";
    /**
     * Long intent extra with the contact row id; -1 means absent, and either this or the intent
     * data URI must be given.
     */
    public static final String CONTACT_ID = "contactId";

    private TextView mName;
    private TextView mText;
    private ImageView mPhoto;
    private ImageButton mFavorite;

    private Uri mContactUri;
    private long mContactId;
    /**
     * Mirrors the contact's starred column: loadContact sets it from the database and setFavorite
     * flips it and writes it back.
     */
    private boolean mStarred = false;
    /**
     * Set in init when the contact is linked to a social network; decides whether the sixth button
     * opens the profile or the provider chooser.
     */
    private boolean mContactLinked = false;
    /**
     * Becomes true once this screen or a child screen changed the contact, so the back key and
     * left button return RESULT_OK instead of RESULT_CANCELED.
     */
    private boolean mContactUpdated;
    
    private CallTools mCallTools;

    /**
     * When true, the next onResume runs the full init instead of only initActivity; it is cleared
     * after init and set again by results that change the contact.
     */
    private boolean mReload;
    
    private static final int MENU_EDIT_PICTURE = 4;
    private static final int MENU_EDIT = 5;
	private static final int MENU_DELETE = 6;
    
	/**
	 * Request codes for the two-step linking flow: PROVIDER_PICKED returns from the account
	 * chooser and LINK_CONTACT from the add-friends screen.
	 */
	private static final int PROVIDER_PICKED = 3023;
	private static final int LINK_CONTACT = 3024;
	
	@Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.action_contact);
        
        // Get NavBar
        BNavBar navBar = (BNavBar)findViewById(R.id.nav_bar);
        navBar.setListener(this);
        navBar.setButtonLeftText(getIntent().getIntExtra(BACK_RES, R.string.back));
        
        boolean clearBirthday = getIntent().getBooleanExtra(CLEAR_BIRTHDAYS, false);
        if(clearBirthday)
        {
        	if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+ "sendBroadcast");
        	sendBroadcast(new Intent("com.fac.phonebook.birthdays"));
        	navBar.setButtonLeftVisibility(View.INVISIBLE);
        }

        mContactUri = getIntent().getData();
        mContactId = getIntent().getLongExtra(CONTACT_ID, -1);
        
        // Either source identifies the contact; with neither, nothing can be loaded and creation
        // fails.
        if(mContactUri == null && mContactId == -1)
        	throw new IllegalArgumentException("Missing ContactUri or ContactId");
        
        // Whichever value is missing is derived from the other. A contactId of 42 alone yields
        // ContactTools.contactUri(42), and a URI ending in "/42" alone yields id 42. The last path
        // segment must be numeric, or Long.parseLong throws NumberFormatException.
        if(mContactUri == null)
        {
        	mContactUri = ContactTools.contactUri(mContactId);
        }
        else if(mContactId == -1)
        {
        	mContactId = Long.parseLong(mContactUri.getLastPathSegment());
        }

        // Get your elements
        mName = (TextView)findViewById(R.id.contact_name);
        mText = (TextView)findViewById(R.id.contact_text);
        mPhoto = (ImageView)findViewById(R.id.contact_icon);
        
        mFavorite = (ImageButton)findViewById(R.id.contact_favorite);
        // Each tap toggles the star and writes it straight to the provider; see setFavorite.
        mFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				setFavorite();
			}
		});

        mCallTools = new CallTools(this);
        
        // initialize status
        mReload = true;
        
        // Load animation
        View v = findViewById( R.id.dialpad );
        if(v != null)
        	v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.contact_action_pad));
    }
	
	@Override
    protected void onResume()
    {
        super.onResume();

        // reload all
        if(mReload)
        {
        	// load the contact information
            init();
            
            // Later resumes skip the contact reload and only recount events. Results that edit the
            // contact set mReload again, so the reload happens when it is needed.
            mReload = false;
        }
        else
        	initActivity();
    }
    
    /**
     * Loads every data kind of the contact through CallTools before any button checks, because the
     * tests below read mPhones, mEmails and mAddress filled by that load. A button is enabled,
     * focusable and wired to onClick only when its list is non-empty; a null or empty list leaves
     * it disabled with no listener.
     */
    private void init()
    {
    	mCallTools.load(mContactUri, CallTools.FLAG_ALL);
    	loadContact();
        
        // get buttons
        Button callBtn = (Button)findViewById(R.id.one);
        // Calling and SMS both need a phone number, so they share the single phone-list test.
        Button messageBtn = (Button)findViewById(R.id.two);
        
        if(mCallTools.mPhones == null || mCallTools.mPhones.length == 0)
        {
        	callBtn.setEnabled(false);
        	messageBtn.setEnabled(false);
        	callBtn.setFocusable(false);
        	messageBtn.setFocusable(false);
        }
        else
        {
        	callBtn.setEnabled(true);
        	messageBtn.setEnabled(true);
        	callBtn.setFocusable(true);
        	messageBtn.setFocusable(true);
        	
        	callBtn.setOnClickListener(this);
        	messageBtn.setOnClickListener(this);
        }
        
        Button emailBtn = (Button)findViewById(R.id.three);
        if(mCallTools.mEmails == null || mCallTools.mEmails.length == 0)
        {
        	emailBtn.setEnabled(false);
        	emailBtn.setFocusable(false);
        }
        else
        {
        	emailBtn.setEnabled(true);
        	emailBtn.setFocusable(true);
        	
        	emailBtn.setOnClickListener(this);
        }
        
        Button addressBtn = (Button)findViewById(R.id.four);
        if(mCallTools.mAddress == null || mCallTools.mAddress.length == 0)
        {
        	addressBtn.setEnabled(false);
        	addressBtn.setFocusable(false);
        }
        else
        {
        	addressBtn.setEnabled(true);
        	addressBtn.setFocusable(true);
        	
        	addressBtn.setOnClickListener(this);
        }
        
        Button allBtn = (Button)findViewById(R.id.six);
        // With profiles on, the sixth button depends on the social-network account. No account
        // disables it with the link label; an account enables it and labels it profile or link,
        // depending on whether this contact is already linked. With profiles off it is always
        // enabled and opens the contact view through onClick.
        if(AppConfig.PROFILE)
        {
        	TSnAccount account = SocialNetWorkEngine.getSnAccount(this);
        	if(account == null)
        	{
        		allBtn.setEnabled(false);
        		allBtn.setFocusable(false);
        		allBtn.setText(R.string.btn_link);
        	}
        	else
        	{
	        	allBtn.setEnabled(true);
	        	allBtn.setFocusable(true);
	        	
	        	allBtn.setOnClickListener(this);
	
	        	//check if contact is link to a social network
	        	if(SocialNetWorkEngine.isContactLinked(this, mContactUri))
	            {
	        		allBtn.setText(R.string.btn_profile);
	        		mContactLinked = true;
	            }
	        	else
	            {
	        		allBtn.setText(R.string.btn_link);
	            }
        	}
        	
        }
        else
        {
        	allBtn.setEnabled(true);
        	allBtn.setFocusable(true);
        	
        	allBtn.setOnClickListener(this);
        }
        
        initActivity();
    }
    
    /**
     * Enables the events button only when PhoneBooks counts at least one event for this contact
     * URI. It runs on every resume, so the button follows events added or cleared while the screen
     * was hidden.
     */
    private void initActivity()
    {
        // get buttons
        Button eventBtn = (Button)findViewById(R.id.five);
        if(PhoneBooks.countEventsByContactId(this, mContactUri) > 0)
        {
        	eventBtn.setEnabled(true);
        	eventBtn.setFocusable(true);
        	
        	eventBtn.setOnClickListener(this);
        }
        else
        {
        	eventBtn.setEnabled(false);
        	eventBtn.setFocusable(false);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu)
    {
        super.onCreateOptionsMenu(a_Menu);
        
        a_Menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.menu_edit)
				.setIcon(R.drawable.menu_edit);

        a_Menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete)
				.setIcon(R.drawable.menu_delete);
        
        a_Menu.add(Menu.NONE, MENU_EDIT_PICTURE, Menu.NONE, R.string.menu_edit_picture)
        		.setIcon(R.drawable.menu_edit_picture);
		
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem a_Item)
	{
		// Returns true for edit and delete; the picture item starts AddPhotoActivity, whose
		// outcome arrives in onActivityResult.
		boolean consumed = false;
		switch (a_Item.getItemId())
		{
		// edit a contact
		case MENU_EDIT:
			consumed = true;
			editContact();
			break;
			
		case MENU_DELETE:
			consumed = true;
			deleteContactDialog();
			break;
			
		case MENU_EDIT_PICTURE:
			editPhoto();
			break;
		}
		
		return consumed;
	}
	
	private void editPhoto()
	{
		Intent i = new Intent(ActionContactActivity.this, AddPhotoActivity.class);
		// AddPhotoActivity answers with SELECT_PHOTO_AVATAR, SELECT_PHOTO_LOCAL or
		// RESULT_CANCELED, and onActivityResult matches these by result code.
		this.startActivityForResult(i, phoneBook.REQUEST_EDIT_CONTACT_PHOTO);
	}

    private void setFavorite()
    {
    	// Updates the in-memory flag and the icon first, then persists the new value, so the
    	// button reflects the tap before the provider write.
    	if(mStarred == false)
    	{
    		mFavorite.setBackgroundResource(R.drawable.favorite_on_bck);
    		mStarred = true;
    	}
    	else
    	{
    		mFavorite.setBackgroundResource(R.drawable.favorite_off_bck);
    		mStarred = false;
    	}
    	
    	ContentValues values = new ContentValues(1);
    	values.put("starred", mStarred ? 1 : 0);
    	// Writes 1 or 0 into the starred column of this contact's row; MainActivity is then told
    	// to refresh its favorites.
    	getContentResolver().update(mContactUri, values, null, null);
    	
    	// refresh main activity
    	MainActivity.refreshFavorite();
    }
    
	/**
	 * Reads name, last-call time, photo and starred flag from the first row of the contact query,
	 * then fills the status line. The top event from MainActivity takes priority. When there is
	 * none, or showDetails declines it, the text falls back to the last call date in the pattern
	 * MMM d, yyyy, and a last-contact value of 0 hides the line. A query with no rows leaves the
	 * views unchanged.
	 */
	private void loadContact()
	{
		if (mContactUri != null)
		{
			Cursor cur = getContentResolver().query(mContactUri, ContactListAdapter.CONTACTS_PROJECTION, null, null, null);

			if (cur.moveToFirst())
			{
				// columns: 1 = name, 5 = starred, 6 = last contact time
				mName.setText(cur.getString(ContactListAdapter.NAME_COLUMN_INDEX));
				long lastContact = cur.getLong(ContactListAdapter.LAST_CALL_COLUMN_INDEX);
				mPhoto.setImageBitmap(ContactTools.getPhoto(this, mContactUri, false));

				if(cur.getInt(ContactListAdapter.STARRED_COLUMN_INDEX) > 0)
				{
					mFavorite.setBackgroundResource(R.drawable.favorite_on_bck);
					mStarred = true;
				}
				else
				{
					mFavorite.setBackgroundResource(R.drawable.favorite_off_bck);
					mStarred = false;
				}
				
				// Closed before the event lookup; the else branch below closes the cursor when the
				// query returns no row.
				cur.close();
				
				mText.setVisibility(View.VISIBLE);
				TEvent event = MainActivity.getTopEvent(mContactId);
				if(event == null || !showDetails(this, event))
				{
					if(lastContact > 0)
					{
						mText.setText(getResources().getString(R.string.action_contact_last_call) + " "
								+ new MySimpleDateFormat(this, "MMM d, yyyy").format(new Date(lastContact)));
					}
					else
					{
						mText.setVisibility(View.INVISIBLE);
					}
				}
			}
			else cur.close();
		}
	}

    /**
     * Writes a line for the event's latest subtype into mText and returns whether it did. Missed
     * calls and unread SMS use the singular string for a count of 1, and the count plus the plural
     * string otherwise. Birthdays map a count of 0 to today and 1 to tomorrow; 5 gives the
     * birthday_in text, then 5, then the birthday_days text. A social-network event with null or
     * empty text, or any other subtype, returns false, so the caller shows the last-call date
     * instead.
     */
    public boolean showDetails(Context a_Context, TEvent a_Event)
    {
    	boolean consumed = true;
    	
    	switch(a_Event.LastSubType)
    	{
		// missed calls
		case TEvent.SUB_TYPE_MISSED_CALL:
			if(a_Event.Count == 1)
			{
				mText.setText(R.string.action_contact_missed_call);
			}
			else
			{
				mText.setText(a_Event.Count + " " + a_Context.getResources().getString(R.string.action_contact_missed_calls));
			}
			break;

		// unread sms
		case TEvent.SUB_TYPE_UNREAD_SMS:
			if(a_Event.Count == 1)
			{
				mText.setText(R.string.action_contact_unread_sms);
			}
			else
			{
				mText.setText(a_Event.Count + " " + a_Context.getResources().getString(R.string.action_contact_unread_smss));
			}
			break;
			
		// days left until the birthday
		case TEvent.SUB_TYPE_BIRTHDAY:
			if(a_Event.Count == 0)
			{
				mText.setText(R.string.birthday_today);
			}
			else if(a_Event.Count == 1)
			{
				mText.setText(R.string.birthday_tomorrow);
			}
			else
			{
				mText.setText(a_Context.getResources().getString(R.string.birthday_in) + " " + a_Event.Count + " " +
					a_Context.getResources().getString(R.string.birthday_days));
			}
			break;
		
		// show short description
		case TEvent.SUB_TYPE_SOCIAL_NETWORK:
			if(a_Event.Text != null && a_Event.Text.length() > 0)
			{
				mText.setText(a_Event.Text);
			}
			else
			{
				consumed = false;
			}
			break;
			
			default:
				consumed = false;
	    }
    	
    	return consumed;
    }
    
	@Override
	public void onNavBarButtonClick(View a_View, int a_What)
	{
		switch(a_What)
		{
			case BNavBar.BUTTON_RIGHT:
				// show contact
				showContact();
				break;
				
			case BNavBar.BUTTON_LEFT:
				// The result tells the caller whether the contact was changed while this screen
				// was open.
				if(mContactUpdated) setResult(RESULT_OK);
				else setResult(RESULT_CANCELED);
	        	finish();
				break;
		}
		
	}
	
	private void showContact()
	{
		// Opened for result so that an OK from the view screen marks the contact for reload.
		Intent i = new Intent(Intent.ACTION_VIEW, mContactUri, this, ViewContactActivity.class);
	    startActivityForResult(i, phoneBook.REQUEST_CODE_SHOW_CONTACT);
	}
	
	private void editContact()
	{
		Intent i = new Intent(Intent.ACTION_EDIT, mContactUri, this, EditContactActivity.class);
	    startActivityForResult(i, phoneBook.REQUEST_EDIT_CONTACT);
	}
	
    protected void deleteContact() {
        // Removes the contact row through the content resolver; deleteContactDialog calls it only
        // after the user confirms.
        getContentResolver().delete(mContactUri, null, null);
    }
    
    /**
     * Shows a yes/no confirmation: yes deletes the contact and closes with RESULT_OK so the caller
     * refreshes, and no just dismisses the dialog. The return value is always true.
     */
    protected boolean deleteContactDialog() {
        new AlertDialog.Builder(this)    
            .setMessage(R.string.action_contact_delete)
            .setPositiveButton(R.string.question_response_yes,
                             new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteContact();
        			setResult(RESULT_OK);
    				finish();
                }
            })
            .setNegativeButton(R.string.question_response_no,
                                 new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
        return true;
    }
	
	private void showDialog()
	{
		// Opens the contact's event list. It is not started for result, because initActivity
		// recounts events on the next resume.
		startActivity(new Intent(Intent.ACTION_VIEW, mContactUri, this, ContactEventActivity.class));
	}
    
	/**
	 * The linking flow and the edit/view screens are matched by request code. The photo and
	 * deletion cases are matched on the result code alone, because AddPhotoActivity and child
	 * screens report their outcome through custom result codes. Photo and edit outcomes only set
	 * flags; the actual refresh happens in the next onResume.
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		if(a_RequestCode == PROVIDER_PICKED)
		{
			// Activity Pickup was successful
			if(a_ResultCode == RESULT_OK)
			{
				TSnAccount snAccount = SocialNetWorkEngine.getSnAccount(this);
				
				// Provider type returned by the account chooser, -1 when the extra is missing; the
				// add-friends screen receives it together with the account key and the contact
				// URI.
				int snType = a_Data.getIntExtra("provider", -1);
				
				// start link activity
				Intent i = new Intent(Intent.ACTION_CHOOSER, null, this, MyProfileAddFriendsActivity.class)
								.setData(mContactUri)
								.putExtra("snKey", snAccount.Key)
								.putExtra("provider", snType);
				
				// A successful link continues to ViewSnActivity in the LINK_CONTACT branch below.
				startActivityForResult(i, LINK_CONTACT);
			}
		}
		else if(a_RequestCode == LINK_CONTACT)
		{
			// profile activity was successful
			if(a_ResultCode == RESULT_OK)
			{
				// Start profile activity
				startActivity(new Intent(this, ViewSnActivity.class)
									.setData(mContactUri));
			}
		}
		else if((a_RequestCode == phoneBook.REQUEST_EDIT_CONTACT || a_RequestCode == phoneBook.REQUEST_CODE_SHOW_CONTACT) && a_ResultCode == RESULT_OK)
		{
        	mReload = true;
            mContactUpdated = true;
		}
		else if(a_ResultCode == AbstractContactActivity.SELECT_PHOTO_AVATAR) 
		{
			// An avatar was picked
			int avatarId = a_Data.getIntExtra("avatarId", -1);
			if(avatarId != -1)
			{
				ContactTools.savePhoto(this, mContactUri, BitmapFactory.decodeResource(getResources(), avatarId));
				mReload = true;
	            mContactUpdated = true;
			}
		} 
		else if(a_ResultCode == AbstractContactActivity.SELECT_PHOTO_LOCAL || a_ResultCode == AbstractContactActivity.SELECT_PHOTO_NEW)
		{
			// A picture was picked
			ContactTools.savePhoto(this, mContactUri, (Bitmap)a_Data.getParcelableExtra("bitmap"));
			// The bitmap from the "bitmap" extra has just been saved as the photo; flagging a
			// reload makes the next resume show it.
			mReload = true;
            mContactUpdated = true;
		} 
		else if(a_ResultCode == phoneBook.RESULT_DELETED)
		{
			// close this activity as well
			setResult(RESULT_OK);
			// A child screen reported the contact deleted, so this screen has nothing left to show
			// and closes with RESULT_OK.
			finish();
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Dialog creation is handed to CallTools, which gets the displayed name along with the id.
    	return mCallTools.onCreateDialog(id, mName.getText());
    }
    
    @Override
    public void onClick(View v)
    {
         // Each id maps to one action. The events button is wired in initActivity; every other
         // button is wired in init, and only when its data exists.
         switch(v.getId())
         {
            case R.id.one:
        		mCallTools.call();
                break;
                
            case R.id.two:
                // Start sms activity
         		mCallTools.sendSms();
                break;

            case R.id.three:
            	// Start email activity
            	mCallTools.sendEmail();
                break;

            case R.id.four:
            	// Start address activity
            	mCallTools.showMap();
                break;

            case R.id.five:
                // Start event activity
            	showDialog();
                break;

            case R.id.six:
                // Start contact activity or activity chooser
            	if(AppConfig.PROFILE)
            	{
	            	// Not yet linked: a provider is picked first, which starts the PROVIDER_PICKED
	            	// then LINK_CONTACT chain in onActivityResult.
	            	if(mContactLinked == false)
	            	{
		            	Intent i = new Intent(Intent.ACTION_CHOOSER, null, this, MyProfileAccountsActivity.class);
		                startActivityForResult(i, PROVIDER_PICKED);
	            	}
	            	else
	            	{
	            		// Start profile activity
	            		startActivity(new Intent(this, ViewSnActivity.class).setData(mContactUri));
	            	}
            	}
            	else
            	{
            		showContact();
            	}
            	
                break;

            default:
            	break;
         }
    } 
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		// Back after a change returns RESULT_OK; back without a change falls through to the
		// default handling. The call key dials the contact from anywhere on this screen.
		if(keyCode == KeyEvent.KEYCODE_BACK && mContactUpdated)
		{
			setResult(RESULT_OK);
        	finish();
        	consumed = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_CALL)
		{
            mCallTools.call();
            consumed = true;
		}
		else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}
