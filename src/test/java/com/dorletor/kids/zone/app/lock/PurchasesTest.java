/*
 * Checks the purchase screen opened from the launcher menu, the purchases restored when the
 * launcher starts, and the Pro licence check. BillingClient's test hooks set which products are
 * listed and owned before a launcher is built; the launcher restores owned purchases into static
 * Entitlements flags, which then gate features such as auto-reload and the purchase screen's
 * buttons. TestSupport.reset() clears those flags and purchases, which
 * ownedFeaturesDisableTheirButtons relies on when it starts a second phase in one test. No
 * purchase completes here: each buy ends in the purchasing error toast followed by "Item
 * unavailable.".
 */
package com.dorletor.kids.zone.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;

import common.services.billing.BillingActivity;
import common.services.billing.Entitlements;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase screen and the purchases restored on launcher start, both on the billing stand-in,
 * and the Pro licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Product ids are this prefix plus a feature name, for example
     * "kids_zone.permanent.reload_apps".
     */
    private static final String SKU = "kids_zone.permanent.";

    /**
     * Every buy button on the purchase screen, used to check which ones are enabled.
     */
    private static final int[] BUY_BUTTONS = {R.id.btn_buy_feature_all,
            R.id.btn_buy_feature_unlimited_profiles, R.id.btn_buy_feature_unlimited_apps,
            R.id.btn_buy_feature_phone_calls, R.id.btn_buy_feature_reload,
            R.id.btn_buy_feature_time_out_repeat, R.id.btn_buy_feature_quick_unlock};

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static void own(String feature) {
        // Replaces the owned purchases with a single one whose JSON productId is SKU plus the
        // feature.
        BillingClient.setOwnedPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productId\":\"" + SKU + feature + "\"}", "c2ln")));
    }

    private static LauncherActivity launcher() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens the purchase screen from the launcher menu, as the user would. */
    private static BillingActivity openBillingFromMenu(LauncherActivity launcher) {
        // The unlock menu item starts BillingActivity; that started intent is then used to build
        // it, so its extras carry over.
        shadowOf(launcher).clickMenuItem(R.id.menu_unlock);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return billing;
    }

    private static TextView saleSnackbarText(LauncherActivity launcher) {
        // Snackbar views sit inside coordinatorLayout; the lookup gives null when no snackbar was
        // shown.
        return launcher.coordinatorLayout.findViewById(R.id.snackbar_text);
    }

    @Test
    public void purchaseScreenFromMenuShowsListedPriceAndBuyingEndsUnpaid() {
        // Only reload_apps is listed with a price, so its price field shows it while unlisted
        // features such as all_features stay empty.
        BillingClient.setListedProductsForTest(Collections.singletonList(
                new SkuDetails("{\"productId\":\"" + SKU + "reload_apps\",\"price\":\"$1.99\"}")));
        BillingActivity billing = openBillingFromMenu(launcher());

        assertEquals("$1.99", ((TextView) billing.findViewById(R.id.tv_price_feature_reload)).getText().toString());
        assertEquals("", ((TextView) billing.findViewById(R.id.tv_price_feature_all)).getText().toString());

        // Buying fails with the error toast, leaves the entitlement off and keeps the button
        // enabled for another try.
        billing.findViewById(R.id.btn_buy_feature_reload).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(billing.getString(R.string.toast_error_purchasing) + "Item unavailable.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(Entitlements.reloadAppsPurchased);
        assertTrue(billing.findViewById(R.id.btn_buy_feature_reload).isEnabled());
    }

    @Test
    public void phoneCallsPurchaseNeedsSomethingToDialWith() {
        BillingActivity billing = openBillingFromMenu(launcher());
        billing.findViewById(R.id.btn_buy_feature_phone_calls).performClick();
        // With nothing resolving ACTION_DIAL the phone calls purchase is refused before billing is
        // reached.
        assertEquals(billing.getString(R.string.toast_device_no_telephony), ShadowToast.getTextOfLatestToast());

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        // Once a dialer resolves, the same button goes on to billing, which fails like any other
        // buy here.
        shadowOf(billing.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        billing.findViewById(R.id.btn_buy_feature_phone_calls).performClick();
        assertEquals(billing.getString(R.string.toast_error_purchasing) + "Item unavailable.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(Entitlements.phoneCallsPurchased);
    }

    @Test
    public void nothingOwnedShowsSaleSnackbarToPurchaseScreenAndKeepsReloadGateClosed() {
        LauncherActivity launcher = launcher();
        TextView text = saleSnackbarText(launcher);
        // With nothing owned, the launcher shows the sale snackbar, whose action opens the
        // purchase screen.
        assertTrue(text.isShown());
        assertEquals(launcher.getString(R.string.snackbar_feature_sale), text.getText().toString());
        launcher.coordinatorLayout.findViewById(R.id.snackbar_action).performClick();
        assertEquals(BillingActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        launcher.findViewById(R.id.btn_auto_reload).performClick();
        ShadowLooper.idleMainLooper();
        // Without the reload entitlement auto-reload stays off and the purchase dialog for it is
        // shown instead.
        assertFalse(App.settings.isAutoReload());
        assertTrue(launcher.getSupportFragmentManager().findFragmentByTag("supportDialog")
                instanceof DialogHelper.PurchaseReloadDialog);
    }

    @Test
    public void ownedPurchaseIsRestoredHidesSnackbarAndOpensItsGate() {
        own("reload_apps");
        LauncherActivity launcher = launcher();
        // Restoring the owned reload_apps purchase at launch sets only that flag, not the
        // all-features flag.
        assertTrue(Entitlements.reloadAppsPurchased);
        assertFalse(Entitlements.allFeaturesPurchased);
        View text = saleSnackbarText(launcher);
        // The snackbar is either never created or hidden once something is owned.
        assertTrue(text == null || !text.isShown());

        launcher.findViewById(R.id.btn_auto_reload).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(App.settings.isAutoReload());
        assertEquals(launcher.getString(R.string.toast_app_reload_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedFeaturesDisableTheirButtons() throws Exception {
        own("reload_apps");
        BillingActivity billing = openBillingFromMenu(launcher());
        for (int id : BUY_BUTTONS) {
            // Only the owned feature's button is disabled; the rest stay buyable.
            assertEquals(id != R.id.btn_buy_feature_reload, billing.findViewById(id).isEnabled());
        }

        // Resetting clears the first phase's ownership so the second launcher restores only
        // all_features, which disables every button.
        TestSupport.reset();
        own("all_features");
        billing = openBillingFromMenu(launcher());
        for (int id : BUY_BUTTONS) {
            assertFalse(billing.findViewById(id).isEnabled());
        }
    }

    @Test
    public void purchaseDialogFromProfileLimitHighlightsItsFeature() {
        App.settings.saveProfile("profile1", "Kid");
        App.settings.setLastProfileKey("profile1");
        LauncherActivity launcher = launcher();
        Spinner spinner = launcher.findViewById(R.id.spinner_profile);
        ShadowLooper.idleMainLooper();
        // Selecting the create entry with one profile already present hits the profile limit and
        // brings up the purchase dialog.
        int create = ((android.widget.ArrayAdapter<String>) spinner.getAdapter())
                .getPosition(launcher.getString(R.string.spinner_option_create_profile));
        spinner.setSelection(create);
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) launcher.getSupportFragmentManager()
                .findFragmentByTag("supportDialog");
        assertTrue(dialog instanceof DialogHelper.PurchaseProDialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The dialog's positive button opens the purchase screen with the full product id as the
        // "feature" extra.
        assertEquals(SKU + "unlimited_profiles", intent.getStringExtra("feature"));

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        int highlight = billing.getResources().getColor(R.color.iab_highlight);
        // The requested feature's row gets the highlight colour as its background, while other
        // rows such as reload keep none.
        assertEquals(highlight, ((ColorDrawable) billing.findViewById(R.id.layout_unlimited_profiles)
                .getBackground()).getColor());
        assertNull(billing.findViewById(R.id.layout_reload).getBackground());
    }

    @Test
    public void withoutProPackageNoLicenceCheckRunsAndAFailedAnswerDisablesProOnce() {
        LauncherActivity launcher = launcher();
        // Without the Pro package installed, the launcher starts no activity for a result and
        // shows no progress dialog.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog);
        }

        ShadowToast.reset();
        // A failing result for the licence request shows both error toasts and records that the
        // licence toast was shown.
        launcher.onActivityResult(52111, 1, null);
        assertTrue(ShadowToast.showedToast(launcher.getString(R.string.toast_error_validating_pro_license)));
        assertTrue(ShadowToast.showedToast(launcher.getString(R.string.toast_pro_features_disabled)));
        assertTrue(App.settings.isLicenseToast());
        launcher.onActivityResult(52111, 2, null);
        // The second failing result adds no toasts, so the count stays at the 2 from the first.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(Entitlements.allFeaturesPurchased);
        // The all-features flag stays off and verifyPurchase rejects an all_features purchase
        // built with these values.
        assertFalse(Entitlements.verifyPurchase(new common.services.billing.Purchase(SKU + "all_features",
                null, "{\"productId\":\"" + SKU + "all_features\"}", "c2ln")));
    }

    @Test
    public void proPackageSignedLikeTheAppIsAskedForItsLicence() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Signature[] signatures = {new Signature("a1b2c3")};
        // The app and the Pro package are given the same signatures, which is the case where the
        // launcher asks the Pro package for its licence.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = signatures;
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.dorletor.kids.zone.app.lock.pro";
        pro.signatures = signatures;
        shadowOf(pm).installPackage(pro);

        LauncherActivity launcher = launcher();
        ShadowActivity.IntentForResult check = null;
        // The licence request shows up only after the launcher's start-up work, so it is polled
        // for up to 500 rounds of a 10 ms sleep and a looper idle.
        for (int i = 0; i < 500 && check == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            check = shadowOf(launcher).getNextStartedActivityForResult();
        }
        assertEquals(52111, check.requestCode);
        assertEquals(pro.packageName + ".LicenseCheck", check.intent.getComponent().getClassName());
        assertEquals(1, check.intent.getIntExtra("do_ext_license_check", 0));
        // No result has been delivered yet, so the all-features flag is still off.
        assertFalse(Entitlements.allFeaturesPurchased);
    }
}
