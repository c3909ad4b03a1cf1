/*
 * Abstract base and single shared instance for in-app purchasing, with concrete stores chosen by
 * name. bfgManager calls initialize once to create the instance. Callers then use sharedInstance()
 * and the abstract lifecycle and purchase methods, and results arrive as NSNotificationCenter
 * notifications named by the constants here. Purchases are recorded by storing a key derived from
 * the product id, and isPurchased compares against it. The no-argument overloads forward to the
 * default product id, which subclasses read from settings. destroy releases state and clears the
 * shared instance so initialize can run again.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import java.util.Hashtable;

/* A wrapper for calling the in app purchase functions (e.g. purchase, validate, etc.)

### Setup

Set up bfgPurchase using the bfgManager in the onCreate method of your applications activity:

	bfgManager.sharedInstance().initializeWithActivity(activity, savedInstanceState);

### Resume

Call this function in the onResume function of your applications activity 

	bfgPurchase.sharedInstance().resumeUsingService();

	
### Notifications

Be sure to handle the following notifications to process the purchasing system:
NOTIFICATION_PURCHASE_STARTED, NOTIFICATION_PURCHASE_SUCCEEDED, NOTIFICATION_PURCHASE_FAILED, NOTIFICATION_PURCHASE_CANCELLED, NOTIFICATION_RESTORE_SUCCEEDED, NOTIFICATION_RESTORE_FAILED, and NOTIFICATION_PURCHASE_PRODUCTINFORMATION

	NOTIFICATION_PURCHASE_PRODUCTINFORMATION		Sent when acquireProductInformation() finishes loading the product's information.
                                                            The price can be retrieved by calling productInformation();
	NOTIFICATION_PURCHASE_STARTED                   Sent when a purchase begins.  Use this notification to display your waiting for purchase screen.
	NOTIFICATION_PURCHASE_SUCCEEDED 				Sent if a user's purchase succeeds.  Use this notification to unlock the purchased content.
	NOTIFICATION_PURCHASE_FAILED                    Sent if a user's purchase fails.
	NOTIFICATION_PURCHASE_CANCELLED					Sent if a user's cancels a pending purchase, optional to handle by application
	NOTIFICATION_RESTORE_SUCCEEDED					Sent after restorePurchase() when a previous purchase is restored.
	NOTIFICATION_RESTORE_FAILED						Sent after restorePurchase() when the restore request could not be processed.
*/
public abstract class bfgPurchase {

	protected static final String TAG = "bfgPurchase";
	
	/**
	 * initialize maps its store name onto these constants with valueOf, so the name must match a
	 * constant exactly, for example "google" or "amazon".
	 */
	public static enum bfgStoreType {
		google,
		amazon
	}
	
	//! The key used to set the full app purchase status in bfgSettings
	public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";

	/******************* Getting setup ***********************/
	
	// Before using bfgPurchase, you must call bfgPurchase.initialize() JUST ONCE

	
	/********************** In App Purchase Notifications ****************************/

	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_PRODUCTINFORMATION" -->
	 A Product information has been retrieved or updated.  
	 */
	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION		= "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_STARTED" -->
	 A product purchase has been started.  It is usually used to apply wait cursor.  
	 */
	public static final String NOTIFICATION_PURCHASE_STARTED 				= "NOTIFICATION_PURCHASE_STARTED";
	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_SUCCEEDED" -->
	 A product has been successfully purchased.  Apply your unlock code here.
	 */
	public static final String NOTIFICATION_PURCHASE_SUCCEEDED 				= "NOTIFICATION_PURCHASE_SUCCEEDED";
	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_FAILED" -->
	 A product purchase has failed or been cancelled.  Remove wait cursor.
	 */
	public static final String NOTIFICATION_PURCHASE_FAILED 				= "NOTIFICATION_PURCHASE_FAILED";
	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_CANCELLED" -->
	 A product purchase has been cancelled.
	 */
	public static final String NOTIFICATION_PURCHASE_CANCELLED 				= "NOTIFICATION_PURCHASE_CANCELLED";
	
	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_ASKUSER" -->
	 Some device platforms may pop up a dialog to ask the user to confirm the request.
	 Prior to ask the user, an NSNotification is sent to allow the application to display
	 a prompt message and freeze the game.  Showing a wait indicator is also acceptable.
	 */
	public static final String NOTIFICATION_PURCHASE_ASKUSER 				= "NOTIFICATION_PURCHASE_ASKUSER";	
	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_NOTALLOWED" -->
	 A product purchase was attempted, but the device rejected it.
	 */
	public static final String NOTIFICATION_PURCHASE_NOTALLOWED 			= "NOTIFICATION_PURCHASE_NOTALLOWED";

