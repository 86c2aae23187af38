package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing client's listener that is told how a purchase flow ended.
 */
public interface PurchasesUpdatedListener {

    /** purchases is null when nothing was bought. */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
