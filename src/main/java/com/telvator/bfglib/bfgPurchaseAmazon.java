/*
 * Amazon in-app purchasing behind the bfgPurchase interface. A purchase takes two steps.
 * beginPurchase checks connectivity and posts NOTIFICATION_PURCHASE_ASKUSER, then completePurchase
 * sends the Amazon request and records its request id. The observer registered in
 * startUsingService delivers product data, purchase and restore results to the on... callbacks.
 * Those callbacks resolve the product from the receipt or the recorded request id, store the
 * purchase key in bfgSettings and post the result notification. Purchase keys include the Amazon
 * user id, so resumeUsingService should have fetched it before purchases are stored.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.telvator.purchase.amazon.bfgPurchasingObserver;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

//! Wrapper for calling Amazon's in app purchase API
class bfgPurchaseAmazon extends bfgPurchase implements bfgURLConnectionListener {
	
	private static final String appstoreName = "amazon";
	
	private Activity mActivity;
	
	/**
	 * Product id to Amazon request id for purchases in flight. Response callbacks map request ids
	 * back to products through findKeyForValue, and the presence of a key blocks a duplicate
	 * request.
	 */
	private Hashtable<String, String> mActivePurchases;
	/**
	 * Product ids with a pending restore. Results are matched by the receipt's SKU, not by the
	 * stored request id.
	 */
	private Hashtable<String, String> mActiveRestores;
	/**
	 * SKUs whose product data has been requested. An entry is removed when its data arrives.
	 */
	private Vector<String> mActiveProductRequests;
	
	bfgPurchaseAmazon()
	{
		super();

		mActivePurchases = new Hashtable<String, String>();
		mActiveRestores = new Hashtable<String, String>();
		mActiveProductRequests = new Vector<String>();
		
    	// Lowercased so it matches completePurchase, which lowercases every product id before
    	// recording it.
    	mDefaultProductId = bfgSettings.getString("iap_default_product_id",null);
    	if(mDefaultProductId != null)
    		mDefaultProductId = mDefaultProductId.toLowerCase();
	}	
	
	@Override
	public void setupService( Activity ownerActivity )
	{
		mActivity = ownerActivity;
	}
    
	
	/**
	 * Registers an observer built from the activity that setupService saved, so setupService must
	 * run first or the observer gets a null activity.
	 */
	@Override
	public boolean startUsingService() 
	{
	    // for consuming events from Amazon IAP API
		PurchasingManager.registerObserver(new bfgPurchasingObserver(mActivity));
		
		return true;
	}
	
	/**
	 * The user id arrives later through the observer, so generateKey uses the cached setting until
	 * setCurrentUser runs.
	 */
	@Override
    public void resumeUsingService()
	{
	    // current user is unknown until this call is made 	    
	    PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void stopUsingService()
	{
		// nop
	}
	
	@Override
	public void cleanupService() {
		// nop
	}
    
    /**
     * Runs the base cleanup, then nulls the pending maps; any Amazon callback arriving afterwards
     * will fail on them.
     */
    @Override
    public void destroy()
    {
    	super.destroy();
    	
	    mActivePurchases.clear();
	    mActivePurchases = null;
	    
	    mActiveRestores.clear();
	    mActiveRestores = null;

		mActiveProductRequests.clear();
   		mActiveProductRequests = null;
    }

	/**
	 * Returns false without making a request when bfgManager reports no connection. Otherwise it
	 * sends a single-SKU data request and records it as pending, and the answer arrives in
	 * onProductInfoRetrieved.
	 */
	@Override
	public boolean acquireProductInformation(String anItem)
	{
		boolean canDoProductRequest = false;
		
    	if(!bfgManager.sharedInstance().checkForInternetConnection(true))
    	{
    		// bail
    	}
    	else 
    	{	
    		// call sdk API
	    	HashSet<String> productSkus = new HashSet<String>();
	    	productSkus.add(anItem);
	    	PurchasingManager.initiateItemDataRequest(productSkus);
	    	mActiveProductRequests.add(anItem);
	    	
	    	canDoProductRequest = true;
    	}
    	
    	return canDoProductRequest;
	}
    
    @Override
    public Hashtable<String, Object> productInformation()
    {
    	if(mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");

    	return productInformation(mDefaultProductId);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Hashtable<String, Object> productInformation(String productName)
	{
		// Returns null for products whose information has not arrived. The stored tables hold
		// strings, so the cast works through generic erasure.
		return (Hashtable<String, Object>) mProductInformation.get(productName);
	}
	
	@Override
	public boolean isPurchased()
	{
		if(mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
		
		return isPurchased(mDefaultProductId);
	}
	@Override
	public boolean beginPurchase()
	{
		if(mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");

		return beginPurchase(mDefaultProductId);
	}
	
	/**
	 * Nothing is sent to Amazon here. Dropping any pending entry lets the later completePurchase
	 * for this product pass its duplicate check.
	 */
	@Override
	public boolean beginPurchase(String productId)
	{
		boolean couldBeginPurchase = false;
		
    	if(bfgManager.sharedInstance().checkForInternetConnection(true))
    	{
    		// cancel any pending purchases
    		cancelPurchase(productId);
    		
    		// let the user know we're about to prompt them
    		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_PURCHASE_ASKUSER, productId), 0);
		    couldBeginPurchase = true;
    	}
    	
    	return couldBeginPurchase;
	}
	
	/**
     * Returns whether a purchase of the default product is currently in progress.
     * @return boolean whether a purchase was in progress
     */
    public boolean isPurchaseActive()
    {
    	if(mDefaultProductId == null)
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
		
    	return isPurchaseActive(mDefaultProductId);
    }
    public boolean isPurchaseActive(String aProductID)
    {
    	return (mActivePurchases.containsKey(aProductID));
    }

	@Override
	public boolean isPurchased(String productId) {
		// Owned means the setting stored under the user-specific key equals the MD5 key for the
		// product, as written by the purchase and restore callbacks.
		String thePurchaseKey = bfgSettings.getString(generateKey(productId), "");
		return genKeyForProductId(productId).equals(thePurchaseKey);
	}
	
	@Override
	public void restorePurchase() {
		if(mDefaultProductId == null)
	    {
	    	Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
	    }
	    
	    restorePurchase(mDefaultProductId);
	}
	
	@Override
	public void restorePurchase(String aProduct) {

    	// A second restore for the same product is ignored until the first succeeds or fails.
    	// Every restore asks Amazon for all receipts from the beginning.
    	if(!mActiveRestores.containsKey(aProduct))
    	{
    		String requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    	
    		mActiveRestores.put(aProduct, requestId);

    		NSNotification aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_STARTED, aProduct); 
    		NSNotificationCenter.defaultCenter().postNotification(aNotification,0);
    	}
    }

	/**
	 * A null item means the default product. Only one request per lowercased product can be
	 * pending. A pending duplicate, no connectivity or a null request id all post
	 * NOTIFICATION_PURCHASE_FAILED instead of STARTED.
	 */
	@Override
	public void completePurchase(String aItem) {
		// Starts the purchase request with Amazon
		if(aItem == null)
		{
			aItem = mDefaultProductId;
		}
    	aItem = aItem.toLowerCase();
    	boolean purchaseProcessingStarted = false;
    	String requestID = null;
    	if(!mActivePurchases.containsKey(aItem))
    	{
    		if(bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0)
    		{
    			// really no internet!
    		}
    		else
    		{
	    		requestID = PurchasingManager.initiatePurchaseRequest(aItem);
				purchaseProcessingStarted = (requestID != null);
    		}
    	}
    	NSNotification aNotification;
    	if(purchaseProcessingStarted)
    	{
			aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_STARTED, aItem);
			// The request id is recorded so onPurchaseTaskComplete can find the product for
			// responses that carry no receipt.
			mActivePurchases.put(aItem, requestID);    
		}
    	else
    	{
    		aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_FAILED, aItem);
    	}
    	
		NSNotificationCenter.defaultCenter().postNotification(aNotification,0);
    }
    
    /**
     * Cancels a purchase
     */
    public void cancelPurchase(String aProduct)
    {
    	if(mActivePurchases.containsKey(aProduct))
    	{
    		mActivePurchases.remove(aProduct);
    	}
    }
    
    
    /**
     * Linear scan that returns the first key whose value equals value, or null when none does or
     * when value is null. Hashtable holds no null values, so get never returns null here.
     */
    public static String findKeyForValue(Hashtable<String, String> theHashtable, String value){

    	String foundKey = null;

    	for(String key : theHashtable.keySet())
    	{
        	  if (theHashtable.get(key).equals(value)) 
        	  {
        		  foundKey = key;
        		  break;
        	  }
    	}
    	
        return foundKey;
    }
       
    
    /******************* Validation ***********************/
    
    @Override
    protected String genKeyForProductId(String productId) {
		return super.genKeyForProductId(productId);
	}
    
    @Override
    public void reportPurchaseCompletedSuccessfully(final String productId) {

    	// Log reporting
    	Hashtable<String, Object> aProductInformation = productInformation(productId);
    	// Price is empty when product information was never fetched.
    	String price = (aProductInformation != null ? (String) aProductInformation.get("price") : "");
    	String playtime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
		
		Hashtable<String, String> logParams = new Hashtable<String, String>();
		logParams.put("productId", productId);
		logParams.put("price", price);
		logParams.put("playtime", playtime);
		bfgReporting.sharedInstance().logEvent("purchase_successful", logParams);
    	
		String server = "VAR_SERVER";
		String trackURL = "/2/iap_notification.php?bfgudid=VAR_UDID&id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST";
		// The product id is substituted first; every remaining placeholder, including the server,
		// is then filled in by bfgUtils.replaceURLKeywords.
		trackURL = trackURL.replaceAll("VAR_PROD_ID", productId);
		trackURL = bfgUtils.replaceURLKeywords(server + trackURL);

		// Fire-and-forget: the connection's callbacks go to the base class's handlers, which
		// ignore the response.
		new bfgURLConnection(trackURL, this).start();
    }
	
	
    /**************** Amazon Callback Methods ************************/


	@Override
	public void onProductInfoRetrieved(Item item) {
		
		// Save product info
		Hashtable<String, String> anItem = new Hashtable<String, String>();
		anItem.put("price", item.getPrice()); // e.g. $3.99
	    anItem.put("title", item.getTitle());
	    anItem.put("description", item.getDescription());
		
		// Stored under the SKU so productInformation(sku) finds it. The notification that follows
		// carries no product, so listeners must look it up themselves.
		mProductInformation.put(item.getSku(), anItem);
		
		// Remove pending requests
		mActiveProductRequests.remove(item.getSku());
	    
	    // Update anyone who cares
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION, null),0);
	}


	@Override
	public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse)
	{
    	// check response object
		Receipt receipt = purchaseResponse.getReceipt();
		String requestId = purchaseResponse.getRequestId();
	    String eventName = null;
	    String productId = null;
	    NSNotification aNotification;
    	
	    // Only SUCCESSFUL takes the product from the receipt. The other statuses recover it from
	    // the request id recorded by completePurchase, which yields null if the request was
	    // cancelled meanwhile.
	    switch(purchaseResponse.getPurchaseRequestStatus()) {
		    case SUCCESSFUL:
		    	// A successful status without a receipt changes nothing and logs no event, because
		    	// eventName stays null.
		    	if(receipt != null)
		    	{
		    		// handle purchasing
			    	productId = receipt.getSku();
			    	
			    	bfgSettings.set(generateKey(productId), this.genKeyForProductId(productId));
			    	bfgSettings.write();
			    	
		    		mActivePurchases.remove(productId);
			    	
			    	aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED,productId);
					NSNotificationCenter.defaultCenter().postNotification(aNotification,0);
					
	                bfgGameReporting.sharedInstance().logPurchaseSuccessful(productId);
	                
	    		    eventName = "purchase_successful";
		    	}
		    	break;
	        case ALREADY_ENTITLED:
	           // already has purchased these products so we will restore them
	           // send restore transactions for the item
	            Log.d(TAG, "User already owns requested");

	            // handle purchasing
		        productId = findKeyForValue(mActivePurchases, requestId);
		        // An already-owned product is stored as purchased and posted as a restore. The
		        // purchase_successful event is logged even when the product id could not be
		        // recovered.
		        if(productId != null)
		        {
			        mActivePurchases.remove(productId);
			        
			        bfgSettings.set(generateKey(productId), this.genKeyForProductId(productId));
			        bfgSettings.write();
			        
			        aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED,productId);
			        NSNotificationCenter.defaultCenter().postNotification(aNotification,0);
		        }
		        
                eventName = "purchase_successful";
	           break;
	        case INVALID_SKU:
	           // could not purchase
	           productId = findKeyForValue(mActivePurchases, requestId);
	           if(productId != null)
	           {
	        	   mActivePurchases.remove(productId);
	           }
	           
	           // Posted even when productId is null, so listeners may receive a failure with no
	           // product.
	           aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_FAILED,productId);
			   NSNotificationCenter.defaultCenter().postNotification(aNotification,0);
			   
                eventName = "purchase_error";	           
	           break;
	        case FAILED:
                // handle purchasing
                productId = findKeyForValue(mActivePurchases, requestId);
		        if(productId != null)
		        {
			        mActivePurchases.remove(productId);
		        }
		        
			   aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_FAILED,productId);
			   NSNotificationCenter.defaultCenter().postNotification(aNotification,0);
			   
                eventName = "purchase_error";
	            break;
	        default:
	            break;
	    }
        
	    // report event
	    if(eventName != null)
	    {
            // For example, FAILED for an unknown request id logs the Result "purchase_error null "
            // with an empty price.
            String playtime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
            
            Hashtable<String, Object> aProductInformation = productInformation(productId);
        	String price = (aProductInformation != null ? (String) aProductInformation.get("price") : "");
            
            String result = eventName + " " + productId + " " + price;
            Hashtable<String, String> logParams = new Hashtable<String, String>();
            logParams.put("Result", result);
            logParams.put("playtime", playtime);
            bfgReporting.sharedInstance().logEvent("purchase_attempted", logParams);
	    }
	}               
	
	@Override
	public void onPurchaseUpdatesTaskComplete(
			PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
    	// handle restore results
	   switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
	   	case SUCCESSFUL:
	   		// Receipts of any other item type are skipped, because the inner switch has no
	   		// matching case for them.
	   		for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) { 
	   			switch (receipt.getItemType()) {
	   		        case SUBSCRIPTION: // fall through
	   				case ENTITLED:
	                        // check to see if the product id is a known SKU
	                		String productId = receipt.getSku();
	                		// Only products with a pending restorePurchase are recorded. Other
	                		// owned SKUs in the response are ignored.
	                		if(mActiveRestores.containsKey(productId))
							{
								mActiveRestores.remove(productId);
								
						    	bfgSettings.set(generateKey(productId), this.genKeyForProductId(productId));
						    	bfgSettings.write();
						    	
						    	NSNotification aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED,productId);
								NSNotificationCenter.defaultCenter().postNotification(aNotification,0);						    	
							}
				    } // end switch receipt type
	   		} // end for loop
	   		break;
	   	// One failed response clears every pending restore, so each can be requested again.
	   	case FAILED:
	   		// could not process the requests.    			
	   		mActiveRestores.clear();
        	NSNotification aNotification = NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_RESTORE_FAILED,null);
			NSNotificationCenter.defaultCenter().postNotification(aNotification,0);
	   		break;
	   	default:
	   		break;
	   }
	}
	   
	   
	//! Generates a key for storing in bfgSettings
	private String generateKey(final String replacementItem) {
		// Builds the settings key per product and per user, for example product "gem" and user
		// "u1" give "PURCHASEKEY-gem-u1". A purchase stored for one Amazon user is therefore not
		// seen as owned by another.
		return kPurchaseKeyPrefix + replacementItem + "-" + getCurrentUser();
	}
	
	//! Returns the amazon user id, or the cached one if none was set yet.
	@Override
	public String getCurrentUser() {
		// Falls back to the id cached by setCurrentUser, so purchase keys stay stable before the
		// user-id request completes after a restart.
		return (String) (mCurrentUserId != null ? mCurrentUserId : bfgSettings.get("iap_amzn_user_id", ""));
	}
	
	@Override
	public void setCurrentUser(String anId)
	{
		mCurrentUserId = anId;
		
		// The id is cached and the success notification posted only for a non-null id, but a null
		// still clears the in-memory value.
		if(mCurrentUserId != null)
		{
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED,mCurrentUserId),0);						

			// cache current user locally
			bfgSettings.set("iap_amzn_user_id", mCurrentUserId);
			bfgSettings.write();
		}
	}
	

	@Override
	public String getAppstoreName() {
		return appstoreName;
	}
	
	@Override
    public String getSupportURL(){
		String urlStr = "http://www.support-portal.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";		
		urlStr = urlStr.replace("VAR_SUPPORT_ID", "1873");
		
		return urlStr;
    }
}
