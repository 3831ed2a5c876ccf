/*
 * Subclasses implement the billing-support and purchase-state callbacks, while request and restore
 * responses are only logged by default. postPurchaseStateChange re-posts the call on the given
 * handler, so onPurchaseStateChange runs on that handler's thread. startBuyPageActivity launches
 * the billing buy page from the activity held here.
 */
package com.veltevex.cloudprint;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.veltevex.cloudprint.utils.Log;

/**
 * Screen side of the billing answers that ResponseHandler passes on. Purchase state changes arrive
 * on a worker thread and are handed to the screen's thread through the handler.
 */
public abstract class PurchaseObserver {
    public static final String TAG = "cloudprint:" + PurchaseObserver.class.getSimpleName();

    private final Activity activity;
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        Log.i(TAG, "purchase request " + request.productId + ": " + responseCode);
    }

    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        Log.i(TAG, "restore transactions: " + responseCode);
    }

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // The three zeros are the flagsMask, flagsValues and extraFlags of startIntentSender.
            // If sending fails it is only logged, and no buy page appears.
            activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "error starting the buy page", e);
        }
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        // The arguments are final so the posted Runnable can capture them. The call is queued on
        // the handler, not run at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
