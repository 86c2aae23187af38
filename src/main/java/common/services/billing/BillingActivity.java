/*
 * Runs an in-app purchase screen for seven permanent feature SKUs, shown as a dialog-sized window.
 * onCreate wires buttons and price labels, optionally highlights the feature named in the
 * launching intent, draws the button state, then starts billing setup. A successful setup sets
 * playStoreReady and queries the store inventory, which fills the price labels. Each buy method
 * launches a purchase flow whose outcome arrives in purchaseListener, which records the
 * entitlement in static Entitlements flags, sets the activity result and redraws. The billing
 * helper is shared by all these paths and is disposed and nulled in onDestroy, which the callbacks
 * check before acting.
 */
package common.services.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.R;

import java.util.ArrayList;
import java.util.List;

public class BillingActivity extends AppCompatActivity {

    /**
     * Created once in setupBilling and set back to null in onDestroy; the setup and purchase
     * callbacks test it for null so they do nothing once the activity is destroyed.
     */
    private BillingHelper billingHelper;

    /**
     * False until setup reports success; every buy method checks it and shows a toast instead of
     * launching a purchase while it is false.
     */
    private boolean playStoreReady;

    /**
     * Starts as an empty Inventory in onCreate so the first refreshPrices call has an object to
     * read; queryPrices replaces it with the store's answer.
     */
    private Inventory inventory;

    private Button quickUnlockButton;

    private Button reloadButton;

    private Button loopChoreModeButton;

    private Button unlimitedAppsButton;

    private Button unlimitedProfilesButton;

    private Button allFeaturesButton;

    private Button phoneCallsButton;

    /**
     * Replaced in onCreate by the "feature" extra when extras exist; that lookup can yield null if
     * the key is absent, which the check in onCreate allows for.
     */
    private String featureName = "";

    private TextView quickUnlockPrice;

    private TextView reloadPrice;

    private TextView loopChoreModePrice;

    private TextView unlimitedAppsPrice;

    private TextView unlimitedProfilesPrice;

    private TextView allFeaturesPrice;

    private TextView phoneCallsPrice;

