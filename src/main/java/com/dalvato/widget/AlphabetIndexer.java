package com.dalvato.widget;

import android.database.Cursor;

import java.text.Collator;

/**
 * Finds where each letter of an alphabet starts in a cursor sorted by name, by a binary search on
 * the names' first letters compared with the locale's collator (case and accents ignored).
 */
public class AlphabetIndexer {
	private Cursor mCursor;
	private int mColumnIndex;
	private String[] mAlphabet;
	private Collator mCollator;

	public AlphabetIndexer(Cursor a_Cursor, int a_ColumnIndex, String[] a_Alphabet) {
		mCursor = a_Cursor;
		mColumnIndex = a_ColumnIndex;
		mAlphabet = a_Alphabet;
		mCollator = Collator.getInstance();
		mCollator.setStrength(Collator.PRIMARY);
	}

	public void setCursor(Cursor a_Cursor) {
		mCursor = a_Cursor;
	}

	/**
	 * @param a_Section index of a letter in the alphabet
	 * @return position of the first row whose name starts at or after that letter; the row count
	 *         when every name comes before it, 0 without a cursor or alphabet
	 */
	public int indexOf(int a_Section) {
		if (mCursor == null || mAlphabet == null) {
			return 0;
		}
		String letter = mAlphabet[a_Section];
		int savedPosition = mCursor.getPosition();
		int low = 0;
		int high = mCursor.getCount();
		while (low < high) {
			int middle = (low + high) >>> 1;
			mCursor.moveToPosition(middle);
			String name = mCursor.getString(mColumnIndex);
			String first = (name == null || name.length() == 0) ? "" : name.substring(0, 1);
			if (mCollator.compare(first, letter) < 0) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		mCursor.moveToPosition(savedPosition);
		return low;
	}
}
