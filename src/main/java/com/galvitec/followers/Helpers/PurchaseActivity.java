package com.galvitec.followers.Helpers;

import com.galvitec.followers.util.IabResult;

import org.json.JSONObject;

/**
 * A screen that can buy a package and hears how the purchase ended.
 */
public interface PurchaseActivity {

    void onPurchaseError(IabResult result);

    void onPurchaseSuccess(JSONObject purchaseVariablesObject);

    void doPurchase(String purchaseDeal);
}
