/*
 * Bridges a social-gateway client and the PhoneBooks content provider. refresh pulls each
 * subscribed provider's contact statuses since the last refresh and maps each remote contact id to
 * a local contact through the SnMapping table. For each mapped contact it inserts a Status row and
 * hands a TEvent to the SaveEvents manager, committing once at the end. open rebuilds main events
 * from stored Status rows, keeping the newest row per contact. The single StatusAccount row
 * supplies the key and a provider bit mask, which getProviders decodes, and status photos are
 * masked and kept in a static cache shared by all instances.
 */
package com.dalvato.event;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.vallevel.sng.androidclient.SNCallException;
import com.vallevel.sng.androidclient.SNContact;
import com.vallevel.sng.androidclient.SNGAndroidClient;
import com.vallevel.sng.androidclient.SNUserStatus;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget.MapCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * This class manage social network informations.
 */
public class SocialNetWorkEngine {
	// ======================================================================================================================
	// CONSTANTS
	// ======================================================================================================================
	private static final String TAG         = "SocialNetWorkEngine - ";

	/**
	 * Host passed to SNGAndroidClient.getInstance in the constructor.
	 */
	public static final String  SNG_SERVER  = "www.socialgateway.example";              

	/**
	 * Provider ids are distinct powers of two, so a set of providers fits in one int mask. ID_NONE
	 * (0) matches no bit and has no name or icon in the lookups below.
	 */
	public static final int     ID_NONE     = 0;
	public static final int     ID_FACEBOOK = 1;
	public static final int     ID_MYSPACE  = 8;
	public static final int     ID_YAHOO    = 16;
	public static final int     ID_BEBO     = 32;
	public static final int     ID_HI5      = 64;
	public static final int     ID_YOUTUBE  = 128;
	public static final int     ID_TWITTER  = 256;
	public static final int     ID_FLICKR   = 512;

	/**
	 * The order of this array fixes the order in which getProviders returns providers and refresh
	 * visits them. A flag left out here is ignored by getProviders and getProviderCount.
	 */
	public static final int[]   PROVIDERS  = { ID_FACEBOOK, ID_MYSPACE, ID_YAHOO, ID_BEBO, ID_HI5, ID_YOUTUBE, ID_TWITTER, ID_FLICKR };

	/**
	 * Names handed to the gateway client in place of the numeric ids, chosen by getProvider.
	 * SN_WINDOWS and SN_GMAIL have no numeric id, so getProvider never returns them.
	 */
	public static final String  SN_FACEBOOK = "Facebook";
	public static final String  SN_MYSPACE  = "MySpace";
	public static final String  SN_YAHOO    = "YahooSocial";
	public static final String  SN_BEBO     = "Bebo";
	public static final String  SN_HI5      = "Hi5";
	public static final String  SN_YOUTUBE  = "Youtube";
	public static final String  SN_TWITTER  = "Twitter";
	public static final String  SN_FLICKR   = "Flickr";
	public static final String  SN_WINDOWS  = "WindowsLive";
	public static final String  SN_GMAIL    = "GMail";

	/**
	 * Some project for query
	 */
	private static final String[] ACCOUNT_PROJECTIONS        = new String[] {
		"__key",
		"_type"
	};

	/**
	 * Index of __key in ACCOUNT_PROJECTIONS, read by getKey and getSnAccount.
	 */
	private static final int    KEY_COLUMN_INDEX             = 0;

	/**
	 * Index of _type in ACCOUNT_PROJECTIONS; getSnAccount reads it as the provider bit mask.
	 */
	private static final int    PROVIDER_COLUMN_INDEX        = 1;

	// Status
	private static final int    CONTACT_ID_COLUMN_INDEX      = 2;

	/**
	 * The status indices point into STATUS_PROJECTION: 1 is _date, 2 _person, 3 _text and 4
	 * _provider. Reordering that array means changing all of them together.
	 */
	private static final int    TEXT_COLUMN_INDEX            = 3;

	private static final int    STATUS_PROVIDER_COLUMN_INDEX = 4;

	private static final int    DATE_COLUMN_INDEX            = 1;

