/*
 * Loads per-row details in the background, and only while the list is idle. An idle scroll state,
 * or onFinishDrawing after start() while the adapter is not loading, collects the visible rows'
 * ItemCache tags and starts a low-priority thread. That thread loads each unloaded item, then
 * posts it to mHandler and waits on mComputed, so showDetails runs one item at a time on the
 * handler's thread. Touch scrolling, flinging and stop() set mStopDetails and wait until the
 * thread sets mDetailsStopped. The instance must be registered as both scroll listener and
 * MyListView listener.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

public class ScrollListManager implements OnScrollListener, MyListView.Listener, Runnable {
	public interface BaseAdapter {
		public boolean isLoading();
		public void setLoading(boolean a_Loading);
	}

	private AbsListView mListView;
	private BaseAdapter mAdapter;
	private boolean mBusy;
	private boolean mScrolling;
	private boolean mStartDetails;
	/**
	 * The volatile flags and mItemCache are shared between the UI thread and the loader thread.
	 */
	private volatile boolean mStopDetails;
	private volatile boolean mDetailsStopped;
	private volatile ItemCache mItemCache;
	private volatile boolean mComputed;
	private ItemCache[] mItems;
	/**
	 * The Handler binds to the thread that builds the manager, so mUpdateResults runs there.
	 */
	private Handler mHandler = new Handler();
	private final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};
	private Context mContext;

	public interface ItemCache {
		public void showDetails(Context a_Context);
		public boolean detailsLoaded();
		public boolean loadDetails(Context a_Context);
	}

	public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter) {
		mContext = a_Context;
		mAdapter = a_Adapter;
		mListView = a_ListView;
	}

	public void start() {
		mAdapter.setLoading(true);
		// mBusy makes the next onFinishDrawing run the idle pass once the adapter stops loading.
		mBusy = true;
	}

	public void stop() {
		if (mStartDetails) {
			mStopDetails = true;
			// This returns once the loader sees mStopDetails in one of its waits and sets
			// mDetailsStopped.
			while (!mDetailsStopped) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {}
			}
			mStartDetails = false;
		}
		mItems = null;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView a_View, int a_ScrollState) {
		switch (a_ScrollState) {
			case OnScrollListener.SCROLL_STATE_FLING:
				mScrolling = true;
				mBusy = true;
				if (mStartDetails) {
					mStopDetails = true;
					while (!mDetailsStopped) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {}
					}
					mStartDetails = false;
				}
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mScrolling = true;
				mBusy = true;
				if (mStartDetails) {
					mStopDetails = true;
					while (!mDetailsStopped) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {}
					}
					mStartDetails = false;
				}
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;
				mScrolling = false;
	            int count = a_View.getChildCount();
	            mItems = new ItemCache[count];
	            for (int i = 0; i < count; i++) {
	                View v = a_View.getChildAt(i);
	                // Every child's tag must be an ItemCache or this cast fails; null tags are
	                // skipped later by loadDetails.
	                ItemCache item = (ItemCache) v.getTag();
	                mItems[i] = item;
	            }
	            // Starting with mComputed true lets the loader move past its first item without
	            // waiting.
	            mComputed = true;
	            mDetailsStopped = false;
	            mStopDetails = false;
	            mStartDetails = true;
	            Thread t = new Thread(this);
	            t.setPriority(Thread.MIN_PRIORITY);
	            t.start();
				break;
		}
	}

	private void updateResultsInUi() {
        // An item posted just before a stop request is not shown.
        if (!mStopDetails && mItemCache != null) {
    		mItemCache.showDetails(mContext);
		}
        mItemCache = null;
        // Setting mComputed back to true frees the loader to hand over its next item.
        mComputed = true;
	}

	public void run() {
		loadDetails(mItems);
	}

	public void onFinishDrawing() {
		if (!mScrolling) {
			if (!mAdapter.isLoading()) {
				if (mBusy) {
					// Reuses the idle path, which snapshots the visible rows and starts the
					// loader.
					onScrollStateChanged(mListView, OnScrollListener.SCROLL_STATE_IDLE);
				}
			}
		}
	}

	private void loadDetails(ItemCache[] a_Items) {
		if (a_Items != null) {
	        for (int i = 0; i < a_Items.length; i++) {
	        	if (a_Items[i] != null && !a_Items[i].detailsLoaded()) {
	        		a_Items[i].loadDetails(mContext);
		            // Waits until the previous item has been shown on the UI thread, so mItemCache
		            // holds only one item at a time.
		            while (!mStopDetails && !mComputed) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {}
		            }
		            if (mStopDetails) {
		            	break;
		            }
		            // Cleared before posting, so the next item waits until updateResultsInUi has
		            // run for this one.
		            mComputed = false;
		            mItemCache = a_Items[i];
		            mHandler.post(mUpdateResults);
	        	}
	        }
	        // Waits for the last posted item to be shown before reporting the loader stopped.
	        while (!mStopDetails && !mComputed) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {}
	        }
	        mItemCache = null;
	        mDetailsStopped = true;
		}
	}
}
