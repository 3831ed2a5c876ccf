/*
 * Stand-in for the in-app billing service (the store's billing connection). No store is reached:
 * billing is reported as supported, and every purchase request is answered unpaid (a canceled
 * purchase) through ResponseHandler, as the store would answer a purchase that was not paid.
 */
package com.veltevex.cloudprint;

import android.content.Context;

public class BillingService {

    private final Context context;

    public BillingService(Context context) {
        this.context = context;
    }

    /** A request to buy one product. */
    public static class RequestPurchase {
        public final String productId;
        public final String developerPayload;

        public RequestPurchase(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }
    }

    /** A request for the products bought before. */
    public static class RestoreTransactions {
    }

    public boolean checkBillingSupported() {
        ResponseHandler.checkBillingSupportedResponse(true);
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        RequestPurchase request = new RequestPurchase(productId, developerPayload);
        ResponseHandler.responseCodeReceived(context, request, Consts.ResponseCode.RESULT_OK);
        ResponseHandler.purchaseResponse(context, Consts.PurchaseState.CANCELED, productId,
                "standin." + System.currentTimeMillis(), System.currentTimeMillis(), developerPayload);
        return true;
    }
}
