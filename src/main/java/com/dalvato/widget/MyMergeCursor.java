package com.dalvato.widget;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;

/**
 * Merges several cursors by date, newest first. Each source keeps its own order; on equal dates
 * the source given first comes first. Null sources are skipped.
 * Special columns: getInt(-1000) is the index of the current row's source, getInt(-1001) its token
 * (a token of 0 hands the call on to the source itself), getLong(-1002) the current row's date.
 */
public class MyMergeCursor extends AbstractCursor {
	private Cursor[] mCursors;
	private int[] mDateColumns;
	private int[] mTokens;
	/**
	 * Source index and source position of each merged row.
	 */
	private int[] mRowCursors;
	private int[] mRowPositions;
	private Cursor mCursor;
	private int mCursorIndex;

	public MyMergeCursor(Cursor[] a_Cursors, int[] a_DateColumns) {
		this(a_Cursors, a_DateColumns, new int[a_Cursors.length]);
	}

	public MyMergeCursor(Cursor[] a_Cursors, int[] a_DateColumns, int[] a_Tokens) {
		mCursors = a_Cursors;
		mDateColumns = a_DateColumns;
		mTokens = a_Tokens;
		merge();
	}

	/**
	 * k-way merge of the sources, reading only their date column with getLong.
	 */
	private void merge() {
		int count = 0;
		int[] heads = new int[mCursors.length];
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				count += mCursors[i].getCount();
			}
		}
		mRowCursors = new int[count];
		mRowPositions = new int[count];
		for (int row = 0; row < count; row++) {
			int best = -1;
			long bestDate = 0;
			for (int i = 0; i < mCursors.length; i++) {
				if (mCursors[i] != null && heads[i] < mCursors[i].getCount()) {
					mCursors[i].moveToPosition(heads[i]);
					long date = mCursors[i].getLong(mDateColumns[i]);
					if (best == -1 || date > bestDate) {
						best = i;
						bestDate = date;
					}
				}
			}
			mRowCursors[row] = best;
			mRowPositions[row] = heads[best]++;
		}
		mCursor = null;
		mPos = -1;
	}

	@Override
	public boolean onMove(int a_OldPosition, int a_NewPosition) {
		mCursorIndex = mRowCursors[a_NewPosition];
		mCursor = mCursors[mCursorIndex];
		return mCursor.moveToPosition(mRowPositions[a_NewPosition]);
	}

	@Override
	public int getCount() {
		return mRowCursors.length;
	}

	@Override
	public String[] getColumnNames() {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				return mCursors[i].getColumnNames();
			}
		}
		return new String[0];
	}

	@Override
	public String getString(int a_Column) {
		return mCursor.getString(a_Column);
	}

	@Override
	public short getShort(int a_Column) {
		return mCursor.getShort(a_Column);
	}

	@Override
	public int getInt(int a_Column) {
		if (a_Column == -1000) {
			return mCursorIndex;
		}
		if (a_Column == -1001 && mTokens[mCursorIndex] != 0) {
			return mTokens[mCursorIndex];
		}
		return mCursor.getInt(a_Column);
	}

	@Override
	public long getLong(int a_Column) {
		if (a_Column == -1002) {
			return mCursor.getLong(mDateColumns[mCursorIndex]);
		}
		return mCursor.getLong(a_Column);
	}

	@Override
	public float getFloat(int a_Column) {
		return mCursor.getFloat(a_Column);
	}

	@Override
	public double getDouble(int a_Column) {
		return mCursor.getDouble(a_Column);
	}

	@Override
	public boolean isNull(int a_Column) {
		return mCursor.isNull(a_Column);
	}

	@Override
	public void deactivate() {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].deactivate();
			}
		}
		super.deactivate();
	}

	@Override
	public void close() {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].close();
			}
		}
		super.close();
	}

	@Override
	public void registerContentObserver(ContentObserver a_Observer) {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].registerContentObserver(a_Observer);
			}
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver a_Observer) {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].unregisterContentObserver(a_Observer);
			}
		}
	}

	/**
	 * Requeries every source, merges again, then tells this cursor's own observers.
	 */
	@Override
	public boolean requery() {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null && !mCursors[i].requery()) {
				return false;
			}
		}
		merge();
		return super.requery();
	}
}
