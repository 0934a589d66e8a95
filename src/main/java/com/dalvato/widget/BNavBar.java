package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;
import com.dalvato.phonebook.R;

/**
 * Class encapsulate the NavabBar layout
 * 
 * 
 */
public class BNavBar extends LinearLayout implements View.OnClickListener {
	/**
	 * BNavBar button id
	 */

	public static final int BUTTON_RIGHT = 0;
	/**
	 * BNavBar button id
	 */

	public static final int BUTTON_LEFT = 1;

	private OnNavBarButtonClickListener _listener;

	private BDrawableButton _buttonLeft;
	private BDrawableButton _buttonRight;
	private TextView _textCenter;
	private ImageView _waitImage;
	private AnimationDrawable _frameAnimation;

	public BNavBar(Context a_Context) {
		super(a_Context);
		init(null);
	}

	public BNavBar(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	/**
	 * Interface definition for a callback to be invoked when an item in this
	 * NavBar has been clicked.
	 */
	public interface OnNavBarButtonClickListener {
		/**
		 * Callback method to be invoked when an item in this NavBar has been
		 * clicked.
		 * 
		 * @param a_Widget
		 *            The widget who has been clicked
		 * @param a_Button
		 *            The id of the botton that was clicked
		 */
		void onNavBarButtonClick(View a_Widget, int a_Button);
	}

	/**
	 * Register a callback to be invoked when an item in this NavBar has been
	 * clicked.
	 * 
	 * @param a_Listener
	 *            The callback that will run
	 */
	public void setListener(OnNavBarButtonClickListener a_Listener) {
		_listener = a_Listener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View a_View) {
		if (_listener != null) {
			// Views are compared by identity, so only the two buttons found in init map to an id.
			if (_buttonLeft == a_View) {
				_listener.onNavBarButtonClick(a_View, BUTTON_LEFT);
			} else {
				if (_buttonRight == a_View) {
					_listener.onNavBarButtonClick(a_View, BUTTON_RIGHT);
				
				}
			}
		}
	}

	/**
	 * Called from both constructors. a_Attrs is null when the bar is built from code, and then
	 * every attribute below takes its default.
	 */
	private void init(AttributeSet a_Attrs) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.cloneInContext(getContext()).inflate(R.layout.navbar, this,
				true);

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(a_Attrs,
				AppResProxy.styleable_BNavBar);

		// Indexes 0 to 3 follow the order of AppResProxy.styleable_BNavBar. A resource id of -1
		// means the attribute was not set, and that drives the visibility choices below.
		int buttonTextResLeft = a.getResourceId(0, -1);
		int buttonTextResRight = a.getResourceId(1, -1);
		int textCenterRes = a.getResourceId(2, -1);
		boolean waitAnim = a.getBoolean(3, false);

		// Be sure that we have recycled the TypedArray that we have obtained
		a.recycle();

		_buttonLeft = (BDrawableButton) findViewById(R.id.button_left);
		_buttonLeft.setOnClickListener(this);
		_buttonRight = (BDrawableButton) findViewById(R.id.button_right);
		_buttonRight.setOnClickListener(this);

		// The wait image and its animation are only wired when the attribute is true. Otherwise
		// both stay null and startAnimation and stopAnimation do nothing.
		if (waitAnim == true) {
			_waitImage = (ImageView) findViewById(R.id.wait_anim);
			_waitImage.setVisibility(View.INVISIBLE);
			_waitImage.setBackgroundResource(R.drawable.loader);
			// The background is read back after setBackgroundResource to get the frame animation
			// to drive. The cast holds only while R.drawable.loader is an animation list.
			_frameAnimation = (AnimationDrawable) _waitImage.getBackground();
		}
		// If button text set, affect the value
		if (buttonTextResRight != -1) {
			_buttonRight.setText(buttonTextResRight);
		} else {
			// INVISIBLE keeps the right button's space, while a missing left button below uses
			// GONE and gives its space up.
			_buttonRight.setVisibility(View.INVISIBLE);
		}

		if (buttonTextResLeft != -1) {
			_buttonLeft.setText(buttonTextResLeft);
		} else {
			_buttonLeft.setVisibility(View.GONE);
		}

		_textCenter = (TextView) findViewById(R.id.text_center);
		if (textCenterRes != -1) {
			_textCenter.setText(textCenterRes);
			// With no left button the title is left-aligned with a 12 pixel left padding.
			if (buttonTextResLeft == -1) {
				_textCenter.setGravity(Gravity.LEFT);
				_textCenter.setPadding(12, 0, 0, 0);
			}
		} else {
			_textCenter.setVisibility(View.INVISIBLE);
		}

		View header = findViewById(R.id.header);
		// The header bitmap is tiled in both directions through a shader, so it repeats across any
		// header size.
		ShapeDrawable shape = new ShapeDrawable(new RectShape());
		shape.getPaint().setShader(
				new BitmapShader(BitmapFactory.decodeResource(getResources(),
						R.drawable.header_bar_bckg), Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT));
		header.setBackgroundDrawable(shape);

	}

	/**
	 * Is the NavBar has a wait animation
	 * 
	 * @return True is the NavBar has a wait animation otherwise false
	 */
	public boolean hasAnimation() {
		boolean hasAnimation = false;

		// True only between startAnimation and stopAnimation, not merely because the attribute
		// enabled the animation.
		if (_waitImage != null && _waitImage.getVisibility() == View.VISIBLE) {
			hasAnimation = true;
		}

		return hasAnimation;
	}

	/**
	 * Start wait animation
	 */
	public void startAnimation() {
		if (_frameAnimation != null && _waitImage != null) {
			// The spinner takes the right button's place. stopAnimation makes the button VISIBLE
			// whatever its visibility was before.
			setButtonRightVisibility(View.GONE);
			_waitImage.setVisibility(View.VISIBLE);
			_frameAnimation.start();
		}
	}

	/**
	 * Stop wait animation
	 */
	public void stopAnimation() {
		if (_frameAnimation != null && _waitImage != null) {
			setButtonRightVisibility(View.VISIBLE);
			_frameAnimation.stop();
			_waitImage.setVisibility(View.GONE);
		}
	}

	public void setButtonRightVisibility(int a_Visibility) {
		if (_buttonRight != null) {
			_buttonRight.setVisibility(a_Visibility);
		}
	}

	public void setButtonLeftVisibility(int a_Visibility) {
		if (_buttonLeft != null) {
			_buttonLeft.setVisibility(a_Visibility);
		}
	}

	public void setButtonRightText(int a_ResId) {
		if (_buttonRight != null) {
			_buttonRight.setText(a_ResId);
		}
	}

	public void setButtonRightText(String a_Text) {
		if (_buttonRight != null) {
			_buttonRight.setText(a_Text);
		}
	}
	
	public void setButtonLeftText(String a_Text) {
		if (_buttonLeft != null) {
			_buttonLeft.setText(a_Text);
		}
	}
	
	public void setButtonLeftText(int a_ResId) {
		if (_buttonLeft != null) {
			_buttonLeft.setText(a_ResId);
		}
	}

	public void setTextCenter(String a_Text) {
		if (_textCenter != null) {
			// This also shows the title when init hid it because no title attribute was given.
			_textCenter.setVisibility(View.VISIBLE);
			_textCenter.setText(a_Text);
		}
	}
}
