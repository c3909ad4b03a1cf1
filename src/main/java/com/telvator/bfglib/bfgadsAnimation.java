/*
 * Base animation for an ad view, which subclasses extend to play the real animation. initWithView
 * stores the view and ad and builds a runnable, startAnimation records the caller, a finish-method
 * name and a mode, and subclasses call queueAnimCallback when they are done. The finish method is
 * looked up by reflection as a public method taking one bfgadsAnimation, and the posted runnable
 * invokes it with this animation. initWithView must run before queueAnimCallback, since the
 * runnable is only built there.
 */
package com.telvator.bfglib;

import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public class bfgadsAnimation
{
	// private member variables
	//
	public static final String BFGADS_ANIMATION_MODE_ON = "on";
	public static final String BFGADS_ANIMATION_MODE_OFF = "off";

	private static final String TAG = "bfgadsAnimation";

	private Object callbackObject;
	private String finishedSelector;
	protected bfgadsView myAdView;
	private bfgad myAd;
	protected String myMode;

	private Runnable callbackRunnable;
	private Method callbackMethod;

	//
	// property accessor methods

	public Object getcallbackObject() { return callbackObject; }
	public void setcallbackObject(Object pcallbackObject) { callbackObject = pcallbackObject; }

	public bfgadsView getmyAdView() { return myAdView; }
	public void setmyAdView(bfgadsView pmyAdView) { myAdView = pmyAdView; }

	public bfgad getmyAd() { return myAd; }
	public void setmyAd(bfgad pmyAd) { myAd = pmyAd; }

	//
	// public methods

	public void initWithAd(bfgad ad, bfgAdsController adController, int adOrientation)
	{
		// does nothing in the base class
	}

	public void initWithView(bfgadsView view, bfgad ad)
	{
		myAdView = view;
		myAd = ad;
		callbackRunnable = new Runnable()
		{
			public void run()
			{
				invokeAnimCallback();
			}
		};
	}

	public void startAnimation(Object callback, String aSelector, String animMode, int origin)
	{
		callbackObject = callback;
		finishedSelector = aSelector;
		myMode = animMode;
		if (finishedSelector != null)
		{
			Class []callbackMethodParams = {bfgadsAnimation.class};

			callbackMethod = null;
			try
			{
				// If the method is missing, or the callback object is null, the exception is
				// caught and callbackMethod stays null, so no finish call happens.
				callbackMethod = callbackObject.getClass().getMethod(finishedSelector, callbackMethodParams);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void stopAnimation()
	{
		// does nothing in the base class
	}

	public void destroy()
	{
		stopAnimation();
		callbackObject = null;
		myAdView = null;
		myAd = null;
	}

	//
	// private utility methods

	private void invokeAnimCallback()
	{
		try
		{
			if(callbackMethod != null) 
				callbackMethod.invoke(callbackObject, this);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "finished callback " + finishedSelector + " failed", ex);
		}
	}

	//
	// protected methods

	protected void queueAnimCallback()
	{
		// Mode "off" hides the view before the finish call is posted; "on" or any other value
		// leaves visibility unchanged.
		if (myMode.compareTo(BFGADS_ANIMATION_MODE_OFF) == 0)
			myAdView.setVisibility(View.INVISIBLE);

		bfgManager.post(callbackRunnable);
	}
}
