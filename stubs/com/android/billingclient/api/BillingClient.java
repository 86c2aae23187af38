package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Billing client. The store's billing service is a host that is not
 * rebuilt, so this answers as an unpaid user would see it: the connection succeeds, no purchase
 * is owned, no product is listed and a purchase flow ends without payment. Owned purchases and
 * listed products can only be set by a test through the static ...ForTest methods; main code
 * never calls them.
 */
public class BillingClient {

    /** Response codes, as in the real library. */
    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    /** Product types. */
    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    private static volatile List<Purchase> ownedPurchases = Collections.emptyList();

    private static volatile List<SkuDetails> listedProducts = Collections.emptyList();

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /** Test only: sets the purchases queryPurchases reports as owned (null means none). */
    public static void setOwnedPurchasesForTest(List<Purchase> purchases) {
        ownedPurchases = purchases == null
                ? Collections.<Purchase>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(purchases));
    }

    /** Test only: sets the products querySkuDetailsAsync can answer with (null means none). */
    public static void setListedProductsForTest(List<SkuDetails> products) {
        listedProducts = products == null
                ? Collections.<SkuDetails>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(products));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Connects at once and reports OK on the calling thread. */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        // The real client binds to the store's service and reports setup later on the main thread;
        // this stub reports before startConnection returns and never calls
        // onBillingServiceDisconnected.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Returns the owned purchases set by a test (none by default). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_UNAVAILABLE, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(ownedPurchases));
    }

    /** Answers on the calling thread with the listed products whose SKU is asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : listedProducts) {
            if (params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    /**
     * Nothing can be bought here: tells the PurchasesUpdatedListener ITEM_UNAVAILABLE with no
     * purchases, and returns ITEM_UNAVAILABLE.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (purchasesUpdatedListener != null) {
            // No purchase screen is shown, unlike the real client, which opens the store's
            // purchase flow.
            purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
        }
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    /** Builds a client. */
    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // Neither context nor listener is checked here, whereas the real builder's build()
            // throws IllegalArgumentException when either is missing.
            return new BillingClient(listener);
        }
    }
}
