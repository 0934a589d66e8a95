/*
 * Lets the user pick a source for a contact photo from a list and relays the chosen picture back
 * to the caller. Rows are built by the inner adapter in a fixed order: avatar library, album,
 * camera, and profile pictures when AppConfig.PROFILE is on. onListItemClick starts the matching
 * screen by the same position. Album, camera and profile results come back under
 * PHOTO_PICKED_WITH_DATA and are returned as SELECT_PHOTO_LOCAL with the bitmap in a "bitmap"
 * extra, while avatar results are forwarded unchanged.
 */
package com.dalvato.phonebook.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;
import com.dalvato.profile.MyProfilePhotosActivity;
import com.dalvato.widget.BNavBar;

/**
 * The {@link AddPhotoActivity} lets the user choose a contact photo from
 * the avatar library, the photo album, the camera or the profile pictures.
 * 
 */
public class AddPhotoActivity extends ListActivity implements BNavBar.OnNavBarButtonClickListener
{
	private final static String TAG = "AddPhotoActivity - ";
	
	/**
	 * Shared request code for album, camera and profile pictures, all of which return the image
	 * inline in the "data" extra.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.add_photo);
		
        setListAdapter(new BSelectModeAdapter(this));
        
        // Get NavBar
        BNavBar navBar = (BNavBar)findViewById(R.id.nav_bar);
        navBar.setListener(this);
	}
		
	@Override
	public void onNavBarButtonClick(View a_View, int a_What)
	{
		switch(a_What)
		{
			case BNavBar.BUTTON_LEFT:
				// The left button cancels, so no photo is returned to the caller.
				setResult(RESULT_CANCELED);
	        	finish();
				break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		// A successful pick with extras returns SELECT_PHOTO_LOCAL. A cancelled pick, or one
		// without extras, sets the local finish flag and closes with RESULT_CANCELED. The avatar
		// library, started with request code 0, is recognized by its SELECT_PHOTO_AVATAR result
		// code instead, and its intent is passed through as it is.
		if(a_RequestCode == PHOTO_PICKED_WITH_DATA)
		{
			boolean finish = false;
			
			// Activity Pickup was successful
			if(a_ResultCode == RESULT_OK)
			{
				Bundle extras = a_Data.getExtras();
				if(extras != null)
				{
					Bitmap photo = extras.getParcelable("data");
					setResult(AbstractContactActivity.SELECT_PHOTO_LOCAL, new Intent().putExtra("bitmap", photo));
					
					// close avatar activity
					finish();
				}
				else finish = true;
			}
			else finish = true;
			
			if(finish)
			{
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+ "onActivityResult, cancel picked photo");
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else if((a_ResultCode == AbstractContactActivity.SELECT_PHOTO_AVATAR)) 
		{
			// User clicked on one of the icons
			setResult(a_ResultCode, a_Data);
			
			// close avatar activity
			finish();
		}
	}
	
    // actions when user choose items
    @Override
	protected void onListItemClick(ListView l, View v, int a_Position, long id) 
    {
		// Positions follow the row order in BSelectModeAdapter.getView; position 3 exists only
		// when the adapter reports four rows.
		switch(a_Position)
		{
			case 0:
				// avatar
		        Intent i = new Intent(this, BAvatarLibraryView.class);
		        startActivityForResult(i, 0);
		        break;
		        
			case 1:
				// photos/album
				doPickPhotoAction();
				break;
		        
			case 2:
				// Photo Camera
				doTakePicture();
				break;
				
			case 3:
				// Profile Picture
				i = new Intent(this, MyProfilePhotosActivity.class);
		        startActivityForResult(i, PHOTO_PICKED_WITH_DATA);
		        break;
		}
	}
    
    /**
     * Display a list of choices to select a photo from
     */
    private void doPickPhotoAction()
    {
        // Opens any image picker through GET_CONTENT and asks it, through the crop extras, for a
        // 1:1 crop scaled to 96 by 96 pixels, returned inline because of return-data. If no app
        // handles the intent, a warning is logged and the list stays open.
        Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
        // Gallery
    	intent.setType("image/*");
        // Ask for a cropped square photo
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        try
        {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        }
        catch (ActivityNotFoundException e)
        {
            Log.w("PHONEBOOK", TAG + "doPickPhotoAction, no activity to pick a photo", e);
        }
        
    }
    
