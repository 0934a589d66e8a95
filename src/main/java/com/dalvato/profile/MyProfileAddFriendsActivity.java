/*
 * Lets the user link contacts from a social network account to phone book contacts by writing rows
 * to the SnMapping table. On the first resume a background thread fetches the account's network
 * contacts and keeps those not yet linked. It then shows them in the list through runnables posted
 * to the UI thread. Tapping an entry either links it straight to the contact URI passed in the
 * intent, saving at once and closing, or opens a contact picker whose result queues a mapping in
 * mMapping. The right nav-bar button writes all queued mappings in the background and closes with
 * RESULT_OK; the left one closes with RESULT_CANCELED.
 */
package com.dalvato.profile;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.sng.androidclient.SNCallException;
import com.vallevel.sng.androidclient.SNContact;
import com.vallevel.sng.androidclient.SNGAndroidClient;
import com.dalvato.app.AppConfig;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.ContactListActivity;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.widget.BNavBar;

import java.util.ArrayList;

public class MyProfileAddFriendsActivity extends ListActivity implements BNavBar.OnNavBarButtonClickListener
{
   private static final String TAG = "MyProfileAddFriendsActivity - ";

   /**
    * Request code for the contact picker; onActivityResult acts only on a result that carries this
    * code together with RESULT_OK.
    */
   private static final int CONTACT_PICKED_WITH_URI = 3022;

   /**
    * Only the row id is needed to tell whether a mapping row for a contact already exists, and
    * ID_COLUMN_INDEX points at it.
    */
   private static String[] PROJECTIONS = new String[] { "_id", };

   private static final int ID_COLUMN_INDEX = 0;

   private BNavBar mNavBar;

   /**
    * Network contacts shown in the list, filled by loadSn; it stays null when the fetch fails or
    * returns nothing, and the adapter then reports zero rows.
    */
   private ArrayList<UnknownSnContact> mContacts;

   private String mSnKey;

   private boolean mNew;

   /**
    * Provider code from the intent, -1 if absent; it goes into the server call, the header text
    * and each mapping queued from a tap.
    */
   private int mProvider;

   /**
    * Contact to link directly when the intent carries data; when null, a tap opens the contact
    * picker instead.
    */
   private Uri mContact;

   /**
    * The entry last tapped, read later by onActivityResult and by the direct-link thread after the
    * click handler has returned.
    */
   private UnknownSnContact mSelectedSnContact;

   private SNGAndroidClient mSngAndroidClient;

   /**
    * Mappings waiting for save(), added in tap order and written in that order.
    */
   private ArrayList<SnMapping> mMapping;

   /**
    * Created with the activity on the UI thread, so runnables posted to it from worker threads run
    * on the UI thread.
    */
   private Handler mHandler = new Handler();

   /**
    * True until the first onResume starts the load, so later resumes, such as the one after
    * returning from the picker, do not refetch and bring back a contact that was just picked.
    */
   private boolean mFirst;

   private boolean mLinking;

   private View mWait;

   private TextView mResult;

   /**
    * Intent extra keys a caller uses to pass the provider code, the network key and the new flag.
    */
   public static final String SN_PROVIDER = "provider";

   public static final String SN_KEY = "snKey";
   
