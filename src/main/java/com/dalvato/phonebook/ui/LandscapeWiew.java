/*
 * Shows a landscape contact browser: a horizontally scrolling gallery of contact photos backed by
 * a cursor, with the selected contact's name and one line of detail above it. onResume starts an
 * asynchronous contacts query; its result is handed to the gallery's adapter, which then restores
 * any saved state and selection and sets mFirstDraw so the next finished draw highlights the
 * selected photo. Each selection change refreshes the name and detail text and, 200 ms later,
 * highlights the photo through a Timer whose task posts back to the UI thread. Touch callbacks
 * from the gallery (onDown, onUp, onStartScroll) delay or cancel that highlight. Clicks, the call
 * key and dialogs all act on the contact most recently loaded into mCurrentContactUri.
 */
package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Contacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.event.TEvent;
import com.dalvato.phonebook.R;
import com.dalvato.tools.CallTools;
import com.dalvato.tools.TMethodsField;
import com.dalvato.widget.MyGallery;
import com.dalvato.widget.MySimpleDateFormat;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LandscapeWiew implements MyGallery.GaleryListener
{
    private static final String TAG = "LandscapeWiew - ";
    private Activity mParent;
    private CallTools mCallTools;
    private RelativeLayout mLandscape;
    private TextView mName;
    private TextView mText;
    private MyGallery mGallery;
    private ContactGalleryAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private int mFilter;
    /**
     * Set after a query completes or a filter yields results; onFinishDrawing consumes it once to
     * highlight the selected item.
     */
    private boolean mFirstDraw;
    /**
     * Position to reselect after the next query; values of -1 or below fall back to
     * mFirstVisiblePos.
     */
    private int mSelectedPos;
    private int mFirstVisiblePos;
    private static final int QUERY_TOKEN = 42;
    private static final String GALLERY_STATE_KEY = "gallerystate";
    private static final String GALLERY_FOCUS_KEY = "galleryfocused";
    private MySimpleDateFormat mDateFormat;
    private Parcelable mListState = null;
    private boolean mListHasFocus;
    /**
     * mItemSelected is the photo waiting for the delayed highlight; mPrevious is the photo
     * currently highlighted, so it can be dimmed again when selection or scrolling changes.
     */
    private ImageView mItemSelected;
    private ImageView mPrevious;
    /**
     * True between onDown and onUp; while set, selections record the photo but do not start the
     * highlight timer.
     */
    private boolean mDown;
    private Timer mTimer;
    private Handler mTimerHandler = new Handler();
    private final Runnable mTimerResults = new Runnable()
    {
        public void run()
        {
            timerResultsInUi();
        }
    };
    
    private Handler mHideHandler = new Handler();
    private final Runnable mHideResults = new Runnable()
    {
        public void run()
        {
            hideResultsInUi();
        }
    };
    
    /**
     * Uri of the contact whose details are shown; showContact and the call key act on it.
     */
    private Uri mCurrentContactUri;

    public LandscapeWiew( Activity a_Activity, LinearLayout a_Parent, int a_Filter, int a_SelectedPosition, int a_FirstVisiblePosition )
    {
        mParent = a_Activity;
        mFilter = a_Filter;
        mLandscape = (RelativeLayout)mParent.findViewById( R.id.landscape );
        mQueryHandler = new QueryHandler( mParent );
        mDateFormat = new MySimpleDateFormat( "MMM d, yyyy" );
        mSelectedPos = a_SelectedPosition;
        mFirstVisiblePos = a_FirstVisiblePosition;
        mCallTools = new CallTools( mParent );

        final GradientDrawable.Orientation or = GradientDrawable.Orientation.TOP_BOTTOM;
        // Two fixed colors give the top-to-bottom background gradient.
        GradientDrawable grad = new GradientDrawable( or, new int[] { -14604232, -12364675 } );
        mLandscape.setBackgroundDrawable( grad );

        mName = (TextView)mParent.findViewById( R.id.contact_name );
        mText = (TextView)mParent.findViewById( R.id.contact_text );

        mGallery = (MyGallery)mParent.findViewById( R.id.gallery );
        mAdapter = new ContactGalleryAdapter( mParent );
        mGallery.setAdapter( mAdapter );
        // Gallery state is saved and restored by hand through onSaveInstanceState and
        // onRestoreInstanceState instead.
        mGallery.setSaveEnabled( false );
        mGallery.setCallbackDuringFling( false );
        mGallery.setTextFilterEnabled( true );
        mGallery.setListener( this );

        mGallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected( AdapterView<?> parent, View a_View, int position, long id )
            {
                loadInformations( a_View );
            }

            public void onNothingSelected( AdapterView<?> parent )
            {

            }
        } );

        mGallery.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                showContact( view, position );
            }
        } );

        mLandscape.setVisibility( View.VISIBLE );
    }

    public void onResume()
    {
        startQuery();
    }

    public void onPause()
    {
        if( mTimer != null )
        {
            mTimer.cancel();
        }
        mSelectedPos = getSelectedItemPosition();
        mGallery.clearTextFilter();
        mAdapter.clearCache();
    }

    public void setFilter( int a_Filter )
    {
        mFilter = a_Filter;
    }

    /**
     * Opens the contact only when the clicked item's Uri is the same object as the one last loaded
     * by a selection, so a click on an item that was not yet selected returns false and does
     * nothing. The position is stored so the gallery returns to it after the next query.
     */
    private boolean showContact( View a_View, int a_Position )
    {
        ContactGalleryAdapter.ContactListItemCache cache = (ContactGalleryAdapter.ContactListItemCache)a_View.getTag();
        if( cache != null && cache.contactUri == mCurrentContactUri )
        {
            mSelectedPos = a_Position;
            Intent action = new Intent( Intent.ACTION_VIEW, cache.contactUri, mParent, ActionContactActivity.class )
                    .putExtra( "contactId", cache.contactId ).putExtra( "backres", getBackRes() );
            mParent.startActivityForResult( action, phoneBook.REQUEST_CODE_SHOW_CONTACT );
            return true;
        }
        else
        {
            return false;
        }
    }

    private int getBackRes()
    {

        return R.string.phonebook_back_all_contacts;
    }

    /**
     * Builds the detail text from the contact's top event. For a birthday, Count 0 gives "today",
     * 1 "tomorrow", and for example 5 gives the birthday_in string, " 5 ", then the birthday_days
     * string. For missed calls and unread SMS a count of 1 uses the singular string, otherwise the
     * count is prefixed to the plural. Other subtypes leave the text unchanged but still get the
     * badge styling below.
     */
    private void showDetails( Context a_Context, TEvent a_Event )
    {
        switch( a_Event.LastSubType )
        {
        case TEvent.SUB_TYPE_BIRTHDAY:
            if( a_Event.Count == 0 )
            {
                mText.setText( R.string.birthday_today );
            }
            else if( a_Event.Count == 1 )
            {
                mText.setText( R.string.birthday_tomorrow );
            }
            else
            {
                mText.setText( a_Context.getResources().getString( R.string.birthday_in ) + " " + a_Event.Count + " "
                        + a_Context.getResources().getString( R.string.birthday_days ) );
            }
            break;
        case TEvent.SUB_TYPE_MISSED_CALL:

            if( a_Event.Count == 1 )
            {
                mText.setText( R.string.action_contact_missed_call );
            }
            else
            {
                mText.setText( Integer.toString( a_Event.Count ) + " "
                        + a_Context.getResources().getString( R.string.action_contact_missed_calls ) );
            }

            break;
        case TEvent.SUB_TYPE_UNREAD_SMS:
            if( a_Event.Count == 1 )
            {
                mText.setText( R.string.action_contact_unread_sms );
            }
            else
            {
                mText.setText( Integer.toString( a_Event.Count ) + " "
                        + a_Context.getResources().getString( R.string.action_contact_unread_smss ) );
            }
            break;
        }
        mText.setPadding( 15, 2, 15, 2 );
        mText.setVisibility( View.VISIBLE );
        // Eight radii, one x and y pair per corner, make a rounded badge behind the text.
        float[] rad = { 6, 6, 6, 6, 6, 6, 6, 6 };

        ShapeDrawable bg = new ShapeDrawable( new RoundRectShape( rad, null, null ) );
        bg.getPaint().setColor( 0xFFFF9737 );
        mText.setBackgroundDrawable( bg );
    }

    /**
     * Called on every selection change. Undoes the previous highlight first, then chooses the
     * detail line in order of priority: a pending event, the last call date, the primary phone
     * number with its label, or nothing, in which case the text is hidden.
     */
    private void loadInformations( View a_View )
    {
        ContactGalleryAdapter.ContactListItemCache cache = (ContactGalleryAdapter.ContactListItemCache)a_View.getTag();
        if( mPrevious != null )
        {
            mPrevious.setPadding( ContactGalleryAdapter.PHOTO_PADDING, ContactGalleryAdapter.PHOTO_PADDING, ContactGalleryAdapter.PHOTO_PADDING, ContactGalleryAdapter.PHOTO_PADDING );
            mPrevious.setAlpha( ContactGalleryAdapter.PHOTO_ALPHA );
            mPrevious = mItemSelected = null;
        }

        mName.setVisibility( View.VISIBLE );
        // The name is held in a char buffer that may be longer than the name, so it is trimmed
        // before display.
        mName.setText( new String( cache.nameBuffer.data ).trim() );
        // Both branches record the photo; only when no finger is down does the 200 ms timer start,
        // otherwise onUp starts it.
        if( !mDown )
        {
            mItemSelected = cache.photoView;
            startStopTimer( true );
        }
        else
        {
            mItemSelected = cache.photoView;
        }

        TEvent event = MainActivity.getTopEvent( cache.contactId );

        if( event != null )
        {
            showDetails( mParent, event );
        }
        else if( cache.lastCall > 0 )
        {
            mDateFormat.LocalizeDateFormat( a_View.getContext(), "MMM d, yyyy" );
            mText.setText( a_View.getContext().getResources().getString( R.string.contact_last_call )
                    + mDateFormat.format( new Date( cache.lastCall ) ) );

            mText.setVisibility( View.VISIBLE );
            mText.setPadding( 15, 2, 15, 2 );
            float[] rad = { 6, 6, 6, 6, 6, 6, 6, 6 };

            ShapeDrawable bg = new ShapeDrawable( new RoundRectShape( rad, null, null ) );
            bg.getPaint().setColor( 0xFFFF9737 );
            mText.setBackgroundDrawable( bg );
        }
        else if( cache.phoneNumber != null && cache.phoneNumber.length() > 0 )
        {
            // A phone type of 0 means a custom type, so the stored label is shown instead of a
            // standard one.
            String strdata = cache.phoneType != 0 ? TMethodsField.getPhoneLabel( a_View.getContext(), cache.phoneType ) : cache.phoneLabel;
            mText.setText( strdata + " " + cache.phoneNumber );
            mText.setBackgroundDrawable( null );
            mText.setVisibility( View.VISIBLE );
        }
        else
        {
            mText.setVisibility( View.INVISIBLE );
        }

        // Set last so the Uri always matches the details just displayed.
        mCurrentContactUri = cache.contactUri;
    }

    /**
     * Marks the adapter as loading and cancels any pending query with the same token, so only the
     * newest result reaches onQueryComplete. A filter value matching neither case starts no query
     * and leaves the adapter loading.
     */
    public void startQuery()
    {
        if( AppConfig.DEBUG )
        {
            Log.d( "PHONEBOOK", TAG + "startQuery" );
        }
        mAdapter.setLoading( true );
        mQueryHandler.cancelOperation( QUERY_TOKEN );
        switch( mFilter )
        {
        case phoneBook.FILTER_ALL_CONTACTS:
            mQueryHandler.startQuery( QUERY_TOKEN, null, Contacts.People.CONTENT_URI, ContactGalleryAdapter.CONTACTS_PROJECTION, null,
                    null, "display_name COLLATE LOCALIZED ASC" );
            break;
        case phoneBook.FILTER_PHONE_NUMBER:
            mQueryHandler.startQuery( QUERY_TOKEN, null, Contacts.People.CONTENT_URI, ContactGalleryAdapter.CONTACTS_PROJECTION,
                    "primary_phone IS NOT NULL", null, "display_name COLLATE LOCALIZED ASC" );
            break;
        }
    }

    private void hideResultsInUi()
    {
        mText.setVisibility( View.INVISIBLE );
        mName.setVisibility( View.INVISIBLE );
    }

    /**
     * With zero results the name and text are hidden through the handler; otherwise the next draw
     * re-highlights the new selection.
     */
    public void onFilterComplete( int a_Count )
    {
        if( a_Count == 0 )
        {
            mHideHandler.post( mHideResults );
        }
        else
        {
            mFirstDraw = true;
        }
    }

    public void onSaveInstanceState( Bundle icicle )
    {
        icicle.putParcelable( GALLERY_STATE_KEY, mGallery.onSaveInstanceState() );
        icicle.putBoolean( GALLERY_FOCUS_KEY, mGallery.hasFocus() );
    }

    /**
     * The state is only kept here and applied in onQueryComplete, once the adapter has data to
     * restore it against.
     */
    public void onRestoreInstanceState( Bundle icicle )
    {
        mListState = icicle.getParcelable( GALLERY_STATE_KEY );
        mListHasFocus = icicle.getBoolean( GALLERY_FOCUS_KEY );
    }

    /**
     * Runs on the UI thread. Shows the pending photo at full size and opacity and moves it to
     * mPrevious so the next selection or scroll can dim it.
     */
    private void timerResultsInUi()
    {
        if( mItemSelected != null )
        {
            mItemSelected.setPadding( 0, 0, 0, 0 );
            mItemSelected.setAlpha( 255 );
            mPrevious = mItemSelected;
            mItemSelected = null;
        }
    }

    /**
     * Any running timer is cancelled first, so only the latest selection gets highlighted.
     * Stopping also clears the pending photo, so a highlight already posted to the handler finds
     * nothing to change.
     */
    synchronized private void startStopTimer( boolean a_Start )
    {
        if( mTimer != null )
        {
            mTimer.cancel();
        }
        if( a_Start )
        {
            mTimer = new Timer();
            mTimer.schedule( new MyTimerTask(), 200 );
        }
        else
        {
            mItemSelected = null;
        }
    }

    /**
     * Starting a scroll dims the highlighted photo at once; the pending highlight is only
     * cancelled when no finger is down, since onUp restarts it.
     */
    public void onStartScroll()
    {
        if( mPrevious != null )
        {
            mPrevious.setPadding( ContactGalleryAdapter.PHOTO_PADDING, ContactGalleryAdapter.PHOTO_PADDING, ContactGalleryAdapter.PHOTO_PADDING, ContactGalleryAdapter.PHOTO_PADDING );
            mPrevious.setAlpha( ContactGalleryAdapter.PHOTO_ALPHA );
            mPrevious = null;
        }
        if( !mDown )
        {
            startStopTimer( false );
        }
    }

    /**
     * Releasing the touch starts the delayed highlight for a photo selected while the finger was
     * down.
     */
    public void onUp()
    {
        mDown = false;
        if( mItemSelected != null )
        {
            startStopTimer( true );
        }

    }

    public void onDown()
    {
        mDown = true;
    }

    /**
     * Called by the gallery after drawing. Uses the current selected view directly, because after
     * a query or filter no selection event may arrive for it.
     */
    public void onFinishDrawing()
    {
        if( mFirstDraw )
        {
            mFirstDraw = false;
            View selected = mGallery.getSelectedView();
            ContactGalleryAdapter.ContactListItemCache cache = selected != null ? (ContactGalleryAdapter.ContactListItemCache)selected.getTag() : null;
            if( cache != null )
            {
                mItemSelected = cache.photoView;
                mCurrentContactUri = cache.contactUri;
                mTimerHandler.post( mTimerResults );
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts mTimerResults to the UI thread's handler.
     */
    private final class MyTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            mTimerHandler.post( mTimerResults );
        }

    }

    private final class QueryHandler extends AsyncQueryHandler
    {
        public QueryHandler( Context a_Context )
        {
            super( a_Context.getContentResolver() );
        }

        @Override
        protected void onQueryComplete( int token, Object cookie, Cursor a_Cursor )
        {
            if( AppConfig.DEBUG )
            {
                Log.d( "PHONEBOOK", TAG + "Token = " + token );
            }
            // The cursor goes to the adapter only while the activity is still alive; otherwise
            // nothing else holds it, so it is closed here.
            if( !mParent.isFinishing() )
            {
                mAdapter.setLoading( false );
                mAdapter.changeCursor( a_Cursor );
                if( mListState != null )
                {
                    mGallery.onRestoreInstanceState( mListState );
                    if( mListHasFocus )
                    {
                        mGallery.requestFocus();
                    }
                    mListHasFocus = false;
                    mListState = null;
                }
                // mSelectedPos is not reset after use, so later queries reselect the same position
                // until onPause or a click updates it.
                if( mSelectedPos > -1 )
                {
                    if( AppConfig.DEBUG )
                    {
                        Log.d( "PHONEBOOK", TAG + "setSelection = " + mSelectedPos );
                    }
                    mGallery.setSelection( mSelectedPos );
                }
                else
                {
                    mGallery.setSelection( mFirstVisiblePos );
                }
                mFirstDraw = true;
            }
            else
            {
                a_Cursor.close();
            }

        }
    }

    /**
     * The dialog is built for the name currently shown above the gallery.
     */
    protected Dialog onCreateDialog( int a_Id )
    {
        return mCallTools.onCreateDialog( a_Id, mName.getText() );
    }

    public int getSelectedItemPosition()
    {
        return mGallery.getSelectedItemPosition();
    }

    /**
     * The call key dials the current contact's phones. Navigation, enter and back keys return
     * false so the caller handles them; any other key goes to the gallery, where text filtering is
     * enabled.
     */
    public boolean onKeyDown( int a_KeyCode, KeyEvent event )
    {
        boolean handled = true;
        switch ( a_KeyCode )
        {
        case KeyEvent.KEYCODE_CALL:
            if( mCurrentContactUri != null )
            {
                mSelectedPos = getSelectedItemPosition();
                mCallTools.load( mCurrentContactUri, CallTools.FLAG_PHONES );
                mCallTools.call();
            }
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
            handled = false;
            break;
        default:
            handled = mGallery.onKeyDown( a_KeyCode, event );
            break;
        }
        return handled;
    }
}
