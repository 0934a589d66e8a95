package com.dalvato.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FilterQueryProvider;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.DateTools;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Cursor-backed adapter that inserts a separator row before the first row of each new relative
 * day. List positions therefore count cursor rows plus separators.
 */
public abstract class MyResourceCursorAdapter extends BaseAdapter {
	private static final String TAG = "MyResourceCursorAdapter - ";
	private int mDatesCount;
	/**
	 * Sorted list positions of the separators. Built lazily and cleared whenever the dates are
	 * recomputed.
	 */
	private int[] mSeparatorPositions;

	public class Separator {
		public int Id;
		public Object Value;

		public Separator(int a_Id, Object a_Value) {
			this.Id = a_Id;
			this.Value =  a_Value;
		}
	}

	protected boolean mDataValid;
	protected boolean mAutoRequery;
	protected Cursor mCursor;
	protected Context mContext;
	protected int mDateColumn;
	protected int mRowIDColumn;
	protected ChangeObserver mChangeObserver;
	protected DataSetObserver mDataSetObserver = new MyDataSetObserver();
	protected FilterQueryProvider mFilterQueryProvider;
	private LayoutInflater mInflater;
	private int mLayout;
	/**
	 * Maps list position to separator. Insertion order keeps the keys ascending.
	 */
	private LinkedHashMap<Integer, Separator> mPositionToDate;
	
