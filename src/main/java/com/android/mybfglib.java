/*
 * Hosts the native game runtime as a LoaderActivity and connects it to the bfg library singletons.
 * On creation it initializes bfgManager and bfgPurchase, registers notification handlers by method
 * name, and shows a timed loading dialog. Lifecycle callbacks pass pause and resume on to
 * bfgManager and bfgPurchase. A screen-off/user-present receiver is registered in onResume and
 * removed in onPause, and it calls those same callbacks. Purchase and restore requests set static
 * in-progress flags; the matching handlers clear them and report a state code to native code. Most
 * public methods are thin wrappers that null-check a library singleton and log when it is missing,
 * and all shared state is kept in static fields.
 */
package com.android;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPurchase;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgUtils;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.Hashtable;

public class mybfglib extends LoaderActivity {
	
	/**
	 * Log tag used by nearly every Log call in this class; the product-information dump in
	 * notification_productinformation logs under "bfglib" instead.
	 */
	public static final String TAG = "myBfgLib";

	/**
	 * beginPurchase sets this whenever bfgPurchase exists, whether or not the library reported
	 * success. Only the purchase succeeded/failed handlers clear it, and they ignore notifications
	 * while it is false.
	 */
	private static boolean m_PurchaseInProgress = false;
    /**
     * The restore counterpart of m_PurchaseInProgress: set at the end of restorePurchase and
     * cleared by the restore succeeded/failed handlers.
     */
    private static boolean m_RestoreInProgress = false;
	
	// Purchase states reported to the native side.
	private static final int PURCHASE_NONE					= 0;
	/**
	 * Each notification handler sends exactly one of the four non-zero codes, to both
	 * SetPurchaseState and native_onPurchaseStatusChange. A purchase ends as 1 or 2 and a restore
	 * ends as 3 or 4.
	 */
	private static final int PURCHASE_FAILED				= 1;
	private static final int PURCHASE_SUCCEEDED				= 2;	
	private static final int PURCHASE_RESTORE_FAILED		= 3;
	private static final int PURCHASE_RESTORE_SUCCEEDED		= 4;
	
    // reference to ourselves
    private static mybfglib m_activity;
    /**
     * This flag covers one focus change only: the next onWindowFocusChanged call clears it,
     * whether focus was gained or lost.
     */
    private static boolean m_isIgnoringPauseRequest = false;//set while the more games dialog is shown
    /**
     * Set once by the branding completed notification and never reset. Until then,
     * onWindowFocusChanged neither pauses nor resumes the activity.
     */
    private static boolean m_isBrandingCompleted = false; // focus changes only resume/pause after branding
    /**
     * Holds the most recent loading-dialog task, so dismissLoadDialog can reach its dialog. It is
     * null until startLoadDialog runs.
     */
    private static LoadViewTask m_loaderViewTask = null;
    /**
     * Non-null exactly while the receiver is registered. onResume registers only when it is null,
     * and onPause unregisters it and sets it back to null, so repeated resumes never register
     * twice.
     */
    private static BroadcastReceiver m_receiver = null; //for screen off event.
    /**
     * Created when the class is loaded, on that thread's looper; screen broadcasts are delivered
     * through this handler.
     */
    private static Handler m_handler = new Handler();
    /**
     * Passed to setRequestedOrientation by fixWindowOrientation. Sensor landscape lets the device
     * turn between the two landscape orientations but never to portrait.
     */
    private static int m_deviceRotation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    
    /**
     * True from a focus loss until focus comes back. onResume stores its inverse in
     * m_isWeCanResumeAMusic.
     */
    private static boolean m_isWindowFocusChangeFalse = false;//need this for resume music, if false we don't resume music
    private static boolean m_isWeCanResumeAMusic = false;
    /**
     * Keeps LoaderActivity's focus-loss flag and m_isIgnoringPauseRequest equal; both branches set
     * the two to the same value. showMoreGames calls this with true and onWindowFocusChanged calls
     * it with false.
     */
    private void SetIgnorePauseRequest(boolean bIsIgnoringPauseRequest)
    {
    	Log.d(TAG,"SetIgnorePauseRequest "+(bIsIgnoringPauseRequest));
    	if(bIsIgnoringPauseRequest){
    		m_activity.setIgnoreFocusLoss(true);
    		m_isIgnoringPauseRequest = true;
    	}
    	else{
    		m_activity.setIgnoreFocusLoss(false);
    		m_isIgnoringPauseRequest = false; 
    	}
    }