   public static final String SN_NEW = "new";

   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.my_profile_add_friends);

      mSnKey = getIntent().getStringExtra(SN_KEY);
      mNew = getIntent().getBooleanExtra(SN_NEW, false);
      mProvider = getIntent().getIntExtra(SN_PROVIDER, -1);
      mContact = getIntent().getData();

      mNavBar = (BNavBar) findViewById(R.id.nav_bar);
      mNavBar.setListener(this);

      final ListView listView = getListView();
      listView.setItemsCanFocus(false);

      setListAdapter(new ListAdapter(this));

      mSngAndroidClient = SNGAndroidClient.getInstance(SocialNetWorkEngine.SNG_SERVER);

      mFirst = true;

      mMapping = new ArrayList<SnMapping>();

      mWait = findViewById(R.id.profile_wait);
      mResult = (TextView) findViewById(R.id.profile_select);
      // The header reads as the first string, then the provider name from SocialNetWorkEngine,
      // then the second string.
      mResult.setText(getResources().getString(R.string.profile_select_friends_1)
            + SocialNetWorkEngine.getProvider(mProvider) + getResources().getString(R.string.profile_select_friends_2));
   }

   @Override
   public void onResume()
   {
      super.onResume();

      if (mFirst)
      {
         // Loading runs off the UI thread because getSNContacts is a server call; the start and
         // stop runnables are posted so that view changes happen on the UI thread.
         Thread guiThread = new Thread()
         {
            @Override
            public void run()
            {
               try
               {
                  Thread.sleep(10);
               }
               catch (Exception e)
               {
               }
               mHandler.post(mStartAnimationResults);

               loadSn();

               // Posted after loadSn returns, including when it caught a server error, so the
               // spinner stops and the list becomes visible either way.
               mHandler.post(mStopAnimationResults);
            }
         };

         guiThread.setPriority(Thread.MIN_PRIORITY);
         guiThread.start();

         mFirst = false;
      }
   }

   private final Runnable mStopAnimationResults = new Runnable()
   {
      public void run()
      {
         stopAnimationResultsInUi();
      }
   };

   private final Runnable mStartAnimationResults = new Runnable()
   {
      public void run()
      {
         startAnimationResultsInUi();
      }
   };

   /**
    * Hides the wait view, shows the header and the list, and makes the adapter redraw from the
    * current mContacts.
    */
   private void stopAnimationResultsInUi()
   {
      mNavBar.stopAnimation();

      mWait.setVisibility(View.GONE);
      mResult.setVisibility(View.VISIBLE);

      final ListView listView = getListView();
      listView.setVisibility(View.VISIBLE);

      ((ListAdapter) getListAdapter()).refresh();
   }

   public void startAnimationResultsInUi()
   {
      mNavBar.startAnimation();
   }

   @Override
   public void onNavBarButtonClick(View a_View, int a_Button)
   {
      switch (a_Button)
      {
         case BNavBar.BUTTON_RIGHT:
            // save() and finish run on a worker thread while the nav bar animates.
            Thread guiThread = new Thread()
            {
               @Override
               public void run()
               {
                  save();

                  // Called only after save() has written every queued mapping.
                  MainActivity.refreshSN(true);

                  setResult(RESULT_OK);
                  finish();
               }
            };

            startAnimationResultsInUi();

            guiThread.setPriority(Thread.MIN_PRIORITY);
            guiThread.start();
            break;

         case BNavBar.BUTTON_LEFT:
            setResult(RESULT_CANCELED);
            finish();
            break;
      }
   }

   /**
    * Fetches the network contacts for mSnKey and the provider name and copies each into an
    * UnknownSnContact. Only contacts whose network id has no local contact yet are kept, which is
    * when getContactIdWithSnId returns -1. A null or empty reply leaves mContacts as it was. An
    * SNCallException is only logged in debug builds, so the list stays empty.
    */
   public void loadSn()
   {
      try
      {
         final ArrayList<SNContact> contactList = mSngAndroidClient.getSNContacts(mSnKey, SocialNetWorkEngine
               .getProvider(mProvider), null);

         if (contactList != null && contactList.size() > 0)
         {
            mContacts = new ArrayList<UnknownSnContact>();
            for (SNContact snContact : contactList)
            {
               if (AppConfig.DEBUG)
               {
                  Log.d("PHONEBOOK", TAG + "refresh, " + snContact.toString());
               }

               UnknownSnContact unknownContact = new UnknownSnContact();
               unknownContact.NickName = snContact.getNickName();
               unknownContact.Text = snContact.getStatusText();
               unknownContact.SnContactId = snContact.getContactId();
               unknownContact.Modified = snContact.getStatusTextLastUpdateTime();
               unknownContact.Url = snContact.getStatusIcon();
               unknownContact.Provider = mProvider;

               // Don't save already saved contact
               if (SocialNetWorkEngine.getContactIdWithSnId(this, snContact.getContactId()) == -1)
               {
                  mContacts.add(unknownContact);
               }
            }
         }
      }
      catch (SNCallException ex)
      {
         if (AppConfig.DEBUG)
         {
            Log.d("PHONEBOOK", TAG + "refresh", ex);
         }
      }
   }

   @Override
   protected void onListItemClick(ListView a_ListView, View a_View, int a_Position, long a_Id)
   {
      // Once a direct link is being written, further clicks are ignored until the screen closes.
      if (mLinking)
      {
         return;
      }

      // The position indexes mContacts directly, which matches what the adapter shows because
      // getView reads the same list.
      mSelectedSnContact = mContacts.get(a_Position);

      if (mContact == null)
      {
         // Do pick
         doPickContact();
      }
      else
      {
         // Direct link: a single mapping to the intent's contact is queued and saved right away,
         // without waiting for the right button.
         mLinking = true;
         mMapping.add(new SnMapping(mSelectedSnContact.SnContactId, mContact, mSelectedSnContact.Provider));
         Thread guiThread = new Thread()
         {
            @Override
            public void run()
            {

               save();

               MainActivity.loadLastSn(mSnKey, mSelectedSnContact.Provider, mSelectedSnContact.SnContactId);

               setResult(RESULT_OK);
               finish();
            }
         };

         startAnimationResultsInUi();

         guiThread.setPriority(Thread.MIN_PRIORITY);
         guiThread.start();
      }
   }

   /**
    * Opens the app's own ContactListActivity for picking; if no activity answers the intent, the
    * tap does nothing.
    */
   private void doPickContact()
   {
      final Intent intent = new Intent(Intent.ACTION_PICK, null, this, ContactListActivity.class) //
            .setType(Contacts.People.CONTENT_TYPE);

      try
      {
         startActivityForResult(intent, CONTACT_PICKED_WITH_URI);
      }
      catch (final ActivityNotFoundException e)
      {
      }
   }

   @Override
   protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
   {
      if (a_RequestCode == CONTACT_PICKED_WITH_URI && a_ResultCode == RESULT_OK)
      {
         // The tapped entry leaves the list as soon as the picker reports RESULT_OK, before the
         // returned URI is checked.
         mContacts.remove(mSelectedSnContact);

         ((ListAdapter) getListAdapter()).refresh();

         // Retrieve contact uri. If we get it, add it to our list, waiting
         // for validation
         final Uri uri = a_Data.getData();
         if (uri != null)
         {
            mMapping.add(new SnMapping(mSelectedSnContact.SnContactId, uri, mSelectedSnContact.Provider));
         }
      }
   }

   /**
    * Writes each queued mapping keyed by local contact. The query looks for an SnMapping row with
    * the same _person; if one exists, its _id forms a row URI that is updated, otherwise a new row
    * is inserted. A contact that already has a row therefore gets it overwritten with the new
    * network id and provider instead of gaining a second row. Example: contact 42 already stored
    * in row 7 gives CONTENT_URI/7, and that row is updated.
    */
   private void save()
   {
      for (SnMapping snMapping : mMapping)
      {
         Uri dataUri = null;

         Cursor snMappingCursor = getContentResolver().query(PhoneBooks.SnMapping.CONTENT_URI, PROJECTIONS,
               "_person=?", //
               new String[] { Long.toString(snMapping.ContactId), }, null);

         if (snMappingCursor != null)
         {
            if (snMappingCursor.moveToFirst())
            {
               dataUri = Uri.withAppendedPath(PhoneBooks.SnMapping.CONTENT_URI, Long.toString(snMappingCursor
                     .getLong(ID_COLUMN_INDEX)));
            }

            snMappingCursor.close();
         }

         final ContentValues values = new ContentValues();
         values.put("_person", snMapping.ContactId);
         values.put("_sn", snMapping.SnContactId);
         values.put("_provider", snMapping.Provider);

         if (dataUri == null)
         {
            // Insert only if not already in db
            getContentResolver().insert(PhoneBooks.SnMapping.CONTENT_URI, values);
         }
         else
         {
            getContentResolver().update(dataUri, values, null, null);
         }
      }
   }

   /**
    * Shows the nick names in mContacts and reads the list at draw time, so refresh() after a
    * change to mContacts is enough to redraw.
    */
   public class ListAdapter extends BaseAdapter
   {
      private Context _context;

      public ListAdapter(Context a_Context)
      {
         _context = a_Context;
      }

      @Override
      public int getCount()
      {
         return mContacts == null ? 0 : mContacts.size();
      }

      @Override
      public Object getItem(int a_Position)
      {
         // Returns the position itself rather than a contact; onListItemClick reads mContacts by
         // position instead.
         return a_Position;
      }

      @Override
      public long getItemId(int a_Position)
      {
         return a_Position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         TextView button;
         if (convertView == null)
         {
            // if it's not recycled, instantiate and initialize
            button = (TextView) LayoutInflater.from(_context)
                  .inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
         }
         else
         {
            // Otherwise re-use the converted view
            button = (TextView) convertView;
         }

         button.setText(mContacts.get(position).NickName);

         return button;
      }

      public void refresh()
      {
         notifyDataSetChanged();
      }
   }

   /**
    * A pending link between a network contact id and a local contact id, together with the
    * provider code.
    */
   public class SnMapping
   {
      public String SnContactId;

      public long ContactId;

      public int Provider;

      public SnMapping(String a_SnContactId, Uri a_ContactUri, int a_Provider)
      {
         SnContactId = a_SnContactId;
         ContactId = Long.parseLong(a_ContactUri.getLastPathSegment());
         Provider = a_Provider;
      }
   }

   /**
    * Copy of one fetched network contact that has no local link yet.
    */
   public class UnknownSnContact
   {
      public long Modified;

      public int Provider;

      public String NickName;

      public String SnContactId;

      public String Text;

      public String Url;
   }
}
