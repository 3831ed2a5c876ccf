/*
 * Routes billing results to up to two purchase observers, one slot for the main UI and one for the
 * store screen. Each slot holds a single observer: the register methods overwrite it and the
 * unregister methods clear it. Billing-support and buy-page responses go to every filled slot,
 * while request and restore response codes reach only the main observer. A purchase response is
 * handled on a new background thread. That thread records the state in the preference cache and
 * the purchase database, then notifies both observers under the class lock that also guards
 * registration.
 */
package com.veltevex.cloudprint;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;

public class ResponseHandler {
    public static final String TAG = "cloudprint:" + ResponseHandler.class.getSimpleName();
    /**
     * Main UI observer slot, shared process-wide and written only inside methods synchronized on
     * the class.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        Log.i(TAG, "registering observer " + observer);
        sPurchaseObserver = observer;
    }

    /**
     * Clears the slot without comparing it to the argument, so a late unregister from an old
     * observer also removes a newer one registered since.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        Log.i(TAG, "unregistering observer " + observer);
        sPurchaseObserver = null;
    }

    private static PurchaseObserver storePurchaseObserver;

    public static synchronized void registerStorePurchaseOBS(PurchaseObserver purchO) {
        Log.i(TAG, "registerStorePurchaseOBS " + purchO);
        storePurchaseObserver = purchO;
    }

    public static synchronized void unregisterStorePurchaseOBS(PurchaseObserver purchO) {
        Log.i(TAG, "unregisterStorePurchaseOBS " + purchO);
        storePurchaseObserver = null;
    }

    /**
     * Both slots are read here without the class lock, and each is null-checked before its
     * callback is invoked.
     */
    public static void checkBillingSupportedResponse(boolean supported) {
        Log.i(TAG, "notifiing observer :" + sPurchaseObserver + " with " + supported);
        Log.i(TAG, "notifiing observer :" + storePurchaseObserver + " with " + supported);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
        if (storePurchaseObserver != null) {
            storePurchaseObserver.onBillingSupported(supported);
        }
    }

    /**
     * Hands the same pending intent to every filled slot, so with both screens registered both are
     * asked to start the buy page.
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {

        if (sPurchaseObserver == null) {
            Log.d(TAG, "MAin UI is not running");
        } else {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
        if (storePurchaseObserver == null) {
            Log.d(TAG, "Store UI is not running");
        } else {
            storePurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    public static void purchaseResponse(final Context context,
            final Consts.PurchaseState purchaseState, final String productId, final String orderId,
            final long purchaseTime, final String developerPayload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PurchaseDatabase db = new PurchaseDatabase(context);
                try {
                    Log.i(TAG, "Trying to save :" + productId + " as "
                            + (purchaseState == Consts.PurchaseState.PURCHASED));
                    Log.i(TAG, "Before was : "
                            + CurrentPreferencesUtils.isPro(context, productId));
                    // PURCHASED stores true for the product; any other purchase state stores
                    // false.
                    CurrentPreferencesUtils.saveItemStateInCacheStore(context, productId,
                        purchaseState != Consts.PurchaseState.PURCHASED ? false : true);
                    Log.i(TAG, "Done successfully");

                } catch (Exception exc) {
                    Log.i(TAG, "Error---");
                }
                // The count returned by updatePurchase is passed on to the observers as the
                // quantity.
                int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime,
                    developerPayload);
                db.close();
                // Holding the same lock as the register methods keeps either slot from changing
                // while observers are notified; the store observer is called before the main one.
                synchronized (ResponseHandler.class) {
                    if (storePurchaseObserver != null) {
                        storePurchaseObserver.postPurchaseStateChange(purchaseState, productId,
                            quantity, purchaseTime, developerPayload);
                    } else {
                        Log.i(TAG, "Not notifying store");
                    }
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId,
                                quantity, purchaseTime, developerPayload);
                    } else {
                        Log.i(TAG, "Not notifying main ui");
                    }
                }
            }
        }).start();
    }

    /**
     * The overload is picked by the static type of the request, and neither overload reaches the
     * store observer.
     */
    public static void responseCodeReceived(Context context, BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

}