	/**
	 * Status projection
	 */
	private static final String[] STATUS_PROJECTION = new String[] { 
		"_id",
		"_date", 
		"_person",
		"_text", 
		"_provider"
	};

	/**
	 * Read by getContactIdWithSnId to get the local contact id mapped to a remote id.
	 */
	private static final String[] SN_MAPPING_PROJECTION      = new String[] { 
		"_person" 
	};

	/**
	 * Read by getProviderWithContactId.
	 */
	private static final String[] SN_PROJECTION              = new String[] { 
		"_provider" 
	};
	

	/** Shared preference */
	private static final String PREFS_NAME   = "SNSettings";

	// ======================================================================================================================
	// ATTRIBUTS
	// ======================================================================================================================

	private SNGAndroidClient    mSngAndroidClient;
	/**
	 * Receives the built events; they are only flushed when commit is called on it.
	 */
	private SaveEvents          mEventsManager;
	private Context             mContext;

	/**
	 * Local time at which the last refresh finished, persisted under LastRefresh. A value of 0
	 * means no refresh has run yet, so refresh passes a null time to the gateway.
	 */
	private long                mLastRefresh;
	/**
	 * Set for the length of refresh(boolean), so a call that arrives meanwhile returns at once.
	 */
	private boolean             mRefreshing;

	// Photos
	public static MapCache<Long, Bitmap> mPhotosCache;

	// ======================================================================================================================
	// PUBLIC ACCESS
	// ----------------------------------------------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------------------------
	/**
	 * Default constructor
	 */
	public SocialNetWorkEngine(final Context a_Context, final SaveEvents a_EventsManager) {
		mEventsManager = a_EventsManager;
		mContext = a_Context;
		mSngAndroidClient = SNGAndroidClient.getInstance(SNG_SERVER);
		// Runs after mContext is assigned because it reads the preferences through it. It restores
		// mLastRefresh, so the incremental bound survives process restarts.
		loadSettings();
	}

