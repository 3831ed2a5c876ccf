/*
 * Offers the pro (no-ads) purchase. The buy button starts disabled and is enabled only when the
 * billing service reports support. A click requests the SKU_NOADS purchase, and the observer
 * registered with ResponseHandler receives the outcome. On success the observer calls
 * purchaseDone, otherwise it shows a toast; in both cases it refreshes the status. The observer is
 * unregistered in onDestroy.
 */
package com.veltevex.cloudprint;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;

/**
 * Store screen: offers the pro version (product SKU_NOADS, no ads) through the billing service and
 * shows whether it is owned.
 */
public class CloudPrintStore extends BaseActivity {
    public static final String TAG = "cloudprint:" + CloudPrintStore.class.getSimpleName();

    public static final String SKU_NOADS = "noads";

    private BillingService billingService;
    private PurchaseObserver storeObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store);
        Log.i(TAG, "Store opened with goto=" + getIntent().getStringExtra("goto"));

        final Button buy = (Button) findViewById(R.id.buynoads);
        buy.setEnabled(false);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingService.requestPurchase(SKU_NOADS, null);
            }
        });

        // The Handler is created here on the main thread, so purchase changes the observer posts
        // run on the UI thread and may touch views.
        storeObserver = new PurchaseObserver(this, new Handler()) {
            @Override
            public void onBillingSupported(boolean supported) {
                buy.setEnabled(supported);
            }

            @Override
            public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                    int quantity, long purchaseTime, String developerPayload) {
                if (purchaseState == Consts.PurchaseState.PURCHASED) {
                    // purchaseDone re-runs the banner setup, which removes the banner once the
                    // preferences report the user as pro.
                    purchaseDone();
                } else {
                    Toast.makeText(CloudPrintStore.this, R.string.purchase_not_completed,
                            Toast.LENGTH_LONG).show();
                }
                showStatus();
            }
        };
        ResponseHandler.registerStorePurchaseOBS(storeObserver);
        billingService = new BillingService(this);
        billingService.checkBillingSupported();
        // This is shown once at start without waiting for billing, so an owner sees the owned
        // state at once.
        showStatus();
    }

    private void showStatus() {
        // Ownership hides the buy button, so the purchase cannot be requested again from this
        // screen.
        boolean pro = CurrentPreferencesUtils.isPro(this, SKU_NOADS);
        ((TextView) findViewById(R.id.storestatus)).setText(pro ? R.string.pro_owned
                : R.string.pro_offer);
        findViewById(R.id.buynoads).setVisibility(pro ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops ResponseHandler from calling into this destroyed screen.
        ResponseHandler.unregisterStorePurchaseOBS(storeObserver);
        super.onDestroy();
    }
}
