package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.dalvato.app.AppConfig;

/**
 * Customized LinearLayout
 * 
 * 
 */
public class MyLinearLayout extends LinearLayout {

	/**
	 * ISizeChanged inerface
	 * 
	 *
	 */
	public interface ISizeChanged {
		/**
		 * OnMyLinearLayoutSizeChanged event when the size of the LinearLayout change
		 * @param w
		 * @param h
		 * @param oldw
		 * @param oldh
		 */
		public void onMyLinearLayoutSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * Optional. Without it, size changes are only logged.
	 */
	private ISizeChanged mListener;

	/**
	 * @param a_Context The Context the view is running in
	 */
	public MyLinearLayout(Context a_Context) {
		super(a_Context);
	}

	/**
	 * @param a_Context The Context the view is running in through which it can
	 *            access the current theme, resources, etc.
	 * @param a_Attrs The attributes of the XML tag that is inflating the view.
	 */
	public MyLinearLayout(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	/**
	 * Set a listener
	 * 
	 * @param a_Listener
	 */
	public void setListener(ISizeChanged a_Listener) {
		mListener = a_Listener;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		final String TAG = "MyLinearLayout - onSizeChanged";
		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + ", w = " + w
					+ ", h = " + h + ", oldw = " + oldw + ", oldh =  " + oldh);

		if (mListener != null) {
			// The listener is told before the superclass handles the change. Sizes are in pixels,
			// and the old sizes are 0 on the first layout.
			mListener.onMyLinearLayoutSizeChanged(w, h, oldw, oldh);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
