/*
 * Shows a grid of photos belonging to status rows whose _person is -2, newest first, and returns
 * the tapped photo to the caller. The managed cursor supplies only row ids. PhotosAdapter loads
 * each cell's bitmap through SocialNetWorkEngine.loadPhoto when the cell is bound. A tap sends
 * that cell's bitmap back as the "data" extra with RESULT_OK, and the left nav-bar button cancels.
 */
package com.dalvato.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.phonebook.R;
import com.dalvato.provider.PhoneBooks;
import com.dalvato.widget.BNavBar;

public class MyProfilePhotosActivity extends Activity implements BNavBar.OnNavBarButtonClickListener
{

   /**
    * Kept in a field so the adapter can inflate cells against the grid.
    */
   private GridView _gridView;

   @Override
   protected void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.profile_photos);

      _gridView = (GridView) findViewById(R.id.myGrid);

      _gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id)
         {
            // The view passed here is the ImageView built by PhotosAdapter.newView, which is what
            // lets the cast hold.
            onPhotoClick((ImageView) a_View);
         }
      });

      BNavBar navBar = (BNavBar) findViewById(R.id.nav_bar);

      navBar.setListener(this);

      Cursor dataCursor = getContentResolver().query( //
            PhoneBooks.Status.CONTENT_URI, //
            new String[] { "_id" }, "_person=?", // where clause
            new String[] { "-2" }, "_date DESC" // sort order: most recent first
            );

      // The activity then deactivates, requeries and closes the cursor along with its own
      // lifecycle.
      startManagingCursor(dataCursor);

      _gridView.setAdapter(new PhotosAdapter(this, dataCursor));
   }

   @Override
   public void onNavBarButtonClick(View a_View, int a_Button)
   {
      switch (a_Button)
      {
         // Only the left button is handled; a press on any other button is ignored.
         case BNavBar.BUTTON_LEFT:
            setResult(RESULT_CANCELED);
            finish();
            break;
      }
   }

   public void onPhotoClick(ImageView a_View)
   {
      BitmapDrawable photo = (BitmapDrawable) a_View.getDrawable();
      // A cell whose photo did not load holds no image, so there is nothing to return.
      if (photo == null)
         return;

      Intent intent = new Intent();
      // Returns the bitmap object held by the cell itself rather than loading it again.
      intent.putExtra("data", photo.getBitmap());

      setResult(RESULT_OK, intent);
      finish();
   }

   public class PhotosAdapter extends CursorAdapter
   {
      private LayoutInflater mInflater;

      public PhotosAdapter(Context context, Cursor a_Cursor)
      {
         super(context, a_Cursor);

         mInflater = getLayoutInflater();
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent)
      {
         // Inflated against the grid without attaching it. The layout params set next replace
         // those from the layout file, making each cell 100 by 100 pixels, cropped to fill, with a
         // 2-pixel inset.
         final ImageView imageView = (ImageView) mInflater.inflate(R.layout.thumbnail, _gridView, false);

         imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
         imageView.setAdjustViewBounds(false);
         imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
         imageView.setPadding(2, 2, 2, 2);

         return imageView;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
         // Column 0 is _id, the only column queried, so it is the status row id.
         long statusId = cursor.getLong(0);

         // Loaded on every bind, so a cell that scrolls back into view loads its photo again.
         Bitmap bmp = SocialNetWorkEngine.loadPhoto(context, statusId, null);

         // When no photo loads, the view is cleared so it holds no image from an earlier row.
         if (bmp != null)
            ((ImageView) view).setImageBitmap(bmp);
         else
            ((ImageView) view).setImageDrawable(null);
      }
   }

}
