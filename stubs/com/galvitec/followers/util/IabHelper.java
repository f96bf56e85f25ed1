// Stands in for Google Play billing (the in-app billing helper): setup and inventory queries
// succeed with nothing owned, and a purchase flow answers "not purchased" unless a test has set
// a purchase with setPendingPurchase.
package com.galvitec.followers.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    private static Purchase pendingPurchase;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * The next purchase flow answers with this purchase, once.
     */
    public static void setPendingPurchase(Purchase purchase) {
        pendingPurchase = purchase;
    }

    /**
     * Answers later on the main thread, as the real helper does once the billing service is bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onIabSetupFinished(new IabResult(true, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory());
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        Purchase purchase = pendingPurchase;
        pendingPurchase = null;
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(false, "User cancelled: " + sku + " not purchased."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(true, "Purchase successful."), purchase);
        }
    }

    /**
     * No purchase screen is ever opened, so there is no result to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
