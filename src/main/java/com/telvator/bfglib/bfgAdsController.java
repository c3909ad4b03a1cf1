/*
 * Rotates ads over the parent activity with a state machine stepped once a second, after a
 * 5-second delay. Each timer tick posts checkRunnable through bfgManager, so timerCheckNextState,
 * skip and the animation callbacks all change the same state and view fields. One cycle runs
 * STARTED, then WAITINGFORTIMEOUT, then STARTDISPLAY, which shows an ad and may animate it in.
 * From there it goes to WAITING for the display length, then animates out, and returns to
 * WAITINGFORTIMEOUT. initWithActivity must run before start. Pause and resume notifications stop
 * and restart the timer, but only for the class of the current parent activity.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class bfgAdsController
{
    private static final String TAG = "bfgAdsController";

    public static final int BFGADS_STATE_NONE = 0;
    public static final int BFGADS_STATE_ANIMATING = 1;
    public static final int BFGADS_STATE_ACTIVE = 2;

    public static final int BFGADS_CONTROLLER_STATE_UNINITIALIZED = 0;
    public static final int BFGADS_CONTROLLER_STATE_STARTED = 1;
    public static final int BFGADS_CONTROLLER_STATE_WAITING = 2;
    public static final int BFGADS_CONTROLLER_STATE_DISPLAYING = 3;
    public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION = 4;
    public static final int BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT = 5;
    public static final int BFGADS_CONTROLLER_STATE_STARTANIMATION = 6;
    public static final int BFGADS_CONTROLLER_STATE_STARTDISPLAY = 7;
    public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION_OFF = 9;
    public static final int BFGADS_CONTROLLER_STATE_START_APPLE_AD = 10;

    private static final int kTimerInitialDelay = 5000;
    private static final int kTimerPeriodLength = 1000;

    private Activity adParent;
    private bfgadPackage adPackage;
    private bfgadsView currentAdView;
    private bfgadsAnimation currentAdAnimation;
    private bfgad currentAd;
    private int origin;
    private int orientation;
    /**
     * Holds one of the BFGADS_CONTROLLER_STATE values.
     */
    private int myState;
    /**
     * Wall-clock milliseconds at which the current wait began. Both timeouts are measured from it.
     */
    private long stateStartTime;
    private Vector<String> allowedTypes;
    private Timer fireTimer;
    private TimerTask timerTask;
    /**
     * -1 means not paused. Each further matching pause adds one.
     */
    private int pauseResumeCounter;
    private boolean adsVisible;

    private Runnable checkRunnable;

    /**
     * A full-screen overlay that holds the ad views. It is added to the activity on the first
     * display.
     */
    private RelativeLayout adContainer;

    public Activity getadParent()
    {
        return adParent;
    }

    public bfgadPackage getadPackage()
    {
        return adPackage;
    }

    public void setadPackage(bfgadPackage aPackage)
    {
        adPackage = aPackage;
    }

    public int getorientation()
    {
        return orientation;
    }

    public void setorientation(int ori)
    {
        orientation = ori;
    }

    public bfgadsAnimation getcurrentAdAnimation()
    {
        return currentAdAnimation;
    }

    public void setcurrentAdAnimation(bfgadsAnimation aAnimation)
    {
        currentAdAnimation = aAnimation;
    }

    public Vector<String> getallowedTypes()
    {
        return allowedTypes;
    }

    public void setallowedTypes(Vector<String> aTypes)
    {
        allowedTypes = aTypes;
    }

    public int getorigin()
    {
        return origin;
    }

    public void setorigin(int orig)
    {
        origin = orig;
    }

    public Timer getfireTimer()
    {
        return fireTimer;
    }

    public void setfireTimer(Timer aTimer)
    {
        fireTimer = aTimer;
    }

    /**
     * When ads_deactivated is true, none of the fields below are set.
     */
    public void initWithActivity(Activity parent, int aOrientation, int aOrigin)
    {
        bfgSettings.loadDefaultFile("bfg_default_settings.json");
        
        boolean adsDeactivated = bfgSettings.getBoolean("ads_deactivated", false);
        if (adsDeactivated)
            return;

        adParent = parent;
        adContainer = new RelativeLayout(adParent);

        origin = aOrigin;
        orientation = aOrientation;

        allowedTypes = (Vector<String>) bfgSettings.get("allowed_ad_types");

        pauseResumeCounter = -1;

        adPackage = new bfgadPackage();
        
        checkRunnable = new Runnable() {
			@Override
			public void run() {
				timerCheckNextState();
			}
        };
        
        adsVisible = true;
    }

    /**
     * Does nothing while a timer exists, so repeated calls do not stack timers or observers.
     */
    public void start()
    {
        if (fireTimer == null)
        {
            myState = BFGADS_CONTROLLER_STATE_STARTED;

            // the timer thread hands each tick over to the manager's thread
            timerTask = new TimerTask() {
            	@Override
            	public void run() {
            		bfgManager.post(bfgAdsController.this.checkRunnable);
            	}
            };
            fireTimer = new Timer("bfgAdsControllerTimer");
            fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);

            // Observers are bound by method name, so renaming resignNotification or
            // resumeNotification breaks pause and resume.
            NSNotificationCenter.defaultCenter().addObserver(this, "resignNotification", "bfg_app_pause", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
    }
    
    /**
     * The notification's object must be a Class. pause compares it with the parent activity's
     * class.
     */
    public void resignNotification(NSNotification notification) {
    	pause((Class<?>)notification.getObject());
    }
    
    public void resumeNotification(NSNotification notification) {
    	resume((Class<?>)notification.getObject());
    }

    public void stop()
    {
    	NSNotificationCenter.defaultCenter().removeObserver(this);
    	
        killTimer();

        if (currentAdAnimation != null)
        {
            currentAdAnimation.destroy();
            currentAdAnimation = null;
        }

        if (currentAdView != null)
        {
            ((ViewManager)currentAdView.getParent()).removeView(currentAdView);
            currentAdView = null;
            currentAd = null;
        }
    }

    /**
     * The first matching pause stops the timer and moves the counter from -1 to 0. Nested pauses
     * only count up. For example, pause, pause gives 1, and resume then brings it to 0.
     */
    public void pause(Class<?> callingObj)
    {
    	Activity vc = bfgManager.getParentViewController();

    	boolean found = vc != null && (vc.getClass() == callingObj);

        if (found)
        {
            if (pauseResumeCounter == -1)
            {
                // first pause
                killTimer();
            }

            pauseResumeCounter++;
        }
    }

    public void resume(Class<?> callingObj)
    {
    	Activity vc = bfgManager.getParentViewController();

    	boolean found = vc != null && (vc.getClass() == callingObj);

        if (found)
        {
            // Only the resume that balances the first pause restarts the timer. skip then drops
            // any half-shown ad and restarts the cycle.
            if (pauseResumeCounter == 0)
            {
                // no other classes are paused
                if (fireTimer == null)
                {
                	timerTask = new TimerTask() {
                		@Override
                		public void run() {
                			bfgManager.post(bfgAdsController.this.checkRunnable);
                		}
                	};
                    fireTimer = new Timer("bfgAdsControllerTimer");
                    fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);
                }

                skip();
            }

            if (pauseResumeCounter > -1)
                pauseResumeCounter--;
        }
    }

    /**
     * skip runs first so that the ad on screen is removed. Clearing the flag then makes
     * STARTDISPLAY keep waiting.
     */
    public void hideAds()
    {
        this.skip();
        
        adsVisible = false;
    }
    
    public void showAds()
    {
        adsVisible = true;
    }

    /**
     * Does nothing without a timer. Otherwise it tears down the current animation and view and
     * returns to STARTED, so the next tick begins a fresh wait.
     */
    public void skip()
    {
        if (fireTimer != null)
        {
            // remove active ad
            if (currentAdAnimation != null)
            {
                currentAdAnimation.destroy();
                currentAdAnimation = null;
            }
            
            if (currentAdView != null)
            {
                ((ViewManager)currentAdView.getParent()).removeView(currentAdView);
                currentAdView = null;
                currentAd = null;
            }
    
            stateStartTime = System.currentTimeMillis();
            myState = BFGADS_CONTROLLER_STATE_STARTED;
        }
    }

    private void timerCheckNextState()
    {
        // Once killTimer has cleared fireTimer, ticks already posted are ignored.
        if (fireTimer != null)
            // use a switch statement to calculate the next state
            switch (myState)
            {
            case BFGADS_CONTROLLER_STATE_UNINITIALIZED:
                break;

            case BFGADS_CONTROLLER_STATE_STARTED:
                // start initial timer
                stateStartTime = System.currentTimeMillis() - adPackage.gettimeBetweenAds() * 1000;

                // set the state to waiting on the timeout
                myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                break;

            case BFGADS_CONTROLLER_STATE_WAITING:
            {
                // check to see if the ad timed out
                long now = System.currentTimeMillis();
                // displayLength is in seconds. With 10, the ad stays until a tick at least 10000
                // ms after it settled.
                if ((now - stateStartTime) >= (adPackage.getdisplayLength() * 1000))
                {
                    // grab the animation name
                    String animName = getAnimationName("off");
                    // Null means the ad has an animations map without an "off" entry. The ad is
                    // then removed with no animation.
                    if (animName == null)
                    {
                        // remove the ad view
                        if (currentAdView != null)
                        {
                            ((ViewManager)currentAdView.getParent()).removeView(currentAdView);
                            currentAdView = null;
                            currentAd = null;
                        }
                        stateStartTime = System.currentTimeMillis();
                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                    }
                    else
                    {
                        // load the animation
                        currentAdAnimation = loadAnimationByName(animName);
                        
                        // start off screen animation
                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;
                        currentAdAnimation.startAnimation(this, "stopAnimationCallback", "off", origin);
                    }
                }
                break;
            }
            // The WAITINGFORANIMATION and WAITINGFORANIMATION_OFF ticks do nothing. Only the
            // animation callbacks move the state on.
            case BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION:
                break;

            case BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION_OFF:
                break;

            case BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT:
            {
                // check to see if we have waited long enough
                long now = System.currentTimeMillis();
                if ((now - stateStartTime) >= (adPackage.gettimeBetweenAds() * 1000))
                {
                    // move to the display fsm
                    myState = BFGADS_CONTROLLER_STATE_STARTDISPLAY;
                }
                break;
            }
            case BFGADS_CONTROLLER_STATE_STARTDISPLAY:
            {
            	// While ads are hidden, no ad is chosen and the full interval is waited again.
            	if(!adsVisible)
            	{
                    // wait again
                    stateStartTime =  System.currentTimeMillis();
                    myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                    break;
            	}
            	
                // choose ad
                currentAd = adPackage.chooseAd();
            	
                // create a new ad view with the chosen ad, set the location and
                // start a timer
                {
                    bfgadsView localAdView = bfgadsView.createFromAd(currentAd, this, orientation);
                    // A view that is null or not loaded falls through to the retry branch below.
                    if(localAdView != null && localAdView.isLoaded())
                    {
                        currentAdView = localAdView;
                   
                        if (!adsVisible)
                            currentAdView.setVisibility(View.INVISIBLE);
                        
	                	// The overlay is attached only once. Later ads are added into the existing
	                	// container.
	                	if (adContainer.getParent() == null)
	                	{
	                		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	               	        adParent.addContentView(adContainer, adLayoutParams);
	                	}
	                
	                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                	// origin 1 pins the ad to the top. Any other value pins it to the bottom.
	                	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	                	// origin 1 is the top of the screen
	                	if (origin == 1)
	                		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	                	else
	                		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	                	localAdView.setLayoutParams(params);
	                	adContainer.addView(localAdView);
					
	                	String animName;
	                	if (adsVisible)
	                		animName = getAnimationName("on");
	                	else
	                		animName = null;
	                	                    
	                	if (animName == null)
	                	{
	                		stateStartTime = System.currentTimeMillis();
	                		myState = BFGADS_CONTROLLER_STATE_WAITING;
	                	}
	                	else
	                	{
	                		// load the animation
	                		currentAdAnimation = loadAnimationByName(animName);
	                    
	                		// start on screen animation
	                		myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;
	                		currentAdAnimation.startAnimation(this, "startAnimationCallback", "on", origin);
	                	}
                	}
                	else
                	{
                		// go back to waiting on the timer
                		stateStartTime = System.currentTimeMillis() - adPackage.gettimeBetweenAds() * 1000;
                		myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                		break;
                	}

                }

                break;
            }
            
            default:
                break;
            }

    }

    /**
     * Called by name through the string given to startAnimation for "on". It starts the display
     * timeout.
     */
    public void startAnimationCallback(bfgadsAnimation sender)
    {
        currentAdAnimation = null;

        stateStartTime = System.currentTimeMillis();
        myState = BFGADS_CONTROLLER_STATE_WAITING;
    }

    /**
     * Called by name for "off". It removes the view and restarts the wait between ads.
     */
    public void stopAnimationCallback(bfgadsAnimation sender)
    {
        currentAdAnimation = null;

        // remove the ad view
        if (currentAdView != null)
        {
            ((ViewManager)currentAdView.getParent()).removeView(currentAdView);
            currentAdView = null;
            currentAd = null;
        }

        stateStartTime = System.currentTimeMillis();
        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
    }

    /**
     * With no current ad, or an ad without an animations map, the answer is "alpha". An ad with a
     * map returns its entry for the mode, and null if there is none.
     */
    public String getAnimationName(String animationMode)
    {
        // 1st check the animation of the ad
        if ((currentAd != null) && (currentAd.getanimations() != null))
        {
            return (String) currentAd.getanimations().get(animationMode);
        }

        return "alpha";
    }

    /**
     * Names other than "slide" and "alpha" give an animation that does nothing. currentAdView and
     * currentAd must already be set, because the animation is bound to them here.
     */
    public bfgadsAnimation loadAnimationByName(String animName)
    {
        bfgadsAnimation animation;
        
        if(animName.compareTo("slide") == 0)
            animation = new animationSlide();
        else if(animName.compareTo("alpha") == 0)
            animation = new animationAlpha();
        else
            animation = new animationNone();

        animation.initWithView(currentAdView, currentAd);

        return animation;
    }

    /**
     * Clearing fireTimer is what makes skip and timerCheckNextState do nothing, and what lets
     * start and resume build a new timer.
     */
    private void killTimer()
    {
        if (fireTimer != null)
        {
            // release any existing timers
            fireTimer.cancel();
            fireTimer.purge();

            fireTimer = null;
            timerTask = null;
        }
    }

    /**
     * stop removes the observers, timer, animation and ad view. After that the overlay is detached
     * from its parent and the activity reference is dropped.
     */
    public void destroy()
    {
        stop();
        
        if (allowedTypes != null)
            allowedTypes = null;
        
        if (adParent != null)
        {
        	if (adContainer.getParent() != null) {
        		((ViewGroup)adContainer.getParent()).removeView(adContainer);
        	}
            adParent = null;
        }
    }
}
