/*
 * TextView that loads a font from assets/fonts using the name at index 0 of its styleable and
 * applies it. The static createFont is shared with MyRadioButton. An unknown name leaves the
 * default typeface and is logged in debug builds.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

public class MyTextView extends TextView {
	private static final String TAG = "MyTextView - ";

	public MyTextView(Context a_Context) {
		super(a_Context);
		init(null);
	}

	public MyTextView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	public MyTextView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Attrs);
	}

	/**
	 * Returns the typeface of assets/fonts/a_Name, or null when there is no such font.
	 */
	static Typeface createFont(Context a_Context, String a_Name) {
		try {
			// A name such as "a.ttf" resolves to the asset path fonts/a.ttf. createFromAsset
			// throws a RuntimeException when that asset is missing, and the catch turns it into
			// null.
			return Typeface.createFromAsset(a_Context.getAssets(), "fonts/" + a_Name);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void init(AttributeSet a_Attrs) {
        if (a_Attrs != null) {
        	TypedArray attrs = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_MyTextView);
        	if (attrs != null) {
        		String font = attrs.getString(0);
        		if (font != null) {
        			Typeface tf = createFont(getContext(), font);
        			if (tf != null) {
        				setTypeface(tf);
        			} else {
        				if (AppConfig.DEBUG) {
        					Log.d("PHONEBOOK", TAG + "init, unknown font = " + font);
        				}
        			}
        		}
        		// Recycling comes after the font work, so the TypedArray is released on every path
        		// that obtained it.
        		attrs.recycle();
        	}
        }
	}
}
