package com.dalvato.phonebook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Frame around the list of the *_2 layouts (releases before 1.5); it hands the scroll listener to
 * the list it holds.
 */
public class FastScrollView extends FrameLayout {
	/**
	 * Sections of an adapter that the list can jump between.
	 */
	public interface SectionIndexer {
		public Object[] getSections();
		public int getPositionForSection(int section);
		public int getSectionForPosition(int position);
	}

	public FastScrollView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener a_Listener) {
		((AbsListView) findViewById(android.R.id.list)).setOnScrollListener(a_Listener);
	}
}