	/**<br><!-- defaults to "NOTIFICATION_RESTORE_SUCCEEDED" -->
	 Products have been restored.  Apply unlock code.
	 */
	public static final String NOTIFICATION_RESTORE_SUCCEEDED 				= "NOTIFICATION_RESTORE_SUCCEEDED";
	/**<br><!-- defaults to "NOTIFICATION_RESTORE_FAILED" -->
	 Products restoration has failed.  Remove wait cursor.
	 */
	public static final String NOTIFICATION_RESTORE_FAILED 				= "NOTIFICATION_RESTORE_FAILED";
	/**<br><!-- defaults to "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED" -->
	 Amazon User Id has been successfully set or updated.
	 */
	public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED    = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";

		
	/** receipt validation confirmation key name in bfgManager.purchaseKeys */
	public static final String kPurchaseKeyPrefix = "PURCHASEKEY-";
		
	/**
	 * Set by subclasses. When it is null, the no-argument methods log an error and still forward
	 * null.
	 */
	protected String mDefaultProductId;
	/**
	 * Memo of genKeyForProductId results keyed by product id. It is created in the constructor and
	 * nulled by destroy.
	 */
	protected Hashtable<String, Object> mGenkeyCache;
	/**
	 * User id for the current store account. Subclasses may override getCurrentUser to fall back
	 * to a cached value.
	 */
	protected String mCurrentUserId;

	/**
	 * Maps a product id to that product's information table. It is filled by store callbacks and
	 * cleared and nulled in destroy.
	 */
	protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object>();

	/**
	 * Volatile so the double-checked locking in initialize publishes a fully built instance to
	 * other threads.
	 */
	private static volatile bfgPurchase g_sharedInstance;
	
