package com.dorletor.kids.zone.app.lock.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.dorletor.kids.zone.app.lock.events.InventoryLoadedEvent;
import billing.helper.util.BillingHelper;
import billing.helper.util.PermissionFlags;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Maps purchases to the same PermissionFlags without toasts or the phone-calls setting. Creates
 * InventoryLoadedEvent after every update, even an empty one.
 */
public class InventoryStateFragment extends Fragment implements BillingHelper.BillingListener {
    // Handles in-app billing purchases
    private BillingHelper billingHelper;

    private void initBillingHelper() {
        billingHelper = new BillingHelper(k(), this);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        c(true);
        initBillingHelper();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            switch (purchase.a()) {
                case "kids_zone.permanent.all_features":
                    PermissionFlags.allFeatures = true;
                    break;
                case "kids_zone.permanent.reload_apps":
                    PermissionFlags.reloadApps = true;
                    break;
                case "kids_zone.permanent.quick_unlock_phone":
                    PermissionFlags.quickUnlockPhone = true;
                    break;
                case "kids_zone.permanent.loop_chore_mode":
                    PermissionFlags.loopChoreMode = true;
                    break;
                case "kids_zone.permanent.unlimited_apps":
                    PermissionFlags.unlimitedApps = true;
                    break;
                case "kids_zone.permanent.unlimited_profiles":
                    PermissionFlags.unlimitedProfiles = true;
                    break;
                case "kids_zone.permanent.phone_calls":
                    PermissionFlags.phoneCalls = true;
                    break;
            }
        }
        EventBus.a().d(new InventoryLoadedEvent());
    }

    @Override
    public void onBillingReady() {
    }

    /**
     * Starts a connection only when getConnectionState() returns 0; any other state is left as is.
     */
    public void refreshPurchases() {
        if (billingHelper != null && billingHelper.getConnectionState() == 0) {
            billingHelper.startConnection();
        }
    }

    @Override
    public void s() {
        Log.d("InventoryStateFragment", "Destroying helper.");
        if (billingHelper != null)
            billingHelper.release();
        super.s();
    }
}
