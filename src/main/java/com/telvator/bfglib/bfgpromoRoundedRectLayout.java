/*
 * Relative layout that paints its own rounded-rectangle background, optionally with a drop shadow
 * and a different colour while pressed. The constructors record the colours, radius and shadow
 * flag. A non-zero down colour makes the layout clickable and focusable so it gets a pressed
 * state, and drawableStateChanged then invalidates so onDraw repaints with the matching colour.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.RelativeLayout;

/* default */ class bfgpromoRoundedRectLayout extends RelativeLayout
{

	private Paint mPaint;

	private float mBlurRadius = 4.0f;
	private float mBlurDeltaX = 2.0f;
	private float mBlurDeltaY = 2.0f;
	private int mBlurColor = 0x7f000000;
	private float mCornerRadius = 15;
	private boolean mHasDropShadow;

	private int mUpColor = 0;
	private int mDownColor = 0;

	/* default */ bfgpromoRoundedRectLayout(Context context, int color, int downColor, boolean hasDropShadow, float radius)
	{
		super(context);
		// Layouts skip onDraw by default; without this the shape is never painted.
		setWillNotDraw(false);

		if (downColor != 0)
		{
			setClickable(true);
			setEnabled(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		mCornerRadius = radius;

		mUpColor = color;
		mDownColor = downColor;
		mHasDropShadow = hasDropShadow;
	}

	/* default */ bfgpromoRoundedRectLayout(Context context, int color, float radius)
	{
		this(context, color, 0, false, radius);
		mCornerRadius = radius;
	}

	/* default */ bfgpromoRoundedRectLayout(Context context, int color)
	{
		this(context, color, 0, false, 0);
	}

	public void setColor(int color)
	{
		mUpColor = color;
	}

	public void setDropShadowParams(int color, float radius, float deltaX, float deltaY)
	{
		mBlurColor = color;
		mBlurRadius = radius;
		mBlurDeltaX = deltaX;
		mBlurDeltaY = deltaY;
		mHasDropShadow = true;
	}

	public void setCornerRadius(float radius)
	{
		mCornerRadius = radius;
	}

	@Override protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		canvas.save();
		int shapeWidth = getWidth();
		int shapeHeight = getHeight();

		// The paint is built once and reused; its colour is set again on every draw below.
		if (mPaint == null)
		{
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mPaint.setStrokeWidth(0);
			mPaint.setColor(mUpColor);
		}

		int padLeft = 0;
		int padTop = 0;
		int padRight = 3;
		int padBottom = 8;

		if (mHasDropShadow)
		{
			// Shrinks the shape so it and its shadow fit in the view: a 200 by 100 view with
			// radius 4 and offsets 2 gives 189 by 85.
			shapeWidth = (int)(shapeWidth - mBlurRadius * 2 - Math.max(0, Math.abs(mBlurDeltaX) - mBlurRadius) - (padLeft + padRight));
			shapeHeight = (int)(shapeHeight - mBlurRadius * 2 - Math.max(0, Math.abs(mBlurDeltaY) - mBlurRadius) - (padTop + padBottom - 1));

			mPaint.setShadowLayer(mBlurRadius, mBlurDeltaX, mBlurDeltaY, mBlurColor);
		}

		// the color of our shape
		if ((mDownColor != 0) && (isPressed() == true))
			mPaint.setColor(mDownColor);
		else
			mPaint.setColor(mUpColor);

		float cr = mCornerRadius;
		RoundRectShape rr = new RoundRectShape(new float[]{cr, cr, cr, cr, cr, cr, cr, cr}, null, null);
		rr.resize(shapeWidth, shapeHeight);

		if (mHasDropShadow)
		{
			// With the same numbers, the shape starts at x 5 and y 1.
			float translateX = Math.max(0, mBlurRadius - mBlurDeltaX) + (padLeft + padRight);
			float translateY = Math.max(0, mBlurRadius - mBlurDeltaY) + (padTop - 1);
			canvas.translate(translateX, translateY);
		}

		rr.draw(canvas, mPaint);
		// Restoring undoes the translation, so the children are drawn at their normal positions.
		canvas.restore();
	}
}