	//! Return a shared instance of the class
	public static bfgPurchase sharedInstance() throws IllegalStateException
	{
		// Throws instead of creating lazily, because only initialize knows which store type to
		// build.
		if(g_sharedInstance == null)
		{
			Log.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
			throw new IllegalStateException("bfgManager not initialized!  You must call  bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
		}
		return g_sharedInstance;
	}
	
	//! Initializes the object for use. 
	static void initialize(String storeName)
	{	
		// valueOf runs before any locking and throws IllegalArgumentException for an unknown store
		// name, or NullPointerException for null. In either case no instance is created.
		bfgStoreType store = bfgStoreType.valueOf(storeName);
		
		if(g_sharedInstance == null)
		{
			synchronized (bfgPurchase.class)
			{
				// The second null check inside the lock stops two threads that both passed the
				// first check from each building an instance.
				if(g_sharedInstance == null)
				{
					// instantiate concrete type based on the store name
					switch (store)
					{
					case google:
						g_sharedInstance = new bfgPurchaseGoogle();
						break;
					case amazon:
						g_sharedInstance = new bfgPurchaseAmazon();
						break;
					}			
				}
				else
				{
					Log.wtf(TAG, "bfgPurchase already initialized!");
				}
			}
		}
		else
		{
			Log.wtf(TAG, "bfgPurchase already initialized!");
		}
	}
	
	/**
	 * Package-private, so only classes in this package, such as the store subclasses, can
	 * construct one; everyone else goes through initialize.
	 */
	bfgPurchase()
	{
		mGenkeyCache = new Hashtable<String, Object>();
	};

	//! Must be called from Activity's onCreate
	// method before using the bfgPurchase APIs
	public abstract void setupService( Activity ownerActivity );
    
	//! Releases the store service, called from destroy()
	public abstract void cleanupService();
	
	//! Starts listening to the store service
	public abstract boolean startUsingService();
	
	//! this function should be called from activities onResume method
	public abstract void resumeUsingService();
	
	//! this function should be called from activities onPause method
	public abstract void stopUsingService();

	
	/**
     * Should be called when the Activity is destroyed to properly 
     * cleanup the purchase system.
     */
    public void destroy()
    {
    	// Store cleanup runs first, while the subclass state is still intact. After this, the
    	// instance's maps are null, so it must not be used again; call initialize for a new one.
    	cleanupService();
	    mProductInformation.clear();
	    mProductInformation = null;
	    mDefaultProductId = null;
	    mGenkeyCache.clear();
	    mGenkeyCache = null;
	    
	    // null this out so you can call initialize() again after a destroy
		g_sharedInstance = null;
    }
    
	/****************** Product Information *********************/
	
	//! Requests the store information for this product id.
	public abstract boolean acquireProductInformation(String anItem);

	//! Requests the store information for the default product id.
	public boolean acquireProductInformation()
	{
		if(mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
		
		// Forwards even when the id is null, leaving the subclass to handle a null product.
		return acquireProductInformation(mDefaultProductId);
	}
	
	//! Retrieves the product information setup by acquireProductInformation(aProduct).
	public abstract Hashtable<String, Object> productInformation(String aProductName);

	//! Retrieves the product information setup by acquireProductInformation(aProduct).
	public abstract Hashtable<String, Object> productInformation();
	
	//! Checks for existence of a key to determine if a product was purchased.
	public abstract boolean isPurchased(String aProductId);

	//! Checks for existence of a key to determine if a product was purchased.
	public abstract boolean isPurchased();

	//! The primary function to call to purchase a product.
	public abstract boolean beginPurchase(String aProductId);
	public abstract boolean beginPurchase();
	
	//! Restores a previous purchase.
	public abstract void restorePurchase(String aProductId);
	public abstract void restorePurchase();
	
	//! Completes a purchase
	// Needed to implement Amazon's two-step payment process
	public abstract void completePurchase(final String aItem);
	
	
	/*** Validation ***/
	protected bfgURLConnection mReportingConnection;	
	
	//! Reports a successful purchase of the product.
	abstract void reportPurchaseCompletedSuccessfully(final String productId);
	//! Reports a successful purchase of the default product.
	public void reportPurchaseCompletedSuccessfully()
	{
		// Unlike the other no-argument overloads, this one skips the call when no default id is
		// set.
		if(mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
		else
			reportPurchaseCompletedSuccessfully(mDefaultProductId);		
	}
	/**
	 * Product id to bfgUtils.calculateMD5 result, computed once per id and reused. Subclasses
	 * store this value under a purchase key and compare against it to decide ownership.
	 */
	protected String genKeyForProductId(String productId)
	{
		String theKey = (String) mGenkeyCache.get(productId);
		if(theKey == null)
		{
			theKey = bfgUtils.calculateMD5(productId);
			mGenkeyCache.put(productId, theKey);
		}
		return theKey;
	}
	
	//! Calling this will overwrite the amazon returned user id.
	public abstract void setCurrentUser(String anId);
	
	//! Returns the amazon user id.
	public String getCurrentUser() {return mCurrentUserId;};
    
	//! Returns the store's support page URL
    abstract String getSupportURL();
	//! Returns the appstore's name (e.g. "google", "amazon")
    abstract public String getAppstoreName();
  
    /**
     * The listener callbacks for the reporting connection. Status and data are ignored, and an
     * error or finish only drops the mReportingConnection reference.
     */
    public void connection(bfgURLConnectionInterface connection, int status)
	{
	}
	public void connection(bfgURLConnectionInterface connection, byte[] data)
	{
	}
	public void connection(bfgURLConnectionInterface connection, String error)
	{
		mReportingConnection = null;
	}
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
	{		
		mReportingConnection = null;
	}

 	
	// callbacks
	
	public void onProductInfoRetrieved(Item item) {
		// intentionally left blank
	}

	/**
	 * Store callbacks are no-ops here. Only store types that deliver these events, such as the
	 * Amazon subclass, override them.
	 */
	public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse) {
		// intentionally left blank
	}
	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		// intentionally left blank
	};
}
