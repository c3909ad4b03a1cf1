/*
 * Fades the ad view in over one second when the mode is "on", and out otherwise. When the fade
 * ends, it resets the animation, detaches it from the view and queues the base class's completion
 * callback.
 */
package com.telvator.bfglib;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class animationAlpha extends bfgadsAnimation implements Animation.AnimationListener
{
    private AlphaAnimation mAnim;

    @Override
    public void startAnimation(Object callbackObj, String callback, String animateType,
            int origin)
    {
        super.startAnimation(callbackObj, callback, animateType, origin);

        // Any mode other than "on" fades out.
        if (myMode.compareTo("on") == 0)
            mAnim = new AlphaAnimation(0.0f, 1.0f);
        else
            mAnim = new AlphaAnimation(1.0f, 0.0f);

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
        // Resetting and then clearing the view's animation keeps the finished animation from
        // staying attached to the view. The callback is queued only while a view exists.
        if (mAnim != null)
            mAnim.reset();

        if (myAdView != null)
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
