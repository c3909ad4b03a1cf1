/*
 * Declares the callbacks a game implements to hear the store's answers about billing support,
 * purchase state changes, and purchase and restore requests. ResponseHandler calls them through
 * post, so each runs on the thread of the Handler given at construction.
 */
package com.telvator.purchase.google;

import android.app.Activity;
import android.os.Handler;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;

/**
 * Receives the Google store's answers for an activity, on the given Handler's thread, once it is
 * registered with ResponseHandler.
 */
public abstract class PurchaseObserver {
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String productId,
                                               int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, ResponseCode responseCode);

    /**
     * Package-private, so only classes of this package can queue work on the observer's Handler.
     */
    void post(Runnable answer) {
        mHandler.post(answer);
    }
}
