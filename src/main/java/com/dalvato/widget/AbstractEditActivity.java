package com.dalvato.widget;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvato.app.AppConfig;

public abstract class AbstractEditActivity extends AbstractActivityFloatingButtonBar
{
    private final static String TAG = "AbstractEditActivity - ";
	public ViewGroup mLayout;

	public static final int ID_ROOT_PARENT_VIEW = 5000;

	/**
	 * Save focus on this view.
	 * 
	 * @param outState In this activity save the id and the index of view who has the focus. 
	 * 		If the corresponding view could not be found, the current focus is saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
    	super.onSaveInstanceState(outState);

    	// These defaults are written first, so restore sees a negative index and uses the id path
    	// whenever focus is not inside a row.
    	outState.putInt("viewfocus", -1);
    	outState.putInt("viewfocusid", -1);
    	
    	// mLayout must be set by the subclass before state is saved.
    	View vViewFocus = mLayout.findFocus();
        if (vViewFocus != null)
        {
        	if (vViewFocus instanceof EditText)
        	{
            	// main controler
        		View vViewParent = getParentById(vViewFocus, ID_ROOT_PARENT_VIEW);
        		if (vViewParent != null)
        		{
        	        outState.putInt("viewfocus", mLayout.indexOfChild(vViewParent));
        			outState.putInt("viewfocusid", vViewFocus.getId());            			
        		}
        		else
        		{
        			vViewFocus = getCurrentFocus();
                	if (vViewFocus != null)
                	{ 
                		outState.putInt("viewfocusbyid", vViewFocus.getId());
                	}
        		}
        	}
        }
        else
        {
        	vViewFocus = getCurrentFocus();
        	if (vViewFocus != null)
        	{ 
        		outState.putInt("viewfocusbyid", vViewFocus.getId());
        	}
        }
	}

	/**
	 * On saved instance state, restore the view who has the focus when the onSaveInstanceState was called. 
	 * 
	 * @param inState In this activity save the id and the index of view who has the focus.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);

		int iViewFocus = inState.getInt("viewfocus");
        // A negative index falls back to restoring by plain view id.
        if (iViewFocus >= 0)
        {
            View viewParentFocus = mLayout.getChildAt(iViewFocus);
            if (viewParentFocus != null)
            {
                View viewFocus = viewParentFocus.findViewById(inState.getInt("viewfocusid"));
                if (viewFocus != null)
                {
                    viewFocus.requestFocus();
                }
            }
        }
        else
        {
        	// If no id was saved, getInt returns 0 and the lookup uses id 0.
        	View viewFocus = findViewById(inState.getInt("viewfocusbyid"));
        	if (viewFocus != null)
        	{
        		viewFocus.requestFocus();
        	}
        }
	}

    // found the view parent of a_view by its id
    protected static View getParentById(View a_view, int iId)
    {
    	// Only ancestors are checked, never a_view itself. Returns null for null input or when no
    	// ancestor matches.
    	if (a_view == null)
    	{
    		if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "getParentById return NULL");
    		return null;
    	}
    	
        View vViewParent = (View)a_view.getParent();

        while (vViewParent != null)
        {
            if (vViewParent.getId() == iId)
            {
                return vViewParent;
            }
            try
            {
                // Once the parent is not a View the cast throws, which ends the walk.
                vViewParent = (View)vViewParent.getParent();
            }
            catch (Exception ex)
            {
            	break;
            }
        }
        if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "getParentById return NULL");
        return null;
    }
}
