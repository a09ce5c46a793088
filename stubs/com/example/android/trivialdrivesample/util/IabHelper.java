/*
 * Stand-in for the in-app billing helper, which talks to the app store's billing service. There
 * is no store here: it answers unpaid. Setup succeeds, the inventory holds nothing and a purchase
 * flow fails, unless a test's own call to recordOwnedProduct has recorded the product as owned.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** Products owned on this device; empty unless a test records one. */
    private static final Set<String> sOwnedProducts = new HashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Both arguments are ignored in this stub, while the library helper keeps the context and the
     * key, which it uses to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: records the product as bought on this device. */
    public static void recordOwnedProduct(String sku) {
        synchronized (sOwnedProducts) {
            sOwnedProducts.add(sku);
        }
    }

    /** For tests only: forgets every recorded product. */
    public static void clearOwnedProducts() {
        synchronized (sOwnedProducts) {
            sOwnedProducts.clear();
        }
    }

    private static boolean isOwned(String sku) {
        synchronized (sOwnedProducts) {
            return sOwnedProducts.contains(sku);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                // Always reports success on the next turn of the main looper. The library helper
                // binds to the store's billing service and reports a failure code when that
                // service is unavailable.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("queryInventory");
        final Inventory inventory = new Inventory();
        synchronized (sOwnedProducts) {
            for (String sku : sOwnedProducts) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                if (isOwned(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Not paid: no billing service"), null);
                }
            }
        });
    }

    /** No purchase flow starts an activity here, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, while the library helper returns true for the request code its own
        // purchase flow was started with.
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation is in progress.");
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another one is in progress.");
        }
        mAsyncInProgress = true;
    }
}
