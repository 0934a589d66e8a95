/*
 * ListView that paints each row's background by the row's state and can draw its own divider, both
 * set from XML attributes read once in init. During drawing, drawChild swaps each child's
 * background to the pressed, selected or default resource just before the child is drawn. Once all
 * children are drawn, dispatchDraw tells an optional Listener; ScrollListManager uses that signal
 * to start loading row details.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.dalvato.app.AppResProxy;

public class MyListView extends ListView {
	private Listener mListener;
	private int mDefaultBackground;
	private int mSelectedBackground;
	private int mPressedBackground;
	/**
	 * Set once any of the three background ids is found; while it stays false, drawChild leaves
	 * row backgrounds alone.
	 */
	private boolean mCustomBackground;

	public interface Listener {
		public void onFinishDrawing();
	}

	public MyListView(Context a_Context) {
		super(a_Context);
		init(null);
	}

	public MyListView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	public MyListView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Attrs);
	}

	private void init(AttributeSet a_Attrs) {
        if (a_Attrs != null) {
        	TypedArray attrs = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_MyListView);
        	if (attrs != null) {
        		// Indexes 0 to 2 follow the order of the styleable array; -1 marks an attribute
        		// that was not given.
        		mDefaultBackground = attrs.getResourceId(0, -1);
        		mSelectedBackground = attrs.getResourceId(1, -1);
        		mPressedBackground = attrs.getResourceId(2, -1);
        		if (mDefaultBackground != -1 || mSelectedBackground != -1
        			|| mPressedBackground != -1) {
        			mCustomBackground = true;
        		}
        		// The divider is replaced only when index 3 holds a color, so lists without it
        		// keep the theme's divider.
        		if (attrs.hasValue(3)) {
        			setDivider(new MyListViewDivider(attrs.getColor(3, -1)));
        		}
        		attrs.recycle();
        	}
        }
	}

	public void setListener(Listener a_Listener) {
		mListener = a_Listener;
	}

	@Override
	public boolean drawChild(Canvas a_Canvas, View a_Child, long a_DrawingTime) {
		if (mCustomBackground) {
			// Pressed is tested before selected, so a row that is both gets the pressed
			// background. A state with no resource of its own falls back to black while the others
			// are set.
			if (a_Child.isPressed()) {
				if (mPressedBackground != -1) {
					a_Child.setBackgroundResource(mPressedBackground);
				} else {
					a_Child.setBackgroundColor(Color.BLACK);
				}
			} else if (a_Child.isSelected()) {
				if (mSelectedBackground != -1) {
					a_Child.setBackgroundResource(mSelectedBackground);
				} else {
					a_Child.setBackgroundColor(Color.BLACK);
				}
			} else {
				if (mDefaultBackground != -1) {
					a_Child.setBackgroundResource(mDefaultBackground);
				} else {
					a_Child.setBackgroundColor(Color.BLACK);
				}
			}
		}
		// The background is set before the parent draws the child, so the new state shows in this
		// same frame.
		return super.drawChild(a_Canvas, a_Child, a_DrawingTime);
	}

	@Override
	protected void dispatchDraw(Canvas a_Canvas) {
		// The listener runs only after the parent has drawn every child.
		super.dispatchDraw(a_Canvas);
		if (mListener != null) {
			mListener.onFinishDrawing();
		}
	}
}
