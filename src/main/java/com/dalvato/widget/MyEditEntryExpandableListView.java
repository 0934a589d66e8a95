package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ExpandableListView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;

/**
 * MyEditEntryExpandableListView
 * 
 * 
 */
public class MyEditEntryExpandableListView extends ExpandableListView {
	/**
	 * Log Tag TAG
	 */
	private static final String TAG = "MyEditEntryExpandableListView - ";

	/**
	 * ListenerExpandableListView listens to the MyEditEntryExpandableListView life 
	 *
	 */
	public interface ListenerExpandableListView {
		void onFinishDrawing();
	}

	private final int OFFSET_RIGHT = 60; // pixel
	private LayoutInflater mInflater;
	private ListenerExpandableListView mListenerExpandableListView;
	private int mIcountDrawChildren = 0;

	/**
	 * Ctor
	 * 
	 * @param a_Context
	 *            The Context the view is running in
	 */
	public MyEditEntryExpandableListView(Context a_Context) {
		super(a_Context);
		init();
	}

	/**
	 * Ctr
	 * @param a_Context The Context the view is running in
	 * @param a_Attrs The attributes of the XML tag that is inflating the view.
	 */
	public MyEditEntryExpandableListView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init();
	}

	/**
	 * Ctor on Attributes and styles
	 * @param a_Context The Context the view is running in through which it can access the current theme, resources, etc.  
	 * @param a_Attrs The attributes of the XML tag that is inflating the view.  
	 * @param a_DefStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults. 
	 */
	public MyEditEntryExpandableListView(Context a_Context, AttributeSet a_Attrs,
			int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init();
	}

	/**
	 * Init the MyEditEntryExpandableListView
	 */
	public void init() {
		// The context must be an Activity, since any other Context makes this cast throw.
		mInflater = ((Activity) getContext()).getLayoutInflater();

		this.setGroupIndicator(getResources().getDrawable(
				R.drawable.expander_ic_expandablelistview));
		// A transparent cache hint keeps the list background visible while scrolling.
		this.setCacheColorHint(0);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int iScreenWidth;

		iScreenWidth = dm.widthPixels;

		// In landscape the height is used instead, so this is the screen side that is the width in
		// portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			iScreenWidth = dm.heightPixels;
		}

		// The right bound is twice that width minus 60 pixels, e.g. 480 gives 900.
		this.setIndicatorBounds(0, iScreenWidth * 2 - (OFFSET_RIGHT));

		mIcountDrawChildren = 0;
	}

	/**
	 * Set a listener
	 * @param a_Listener
	 */
	public void setListener(ListenerExpandableListView a_Listener) {
		mListenerExpandableListView = a_Listener;
	}

	/**
	 * Event happens when the drawing finish
	 */
	public void onFinishDrawing() {
		// Notifies once every getChildCount() calls and then restarts the count, e.g. with 5
		// children the 5th call notifies.
		mIcountDrawChildren++;
		if (mIcountDrawChildren == this.getChildCount()) {
			mIcountDrawChildren = 0;
			if (mListenerExpandableListView != null) {
				mListenerExpandableListView.onFinishDrawing();
				if (AppConfig.DEBUG)
					Log.w("PHONEBOOK", TAG + "MyEditEntryExpandableListView"
							+ " onFinishDrawing");
			}
		}

	}

	/**
	 * @see android.view.View#dispatchDraw(android.graphics.Canvas)
	 */
	@Override
	protected void dispatchDraw(Canvas a_Canvas) {
		if (AppConfig.DEBUG)
			Log.w("PHONEBOOK", TAG + "dispatchDraw");
		super.dispatchDraw(a_Canvas);
		// Notifies after every draw pass, separately from the counter in onFinishDrawing.
		if (mListenerExpandableListView != null) {
			mListenerExpandableListView.onFinishDrawing();
		}
	}

}
