/*
 * Implements in-app purchasing for the Google store on top of bfgPurchase. A BillingService sends
 * purchase and restore requests, and the results come back later through a PurchaseObserver
 * subclass registered with ResponseHandler. Product ids are lowercased on entry, so the
 * active-purchase and active-restore vectors and the stored purchase keys are matched
 * case-insensitively. A finished purchase is recorded by saving a generated key under
 * "PURCHASEKEY-" plus the id in bfgSettings, and isPurchased regenerates that key and compares it
 * with the saved one. Outcomes are posted as named notifications through NSNotificationCenter. The
 * expected order of calls is setupService, then startUsingService, and finally cleanupService and
 * destroy.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.telvator.purchase.google.BillingService;
import com.telvator.purchase.google.PurchaseDatabase;
import com.telvator.purchase.google.PurchaseObserver;
import com.telvator.purchase.google.ResponseHandler;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Store-specific purchase backend; it is also the listener for the reporting connection that
 * reportPurchaseCompletedSuccessfully opens.
 */
class bfgPurchaseGoogle extends bfgPurchase implements bfgURLConnectionListener {
    private final static String appstoreName = "google";
    /**
     * Preference key in the activity's private preferences, set to true after the first successful
     * restore so that restoreDatabase does not restore again.
     */
    private final static String DB_INITIALIZED = "db_initialized";
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    private IABPurchaseObserver mIABPurchaseObserver;
    private Handler mHandler;
    /**
     * Ids known to be owned, loaded from the purchase database at start and extended on every
     * PURCHASED state change; acquireProductInformation answers only for these.
     */
    private Set<String> mOwnedItems;
    private Cursor mOwnedItemsCursor;
    private Activity mActivity;
    /**
     * Lowercased ids whose purchase request the billing service accepted. An id is added only in
     * completePurchase and removed by cancelPurchase, by any state change, or by a response other
     * than RESULT_OK.
     */
    private Vector<String> mActivePurchases = new Vector<String>();
    /**
     * Ids with a restore in flight, used only to skip duplicate restore calls; every restore
     * response clears the whole vector.
     */
    private Vector<String> mActiveRestores = new Vector<String>();

    bfgPurchaseGoogle() {
        super();
        // When the setting is absent the id stays null, and every no-argument variant below logs
        // an error and returns false or null.
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        if (mDefaultProductId != null)
            mDefaultProductId = mDefaultProductId.toLowerCase();
    }

    @Override
    public void setupService(Activity activity) {
        mHandler = new Handler();
        // The observer is given this handler, so its callbacks are delivered through it.
        mIABPurchaseObserver = new IABPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        mActivity = activity;
        mPurchaseDatabase = new PurchaseDatabase(activity);
    }

    public boolean startUsingService() {
        boolean isSuccessful = false;
        mOwnedItems = new HashSet<String>();
        // This cursor stays open for the life of the service and is handed to the activity to
        // manage; onPurchaseStateChange requeries it.
        mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
        mActivity.startManagingCursor(mOwnedItemsCursor);
        // The observer is registered before any request is sent, so callbacks caused by the
        // billing check below can reach it.
        ResponseHandler.register(mIABPurchaseObserver);
        // When billing is unsupported the method returns false and mOwnedItems stays empty, so
        // acquireProductInformation then returns false for every id.
        if (mBillingService.checkBillingSupported()) {
            isSuccessful = true;
            // This second cursor is read and closed here; the finally block releases it even if
            // the column lookup throws.
            Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
            if (cursor != null) {
                Set<String> ownedItems = new HashSet<String>();
                try {
                    // The "_id" column holds the product id.
                    int productIdCol = cursor.getColumnIndexOrThrow("_id");
                    while (cursor.moveToNext()) {
                        String productId = cursor.getString(productIdCol);
                        ownedItems.add(productId);
                    }
                } finally {
                    cursor.close();
                }
                // The ids are copied in only after the whole cursor has been read.
                mOwnedItems.addAll(ownedItems);
            }
        }
        return isSuccessful;
    }

    public void resumeUsingService() {
    }

    public void stopUsingService() {
        // Cancels a report still in progress. resumeUsingService does nothing, so a cancelled
        // report is not sent again.
        if (mReportingConnection != null) {
            mReportingConnection.cancelConnection();
            mReportingConnection = null;
        }
    }

    public void cleanupService() {
        // The observer is unregistered first, so no callback arrives after the database is closed
        // and the service is unbound.
        ResponseHandler.unregister(mIABPurchaseObserver);
        if (mPurchaseDatabase != null)
            mPurchaseDatabase.close();
        if (mBillingService != null) {
            mBillingService.unbind();
        }
    }

