/*
 * Ad view for "bfg" ads: after the base setup, it shows the ad's image with no background or
 * padding and handles its own clicks.
 */
package com.telvator.bfglib;

import android.content.Context;

public class bfgadsViewBFG extends bfgadsView
{
	public bfgadsViewBFG(Context ctx)
	{
		super(ctx);
	}

	@Override public void initWithAd(bfgad ad, bfgAdsController adController, int adOrientation)
	{
		super.initWithAd(ad, adController, adOrientation);

		if (getmyAd() != null)
		{
			setImageBitmap(getmyAd().loadImage());
			setBackgroundResource(0);
			setPadding(0, 0, 0, 0);
			setOnClickListener(this);
		}
	}
}
