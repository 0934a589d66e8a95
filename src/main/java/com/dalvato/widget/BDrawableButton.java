/*
 * A button whose background follows its state: the On drawable while focused, the Off drawable
 * while not, and the Clicked drawable while pressed by the centre key, Enter or a touch. The
 * drawables come either from three ready bitmaps or from nine resource ids (left, right and centre
 * for each state). setRessources decodes those ids into one BImageDrawable strip per state. The
 * button listens to its own focus changes to swap between On and Off.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.dalvato.app.AppResProxy;

public class BDrawableButton extends Button implements View.OnFocusChangeListener
{

	/**
	 * Shown while the button has focus and after a key release.
	 */
	private Drawable _drawableOn;

	/**
	 * Shown while the button has no focus.
	 */
	private Drawable _drawableOff;

	/**
	 * Shown from a press until its release.
	 */
	private Drawable _drawableClicked;
	
	/**
	 * Resource ids stored by setRessources; they are used only there to decode the three
	 * drawables.
	 */
	private int _resIdLeftOn;

	private int _resIdRightOn;

	private int _resIdCenterOn;
	
	private int _resIdLeftOff;

	private int _resIdRightOff;

	private int _resIdCenterOff;	
	
	private int _resIdLeftClicked;

	private int _resIdRightClicked;

	private int _resIdCenterClicked;	
	

	/**
	 * Leaves the three drawables unset, so setRessources must be called before the button is
	 * shown.
	 */
	public BDrawableButton(Context a_Context)
	{
		super(a_Context);

		setOnFocusChangeListener(this);
	}

	/**
	 * Wraps each bitmap as a whole-image background and picks On or Off from the current focus
	 * right away.
	 */
	public BDrawableButton(
		Context a_Context,
		Bitmap a_BckOn,
		Bitmap a_BckOff,
		Bitmap a_BckClick)
	{
		super(a_Context);

		_drawableOn = new BitmapDrawable(a_BckOn);
		_drawableOff = new BitmapDrawable(a_BckOff);
		_drawableClicked = new BitmapDrawable(a_BckClick);

		if (hasFocus())
		{
			this.setBackgroundDrawable(_drawableOn);
		}
		else
		{
			this.setBackgroundDrawable(_drawableOff);
		}

		setOnFocusChangeListener(this);
	}

	public BDrawableButton(Context a_Context, AttributeSet a_Attrs)
	{
		super(a_Context, a_Attrs);
		// The styleable's indices map to setRessources as 0 centre on, 2 left on, 1 right on, 3
		// centre off, 5 left off, 4 right off, 6 centre clicked, 8 left clicked and 7 right
		// clicked; an unset attribute gives resource id 0.
		TypedArray _a = a_Context.obtainStyledAttributes(a_Attrs, AppResProxy.styleable_BDrawableButton);
		setRessources( _a.getResourceId(0, 0),
					   _a.getResourceId(2, 0),
					   _a.getResourceId(1, 0),
					   _a.getResourceId(3, 0),
					   _a.getResourceId(5, 0),
					   _a.getResourceId(4, 0),
					   _a.getResourceId(6, 0),
					   _a.getResourceId(8, 0),
					   _a.getResourceId(7, 0));
		// Recycled once the ids are copied out, as TypedArray requires.
		_a.recycle();

		setOnFocusChangeListener(this);
	}

	public BDrawableButton(Context a_Context, AttributeSet a_Attrs, int a_DefStyle)
	{
		super(a_Context, a_Attrs, a_DefStyle);
		// Same attribute-to-argument mapping as the two-argument constructor.
		TypedArray _a = a_Context.obtainStyledAttributes(a_Attrs, AppResProxy.styleable_BDrawableButton);
		setRessources( _a.getResourceId(0, 0),
					   _a.getResourceId(2, 0),
					   _a.getResourceId(1, 0),
					   _a.getResourceId(3, 0),
					   _a.getResourceId(5, 0),
					   _a.getResourceId(4, 0),
					   _a.getResourceId(6, 0),
					   _a.getResourceId(8, 0),
					   _a.getResourceId(7, 0));
		_a.recycle();
		
		setOnFocusChangeListener(this);
	}
	
	/**
	 * Decodes the nine bitmaps, builds one left-right-centre strip per state, then applies On or
	 * Off by the current focus; calling it again replaces all three states.
	 */
	public void setRessources( int centerOn,
							   int leftOn,
							   int rightOn,
							   int centerOff,
							   int leftOff,
							   int rightOff,
							   int centerClicked,
							   int leftClicked,
							   int rightClicked)
	{
		_resIdLeftOn = leftOn;
		_resIdRightOn = rightOn;
		_resIdCenterOn = centerOn;
		
		_resIdLeftOff = leftOff;
		_resIdRightOff = rightOff;		
		_resIdCenterOff = centerOff;
		
		_resIdLeftClicked = leftClicked;		
		_resIdRightClicked = rightClicked;		
		_resIdCenterClicked = centerClicked;

		
		_drawableOn = new BImageDrawable(BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  _resIdLeftOn),
										 BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  _resIdRightOn),
										 BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  _resIdCenterOn));
										 
		_drawableOff = new BImageDrawable(BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  _resIdLeftOff),
										 BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  _resIdRightOff),
										 BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  _resIdCenterOff));

		_drawableClicked = new BImageDrawable(BitmapFactory.decodeResource(this.getContext()
																			.getResources(),
																		_resIdLeftClicked),
										   BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  	_resIdRightClicked),								   
										   BitmapFactory.decodeResource(this.getContext()
																		  .getResources(),
																	  	_resIdCenterClicked));
		
		if (hasFocus())
		{
			this.setBackgroundDrawable(_drawableOn);
		}
		else
		{
			this.setBackgroundDrawable(_drawableOff);
		}

	}

	public void onFocusChange(View a_View, boolean a_HasFocus)
	{
		if (a_HasFocus)
		{
			this.setBackgroundDrawable(_drawableOn);
		}
		else
		{
			this.setBackgroundDrawable(_drawableOff);
		}
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
	{
		// Only the centre key and Enter show the pressed look; other keys pass straight to the
		// superclass.
		if (a_KeyCode == KeyEvent.KEYCODE_DPAD_CENTER
			|| a_KeyCode == KeyEvent.KEYCODE_ENTER)
		{
			this.setBackgroundDrawable(_drawableClicked);
		}

		return super.onKeyDown(a_KeyCode, a_Event);
	}

	@Override
	public boolean onKeyUp(int a_KeyCode, KeyEvent a_Event)
	{
		if (a_KeyCode == KeyEvent.KEYCODE_DPAD_CENTER
			|| a_KeyCode == KeyEvent.KEYCODE_ENTER)
		{
			// Key events reach the focused view, so the release goes back to the On drawable
			// without checking focus.
			this.setBackgroundDrawable(_drawableOn);
		}

		return super.onKeyUp(a_KeyCode, a_Event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent a_Event)
	{
		// Move and other actions keep the current background; up and cancel restore it according
		// to focus.
		if (a_Event.getAction() == MotionEvent.ACTION_DOWN)
		{
			setBackgroundDrawable(_drawableClicked);
		}
		else
		{
			if (a_Event.getAction() == MotionEvent.ACTION_UP
				|| a_Event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if (hasFocus())
				{
					setBackgroundDrawable(_drawableOn);
				}
				else
				{
					setBackgroundDrawable(_drawableOff);
				}
			}
		}

		// The superclass still handles every touch event, so clicks and listeners work as for a
		// plain button.
		return super.onTouchEvent(a_Event);
	}	
}
