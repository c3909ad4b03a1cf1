package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play's in-app billing service, the store side that
 * com.telvator.purchase.google.BillingService talks to. Billing is supported. Each request gets an
 * id at once and its answer later, on the main looper. Nothing is paid: a purchase and a restore
 * are both answered RESULT_ERROR. Only a test's own call to answerPaid(true) makes a purchase
 * answer RESULT_OK followed by the item's PURCHASED state.
 */
public class MarketBillingService {

    // The app's side, told of each answer
    public interface Listener {
        void onResponseCode(long requestId, String responseCode);

        void onPurchaseStateChange(String productId, String purchaseState, long purchaseTime, String developerPayload);
    }

    private static boolean sAnswerPaid;
    private static long sLastRequestId;
    private Listener mListener;

    public static void answerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    public MarketBillingService(Listener listener) {
        mListener = listener;
    }

    public boolean isBillingSupported() {
        return true;
    }

    public long requestPurchase(String productId, String developerPayload) {
        long requestId = ++sLastRequestId;
        boolean paid = sAnswerPaid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onResponseCode(requestId, paid ? "RESULT_OK" : "RESULT_ERROR");
                if (paid) {
                    mListener.onPurchaseStateChange(productId, "PURCHASED", System.currentTimeMillis(), developerPayload);
                }
            }
        });
        return requestId;
    }

    public long restoreTransactions() {
        long requestId = ++sLastRequestId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onResponseCode(requestId, "RESULT_ERROR");
            }
        });
        return requestId;
    }

    public void unbind() {
        mListener = null;
    }
}
