/*
 * Routes each store answer to the single registered observer. Each static method takes the
 * observer as it stands at call time, wraps the matching callback in a Runnable and posts it to
 * that observer's Handler. When no observer is registered, the answer is dropped.
 */
package com.telvator.purchase.google;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;

/**
 * Hands the store's answers from BillingService to the registered PurchaseObserver, each posted
 * on the observer's Handler. Registering again replaces the observer.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Clears only when the caller is the observer now registered, so an older observer that
     * unregisters late leaves a newer one in place.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static void checkBillingSupportedResponse(final boolean supported) {
        // Copied into a final local so the Runnable calls the same observer whose Handler it was
        // posted to, even if register or unregister runs before it executes.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static void purchaseResponse(final PurchaseState purchaseState, final String productId, final int quantity,
                                 final long purchaseTime, final String developerPayload) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
                }
            });
        }
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request, final ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    /**
     * The overload is picked by the static type of request. Restore answers reach
     * onRestoreTransactionsResponse and purchase answers reach onRequestPurchaseResponse.
     */
    static void responseCodeReceived(final BillingService.RestoreTransactions request, final ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }
}
