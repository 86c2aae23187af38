package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for the Play Billing client's Purchase: an owned product as the store describes it.
 * The store's billing service is not available here, so instances only come from tests.
 */
public class Purchase {

    private final String originalJson;

    private final String signature;

    /**
     * The real constructor parses the JSON and throws JSONException when it is malformed; this one
     * stores it unread, so bad JSON only shows up as a null SKU.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** Returns the "productId" field of the JSON, or null when it cannot be read. */
    public String getSku() {
        try {
            return new JSONObject(originalJson).optString("productId", null);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** Answer to BillingClient.queryPurchases: a response code and the owned purchases. */
    public static class PurchasesResult {

        private final int responseCode;

        private final List<Purchase> purchasesList;

        public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        /** Owned purchases; null when the query failed. */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