	// ======================================================================================================================
	// PRIVATE ACCESS
	// ----------------------------------------------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------------------------
	private void loadSettings() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Defaults to 0 when nothing is stored, which makes the first refresh unbounded.
		mLastRefresh = settings.getLong("LastRefresh", 0);
	}

	// ----------------------------------------------------------------------------------------------------------------------
	private void saveSettings() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastRefresh", mLastRefresh);
		// commit writes synchronously, so the stored time is current before refresh returns.
		editor.commit();
	}

	// ======================================================================================================================
	// PUBLIC ACCESS
	// ----------------------------------------------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------------------------
	public boolean isRefreshing() {
		return mRefreshing;
	}

	// ----------------------------------------------------------------------------------------------------------------------
	public int open() {
		ArrayList<Long> aLoadedIds = new ArrayList<Long>();
		// Sorting by _date DESC means the first row met for each person is that person's newest
		// status; later rows for the same person are skipped.
		Cursor aCursor = mContext.getContentResolver().query(PhoneBooks.Status.CONTENT_URI, STATUS_PROJECTION, null, null, "_date DESC");    
		TEvent aEvent;
		long lPersonId;

		while (aCursor.moveToNext()) {
			lPersonId = aCursor.getLong(CONTACT_ID_COLUMN_INDEX);
			// aLoadedIds keeps one event per contact. For example, rows for persons 7, 7, 3 in
			// that order give two events: the first row for 7 and the row for 3.
			if (!aLoadedIds.contains(lPersonId)) {
				aEvent = new TEvent();
				// Set data
				aEvent.ContactId = lPersonId;
				aEvent.Type = TEvent.TYPE_SOCIAL_NETWORK;
				aEvent.LastSubType =TEvent.SUB_TYPE_SOCIAL_NETWORK;
				aEvent.Modified = aCursor.getLong(DATE_COLUMN_INDEX);
				aEvent.Day = DateTools.removeHHMMSS(aEvent.Modified);
				aEvent.Text = aCursor.getString(TEXT_COLUMN_INDEX);
				aEvent.Provider = aCursor.getInt(STATUS_PROVIDER_COLUMN_INDEX);

				mEventsManager.putMainEvent(aEvent);
				aLoadedIds.add(lPersonId);            	
			}
		}
		aCursor.close();
		// Returns the number of distinct contacts given a main event; nothing is committed here.
		return aLoadedIds.size();
	}

	// ----------------------------------------------------------------------------------------------------------------------
	public static void loadAndSaveLastProfile(final Context a_Context, final SNGAndroidClient a_SngAndroidClient, final String a_Key, final int a_Provider) {
		SNUserStatus aSNUserStatus;
		String lStatus;
		byte[] aPhoto;    
		Cursor aCursor;
		Uri aUri = null;
		try {
			// Fetches the user status for a_Key on one provider by name. getProvider gives null
			// for any id that is not a single known flag.
			aSNUserStatus = a_SngAndroidClient.getSNUserStatus(a_Key, SocialNetWorkEngine.getProvider(a_Provider));
			lStatus = aSNUserStatus.getStatusText();
			aPhoto = ImageTools.loadPhoto(aSNUserStatus.getStatusIcon());

			// Check if account was already inserted
			aCursor = a_Context.getContentResolver().query(PhoneBooks.Status.CONTENT_URI, 
					new String[] { "_id" }, 
					"_person=? and _provider=?", 
					new String[] { "-2", String.valueOf(a_Provider) }, null);

			// Looks for an existing row with _person -2 for this provider. If one is found, its
			// Uri turns the write below into an update instead of a second insert.
			if (aCursor != null) {
				if (aCursor.moveToFirst()) {
					aUri = Uri.withAppendedPath(PhoneBooks.Status.CONTENT_URI, Long.toString(aCursor.getLong(0)));
				}
				aCursor.close();
			}

			if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "loadAndSaveLastProfile, provider = " + a_Provider + ", text = " + lStatus);

			// Insert the account
			ContentValues values = new ContentValues();
			values.put("_text", lStatus);
			// When the photo is null on an update, the stored photo is left as it was.
			if (aPhoto != null) values.put("_photo", aPhoto);
			// Only a new row gets _person, _provider and _nickname; an update changes just the
			// text and the photo.
			if (aUri == null) {
				values.put("_person", -2);
				values.put("_provider", a_Provider);
				values.put("_nickname", a_Key);
				a_Context.getContentResolver().insert(PhoneBooks.Status.CONTENT_URI, values);
			} else {
				a_Context.getContentResolver().update(aUri, values, null, null);
			}

		} catch (SNCallException ex) {
			// A gateway failure is logged and swallowed, so the caller gets no signal.
			if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "refresh", ex);
		}  
	}

	/**
	 * Load last status of specific account and save it.
	 * @return true if a status was found and saved
	 */
	public boolean loadLastSn(final String a_Key, final int a_Provider, final String a_SnId) {
		try {
			// Requests contacts with a null time and scans them for the one whose remote id equals
			// a_SnId. The first match that has a local mapping is saved and committed, and true is
			// returned.
			ArrayList<SNContact> aList = mSngAndroidClient.getSNContacts(a_Key, getProvider(a_Provider), null);
			if (aList != null && aList.size() > 0) {
				for (SNContact aContact : aList) {
					if (a_SnId.equals(aContact.getContactId())) {
						long lContactId = getContactIdWithSnId(mContext, aContact.getContactId());
						// A value of -1 means the remote id has no SnMapping row, so this contact
						// is skipped and the scan continues.
						if (lContactId != -1) {
							TEvent aEvent = new TEvent();
							// Set data
							aEvent.ContactId = lContactId;
							aEvent.Type = TEvent.TYPE_SOCIAL_NETWORK;
							aEvent.LastSubType =TEvent.SUB_TYPE_SOCIAL_NETWORK;

							aEvent.Modified = aContact.getStatusTextLastUpdateTime();
							aEvent.Day = DateTools.removeHHMMSS(aEvent.Modified);
							aEvent.Text = aContact.getStatusText();
							byte[] aPhoto = ImageTools.loadPhoto(aContact.getStatusIcon());
							aEvent.Provider = a_Provider;

							// Update status if needed
							saveStatus(lContactId, aEvent.Modified, aEvent.Text, aEvent.Provider, aPhoto, aContact.getNickName(), aContact.getProfileWebURL());
							// The same TEvent goes to both putMainEvent and putEvent and is
							// committed at once. The private refresh instead leaves the commit to
							// its caller.
							mEventsManager.putMainEvent(aEvent);
							mEventsManager.putEvent(aEvent);
							mEventsManager.commit();
							return true;
						}
					}
				}
			}
		} catch (SNCallException ex) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "refresh", ex);
		}    
		// Also reached when no contact matches or when the gateway call fails.
		return false;
	}

	/**
	 * Refresh the status events of one provider since the given time.
	 * @throws SNCallException
	 */
	private void refresh(final String a_Key, final int a_Provider, final Timestamp a_SnTime) throws SNCallException {
		// a_SnTime is passed through to the gateway to bound the contacts returned. It is null
		// when no earlier refresh time is known or the server time could not be read.
		ArrayList<SNContact> aList = mSngAndroidClient.getSNContacts(a_Key, getProvider(a_Provider), a_SnTime);
		if (aList != null && aList.size() > 0) {
			// Save data
			for (SNContact aContact : aList) {
				if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "refresh, " + aContact.toString());

				// Remote contacts without a local mapping (-1) are dropped without an event or a
				// Status row.
				long lContactId = getContactIdWithSnId(mContext, aContact.getContactId());
				if (lContactId != -1) {
					TEvent aEvent = new TEvent();
					// Set data
					aEvent.ContactId = lContactId;
					aEvent.Type = TEvent.TYPE_SOCIAL_NETWORK;
					aEvent.LastSubType =TEvent.SUB_TYPE_SOCIAL_NETWORK;

					// Modified comes from the gateway's status update time; Day is that value with
					// hours, minutes and seconds removed by DateTools.
					aEvent.Modified = aContact.getStatusTextLastUpdateTime();
					aEvent.Day = DateTools.removeHHMMSS(aEvent.Modified);
					aEvent.Text = aContact.getStatusText();
					byte[] aPhoto = ImageTools.loadPhoto(aContact.getStatusIcon());
					aEvent.Provider = a_Provider;

					// Update status if needed
					saveStatus(lContactId, aEvent.Modified, aEvent.Text, aEvent.Provider, aPhoto, aContact.getNickName(), aContact.getProfileWebURL());
					// No commit here: refresh(boolean) commits once after every provider has run.
					mEventsManager.putMainEvent(aEvent);
					mEventsManager.putEvent(aEvent);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------
	/**
	 * Refresh the social network events of all account providers.
	 * @param a_All refresh all events, even old events.
	 */
	public void refresh(final boolean a_All) {
		// The whole run is skipped when one is already marked in progress or when no account row
		// exists.
		if (!mRefreshing) {
			// Get account
			TSnAccount aAccount = getSnAccount(mContext);
			if (aAccount != null) {
				mRefreshing = true;
				// A full refresh first deletes every social-network event and every Status row
				// except those with _person -2. It then zeroes mLastRefresh so no time bound is
				// used.
				if (a_All) {
					// Remove all status events
					mContext.getContentResolver().delete(PhoneBooks.Event.CONTENT_URI, "_type=?", new String[] { Integer.toString(TEvent.TYPE_SOCIAL_NETWORK) } );

					// Remove eventual old status 
					mContext.getContentResolver().delete(PhoneBooks.Status.CONTENT_URI, "_person<>?", new String[] { "-2" } );

					mLastRefresh = 0;
				}

				// Get time
				Timestamp aTimeStamp = null;
				// Converts the stored local time to the server's clock, where aDiff is local now
				// minus server now. With the local clock 5000 ahead and mLastRefresh 100000, the
				// bound becomes 95000. If the server-time call throws, aTimeStamp stays null.
				if (mLastRefresh > 0) {
					try {
						aTimeStamp = mSngAndroidClient.getSNGSystemTime();
						// Remove the system time difference
						long aDiff = System.currentTimeMillis() - aTimeStamp.getTime();
						aTimeStamp.setTime(mLastRefresh - aDiff);
					} catch (SNCallException ex) {
						if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "refresh", ex);
					}		  
				  			  
				}
				// Refresh each account provider
				final int[] aProviders = getProviders(aAccount.Providers);
				for (int i = 0; i < aProviders.length; i++) {
					try {
						refresh(aAccount.Key, aProviders[i], aTimeStamp);
					} catch (SNCallException ex) {
						if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "refresh", ex);
					}
				}
				// Commits once for all providers, then records the local finish time as the next
				// bound and persists it; mRefreshing is cleared last.
				mEventsManager.commit();
				mLastRefresh = System.currentTimeMillis();
				saveSettings();
				mRefreshing = false;
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------
	private void saveStatus(final long a_ContactId, final long a_Modified, final String a_Text, final int a_Provider, final byte[] a_Photo, final String a_NickName, final String a_Url) {
		// Always inserts a new Status row. Date, provider and person are always set, while null or
		// empty text, photo, nickname and URL are left out of the values.
		ContentValues values = new ContentValues();
		values.put("_date", a_Modified);                    
		if (a_Text != null) values.put("_text", a_Text);
		values.put("_provider", a_Provider);                    
		if (a_Photo != null && a_Photo.length > 0) values.put("_photo", a_Photo);      
		values.put("_person", a_ContactId);
		if (a_NickName != null && a_NickName.length() > 0) values.put("_nickname", a_NickName);                           
		if (a_Url != null && a_Url.length() > 0) values.put("_url", a_Url);                           
		mContext.getContentResolver().insert(PhoneBooks.Status.CONTENT_URI, values);                        
	}

	// ----------------------------------------------------------------------------------------------------------------------
	/**
	 * New event detection is not supported; always returns false.
	 */
	public boolean haveNewEvent() {
		return false;
	}

	// ----------------------------------------------------------------------------------------------------------------------
	public static long getContactIdWithSnId(final Context a_Context, final String a_SnId) {
		// Returns the _person of the first SnMapping row whose _sn equals a_SnId. Returns -1 when
		// there is no such row or the query returns null.
		long lContactId = -1;
		Cursor aCursor = a_Context.getContentResolver().query(PhoneBooks.SnMapping.CONTENT_URI, SN_MAPPING_PROJECTION, "_sn=?", new String[] { a_SnId }, null);
		if (aCursor != null) {
			if (aCursor.moveToFirst()) {
				lContactId = aCursor.getLong(0);
			}
			aCursor.close();
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "getContactIdWithName, " + a_SnId + " = " + lContactId);
		return lContactId; 
	}

	// ----------------------------------------------------------------------------------------------------------------------
	public static boolean isContactLinked(final Context a_Context, final Uri a_ContactUri) {
		boolean aResult = false;
		// Uses the last path segment of the contact Uri as the _person value; a Uri ending in /42
		// checks for a mapping with _person 42.
		Cursor aCursor = a_Context.getContentResolver().query(PhoneBooks.SnMapping.CONTENT_URI, new String[] { "_id" }, "_person=?", new String[] { a_ContactUri.getLastPathSegment() }, null);
		if (aCursor != null) {
			if (aCursor.moveToFirst()) {
				aResult = true;
			}
			aCursor.close();
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "isContactLinked, " + a_ContactUri + " = " + aResult);
		return aResult;
	}

	// ----------------------------------------------------------------------------------------------------------------------
	public static int getProviderWithContactId(final Context a_Context, final long a_ContactId) {
		// Returns the _provider of the first mapping row for the contact, or -1 when there is
		// none.
		int lProvider = -1;
		Cursor aCursor = a_Context.getContentResolver().query(PhoneBooks.SnMapping.CONTENT_URI, SN_PROJECTION, "_person=?", new String[] { Long.toString(a_ContactId) }, null);
		if (aCursor != null) {
			if (aCursor.moveToFirst()) {
				lProvider = aCursor.getInt(0);
			}
			aCursor.close();
		}
		return lProvider;
	}

	// ======================================================================================================================
	// PUBLIC STATIC ACCESS
	// ----------------------------------------------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------------------------
	/**
	 * Return the key of the standard account.
	 * @return key
	 */
	public static String getKey (final Context a_Context) {
		String lKey = null;
		// Reads only the first StatusAccount row; returns null when the table is empty or the
		// query returns null.
		Cursor aCursor = a_Context.getContentResolver().query(PhoneBooks.StatusAccount.CONTENT_URI, ACCOUNT_PROJECTIONS, null, null, null);
		if (aCursor != null) {
			if (aCursor.moveToFirst()) {
				lKey = aCursor.getString(KEY_COLUMN_INDEX);
			}
			aCursor.close();
		}
		return lKey;
	}

	// ----------------------------------------------------------------------------------------------------------------------
	/**
	 * Return the associated account
	 * @param a_Context
	 * @return account
	 */
	public static TSnAccount getSnAccount (final Context a_Context) {
		TSnAccount aSnAccount = null;
		// Only the first row is used, so the account table is treated as holding one account. The
		// result is null when the table is empty, and refresh then does nothing.
		Cursor aCursor = a_Context.getContentResolver().query(PhoneBooks.StatusAccount.CONTENT_URI, ACCOUNT_PROJECTIONS, null, null, null);
		if (aCursor != null) {
			if (aCursor.moveToFirst()) {
				aSnAccount = new TSnAccount();
				aSnAccount.Key = aCursor.getString(KEY_COLUMN_INDEX);
				aSnAccount.Providers = aCursor.getInt(PROVIDER_COLUMN_INDEX);
			}
			aCursor.close();
		}
		return aSnAccount;
	}    

	/**
	 * Maps one provider id to the name the gateway expects. Combined masks, ID_NONE and any other
	 * value give null.
	 */
	public static String getProvider (final int a_Provider) {
		String lProvider = null;
		switch (a_Provider) {
			case ID_FACEBOOK: {
				lProvider = SN_FACEBOOK;
				break;
			}
			case ID_MYSPACE: {
				lProvider = SN_MYSPACE;
				break;
			}
			case ID_YAHOO: {
				lProvider = SN_YAHOO;
				break;
			}
			case ID_BEBO: {
				lProvider = SN_BEBO;
				break;
			}
			case ID_HI5: {
				lProvider = SN_HI5;
				break;
			}
			case ID_YOUTUBE: {
				lProvider = SN_YOUTUBE;
				break;
			}
			case ID_TWITTER: {
				lProvider = SN_TWITTER;
				break;
			}
			case ID_FLICKR: {
				lProvider = SN_FLICKR;
				break;
			} }
			return lProvider;
	}    

	/**
	 * Returns the small logo resource for one provider id, or -1 for any other value;
	 * getProviderIconDrawable turns -1 into null.
	 */
	public static int getProviderIconRes (final int a_Provider) {
		int lIndex = -1;
		switch (a_Provider) {
		case ID_FACEBOOK: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_facebook;
			break;
		}
		case ID_MYSPACE: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_myspace;
			break;
		}
		case ID_YAHOO: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_yahoo;
			break;
		}
		case ID_BEBO: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_bebo;
			break;
		}
		case ID_HI5: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_hi5;
			break;
		}
		case ID_YOUTUBE: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_youtube;
			break;
		}
		case ID_TWITTER: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_twitter;
			break;
		}
		case ID_FLICKR: {
			lIndex = com.dalvato.phonebook.R.drawable.logo_flickr;
			break;
		} }
		return lIndex;
	}  

	/**
	 * Same mapping as getProviderIconRes but to the larger images, with the same -1 for unknown
	 * ids.
	 */
	public static int getProviderLargeIconRes (final int a_Provider) {
		int lIndex = -1;
		switch (a_Provider) {
		case ID_FACEBOOK: {
			lIndex = R.drawable.sn_facebook_normal;
			break;
		}
		case ID_MYSPACE: {
			lIndex = R.drawable.sn_myspace_normal;
			break;
		}
		case ID_YAHOO: {
			lIndex = R.drawable.sn_yahoo_normal;
			break;
		}
		case ID_BEBO: {
			lIndex = R.drawable.sn_bebo_normal;
			break;
		}
		case ID_HI5: {
			lIndex = R.drawable.sn_hi5_normal;
			break;
		}
		case ID_YOUTUBE: {
			lIndex = R.drawable.sn_youtube_normal;
			break;
		}
		case ID_TWITTER: {
			lIndex = R.drawable.sn_twitter_normal;
			break;
		}
		case ID_FLICKR: {
			lIndex = R.drawable.sn_flickr_normal;
			break;
		} }
		return lIndex;
	}

	/**
	 * Keeps each PROVIDERS flag set in the mask, in array order. For example, 9 (1 | 8) gives
	 * {ID_FACEBOOK, ID_MYSPACE}, and bits not in PROVIDERS, such as 2, are ignored.
	 */
	public static int[] getProviders (final int a_AllProviders) {
		ArrayList<Integer> aList = new ArrayList<Integer>(PROVIDERS.length);
		for (int i = 0; i < PROVIDERS.length; i++) {
			if ((PROVIDERS[i] & a_AllProviders) > 0) {
				aList.add(PROVIDERS[i]);
			}
		}

		// Copies the boxed list into a primitive array sized to the number of matches; an empty
		// mask gives a zero-length array.
		final int[] lProviders = new int[aList.size()];
		int i = 0;
		for (Integer aInteger : aList) {
			lProviders[i++] = aInteger;
		}

		return lProviders;
	}  

	// ======================================================================================================================
	// STATIC METHODS
	// ----------------------------------------------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------------------------    
	public static Drawable getProviderIconDrawable(final Resources a_Resources, final int a_Provider) {
		int lRes = getProviderIconRes(a_Provider);
		return lRes == -1 ? null : a_Resources.getDrawable(lRes);
	}

	// ----------------------------------------------------------------------------------------------------------------------    
	public static Drawable getProviderLargeIconDrawable(final Resources a_Resources, final int a_Provider) {
		int lRes = getProviderLargeIconRes(a_Provider);
		return lRes == -1 ? null : a_Resources.getDrawable(lRes);
	}  

	// ----------------------------------------------------------------------------------------------------------------------
	/**
	 * Return the masked photo of the specified status, loading it into the cache if needed
	 * @param a_SnId ID of the status
	 * @param a_IfEmpty photo returned when none is found
	 * @return photo photo
	 */

	public static Bitmap loadPhoto(final Context a_Context, final long a_SnId, Bitmap a_IfEmpty) {
		
		// Looks in the cache first, then in the Status table; a_IfEmpty is returned only when both
		// give null.
		Bitmap aBitmap = getAndPutPhoto(a_Context, a_SnId);

		if (aBitmap == null) {
			aBitmap = a_IfEmpty;
		}

		return aBitmap;
	}

	private static synchronized Bitmap getAndPutPhoto(Context a_Context, long a_SnId) {

		Bitmap aBitmap = null;

		// The cache is created lazily, with 20 passed to MapCache. A newly created cache is empty,
		// so the lookup is skipped on that call.
		if (null == mPhotosCache) {

			mPhotosCache = new MapCache<Long, Bitmap>(20);
		} else {
			aBitmap = mPhotosCache.get(a_SnId);
		}

		if (aBitmap == null) {
			// Calls the four-argument loadPhoto with a null default. It returns null when the id
			// is negative, the row or photo is missing, or decoding fails.
			aBitmap = SocialNetWorkEngine.loadPhoto(a_Context, a_SnId, null, null);
			if (null != aBitmap) {
				// put photo in cache
				putPhoto(a_SnId, aBitmap);
				aBitmap = mPhotosCache.get(a_SnId);
			}
		}
		return aBitmap;
	}
	
	/**
	 * Empties the shared cache but keeps the object; does nothing if no photo was ever loaded.
	 */
	static public synchronized void clearPhotosCache () {
		if(null != mPhotosCache)
		{
			mPhotosCache.clear();
		}
	}
	
	/**
	 * Put new bitmap in the cache
	 * @param a_PersonId person id
	 * @param aBitmap bitmap
	 * @return success
	 */
	private static boolean putPhoto (final long a_PersonId, final Bitmap aBitmap) {
		// Only called from getAndPutPhoto, which holds the class lock while it runs.
		return mPhotosCache.put(a_PersonId, ImageTools.createMaskBitmap128(aBitmap)) != null;
	}

	/**
	 * Return the cached photo of the specified status
	 * @param a_SnId ID of the status
	 * @return photo photo
	 */
	
	public static synchronized Bitmap getPhoto (final Context a_Context, final long a_SnId) {
		// Reads the cache only and never loads. Returns null when the cache does not exist yet or
		// has no entry; a_Context is not used.
		if(null == mPhotosCache) {
			return null;
		} else {
			return mPhotosCache.get(a_SnId);
		}
	}

	/**
	 * Opens an InputStream for the photo stored with the specified status.
	 * 
	 * @param cr the ContentResolver to use
	 * @param a_SnId the status whose photo should be used
	 * @return the photo stream, or null if there is no photo
	 */
	public static InputStream openPhotoInputStream(ContentResolver cr, long a_SnId) {
		// load photo
		Cursor aCursor = cr.query(ContentUris.withAppendedId(PhoneBooks.Status.CONTENT_URI, a_SnId), new String[] { "_photo" }, null, null, "_date DESC");
		try {
			// The Uri addresses one Status row by id, so only the first row is read. The finally
			// block closes the cursor on every return path.
			if (aCursor.moveToNext()) {
				byte[] data = aCursor.getBlob(0);
				// A row with no stored photo gives null, the same as a missing row.
				if (data == null) {
					return null;
				}

				return new ByteArrayInputStream(data);
			}
		} finally {
			aCursor.close();
		}
		return null;
	}

	/**
	 * Decodes the photo stored with the specified status. If there is no photo, the default
	 * photo is returned.
	 * 
	 * @param context the Context
	 * @param personId the status whose photo should be used
	 * @param defaultPhoto the photo to use when none is found
	 * @param options the decoding options, can be set to null
	 * @return the photo
	 */
	public static Bitmap loadPhoto(final Context context, final long personId, Bitmap defaultPhoto, BitmapFactory.Options options) {

		// A negative id returns defaultPhoto without querying the resolver.
		if(personId < 0L) {
			return defaultPhoto;
		}
		InputStream stream = openPhotoInputStream(context.getContentResolver(), personId);
		// When BitmapFactory cannot decode the bytes it returns null, which also falls back to
		// defaultPhoto.
		Bitmap bm = stream != null ? BitmapFactory.decodeStream(stream, null, options) : null;
		if(bm == null) {
			return defaultPhoto;
		}
		return bm;
	}

	/**
	 * Return the number of providers
	 * @param a_Providers
	 * @return number of providers
	 */
	public static int getProviderCount(int a_Providers) {
		// Counts the PROVIDERS flags set in the mask; for example, 1 | 8 | 256 counts 3, and
		// unknown bits add nothing.
		int aCount = 0;
		for (int i = 0; i < PROVIDERS.length; i++) {
			if ((PROVIDERS[i] & a_Providers) > 0) {
				aCount++;
			}
		}
		return aCount;
	}
	
	/**
	 * Save social network account
	 * @param a_ContentResolver
	 * @param a_Key login
	 * @param a_Provider
	 */
	public static void saveAccount(final ContentResolver a_ContentResolver, final String a_Key, final int a_Provider) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK-SERVICE", TAG + "saveAccount, provider = " + a_Provider);
        Uri aUri = null;    
        // Only the first StatusAccount row is checked, so this method never adds a second row once
        // one exists.
        Cursor aCursor = a_ContentResolver.query(PhoneBooks.StatusAccount.CONTENT_URI, 
                new String[] { "_id" },
                null, null, null);
        if (aCursor != null) {
          if (aCursor.moveToFirst()) {
            aUri = Uri.withAppendedPath(PhoneBooks.StatusAccount.CONTENT_URI, Long.toString(aCursor.getLong(0)));
          }
          aCursor.close();
        }

        // Insert the account
        ContentValues values = new ContentValues();
        values.put("_type", a_Provider);
        // A new row gets both _type and __key; an existing row has only _type replaced and keeps
        // its stored key.
        if (aUri == null) {
          values.put("__key", a_Key);
          a_ContentResolver.insert(PhoneBooks.StatusAccount.CONTENT_URI, values);
        } else {
          a_ContentResolver.update(aUri, values, null, null);
        }		
	}

	
}
