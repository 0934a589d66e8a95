/*
 * A list screen of shortcuts: calling voicemail, contact lists filtered by most called, least
 * called and birthday, and, when AppConfig.PROFILE is set, the user's profile and a social network
 * screen. The adapter decides how many rows exist and what each shows, while onListItemClick
 * decides what each position does; both branch on the same AppConfig.PROFILE flag, so their
 * position orders must agree. The contact lists are opened as ContactListActivity with a "filter"
 * extra naming the list. onCreate also tiles a bitmap as the header background.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
import com.dalvato.profile.MyProfileActivity;
import com.dalvato.profile.ViewSnActivity;
import com.dalvato.tools.CallTools;

public class BMyGroupsView extends ListActivity {

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.my_groups);

	    setListAdapter(new BMyGroupsAdapter(BMyGroupsView.this));

		Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.header_bar_bckg);
		ShapeDrawable hearderShape = new ShapeDrawable(new RectShape());
		// REPEAT on both axes tiles the bitmap across the whole header rather than stretching a
		// single copy.
		hearderShape.getPaint().setShader(new BitmapShader(backgroundImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		findViewById(R.id.header).setBackgroundDrawable(hearderShape);

	}

    /**
     * The meaning of a position depends on AppConfig.PROFILE: with it, 3 and 4 open the profile
     * and social screens and birthday is 5; without it, birthday is 3. Any change here needs the
     * same change in BMyGroupsAdapter.getView.
     */
    protected void onListItemClick(ListView listView, View v, int a_Position, long id) {
    	if(AppConfig.PROFILE) {
	        switch (a_Position) {
	        case 0:
	        	TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	        	// getVoiceMailNumber can give null or an empty string when no number is set;
	        	// isEmpty covers both, and the user is then sent to the system settings instead of
	        	// a call being placed.
	        	String voiceMail = tManager.getVoiceMailNumber();
	        	if (!TextUtils.isEmpty(voiceMail)) {
	        		CallTools.callNumber(this, voiceMail);
	        	} else {
	        		Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
	    			startActivity(i);
	        	}
	        	break;
	
	        case 1:
	        	Intent mostCalledIntent = new Intent(this, ContactListActivity.class);
	        	mostCalledIntent.putExtra("filter", phoneBook.CONTACT_LIST_FILTER_MOST_CALL);
	        	startActivity(mostCalledIntent);
	        	break;
	
	        case 2:
	        	Intent lessCalledIntent = new Intent(this, ContactListActivity.class);
	        	lessCalledIntent.putExtra("filter", phoneBook.CONTACT_LIST_FILTER_LESS_CALL);
	        	startActivity(lessCalledIntent);
	        	break;
	
			case 3:
				startActivity(new Intent(this, MyProfileActivity.class));
				break;
				
			case 4:
				startActivity(new Intent(this, ViewSnActivity.class));
				break;
				
	        case 5:
	        	Intent birthdayIntent = new Intent(this, ContactListActivity.class);
	        	birthdayIntent.putExtra("filter", phoneBook.CONTACT_LIST_FILTER_BIRTHDAY);
	        	startActivity(birthdayIntent);
	        	break;
	        }
    	} else {
    		// Same mapping without the two profile rows, matching the four-row adapter.
    		switch (a_Position) {
	        case 0:
	        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    	String voiceMail = tManager.getVoiceMailNumber();
	    	if (!TextUtils.isEmpty(voiceMail)) {
	    		CallTools.callNumber(this, voiceMail);
	    	} else {
	    		Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
				startActivity(i);
	    	}
	    	break;

		    case 1:
		    	Intent mostCalledIntent = new Intent(this, ContactListActivity.class);
		    	mostCalledIntent.putExtra("filter", phoneBook.CONTACT_LIST_FILTER_MOST_CALL);
		    	startActivity(mostCalledIntent);
		    	break;
		
		    case 2:
		    	Intent lessCalledIntent = new Intent(this, ContactListActivity.class);
		    	lessCalledIntent.putExtra("filter", phoneBook.CONTACT_LIST_FILTER_LESS_CALL);
		    	startActivity(lessCalledIntent);
		    	break;
		
		    case 3:
		    	Intent birthdayIntent = new Intent(this, ContactListActivity.class);
		    	birthdayIntent.putExtra("filter", phoneBook.CONTACT_LIST_FILTER_BIRTHDAY);
		    	startActivity(birthdayIntent);
		    	break;
    		}
    	}

    }

	protected void onMobileNumberClick(String mobileNumber) {
		// Shows the number in a dialog whose only button has an empty listener, so pressing OK
		// just dismisses it.
		new AlertDialog.Builder(this)
			.setTitle(R.string.title_phone_number)
			.setMessage(getString(R.string.msg_phone_number) + mobileNumber)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}


    public class BMyGroupsAdapter extends BaseAdapter {
        private Context _context;

		/**
		 * Read once in the constructor and applied to the text of every row.
		 */
		private int mTextColor;

        public BMyGroupsAdapter(Context a_Context) {
            this._context = a_Context;
            mTextColor = _context.getResources().getColor(R.color.group_list_item_name);
        }

        public int getCount() {
            // Must equal the number of cases handled in getView and onListItemClick; a larger
            // count would make getView return null for the extra rows.
            return AppConfig.PROFILE ? 6 : 4;
        }

        public Object getItem(int a_Position) {
            // The item is just the boxed position; rows carry no other data.
            return a_Position;
        }

        public long getItemId(int a_Position) {
            return a_Position;
        }

        /**
         * a_ConvertView is not reused: each call builds a new row, and a position outside the
         * switch returns null.
         */
        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        	View myGroupView = null;
        	if(AppConfig.PROFILE) {    	
	        	switch (a_Position) {
		        case 0:
		        	myGroupView = getIconView(_context, R.string.useful_answerphone, R.drawable.picto_useful_answer_phone);
		        	break;
		        case 1:
		        	myGroupView = getIconView(_context, R.string.groups_most_called, R.drawable.picto_most_called);
		        	break;
		        case 2:
		        	myGroupView = getIconView(_context, R.string.groups_least_called, R.drawable.picto_less_called);
		        	break;
				case 3:
					myGroupView = getIconView(_context, R.string.groups_profile, R.drawable.picto_more_profile);	        	
					break;
				case 4:
					myGroupView = getIconView(_context, R.string.sn_sn, R.drawable.picto_more_sn);	        	
					break;
		        case 5:
		        	myGroupView = getIconView(_context, R.string.groups_birthday, R.drawable.picto_more_birthday);
		        	break;
		        }
        	} else {
        		switch (a_Position) {
        		case 0:
		        	myGroupView = getIconView(_context, R.string.useful_answerphone, R.drawable.picto_useful_answer_phone);
		        	break;
		        case 1:
		        	myGroupView = getIconView(_context, R.string.groups_most_called, R.drawable.picto_most_called);
		        	break;
		        case 2:
		        	myGroupView = getIconView(_context, R.string.groups_least_called, R.drawable.picto_less_called);
		        	break;
		        case 3:
		        	myGroupView = getIconView(_context, R.string.groups_birthday, R.drawable.picto_more_birthday);
		        	break;
        		}
        	}
        	return myGroupView;
        }

        /**
         * Builds an outer LinearLayout wrapping an inner horizontal one (the default orientation)
         * holding the icon then the label. The inner layout gets 2 px top and bottom margins, the
         * icon 5 px top and bottom and 12 px left.
         */
        public View getIconView(Context a_Context, int a_TextId, int a_IconId) {

        	LinearLayout ll = new LinearLayout(a_Context);
        	LinearLayout ll2 = new LinearLayout(a_Context);
        	TextView tv = new TextView(a_Context);

        	tv.setTextColor(mTextColor);

        	ImageView iv = new ImageView(a_Context);
        	LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		ll_lp.topMargin = ll_lp.bottomMargin = 2;
    		ll2.setLayoutParams(ll_lp);
        	iv.setImageResource(a_IconId);
        	LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		iv_lp.topMargin = iv_lp.bottomMargin = 5;
    		iv_lp.leftMargin = 12;
        	iv.setLayoutParams(iv_lp);
        	tv.setText(a_TextId);
        	// TextView.setTextSize(float) interprets the value in scaled pixels, so this is 22 sp.
        	tv.setTextSize(22);
        	// Filling the inner layout's height and centering vertically keeps the label aligned
        	// with the middle of the icon.
        	LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        	tv_lp.leftMargin = 10;
        	tv.setLayoutParams(tv_lp);
        	tv.setGravity(Gravity.CENTER_VERTICAL);
        	ll2.addView(iv);
        	ll2.addView(tv);
        	ll.addView(ll2);
            return ll;
        }
    }


}
