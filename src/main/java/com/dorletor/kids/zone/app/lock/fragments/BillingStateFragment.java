/*
 * Turns billing purchase lists into static PermissionFlags and fetches product details for a fixed
 * set of product IDs. a(Bundle) fills productIds, and d(Bundle) builds billingHelper with this
 * fragment as its listener, plus a SystemAppScanner, unless destroyed is set. The helper calls
 * onBillingReady, which starts the details query, and onPurchasesUpdated, which sets flags and may
 * show toasts. s() releases the helper and cancels scans.
 */
package com.dorletor.kids.zone.app.lock.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.events.PurchasesUpdatedEvent;
import com.dorletor.kids.zone.app.lock.settings.SystemAppScanner;
import billing.helper.util.BillingHelper;
import billing.helper.util.PermissionFlags;
import ui.toast.styled.widget.StyledToast;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BillingStateFragment extends Fragment implements BillingHelper.BillingListener {

    private static String TAG = "BillingStateFragment";

    // Handles in-app billing purchases
    public BillingHelper billingHelper;
    private SystemAppScanner packageCatalog;

    /**
     * Set true once onBillingReady runs, and this class never clears it.
     */
    public boolean queryRequested = false;
    /**
     * Replaced whole by a successful, non-empty details query; otherwise it keeps the previous
     * list.
     */
    public List<SkuDetails> queriedPurchases = new ArrayList<>();
    /**
     * The last list passed to onPurchasesUpdated, kept by reference.
     */
    public List<Purchase> updatedPurchases = new ArrayList<>();
    private List<String> productIds = new ArrayList<>();
    private boolean destroyed = false;
    /**
     * Suppresses toasts only for the first purchase delivery to this instance.
     */
    private boolean firstRun = true;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        c(true);

        // queryInAppPurchases asks about these seven IDs, and onPurchasesUpdated matches the same
        // strings, so a new product must be added in both places.
        productIds.add("kids_zone.permanent.all_features");
        productIds.add("kids_zone.permanent.quick_unlock_phone");
        productIds.add("kids_zone.permanent.reload_apps");
        productIds.add("kids_zone.permanent.loop_chore_mode");
        productIds.add("kids_zone.permanent.unlimited_apps");
        productIds.add("kids_zone.permanent.unlimited_profiles");
        productIds.add("kids_zone.permanent.phone_calls");
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        updatedPurchases = purchases;

        boolean isAnyPurchased = false;

        // check for newly purchased features (if any)
        for (Purchase purchase : purchases) {
            // IDs outside the seven known ones match no case and are ignored. Flags are only ever
            // set to true here, so a purchase missing from a later list clears nothing.
            // all_features does not count toward isAnyPurchased.
            switch (purchase.a()) {
                case "kids_zone.permanent.all_features":
                    PermissionFlags.allFeatures = true;
                    break;
                case "kids_zone.permanent.reload_apps":
                    isAnyPurchased = true;
                    PermissionFlags.reloadApps = true;
                    break;
                case "kids_zone.permanent.quick_unlock_phone":
                    isAnyPurchased = true;
                    PermissionFlags.quickUnlockPhone = true;
                    break;
                case "kids_zone.permanent.unlimited_profiles":
                    isAnyPurchased = true;
                    PermissionFlags.unlimitedProfiles = true;
                    break;
                case "kids_zone.permanent.loop_chore_mode":
                    isAnyPurchased = true;
                    PermissionFlags.loopChoreMode = true;
                    break;
                case "kids_zone.permanent.unlimited_apps":
                    isAnyPurchased = true;
                    PermissionFlags.unlimitedApps = true;
                    break;
                case "kids_zone.permanent.phone_calls":
                    isAnyPurchased = true;
                    PermissionFlags.phoneCalls = true;
                    // The phone-calls unlock is also persisted through App.settings, and a phone
                    // package scan is scheduled. packageCatalog is built together with
                    // billingHelper in d(Bundle), so it exists before the helper can deliver
                    // purchases.
                    App.settings.setPhoneCallsUnlocked(true);
                    packageCatalog.schedulePhoneScan();
                    break;
            }
        }
        // The all-features toast wins whenever PermissionFlags.allFeatures is true, even if an
        // earlier delivery set it. Otherwise the single-feature toast appears if this list held
        // any other known ID.
        if (!firstRun) {
            if (PermissionFlags.allFeatures) {
                StyledToast.makeText(k(), a(R.string.toast_purchase_all_features), Toast.LENGTH_LONG).show();
            } else if (isAnyPurchased) {
                StyledToast.makeText(k(), a(R.string.toast_purchase_one_feature), Toast.LENGTH_LONG).show();
            }
        }
        firstRun = false;
    }

    @Override
    public void onBillingReady(){
        //check for INAPP purchases
        queryRequested = true;
        queryInAppPurchases();
    }

    /**
     * Response code 0 with a non-empty list replaces queriedPurchases and creates a
     * PurchasesUpdatedEvent. Code 0 with a null or empty list does nothing, and any other code
     * logs a warning and shows an internet-access error toast.
     */
    public void queryInAppPurchases() {
        billingHelper.querySkuDetails("inapp", productIds, new SkuDetailsResponseListener(){
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == 0) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        queriedPurchases = skuDetailsList;
                        EventBus.a().d(new PurchasesUpdatedEvent());
                    }
                } else {
                    Log.w(TAG, "Unsuccessful query for type: inapp. Error code: " + responseCode);
                    StyledToast.makeText(App.getContext(), R.string.toast_error_internet_access, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void d() {
        // Set before the superclass call; d(Bundle) checks it before building the helper and the
        // scanner.
        this.destroyed = true;
        super.d();
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        if (!destroyed) {
            billingHelper = new BillingHelper(k(), this);
            packageCatalog = new SystemAppScanner(k().getPackageManager());
        }
    }

    @Override
    public void s() {
        Log.d(TAG, "Destroying helper.");
        // billingHelper is null-checked because d(Bundle) skips creating it once destroyed is set.
        if (billingHelper != null)
            billingHelper.release();
        packageCatalog.cancelScans();
        super.s();
    }
}
