/*
 * Gives a RelativeLayout a fixed two-colour gradient background, first colour at the top, set once
 * when the view is built.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout painted with a vertical gradient; the background shown where a background
 * image is missing.
 */
public class GradientRelativeLayout extends RelativeLayout
{
	public GradientRelativeLayout(Context context)
	{
		super(context);
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0xff3d6fa8, 0xff0c2340 }));
	}
}
