package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Singleton that tracks activities, sessions, dashboard display, ads and downloads. Activities
 * report their start, creation, finish, pause and resume, which keeps a class stack and an
 * instance stack in step.
 */
public class bfgManager implements bfgURLConnectionListener
{
    private static final String TAG = "bfgManager";
    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    
    public static final int BFGDASH_UI_TYPE_NONE = 0;
    public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
    public static final int BFGDASH_UI_TYPE_DASHWIN = 2;
    public static final int BFGDASH_UI_TYPE_MOREGAMES = 3;
    
    public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
    public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
    public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
    public static final String BFGDASH_UI_TYPE_MOREGAMES_STRING = "mg";
    public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";

    private static final boolean SHOW_ACTIVITY_TRACKING = false;
    
    private static Context z_testContext = null;
    
    // single instance of bfgManager
    private static bfgManager z_sharedInstance = null;

    private boolean initialized;
    private Vector<Activity> mActivityStack;
    private Vector<Class<?>> mClassStack;
    private Vector<Class<?>> mInternalClasses; // list which activity classes are owned by bfglib; other activities are assumed to be game activities
    private Handler eventHandler;
    private Class<?> mclsToBePaused;
    private Class<?> mclsToBeResumed;
    private Hashtable<String,Object> serverSettings;
    private Activity rootController;
    private ZipLoaderVM promodashboard_zipFile;
    private ZipLoaderVM game_zipFile;

    private boolean resumed;
    private long lasttimeshown;
    private boolean firsttime;
    private boolean skinned;
    private boolean windowed;
    private boolean displayBranding;
    private boolean mPauseEndsSession; // flag indicating if the next call to pause() should end the session
    private boolean mSessionOpen; // set by sessionStart and cleared by sessionEnd, so a session ends once
    private String sessionEndEvent;
    
    private bfgURLConnection urlConnection;
    private byte[] responseData;
    
    private bfgAdsController adController;
    private bfgBrandingViewController brandingController;
    
    private static final int BFGPROMODASHBOARD_TIMEOUT = 3600; // 3600 seconds = 1 hour
    
    public static final int BFG_IAP_STATE_NONE = 0;
    public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
    public static final int BFG_IAP_STATE_COMPLETED = 2;
    private int purchase_state;

    private boolean m_blockDashboard; // hack to block displaying dashboard when back from dashboard-owned UI
    private boolean m_resumedFromExternal; // flag indicating if the last app resume was from a non-dash or non-game activity (i.e. from an external app) 
    private DownloadReceiver m_downloadReceiver;
    private bfgDownloadDb m_downloadDb;
    

    public Hashtable<String,Object> serverSettings() {
        return serverSettings;
    }

    public void setSessionEndEvent(String sessionEndEvent) {
        this.sessionEndEvent = sessionEndEvent;
    }

    /**
     * Gets the shared bfgManager instance
     * @return bfgManager instance
     */
    public static bfgManager sharedInstance() {
        return z_sharedInstance;
    }
   
    /**
     * Gets the application context. Typically, this is the home activity. 
     * @return {@link Context} for this application
     */
    public static Context getBaseContext() {
    	// A context set through setBaseContext wins over the root activity.
    	return (z_testContext != null ? z_testContext : bfgManager.getParentViewController());
    }
   
