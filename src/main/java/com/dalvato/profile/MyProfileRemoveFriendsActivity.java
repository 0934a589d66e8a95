/*
 * Lists the SnMapping rows for the provider given in the intent and lets the user delete several
 * at once. Each row is shown by the name of its linked local contact, looked up when the row is
 * bound. Pressing the right nav-bar button turns the checked positions into row ids on the UI
 * thread. A worker thread then deletes each row by its URI and closes with RESULT_OK; the left
 * button closes with RESULT_CANCELED.
 */
package com.dalvato.profile;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.tools.ContactTools;
import com.dalvato.widget.BNavBar;

import java.util.ArrayList;

public class MyProfileRemoveFriendsActivity extends ListActivity implements BNavBar.OnNavBarButtonClickListener
{
   private static final int CONTACT_PICKED_WITH_URI = 3022;

   /**
    * Columns read by bindView in this order; the three index constants below point into it.
    */
   private static String[] PROJECTIONS = new String[] { "_id", //
         "_person", //
         "_sn", };

   private static final int ID_COLUMN_INDEX = 0;

   private static final int CONTACT_ID_COLUMN_INDEX = 1;

   private static final int SN_ID_COLUMN_INDEX = 2;

   private BNavBar mNavBar;

   private ArrayList<MyProfileAddFriendsActivity.UnknownSnContact> mContacts;

   private MyProfileAddFriendsActivity.UnknownSnContact mSelectedSnContact;

   private ArrayList<MyProfileAddFriendsActivity.SnMapping> mMapping;

   private Handler mHandler = new Handler();

   private boolean mFirst;

   /**
    * Checked state taken from the list at the moment of the right-button press, mapping each list
    * position to a checked flag.
    */
   private SparseBooleanArray mSelectedItems;

   /**
    * Row ids taken from mSelectedItems before the worker starts, so remove() needs no access to
    * the list view.
    */
   private ArrayList<Long> mSelectedIds;

   public static final String SN_PROVIDER = "provider";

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

   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.my_profile_remove_friends);

      mNavBar = (BNavBar) findViewById(R.id.nav_bar);
      mNavBar.setListener(this);

      // Defaults to -1 when the extra is missing, and that value then goes into the where clause
      // as the string "-1".
      int provider = getIntent().getIntExtra(SN_PROVIDER, -1);

      final ListView listView = getListView();
      listView.setItemsCanFocus(false);
      // Multiple choice makes the list track checked rows itself, and the right button reads them
      // back with getCheckedItemPositions.
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

      Cursor dataCursor = getContentResolver().query(PhoneBooks.SnMapping.CONTENT_URI, PROJECTIONS,
            "_provider=?", // where clause
            new String[] { Integer.toString(provider), }, null);

      startManagingCursor(dataCursor);

      // The multiple-choice item layout is a checkable TextView, which bindView relies on when it
      // casts the view.
      setListAdapter(new ListAdapter(this, android.R.layout.simple_list_item_multiple_choice, dataCursor, 0));
   }

   private void stopAnimationResultsInUi()
   {
      mNavBar.stopAnimation();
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
            mSelectedItems = getListView().getCheckedItemPositions();
            mSelectedIds = collectSelectedIds();

            Thread guiThread = new Thread()
            {
               @Override
               public void run()
               {
                  remove();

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
    * A SparseBooleanArray can hold entries whose value is false, so only true entries count.
    * Example: {0:true, 3:false, 5:true} yields the ids of the rows at positions 0 and 5.
    * getItemIdAtPosition gives the cursor's _id, because the adapter is a cursor adapter.
    */
   private ArrayList<Long> collectSelectedIds()
   {
      // Collect the row ids first: checked positions may be off screen
      ArrayList<Long> ids = new ArrayList<Long>();
      for (int i = 0; i < mSelectedItems.size(); i++)
      {
         boolean checked = mSelectedItems.valueAt(i);
         if (checked == true)
         {
            int index = mSelectedItems.keyAt(i);

            ids.add(getListView().getItemIdAtPosition(index));
         }
      }
      return ids;
   }

   /**
    * Deletes one SnMapping row per id by appending the id to the table URI; an empty selection
    * deletes nothing, and the caller still closes with RESULT_OK.
    */
   private void remove()
   {
      for (long id : mSelectedIds)
      {
         Uri dataUri = Uri.withAppendedPath(PhoneBooks.SnMapping.CONTENT_URI, Long.toString(id));

         getContentResolver().delete(dataUri, null, null);
      }
   }

   public class ListAdapter extends ResourceCursorAdapter
   {
      private Context _context;

      public ListAdapter(Context a_Context, int resource, Cursor a_Cursor, int a_Filter)
      {
         super(a_Context, resource, a_Cursor);

         _context = a_Context;
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent)
      {
         View v = super.newView(context, cursor, parent);

         ViewTag tag = new ViewTag();

         v.setTag(tag);

         return v;
      }

      @Override
      public void bindView(View view, Context a_Context, Cursor cursor)
      {
         // The tag is there because newView sets one on each view this adapter creates, and
         // recycled views keep theirs.
         ViewTag tag = (ViewTag) view.getTag();

         tag.Id = cursor.getLong(ID_COLUMN_INDEX);
         tag.ContactId = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
         tag.SnId = cursor.getString(SN_ID_COLUMN_INDEX);

         // The name lookup runs on every bind and treats the _person value as a People contact id.
         tag.FormattedName = ContactTools.getName(_context, Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long
               .toString(tag.ContactId)));

         ((TextView) view).setText(tag.FormattedName);
      }
   }

   /**
    * Row values cached on the view each time it is bound.
    */
   static final class ViewTag
   {
      long Id;

      long ContactId;

      String FormattedName;

      String SnId;
   }
}
