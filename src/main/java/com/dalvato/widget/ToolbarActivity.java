package com.dalvato.widget;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;
import com.dalvato.phonebook.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Tab activity whose tabs are declared in its layout: every element there that carries the
 * TabItem "activity" attribute is one tab, in layout order, with its tag, the class name of the
 * activity it shows, its normal, selected and pressed backgrounds and text colours, android:text
 * as its title, and "selected" on the tab shown first. The layout also holds the TabHost,
 * TabWidget and tab content of TabActivity.
 */
public class ToolbarActivity extends TabActivity {

	@Override
	public void setContentView(int a_LayoutResID) {
		super.setContentView(a_LayoutResID);
		addTabs(a_LayoutResID);
	}

	private void addTabs(int a_LayoutResID) {
		TabHost tabHost = getTabHost();
		int selected = 0;
		int index = 0;
		XmlResourceParser parser = getResources().getLayout(a_LayoutResID);
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				TypedArray item = obtainStyledAttributes(parser, AppResProxy.styleable_TabItem);
				String activity = item.getString(6);
				if (activity != null) {
					TypedArray text = obtainStyledAttributes(parser, new int[] { android.R.attr.text });
					View indicator = getLayoutInflater().inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
					StateListDrawable background = new StateListDrawable();
					background.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(item.getResourceId(1, 0)));
					background.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(item.getResourceId(2, 0)));
					background.addState(new int[0], getResources().getDrawable(item.getResourceId(0, 0)));
					indicator.setBackgroundDrawable(background);
					TextView title = (TextView) indicator.findViewById(R.id.title);
					title.setText(text.getText(0));
					title.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
							new int[] { item.getColor(4, 0), item.getColor(3, 0) }));
					text.recycle();
					tabHost.addTab(tabHost.newTabSpec(item.getString(5)).setIndicator(indicator)
							.setContent(new Intent().setClassName(this, activity)));
					if (item.getBoolean(7, false)) {
						selected = index;
					}
					index++;
				}
				item.recycle();
			}
		} catch (XmlPullParserException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			parser.close();
		}
		tabHost.setCurrentTab(selected);
	}
}
