package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing client's listener that receives the answer to
 * BillingClient.querySkuDetailsAsync.
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