    private ScrollView scrollView;

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Guarded by the null check so a helper is built and set up at most once per activity
     * instance. Setup finishes through a callback, so nothing here may assume the store is ready
     * when this method returns.
     */
    private void setupBilling() {
        if (billingHelper == null) {
            billingHelper = new BillingHelper(this, Entitlements.getPublicKey());
            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(PurchaseResult purchaseResult) {
                    // onDestroy may have disposed and nulled the helper before setup finished; in
                    // that case the result is dropped without a toast or a query.
                    if (billingHelper != null) {
                        if (!purchaseResult.isSuccess()) {
                            showMessage(getString(R.string.toast_error_iab_problem) + purchaseResult.getMessage());
                        } else {
                            // The flag must be set before querying so that buttons work as soon as
                            // prices appear; on failure it stays false and the toast appends the
                            // helper's message to the error text.
                            playStoreReady = true;
                            queryPrices();
                        }
                    }
                }
            });
        }
    }

    /**
     * All seven buy methods follow this pattern: refuse with a toast until setup has succeeded,
     * otherwise launch the flow for one SKU with request code 8085, the shared purchaseListener
     * and the payload from Entitlements. An IabException is only printed, so the user sees no
     * message and the listener is not called.
     */
    private void buyAllFeatures() {
        if (!playStoreReady) {
            Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        } else {
            try {
                billingHelper.launchPurchaseFlow(
                        this,
                        "kids_zone.permanent.all_features",
                        8085,
                        purchaseListener,
                        Entitlements.getPayload()
                );
            } catch (BillingHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    private void buyQuickUnlock() {
        if (!playStoreReady) {
            Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        } else {
            try {

                billingHelper.launchPurchaseFlow(
                        this,
                        "kids_zone.permanent.quick_unlock_phone",
                        8085,
                        purchaseListener,
                        Entitlements.getPayload()
                );
            } catch (BillingHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    private void buyReloadApps() {
        if (!playStoreReady) {
            Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        } else {
            try {
                billingHelper.launchPurchaseFlow(
                        this,
                        "kids_zone.permanent.reload_apps",
                        8085,
                        purchaseListener,
                        Entitlements.getPayload()
                );
            } catch (BillingHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    private void buyLoopChoreMode() {
        if (!playStoreReady) {
            Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        } else {
            try {
                billingHelper.launchPurchaseFlow(
                        this,
                        "kids_zone.permanent.loop_chore_mode",
                        8085,
                        purchaseListener,
                        Entitlements.getPayload()
                );
            } catch (BillingHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    private void buyUnlimitedProfiles() {
        if (!playStoreReady) {
            Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        } else {
            try {
                billingHelper.launchPurchaseFlow(
                        this,
                        "kids_zone.permanent.unlimited_profiles",
                        8085,
                        purchaseListener,
                        Entitlements.getPayload()
                );
            } catch (BillingHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    private void buyPhoneCalls() {
        if (!playStoreReady) {
            Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        } else if (new Intent(Intent.ACTION_DIAL).resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, getString(R.string.toast_device_no_telephony), Toast.LENGTH_LONG).show();
        } else {
            try {
                billingHelper.launchPurchaseFlow(
                        this,
                        "kids_zone.permanent.phone_calls",
                        8085,
                        purchaseListener,
                        Entitlements.getPayload()
                );
            } catch (BillingHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    private void buyUnlimitedApps() {
        if (!playStoreReady) {
            Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        } else {
            try {
                billingHelper.launchPurchaseFlow(
                        this,
                        "kids_zone.permanent.unlimited_apps",
                        8085,
                        purchaseListener,
                        Entitlements.getPayload()
                );
            } catch (BillingHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the end of every purchase flow. Result 5 is set first so that each early return
     * leaves 5 as the activity result; only a verified purchase of a listed SKU overwrites it with
     * 4. For example, a verified unlimited_apps purchase shows the one-feature toast, sets
     * unlimitedAppsPurchased, sets result 4 and then redraws.
     */
    private BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(PurchaseResult purchaseResult, Purchase purchase) {
            setResult(5);
            // A response of -1005 returns silently with result 5, as does a callback after
            // onDestroy has nulled the helper.
            if (billingHelper == null || purchaseResult.getResponse() == -1005) {
                return;
            }
            if (!purchaseResult.isSuccess()) {
                showMessage(getString(R.string.toast_error_purchasing) + purchaseResult.getMessage());
                return;
            }
            // A successful response is not enough: the purchase must also pass
            // Entitlements.verifyPurchase before any flag is set.
            if (!Entitlements.verifyPurchase(purchase)) {
                showMessage(getString(R.string.toast_error_purchasing_verification_failed));
                return;
            }
            if (purchase.getSku().equals("kids_zone.permanent.all_features")) {
                Toast.makeText(BillingActivity.this, getString(R.string.toast_purchase_all_features), Toast.LENGTH_LONG).show();
                Entitlements.allFeaturesPurchased = true;
                setResult(4);
            } else if (purchase.getSku().equals("kids_zone.permanent.unlimited_apps")) {
                Toast.makeText(BillingActivity.this, getString(R.string.toast_purchase_one_feature), Toast.LENGTH_LONG).show();
                Entitlements.unlimitedAppsPurchased = true;
                setResult(4);
            } else if (purchase.getSku().equals("kids_zone.permanent.reload_apps")) {
                Toast.makeText(BillingActivity.this, getString(R.string.toast_purchase_one_feature), Toast.LENGTH_LONG).show();
                Entitlements.reloadAppsPurchased = true;
                setResult(4);
            } else if (purchase.getSku().equals("kids_zone.permanent.quick_unlock_phone")) {
                Toast.makeText(BillingActivity.this, getString(R.string.toast_purchase_one_feature), Toast.LENGTH_LONG).show();
                // Unlike the other branches, this one sets its flag without changing the result
                // from 5.
                Entitlements.quickUnlockPurchased = true;
            } else if (purchase.getSku().equals("kids_zone.permanent.unlimited_profiles")) {
                Toast.makeText(BillingActivity.this, getString(R.string.toast_purchase_one_feature), Toast.LENGTH_LONG).show();
                Entitlements.unlimitedProfilesPurchased = true;
                setResult(4);
            } else if (purchase.getSku().equals("kids_zone.permanent.loop_chore_mode")) {
                Toast.makeText(BillingActivity.this, getString(R.string.toast_purchase_one_feature), Toast.LENGTH_LONG).show();
                Entitlements.loopChoreModePurchased = true;
                setResult(4);
            } else if (purchase.getSku().equals("kids_zone.permanent.phone_calls")) {
                Toast.makeText(BillingActivity.this, getString(R.string.toast_purchase_one_feature), Toast.LENGTH_LONG).show();
                Entitlements.phoneCallsPurchased = true;
                setResult(4);
            }
            // Runs after any branch, or none if the SKU is unlisted, so the just-bought feature's
            // button is disabled from the updated flag.
            refreshPrices();
        }
    };

    /**
     * Asks the helper for inventory of all seven SKUs in one call; the list must match the SKUs
     * used by the buy methods and refreshPrices for their labels to fill.
     */
    private void queryPrices() {
        List<String> skuList = new ArrayList<>();
        skuList.add("kids_zone.permanent.all_features");
        skuList.add("kids_zone.permanent.loop_chore_mode");
        skuList.add("kids_zone.permanent.quick_unlock_phone");
        skuList.add("kids_zone.permanent.reload_apps");
        skuList.add("kids_zone.permanent.unlimited_apps");
        skuList.add("kids_zone.permanent.unlimited_profiles");
        skuList.add("kids_zone.permanent.phone_calls");
        try {
            // queryInventory runs on the setup callback's thread and its result replaces the empty
            // inventory only on success.
            inventory = billingHelper.queryInventory(true, skuList, null);
            refreshPrices();
        } catch (NetworkException e) {
            // On a network failure the earlier inventory remains, so the price labels keep
            // whatever text they had.
            Toast.makeText(BillingActivity.this, R.string.toast_error_internet_access, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The scroll is posted to the view's queue instead of run at once, because onCreate calls this
     * before the first layout pass and getBottom would not yet reflect the laid-out view.
     */
    private void scrollToBottom() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });
    }

    private void scrollToMiddle() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls to half of the view's bottom edge; for example, a bottom of 1200 pixels
                // gives a scroll position of 600.
                scrollView.scrollTo(0, scrollView.getBottom() / 2);
            }
        });
    }

    /**
     * Redraws from two sources: price text from the inventory and enabled state from the static
     * Entitlements flags. A label is only written when the inventory reports hasPurchase for that
     * SKU, so otherwise it keeps its layout text. Safe to call before setup because onCreate
     * starts with an empty Inventory.
     */
    private void refreshPrices() {
        if (inventory.hasPurchase("kids_zone.permanent.all_features")) {
            allFeaturesPrice.setText(inventory.getPurchase("kids_zone.permanent.all_features").getPrice());
        }
        if (inventory.hasPurchase("kids_zone.permanent.loop_chore_mode")) {
            loopChoreModePrice.setText(inventory.getPurchase("kids_zone.permanent.loop_chore_mode").getPrice());
        }
        if (inventory.hasPurchase("kids_zone.permanent.quick_unlock_phone")) {
            quickUnlockPrice.setText(inventory.getPurchase("kids_zone.permanent.quick_unlock_phone").getPrice());
        }
        if (inventory.hasPurchase("kids_zone.permanent.reload_apps")) {
            reloadPrice.setText(inventory.getPurchase("kids_zone.permanent.reload_apps").getPrice());
        }
        if (inventory.hasPurchase("kids_zone.permanent.unlimited_apps")) {
            unlimitedAppsPrice.setText(inventory.getPurchase("kids_zone.permanent.unlimited_apps").getPrice());
        }
        if (inventory.hasPurchase("kids_zone.permanent.unlimited_profiles")) {
            unlimitedProfilesPrice.setText(inventory.getPurchase("kids_zone.permanent.unlimited_profiles").getPrice());
        }
        if (inventory.hasPurchase("kids_zone.permanent.phone_calls")) {
            phoneCallsPrice.setText(inventory.getPurchase("kids_zone.permanent.phone_calls").getPrice());
        }
        // The all-features flag disables every button: with allFeaturesPurchased true, each of the
        // seven checks below takes its disabled branch, whatever the single-feature flags hold.
        if (Entitlements.allFeaturesPurchased) {
            allFeaturesButton.setEnabled(false);
        } else {
            allFeaturesButton.setEnabled(true);
        }

        if (Entitlements.unlimitedProfilesPurchased || Entitlements.allFeaturesPurchased) {
            unlimitedProfilesButton.setEnabled(false);
        } else {
            unlimitedProfilesButton.setEnabled(true);
        }

        if (Entitlements.unlimitedAppsPurchased || Entitlements.allFeaturesPurchased) {
            unlimitedAppsButton.setEnabled(false);
        } else {
            unlimitedAppsButton.setEnabled(true);
        }

        if (Entitlements.reloadAppsPurchased || Entitlements.allFeaturesPurchased) {
            reloadButton.setEnabled(false);
        } else {
            reloadButton.setEnabled(true);
        }

        if (Entitlements.loopChoreModePurchased || Entitlements.allFeaturesPurchased) {
            loopChoreModeButton.setEnabled(false);
        } else {
            loopChoreModeButton.setEnabled(true);
        }

        if (Entitlements.quickUnlockPurchased || Entitlements.allFeaturesPurchased) {
            quickUnlockButton.setEnabled(false);
        } else {
            quickUnlockButton.setEnabled(true);
        }

        if (Entitlements.phoneCallsPurchased || Entitlements.allFeaturesPurchased) {
            phoneCallsButton.setEnabled(false);
        } else {
            phoneCallsButton.setEnabled(true);
        }
    }

    /**
     * Passes each result to the helper first so it can complete a purchase flow; only results the
     * helper does not handle reach the superclass. Once the helper is nulled in onDestroy, results
     * are dropped here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper == null) return;

        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            featureName = extras.getString("feature");
        }

        // Sizes the window from dimension resources so the activity appears as a fixed-size dialog
        // rather than full screen.
        getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.activity_dialog_width),
                getResources().getDimensionPixelSize(R.dimen.activity_dialog_height)
        );
        // Must come before refreshPrices below, which reads the inventory unconditionally.
        inventory = new Inventory();

        scrollView = (ScrollView) findViewById(R.id.scrollview_features);
        final View allFeaturesLayout = findViewById(R.id.layout_all_features);
        final View unlimitedProfilesLayout = findViewById(R.id.layout_unlimited_profiles);
        final View phoneCallsLayout = findViewById(R.id.layout_phone_calls);
        final View unlimitedAppsLayout = findViewById(R.id.layout_unlimited_apps);
        final View reloadLayout = findViewById(R.id.layout_reload);
        final View quickUnlockLayout = findViewById(R.id.layout_quick_unlock);
        final View loopChoreModeLayout = findViewById(R.id.layout_time_out_repeat);

        // Highlights the row for the requested SKU and scrolls it into view: reload, loop chore
        // mode and quick unlock rows sit near the bottom, unlimited apps and phone calls near the
        // middle, and unlimited profiles is highlighted without scrolling. For example, a
        // "feature" extra of kids_zone.permanent.phone_calls colours the phone calls row and
        // scrolls to half height; an unlisted name changes nothing.
        if (featureName != null && !featureName.equals("")) {
            if (featureName.equals("kids_zone.permanent.unlimited_profiles")) {
                unlimitedProfilesLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
            }
            if (featureName.equals("kids_zone.permanent.reload_apps")) {
                reloadLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToBottom();
            }
            if (featureName.equals("kids_zone.permanent.loop_chore_mode")) {
                loopChoreModeLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToBottom();
            }
            if (featureName.equals("kids_zone.permanent.quick_unlock_phone")) {
                quickUnlockLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToBottom();
            }
            if (featureName.equals("kids_zone.permanent.unlimited_apps")) {
                unlimitedAppsLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToMiddle();
            }
            if (featureName.equals("kids_zone.permanent.phone_calls")) {
                phoneCallsLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToMiddle();
            }
        }

        // Each button is looked up inside its own row layout, so the row views above must be found
        // first; each click calls the matching buy method.
        allFeaturesButton = (Button) allFeaturesLayout.findViewById(R.id.btn_buy_feature_all);
        allFeaturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyAllFeatures();
            }
        });

        unlimitedAppsButton = (Button) unlimitedAppsLayout.findViewById(R.id.btn_buy_feature_unlimited_apps);
        unlimitedAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyUnlimitedApps();
            }
        });

        unlimitedProfilesButton = (Button) unlimitedProfilesLayout.findViewById(R.id.btn_buy_feature_unlimited_profiles);
        unlimitedProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyUnlimitedProfiles();
            }
        });

        phoneCallsButton = (Button) phoneCallsLayout.findViewById(R.id.btn_buy_feature_phone_calls);
        phoneCallsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPhoneCalls();
            }
        });

        quickUnlockButton = (Button) quickUnlockLayout.findViewById(R.id.btn_buy_feature_quick_unlock);
        quickUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyQuickUnlock();
            }
        });

        reloadButton = (Button) reloadLayout.findViewById(R.id.btn_buy_feature_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyReloadApps();
            }
        });

        loopChoreModeButton = (Button) loopChoreModeLayout.findViewById(R.id.btn_buy_feature_time_out_repeat);
        // Only this button has its label set in code, to the shared buy string.
        loopChoreModeButton.setText(R.string.button_buy);
        loopChoreModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyLoopChoreMode();
            }
        });

        // Price labels are found inside the same row layouts; refreshPrices writes into these
        // fields, so they must be assigned before its first call below.
        allFeaturesPrice = (TextView) allFeaturesLayout.findViewById(R.id.tv_price_feature_all);
        phoneCallsPrice = (TextView) phoneCallsLayout.findViewById(R.id.tv_price_feature_phone_calls);
        unlimitedProfilesPrice = (TextView) unlimitedProfilesLayout.findViewById(R.id.tv_price_feature_unlimited_profiles);
        unlimitedAppsPrice = (TextView) unlimitedAppsLayout.findViewById(R.id.tv_price_feature_unlimited_apps);
        reloadPrice = (TextView) reloadLayout.findViewById(R.id.tv_price_feature_reload);
        quickUnlockPrice = (TextView) quickUnlockLayout.findViewById(R.id.tv_price_feature_quick_unlock);
        loopChoreModePrice = (TextView) loopChoreModeLayout.findViewById(R.id.tv_price_feature_time_out_repeat);

        // Draws the enabled state from flags recorded earlier, before any store data exists, so
        // features already owned are disabled at once.
        refreshPrices();

        // Started last so that every view the setup callback and queryPrices touch is already
        // assigned.
        setupBilling();
    }

    /**
     * Disposes the helper once and nulls it; the null checks in the callbacks and onActivityResult
     * depend on this to ignore work that arrives after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper == null) return;
        try {
            billingHelper.dispose();
        } catch (BillingHelper.IabException e) {
            e.printStackTrace();
        }
        billingHelper = null;
    }

}