	/**
	 * Constructor. The adapter will call requery() on the cursor whenever
	 * it changes so that the most recent data is always displayed.
	 *
	 * @param a_Context The context where the ListView associated with this adapter is running
	 * @param a_Layout resource identifier of a layout file that defines the views for this list item
	 * @param a_Cursor The database cursor.  Can be null if the cursor is not available yet.
	 * @param a_DateColumn The index number of the date column
	 */
	public MyResourceCursorAdapter(Context a_Context, int a_Layout, Cursor a_Cursor, int a_DateColumn) {
		mDateColumn = a_DateColumn;
		// Auto requery is always on from this constructor.
		init(a_Context, a_Cursor, true);
		mLayout = a_Layout;
		mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected void init(Context a_Context, Cursor a_Cursor, boolean a_AutoRequery) {
		boolean cursorPresent = a_Cursor != null;
		mAutoRequery = a_AutoRequery;
		mCursor = a_Cursor;
		mDataValid = cursorPresent;
		mContext = a_Context;
		// A cursor without an "_id" column makes getColumnIndexOrThrow throw here.
		mRowIDColumn = cursorPresent ? a_Cursor.getColumnIndexOrThrow("_id") : -1;
		mChangeObserver = new ChangeObserver();
		if (cursorPresent) {
			a_Cursor.registerContentObserver(mChangeObserver);
			a_Cursor.registerDataSetObserver(mDataSetObserver);
		}
		checkDistinctDates();
	}

	/**
	 * Reads the cursor forward from its current position. A separator is added each time the day
	 * value rises above the last one, so rows must come with a non-decreasing day. Example: days
	 * 0, 0, 1 give separators at 0 and 3, rows at 1, 2 and 4, and a count of 5.
	 */
	private void checkDistinctDates() {
		int currentDay;
		int dayOfTheCall = -1;
		long callDate;
		long currentDate = System.currentTimeMillis();
		int i = 0;
		boolean isMyMergeCursor = false;

		mPositionToDate = new LinkedHashMap<Integer, Separator>();
		mSeparatorPositions = null;
		mDatesCount = 0;

		if (mDataValid && mCursor != null) {
			if (mCursor instanceof MyMergeCursor) {
				isMyMergeCursor = true;
			}
			while (mCursor.moveToNext()) {
				if (isMyMergeCursor) {
					// merge cursors expose the date through a special column index
					callDate = mCursor.getLong(-1002);
				} else {
					callDate = mCursor.getLong(mDateColumn);
				}
			    currentDay = DateTools.getRelativeTimeByDay(currentDate, callDate);
			    // Each separator takes a list slot before its row, hence the extra increment.
			    if (currentDay > dayOfTheCall) {
			    	mPositionToDate.put(i, new Separator(currentDay, new Long(callDate)));
			    	i++;
			    	dayOfTheCall = currentDay;
			    }
			    i++;
			}
			mDatesCount = mPositionToDate.size();
		}
	}

	/**
	 * Subtracts the separators at or before the position. With separators at 0 and 3, position 4
	 * maps to cursor row 2. The first call also fills mSeparatorPositions.
	 */
	private int getCursorPosition(int a_Position) {
		int traveledPositions = 0;
		if (mSeparatorPositions == null) {
			mSeparatorPositions = new int[mPositionToDate.size()];
		    Set<Integer> positions = mPositionToDate.keySet();
		    int index = 0;
			for (Integer key : positions) {
				mSeparatorPositions[index] = key;
				if (key <= a_Position) {
					traveledPositions++;
				}
				index++;
			}
		} else {
			int i = 0;
			while (i < mSeparatorPositions.length && mSeparatorPositions[i] <= a_Position) {
				i++;
				traveledPositions++;
			}
		}

		return a_Position - traveledPositions;
	}

	/**
	 * Returns the cursor.
	 *
	 * @return the cursor.
	 */
	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// Includes separator rows.
		return (mDataValid && mCursor != null) ? (mCursor.getCount() + mDatesCount) : 0;
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public final Object getItem(int position) {
		if (mDataValid && mCursor != null) {
			mCursor.moveToPosition(getCursorPosition(position));
			return mCursor;
		} else {
			return null;
		}
	}

	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public final long getItemId(int position) {
		if (mDataValid && mCursor != null) {
			if (mCursor.moveToPosition(getCursorPosition(position))) {
				return mCursor.getLong(mRowIDColumn);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public boolean areAllItemsSelectable() {
		// Any separator makes the list not all-selectable.
		return mDatesCount > 0 ? false : true;
	}

	@Override
	public boolean isEnabled(int a_Position) {
		// Separator rows are disabled so they cannot be clicked or selected.
		if (mDatesCount > 0 && mPositionToDate.containsKey(a_Position)) {
			return false;
		}
		return true;
	}

	/*
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
		if (!mDataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}

		View v;
		if (a_ConvertView == null) {
			v = newView(mContext, a_Parent);
		} else {
			v = a_ConvertView;
		}

		// Separators bind with a null cursor and data rows with a null separator, so bindView must
		// handle both forms.
		Separator sep = mPositionToDate.get(a_Position);
		if (sep != null) {
			bindView(v, mContext, null, sep);
		} else {
			int cursorPosition = getCursorPosition(a_Position);
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "position = " + a_Position + " getCursorPosition = " + cursorPosition);
			}
			// Throws rather than bind a row from a cursor at the wrong position.
			if (!mCursor.moveToPosition(cursorPosition)) {
				throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
			}
			bindView(v, mContext, mCursor, null);
		}

		return v;
	}

	/*
	 * @see android.widget.SpinnerAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getDropDownView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
		return getView(a_Position, a_ConvertView, a_Parent);
	}

	/*
	 * @see android.widget.CursorAdapter#changeCursor(android.database.Cursor)
	 */
	public void changeCursor(Cursor cursor) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "changeCursor");
		}
		// The old cursor is closed, so callers must not keep using it.
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mChangeObserver);
			mCursor.unregisterDataSetObserver(mDataSetObserver);
			mCursor.close();
		}
		mCursor = cursor;
		if (cursor != null) {
			cursor.registerContentObserver(mChangeObserver);
			cursor.registerDataSetObserver(mDataSetObserver);
			mRowIDColumn = cursor.getColumnIndexOrThrow("_id");
			mDataValid = true;
			// Separators are recomputed before observers are notified, so getCount already
			// includes them.
			checkDistinctDates();
			// notify the observers about the new cursor
			notifyDataSetChanged();
		} else {
			mRowIDColumn = -1;
			mDataValid = false;
			// notify the observers about the lack of a data set
			notifyDataSetInvalidated();
		}
	}

	/*
	 * @see android.widget.CursorAdapter#convertToString(android.database.Cursor)
	 */
	public CharSequence convertToString(Cursor cursor) {
		return cursor == null ? "" : cursor.toString();
	}

	/*
	 * @see android.widget.CursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
	 */
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if (mFilterQueryProvider != null) {
			return mFilterQueryProvider.runQuery(constraint);
		}

		// Without a provider the current cursor is returned unfiltered.
		return mCursor;
	}

	/**
	 * Called when a bind is requested for a row.  This method should set up the view to show the
	 * appropriate data for the row.
	 *
	 * @param a_View The view this should be setup for. Guaranteed non-null.
	 * @param a_Context Interface to application's global information. Guaranteed non-null.
	 * @param a_Cursor The cursor with the correct position set. Can be null.
	 * @param a_Separator The row separator. Can be null.
	 */
	public abstract void bindView(View a_View, Context a_Context, Cursor a_Cursor, Separator a_Separator);

	public FilterQueryProvider getFilterQueryProvider() {
		return mFilterQueryProvider;
	}

	/*
	 * @see android.widget.CursorAdapter#setFilterQueryProvider(android.widget.FilterQueryProvider)
	 */
	public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
		mFilterQueryProvider = filterQueryProvider;
	}

    /**
     * Makes a new view for a list row.
     *
     * @param a_Context Interface to application's global information
     * @param a_Parent The view that this new view will eventually be attached to
     * @return A new view
     */
    public View newView(Context a_Context, ViewGroup a_Parent) {
        return mInflater.inflate(mLayout, a_Parent, false);
    }

	/**
	 * The Handler binds to the thread that builds the adapter, which needs a Looper. Changes are
	 * delivered there.
	 */
	private class ChangeObserver extends ContentObserver {
		public ChangeObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mAutoRequery && mCursor != null) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "Auto requerying " + mCursor + " due to update");
				}
				mDataValid = mCursor.requery();
			}
		}
	}

	/**
	 * Passes cursor valid and invalid events on to the adapter's own observers.
	 */
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			mDataValid = true;
			checkDistinctDates();
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mDataValid = false;
			notifyDataSetInvalidated();
		}
	}
}