    /**
     * Initializer using only {@link Activity}
     * @param activity
     * @param savedInstanceState
     */
    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        if(bfgManager.z_sharedInstance == null)
        {
            // setup() reaches the instance through sharedInstance(), so the field and
            // rootController must be assigned before it runs. Later calls are ignored even with
            // another activity; setParentViewController changes the root instead.
            bfgManager.z_sharedInstance = new bfgManager();
            bfgManager.z_sharedInstance.rootController = activity;
            bfgManager.z_sharedInstance.setup(savedInstanceState);
        }
    }

    private void setup(Bundle savedInstanceState) 
    {
        NSNotificationCenter.initialize();
        eventHandler = new Handler();

        // initialize activity tracking
        mClassStack = new Vector<Class<?>>();
        // Index 0 always holds the home class. Its activity enters mActivityStack only if
        // activityCreated is called for it. showView and showAlert take their parent from that
        // stack.
        mClassStack.add(rootController.getClass()); // home activity

        mActivityStack = new Vector<Activity>();

        mclsToBeResumed = null;
        mclsToBePaused = null;
        mInternalClasses = new Vector<Class<?>>();
        mInternalClasses.add(bfgpromodashboardViewController.class);
        mInternalClasses.add(bfgpromodashboardMoreGamesViewController.class);
        mInternalClasses.add(bfgWebBrowser.class);
        mInternalClasses.add(bfgBrandingViewController.class);

        
        firsttime = true;
        
        // register for notifications
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
        
        // initialize different modules
        bfgUtils.initialize();
        bfgSettings.initialize();
        bfgSettings.loadDefaultFile("bfg_default_settings.json"); // load default settings first
    // Reads app_store after the defaults file so its value there applies. "google" is used when no
    // value is set.
    bfgPurchase.initialize(bfgSettings.getString("app_store", "google"));
    // Both zips and their string files are loaded here, before initialized is set and the
    // remaining modules start. Each is loaded only once per instance.
    bfgManager.sharedInstance().gdnZipFile(); // initialize the Promo Dashboard resource file ASAP
    bfgManager.sharedInstance().gameZipFile(); // initialize the game specific resource file ASAP

        initialized = true;
        
        bfgRating.initialize();
        bfgReporting.initialize();
        bfgNotificationUI.initialize();
        bfgIconManager.initialize();
        bfgAdManager.initialize();
        
    // Read once at setup; later changes to dashboard_skinned do not affect this instance.
    skinned = (bfgSettings.getInteger("dashboard_skinned", 0) == 1);
        
        purchase_state = BFG_IAP_STATE_NONE;
    }
    
    private int getDashTimeout()
    {
    	// Value in seconds; the default is 3600.
    	return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);    	
    }
    
    /*
     * Handler for PURCHASE_STARTED notifications
     */
    public void notification_purchase_started(NSNotification notification)
    {
        purchase_state = BFG_IAP_STATE_IN_PROGRESS;
    }
    
    /*
     * Handler for PURCHASE_ENDED notifications
     */
    public void notification_purchase_ended(NSNotification notification)
    {
        // Only a purchase whose start was seen moves to COMPLETED. A success, failure or restore
        // result with no prior start leaves the state at NONE.
        if (purchase_state != BFG_IAP_STATE_NONE)
        {
            purchase_state = BFG_IAP_STATE_COMPLETED;
        }       
    }

    public void notification_bfgudid_updated(NSNotification notification)
    {
        // BFGUDID exists; go ahead and update the startup data
        requestStartupSettings();
    }
    
    
    /*
     * Handler for BFG_APP_PAUSE notifications
     */
    public void notification_application_resigned(NSNotification notification) {
        if (resumed) {
            // A finished purchase is cleared at this pause. While a purchase is still in progress,
            // the session is not ended.
            if (purchase_state == BFG_IAP_STATE_COMPLETED)
                purchase_state = BFG_IAP_STATE_NONE;

            // if we're not in an IAP sequence and the last activity was one that forced the session to end then end the session
            if (purchase_state == BFG_IAP_STATE_NONE && mPauseEndsSession && mSessionOpen)
                sessionEnd();

            resumed = false;
            // Stored in whole seconds to match dashboard_timeout; 5,400,750 ms becomes 5,400.
            lasttimeshown = (new Date()).getTime()/1000;
        }
    }
    

    public void notification_application_resumed(NSNotification notification) {
        if (!resumed) {
            resumed = true;

            // if a bfglib Activity is on top, don't do anything
            boolean fTopIsBFGLibActivity = false;
            // The home class always sits at index 0, so a size above 1 means something was started
            // over it.
            if (mClassStack.size() > 1) {
                Class<?> ltCls = mClassStack.lastElement();
                if (mInternalClasses.indexOf(ltCls) != -1) {
                    fTopIsBFGLibActivity = true;
                }
            }
            
            if (fTopIsBFGLibActivity) {
                // bfglib activity already up; no op
                return;
            }

            // reset the following if this is an IAP sequence
            if (purchase_state == BFG_IAP_STATE_IN_PROGRESS || purchase_state == BFG_IAP_STATE_COMPLETED) {
                // This resume ends a purchase flow, so no session starts and no dashboard is
                // shown. A completed purchase is cleared here; one still in progress is kept for
                // the next pause or resume.
                if (purchase_state == BFG_IAP_STATE_COMPLETED)
                    purchase_state = BFG_IAP_STATE_NONE;
                return;
            }
         
            // get UDID; if the last app resume was fom an external app
            if(firsttime || m_resumedFromExternal) {
            	if (!m_blockDashboard) {
                    // Skipped when _resume found a return from a tracked in-app activity.
                    bfgUDIDManager.sharedInstance().updateBFGUDID();
            	}
            }
            
            sessionStart();

            // This cascade decides between the dashboard and a continue message. A paid build
            // never shows the dashboard on the first run. An inactive dashboard is never shown. A
            // positive run counter postpones it.
            if (firsttime && bfgSettings.getString("dashboard_display_type", "free").compareToIgnoreCase("paid") == 0) {
                sendContinueMessage();
            }
            else if (bfgSettings.getInteger("dashboard_active", 0) == 0) {
                sendContinueMessage();
            }
            else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0) {
                // Each resume that reaches this branch lowers the counter by one. A value of 3
                // skips three resumes, and the fourth may show the dashboard.
                bfgSettings.set("dashboard_show_after_this_many_runs", bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) - 1);
                sendContinueMessage();
            }
            else {
                boolean shouldDisplayDash = false;
                // lasttimeshown is set only in the pause handler, so 0 means no pause has been
                // seen since this instance was created. Both times are in seconds. Paused at
                // 10,000 and resumed at 13,700 gives 3,700 > 3,600 with the default timeout, so
                // the dashboard is shown.
                if (lasttimeshown == 0) {
                    shouldDisplayDash = !m_blockDashboard;
                }
                else {
                    long currtime = ((new Date()).getTime()/1000);
                    long secondsElapsed = currtime - lasttimeshown;
                    shouldDisplayDash = (!m_blockDashboard && (secondsElapsed > getDashTimeout()));
                }
                
                if (shouldDisplayDash) {
                    if (!m_blockDashboard) {
                        showDashboard();
                    }

                    // The block applies to a single resume decision only.
                    m_blockDashboard = false;
                }
                else {
                    sendContinueMessage();
                }
            }
        }
    }
    
    /**
     * The parent is the top of mActivityStack, so some activity must have been reported through
     * activityCreated first. The class is pushed right after startActivity, leaving mClassStack
     * one entry ahead until the new activity reports its creation.
     */
    public void showView(Class<?> vc) {
        if (vc == null) {
            return;
        }
        else if (mClassStack.lastElement() == vc) {
            // exit if we're trying to show the same class 
            return;
        }
        
        if (Activity.class.isAssignableFrom(vc) == false) {
            return;
        }

        Activity parent = getTopMostViewController();
        
        Intent intent = new Intent(parent, vc);
        parent.startActivity(intent);
        activityStarted(vc);
    }
    
    /**
     * Notifies the library that an activity has started. Note that the library automatically tracks activity starts that are called through 
     * {@link bfgManager#showView(Class)}. Users should only call this method if bypassing bfgManager and using {@link Intent} 
     * directly for activity start. In this case, the immediate call after {@link Intent} should call this method with the class 
     * of the activity calling started.
     * <p>Example:<br/>
     * <code>
     *    Intent intent = new Intent(parent, vc);<br/>
     *    parent.startActivity(intent);<br/>
     *    bfgManager.activityStarted(vc);
     * </code>
     * @param cls - Activity class that has been started.
     */
    public static void activityStarted(Class<?> cls)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._activityStarted(cls);
        }
    }

    private void _activityStarted(Class<?> cls)
    {
        mclsToBeResumed = cls;
        mClassStack.add(cls);
    }
    
    /**
     * Notifies the library that an activity has completed stopping. It is important to note that this method should be called AFTER the activity life cycle 
     * method ({@link Activity#onPause()}, {@link Activity#onStop()}, {@link Activity#onDestroy()}, etc.) has returned. Note that Android fires {@link Activity#onResume()} and 
     * {@link Activity#onPause()} out of order.
     * @param cls - Activity class that has been stopped.
     */
    public static void activityFinished(Class<?> cls)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._activityFinished(cls);
        }
    }

    private void _activityFinished(Class<?> cls)
    {
        // note that we can not assume that _activityFinished is called matched to _activityStarted
        // need to handle pauses occur without beginning of the matching resume
        // get the class that corresponds to this activity
        if (mClassStack.lastIndexOf(cls) == mClassStack.size() - 1) {
            // fetch current class that is on top of the stack
            mClassStack.remove(mClassStack.size() - 1);
            // Pops the paired activity together with its class so both stacks stay aligned. The
            // recorded class marks the coming pause as in-app navigation in _pause.
            mActivityStack.remove(mActivityStack.size() - 1);

            mclsToBePaused = cls;
        }
        else {
            // probably an internal class; exit without doing anything since it was never pushed onto the stack
        }
    }
    
    /**
     * Notifies the library that an activity has been created. A newly created activity should be notified to the library through this call as soon as possible.<br/><br/>
     * <b>Note</b>: Do not call this method for any activity whose class is not the same as the class that was called through an activity start method.
     * @param activity - New activity that has been created.
     */
    public static void activityCreated(Activity activity) 
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._activityCreated(activity);
        }
    }
    
    private void _activityCreated(Activity activity)
    {
        // compare the activity stack size to the main class stack; if it is the same, then this activity
        // is indeed what we expected
        if (mActivityStack.size() == mClassStack.size() - 1) {
            Class<?> topclass = mClassStack.lastElement();
            if(topclass == activity.getClass()) {
                mActivityStack.add(activity);
                if (activity instanceof bfgBrandingViewController) brandingController = (bfgBrandingViewController) activity;
            }
        }
    }
    
    /**
     * Closes all activities and finishes them.
     */
    public static void closeAllActivities()
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
			// activityFinished pops mActivityStack only when the activity's class is also on top
			// of mClassStack; otherwise the activity is dropped here, so the loop always ends.
			while (manager.mActivityStack.size() > 0) {
				Activity activity = manager.mActivityStack
						.lastElement();
				Class<?> cls = activity.getClass();
				activity.finish();
				bfgManager.activityFinished(cls);
				manager.mActivityStack.remove(activity);
            }
        }
    }

    public void setParentViewController(Activity activity)
    {
        rootController = activity;
    }

    public static Activity getParentViewController()
    {
    	Activity ret = null;
    	bfgManager manager = bfgManager.sharedInstance();
    	if (manager != null) {
    		ret = manager.rootController;
    	}
        
        return ret;
    }
    
    /**
     * Gets the current, top-most activity. Different than {@link bfgManager#getParentViewController()}, the class returned will be what
     * the user is currently interacting with.
     * @return {@link Activity} - Currently, the top-most activity. 
     */
    public Activity getTopMostViewController()
    {
    	Activity ret = null;
    	if (mActivityStack != null && mActivityStack.size() > 0) {
    		ret = mActivityStack.lastElement();	
    	}
        
        return ret;
    }
    
    private void showDashboard()
    {
    	showView(bfgpromodashboardViewController.class);
    }
    
    /**
     * Shows the More Games view. Note that this is NOT the same as a BFG Promo Dashboard.
     */
    public void showMoreGames()
    {
        bfgReporting.sharedInstance().logEvent("moregames_shown");

    	showView(bfgpromodashboardMoreGamesViewController.class);
    }
    
    public void removeMoreGames()
    {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null), 0);
    }
    
    public void sendContinueMessage()
    {
        NSNotification nsnot;
        // firsttime is cleared only here. The first continue after launch posts the cold start
        // notification and every later one the warm start notification. isFirstTime and
        // usingBFGBranding change with it.
        if(firsttime) {
            nsnot = NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, null);
            firsttime = false;
        }
        else {
            nsnot = NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_WARMSTART, null);
        }
        
        NSNotificationCenter.defaultCenter().postNotification(nsnot, 0);
    }
    
    public void sendMainMenuMessage()
    {
        NSNotification nsnot = NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_MAINMENU, null);
        NSNotificationCenter.defaultCenter().postNotification(nsnot, 0);
    }
 
    /**
     * Shows an advertisement to the user. This method returns false if ads cannot be shown.
     * @param adType - The type of ad to show.
     * @return true if ads will be shown, false otherwise.
     */
    public static boolean startAds(int adType)
    {
    	boolean retVal = false;
    	bfgManager manager = bfgManager.sharedInstance();
    	if (manager != null) {
	    	// Only one controller exists at a time. A second call returns false, and running ads
	    	// keep their original adType until stopAds.
	    	if (manager.adController == null) {
	    		manager.adController = new bfgAdsController();
	    		manager.adController.initWithActivity(manager.rootController, bfgUtils.getDeviceOrientation(), adType);
	    		manager.adController.start();
		        
				retVal = true;
	    	}
    	}
        
        return retVal;
    }
    
    /**
     * Destroys the instance handling ads.
     */
    public static void stopAds()
    {
    	bfgManager manager = bfgManager.sharedInstance();
    	if (manager != null) {
	    	if (manager.adController != null) {
	    		manager.adController.destroy();
	    		manager.adController = null;
	    	}
    	}
    }
    
    public void pauseAds(Class<?> cls) 
    {
        if (adController != null) {
            // Hides before pausing and resumes before showing, so the two methods mirror each
            // other.
            adController.hideAds();
            adController.pause(cls);
        }
    }
    
    public void resumeAds(Class<?> cls) 
    {
        if (adController != null) {
        	adController.resume(cls);
        	adController.showAds();
        }
    }
    
    public void showAds()
    {
        if (adController != null) {
        	adController.showAds();
        }
    }
    
    public void hideAds()
    {
        if (adController != null) {
        	adController.hideAds();
        }
    }
    
    public static boolean isInitialized()
    {
    	boolean ret = false;
        
        if(z_sharedInstance == null) {
            ret = false;
        }
        else {
            ret = z_sharedInstance.initialized;
        }
        
        return ret;
    }
    
    public boolean isFirstTime()
    {
        return firsttime;
    }
    
    public void setWindowed(boolean windowed)
    {
        this.windowed = windowed;
    }
    
    public boolean isWindowed()
    {
        return windowed;
    }
    
    public boolean isSkinned()
    {
        // Skinning only counts in windowed mode.
        return skinned && this.isWindowed();
    }

    /**
     * Determines whether or not to show the BFG Branding screen upon startup. This method may be called anywhere before
     * {@link bfgManager#startBranding()}. It has no effect before bfgManager is initialized.
     * @param useBFGBranding - Set to true if displaying BFG Branding screen, false otherwise.
     */
    public static void useBFGBranding(boolean useBFGBranding)
    {
    	if (z_sharedInstance != null) {
    		z_sharedInstance.displayBranding = useBFGBranding;
    	}
    }
    
    public static boolean usingBFGBranding()
    {
    	boolean usingBranding = false;
    	if (z_sharedInstance != null) {
    		// Branding applies only until the first continue message clears firsttime.
    		usingBranding = z_sharedInstance.displayBranding && z_sharedInstance.firsttime;
    	}
    	
    	return usingBranding;
    }
    
    public boolean startBranding()
    {
        boolean shown = false;
        if(brandingController == null) {
            NSNotificationCenter.defaultCenter().addObserver(this, "removeBranding", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            showView(bfgBrandingViewController.class);
            shown = true;
        }
        return shown;
    }
    
    public void stopBranding()
    {
        if(brandingController != null) {
            brandingController.complete();
        }
    }
    
    public void removeBranding(NSNotification notification)
    {
        if(brandingController != null) {
            brandingController = null; 
        }
    }
    
    int currentUIType()
    {
        int type = BFGDASH_UI_TYPE_NONE;

        if (mActivityStack != null && mActivityStack.size() > 0) {
            Activity activity = mActivityStack.lastElement();
            if (activity instanceof bfgpromodashboardViewController) {
                // More Games is recognized only when its activity is also a
                // bfgpromodashboardViewController. That is why it is tested inside this branch,
                // before the windowed check.
                if (activity instanceof bfgpromodashboardMoreGamesViewController) {
                    type = BFGDASH_UI_TYPE_MOREGAMES;
                }
                else if (windowed) {
                    type = BFGDASH_UI_TYPE_DASHWIN;
                }
                else {
                    type = BFGDASH_UI_TYPE_DASHFULL;
                }
            }
        }
        
        return type;
    }

    String currentUITypeAsString()
    {
        String retval = BFGDASH_UI_TYPE_NONE_STRING;
        
        int uitype = currentUIType();
        switch (uitype) {
        case BFGDASH_UI_TYPE_DASHFULL:
            retval = BFGDASH_UI_TYPE_DASHFULL_STRING;
            break;
        case BFGDASH_UI_TYPE_DASHWIN:
            retval = BFGDASH_UI_TYPE_DASHWIN_STRING;
            break;
        case BFGDASH_UI_TYPE_MOREGAMES:
            retval = BFGDASH_UI_TYPE_MOREGAMES_STRING;
            break;
        case BFGDASH_UI_TYPE_NONE:
            retval = BFGDASH_UI_TYPE_NONE_STRING;
            break;
        default:
            retval = BFGDASH_UI_TYPE_ADS_STRING;
            break;
        }

        return retval;
    }

    
    // Checks for Internet connection before making storefront request.
    public boolean checkForInternetConnection(boolean forStore)
    {
        boolean retval = false;
        
        int networkStatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
        // A status of 0 also shows the no-connection alert, so callers need not report it
        // themselves.
        if (networkStatus == bfgReachability.bfgNetworkNotReachable) { // not reachable
            retval = false;
            showAlert(forStore);
        }
        else {
            retval = true;
        }
        
        return retval;
    }
    
    // Shows an alert dialog when no Internet connection is detected.
    private void showAlert(boolean forStore)
    {
        // Setup alert.
        String alertTitle = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_title");
        String alertText = bfgStrings.stringFromKey("bfgpromodashboard/ok");
        
        // The builder and the dialog owner both use the top tracked activity.
        AlertDialog.Builder bld = new AlertDialog.Builder(this.getTopMostViewController());

        String message;
        if(forStore) {
            message = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_store");
        }
        else {
            message = bfgStrings.stringFromKey("bfgpromodashboard/no_connection");
        }
        
        bld.setCancelable(false);
        bld.setTitle(alertTitle);
        bld.setMessage(message);
        
        bld.setPositiveButton(alertText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg_interface, int which) {
                dlg_interface.dismiss();
            }
            
        });

        // Create the alert and set the event handler.
        AlertDialog dlg =  bld.create();
        dlg.setOwnerActivity(this.getTopMostViewController());
        dlg.show();
    }

    public ZipLoaderVM gdnZipFile()
    {
        // Lazy load: the zip and its strings are loaded once and reused until cleanup clears the
        // field.
        if(promodashboard_zipFile == null) {
            String resourcePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_resources.zip");
            promodashboard_zipFile = ZipLoaderVM.initFromZipFile(resourcePath);
        
            // load the strings file
            bfgStrings.loadStringFile("bfgpromodashboard.bfgstrings", promodashboard_zipFile);
        }
        
        return promodashboard_zipFile;
    }

    public ZipLoaderVM gameZipFile()
    {
        if (game_zipFile == null) {
            String resourcePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_gamespecific.zip");
            game_zipFile = ZipLoaderVM.initFromZipFile(resourcePath);

            // load the strings file
            bfgStrings.loadStringFile("bfgpromodashboard_maintitle.bfgstrings", game_zipFile);
      }
        
        return game_zipFile;
    }
    
    
    public void showSupport()
    {
        bfgReporting.sharedInstance().logEvent("support_btn_tapped");

        String goURL = bfgPurchase.sharedInstance().getSupportURL();
        showWebBrowser(goURL);
    }
    
    public void showPrivacy()
    {
        String goURL = "http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html";
        showWebBrowser(goURL);
    }
    
    public void showTerms()
    {
        String goURL = "http://www.telvator.VAR_COUNTRY_CODE/company/terms.html";
        showWebBrowser(goURL);
    }
    
    public void showWebBrowser(String goURL)
    {
        if (checkForInternetConnection(false)) {
            // Connectivity is checked before any substitution, so nothing is opened when offline.
            // The VAR_COUNTRY_CODE suffix comes from the localized strings.
            goURL = goURL.replaceAll("VAR_COUNTRY_CODE", bfgStrings.stringFromKey("bfgpromodashboard/country_domain_suffix_codes"));
            String url = bfgUtils.replace_U1LINK_Keywords(goURL, "web");
            url = bfgUtils.replaceURLKeywords(url);

            bfgWebBrowser.initWithStartPage(url, promodashboard_zipFile);
            showView(bfgWebBrowser.class);
        }
    }
    
    public void removeWebBrowser()
    {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, null), 0);
    }
    
    public boolean navigateToURL(String linkUrl, boolean thirdpartyStore)
    {
        boolean success = false;
        
        if (checkForInternetConnection(true) && linkUrl != null) {
            // first perform link substitution
            String url = bfgUtils.replace_U1LINK_Keywords(linkUrl, currentUITypeAsString());
            url = bfgUtils.replaceURLKeywords(url);

            Uri aUri = Uri.parse(url);

            String scheme = aUri.getScheme();
            String host = aUri.getHost();
            
            try {
                // Third-party links, the listed affiliate host and market/amzn deep links open in
                // an external app through ACTION_VIEW. Everything else opens in bfgWebBrowser.
                // When thirdpartyStore is false, a URI without a host throws NullPointerException
                // here, and the generic catch returns false.
                if (thirdpartyStore || host.equals("click.linksynergy.com") || scheme.equals("market") || scheme.equals("amzn")) {
                    startActivityWithDataUri(aUri);
                } 
                else {
                    startWebBrowser(url);
                }
                
                success = true;
            } catch (ActivityNotFoundException anf) {
                // If the market is not found and scheme is valid, use web browser instead.
                if(scheme.equals("market") || scheme.equals("amzn")) {
                    startActivityWithDataUri(Uri.parse(transformDeepLinkToRetailLink(aUri)));
                    success = true;
                } else {
                    success = false;
                }
                
            } catch (Exception e) {
                success = false;
            }
        } else {
            success = false;
        }

        // Only a failure resets sessionEndEvent. A successful navigation keeps any value set
        // through setSessionEndEvent.
        if(!success) {
            sessionEndEvent = "FAS";
        }

        return success;
    }

    /**
     * Converts a deep link (market:// or amzn://) to a retail link. This method performs no error
     * checking.
     * 
     * @param uri
     *            - The uri being manipulated.
     * @return A string regarding the retail link.
     */
    public static String transformDeepLinkToRetailLink(Uri uri) {
        String retailLink = null;
        String schemeUsed = uri.getScheme();

        // Check if the deep link is a Google Play deep link.
        if (schemeUsed.equals("market")) {
            // Check if an app details link is attempted.
            if (uri.getHost().contains("details")) {
                retailLink = "http://play.google.com/store/apps/details?" + uri.getEncodedQuery();
            } else if (uri.getPath().contains("collection")) {
                // The deep link is in the form: "market://collection/<collectionName>". Pull the
                // name of the collection.
                List<String> pathSegments = uri.getPathSegments();
                String collectionName = pathSegments.get(pathSegments.size() - 1);
                retailLink = "http://play.google.com/store/apps/collection/" + collectionName;
            } else {
                retailLink = "http://play.google.com/store/search?" + uri.getEncodedQuery();
            }
        } else if (schemeUsed.equals("amzn")) {
            retailLink = "http://www.amazon.com/gp/mas/dl/android?" + uri.getEncodedQuery();
        } else {
            // Any other scheme is returned unchanged.
            retailLink = uri.toString();
        }

        return retailLink;
    }
    
    public static void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // Starts from the root activity, not the top one. ActivityNotFoundException passes through
        // to navigateToURL.
        bfgManager.getParentViewController().startActivity(intent);
    }
    
    private void startWebBrowser(String uri)
    {
        bfgWebBrowser.initWithStartPage(uri, promodashboard_zipFile);
        showView(bfgWebBrowser.class);
    }
    
    private void sessionStart()
    {
        // Every session gets a fresh id. Its start time in milliseconds is stored for sessionEnd
        // and currentPlaytime. sessionEndEvent falls back to "FAS" until changed.
        String uuidString = UUID.randomUUID().toString();
        Date starttime = new Date();
        
        bfgSettings.set("session_id", uuidString);
        bfgSettings.set("session_starttime", starttime.getTime());
        bfgSettings.write();
        
        sessionEndEvent = "FAS";
        mSessionOpen = true;
        
        bfgReporting.sharedInstance().beginLogSession();
        bfgReporting.sharedInstance().logData(14, bfgUtils.standardizedLocalTime());
    }
       
    private void sessionEnd()
    {
        mSessionOpen = false;
        Date sessionStarttime = new Date(bfgSettings.getLong("session_starttime", 0));
        Date now = new Date();
        long duration = now.getTime() - sessionStarttime.getTime();
        
        // The stored playtime includes this session, so the total grows across sessions.
        long playtime = currentPlaytime();
        bfgSettings.set("game_playtime", playtime);
        bfgSettings.write();
        
        bfgReporting.sharedInstance().logData(15, bfgUtils.standardizedLocalTime());
        // duration is in milliseconds and is cut to whole seconds before formatting, so 95,750
        // logs "95.000000". %f follows the default locale, so the decimal separator may be a
        // comma.
        bfgReporting.sharedInstance().logData(16, String.format("%f", (float) (duration/1000L)));
        bfgReporting.sharedInstance().logData(33, sessionEndEvent);
        bfgReporting.sharedInstance().endLogSession();
    }
    
    public long currentPlaytime()
    {
        long playtime = bfgSettings.getLong("game_playtime", 0);
        Date now = new Date();
        long lastResumeTime = bfgSettings.getLong("session_starttime", 0);
        // game_playtime is in seconds and session_starttime in milliseconds. Example: 600 stored
        // and a start 120,000 ms ago gives 600 + 120 = 720.
        playtime += (now.getTime() - lastResumeTime)/1000L;
        return playtime;
    }
    
    private void requestStartupSettings()
    {
        // Setup the URL to make the async request.
        String url = "VAR_SERVER/3/startup.php?bfglib=VAR_BFG_VER&package_version=VAR_PACKAGE_VER&language=VAR_LANGUAGE&id=VAR_BUNDLE_ID&bfgudid=VAR_UDID&resolution=VAR_RESOLUTION&platform=android&app_store=VAR_APP_STORE&webp=VAR_BFG_USEWEBP".replace("VAR_PACKAGE_VER", bfgSettings.getString("package_version", "0"));
       
        // Only VAR_PACKAGE_VER is filled above, from the stored package_version (default "0"). The
        // other VAR_ tokens are passed on to replaceURLKeywords. Each request replaces
        // urlConnection.
        url = bfgUtils.replaceURLKeywords(url);
        urlConnection = new bfgURLConnection(url, this);
        urlConnection.start();
    }

	@Override
	public void connection(bfgURLConnectionInterface conn,
			byte[] responseDataTextIn) {
		// The body is only stored here; it is parsed when loading finishes.
		responseData = responseDataTextIn;
	}

	@Override
	public void connection(bfgURLConnectionInterface conn,
			String responseDataTextIn) {
	}
	
	@Override
	public void connection(bfgURLConnectionInterface conn,
        int responseCode) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface conn) {
	    // if bfgManager is uninitialized, drop the response
	    if (this.z_sharedInstance == null) {
	        responseData = null;
	    }
	    
		String responseDataText;
		if (responseData == null) {
			responseDataText = null;
		} else {
			try {
				responseDataText = new String(responseData, "UTF-8");
				responseData = null;
			} catch (Exception e) {
				responseData = null;
				responseDataText = null;
			} finally {
				// responseData is cleared on every path, so a later request never sees this body.
				responseData = null;
			}
		}
		
		Hashtable<String,Object> settings = null;
		if (responseDataText != null) {
			settings = bfgSettings.readFromJSON(responseDataText, null);
		}
		
		// Each key is copied only when present, so a missing key keeps its stored value instead of
		// clearing it. All changes are written once at the end. The update notification is posted
		// only when the response parsed into a map.
		if (settings != null) {
		    // important!!! if for some reason the package_version was not received, or explicitly deleted from the map/dictionary
		    // we don't update it on the client end
		    if (settings.get("package_version") != null) {
		        bfgSettings.set("package_version", settings.get("package_version"));
		    }
		    
		    // Empty URLs are skipped as well as missing ones.
		    if (settings.get("icon_url") != null && settings.get("icon_url").toString().length() > 0) {
		        bfgPackageManager.sharedInstance().addPackage((String)settings.get("icon_url"), bfgIconManager.sharedInstance());
		    }
		    
		    if (settings.get("ad_url") != null && settings.get("ad_url").toString().length() > 0) {
		        bfgPackageManager.sharedInstance().addPackage((String)settings.get("ad_url"), bfgAdManager.sharedInstance());
		    }
		    
		    if (settings.get("app_id") != null) {
		        bfgSettings.set("app_id", settings.get("app_id"));
		    }
		    
		    if (settings.get("app_store") != null) {
		        bfgSettings.set("app_store", settings.get("app_store"));
		    }
		    
		    if (settings.get("prompts") != null) {
		        bfgSettings.set("prompts", settings.get("prompts"));
		    }
		    
            if (settings.get("weekly_specials") != null) {
                bfgSettings.set("weekly_specials", settings.get("weekly_specials"));
            }

            if (settings.get("review_url") != null) {
                bfgSettings.set("review_url", settings.get("review_url"));
            }

		    if (settings.get("rating_url") != null) {
		        bfgSettings.set("rating_url", settings.get("rating_url"));
		    }

            if (settings.get("review_url") != null) {
                bfgSettings.set("review_url", settings.get("review_url"));
            }

		    Hashtable<String,Object> newsletter = (Hashtable<String,Object>)settings.get("newsletter");
		    if (newsletter != null) {
		        Object subscribedObj = newsletter.get("newsletter_subscribed");
		        // Only a value that parses as true is stored, so false never overwrites an earlier
		        // stored value.
		        boolean subscribed = bfgUtils.stringToBoolean((String)subscribedObj, false);
		        if (newsletter.get("newsletter_subscribed") != null && subscribed) {
		            bfgSettings.set("newsletter_subscribed", subscribedObj);
		        }

		        if (newsletter.get("MID") != null) {
		            bfgSettings.set("MID", newsletter.get("MID"));
		        }
		    }
		    
		    if (settings.get("allowed_ad_types") != null) {
		        bfgSettings.set("allowed_ad_types", settings.get("allowed_ad_types"));
		    }
		    
            if (settings.get("dashboard_active") != null) {
                bfgSettings.set("dashboard_active", settings.get("dashboard_active"));
            }
            
            if (settings.get("dashboard_display_type") != null) {
                bfgSettings.set("dashboard_display_type", settings.get("dashboard_display_type"));
            }

		    bfgSettings.write();
		
		    // Update startup settings notif.
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		    if(nc != null) {
		        nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
		    }
		}
	}

    public static void pause(Class<?> cls)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._pause(cls);
        }
    }

    private void _pause(Class<?> cls)
    {
        boolean fDispatchEvent = true;

        mPauseEndsSession = true; // default that all activity exits that don't have an explicity resume, end a session

        // The receiver and database opened in _resume are released on every pause. Download
        // broadcasts are therefore only received between a resume and the next pause.
        if (m_downloadReceiver != null) {
            bfgManager.getParentViewController().unregisterReceiver(m_downloadReceiver);
            m_downloadReceiver = null;
        }
        if (m_downloadDb != null) {
            m_downloadDb.close();
            m_downloadDb = null;
        }
        
        // No tracked finish came before this pause. If a start is pending, the app is only moving
        // to another of its activities, so no pause event is sent. Otherwise resumed is forced to
        // true, because the bfg_app_pause handler only acts when resumed is true; this lets it
        // still end the session.
        if (mclsToBePaused == null) {
            if (mClassStack.size() == 0) {
                // nothing to do here
            }
            else if (mclsToBeResumed != null) {
                // a new activity will be resumed so this safe to skip this event
                fDispatchEvent = false;
            }
            else {
                // nothing will be resumed
                this.resumed = true;
            }
        }
        else if (mclsToBePaused == cls) {
            // The pausing class is the one just reported through activityFinished. That makes this
            // in-app navigation, which must not end the session.
            mPauseEndsSession = false;  // no session end for this case
        }
        
        if (fDispatchEvent) {
            NSNotification note = NSNotification.notificationWithName("bfg_app_pause", cls);
            NSNotificationCenter.dispatchNotification(note);
        }
        // mPauseEndsSession only matters while the event above is dispatched. Clearing it keeps a
        // later pause from inheriting it.
        mPauseEndsSession = false;
    }

    public static void resume(Class<?> cls)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._resume(cls);
        }
    }
    
    private void _resume(Class<?> cls)
    {
        // Paired with the release in _pause. checkDownloads runs right away to pick up status
        // changes made while the receiver was unregistered.
        IntentFilter filt = new IntentFilter();
        filt.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");
        m_downloadReceiver = new DownloadReceiver();
        bfgManager.getParentViewController().registerReceiver(m_downloadReceiver, filt);
        m_downloadDb = new bfgDownloadDb(bfgManager.getParentViewController());
        m_downloadDb.open();
        checkDownloads();
        
        boolean fDispatchEvent = true;

        m_blockDashboard = false;

        // Decides how this resume relates to tracked navigation. If neither marker is set, no
        // tracked start or finish came before it, so the app is returning from outside. If a
        // finish is pending, or the resuming class is the one just started, this is in-app
        // navigation. In that case the dashboard is blocked and the resume event is dispatched
        // only while firsttime is still true.
        if (mclsToBeResumed == null) {
            if (mclsToBePaused == null) {
                m_resumedFromExternal = true;
            }
            else {
                m_blockDashboard = true;
                fDispatchEvent = (firsttime == true);
            }
        }
        else if (mclsToBeResumed == cls) {
            m_blockDashboard = true;
            fDispatchEvent = (firsttime == true);
        }
        else if (mclsToBeResumed != null) {
            if (mClassStack.size() > 1) {
                // check whether the activity that called resume is the class just below the top of the stack
                Class<?> tcls = mClassStack.elementAt(mClassStack.size() - 2);
                if (cls == tcls) {
                    // we can safely remove this top of the stack
                    // this handles the following case:
                    // Game1 starts up
                    // Game1 shows welcome screen (e.g. "loading") by calling startActivity and immediately after calling activityStarted
                    // Game1 then forwards the user to the menu screen by calling startActivity and immediately after calling activityStarted
                    //  at this time, the menu screen is no longer accessible; however the welcome screen (and the welcome class) are on top of the stack
                    //  so we need to remove that class here.
                    mClassStack.remove(mClassStack.size() - 1);
                    
                    m_blockDashboard = true;
                }
            }
            else {
                Log.e(TAG, "resume() unrecoverable error; class and activity stack out of sync");
            }
        }
        
        // Every resume consumes both markers, so each start or finish affects only the next
        // pause/resume pair.
        mclsToBePaused = null;
        mclsToBeResumed = null;
        
        if (fDispatchEvent) {
            NSNotification note = NSNotification.notificationWithName("bfg_app_resume", cls);
            NSNotificationCenter.dispatchNotification(note);
        }
    }

    public static void destroy()
    {
        if (z_sharedInstance != null) {
            z_sharedInstance.cleanup();
            z_sharedInstance = null;
        }
    }

    private void cleanup()
    {
        // bfg_app_stop is dispatched before any module or the notification center is torn down, so
        // observers can still receive it.
        NSNotification note = NSNotification.notificationWithName("bfg_app_stop", null);
        NSNotificationCenter.dispatchNotification(note);

        if (eventHandler != null) {
            // Drops queued runnables so none run after teardown. Once destroy has cleared the
            // instance, the static post helpers do nothing.
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }
        bfgWebBrowser.destroyBrowser();
        
        bfgIconManager.destroy();
        bfgAdManager.destroy();

        bfgPurchase.sharedInstance().destroy();
        bfgUDIDManager.destroy();
    	
        bfgNotificationUI.destroy();
        
        bfgReporting.destroy();

        bfgRating.destroy();

        bfgSettings.destroy();

        bfgStrings.releaseStringFile("bfgpromodashboard");
        bfgStrings.releaseStringFile("bfgpromodashboard_maintitle");
        bfgStrings.destroy();
        
        bfgUtils.destroy();
        
        NSNotificationCenter.destroy();
    	
        if (m_downloadReceiver != null) {
            // getParentViewController still works here because z_sharedInstance is cleared only at
            // the end of cleanup.
            bfgManager.getParentViewController().unregisterReceiver(m_downloadReceiver);
            m_downloadReceiver = null;
        }
        if (m_downloadDb != null) {
            m_downloadDb.close();
            m_downloadDb = null;
        }
        
        initialized = false;
        promodashboard_zipFile = null;
        game_zipFile = null;

        if (mClassStack != null) {
            mClassStack.clear();
        }
        if (mActivityStack != null) {
            mActivityStack.clear();
        }
        
        z_sharedInstance = null;
    }

    public static void postDelayed(Runnable r, int millis)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._postDelayed(r, millis);
        }
    }

    private void _postDelayed(Runnable r, int millis)
    {
        // eventHandler was created in setup with no Looper argument. Runnables therefore run on
        // the thread that called initializeWithActivity.
        eventHandler.postDelayed(r, millis);
    }

    public static void post(Runnable r)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._post(r);
        }
    }

    private void _post(Runnable r)
    {
        eventHandler.post(r);
    }
    
    public static void postRunnable(Runnable r)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null) {
            manager._postRunnable(r);
        }
    }

    private void _postRunnable(Runnable r)
    {
        Activity a = bfgManager.getParentViewController();
        if (a != null) {
            // runOnUiThread runs r at once when already on the UI thread and posts it otherwise.
            // Nothing happens without a root activity.
            a.runOnUiThread(r);
        }
    }
  
    /*
     *  Download files and save it to the storage
     * @param url - Location of the file to download
     * @param filename - Target filename and path
     * @param resume - Flag indicating wherther to resume from previous download. 
     * @param component - The name of the download component
     */
    protected boolean beginDownload(String url, String filename, boolean resume, String component) 
    {
        boolean retval = false;
        
        // A download starts only on status 1. Any other status returns false and nothing is
        // queued.
        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkReachableViaWiFi) { // reachable via WiFi
            Intent dll = new Intent(bfgManager.getParentViewController(), bfgDownloadService.class);
            dll.putExtra("url", url);
            dll.putExtra("filename", filename);
            dll.putExtra("component", component);
            // The service receives the resume flag as the string "yes" or "no".
            dll.putExtra("resume", resume ? "yes" : "no");
         
            bfgManager.getParentViewController().startService(dll);
            
        	retval = true;
        }

        return retval;
    }
    
    public bfgDownloadDb getDownloadDb()
    {
        return m_downloadDb;
    }
    
    private void checkDownloads()
    {
        if (m_downloadDb != null) {
            ArrayList<String> downloads = m_downloadDb.getDownloads();
            int ndl = downloads.size();
            for (int i = 0; i < ndl; ++i) {
                String key = downloads.get(i);
                int sts = m_downloadDb.getDownloadStatus(key);
                // Status -1 means the key is unknown. Game downloads report every found status,
                // including 0; a status of 0 stays in the database for the next check.
                if (sts != bfgDownload.DOWNLOAD_STATUS_UNLISTED) { // download found
                    String component = m_downloadDb.getDownloadComponent(key);
                    if (component.equals("game")) {
                        bfgDownload.downloadStatusChanged();
                    }

                    if (sts != bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS) {
                        // a terminal status; remove it from the database
                        m_downloadDb.removeDownload(key);
                    }
                }
           }
       }
    }
    
    /**
     * Static, so it holds no reference to the manager and looks it up on each broadcast. It is
     * registered only between _resume and _pause.
     */
    private static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY")) {
                    bfgManager.sharedInstance().checkDownloads();
                }
            }
        }
    }
    
    /** 
     * Allows developer to set a custom context for the purposes of unit testing
     *  
     * @param context 
     */ 
    public static void setBaseContext(Context context) { 
    	 // A non-null context takes precedence in getBaseContext; null falls back to the root
    	 // activity.
    	 z_testContext = context;    		 
    } 
}
