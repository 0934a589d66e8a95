/*
 * Keeps the typed text in a StringBuilder that onKeyDown edits, and every edit goes through
 * filter. filter runs the adapter's Filter with this gallery as its FilterListener and shows,
 * updates or hides the popup, and onFilterComplete then passes the count on. The popup and its
 * TextView are built on first use and dismissed when the text empties or the view detaches. A flag
 * that onDown resets and the first onScroll sets makes onStartScroll fire once per gesture.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvato.phonebook.R;

/**
 * Gallery with type-to-filter: typed characters filter the adapter through its Filter and show in
 * a popup over the gallery. The listener hears the filter results, touch down and up, the start of
 * a scroll and the end of each drawing.
 */
public class MyGallery extends Gallery implements Filter.FilterListener {
	public interface GaleryListener {
		public void onFilterComplete(int a_Count);
		public void onStartScroll();
		public void onUp();
		public void onDown();
		public void onFinishDrawing();
	}

	private GaleryListener mListener;
	private boolean mTextFilterEnabled;
	private StringBuilder mFilterText = new StringBuilder();
	private PopupWindow mPopup;
	private TextView mPopupText;
	private boolean mScrolling;

	public MyGallery(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	public void setListener(GaleryListener a_Listener) {
		mListener = a_Listener;
	}

	public void setTextFilterEnabled(boolean a_Enabled) {
		mTextFilterEnabled = a_Enabled;
	}

	/**
	 * Empties the typed text, which shows the whole adapter again.
	 */
	public void clearTextFilter() {
		// With no text there is nothing to undo, so no filter run is started.
		if (mFilterText.length() > 0) {
			mFilterText.setLength(0);
			filter();
		}
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		if (mTextFilterEnabled && getAdapter() instanceof Filterable) {
			// Delete on empty text is not consumed and falls through to the gallery's own
			// handling.
			if (a_KeyCode == KeyEvent.KEYCODE_DEL) {
				if (mFilterText.length() > 0) {
					mFilterText.setLength(mFilterText.length() - 1);
					filter();
					return true;
				}
			} else {
				int c = a_Event.getUnicodeChar();
				// getUnicodeChar returns 0 for keys that produce no character, such as the arrows,
				// so those still navigate the gallery; typing "a" then "b" filters on "ab".
				if (c != 0 && !Character.isISOControl(c)) {
					mFilterText.append((char) c);
					filter();
					return true;
				}
			}
		}
		return super.onKeyDown(a_KeyCode, a_Event);
	}

	private void filter() {
		((Filterable) getAdapter()).getFilter().filter(mFilterText.toString(), this);
		if (mFilterText.length() > 0) {
			if (mPopup == null) {
				mPopupText = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.mygallery_typing_filter, null);
				mPopup = new PopupWindow(mPopupText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			mPopupText.setText(mFilterText);
			// showAtLocation needs an attached window. Text typed before then updates the
			// TextView, but no popup appears until the next edit.
			if (!mPopup.isShowing() && getWindowToken() != null) {
				mPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		} else if (mPopup != null) {
			mPopup.dismiss();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The popup lives in its own window anchored to this view, so it is dismissed here rather
		// than left over a detached gallery.
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
		super.onDetachedFromWindow();
	}

	public void onFilterComplete(int a_Count) {
		if (mListener != null) {
			mListener.onFilterComplete(a_Count);
		}
	}

	@Override
	public boolean onDown(MotionEvent a_Event) {
		mScrolling = false;
		if (mListener != null) {
			mListener.onDown();
		}
		return super.onDown(a_Event);
	}

	@Override
	public boolean onScroll(MotionEvent a_Event1, MotionEvent a_Event2, float a_DistanceX, float a_DistanceY) {
		if (!mScrolling) {
			mScrolling = true;
			if (mListener != null) {
				mListener.onStartScroll();
			}
		}
		return super.onScroll(a_Event1, a_Event2, a_DistanceX, a_DistanceY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent a_Event) {
		// super runs first, so onUp reaches the listener after the gallery has handled the up or
		// cancel.
		boolean handled = super.onTouchEvent(a_Event);
		int action = a_Event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mListener != null) {
			mListener.onUp();
		}
		return handled;
	}

	@Override
	protected void dispatchDraw(Canvas a_Canvas) {
		super.dispatchDraw(a_Canvas);
		if (mListener != null) {
			mListener.onFinishDrawing();
		}
	}
}
