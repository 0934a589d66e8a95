/*
 * An activity that shows a grid of twenty bundled avatar images and hands the chosen one back to
 * the activity that started it. onCreate fills the grid through AvatarAdapter, routes item taps to
 * onAvatarClick and registers itself as the nav bar's listener. A tap returns the drawable
 * resource id in the "avatarId" extra with RESULT_FIRST_USER, while the nav bar's left button
 * finishes with RESULT_CANCELED and no data. The adapter decodes and masks each image every time a
 * cell is bound.
 */
package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvato.phonebook.R;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget.BNavBar;

import java.io.IOException;
import java.io.InputStream;

public class BAvatarLibraryView extends Activity
						 implements BNavBar.OnNavBarButtonClickListener {

	private GridView _gridView;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Android requires window features to be requested before setContentView installs the
        // content, so this call must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.avatar_library);

		_gridView = (GridView) findViewById(R.id.myGrid);
		_gridView.setAdapter(new AvatarAdapter(this));

		_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
		      // getItem returns the Integer resource id stored at that position, which is what
		      // makes this cast hold.
		      onAvatarClick((Integer)_gridView.getAdapter().getItem(a_Position));
		    }
	    });

		BNavBar navBar = (BNavBar) findViewById(R.id.nav_bar);
		navBar.setListener(this);
    }

    public void onNavBarButtonClick(View a_View, int a_Button) {
    	// Only the left button is handled; any other button value falls through and does nothing.
    	switch (a_Button) {
    	case BNavBar.BUTTON_LEFT:
    		setResult(Activity.RESULT_CANCELED);
    		finish();
    		break;
    	}
    }

    public void onAvatarClick(Integer a_AvatarId) {
    	Intent intent = new Intent();
        intent.putExtra("avatarId", a_AvatarId);
      	// The caller tells a pick from a cancel by the result code: RESULT_FIRST_USER carries the
      	// extra, RESULT_CANCELED carries none.
      	setResult(Activity.RESULT_FIRST_USER, intent);
    	finish();
    }


    public class AvatarAdapter extends BaseAdapter {
        private Context _context;

        /**
         * Resource ids in grid order; position n shows entry n, and the array length (20) is the
         * grid's item count.
         */
        private Integer _avatarIds[] = {
        		R.drawable.avatars128x128_01,
        		R.drawable.avatars128x128_02,
        		R.drawable.avatars128x128_03,
        		R.drawable.avatars128x128_04,
        		R.drawable.avatars128x128_05,
        		R.drawable.avatars128x128_06,
        		R.drawable.avatars128x128_07,
        		R.drawable.avatars128x128_08,
        		R.drawable.avatars128x128_09,
        		R.drawable.avatars128x128_10,
        		R.drawable.avatars128x128_11,
        		R.drawable.avatars128x128_12,
        		R.drawable.avatars128x128_13,
        		R.drawable.avatars128x128_14,
        		R.drawable.avatars128x128_15,
        		R.drawable.avatars128x128_16,
        		R.drawable.avatars128x128_17,
        		R.drawable.avatars128x128_18,
        		R.drawable.avatars128x128_19,
        		R.drawable.avatars128x128_20
        };

        public AvatarAdapter(Context a_Context) {
            _context = a_Context;
        }

        public int getCount() {
            return _avatarIds.length;
        }

        public Object getItem(int a_Position) {
            return _avatarIds[a_Position];
        }

        public long getItemId(int a_Position) {
            return a_Position;
        }

        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
            ImageView imageView;

            // A recycled view keeps the size, scale type and padding set when it was created, so
            // only its bitmap is replaced below.
            if (a_ConvertView == null) {
                imageView = new ImageView(_context);
                imageView.setLayoutParams(new GridView.LayoutParams(60, 60));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(2, 2, 2, 2);
            } else {
                imageView = (ImageView) a_ConvertView;
            }

            // The image is read and decoded again on every bind, with no caching, so scrolling
            // back over a cell repeats the decode.
            InputStream is = getResources().openRawResource(_avatarIds[a_Position].intValue());
            Bitmap bmOrig;
            try {
                bmOrig = BitmapFactory.decodeStream(is);
            } finally {
                // Closing in finally releases the stream even if decoding throws; a failure to
                // close is ignored.
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
			Bitmap bmDest = ImageTools.createMaskBitmap60(bmOrig); // Apply the 60px mask to the icon
            imageView.setImageBitmap(bmDest);

            return imageView;
        }
    }
}
