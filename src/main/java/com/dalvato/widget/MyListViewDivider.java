/*
 * Divider drawable that draws one horizontal line in the given color along the bottom of its
 * bounds, from x = 84 to x = 308, and reports an intrinsic height of 1.
 */
package com.dalvato.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MyListViewDivider extends Drawable {
	private int mColor;

	public MyListViewDivider(int a_Color) {
		mColor = a_Color;
	}

	@Override
	public void draw(Canvas a_Canvas) {
        Rect bounds = getBounds();

        // A fresh Paint is made on each draw; only its color is changed from the defaults.
        Paint paint = new Paint();
        paint.setColor(mColor);

        a_Canvas.drawLine(84, bounds.bottom, 308, bounds.bottom, paint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int a_Alpha) {
	
	}

	@Override
	public void setColorFilter(ColorFilter a_Cf) {
	
	}

	@Override
	public int getIntrinsicHeight() {
		return 1;
	}

}
