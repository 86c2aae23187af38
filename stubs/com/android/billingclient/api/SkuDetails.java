package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing client's SkuDetails: a product listed in the store. The store's
 * billing service is not available here, so instances only come from tests.
 */
public class SkuDetails {

    private final String originalJson;

    /**
     * The real constructor parses the JSON and throws JSONException when it is malformed; this one
     * stores the text unread.
     */
    public SkuDetails(String originalJson) {
        this.originalJson = originalJson;
    }

    /** Returns the "productId" field of the JSON, or null when it cannot be read. */
    public String getSku() {
        return readField("productId");
    }

    /** Returns the "price" field of the JSON (formatted price text), or null. */
    public String getPrice() {
        return readField("price");
    }

    private String readField(String name) {
        try {
            return new JSONObject(originalJson).optString(name, null);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
