/*
 * Refits the text on every layout pass: it measures the wrapped text at falling sizes until its
 * height fits the content box, then applies the chosen size in pixels.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the maximum size toward the minimum (both in px), until
 * it fits the height it is laid out with. Its own paint is kept, so a shader set on it stays.
 */
public class AutoResizingTextView extends TextView
{
	/**
	 * In px, starting at 0. The result is never smaller than this, though the loop never measures
	 * at this size itself.
	 */
	private float mMinTextSize;
	private float mMaxTextSize;

	public AutoResizingTextView(Context context)
	{
		super(context);
	}

	public void setMinTextSize(float minTextSize)
	{
		mMinTextSize = minTextSize;
		requestLayout();
	}

	public void setMaxTextSize(float maxTextSize)
	{
		mMaxTextSize = maxTextSize;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		if (mMaxTextSize <= 0 || width <= 0 || height <= 0 || text.length() == 0)
			return;

		// Measured with a copy, so that the view's paint changes only in its size.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		// Steps down 1 px at a time. With max 20.5 and min 12 it tries 20.5, 19.5 … 12.5; if none
		// fits it stops at 11.5, which the clamp below raises to 12.
		while (size > mMinTextSize)
		{
			paint.setTextSize(size);
			StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding()).build();
			if (layout.getHeight() <= height)
				break;
			size -= 1;
		}
		size = Math.max(size, mMinTextSize);
		// Only a changed size is set, because setting one requests another layout, which runs this
		// method again.
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
