/*
 * Keeps the picture in step with the button's state through three hooks: focus changes, center or
 * enter key down and up, and touch down, up or cancel each pick one of the three resource ids
 * stored by setRessources. The constructor registers the button as its own focus listener and
 * installs the click listener that forwards to the OnButtonClickListener, so an outside call to
 * setOnFocusChangeListener or setOnClickListener replaces them. The checked flag only mirrors into
 * the view's selected state and plays no part in choosing the picture.
 */
package com.dalvato.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Image button whose picture follows its state: on while focused, off otherwise, and clicked while
 * pressed by touch or by the center or enter key. A click tells the listener, with the button's id
 * and the object given to setObjectParameter.
 */
public class BImageButton extends ImageButton implements View.OnFocusChangeListener
{
	public interface OnButtonClickListener
	{
		/**
		 * a_Parameter receives the button's view id.
		 */
		public void onClick(View a_Source, int a_Parameter, Object a_ObjectParameter);
	}

	private int _srcOn;

	private int _srcOff;

	private int _srcClicked;

	private boolean _checked;

	private Object _objectParameter;

	private OnButtonClickListener _listener;

	public BImageButton(Context a_Context)
	{
		super(a_Context);

		setOnFocusChangeListener(this);
		setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View a_View)
			{
				if (_listener != null)
				{
					_listener.onClick(BImageButton.this, getId(), _objectParameter);
				}
			}
		});
	}

	public void setRessources(int a_SrcOn, int a_SrcOff, int a_SrcClicked)
	{
		_srcOn = a_SrcOn;
		_srcOff = a_SrcOff;
		_srcClicked = a_SrcClicked;
		// Applies the new set at once, so a button that already has focus shows its on picture
		// without waiting for a focus change.
		setImageResource(hasFocus() ? _srcOn : _srcOff);
	}

	public void setObjectParameter(Object a_ObjectParameter)
	{
		_objectParameter = a_ObjectParameter;
	}

	public void setOnButtonClickListener(OnButtonClickListener a_Listener)
	{
		_listener = a_Listener;
	}

	public boolean isChecked()
	{
		return _checked;
	}

	public void setChecked(boolean a_Checked)
	{
		_checked = a_Checked;
		setSelected(a_Checked);
	}

	public void onFocusChange(View a_View, boolean a_HasFocus)
	{
		setImageResource(a_HasFocus ? _srcOn : _srcOff);
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
	{
		if (a_KeyCode == KeyEvent.KEYCODE_DPAD_CENTER
			|| a_KeyCode == KeyEvent.KEYCODE_ENTER)
		{
			setImageResource(_srcClicked);
		}

		return super.onKeyDown(a_KeyCode, a_Event);
	}

	@Override
	public boolean onKeyUp(int a_KeyCode, KeyEvent a_Event)
	{
		if (a_KeyCode == KeyEvent.KEYCODE_DPAD_CENTER
			|| a_KeyCode == KeyEvent.KEYCODE_ENTER)
		{
			// Key up restores the on picture whatever the focus, unlike touch up, which checks
			// hasFocus.
			setImageResource(_srcOn);
		}

		return super.onKeyUp(a_KeyCode, a_Event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent a_Event)
	{
		if (a_Event.getAction() == MotionEvent.ACTION_DOWN)
		{
			setImageResource(_srcClicked);
		}
		else if (a_Event.getAction() == MotionEvent.ACTION_UP
			|| a_Event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// Cancel is handled like up so that an aborted gesture does not leave the clicked
			// picture showing.
			setImageResource(hasFocus() ? _srcOn : _srcOff);
		}

		return super.onTouchEvent(a_Event);
	}
}
