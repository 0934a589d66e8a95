/*
 * Posts a status text to the social networks the user has toggled on, and walks through account
 * setup across four views stacked in one layout. Only one view is visible at a time: showScreen
 * switches them, sets the navigation bar buttons and records mCurrentScreen, which the bar's click
 * handler and onResume read to decide what happens next. The account key, provider mask, last post
 * date and photo live in one row of the status account content provider, whose Uri is kept once
 * loaded or inserted. The toggle mask is kept separately in shared preferences. Posting runs on a
 * worker thread that hands back to the UI thread through a Handler.
 */
package com.dalvato.profile;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.sng.androidclient.SNCallException;
import com.vallevel.sng.androidclient.SNGAndroidClient;
import com.dalvato.app.AppConfig;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.event.TSnAccount;
import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.AddPhotoActivity;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.tools.DateTools;
import com.dalvato.widget.BNavBar;

import java.io.ByteArrayOutputStream;

/**
 * Activity for editing the profile account and posting status; it listens to the navigation bar so
 * its left and right buttons act according to the visible screen.
 */
public class MyProfileActivity extends ListActivity implements BNavBar.OnNavBarButtonClickListener {

	private static final int MENU_ACCOUNT = Menu.FIRST;
	private static final int MENU_ADD_FRIENDS = MENU_ACCOUNT + 1;
	private static final int MENU_REMOVE_FRIENDS = MENU_ADD_FRIENDS + 1;

	/**
	 * Screen ids 0 to 3 select the four stacked views; showScreen and the button handler switch on
	 * them, and the value is saved across recreation under CURRENT_SCREEN.
	 */
	private static final int SCREEN0 = 0;
	private static final int SCREEN1 = SCREEN0 + 1;
	private static final int SCREEN2 = SCREEN1 + 1;
	private static final int SCREEN3 = SCREEN2 + 1;
	
	private static final String CURRENT_SCREEN = "currentScreen";
	/**
	 * Starts at the field default 0, SCREEN0, unless onCreate moves to SCREEN1 or
	 * onRestoreInstanceState restores a saved value.
	 */
	private int mCurrentScreen;
	
	// Handler used to stop animation
	private Handler mHandler = new Handler();
	// Runnable instanciated only once to avoid recreation
	private final Runnable mStopAnimationResults = new Runnable() {
		// Runs on the UI thread through mHandler after the posting thread finishes, since views
		// may only be touched there.
		public void run() {
			stopAnimationResultsInUi();
		}
	};

	private BNavBar mNavBar;
	private EditText mText;
	private TextView mPost;
	private EditText mKey;

	private ImageButton mPhoto;
	/**
	 * Photo source chosen last: a drawable id when an avatar was picked, or -1 when mBitmap holds
	 * a picked bitmap; getResBitmap uses the sign of this field to choose.
	 */
	private int mResId;
	private Bitmap mBitmap;
	/**
	 * Epoch milliseconds of the last post, 0 meaning never posted; loaded from the account row and
	 * set by post.
	 */
	private long mLastPost;
	
	private View mScreen0;
	private View mScreen1;
	private View mScreen2;
	private View mScreen3;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int LOAD_SN_CONTACTS = 3023;
	private static final int NEW_PROVIDER_PICKED = 3022;
	private static final int ADD_FRIENDS = 3024;

	/**
	 * Provider bitmask stored in the account row's _type column; loaded from it, and replaced by
	 * the list selection on SCREEN3 before saving.
	 */
	private int mProviders;

	/**
	 * Prefix for debug log messages written under the "PHONEBOOK" tag.
	 */
	private static final String TAG = "MyProfileActivity - ";

	private static final String[] PROJECTIONS = {
		"_id", "_date", "_text"
	};

	private static String[] ACCOUNT_PROJECTIONS = {
		"_id", "_date", "__key",
		"_type", "_photo",
	};

