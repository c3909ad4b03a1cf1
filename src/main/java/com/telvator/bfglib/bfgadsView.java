/*
 * Image-button ad view. createFromAd picks a subclass for an ad, initWithAd records the
 * controller, ad and orientation and logs that the ad was shown, and onClick reports the tap. On a
 * tap it either posts a tap-action notification or navigates to the ad's store link. Creation
 * depends on the allowed_ad_types setting and only ever yields a view for ads of type "bfg".
 */
package com.telvator.bfglib;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import java.net.URI;
import java.util.Vector;

public class bfgadsView extends ImageButton implements View.OnClickListener
{
	// private member variables
	//
	private static final String TAG = "bfgadsView";

	private bfgAdsController myAdController;
	private bfgad myAd;
	private int myAdOrientation;

	//
	// property accessor methods

	public final bfgAdsController getmyAdController() { return myAdController; }
	public final void setmyAdController(bfgAdsController pmyAdController) { myAdController = pmyAdController; }

	public final bfgad getmyAd() { return myAd; }
	public final void setmyAd(bfgad pmyAd) { myAd = pmyAd; }

	public final int getmyAdOrientation() { return myAdOrientation; }
	public final void setmyAdOrientation(int pmyAdOrientation) { myAdOrientation = pmyAdOrientation; }

	//
	// private/protected utility methods

	private static boolean stringInVector(Vector<String> theVector, String theString)
	{
		boolean retValue = false;

		// A null list or string, or no exact match, gives false; the loop stops at the first
		// match.
		if ((theVector != null) && (theString != null))
		{
			for (int i=0; i<theVector.size() && !retValue; i++)
			{
				if (theVector.get(i).compareTo(theString) == 0)
					retValue = true;
			}
		}

		return retValue;
	}

	//
	// public methods

	public bfgadsView(Context ctx)
	{
		super(ctx);
	}

	public static bfgadsView createFromAd(bfgad searchAd, bfgAdsController adController, int adOrientation)
	{
		bfgadsView retAd = null;
		Vector<String> allowedAdTypes = (Vector<String>)bfgSettings.get("allowed_ad_types", null);

		// A missing setting becomes an empty list and an empty one becomes null; both make
		// stringInVector return false, so a view is only created when the setting lists "bfg".
		if (allowedAdTypes == null)
			allowedAdTypes = new Vector<String>();
		else if (allowedAdTypes.size() == 0)
			allowedAdTypes = null;

		// Only a "bfg" ad gets a view; no ad (nothing to choose) or any other type returns null.
		if (searchAd != null && searchAd.getadtype().compareTo("bfg") == 0)
		{
			if (stringInVector(allowedAdTypes,searchAd.getadtype()))
			{
				retAd = new bfgadsViewBFG(adController.getadParent());
				retAd.initWithAd(searchAd, adController, adOrientation);
			}
		}

		return retAd;
	}

	public void initWithAd(bfgad ad, bfgAdsController adController, int adOrientation)
	{
		myAdController = adController;
		// Orientation 0 means none was given, so the current device orientation is used.
		if (adOrientation == 0)
			myAdOrientation = bfgUtils.getDeviceOrientation();
		else
			myAdOrientation = adOrientation;

		myAd = ad;

		// 30: list of shown ads, 31: shown ad count
		bfgReporting.sharedInstance().logDataAppendUnique(30, ad.getbundleIdentifier());
		bfgReporting.sharedInstance().logDataIncrement(31);
	}

	/**
	 * The base view has nothing to load, so it always reports loaded.
	 */
	public boolean isLoaded()
	{
		return true;
	}

	private void adjustAdForView()
	{
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		adjustAdForView();
	}

	@Override public void onClick(View v)
	{
		// A tap on an ad without a store link does nothing.
		URI urlToOpen = null;

		// handle click
		if (myAd.getappstoreUrl() != null)
		{
			bfgReporting.sharedInstance().logEvent("adBanner_tapped");
			// 32: list of tapped ads
			bfgReporting.sharedInstance().logDataAppend(32, myAd.getbundleIdentifier());

			bfgManager.sharedInstance().setSessionEndEvent("ad");

			try
			{
				urlToOpen = new URI(myAd.getappstoreUrl());
			}
			catch (Exception ex)
			{
				// A link that cannot be parsed leaves urlToOpen null, so the raw string still goes
				// to navigateToURL below.
				urlToOpen =  null;
			}

			// An "action" scheme is handled inside the app: "action:openStore" posts the
			// notification with "openStore". Any other scheme, or none, is opened as a URL.
			if ((urlToOpen != null) && (urlToOpen.getScheme() != null) && ((urlToOpen).getScheme().compareTo("action") == 0))
			{
				NSNotification notification = NSNotification.notificationWithName("BFGADS_NOTIFICATION_TAPACTION", urlToOpen.getSchemeSpecificPart());
				NSNotificationCenter.defaultCenter().postNotification(notification,0L);
			}
			else
				bfgManager.sharedInstance().navigateToURL(myAd.getappstoreUrl(), false);
		}
	}

}
