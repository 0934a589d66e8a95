package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;

/**
 * Allows you to define a specific font used in a EditText
 * 
 */
public class MyEditText extends EditText {

	/**
	 * Log tag TAG
	 */
	private static final String TAG = "MyEditText - ";

	/**
	 * Ctr Ctor from a Context
	 * @param a_Context The Context the view is running in 
	 */
	public MyEditText(Context a_Context) {
		super(a_Context);
		init(null);
	}

	/**
	 * Ctr Ctor from AttributeSet
	 * 
	 * @param a_Context
	 *            The Context the view is running in through which it can access the current theme, resources, etc.  
	 * @param a_Attrs
	 *            The attributes of the XML tag that is inflating the view. 
	 */
	public MyEditText(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	/**
	 * Ctr Ctor on Attributes and styles
	 * @param a_Context The Context the view is running in through which it can access the current theme, resources, etc.
	 * @param a_Attrs The attributes of the XML tag that is inflating the view. 
	 * @param a_DefStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
	 */
	public MyEditText(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Attrs);
	}

	/**
	 * Initialises the MyEditText
	 * @param a_Attrs
	 */
	private void init(AttributeSet a_Attrs) {
		// Views built from code pass null here and keep the default typeface.
		if (a_Attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(a_Attrs,
					AppResProxy.styleable_MyTextView);

			if (a != null) {
				// Try to get font name
				String fontName = a
						.getString(0);

				// Is there a font name set ?
				if (fontName != null) {
					// Get custom font
					Typeface font = MyTextView.createFont(getContext(), fontName);

					// Does the custom font exist ?
					if (font != null) {
						// The name is relative to the assets "fonts/" folder, e.g. "Bold.ttf"
						// loads "fonts/Bold.ttf". Set after the superclass constructor, so it
						// overrides a typeface from style attributes.
						setTypeface(font);
					} else {
						// Print an error
						if (AppConfig.DEBUG)
							Log.d("PHONEBOOK", TAG + "init"
									+ ", unknown font = " + fontName);
					}
				}
				a.recycle();
			}
		}
	}
}
