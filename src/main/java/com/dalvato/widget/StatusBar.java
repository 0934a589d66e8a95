/*
 * Compound view that inflates R.layout.statusbar into itself and keeps its title and text views. A
 * title can be set in XML through attribute index 0 as a resource id. The setters then change
 * either view by string or resource id.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;
import com.dalvato.phonebook.R;

public class StatusBar extends LinearLayout {

	private TextView _title;
	private TextView _text;

	public StatusBar(Context a_Context) {
		super(a_Context);
		init(null);
	}

	public StatusBar(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	private void init(AttributeSet a_Attrs) {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // With attachToRoot set to true, the layout's views become children of this LinearLayout,
	    // so the findViewById calls below can find them.
	    li.cloneInContext(getContext()).inflate(R.layout.statusbar, this, true);

		TypedArray attrs = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_StatusBar);
		// -1 means the attribute is missing, and the title keeps the layout's own text.
		int title = attrs.getResourceId(0, -1);
		attrs.recycle();

		_title = (TextView) findViewById(R.id.status_bar_title);
		_text = (TextView) findViewById(R.id.status_bar_text);

		if (title != -1) {
			_title.setText(title);
		}
	}

	public void setTitle(int a_ResId) {
		// Each setter does nothing if the layout had no view with that id.
		if (_title != null) {
			_title.setText(a_ResId);
		}
	}

	public void setText(String a_Text) {
		if (_text != null) {
			_text.setText(a_Text);
		}
	}

	public void setText(int a_ResId) {
		if (_text != null) {
			_text.setText(a_ResId);
		}
	}

	public void setTitle(String a_Text) {
		if (_title != null) {
			_title.setText(a_Text);
		}
	}
}