    /**
     * Take a picture with the camera and get it back cropped
     */
    private void doTakePicture()
    {
        // Sends the same crop and inline-return extras as the album pick to the camera capture
        // action; a missing camera app is only logged.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Take picture and receive a clip in return
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        try
        {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        }
        catch (ActivityNotFoundException e)
        {
        	Log.v("PHONEBOOK", TAG + "BAddPhotoView", e);
        }
    }
        
    /**
     * Fixed list adapter: the item and id of each row are its position. Rows are created fresh on
     * every getView call, without reusing the convert view.
     */
    public class BSelectModeAdapter extends BaseAdapter
	{
		// context
        private Context _context;
        private int mTextColor;
        
        /**
         * Constructor
         * @param a_Context
         */
        public BSelectModeAdapter(Context a_Context)
        {
            // save context
        	_context = a_Context;
        	// Resolved once here so every row shares the same text color.
        	mTextColor = _context.getResources().getColor(R.color.add_photo_list_item_name);
        }
        
        public boolean areAllItemsSelectable()
        {
        	return true;
        }

		@Override
		public int getCount() 
        {
			// Four rows with the profile-pictures entry, otherwise three, so position 3 is
			// reachable only when profiles are enabled.
			return AppConfig.PROFILE ? 4 : 3;
		}

        @Override
        public Object getItem(int position)
        {
         return position;
        }

        @Override
        public long getItemId(int a_Position)
        {
        	Log.d("PHONEBOOK", TAG + "getItemId = " + a_Position);
        	return a_Position;
        }
        
        @Override
        public View getView(int a_Position, View a_ConvertView, ViewGroup parent)
        {
        	View view = null;
        	
            switch(a_Position)
            {
            	// Avatar
            	case 0:
            		view = getIconView(R.drawable.picto_avatar_library, R.string.add_photo_avatar);
            		break;
            	// Photos album
            	case 1:
            		view = getIconView(R.drawable.picto_photos_contact, R.string.add_photo_camera_album);
            		break;
            	// Take picture
            	case 2:
            		view = getIconView(R.drawable.picto_take_picture,  R.string.add_photo_camera);
            		break;
            	// Profile pictures
            	case 3:
            		view = getIconView(R.drawable.picto_more_sn,  R.string.sn_profile_pictures);
            		break;
            }

            return view;
	    }
	    
		/**
		 * Builds one row as a horizontal LinearLayout. The icon has 5 px top and bottom margins
		 * and a 12 px left margin. The label follows at 22 sp, 10 px to the right, filling the row
		 * height and centered vertically.
		 */
		public View getIconView(int a_IconId, int a_TextId)
		{
			// Name
			TextView name = new TextView(_context);
			name.setTextColor(mTextColor);
			
			// Icon
			ImageView icon = new ImageView(_context);
			icon.setImageResource(a_IconId);
			
			// setup icon
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconLayoutParams.bottomMargin = 5;
            iconLayoutParams.topMargin = 5;
            iconLayoutParams.leftMargin = 12;
            icon.setLayoutParams(iconLayoutParams);

			// add name
            name.setText(a_TextId);
            
            // setup name
            name.setTextSize(22.0f);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            layoutParams.leftMargin = 10;
            name.setLayoutParams(layoutParams);
            name.setGravity(Gravity.CENTER_VERTICAL);
			
			// create and populate view
			LinearLayout view = new LinearLayout(_context);
            view.addView(icon);
            view.addView(name);
            return view;
		}
    }

}
