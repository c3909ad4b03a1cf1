/*
 * Each request is filed under the id the service returns and removed when that id's response code
 * arrives; the code then goes to the ResponseHandler overload for the request's kind. State
 * changes come in separately, and a PURCHASED item is written to PurchaseDatabase before
 * ResponseHandler hears of it. getService binds the service lazily and unbind drops it, after
 * which the next request binds a new one. setContext has to come before any state change, since
 * the database opens with that context.
 */
package com.telvator.purchase.google;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;

import java.util.Hashtable;

/**
 * The app's side of the Google store's billing service: sends the requests, keeps each one until
 * the store answers it, records bought items in PurchaseDatabase and hands every answer on to
 * ResponseHandler.
 */
public class BillingService implements MarketBillingService.Listener {
    private Context mContext;
    private MarketBillingService mService;
    // Requests sent and not answered yet, by the store's request id
    private final Hashtable<Long, Object> mSentRequests = new Hashtable<Long, Object>();

    public static class RequestPurchase {
        /**
         * Kept so the response handler knows which product the answer is about.
         */
        public final String mProductId;

        RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    /**
     * Carries nothing; only its type marks a restore.
     */
    public static class RestoreTransactions {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    // Binds to the store on the first request, and again after unbind
    private MarketBillingService getService() {
        if (mService == null) {
            mService = new MarketBillingService(this);
        }
        return mService;
    }

    public boolean checkBillingSupported() {
        boolean supported = getService().isBillingSupported();
        ResponseHandler.checkBillingSupportedResponse(supported);
        return supported;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        // The id from the service becomes the key. True is returned without waiting for any
        // answer.
        mSentRequests.put(getService().requestPurchase(productId, developerPayload), new RequestPurchase(productId));
        return true;
    }

    public boolean restoreTransactions() {
        mSentRequests.put(getService().restoreTransactions(), new RestoreTransactions());
        return true;
    }

    public void unbind() {
        if (mService != null) {
            mService.unbind();
            mService = null;
        }
    }

    public void onResponseCode(long requestId, String responseCode) {
        // remove lets each id be answered only once. An unknown or repeated id gives null and
        // reaches no handler.
        Object request = mSentRequests.remove(requestId);
        // valueOf throws IllegalArgumentException for text that names no constant, before any
        // handler runs.
        ResponseCode code = ResponseCode.valueOf(responseCode);
        if (request instanceof RequestPurchase) {
            ResponseHandler.responseCodeReceived((RequestPurchase) request, code);
        } else if (request instanceof RestoreTransactions) {
            ResponseHandler.responseCodeReceived((RestoreTransactions) request, code);
        }
    }

    public void onPurchaseStateChange(String productId, String purchaseState, long purchaseTime, String developerPayload) {
        PurchaseState state = PurchaseState.valueOf(purchaseState);
        if (state == PurchaseState.PURCHASED) {
            // The database is opened and closed for each change; REPLACE on insert keeps one row
            // per product.
            PurchaseDatabase database = new PurchaseDatabase(mContext);
            database.insertPurchase(productId);
            database.close();
        }
        // Quantity is 1 for PURCHASED and 0 for CANCELED or REFUNDED.
        ResponseHandler.purchaseResponse(state, productId, state == PurchaseState.PURCHASED ? 1 : 0, purchaseTime, developerPayload);
    }
}
