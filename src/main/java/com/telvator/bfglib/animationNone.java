/*
 * Finishes at once: the base class records the callback and mode, and the callback is queued
 * without the view being touched.
 */
package com.telvator.bfglib;

public class animationNone extends bfgadsAnimation
{
	@Override
	public void startAnimation(Object callbackObj, String callback, String animateType, int origin)
	{
		super.startAnimation(callbackObj, callback, animateType, origin);
		
		queueAnimCallback();
	}

	@Override 
	public void stopAnimation()
	{
	}
}
