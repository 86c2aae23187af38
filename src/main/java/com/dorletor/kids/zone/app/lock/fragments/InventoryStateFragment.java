/*
 * Keeps a retained billing connection whose purchase callbacks set static Entitlements flags,
 * which AppListFragment and ProfileFragment read. onCreate builds the helper once per instance,
 * refreshPurchases restarts its connection when its state is 0, and onDestroy releases it.
 */
package com.dorletor.kids.zone.app.lock.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.dorletor.kids.zone.app.lock.events.InventoryLoadedEvent;
import billing.helper.util.BillingHelper;
import common.services.billing.Entitlements;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Maps purchases to the same Entitlements without toasts or the phone-calls setting. Creates
 * InventoryLoadedEvent after every update, even an empty one.
 */
public class InventoryStateFragment extends Fragment implements BillingHelper.BillingListener {
    // Handles in-app billing purchases
    private BillingHelper billingHelper;

    private void initBillingHelper() {
        billingHelper = new BillingHelper(getActivity(), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps one BillingHelper across configuration changes instead of
        // opening a new connection each time.
        setRetainInstance(true);
        initBillingHelper();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Flags only go from false to true, and unknown product IDs match no case and change
        // nothing.
        for (Purchase purchase : purchases) {
            switch (purchase.getSku()) {
                case "kids_zone.permanent.all_features":
                    Entitlements.allFeaturesPurchased = true;
                    break;
                case "kids_zone.permanent.reload_apps":
                    Entitlements.reloadAppsPurchased = true;
                    break;
                case "kids_zone.permanent.quick_unlock_phone":
                    Entitlements.quickUnlockPurchased = true;
                    break;
                case "kids_zone.permanent.loop_chore_mode":
                    Entitlements.loopChoreModePurchased = true;
                    break;
                case "kids_zone.permanent.unlimited_apps":
                    Entitlements.unlimitedAppsPurchased = true;
                    break;
                case "kids_zone.permanent.unlimited_profiles":
                    Entitlements.unlimitedProfilesPurchased = true;
                    break;
                case "kids_zone.permanent.phone_calls":
                    Entitlements.phoneCallsPurchased = true;
                    break;
            }
        }
        EventBus.getDefault().post(new InventoryLoadedEvent());
    }

    @Override
    public void onBillingReady() {
    }

    public void refreshPurchases() {
        // Reconnects only when a helper exists and getConnectionState returns 0; in any other
        // state this call does nothing.
        if (billingHelper != null && billingHelper.getConnectionState() == 0) {
            billingHelper.startConnection();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("InventoryStateFragment", "Destroying helper.");
        // The helper is released before the superclass teardown runs.
        if (billingHelper != null)
            billingHelper.release();
        super.onDestroy();
    }
}
