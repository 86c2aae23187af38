package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing client's listener that is told how the connection went.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
