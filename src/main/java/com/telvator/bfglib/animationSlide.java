/*
 * Slides the ad view vertically for one second, in from the screen edge given by origin for "on"
 * and out past that edge otherwise. When the slide ends, it resets the animation, detaches it from
 * the view and queues the base class's completion callback.
 */
package com.telvator.bfglib;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class animationSlide extends bfgadsAnimation implements Animation.AnimationListener
{
	private TranslateAnimation mAnim;
	
	@Override
	public void startAnimation(Object callbackObj, String callback, String animateType, int origin)
	{
		super.startAnimation(callbackObj, callback, animateType, origin);
		
		float startY, endY;
		
		// "on" slides from the drawable's minimum height, above the top or below the bottom, to
		// the resting position.
		if(myMode.compareTo("on") == 0)
		{
			if(origin == 1)
			{
				// Sliding in starts from the drawable's minimum height, so the resting position is
				// reached at 0. Sliding out uses the view's measured height instead.
				startY = -myAdView.getDrawable().getMinimumHeight();
				endY = 0;
			}
			else 
			{
				startY = myAdView.getDrawable().getMinimumHeight();
				endY = 0;
			}
		}
		else
		{
			// origin 1 is the top of the screen
			if(origin == 1)
			{
				// Going 2 pixels past the view's height carries the view fully past the edge. For
				// a 50-pixel view at the top, endY is -52.
				endY = -myAdView.getHeight() - 2;
				startY = 0;
			}
			else 
			{
				endY = myAdView.getHeight() + 2;
				startY = 0;
			}
		}
		
		mAnim = new TranslateAnimation(0.0f, 0.0f, startY, endY);
		mAnim.setDuration(1000);
		mAnim.setAnimationListener(this);
		mAnim.setRepeatCount(0);

		myAdView.startAnimation(mAnim);
	}
	
	@Override 
	public void stopAnimation()
	{
		if (mAnim != null)
			mAnim.cancel();
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Same end handling as the fade: reset, detach from the view, then queue the callback only
		// if the view still exists.
		if (mAnim != null)
			mAnim.reset();
		
		if(myAdView != null)
		{
			myAdView.setAnimation(null);
			queueAnimCallback();
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
	
	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