	/**
	 * Index into PROJECTIONS; the five constants below index ACCOUNT_PROJECTIONS in its declared
	 * order, so reordering either array requires changing them.
	 */
	private static final int TEXT_COLUMN_INDEX = 2;

	private static final int ID_COLUMN_INDEX = 0;
	private static final int DATE_COLUMN_INDEX = 1;
	private static final int KEY_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	private static final int PHOTO_COLUMN_INDEX = 4;

	/**
	 * Parallel arrays filled by initPad: pad slot i shows mProvidersArray[i] and
	 * mButtonSelected[i] holds its on or off state.
	 */
	private boolean[] mButtonSelected;
	private int[] mProvidersArray;
	/**
	 * Bitmask of providers toggled on in the pad, persisted in the "settings" preferences under
	 * "providers"; post sends only to providers whose bit is set here.
	 */
	private int mSelectedProviders;
	/**
	 * Uri of the single account row; null until loadAccount finds a row or saveAccount or
	 * savePhoto inserts one.
	 */
	private Uri mMyStatusAccountUri;
	private Uri mMyStatusUri;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The window feature must be requested before setContentView, or the call fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_profile);

		// Retrieve the navigation bar
		mNavBar = (BNavBar)findViewById(R.id.nav_bar);
		mNavBar.setListener(this);

		// Same preferences file and key that saveProviders writes in onPause; the default 0 means
		// no provider is selected on first run.
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		mSelectedProviders = prefs.getInt("providers", 0);

		mText = (EditText)findViewById(R.id.profile_text);
		mPost = (TextView) findViewById(R.id.profile_date);
		mPhoto = (ImageButton) findViewById(R.id.profile_photo);
		
		mScreen0 = findViewById(R.id.profile_screen0);
		mScreen1 = findViewById(R.id.profile_screen1);
		mScreen2 = findViewById(R.id.profile_screen2);
		mScreen3 = findViewById(R.id.profile_screen3);

		mPhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyProfileActivity.this, AddPhotoActivity.class);
				startActivityForResult(intent, 0);
			}

		});
		// TODO Get real image
		mPhoto.setImageResource(R.drawable.avatars128x128_me);

		// Reset before loadAccount, which overwrites it from the stored row when one exists.
		mLastPost = 0;
		mKey = (EditText)findViewById(R.id.profile_key);

		final Intent intent = getIntent();
		final String action = intent.getAction();

		// If we were able to load the user's account information, then we can show
        // the provider selection screen, otherwise show the account edition screen
        if (!loadAccount() || (action != null && action.equals(Intent.ACTION_EDIT))) {
            // loadAccount is the left operand, so it always runs and fills the key, date and photo
            // even for an edit action. When it finds an account and the action is not edit,
            // mCurrentScreen stays SCREEN0 and onResume builds the pad and shows it.
            showScreen(SCREEN1);
        }
	}

	/**
	 * Persists the toggle mask synchronously with commit; called from onPause so toggles survive
	 * leaving the activity.
	 */
	private void saveProviders() {
		SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
		editor.putInt("providers", mSelectedProviders);
		editor.commit();	
	}

	/**
	 * Builds the provider pad. Slot i shows the i-th provider of the account, drawn on or off by
	 * testing its bit in mSelectedProviders: with mask 5 and a provider value of 4, 5 & 4 = 4, so
	 * it is on, and a click clears it to 5 & ~4 = 1. After the providers, the next free slot
	 * becomes the add button when i is at most 5. With 3 providers, slots 0 to 2 are providers and
	 * slot 3 opens the account picker.
	 */
	private void initPad() {
		// Set the button's state according to the provider
		// And register the listener for each button
		TSnAccount snAccount = SocialNetWorkEngine.getSnAccount(this);
		mProvidersArray = SocialNetWorkEngine.getProviders(snAccount.Providers);
		mButtonSelected = new boolean[mProvidersArray.length];
		int i;
		for (i=0; i<mProvidersArray.length; i++) {
			Button b = getButton(i);
			
			b.setVisibility(View.VISIBLE);
			if ((mSelectedProviders & mProvidersArray[i]) > 0) {
				mButtonSelected[i] = true;
				b.setBackgroundResource(getButtonResOn(mProvidersArray[i]));
			} else {
				mButtonSelected[i] = false;
				b.setBackgroundResource(getButtonResOff(mProvidersArray[i]));
			}
			// The tag stores the slot index so the listener can find its entries in the parallel
			// arrays.
			b.setTag(i);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Reverse the button
					int pos = (Integer)v.getTag();
					if (mButtonSelected[pos]) {
						mButtonSelected[pos] = false;
						mSelectedProviders = mSelectedProviders & (~mProvidersArray[pos]);
						v.setBackgroundResource(getButtonResOff(mProvidersArray[pos]));
					} else {
						mButtonSelected[pos] = true;
						v.setBackgroundResource(getButtonResOn(mProvidersArray[pos]));
						mSelectedProviders = mSelectedProviders | mProvidersArray[pos];
					}
					// Enable/disable the button for posting
					if (mSelectedProviders == 0) {
						mNavBar.setButtonRightVisibility(View.INVISIBLE);
					} else {
						mNavBar.setButtonRightVisibility(View.VISIBLE);
					}
				}
			});
		}
		// Add the Add button
		if (i <= 5) {
			Button b = getButton(i);
			b.setVisibility(View.VISIBLE);
			b.setBackgroundResource(R.drawable.sn_add);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_INSERT, null, MyProfileActivity.this, MyProfileAccountsActivity.class);
					startActivityForResult(intent, NEW_PROVIDER_PICKED);
				}
			});
		}
	}

	/**
	 * Maps slots 0 to 5 to their fixed buttons in the layout; any other position yields null.
	 */
	private Button getButton(int a_Pos) {
		Button b = null;
		switch (a_Pos) {
		case 0:
			b = (Button) findViewById(R.id.one);
			break;
		case 1:
			b = (Button) findViewById(R.id.two);
			break;
		case 2:
			b = (Button) findViewById(R.id.three);
			break;
		case 3:
			b = (Button) findViewById(R.id.four);
			break;
		case 4:
			b = (Button) findViewById(R.id.five);
			break;
		case 5:
			b = (Button) findViewById(R.id.six);
			break;
		}
		return b;
	}
	
	/**
	 * Returns the highlighted drawable for a provider id, or -1 for an id not listed.
	 */
	private int getButtonResOn(int a_Provider) {
		int resId = -1;
		switch (a_Provider) {
		case SocialNetWorkEngine.ID_FACEBOOK:
			resId = R.drawable.btn_sn_facebook_on;
			break;
		case SocialNetWorkEngine.ID_MYSPACE:
			resId = R.drawable.btn_sn_myspace_on;
			break;
		case SocialNetWorkEngine.ID_YAHOO:
			resId = R.drawable.btn_sn_yahoo_on;
			break;
		case SocialNetWorkEngine.ID_BEBO:
			resId = R.drawable.btn_sn_bebo_on;
			break;
		case SocialNetWorkEngine.ID_HI5:
			resId = R.drawable.btn_sn_hi5_on;
			break;
		case SocialNetWorkEngine.ID_YOUTUBE:
			resId = R.drawable.btn_sn_youtube_on;
			break;
		case SocialNetWorkEngine.ID_TWITTER:
			resId = R.drawable.btn_sn_twitter_on;
			break;
		case SocialNetWorkEngine.ID_FLICKR:
			resId = R.drawable.btn_sn_flickr_on;
			break;
		}
		return resId;
	}
	
	/**
	 * Returns the dimmed drawable for a provider id, or -1 for an id not listed.
	 */
	private int getButtonResOff(int a_Provider) {
		int resId = -1;
		switch (a_Provider) {
		case SocialNetWorkEngine.ID_FACEBOOK:
			resId = R.drawable.btn_sn_facebook_off;
			break;
		case SocialNetWorkEngine.ID_MYSPACE:
			resId = R.drawable.btn_sn_myspace_off;
			break;
		case SocialNetWorkEngine.ID_YAHOO:
			resId = R.drawable.btn_sn_yahoo_off;
			break;
		case SocialNetWorkEngine.ID_BEBO:
			resId = R.drawable.btn_sn_bebo_off;
			break;
		case SocialNetWorkEngine.ID_HI5:
			resId = R.drawable.btn_sn_hi5_off;
			break;
		case SocialNetWorkEngine.ID_YOUTUBE:
			resId = R.drawable.btn_sn_youtube_off;
			break;
		case SocialNetWorkEngine.ID_TWITTER:
			resId = R.drawable.btn_sn_twitter_off;
			break;
		case SocialNetWorkEngine.ID_FLICKR:
			resId = R.drawable.btn_sn_flickr_off;
			break;
		}
		return resId;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The pad reads the account's providers, which may have changed while another activity was
		// shown, so it is rebuilt on each resume to SCREEN0. onResume also runs after
		// onActivityResult, so results that switch to SCREEN0 get a rebuilt pad here.
		if (mCurrentScreen == SCREEN0) {
			refreshLastPost();
			initPad();
		}
		// Reapplies view visibility and bar state, which matters when onRestoreInstanceState set
		// mCurrentScreen without touching the views.
		showScreen(mCurrentScreen);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		saveProviders();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle a_Icicle) {
		super.onSaveInstanceState(a_Icicle);
		// Read back in onRestoreInstanceState, which runs before onResume, so onResume shows the
		// saved screen.
		a_Icicle.putInt(CURRENT_SCREEN, mCurrentScreen);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle a_Icicle) {
		super.onRestoreInstanceState(a_Icicle);
		mCurrentScreen = a_Icicle.getInt(CURRENT_SCREEN);
	}

	/**
	 * Shows the requested view, hides the other three, and sets the bar buttons to match. On
	 * SCREEN0 the right button is only hidden when no provider is selected; it is not made visible
	 * here, so otherwise it keeps its last visibility. On SCREEN1, Cancel appears only when an
	 * account row exists, so without a saved account the user cannot go back to the post screen.
	 */
	private void showScreen(int a_Screen) {
		switch (a_Screen) {
		case SCREEN0:
			mScreen0.setVisibility(View.VISIBLE);
			mScreen1.setVisibility(View.GONE);
			mScreen2.setVisibility(View.GONE);
			mScreen3.setVisibility(View.GONE);
			mNavBar.setButtonLeftVisibility(View.GONE);
			mNavBar.setButtonRightText(R.string.button_post);
			if (mSelectedProviders == 0) {
				mNavBar.setButtonRightVisibility(View.INVISIBLE);
			}
			break;
		case SCREEN1:
			mScreen0.setVisibility(View.GONE);
			mScreen1.setVisibility(View.VISIBLE);
			mScreen2.setVisibility(View.GONE);
			mScreen3.setVisibility(View.GONE);
			if (mMyStatusAccountUri == null) {
				mNavBar.setButtonLeftVisibility(View.GONE);
			} else {
				mNavBar.setButtonLeftVisibility(View.VISIBLE);
				mNavBar.setButtonLeftText(R.string.button_cancel);
				
			}
			mNavBar.setButtonRightVisibility(View.VISIBLE);
			mNavBar.setButtonRightText(R.string.button_next);
			break;
		case SCREEN2:
			mScreen0.setVisibility(View.GONE);
			mScreen1.setVisibility(View.GONE);
			mScreen2.setVisibility(View.VISIBLE);
			mScreen3.setVisibility(View.GONE);
			mNavBar.setButtonRightVisibility(View.VISIBLE);
			mNavBar.setButtonRightText(R.string.button_next);
			mNavBar.setButtonLeftVisibility(View.VISIBLE);
			mNavBar.setButtonLeftText(R.string.button_back);
			break;
		case SCREEN3:
			mScreen0.setVisibility(View.GONE);
			mScreen1.setVisibility(View.GONE);
			mScreen2.setVisibility(View.GONE);
			mScreen3.setVisibility(View.VISIBLE);
			mNavBar.setButtonRightVisibility(View.VISIBLE);
			mNavBar.setButtonRightText(R.string.button_next);
			mNavBar.setButtonLeftVisibility(View.VISIBLE);
			mNavBar.setButtonLeftText(R.string.button_back);
			break;
		}
		// Recorded after updating the views; onNavBarButtonClick and onResume branch on it.
		mCurrentScreen = a_Screen;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		// Result codes 1 and 2 come from the photo picker and are tested before the request code,
		// so they are treated as a photo whatever request returned them. Code 1 carries a drawable
		// id under "avatarId" and code 2 a Bitmap under "bitmap". Each branch clears the other
		// source so getResBitmap picks the right one, then stores the JPEG in the account row.
		if (a_ResultCode == 1) {
			mResId = a_Data.getIntExtra("avatarId", -1);
			mBitmap = null;
			mPhoto.setImageResource(mResId);
			savePhoto();
		} else if (a_ResultCode == 2) {
			mBitmap = (Bitmap)a_Data.getParcelableExtra("bitmap");
			mResId = -1;
			mPhoto.setImageBitmap(mBitmap);
			savePhoto();
		} else if (a_RequestCode == LOAD_SN_CONTACTS) {
			// Any result other than 1 or 2, including a cancel, returns to SCREEN0.
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onActivityResult");
			}
			// Go back to the main screen
			showScreen(SCREEN0);
		} else if (a_RequestCode == NEW_PROVIDER_PICKED && a_ResultCode == RESULT_OK) {
			// Reached only for RESULT_OK, which Android defines as -1 and so never matches the
			// photo codes. The picked provider and the account's key are forwarded to the friends
			// activity.
			int provider = a_Data.getIntExtra("provider", -1);
			final TSnAccount mSnAccount = SocialNetWorkEngine.getSnAccount (this);
			Intent intent = new Intent(this, MyProfileAddFriendsActivity.class)
				.putExtra("snKey", mSnAccount.Key)
				.putExtra("provider", provider);
			startActivityForResult(intent, ADD_FRIENDS);
		} else if (a_RequestCode == ADD_FRIENDS) {
			// Go back to the main screen
			showScreen(SCREEN0);	
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvato.widget.BNavBar.OnNavBarButtonClickListener#onNavBarButtonClick(android.view.View, int)
	 */
	public void onNavBarButtonClick(View a_View, int a_Button) {
		// Left steps one screen back and right steps forward or acts; what each does depends on
		// mCurrentScreen.
		switch (a_Button) {
		case BNavBar.BUTTON_LEFT:
			// onResume builds the last post label and pad only on resume, so returning from
			// SCREEN1 must rebuild them here.
			if (mCurrentScreen == SCREEN1) {
				// Go back to SCREEN0
				refreshLastPost();
				initPad();
				showScreen(SCREEN0);
			} else if (mCurrentScreen == SCREEN2) {
				// Go back to SCREEN1
				showScreen(SCREEN1);
			} else if (mCurrentScreen == SCREEN3) {
				// Go back to SCREEN2
				showScreen(SCREEN2);
			}
			break;
		case BNavBar.BUTTON_RIGHT:
			if (mCurrentScreen == SCREEN0) {
				// The network calls in post run off the UI thread. The animation is stopped
				// through mHandler only after post returns, so refreshLastPost then reads the
				// mLastPost value that post set.
				mNavBar.startAnimation();
				Thread t = new Thread() {
					@Override
					public void run() {
						post();
						// Stop animation in UI thread
						mHandler.post(mStopAnimationResults);
					}
				};
				// Low priority keeps the worker from competing with the UI thread.
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			} else if (mCurrentScreen == SCREEN1) {
				// Go to account edition
				saveAccount();
				// Allows to add new accounts
				Intent intent = new Intent(Intent.ACTION_INSERT, null, this, MyProfileAccountsActivity.class);
				// Saving first stores the typed key and inserts the row if none exists yet; the
				// picked provider comes back as NEW_PROVIDER_PICKED instead of moving on to
				// SCREEN2.
				startActivityForResult(intent, NEW_PROVIDER_PICKED);
			} else if (mCurrentScreen == SCREEN2) {
				// Go to SCREEN3
				showScreen(SCREEN3);
			} else if (mCurrentScreen == SCREEN3) {
				// The list selection replaces the provider mask before saveAccount writes it to
				// _type. The cast requires the list adapter to be this class's ListAdapter. The
				// typed key and the "new" flag go to the friends activity.
				mProviders = ((ListAdapter)getListAdapter()).getSelected();
				saveAccount();
				// Go to post-loading of SN contacts activity
				Intent i = new Intent(this, MyProfileAddFriendsActivity.class).putExtra("snKey", mKey.getText().toString()).putExtra("new", true);
				startActivityForResult(i, LOAD_SN_CONTACTS);
			}
			break;
		}
	}

	private void stopAnimationResultsInUi() {
		// Update the last update of Status
		refreshLastPost();
		// Stop animation
		mNavBar.stopAnimation();		
	}

	/**
	 * Shows either the never-posted text or the last post label followed by the relative time of
	 * mLastPost; 0 marks never posted.
	 */
	private void refreshLastPost() {
		if (mLastPost == 0) {
			mPost.setText(getResources().getString(R.string.profile_you_never_posted));
		} else {
			mPost.setText(getResources().getString(R.string.profile_last_post) + DateTools.getRelativeTime(mNavBar.getContext(), mLastPost));
		}
	}

	/**
	 * Reads only the first row of the account table into the key field, provider mask, last post
	 * date and photo, and builds the row Uri from its _id, so id 7 gives CONTENT_URI/7. A null
	 * photo blob leaves the default avatar. The cursor is closed whether or not a row was found,
	 * and the result is whether an account Uri is known.
	 */
	private boolean loadAccount() {
		Cursor c = getContentResolver().query(PhoneBooks.StatusAccount.CONTENT_URI, ACCOUNT_PROJECTIONS, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				mKey.setText(c.getString(KEY_COLUMN_INDEX));
				mProviders = c.getInt(TYPE_COLUMN_INDEX);

				// We also retrieve the date and fill the post view
				mLastPost = c.getLong(DATE_COLUMN_INDEX);
				// Initialize the Uri of the element
				mMyStatusAccountUri = Uri.withAppendedPath(PhoneBooks.StatusAccount.CONTENT_URI, Long.toString(c.getLong(ID_COLUMN_INDEX)));
				
				// Initialize the image
				final byte[] data = c.getBlob(PHOTO_COLUMN_INDEX);
                if (data != null) {
                    mPhoto.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }

			}
			c.close();
		}
		return mMyStatusAccountUri != null;
	}

	/**
	 * Writes the typed key and provider mask, inserting when no row Uri is known and keeping the
	 * returned Uri so later saves update that same row.
	 */
	private void saveAccount() {
		final String key = mKey.getText().toString();
		ContentValues values = new ContentValues();
		values.put("_type", mProviders);
		values.put("__key", key);
		if (mMyStatusAccountUri == null) {
			mMyStatusAccountUri = getContentResolver().insert(PhoneBooks.StatusAccount.CONTENT_URI, values);
		} else {
			getContentResolver().update(mMyStatusAccountUri, values, null, null);
		}
    }
	
	/**
	 * Same insert-or-update as saveAccount, but for the _photo column only; whichever of the two
	 * runs first creates the row.
	 */
	private void savePhoto() {
		// Save it in the DB.
		ContentValues values = new ContentValues();
		values.put("_photo", getResBitmap());
		if (mMyStatusAccountUri == null) {
			mMyStatusAccountUri = getContentResolver().insert(PhoneBooks.StatusAccount.CONTENT_URI, values);
		} else {
			getContentResolver().update(mMyStatusAccountUri, values, null, null);
		}
	}

	/**
	 * Runs on the worker thread. Each pad provider whose bit is set gets the text through the SNG
	 * client, so providers 1, 2 and 4 with mask 5 send to 1 and 4. The date and text are written
	 * to the account row once, before the first send, and only if at least one provider matches. A
	 * failed call is caught, logged in debug builds, and the loop moves on to the next provider.
	 */
	private void post() {
		final String text = mText.getText().toString();
		boolean first = true;
		for (int i=0; i<mProvidersArray.length; i++) {
			if ((mProvidersArray[i] & mSelectedProviders) > 0) {
				if (first) {
					mLastPost = System.currentTimeMillis();
					ContentValues values = new ContentValues();
					values.put("_date", mLastPost);
					values.put("_text", text);
					getContentResolver().update(mMyStatusAccountUri, values, null, null);
					first = false;
				}

				SNGAndroidClient ci_client = null;
				ci_client = SNGAndroidClient.getInstance(SocialNetWorkEngine.SNG_SERVER);
				try {
					ci_client.setSNUserStatus(SocialNetWorkEngine.getKey(this), SocialNetWorkEngine.getProvider(mProvidersArray[i]), text);	
				} catch (SNCallException snce) {
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "saveAndPost", snce);
					}
				}
			}
		}
	}

	/**
	 * Encodes the current photo as JPEG at quality 75. A negative mResId selects the picked
	 * bitmap, giving null when there is none; otherwise the drawable is decoded from resources.
	 */
	private byte[] getResBitmap() {
		// TODO: Reizing

		Bitmap b;
		if (mResId < 0) {
			// It should not be null at that time
			if (mBitmap == null) {
				return null;
			} else {
				b = mBitmap;
			}
		} else {
			// Resource id
			b = BitmapFactory.decodeResource(getResources(), mResId);
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 75, os);
		return os.toByteArray();
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
    protected void onListItemClick(ListView a_ListView, View a_View, int a_Position, long a_Id) {
		((ListAdapter)a_ListView.getAdapter()).checkView((CellView)a_View);
	}

	/**
	 * Inner class designed to store the CellView state
	 */
	public class Cell {
		/**
		 * Provider bit flag; ListAdapter.getSelected ORs these for checked cells.
		 */
		public int Id;
		public int TitleId;
		public int IconId;
		public int IconCheckedId;
		public int IconUncheckedId;
		/**
		 * The state lives in the cell rather than the view, so it survives when getView builds a
		 * new CellView for the same cell.
		 */
		public boolean Checked;

		/**
		 * @param a_Id The id of the cell
		 * @param a_TitleResId The resource id of the title
		 * @param a_IconResId The resource id of the icon
		 * @param a_IconCheckedResId The resource id of the checked icon
		 * @param a_IconUncheckedResId The resource id of the not checked icon
		 * @param a_Checked True if the cell is checked
		 */
		public Cell(int a_Id, int a_TitleResId, int a_IconResId, int a_IconCheckedResId, int a_IconUncheckedResId, boolean a_Checked) {
			this.Id = a_Id;
			this.TitleId = a_TitleResId;
			this.IconId = a_IconResId;
			this.IconCheckedId = a_IconCheckedResId;
			this.IconUncheckedId = a_IconUncheckedResId;
			this.Checked = a_Checked;
		}
	}

	/**
	 * Inner class designed to display a cell View
	 */
	public class CellView extends LinearLayout {
		private Cell _cell;
		private ImageView _icon;

		/**
		 * Inflates the list item layout into this view and fills the logo, title and check icon
		 * from the cell.
		 */
		public CellView (Context a_Context, LayoutInflater a_Inflater, Cell a_Cell) {
			super(a_Context);
			a_Inflater.cloneInContext(getContext()).inflate(R.layout.sn_provider_list_item, this, true);
			_cell = a_Cell;
			ImageView logo = (ImageView) findViewById(R.id.logo);
			TextView title = (TextView) findViewById(R.id.name);
			_icon = (ImageView) findViewById(R.id.checkbox);
			logo.setBackgroundResource(_cell.IconId);
			title.setText(_cell.TitleId);
			setChecked(_cell.Checked);
		}

		/**
		 * Set the cell checked state
		 * @param a_Checked True to set the cell checked
		 */
		public void setChecked(boolean a_Checked) {
			// Writes back to the shared Cell so getSelected sees the change.
			_cell.Checked = a_Checked;
			if (_cell.Checked) {
				_icon.setImageResource(_cell.IconCheckedId);
			} else {
				_icon.setImageResource(_cell.IconUncheckedId);
			}
		}

		/**
		 * Swich the cell checked state
		 */
		public void checkUncheck() {
			setChecked(!_cell.Checked);
		}
		
		/**
		 * @return True if the cell is checked
		 */
		public boolean isChecked() {
			return _cell.Checked;
		}

		/**
		 * @return The cell id
		 */
		public int getId() {
			// Overrides View.getId, so callers get the cell's provider flag rather than the view's
			// layout id.
			return _cell.Id;
		}
	}

	/**
	 * Inner class that display the cell list
	 */
	public class ListAdapter extends BaseAdapter {
		private Context _context;
		private Cell[] _array;
		/**
		 * Last checked view seen; checkView unchecks it when another view is chosen.
		 */
		private CellView _checkedView;
		private LayoutInflater mInflater;

		/**
		 * Constructor
		 * @param a_Context
		 * @param a_Cells
		 */
		public ListAdapter(Context a_Context, Cell[] a_Cells) {
			_context = a_Context;
			_array = a_Cells;
			mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Returns the selected providers as bitmask,
		 */		
		public int getSelected() {
			// ORs the ids of every checked cell: checked cells with ids 1 and 4 give 5, and none
			// checked gives 0.
			int providers = 0;
			for (int i=0; i<_array.length; i++) {
				if (_array[i].Checked) {
					providers = providers | _array[i].Id;
				}
			}
			return providers;
		}

		/* (non-Javadoc)
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// A null cell array counts as an empty list.
			return _array == null ? 0 : _array.length;
		}

		/* (non-Javadoc)
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int a_Position) {
			// The position itself is the item; cells are reached through _array.
			return a_Position;
		}

		/* (non-Javadoc)
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int a_Position) {
			return a_Position;
		}

		/* (non-Javadoc)
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
			// Builds a new view on each call and ignores convertView; a checked cell makes its
			// view the tracked checked view, so the most recently rendered checked cell wins.
			CellView cv = new CellView(_context, mInflater, _array[a_Position]);
			if (cv.isChecked()) {
				_checkedView = cv;
			}
			return cv;
		}

		
		/**
		 * Update the list
		 */
		public void refresh() {
			this.notifyDataSetChanged();
		}

		/**
		 * Check the given view and uncheck the previously checked one
		 * @param a_View The view to check
		 */
		public void checkView(CellView a_View) {
			// Single choice: clicking the view that is already checked leaves it checked;
			// otherwise the previous view is unchecked and the clicked one checked.
			if (a_View != _checkedView) {
				if (_checkedView != null) {
					_checkedView.setChecked(false);					
				}
				_checkedView = a_View;
				_checkedView.setChecked(true);
			}
		}

		/**
		 * @return The id of the checked CellView
		 */
		public int getCheckedViewId() {
			// Returns 0 when no view is checked.
			return _checkedView == null ? 0 : _checkedView.getId();
		}
	}
}