    public void destroy() {
        super.destroy();
        // The vectors are set to null here, so any later purchase call throws
        // NullPointerException; destroy has to be the last call.
        mActivePurchases.clear();
        mActivePurchases = null;
        mActiveRestores.clear();
        mActiveRestores = null;
    }

    /**
     * No store request is made: the method returns true and posts the notification only for ids
     * already owned. It needs startUsingService first, because mOwnedItems is null until then.
     */
    public boolean acquireProductInformation(String productId) {
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return false;
        }

        boolean isSuccessful = false;
        productId = productId.toLowerCase();
        if (mOwnedItems.contains(productId)) {
            isSuccessful = true;
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
        return isSuccessful;
    }

    public Hashtable<String, Object> productInformation() {
        Hashtable<String, Object> info = null;
        if (mDefaultProductId == null) {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            // mProductInformation comes from the base class and is keyed by lowercased id.
            info = (Hashtable<String, Object>) mProductInformation.get(mDefaultProductId);
        }
        return info;
    }

    public Hashtable<String, Object> productInformation(String productId) {
        Hashtable<String, Object> info = null;
        if (productId != null) {
            productId = productId.toLowerCase();
            info = (Hashtable<String, Object>) mProductInformation.get(productId);
        }
        return info;
    }

    public boolean isPurchased() {
        boolean isPurchased = false;
        if (mDefaultProductId == null) {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            isPurchased = isPurchased(mDefaultProductId);
        }
        return isPurchased;
    }

    public boolean isPurchased(String productId) {
        boolean isPurchased = false;
        productId = productId.toLowerCase();
        String savedKey = bfgSettings.getString("PURCHASEKEY-" + productId, "");
        String expectedKey = genKeyForProductId(productId);
        // compareTo returning 0 means the two strings are equal, so a purchase counts only when
        // the saved key matches the key generated now.
        if (expectedKey.compareTo(savedKey) == 0)
            isPurchased = true;
        return isPurchased;
    }

    public boolean beginPurchase() {
        boolean isSuccessful = false;
        if (mDefaultProductId == null) {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            isSuccessful = beginPurchase(mDefaultProductId);
        }
        return isSuccessful;
    }

