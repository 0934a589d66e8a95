/*
 * Lists social network providers drawn from a bitmask stored in the user's account and returns the
 * chosen provider's bit value to the caller. The intent action picks one of two modes. With
 * ACTION_INSERT, the list shows the providers the account lacks; a tap starts a worker thread that
 * calls loadAndSaveLastProfile, saves the account mask with the new bit ORed in, and finishes with
 * RESULT_OK. Otherwise the list shows the providers the account already has, below an "add new"
 * header that relaunches this activity in insert mode and forwards its result. The inner adapter
 * filters its provider array once, in its constructor, using the outer mAction.
 */
package com.dalvato.profile;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.sng.androidclient.SNGAndroidClient;
import com.dalvato.app.AppConfig;
import com.dalvato.event.SocialNetWorkEngine;
import com.dalvato.event.TSnAccount;
import com.dalvato.phonebook.R;
import com.dalvato.widget.BNavBar;

import java.util.ArrayList;

/**
 * This activity shows social networks that the user can add or select.
 */
public class MyProfileAccountsActivity extends ListActivity implements
        BNavBar.OnNavBarButtonClickListener, Runnable {

    private static final String TAG = "MyProfileAccountsActivity - ";

    /**
     * Request code for the nested insert-mode launch; onActivityResult forwards only results
     * carrying this code.
     */
    private static final int NEW_PROVIDER_PICKED = 3022;

    /**
     * Extra key under which the chosen provider's bit value is returned in the result intent.
     */
    public static final String EXTRA_PROVIDER = "provider";

    /**
     * Values held in mAction: ACTION_SELECT lists providers already in the account, ACTION_ADD
     * lists those not yet in it.
     */
    private static final int ACTION_SELECT = 0;

    private static final int ACTION_ADD = 1;

    private Handler mHandler = new Handler();

    /** View used to show the wait screen */
    private View mWait;

    /** Result text view */
    private TextView mResult;

    /** Navigation bar */
    private BNavBar mNavBar;

    /** Used to know if it's the first time */
    private boolean mFirst;

    /**
     * Built once in onCreate, so its provider array reflects the account mask read at that moment.
     */
    private ListAdapter mAdapter;

    /**
     * Must be set before the adapter is built, because the adapter constructor reads it to filter
     * providers; its default of 0 means ACTION_SELECT.
     */
    private int mAction;

    /**
     * Row position saved by onListItemClick for run(), which reads it on the worker thread.
     */
    private int mCurrentPosition;

    /**
     * Runnable sent to UI to STOP animation
     */
    private final Runnable mStopAnimationResults = new Runnable() {
        public void run() {
            stopAnimationResultsInUi();
        }
    };

    /**
     * Runnable sent to UI to START animation
     */
    private final Runnable mStartAnimationResults = new Runnable() {
        public void run() {
            startAnimationResultsInUi();
        }
    };

    /***********************************************************************
     * Activity methods
     ***********************************************************************/

    /**
     * Initialize the activity
     * 
     * @param a_SavedInstanceState Instance state
     */
    @Override
    public void onCreate(Bundle a_SavedInstanceState) {
        super.onCreate(a_SavedInstanceState);
        // Window features must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_profile_accounts);

        String action = getIntent().getAction();

        mNavBar = (BNavBar) findViewById(R.id.nav_bar);
        mNavBar.setListener(this);

        ListView list = getListView();
        list.setItemsCanFocus(false);
        // ACTION_INSERT is also the action this activity uses when it launches itself from the
        // "add new" header.
        if (action != null && action.equals(Intent.ACTION_INSERT)) {
            mAction = ACTION_ADD;
        } else {
            // "Add new" header entry
            View view = getLayoutInflater().inflate(
                    android.R.layout.simple_list_item_1, list, false);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(R.string.sn_add_new);
            tv.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.sn_add_normal), null, null, null);
            tv.setPadding(10, 0, 0, 0);
            tv.setTextSize(20);
            tv.setCompoundDrawablePadding(10);

            // The header takes list position 0 and shifts every adapter row down by one, which
            // onListItemClick undoes in select mode.
            list.addHeaderView(view);
        }

        mAdapter = new ListAdapter(MyProfileAccountsActivity.this,
                getProviders());
        setListAdapter(mAdapter);
    }

    /**
     * Reads the account's Providers bitmask; the adapter tests each PROVIDERS value against it
     * with a bitwise AND.
     */
    private int getProviders() {
        int myProviders = 0;
        TSnAccount account = SocialNetWorkEngine.getSnAccount(this);
        myProviders = account.Providers;

        return myProviders;
    }

    /**
     * @see android.app.Activity#onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        // do nothing at the first time
        if (mFirst) {
            mFirst = false;
        }
    }

    /**
     * Called on the UI thread to stop displaying the "wait" animation.
     */
    private void stopAnimationResultsInUi() {
        mNavBar.stopAnimation();

        mWait.setVisibility(View.GONE);
        mResult.setVisibility(View.VISIBLE);

        getListView().setVisibility(View.VISIBLE);

        ((ListAdapter) getListAdapter()).refresh();

    }

    /**
     * Called on the UI thread to start displaying the "wait" animation.
     */
    public void startAnimationResultsInUi() {
        mNavBar.startAnimation();
    }

    /***********************************************************************
     * OnNavBarButtonClickListener methods
     ***********************************************************************/

    /**
     * Called when a button is pressed on the navigation bar
     * 
     * @param a_View Button view
     * @param a_Button Button identifier
     */
    public void onNavBarButtonClick(View a_View, int a_Button) {
        switch (a_Button) {
        // The left button cancels with RESULT_CANCELED and no result data.
        case BNavBar.BUTTON_LEFT:
            setResult(RESULT_CANCELED);
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onListItemClick(ListView a_ListView, View a_View,
            int a_Position, long a_Id) {
        // Add mode has no header, so a_Position indexes the adapter directly. The list is disabled
        // so a second tap cannot start another worker while the first runs.
        if (mAction == ACTION_ADD) {
            a_ListView.setEnabled(false);
            mCurrentPosition = a_Position;
            Thread newThread = new Thread(this);
            startAnimationResultsInUi();
            newThread.setPriority(Thread.MIN_PRIORITY);
            newThread.start();
        } else {
            // In select mode, position 0 is the "add new" header.
            if (a_Position == 0) {
                Intent addIntent = new Intent(Intent.ACTION_INSERT, null, this,
                        MyProfileAccountsActivity.class);

                // The child's result comes back through onActivityResult, which passes it on to
                // this activity's caller.
                startActivityForResult(addIntent, NEW_PROVIDER_PICKED);
            } else {
                // Subtracts one for the header: tapping list position 2 returns adapter item 1.
                Integer provider = (Integer) mAdapter.getItem(a_Position - 1);
                Intent results = new Intent();
                results.putExtra(EXTRA_PROVIDER, provider.intValue());
                setResult(RESULT_OK, results);
                finish();
            }
        }

    }

    /**
     * Run is called when the user pick up a provider which is not in the SN's
     * account
     */
    public void run() {
        // Runs on the thread started in onListItemClick and uses the position stored there.
        Integer provider = (Integer) mAdapter.getItem(mCurrentPosition);
        Intent results = new Intent();

        SNGAndroidClient mSngAndroidClient = SNGAndroidClient
                .getInstance(SocialNetWorkEngine.SNG_SERVER);
        TSnAccount account = SocialNetWorkEngine.getSnAccount(this);

        results.putExtra(EXTRA_PROVIDER, provider.intValue());
        SocialNetWorkEngine.loadAndSaveLastProfile(this, mSngAndroidClient,
                account.Key, provider);
        // The new mask ORs the provider bit into the old one. For example, mask 5 (0b101) plus
        // provider 2 (0b010) gives 7 (0b111), so that provider leaves the add list and appears in
        // the select list.
        SocialNetWorkEngine.saveAccount(getContentResolver(),
                null,
                account.Providers | provider.intValue());
        // In a nested launch, this result reaches the outer instance through onActivityResult.
        setResult(RESULT_OK, results);
        finish();

    }

    /**
     * Forwards the result of the "add provider" screen
     */
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode,
            Intent a_Data) {
        // Results with any other request code are ignored.
        if (a_RequestCode == NEW_PROVIDER_PICKED) {
            // Passes through both the result code and the data, so cancelling the nested screen
            // also cancels this one.
            setResult(a_ResultCode, a_Data);
            finish();
        }

    }

    /**
     * Adapter class to show the list of SN available
     */
    public class ListAdapter extends BaseAdapter {
        /**
         * Provider bit values kept in PROVIDERS order after filtering by mode.
         */
        private Integer mProviders[];

        private int mMyProviders;

        private Context mContext;

        public ListAdapter(Context a_Context, int a_Providers) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "ListAdapter, provider = "
                        + a_Providers);

            mContext = a_Context;
            mMyProviders = a_Providers;

            ArrayList<Integer> array = new ArrayList<Integer>(
                    SocialNetWorkEngine.PROVIDERS.length);

            int i = 0;

            // Worked case: if PROVIDERS held 1, 2 and 4 and the mask were 5, add mode would keep
            // only 2, and select mode would keep 1 and 4.
            while (i < SocialNetWorkEngine.PROVIDERS.length) {
                if (mAction == ACTION_ADD) {
                    if ((SocialNetWorkEngine.PROVIDERS[i] & mMyProviders) == 0) {
                        array.add(Integer
                                .valueOf(SocialNetWorkEngine.PROVIDERS[i]));
                    }
                } else {
                    if ((SocialNetWorkEngine.PROVIDERS[i] & mMyProviders) > 0) {
                        array.add(Integer
                                .valueOf(SocialNetWorkEngine.PROVIDERS[i]));
                    }
                }
                i++;
            }

            mProviders = new Integer[array.size()];
            array.toArray(mProviders);
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            return mProviders.length;
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int a_Position) {
            return mProviders[a_Position];
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int a_Position) {
            // The row position doubles as the item id.
            return a_Position;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int a_Position, View a_ConvertView,
                ViewGroup a_Parent) {
            View v = a_ConvertView;
            TextView tv;

            // Reuses a recycled row when one is given; otherwise it inflates
            // sn_providers_list_item, whose root is cast to TextView.
            if (v == null) {
                tv = (TextView) LayoutInflater.from(mContext).inflate(
                        R.layout.sn_providers_list_item, a_Parent, false);
            } else {
                tv = (TextView) v;
            }

            // The label and large icon both come from the provider's bit value, looked up through
            // SocialNetWorkEngine.
            tv.setText(SocialNetWorkEngine
                    .getProvider(mProviders[a_Position].intValue()));
            tv.setPadding(10, 0, 0, 0);
            tv.setCompoundDrawablePadding(10);
            tv.setCompoundDrawablesWithIntrinsicBounds(SocialNetWorkEngine
                    .getProviderLargeIconDrawable(mContext.getResources(),
                            mProviders[a_Position].intValue()), null, null,
                    null);

            return tv;
        }

        /**
         * Only notifies observers. mProviders is not rebuilt, so later changes to the account mask
         * show only after a new adapter is created.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

    }
}
