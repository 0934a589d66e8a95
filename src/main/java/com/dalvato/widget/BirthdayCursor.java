/*
 * Serves an in-memory list of TEvent records through the Android Cursor interface, so list-based
 * birthday data can be read like a query result. The constructor keeps the list, and onMove,
 * called by AbstractCursor when the position changes, copies the row at the new position into
 * mCurrentEvent. The typed getters then read fields of that event by column index, using the index
 * constants below. Only getLong, getInt and getString return data, each for specific columns;
 * every other column and accessor throws UnsupportedOperationException.
 */
package com.dalvato.widget;

import android.database.AbstractCursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.event.TEvent;

import java.util.ArrayList;

/**
 * 
 * Birthday cursor
 * 
 */
public class BirthdayCursor extends AbstractCursor {

	/**
	 * ID Column
	 */
	public static final int ID_COLUMN_INDEX = 0;
	/**
	 * Day column
	 */
	public static final int DAY_COLUMN_INDEX = 1;
	/**
	 * Modified column
	 */
	public static final int MODIFIED_COLUMN_INDEX = 2;
	/**
	 * ContactId column
	 */
	public static final int CONTACT_ID_COLUMN_INDEX = 3;
	/**
	 * COUNT column
	 */
	public static final int COUNT_COLUMN_INDEX = 4;
	/**
	 * Cache name column
	 */
	public static final int CACHE_NAME_COLUMN_INDEX = 5;

	// Bookkeeping
	private ArrayList<TEvent> mBirthdayList;
	/**
	 * Is -1 before the first successful move and after close(); getLong also returns it as the _id
	 * value.
	 */
	private int mCurrentPos;
	/**
	 * Is null until onMove accepts a position, so every getter needs a successful move first.
	 */
	private TEvent mCurrentEvent;
	private static final String TAG = "BirthdayCursor - ";

	/**
	 * Ctr
	 * 
	 * @param a_BirthdayList
	 */
	public BirthdayCursor(ArrayList<TEvent> a_BirthdayList) {

		// The list is kept by reference, not copied, so later changes by the caller change
		// getCount, and close() empties the caller's list too.
		mBirthdayList = a_BirthdayList;
		mCurrentPos = -1;
	}

	/**
	 * close the cursor
	 */
	@Override
	public void close() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "close");
		// After clearing, getCount returns 0 and onMove rejects every position, so the closed
		// cursor can reach no row.
		mBirthdayList.clear();
		mCurrentEvent = null;
		mCurrentPos = -1;
		super.close();
	}

	/**
	 * @see android.database.AbstractCursor#getCount()
	 */
	@Override
	public int getCount() {
		return mBirthdayList.size();
	}

	/**
	 * @see android.database.AbstractCursor#getColumnNames()
	 */
	@Override
	public String[] getColumnNames() {
		// Names follow the order of the index constants, so "Name" is column 5 and "_id" is column
		// 0.
		return new String[] { "_id",
				"Day",
				"Modified",
				"ContactId",
				"Count",
				"Name" };
	}

	/**
	 * @see android.database.AbstractCursor#getString(int)
	 */
	@Override
	public String getString(int a_iColumn) {
		String stringValue;

		switch (a_iColumn) {
		// Only column 5 has a string value, read from the event's PhoneNumber field.
		case CACHE_NAME_COLUMN_INDEX:
			stringValue = mCurrentEvent.PhoneNumber;
			break;
		default:
			throw new UnsupportedOperationException(
					"getInt is not supported");
		}
		return stringValue;
	}

	/**
	 * @see android.database.AbstractCursor#getShort(int)
	 */
	@Override
	public short getShort(int a_iColumn) {
		throw new UnsupportedOperationException(
				"getShort is not supported");
	}

	/**
	 * @see android.database.AbstractCursor#getInt(int)
	 */
	@Override
	public int getInt(int a_iColumn) {
		int nValue;
		switch (a_iColumn) {

		// Only the Count column can be read as an int; the other numeric columns go through
		// getLong.
		case COUNT_COLUMN_INDEX:
			nValue = mCurrentEvent.Count;
			break;

		default:
			throw new UnsupportedOperationException(
					"getInt is not supported");
		}
		return nValue;
	}

	/**
	 * @see android.database.AbstractCursor#getLong(int)
	 */
	@Override
	public long getLong(int a_iColumn) {
		long lValue;
		switch (a_iColumn) {
		case ID_COLUMN_INDEX:
			// The _id is the row position, not a stored key; for example, the third row returns 2.
			lValue = mCurrentPos;
			break;

		case DAY_COLUMN_INDEX:
			lValue = mCurrentEvent.Day;
			break;

		case MODIFIED_COLUMN_INDEX:
			lValue = mCurrentEvent.Modified;
			break;

		case CONTACT_ID_COLUMN_INDEX:
			lValue = mCurrentEvent.ContactId;
			break;

		default:
			throw new UnsupportedOperationException(
					"getLong is not supported");
		}
		return lValue;
	}

	/**
	 * @see android.database.AbstractCursor#getFloat(int)
	 */
	@Override
	public float getFloat(int a_iColumn) {
		throw new UnsupportedOperationException(
				"getFloat is not supported");
	}

	/**
	 * @see android.database.AbstractCursor#getDouble(int)
	 */
	@Override
	public double getDouble(int a_iColumn) {
		throw new UnsupportedOperationException(
				"getDouble is not supported");
	}

	/**
	 * @see android.database.AbstractCursor#isNull(int)
	 */
	@Override
	public boolean isNull(int a_iColumn) {
		throw new UnsupportedOperationException(
				"isNull is not supported");
	}

	/**
	 * @see android.database.AbstractCursor#onMove(int, int)
	 */
	@Override
	public boolean onMove(int a_iOldPosition, int a_iNewPosition) {
		boolean bRet = false;
		// With three events, positions 0 to 2 are accepted; -1 or 3 return false and leave
		// mCurrentEvent and mCurrentPos on the previous row.
		if (a_iNewPosition >= 0 && a_iNewPosition < mBirthdayList.size()) {
			mCurrentEvent = mBirthdayList.get(a_iNewPosition);
			mCurrentPos = a_iNewPosition;
			bRet = true;
		}
		return bRet;
	}

}
