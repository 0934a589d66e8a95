package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

/**
 * Represents a standard push button.
 * This widget inherits from Button and allows you to define a specific font used
 * 
 */
public class MyButton extends Button {
	/**
	 * log tag TAG
	 */
	private static final String TAG = "MyButton - ";

	/**
	 * Ctr
	 * @param a_Context The Context the view is running in 
	 */
	public MyButton(Context a_Context) {
		super(a_Context);
		init(null);
	}

	/**
	 * Ctor from AttributeSet
	 * 
	 * @param a_Context
	 *            The Context the view is running in through which it can access the current theme, resources, etc.
	 * @param a_Attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public MyButton(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	/**
	 * Ctor on Attributes and styles
	 * 
	 * @param a_Context
	 *            The Context the view is running in through which it can
	 *            access the current theme, resources, etc.
	 * @param a_Attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param a_DefStyle
	 *            An attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 *            Can be 0 to not look for defaults.
	 */
	public MyButton(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Attrs);
	}

	/**
	 * The font name is read from index 0 of AppResProxy.styleable_MyTextView. Without attributes
	 * the default typeface is kept.
	 */
	private void init(AttributeSet a_Attrs) {
		if (a_Attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(a_Attrs,
					AppResProxy.styleable_MyTextView);

			if (a != null) {
				// Try to get font name
				String fontName = a
						.getString(0);
				a.recycle();

				// Is there a font name set ?
				if (fontName != null) {
					// Get custom font
					Typeface font = MyTextView.createFont(getContext(), fontName);

					// Does the custom font exist ?
					if (font != null) {
						// The name is resolved under the assets "fonts/" folder, e.g. "Bold.ttf"
						// loads "fonts/Bold.ttf". Set after the superclass constructor, so it
						// overrides any typeface from style attributes.
						setTypeface(font);
					} else {
						// Print an error
						if (AppConfig.DEBUG)
							Log.d("PHONEBOOK", TAG + "init"
									+ ", unknown font = " + fontName);
					}
				}
			}
		}
	}
}
