/*
 * Draws a background from edge bitmaps and a fill colour, choosing the layout by which bitmaps the
 * constructor set. A left and right pair frames a centre bitmap repeated between them. A top and
 * bottom pair frames a coloured band, or in single mode both are repeated across the width. A lone
 * top or bottom bitmap is repeated along its edge with the colour filling the rest, and otherwise
 * the centre bitmap is repeated across the width.
 */
package com.dalvato.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BImageDrawable extends Drawable
{
	private Bitmap _topBitmap;

	private Bitmap _bottomtBitmap;

	private Bitmap _leftBitmap;

	private Bitmap _rightBitmap;

	private Bitmap _centerBitmap;

	/**
	 * Set only by the four-argument constructor; selects repeated top and bottom edges with no
	 * colour band.
	 */
	private boolean _single;

	/**
	 * Fill for the band or the remaining area; the single, left-right and centre layouts do not
	 * use it.
	 */
	private int _color;

	public BImageDrawable(Bitmap a_LeftBitmap, Bitmap a_RightBitmap, Bitmap a_CenterBitmap)
	{
		_leftBitmap = a_LeftBitmap;
		_rightBitmap = a_RightBitmap;
		_centerBitmap = a_CenterBitmap;
	}

	public BImageDrawable(Bitmap a_TopBitmap, Bitmap a_BottomBitmap, int a_Color)
	{
		_topBitmap = a_TopBitmap;
		_bottomtBitmap = a_BottomBitmap;
		_color = a_Color;
	}

	public BImageDrawable(Bitmap a_BottomBitmap, int a_Color)
	{
		_bottomtBitmap = a_BottomBitmap;
		_color = a_Color;
	}

	public BImageDrawable(Bitmap a_TopBitmap, int a_Color, boolean a_Top)
	{
		_topBitmap = a_TopBitmap;
		_color = a_Color;
	}

	public BImageDrawable(Bitmap a_TopBitmap, Bitmap a_BottomBitmap, int a_Color, boolean a_Single)
	{
		_topBitmap = a_TopBitmap;
		_bottomtBitmap = a_BottomBitmap;
		_color = a_Color;
		_single = a_Single;
	}

	public BImageDrawable(Bitmap a_Bitmap)
	{
		_centerBitmap = a_Bitmap;
	}

	@Override
	public void draw(Canvas a_Canvas)
	{
		int _x, _y;

		Rect _bounds = getBounds();

		// Checks run in this order, so single mode wins over every other layout whenever both top
		// and bottom are set.
		if (_single && _topBitmap != null && _bottomtBitmap != null)
		{
			Paint _paint = new Paint();

			_y = _bounds.height() - _bottomtBitmap.getHeight();

			// Each copy is placed one pixel to the right of the last, so a one-pixel-wide slice
			// becomes a continuous edge, while wider bitmaps overlap.
			for (_x = 0; _x < _bounds.width(); _x++)
			{
				a_Canvas.drawBitmap(_topBitmap, _x, 0f, _paint);
				a_Canvas.drawBitmap(_bottomtBitmap, _x, _y, _paint);
			}

		}
		else
		{
			if (_topBitmap != null && _bottomtBitmap != null)
			{
				Paint _paint = new Paint();

				a_Canvas.drawBitmap(_topBitmap, 0f, 0f, _paint);
				a_Canvas.drawBitmap(_bottomtBitmap, 0f, _bounds.height()
													- _bottomtBitmap.getHeight(), _paint);

				_paint.setColor(_color);

				// Band between the two edge bitmaps: a height of 48 with a 10-pixel top and an
				// 8-pixel bottom gives a 30-pixel band from y 10 to 40, as wide as the top bitmap.
				int _centerHeight = _bounds.height() - _topBitmap.getHeight()
									- _bottomtBitmap.getHeight();

				a_Canvas.drawRect(	0,
									_topBitmap.getHeight(),
									_topBitmap.getWidth(),
									_topBitmap.getHeight() + _centerHeight,
									_paint);
			}
			else
			{
				if (_rightBitmap != null && _leftBitmap != null)
				{
					Paint _paint = new Paint();
					// Space left between the end caps: a width of 100 with a 10-pixel left and a
					// 12-pixel right gives 78, so centre copies go at x 10 through 87.
					int _centerWidth = _bounds.width() - _rightBitmap.getWidth()
										- _leftBitmap.getWidth();

					a_Canvas.drawBitmap(_leftBitmap, 0f, 0f, _paint);
					a_Canvas.drawBitmap(_rightBitmap, _bounds.width() - _rightBitmap.getWidth(), 0f, _paint);

					for (_x = 0; _x < _centerWidth; _x++)
					{
						a_Canvas.drawBitmap(_centerBitmap, _x + _leftBitmap.getWidth(), 0f, _paint);

					}
				}
				else
				{
					if (_bottomtBitmap != null)
					{
						Paint _paint = new Paint();

						int _width = _bounds.width();
						// The colour fills everything above the repeated bottom strip.
						int _height = _bounds.height() - _bottomtBitmap.getHeight();

						for (_x = 0; _x < _width; _x++)
						{
							a_Canvas.drawBitmap(_bottomtBitmap, _x, _height, _paint);
						}

						_paint.setColor(_color);

						a_Canvas.drawRect(0, 0, _width, _height, _paint);
					}
					else
					{
						if (_topBitmap != null)
						{
							Paint _paint = new Paint();

							int _width = _bounds.width();
							int _height = _bounds.height() - _topBitmap.getHeight();

							for (_x = 0; _x < _width; _x++)
							{
								a_Canvas.drawBitmap(_topBitmap, _x, 0, _paint);

							}

							_paint.setColor(_color);

							a_Canvas.drawRect(0, _topBitmap.getHeight(), _width, _topBitmap.getHeight() + _height, _paint);
						}
						else
						{
							// Used when no edge layout matched; the centre bitmap is repeated
							// along the top from x 0 to the full width.
							Paint _paint = new Paint();

							int _width = _bounds.width();
							for (_x = 0; _x < _width; _x++)
							{
								a_Canvas.drawBitmap(_centerBitmap, _x, 0, _paint);

							}
						}
					}
				}
			}
		}

	}

	@Override
	public int getOpacity()
	{
		// Reports 0, which is PixelFormat.UNKNOWN, rather than declaring the drawable opaque or
		// translucent.
		return 0;
	}

	/**
	 * Alpha and colour filters have no effect, since each draw branch uses a fresh Paint.
	 */
	@Override
	public void setAlpha(int a_Alpha)
	{

	}

	@Override
	public void setColorFilter(ColorFilter a_Cf)
	{

	}

}
