/*
 * Shows a Save/Discard button bar pinned to the bottom centre of a parent layout, which fades in
 * on demand and hides itself after a delay. The constructor inflates the buttons, adds the bar to
 * the given parent and starts it hidden. show() fades the bar in and posts a hide runnable through
 * mHandler, cancelling any hide still pending. fade() drives both directions with an
 * AlphaAnimation lasting mDurationAnimation milliseconds. The bar consumes every touch event it
 * receives, and callers attach their own listeners to the two buttons.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;

public class MyFloatingButtonBar extends LinearLayout {
	private static final String TAG = "MyFloatingButtonBar - ";
	private final Button mButtonSave;
	private final Button mButtonDiscard;

	/**
	 * Both values are milliseconds; because they are public, they can be written directly without
	 * the limits the setters apply.
	 */
	public int mHideAfterDelay = 5000;
	public int mDurationAnimation = 1000;

	Runnable mDismissOnScreenFloatingButtonBarRunnable;

	/**
	 * Only posts the hide runnable; handleMessage stays empty because no messages are sent.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public MyFloatingButtonBar(Context context, AttributeSet attrs, ViewGroup Parent) {
		super(context, attrs);
		this.setFocusable(false);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.floating_button_bar, this, true);
		mButtonSave = (Button) findViewById(R.id.saveButton);
		mButtonDiscard = (Button) findViewById(R.id.discardButton);

		// The bar places itself in Parent with these rules, so its position comes from this code
		// rather than from a layout file.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (Parent != null)
			Parent.addView(this, layoutParams);
		else if (AppConfig.DEBUG)
			Log.e("PHONEBOOK", TAG + "define a root in the layout in order to use floating button bar");

		// The bar starts GONE; it appears only after show() is called.
		hide();// hide
	}

	public MyFloatingButtonBar(Context context, ViewGroup Parent) {
		this(context, null, Parent);
	}

	public void setOnButtonSaveClickListener(View.OnClickListener listener) {
		mButtonSave.setOnClickListener(listener);
	}

	public void setOnButtonDiscardClickListener(View.OnClickListener listener) {
		mButtonDiscard.setOnClickListener(listener);
	}

	public void setTextSaveButton(CharSequence sText) {
		if (mButtonSave != null)
			mButtonSave.setText(sText);
	}

	public void setTextDiscardButton(CharSequence sText) {
		if (mButtonDiscard != null)
			mButtonDiscard.setText(sText);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consume touch events so they don't reach the views below.
		return true;
	}

	public void show() {

		// The runnable is created once and reused, so removeCallbacks in
		// scheduleDismissOnScreenControls matches the instance posted earlier.
		if (mDismissOnScreenFloatingButtonBarRunnable == null)
			mDismissOnScreenFloatingButtonBarRunnable = new Runnable() {

				@Override
				public void run() {
					hide();
				}
			};

		fade(View.VISIBLE, 0.0f, 1.0f);
		// Each call restarts the countdown: with the default 5000, show() at 0 ms and again at
		// 3000 ms hides the bar at 8000 ms.
		scheduleDismissOnScreenControls();
	}

	public void hide() {
		fade(View.GONE, 1.0f, 0.0f);
	}

	public void setIsSaveButtonEnabled(boolean isEnabled) {
		mButtonSave.setEnabled(isEnabled);
	}

	public void setIsDiscardButtonEnabled(boolean isEnabled) {
		mButtonDiscard.setEnabled(isEnabled);
	}

	public void setHideAfterDelay(int a_iHideAfterDelay) {
		// Values of 500 or less are ignored; for example, 300 keeps the current delay.
		if (a_iHideAfterDelay > 500)
			mHideAfterDelay = a_iHideAfterDelay;
	}

	public void setDurationAnimation(int a_iDurationAnimation) {
		// Zero or negative durations are ignored and the previous duration stays.
		if (a_iDurationAnimation > 0)
			mDurationAnimation = a_iDurationAnimation;
	}

	/**
	 * Return true if it or anything below it currently has the focus.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean hasFocus() {
		// The bar itself is set non-focusable, so focus is reported only from the two buttons.
		return (mButtonSave.hasFocus() || mButtonDiscard.hasFocus());
	}

	private void fade(int visibility, float startAlpha, float endAlpha) {
		AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
		anim.setDuration(mDurationAnimation);
		this.startAnimation(anim);
		// Visibility changes at once while the animation plays; on hide, GONE is set as the
		// fade-out starts.
		setVisibility(visibility);
	}

	private void scheduleDismissOnScreenControls() {
		// Removing before posting keeps at most one pending hide for this runnable.
		mHandler.removeCallbacks(mDismissOnScreenFloatingButtonBarRunnable);
		mHandler.postDelayed(mDismissOnScreenFloatingButtonBarRunnable,
				mHideAfterDelay);
	}
}
