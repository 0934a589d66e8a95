package com.dalvato.app;

import com.dalvato.phonebook.R;

/**
 * Styleable arrays handed to the widgets, so that they do not name R.
 */
public final class AppResProxy {
	public static final int[] styleable_BNavBar = R.styleable.BNavBar;
	public static final int[] styleable_BDrawableButton = R.styleable.BDrawableButton;
	public static final int[] styleable_MyListView = R.styleable.MyListView;
	public static final int[] styleable_MyTextView = R.styleable.MyTextView;
	public static final int[] styleable_StatusBar = R.styleable.StatusBar;
	public static final int[] styleable_TabItem = R.styleable.TabItem;
}
