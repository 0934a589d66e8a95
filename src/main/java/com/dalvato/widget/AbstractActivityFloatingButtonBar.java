package com.dalvato.widget;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.R;

/**
 * Base activity that shows a floating save/discard bar; subclasses receive both button clicks
 * through onClick.
 */
public abstract class AbstractActivityFloatingButtonBar extends Activity implements View.OnClickListener
{
    private final static String TAG = "AbstractActivityFloatingButtonBar - ";
	public ViewGroup mLayout;
    public MyFloatingButtonBar mFloatingBarButton = null;

	/**
     * 
     * Build the floating button bar. 
     * To permit activity to use floating button bar children activity must implement onClick to permit save 
     * elements and cancel modifications.
     * The layout must define a root. 
     *
     */
    public void buildFloatingButtonBar()
    {
        // Without a RelativeLayout with id root the bar is never built, and every later show call
        // does nothing.
        RelativeLayout _root = (RelativeLayout)findViewById(R.id.root);
        if (_root == null)
        {
        	if (AppConfig.DEBUG) Log.e("PHONEBOOK", "AbstractActivityFloatingButtonBar - define a root in the layout in order to use floating button bar");
        }
        else
        {
        	// build button bar
        	mFloatingBarButton = new MyFloatingButtonBar(this, _root);
            
        	if (mFloatingBarButton == null)
            {
            	Log.e(TAG, "mFloatingBarButton null");
            }
            
        	// give the manage of onClic (save and trash) to this activity
            mFloatingBarButton.setOnButtonSaveClickListener(this);
            mFloatingBarButton.setOnButtonDiscardClickListener(this);
       }
    }

    public void showOnScreenFloatingButtonBar()
    {
        /**
         * show button bar at the top of the layout
         */
        if (mFloatingBarButton != null && mFloatingBarButton.getVisibility() == View.GONE)
        {
            mFloatingBarButton.show();
        }
    }

    /**
     * override to display FloatingToolbar when events occur 
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        // Down, move and up do not reveal the bar; only other actions such as cancel do.
        if (ev.getAction() != android.view.MotionEvent.ACTION_DOWN
            && ev.getAction() != android.view.MotionEvent.ACTION_MOVE
            && ev.getAction() != android.view.MotionEvent.ACTION_UP)
        {
            showOnScreenFloatingButtonBar();
        }
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * override to display FloatingToolbar when events occur 
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Same filter as for trackball events.
        if (ev.getAction() != android.view.MotionEvent.ACTION_DOWN
            && ev.getAction() != android.view.MotionEvent.ACTION_MOVE
            && ev.getAction() != android.view.MotionEvent.ACTION_UP)
        {
            showOnScreenFloatingButtonBar();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * override to display FloatingToolbar when events occur 
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Any key event, down or up, reveals the bar before normal dispatch.
        showOnScreenFloatingButtonBar();
        return super.dispatchKeyEvent(event);
    }

    /**
     * override to display FloatingToolbar when events occur 
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Regaining window focus reveals the bar; losing it does nothing.
        if (hasFocus)
        {
            showOnScreenFloatingButtonBar();
        }
    }
}