    /**
     * Billing is not contacted here: the method clears any active entry for the id and posts
     * ASKUSER, and completePurchase sends the actual request.
     */
    public boolean beginPurchase(String productId) {
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return false;
        }
        productId = productId.toLowerCase();
        // Removing the id lets the next completePurchase send a fresh request, since
        // completePurchase skips ids that are already active.
        cancelPurchase(productId);
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        return true;
    }

    public boolean isPurchaseActive() {
        boolean isActive = false;
        if (mDefaultProductId == null) {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            isActive = isPurchaseActive(mDefaultProductId);
        }
        return isActive;
    }

    public boolean isPurchaseActive(String productId) {
        productId = productId.toLowerCase();
        return mActivePurchases.contains(productId);
    }

    public void restorePurchase() {
        if (mDefaultProductId == null) {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            restorePurchase(mDefaultProductId);
        }
    }

    /**
     * The billing call takes no product id and restores all transactions. The id only serves to
     * skip duplicate restores and to label the notification.
     */
    public void restorePurchase(String productId) {
        productId = productId.toLowerCase();
        if (!mActiveRestores.contains(productId)) {
            mActiveRestores.add(productId);
            mBillingService.restoreTransactions();
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    public void completePurchase(String productId) {

        // A null id falls back to the default id; if that is also null, toLowerCase throws.
        if (productId == null) {
            productId = mDefaultProductId;
        }

        productId = productId.toLowerCase();

        boolean isSuccessful = false;
        // status 0 means the internet is not reachable
        if (!mActivePurchases.contains(productId) && (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)) {
            isSuccessful = mBillingService.requestPurchase(productId, null);
        }
        NSNotification notification;
        if (isSuccessful) {
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
            // The id is recorded only after the request was accepted, so a failure leaves nothing
            // to clean up.
            mActivePurchases.add(productId);
        } else {
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
        }
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

    }

    /**
     * Only local state is cleared; the billing service is not told.
     */
    public void cancelPurchase(String productId) {
        productId = productId.toLowerCase();
        int idx = mActivePurchases.indexOf(productId);
        if (idx != -1) {
            mActivePurchases.removeElementAt(idx);
        }
    }

    /**
     * Lowercasing makes "Gem_Pack" and "gem_pack" produce the same key.
     */
    protected String genKeyForProductId(String productId) {
        productId = productId.toLowerCase();
        return super.genKeyForProductId(productId);
    }

    public void reportPurchaseCompletedSuccessfully() {
        if (mDefaultProductId == null) {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            reportPurchaseCompletedSuccessfully(mDefaultProductId);
        }
    }

    public void reportPurchaseCompletedSuccessfully(String productId) {
        productId = productId.toLowerCase();

        Hashtable<String, Object> productInfo = (Hashtable<String, Object>) mProductInformation.get(productId);
        String price;
        // When no product information is cached, the price becomes an empty string so the event is
        // still logged.
        if (productInfo != null) {
            price = (String) productInfo.get("price");
        } else {
            price = "";
        }
        String playtime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
        Hashtable<String, String> paramList = new Hashtable<String, String>();
        paramList.put("productId", productId);
        paramList.put("price", price);
        paramList.put("playtime", playtime);
        bfgReporting.sharedInstance().logEvent("purchase_successful", paramList);

        String urlString = "VAR_SERVER/2/iap_notification.php?bfgudid=VAR_UDID&id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST";
        // Only the product id placeholder is filled in here; bfgUtils.replaceURLKeywords fills in
        // the remaining VAR_ keywords.
        urlString = urlString.replaceAll("VAR_PROD_ID", productId);

        // Replaces any earlier connection reference; stopUsingService cancels only the most recent
        // one.
        mReportingConnection = new bfgURLConnection(bfgUtils.replaceURLKeywords(urlString), this);
        mReportingConnection.start();
    }

    /**
     * Runs a full restore only until a successful restore response sets DB_INITIALIZED.
     */
    private void restoreDatabase() {
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
            if (!initialized) {
                mBillingService.restoreTransactions();
            }
        }
    }

    private void logProductActivity(String productId, String activity) {
        String out = "Activity '" + activity + "' logged for product '" + productId + "'";
        Log.d("bfgPurchase", out);
    }

    /**
     * Receives billing callbacks and turns them into stored purchase keys, changes to the active
     * vectors and notifications.
     */
    private class IABPurchaseObserver extends PurchaseObserver {

        public IABPurchaseObserver(Handler handler) {
            super(bfgManager.getParentViewController(), handler);
        }

        public void onBillingSupported(boolean supported) {
            // Billing support triggers the one-time restore; lack of support is reported as
            // RESTORE_FAILED.
            if (supported) {
                restoreDatabase();
            } else {
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        }

        public void onPurchaseStateChange(bfgPurchaseConsts.PurchaseState purchaseState, String productId,
                                          int quantity, long purchaseTime, String developerPayload) {
            if (developerPayload == null) {
                logProductActivity(productId, purchaseState.toString());
            } else {
                logProductActivity(productId, purchaseState + "\n\t" + developerPayload);
            }

            // Only the PURCHASED state records ownership and persists the key; other states just
            // end the pending request below.
            if (purchaseState == bfgPurchaseConsts.PurchaseState.PURCHASED) {
                mOwnedItems.add(productId);
                bfgSettings.set("PURCHASEKEY-" + productId, genKeyForProductId(productId));
                // write persists the key, so isPurchased still finds it after a restart.
                bfgSettings.write();
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }

            // Any state change ends both the pending purchase and the pending restore for this id.
            mActivePurchases.remove(productId);
            mActiveRestores.remove(productId);
            mOwnedItemsCursor.requery();
        }

        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, bfgPurchaseConsts.ResponseCode responseCode) {
            // RESULT_OK only means the request was accepted; ownership arrives later through
            // onPurchaseStateChange, which posts SUCCEEDED.
            if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_OK) {
                logProductActivity(request.mProductId, "sending purchase request");
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            } else if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_USER_CANCELED) {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CANCELLED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                // Cancelled and failed requests both drop the id, so a later completePurchase can
                // send it again.
                mActivePurchases.remove(request.mProductId);
                mActiveRestores.remove(request.mProductId);
            } else {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                mActivePurchases.remove(request.mProductId);
                mActiveRestores.remove(request.mProductId);
            }
        }

        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, bfgPurchaseConsts.ResponseCode responseCode) {
            // Cleared whatever the result, because one restore covers every id.
            mActiveRestores.clear();
            if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_OK) {
                SharedPreferences.Editor edit = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                // The flag is set only on RESULT_OK, so after a failed restore the next
                // billing-supported callback tries again.
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            } else {
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        }
    }

    public String getAppstoreName() {
        return appstoreName;
    }

    public String getCurrentUser() {
        // An unset user is returned as an empty string rather than null.
        return mCurrentUserId == null ? "" : mCurrentUserId;
    }

    public String getSupportURL() {
        String supportId = "1801";
        String supportURL = "http://www.VAR_COUNTRY_CODE.vendor.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
        // Only VAR_SUPPORT_ID is replaced here; VAR_COUNTRY_CODE remains in the returned string.
        supportURL = supportURL.replace("VAR_SUPPORT_ID", supportId);
        return supportURL;
    }

    public void setCurrentUser(String userId) {
        mCurrentUserId = userId;
    }
}