    // used for easy access to this Application instance
    public static mybfglib GetSharedInstance()
    {
        // Null until the first onCreate; after that it points to the newest activity that ran
        // onCreate.
        return m_activity;
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
            Log.d(TAG, "onCreate");
            // Assigned before super.onCreate, so GetSharedInstance already returns this activity
            // while the superclass and the bfg library initialize.
            m_activity = this;
            super.onCreate( savedInstanceState );
            // Requests the fixed landscape orientation as soon as the superclass has created the
            // activity.
            fixWindowOrientation();
  
            // startup bfgManager
            bfgManager.sharedInstance().initializeWithActivity( this, savedInstanceState );
            // Order of setup: bfgManager is initialized with this activity and the saved state,
            // then told the activity was created. After that come purchase service setup, the
            // observers and the loading dialog.
            bfgManager.sharedInstance().activityCreated( this );
            
            // Connect to bfgPurchase
            bfgPurchase.sharedInstance().setupService( this );
            
            
            // Each registration names a handler method of this class as a string, so the
            // notification_ method names below must stay the same as those strings.
            setupNotificationObservers();
            
            // The loading dialog runs on its own fixed timer and does not track actual loading
            // progress.
            startLoadDialog();
    }
    
    /**
     * Handles the two actions in the filter that onResume builds by calling this activity's own
     * lifecycle methods: screen off pauses and user present (unlock) resumes. Any other action
     * does nothing.
     */
    public void onReceive(Context context, Intent intent) {
    				
    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
    		Log.v(TAG, "In Method:  ACTION_SCREEN_OFF");
    		onPause();
    	}
    	else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
    		Log.v(TAG, "In Method: ACTION_USER_PRESENT");
    		onResume();
    	}
    }

    @Override
    protected void onRestart()  // for accessing more games
    {
    	Log.d(TAG,"onRestart");
    	super.onRestart();
    }
    @Override
    protected void onStart()
    {
    	Log.d(TAG,"onStart");
        super.onStart();
        // Without an initialized bfgManager the activity finishes itself. This class's finish also
        // calls onDestroy directly.
        if ( !bfgManager.isInitialized() )
        {
                Log.d( TAG, "Attempting to create child activity, but bfgManager not initialized. Finishing child activity." );
                finish();
        }
        else
        {
        	if ( bfgManager.isInitialized() )
        	{
        		// Purchase service use starts on every onStart, before the explicit onResume below
        		// resumes it.
        		bfgPurchase.sharedInstance().startUsingService();
        	}
        	else
        	{
        		Log.d( TAG, "Error: bfgPurchase not initialized!" );
        	}
        	// onResume is called here as well as by the system after onStart, so a normal start
        	// runs it twice. The m_receiver null check stops a second receiver registration.
        	onResume();
        }
    }

    @Override
    public void onStop()
    {
    	Log.d(TAG,"onStop");  
        // onPause is called here before the superclass stop, so bfgManager and bfgPurchase are
        // paused even if the system already paused the activity. The m_receiver null check stops a
        // second unregister.
        onPause();
        super.onStop();
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) 
    {
    	Log.d(TAG,"onwindowsFocusChange");
    	super.onWindowFocusChanged(hasFocus);
    	
    	// Gaining focus resumes only after branding. Losing focus pauses only after branding and
    	// only when no ignore request is pending, so the more games screen can take focus without
    	// pausing the game.
    	if(hasFocus){
    		m_isWindowFocusChangeFalse = false;
    		if(m_isBrandingCompleted){
    			onResume();
    		}
        } 
        else{
        	m_isWindowFocusChangeFalse = true;
        	if(!m_isIgnoringPauseRequest&&m_isBrandingCompleted)
        		onPause();
        }
    	
    	// A pending ignore request is used up here whatever the focus value, so only the first
    	// focus change after showMoreGames is ignored.
    	if(m_isIgnoringPauseRequest){
    		SetIgnorePauseRequest(false);
    	}	
    }
    
    @Override
    protected void onResume(){
    	Log.d( TAG, "onResume" );
    	
    	// Registered before super.onResume. Broadcasts for screen-off and user-present arrive on
    	// m_handler's looper.
    	if (m_receiver==null){
    		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            m_receiver = new myReceiver();
            registerReceiver(m_receiver, filter, null, m_handler);
    	}
    	super.onResume();
    	
    	// Same guard as onStart: without an initialized bfgManager the activity finishes instead
    	// of resuming the library.
    	if ( !bfgManager.isInitialized() )
        {
                Log.d( TAG, "Attempting to create child activity, but bfgManager not initialized. Finishing child activity." );
                finish();
        }
        else
        {    	
        	bfgManager.sharedInstance().resume( getClass() );
        	bfgPurchase.sharedInstance().resumeUsingService();
        	
        	// If the screen is on but the keyguard is up, DelayedResumeTask checks again after a
        	// short wait. It resumes if the lock is gone and pauses if it is still up.
        	if(isScreenLock()&&isScreenOn()){
        		startDelayedResume();
        	}
        	
        	// Music may resume only if the window has not lost focus since it last gained it.
        	// Example: a focus loss sets m_isWindowFocusChangeFalse, so a resume at that point
        	// stores false. When focus returns and branding is done, onResume runs again and
        	// stores true.
        	if(m_isWindowFocusChangeFalse){
        		m_isWeCanResumeAMusic = false;
        	}
        	else{
        		m_isWeCanResumeAMusic = true;
        	}
        } 	
    }
    
    @Override
    protected void onPause(){	
    	Log.d( TAG, "onPause" );
    	
    	// Paired with the registration in onResume. Setting the field back to null lets the next
    	// onResume register a fresh receiver.
    	if(m_receiver!=null){
    		unregisterReceiver(m_receiver);
    		m_receiver = null;	
    	}
    	        	
    	super.onPause();
    	bfgManager.sharedInstance().pause( getClass() );
    	bfgPurchase.sharedInstance().stopUsingService();
        
    	// While an ignore request is pending, a pause is followed at once by onResume. That
    	// restarts the library and purchase service and registers the receiver again.
    	if(m_isIgnoringPauseRequest){
        	onResume();
        }

    }
    
    @Override
    protected void onDestroy(){ 	
        Log.d( TAG, "onDestroy" );
        // Teardown order: purchase service cleanup, then bfgManager destruction, then observer
        // removal. The default center is null-checked before use.
        bfgPurchase.sharedInstance().cleanupService();
        Log.d( TAG, "Do Cleanupservice" );
        bfgManager.sharedInstance().destroy();
        Log.d( TAG, "Do sharedInstance destroy" );
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        if ( center != null )
        {
            center.removeObserver( this );
        }
        Log.d( TAG, "remove observers" );

    	// System.exit(0) ends the whole process, so all static fields in this class start fresh on
    	// the next launch.
    	System.exit(0);
        super.onDestroy();
        Log.d(TAG,"after super.onDestroy()");
    }
    
    @Override
    public void onBackPressed(){
    	Log.d( TAG, "onBackPressed" );
	    super.onBackPressed();
    }
    
    @Override
    public void finish(){
    	Log.d( TAG, "onFinish" );
        super.finish();
    	// onDestroy is called directly after the superclass finish, so finishing runs the full
    	// teardown above, including the process exit.
    	onDestroy();
    }
    
    // NSNotification observers
    private void setupNotificationObservers()
    {
        // Nine registrations. The first two cover the dashboard main-menu tap and branding
        // completion; the rest cover product information, ask-user, purchase and restore results,
        // and settings changes.
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_to_mainmenu_tapped",      "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU",       null );
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_branding_completed",      "BFGBRANDING_NOTIFICATION_COMPLETED",       null );      
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null );
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_askuser",             "NOTIFICATION_PURCHASE_ASKUSER", null );
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED",          null );
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_failed",    "NOTIFICATION_PURCHASE_FAILED",             null );
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_restore_succeeded",  "NOTIFICATION_RESTORE_SUCCEEDED",  null );
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_restore_failed",     "NOTIFICATION_RESTORE_FAILED",     null );
        NSNotificationCenter.defaultCenter().addObserver( this, "notification_bfgsetting_changed", "NOTIFICATION_BFGSETTING_CHANGED",              null );
        Log.d( TAG, "observers added" );
    }

    // get the SeUnlock product ID.  Use the Settings key if available; otherwise, default to "<app id>.seunlock".
    private String getProductID()
    {
        // Example: with no iap_default_product_id setting and an app identifier of
        // com.example.game, the result is com.example.game.seunlock.
        String sUnlockProductID = bfgSettings.getString( "iap_default_product_id", bfgUtils.getAppIdentifier() + ".seunlock" );
        return sUnlockProductID;
    }

    /**
     * Native code is told to go to the main menu; the dashboard has already told bfgManager that
     * it finished, and this activity stays.
     */
    public void notification_to_mainmenu_tapped( NSNotification notification )
    {
            // Only forwards the request to native code; this handler changes no state in the
            // activity.
            SetNeedGoToMainMenu();
            Log.d( TAG,"SetNeedGoToMainMenu called" );      
    }
    
    public void notification_branding_completed( NSNotification notification)
    {
    	// The static flag is set before native code is told. From now on, focus changes drive
    	// pause and resume.
    	m_isBrandingCompleted = true;
    	SetBrandingCompleted();
        Log.d( TAG, "Branding completed called" );
    }
          
    public void notification_productinformation( NSNotification notification )
    {
            // Always uses the default product ID from getProductID rather than anything in the
            // notification. It only logs the description and price; nothing reaches native code.
            Hashtable<String,Object> productInfo = bfgPurchase.sharedInstance().productInformation( getProductID() );
            String price = (String)productInfo.get( "price" );
            String sBuyPrompt = "Notification Product Information:\n\tDesc:\t'%s'\n\tPrice:\t'%s'";
            Log.d("bfglib", String.format(sBuyPrompt, (String)productInfo.get("description"), price));
            Log.d( TAG, "notification_productinformation called" );          
    }

    public void notification_askuser( NSNotification notification )
    {

          Log.d( TAG, "notification_askuser called" );
    }

    public void notification_purchase_succeeded( NSNotification notification )
    {
            Log.d( TAG, "notification_purchase_succeeded called" );
            // Ignored unless beginPurchase set the flag. Order of steps: the state is stored in
            // native code, the flag is cleared, then the native callback fires.
            if ( m_PurchaseInProgress )
            {
                    // Mark purchase as successful.
                    SetPurchaseState( PURCHASE_SUCCEEDED );
                    m_PurchaseInProgress = false;
    		native_onPurchaseStatusChange( PURCHASE_SUCCEEDED );
            }
    }

    public void notification_purchase_failed( NSNotification notification )
    {
            Log.d( TAG, "notification_purchase_failed called" );
            // Same gating as the success handler. A failure is reported only for a purchase this
            // class started.
            if ( m_PurchaseInProgress )
            {
                    SetPurchaseState( PURCHASE_FAILED );
                    m_PurchaseInProgress = false;
                    native_onPurchaseStatusChange( PURCHASE_FAILED );
            }
    }

    public void notification_restore_succeeded( NSNotification notification )
    {		
            Log.d( TAG, "notification_restore_succeeded called" );
            // Restore results leave m_PurchaseInProgress untouched, so a purchase still pending
            // waits for its own notification.
            if ( m_RestoreInProgress )
            {
                // restore succeeded does not imply anything about purchase/buy
                m_RestoreInProgress = false;    
                SetPurchaseState( PURCHASE_RESTORE_SUCCEEDED );
    			native_onPurchaseStatusChange( PURCHASE_RESTORE_SUCCEEDED );
            }
    }

    public void notification_restore_failed( NSNotification notification )
    {		
    	Log.d( TAG, "notification_restore_failed called" );
        // Clears the restore flag before reporting, as the success handler does, so one restore
        // request yields at most one restore result.
        if ( m_RestoreInProgress ) 
        {
        	// restore failed does not imply anything about purchase/buy
        	m_RestoreInProgress = false;
        	SetPurchaseState( PURCHASE_RESTORE_FAILED );  	
    		native_onPurchaseStatusChange( PURCHASE_RESTORE_FAILED );
        }
    }

    public void notification_bfgsetting_changed( NSNotification notification )
    {
            Log.d( TAG, "notification_bfgsetting_changed" );
    }
    
    //
    // Native callbacks
    //
    private static native void native_onPurchaseStatusChange(int PurchaseStatus);
    //
    // Native declarations for BFG notifications
    //
    public native void SetBrandingCompleted();
    //
    public native void SetNeedGoToMainMenu();
    //
    public native void SetPurchaseState(int state);
    
    public bfgManager getBFGManager()
    {
        // Gives callers the bfgManager singleton itself, for calls that have no wrapper here.
        return bfgManager.sharedInstance();
    }

    public boolean checkForInternetConnection( boolean sendNotification )
    {
        // The flag is passed straight through. The result is whatever bfgManager reports for
        // connectivity.
        return bfgManager.sharedInstance().checkForInternetConnection( sendNotification );
    }

    public long currentPlaytime()
    {
        return bfgManager.sharedInstance().currentPlaytime();
    }

    public void hideAds()
    {
        // Calls bfgManager without the null check that the wrappers below use.
        bfgManager.sharedInstance().hideAds();
    }

    public void removeMoreGames()
    {
        // Wrappers from here on check the singleton first and only log when it is null. Nothing is
        // queued or retried.
        if ( bfgManager.sharedInstance() != null )
        {
            bfgManager.sharedInstance().removeMoreGames();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
    }

    public void showAds()
    {
        if ( bfgManager.sharedInstance() != null )
        {
            bfgManager.sharedInstance().showAds();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
    }

    public void showMoreGames()
    {
    	// The ignore request is set before the more games screen opens, so the focus loss it
    	// causes does not pause the game. onWindowFocusChanged clears the request afterwards.
    	SetIgnorePauseRequest(true);
        bfgManager.sharedInstance().showMoreGames();
    }

    public void showPrivacy()
    {
        if ( bfgManager.sharedInstance() != null )
        {
            bfgManager.sharedInstance().showPrivacy();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
    }

    public void showSupport()
    {
        if ( bfgManager.sharedInstance() != null )
        {
            bfgManager.sharedInstance().showSupport();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
    }

    public void showTerms()
    {
        if ( bfgManager.sharedInstance() != null )
        {
            bfgManager.sharedInstance().showTerms();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
    }

    public boolean startAds( int sType )
    {
        // Returns false both when the library call fails and when bfgManager is missing, and
        // callers cannot tell the two apart.
        boolean bSuccess = false;
        if ( bfgManager.sharedInstance() != null )
        {
            bSuccess = bfgManager.sharedInstance().startAds( sType );
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
        return bSuccess;
    }

    public boolean startBranding()
    {
        // Same pattern as startAds: false covers both a failed start and a missing bfgManager.
        boolean bSuccess = false;
        if ( bfgManager.sharedInstance() != null )
        {
            bSuccess = bfgManager.sharedInstance().startBranding();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
        return bSuccess;
    }

    public void stopAds()
    {
        if ( bfgManager.sharedInstance() != null )
        {
            bfgManager.sharedInstance().stopAds();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
    }

    public void stopBranding()
    {
        if ( bfgManager.sharedInstance() != null )
        {
            bfgManager.sharedInstance().stopBranding();
        }
        else
        {
            Log.d( TAG, "Error: bfgManager not initialized" );
        }
    }

    //
    // bfgGameReporting functions
    //
    public void logMainMenuShown()
    {
        // The bfgGameReporting wrappers below all follow this shape: null-check the singleton,
        // forward the arguments unchanged, and log when it is missing.
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logMainMenuShown();
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logRateMainMenuCanceled()
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logOptionsShown()
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logOptionsShown();
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    // pass NULL for ProductID if you don't know it.
    public void logPurchaseSuccessful( String ProductID )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            // A null ID selects the library's no-argument overload instead of passing null
            // through.
            if ( ProductID == null )
            {
                bfgGameReporting.sharedInstance().logPurchaseSuccessful();
            }
            else
            {
                bfgGameReporting.sharedInstance().logPurchaseSuccessful( ProductID );
            }
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logPurchaseMainMenuShown()
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logPurchasePayWallShown( String ItemID )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logPurchasePayWallShown( ItemID );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logLevelStart( String pLevelName )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logLevelStart( pLevelName );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logLevelFinished( String pLevelName )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logLevelFinished( pLevelName );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logMiniGameStart( String pGameName )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logMiniGameStart( pGameName );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logMiniGameSkipped( String pGameName )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logMiniGameSkipped( pGameName );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logMiniGameFinished( String pGameName )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logMiniGameFinished( pGameName );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logAchievementEarned( String pAchievementName )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logAchievementEarned( pAchievementName );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    public void logTellAFriendTapped()
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logTellAFriendTapped();
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    // pass the button that was tapped to BFG
    public void logIAPButtonTapped( int pButtonID )
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            // The button ID is passed unchanged; this class gives it no meaning.
            bfgGameReporting.sharedInstance().logIAPButtonTapped( pButtonID );
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }

    // mark the current game as finished; indicate this to BFG
    public void logGameCompleted()
    {
        if ( bfgGameReporting.sharedInstance() != null )
        {
            bfgGameReporting.sharedInstance().logGameCompleted();
        }
        else
        {
            Log.d( TAG, "Error: bfgGameReporting not initialized" );
        }
    }
    //
    // end bfgGameReporting functions
    //

    //
    // bfgPurchase functions
    //
    public boolean acquireProductInformation( String productID )
    {
        // Returns false when bfgPurchase is missing. A null productID selects the library's
        // no-argument form.
        boolean bSuccess = false;
        if ( bfgPurchase.sharedInstance() != null )
        {
            if ( productID == null )
            {
                bSuccess = bfgPurchase.sharedInstance().acquireProductInformation();
            }
            else
            {
                bSuccess = bfgPurchase.sharedInstance().acquireProductInformation( productID );
            }
        }
        else
        {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
        }
        return bSuccess;
    }

    public boolean beginPurchase( String productID )
    {
        boolean bSuccess = false;
        if ( bfgPurchase.sharedInstance() != null )
        {
            if ( productID == null )
            {
                bSuccess = bfgPurchase.sharedInstance().beginPurchase();
            }
            else
            {
                bSuccess = bfgPurchase.sharedInstance().beginPurchase( productID );
            }
            // Set after the call returns, whatever bSuccess is, so a later purchase notification
            // is accepted even if beginPurchase returned false.
            m_PurchaseInProgress = true;
        }
        else
        {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
        }
        return bSuccess;
    }

    public void cleanupService()
    {
        if ( bfgPurchase.sharedInstance() != null )
        {
            bfgPurchase.sharedInstance().cleanupService();
        }
        else
        {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
        }
    }

    public void completePurchase( String productID )
    {
        if ( bfgPurchase.sharedInstance() != null )
        {
            // The product ID is forwarded as given, with no null branch, unlike the neighbouring
            // purchase wrappers.
            bfgPurchase.sharedInstance().completePurchase( productID );
       }
       else
       {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
       }
    }

    public boolean isPurchased( String productID )
    {
        // Returns false when bfgPurchase is missing, which looks the same as "not purchased" to
        // the caller.
        boolean bIsPurchased = false;
        if ( bfgPurchase.sharedInstance() != null )
        {
            if ( productID == null )
            {
                bIsPurchased = bfgPurchase.sharedInstance().isPurchased();
            }
            else
            {
                bIsPurchased = bfgPurchase.sharedInstance().isPurchased( productID );
            }
        }
        else
        {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
        }
        return bIsPurchased;
    }

    private Hashtable<String,Object> productInformation()
    {
        // Both productInformation overloads return null when bfgPurchase is missing. The Get...
        // methods below turn that null into their initial empty string.
        Hashtable<String,Object> dictionary = null;
        if ( bfgPurchase.sharedInstance() != null )
        {
            dictionary = bfgPurchase.sharedInstance().productInformation();
        }
        else
        {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
        }
        return dictionary;
    }

    private Hashtable<String,Object> productInformation( String productID )
    {
        Hashtable<String,Object> dictionary = null;
        if ( bfgPurchase.sharedInstance() != null )
        {
            dictionary = bfgPurchase.sharedInstance().productInformation( productID );
        }
        else
        {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
        }
        return dictionary;
    }

    //
    // return functions
    //
    public String GetProductInformationPrice( String productID )
    {
        // Example: if productInfo is null, the initial empty string is returned. If productInfo
        // has no "price" key, Hashtable.get returns null, and null is returned.
        String price = "";
        Hashtable<String,Object> productInfo = null;
        if ( productID == null )
        {
            productInfo = productInformation();
        }
        else
        {
            productInfo = productInformation( productID );
        }
        if ( productInfo != null )
        {
            price = (String)productInfo.get( "price" );
        }
        return price;
    }

    public String GetProductInformationTitle( String productID )
    {
        // Same lookup as the price getter but for "title"; a missing key also gives null.
        String title = "";
        Hashtable<String,Object> productInfo = null;
        if ( productID == null )
        {
            productInfo = productInformation();
        }
        else
        {
            productInfo = productInformation( productID );
        }
        if ( productInfo != null )
        {
            title = (String)productInfo.get( "title" );
        }
        return title;
    }

    public String GetProductInformationDescription( String productID )
    {
    	// Logs the requested ID and the whole product map at verbose level, which helps when
    	// checking which keys the library supplies.
    	Log.d(TAG,"productid is "+productID);
        String desc = "";
        Hashtable<String,Object> productInfo = null;
        if ( productID == null )
        {
            productInfo = productInformation();
        }
        else
        {
            productInfo = productInformation( productID );
        }
        Log.d(TAG,"get Product Information");
        Log.v(TAG, "pInfo: "+productInfo);
        if ( productInfo != null )
        {
            desc = (String)productInfo.get( "description" );
        }
        return desc;
    }

    public String GetProductInformationSkProduct( String productID )
    {
        // Reads "skproduct" from the same map; the cast means a non-String value there would throw
        // ClassCastException.
        String skproduct = "";
        Hashtable<String,Object> productInfo = null;
        if ( productID == null )
        {
            productInfo = productInformation();
        }
        else
        {
            productInfo = productInformation( productID );
        }
        if ( productInfo != null )
        {
            skproduct = (String)productInfo.get( "skproduct" );
        }
        return skproduct;
    }

    public void restorePurchase( String productID )
    {
        if ( bfgPurchase.sharedInstance() != null )
        {
            if ( productID == null )
            {
                // Any RuntimeException from the restore request or from the purchase-ended call is
                // swallowed. If the restore request throws, notification_purchase_ended is
                // skipped.
                try{
                	bfgPurchase.sharedInstance().restorePurchase();
                	// bfgManager is told the purchase flow ended right after the restore request
                	// is issued, without waiting for the result.
                	bfgManager.sharedInstance().notification_purchase_ended(null);
                }
                catch ( RuntimeException e) {
                }    
            }
            else
            { 
                try{
                	bfgPurchase.sharedInstance().restorePurchase( productID );
                	bfgManager.sharedInstance().notification_purchase_ended(null);
                }
                catch ( RuntimeException e) {
                } 
            }
            // Set even when an exception was swallowed above, so the restore handlers accept the
            // next restore result.
            m_RestoreInProgress = true;
        }
        else
        {
            Log.d( TAG, "Error: bfgPurchase not initilized" );
        }
    }
    //
    // end bfgPurchase functions
    //

    //
    // bfgRating functions
    //
    public void immediateTrigger()
    {
    	
        if ( bfgRating.sharedInstance() != null )
        {
            // Passes the shared activity reference, which is the newest activity that ran
            // onCreate.
            bfgRating.sharedInstance().immediateTrigger(m_activity);
        }
        else
        {
            Log.d( TAG, "Error: bfgRating not initilized" );
        }
    }

    public void mainMenuRateApp()
    {
        if ( bfgRating.sharedInstance() != null )
        {
            bfgRating.sharedInstance().mainMenuRateApp();
        }
        else
        {
            Log.d( TAG, "Error: bfgRating not initilized" );
        }
    }

    public void reset()
    {
        if ( bfgRating.sharedInstance() != null )
        {
            bfgRating.sharedInstance().reset();
        }
        else
        {
            Log.d( TAG, "Error: bfgRating not initilized" );
        }
    }

    public void userDidSignificantEvent( boolean canPromptForRating )
    {
        if ( bfgRating.sharedInstance() != null )
        {
            // The flag is forwarded unchanged; whether a prompt appears is decided by bfgRating.
            bfgRating.sharedInstance().userDidSignificantEvent( canPromptForRating );
        }
        else
        {
            Log.d( TAG, "Error: bfgRating not initilized" );
        }
    }

    public String getEventData( int index )
    {
        String sKVEventData = null;
        if ( bfgRating.sharedInstance() != null )
        {
            // Returns null whenever the guard fails; otherwise it returns whatever bfgReporting
            // holds for that index.
            sKVEventData = bfgReporting.sharedInstance().getEventData( index );
        }
        else
        {
            Log.d( TAG, "Error: bfgRating not initilized" );
        }
        return sKVEventData;
    }

    //
    // bfgReporting functions
    //
    public void logData( int index, String value )
    {
        if ( bfgReporting.sharedInstance() != null )
        {
            // The bfgReporting wrappers pass index and value through unchanged. Index meaning and
            // range are defined by the library.
            bfgReporting.sharedInstance().logData( index, value );
        }
        else
        {
            Log.d( TAG, "Error: bfgReporing not initilized" );
        }
    }

    public void logDataAppend( int index, String append )
    {
        if ( bfgReporting.sharedInstance() != null )
        {
            bfgReporting.sharedInstance().logDataAppend( index, append );
       }
       else
       {
            Log.d( TAG, "Error: bfgReporing not initilized" );
       }
    }

    public void logDataIncrement( int index )
    {
        if ( bfgReporting.sharedInstance() != null )
        {
            bfgReporting.sharedInstance().logDataIncrement( index );
        }
        else
        {
            Log.d( TAG, "Error: bfgReporing not initilized" );
        }
    }

    public void logEvent( String message )
    {
        if ( bfgReporting.sharedInstance() != null )
        {
            bfgReporting.sharedInstance().logEvent( message );
       }
       else
       {
            Log.d( TAG, "Error: bfgReporing not initilized" );
       }
    }

    //
    // bfgSettings functions
    //
    public int getInteger( String key, int default_value )
    {
        // Each settings getter is a static library call with no availability check, and the
        // caller's default goes straight through.
        return bfgSettings.getInteger( key, default_value );
    }

    public long getLong( String key, long default_value )
    {
        return bfgSettings.getLong( key, default_value );
    }

    public String getString( String key, String default_value )
    {
        return bfgSettings.getString( key, default_value );
    }

    public boolean getBoolean( String key, boolean default_value )
    {
        return bfgSettings.getBoolean( key, default_value );
    }

    public double getDouble( String key, double default_value )
    {
        return bfgSettings.getDouble( key, default_value );
    }

    //
    //
    // Newsletter support
    //
    //

    public void displayNewsletter()
    {
        // Passes this activity as the context for the newsletter screen.
        bfgSplash.displayNewsletter( this );
    }

    public boolean getNewsletterSent()
    {
        return bfgSplash.getNewsletterSent();
    }

    public void setNewsletterSent( boolean isSent )
    {
        bfgSplash.setNewsletterSent( isSent );
    }

    // launch the native mail client w/ the specified text
    public void sendEMail( String to, String subject, String message )
    {
        // ACTION_SEND with a chooser lets the user pick any app that handles text/html. The single
        // recipient goes into a String array, as EXTRA_EMAIL expects, and Html.fromHtml turns the
        // HTML message into styled text.
        Intent viewIntent = new Intent( Intent.ACTION_SEND );
        viewIntent.setType( "text/html" );
        viewIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { to } );
        viewIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
        viewIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( message ) );
        startActivity( Intent.createChooser( viewIntent, "Send mail..." ) );
    }
    
    // shows a progress dialog while the app is loading
    public void startLoadDialog()
    {
    	// Each call replaces the stored task, so dismissLoadDialog only reaches the newest dialog.
    	m_loaderViewTask = new LoadViewTask();
    	m_loaderViewTask.execute();
    }
    
    
    
    private void startDelayedResume()
    {
    	//Open another task to wait for the screen to be unlocked.
    	DelayedResumeTask d = new DelayedResumeTask();
    	// A new task is made on every call, so several locked resumes each schedule their own
    	// delayed check.
    	d.execute();
    }
    
    //dismiss the loading progress dialog
    public void dismissLoadDialog()
    {	
    	// Does nothing before startLoadDialog. Otherwise it dismisses the dialog while the task's
    	// timer may still be running.
    	if(m_loaderViewTask!=null)//For safe.
    	{
    		m_loaderViewTask.m_progressDialog.dismiss();
    	}
    }
    
    private boolean isScreenOn()
    {
    	PowerManager myPower = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
    	// PowerManager.isScreenOn reports whether the display is on, whether or not the keyguard
    	// is up.
    	boolean checkScreen =  myPower.isScreenOn();
    	Log.d(TAG,"IsScreenOn? "+checkScreen);
    	
    	return checkScreen;
    }
    
    private boolean isScreenLock()
    {
    	KeyguardManager myKeyManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
    	// True while the keyguard restricts input, that is, while the lock screen is showing.
    	boolean checkKeyguard = myKeyManager.inKeyguardRestrictedInputMode();
    	Log.d(TAG,"inKeyguardRestrictedInputMode? "+checkKeyguard);
    	// if it is locked then return true otherwise return false
    	return checkKeyguard;
    }
    
    public void fixWindowOrientation()
    {
    	// Get an instance of the WindowManager
    	WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display mDisplay = mWindowManager.getDefaultDisplay();
    	// Obtain the count of pixels the width and height of the view contains
    	int display_width = mDisplay.getWidth();
    	int display_height = mDisplay.getHeight();
    	// Width, height and rotation are read only for logging. The requested orientation always
    	// comes from m_deviceRotation.
    	int display_orientation = mDisplay.getRotation();
    	// set the requested orientation of the activity
    	setRequestedOrientation(m_deviceRotation);
    	
    	// log the display properties
    	Log.d(TAG, "display_width: "+display_width);
    	Log.d(TAG, "display_height: "+display_height);
    	Log.d(TAG, "display_orientation: "+display_orientation);
    	
    }

public boolean isWeCanResumeAMusic() {
	// Returns the value stored by the last onResume that got past the bfgManager check; it is
	// false before the first such resume.
	return m_isWeCanResumeAMusic;
}
    
    //A Task which waits 300 milliseconds, then resumes the activity if the
    //screen is unlocked or pauses it if the screen is still locked.
    private class DelayedResumeTask extends AsyncTask<Void,Integer,Void>
    {
    	/**
    	 * Runs on the UI thread after the wait. If the screen is off, nothing happens; if it is on
    	 * and unlocked, the activity resumes; if it is still locked, the activity pauses. Example:
    	 * the user unlocks within 300 ms, so onResume runs again.
    	 */
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		
    		//got a chance that the app has been destroyed.
    		
    		mybfglib lib = GetSharedInstance();
    		// GetSharedInstance is read when the task completes, so it reflects any newer activity
    		// created during the wait. The screen checks themselves use the outer activity.
    		if(lib!=null)
    		{
    			if(isScreenOn())
    			{
    				if(isScreenLock()==false)
    				{
 		 				lib.onResume();	
    				}
    				else
    				{
    					lib.onPause();
    				}
    			}
    		}
    		else
    		{
    			//Activity has been destroyed.Don't need do anything
    		}	
    	}
   
		@Override
		protected Void doInBackground(Void... params) {
			
            try
            {
           		synchronized (this)
           		{
          			// wait(300) on the task's own monitor, which nothing notifies, so it works as
          			// a 300 ms sleep on the background thread.
          			wait(300);
          		}	
         	}
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }   	
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		
		}
    }
    	
    		
    /**
     * The dialog is built from m_activity when the task is constructed, so the task must be
     * created after onCreate assigns that field.
     */
    private class LoadViewTask extends AsyncTask<Void,Integer,Void>
    {
      //progress dialog used for our loading view.
  	  public ProgressDialog m_progressDialog = new ProgressDialog(m_activity);
  	  @Override
  	  protected void onPreExecute()
  	  {
  		  // Runs on the UI thread before doInBackground, so the dialog is visible before the timer
  		  // starts.
  		  m_progressDialog.setMessage(" please wait while loading............");
  		  m_progressDialog.show();
  	  }
    
  	  @Override
  	  protected Void doInBackground( Void... params ) 
  	  {
  		  try 
  		  {
  			  int i = 0;
  			  synchronized (this) 
  			  {
  				  // The loop runs for i = 0 to 4: five 850 ms waits, about 4.25 s in all. It
  				  // publishes 25, 50, 75, 100 and then 125.
  				  while(i<=4)
  				  {
     					  wait(850);
     					  i++;
     					  publishProgress(i*25);
  				  }
  			  }
  		  } 
  		  catch (InterruptedException e) 
  		  {
  			  e.printStackTrace();
  		  }
  		  // The task defines no onPostExecute, so finishing the timer does not close the dialog;
  		  // only dismissLoadDialog does.
  		  return null;
  	  }

  	@Override
  	protected void onProgressUpdate(Integer... progress) {
  		// Runs on the UI thread for each publishProgress call. The last value, 125, is above a
  		// ProgressDialog's default maximum of 100.
  		m_progressDialog.setProgress(progress[0]);
  	}
  	    
  	  
    }
       
}
