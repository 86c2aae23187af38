/*
 * Robolectric tests for the PIN-guarded preferences screen and the launcher's options menu. Each
 * test starts from the static state that TestSupport.reset clears. It then drives LauncherActivity
 * through its menu or PreferencesActivity through its preference fragment, which fragment() builds
 * once and keeps in the prefs field for the rest of the test. Launcher creation, PIN dialogs,
 * toasts, string lookups and package installs go through helpers statically imported from
 * LockAndPinTest. Purchase state is set by writing Entitlements flags directly.
 */
package com.dorletor.kids.zone.app.lock;

import static com.dorletor.kids.zone.app.lock.LockAndPinTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.*;
import android.support.v4.app.DialogFragment;

import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;

import common.services.billing.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Issue 4, jobs 4 and 6: settings behind the PIN, and the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Null at the start of every test, because JUnit makes a new instance per test method. The
     * first fragment() call fills it, and tests that pass prefs to dialog() must call fragment()
     * before that.
     */
    private PreferencesActivity prefs;

    @Before
    public void setUp() throws Exception {
        // Clears purchase flags, such as phoneCallsPurchased set by the phone-call tests, so one
        // test's entitlements never reach the next.
        TestSupport.reset();
    }

    /**
     * Builds PreferencesActivity only once, through setup() (create, start, resume), but looks the
     * fragment up again by its tag on every call.
     */
    private PreferenceFragment fragment() {
        if (prefs == null) prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        return (PreferenceFragment) prefs.getFragmentManager().findFragmentByTag("fragmentPreferences");
    }

    private boolean tap(String key) {
        // Clicking with the screen as parent runs the preference's own click handling, which
        // toggles the checkbox and calls its listeners.
        fragment().findPreference(key).performClick(fragment().getPreferenceScreen());
        // Dialogs and toasts posted by the click run here, before the checked state is read back.
        ShadowLooper.idleMainLooper();
        return ((CheckBoxPreference) fragment().findPreference(key)).isChecked();
    }

    private static String startedClass(LauncherActivity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next started activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void preferencesMenuAsksForPinThenOpensPreferences() {
        App.settings.setPin("4321");
        LauncherActivity activity = launcher(false);
        shadowOf(activity).clickMenuItem(R.id.menu_prefs);
        // The correct PIN is entered, so the guarded menu item goes on to start the preferences
        // screen.
        unlockDialog(activity, "4321");

        assertEquals(PreferencesActivity.class.getName(), startedClass(activity));
        // fragment() builds its own PreferencesActivity rather than the started intent, and checks
        // that the screen carries the interval preference.
        assertNotNull(fragment().findPreference("chore_mode_interval"));
    }

    @Test
    public void preferencesMenuRefusesWrongPinAndAsksToSetOneFirst() {
        App.settings.setPin("4321");
        LauncherActivity activity = launcher(false);
        shadowOf(activity).clickMenuItem(R.id.menu_prefs);
        unlockDialog(activity, "1111");
        // A wrong PIN leaves the start queue empty.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no PIN stored, the same menu item asks for a new PIN instead of an unlock and
        // starts the screen once one is set.
        App.settings.resetPin();
        shadowOf(activity).clickMenuItem(R.id.menu_prefs);
        assertTrue(toasted(R.string.toast_set_a_pin_before_changing_preferences));
        enterNewPin(dialog(activity, "dialogPinEntry"), "2468");
        // setPin takes a string, but getPin gives a number, so "2468" reads back as 2468.
        assertEquals(2468, App.settings.getPin());
        assertEquals(PreferencesActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void changePinFromSettings() {
        App.settings.setPin("4321");
        // The change-PIN button opens the PIN entry dialog on the preferences activity itself, and
        // the new PIN replaces 4321.
        fragment().findPreference("button_change_pin").performClick(fragment().getPreferenceScreen());
        enterNewPin(dialog(prefs, "dialogPinEntry"), "8642");
        assertEquals(8642, App.settings.getPin());
    }

    @Test
    public void intervalAcceptsFiveTo180Only() {
        Preference interval = fragment().findPreference("chore_mode_interval");
        // The change listener is called directly with the string values the preference would pass,
        // so no dialog is needed.
        Preference.OnPreferenceChangeListener check = interval.getOnPreferenceChangeListener();
        // The range is inclusive: 5 and 180 are accepted, 4 and 181 are refused with different
        // messages, and a non-number gets a third one.
        assertTrue(check.onPreferenceChange(interval, "5"));
        assertTrue(check.onPreferenceChange(interval, "180"));
        String[][] refused = {{"4", str(R.string.toast_error_req_interval_longer)},
                {"181", str(R.string.toast_error_req_interval)},
                {"ten", str(R.string.toast_error_time_limit_not_valid)}};
        for (String[] c : refused) {
            assertFalse(c[0], check.onPreferenceChange(interval, c[0]));
            // Each refusal must leave its own toast as the latest one.
            assertEquals(c[1], lastToast());
        }
    }

    @Test
    public void storedIntervalOfWrongTypeIsRewrittenAndTheScreenCloses() {
        // An int is stored under a key the screen reads as a string, so creating the screen meets
        // a value of the wrong type.
        App.settings.getPrefs().edit().putInt("chore_mode_interval", 15).commit();
        // Android resumes no activity that finished while starting.
        ActivityController<PreferencesActivity> screen =
                Robolectric.buildActivity(PreferencesActivity.class).create().start();
        // Only create and start are run, and the screen must already be finishing by then.
        assertTrue(screen.get().isFinishing());
        assertEquals(str(R.string.toast_error_reload_app), lastToast());
        // After the refusal the key holds the string "10" again.
        assertEquals("10", App.settings.getPrefs().getString("chore_mode_interval", null));
        // Stop and destroy close the lifecycle of the activity built above.
        screen.stop().destroy();
    }

    @Test
    public void unpaidFeaturesOpenPurchaseDialogAndStayUnticked() {
        // Each row pairs a checkbox key with the product id the purchase dialog must carry in its
        // "feature" argument.
        String[][] features = {{"phone_calls", "kids_zone.permanent.phone_calls"},
                {"chore_mode_loop", "kids_zone.permanent.loop_chore_mode"},
                {"quick_unlock_enabled", "kids_zone.permanent.quick_unlock_phone"}};
        for (String[] f : features) {
            // Without an entitlement the tap is refused, so the box reads back unticked.
            assertFalse(f[0], tap(f[0]));
            // The purchase dialog is shown on the preferences activity under the "supportDialog"
            // tag.
            DialogFragment buy = dialog(prefs, "supportDialog");
            assertTrue(buy instanceof DialogHelper.PurchaseProDialog);
            assertEquals(f[1], buy.getArguments().getString("feature"));
        }
    }

    @Test
    public void phoneCallsTickScansPhoneAppsAndUntickClearsThem() {
        // Set directly on the static flag, which TestSupport.reset sets back to false before the
        // next test.
        Entitlements.phoneCallsPurchased = true;
        // FLAG_SYSTEM marks the dialer as a system app so that the phone-app scan can find it.
        install("com.android.dialer", ApplicationInfo.FLAG_SYSTEM);
        assertTrue(tap("phone_calls"));
        assertTrue(App.settings.isPhoneCalls());
        assertTrue(toasted(R.string.toast_phone_calls_enabled));
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle(); // the scan's thread
        assertTrue(App.settings.getSystemApps().contains("com.android.dialer"));

        // Unticking removes every stored key that starts with "system_app_phone", so the list is
        // empty at once and no scan is needed.
        assertFalse(tap("phone_calls"));
        assertFalse(App.settings.isPhoneCalls());
        assertTrue(App.settings.listKeysWithPrefix("system_app_phone").isEmpty());
        assertEquals(str(R.string.toast_phone_calls_disabled), lastToast());
    }

    @Test
    public void phoneAppsSavedBeforeTheScreenOpenedAreScannedAgainAfterUntickAndTick() {
        Entitlements.phoneCallsPurchased = true;
        install("com.android.dialer", ApplicationInfo.FLAG_SYSTEM);
        App.settings.setPhoneCalls(true);
        // Stores a phone entry under a "system_app_phone" key before the screen opens, the same
        // key form that unticking clears.
        App.settings.addRandomEntry("system_app_phone", "com.android.dialer");
        assertFalse(tap("phone_calls"));
        // The tick after the untick must scan again, because the untick removed the saved entry.
        assertTrue(tap("phone_calls"));
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        assertTrue(App.settings.getSystemApps().contains("com.android.dialer"));
    }

    @Test
    public void launcherMenuEntries() {
        LauncherActivity activity = launcher(false);
        ShadowActivity menu = shadowOf(activity);
        menu.clickMenuItem(R.id.menu_help);
        // Help and the battery entry each show their dialog under the shared "supportDialog" tag.
        assertTrue(dialog(activity, "supportDialog") instanceof DialogHelper.FaqDialog);
        menu.clickMenuItem(R.id.menu_fix_lock_on_reboot);
        assertTrue(dialog(activity, "supportDialog") instanceof DialogHelper.BatteryOptimizationDialog);

        menu.clickMenuItem(R.id.menu_share_app);
        // Share goes through a chooser, and the real share intent travels inside EXTRA_INTENT.
        Intent share = menu.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.share_msg), shared.getStringExtra(Intent.EXTRA_TEXT));
        menu.clickMenuItem(R.id.menu_rate_app);
        assertEquals("market://details?id=com.dorletor.kids.zone.app.lock", menu.getNextStartedActivity().getDataString());
        menu.clickMenuItem(R.id.menu_privacy_policy);
        assertEquals(str(R.string.url_privacy_policy), menu.getNextStartedActivity().getDataString());
        menu.clickMenuItem(R.id.menu_unlock);
        // The unlock entry opens BillingActivity directly, without any PIN.
        assertEquals(BillingActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void menuDialogAfterTheLauncherStoppedIsDroppedWithoutACrash() {
        // Seeds profile1 in the app's default preferences file, so the launcher opens on a profile
        // without a PIN flow.
        ctx().getSharedPreferences("com.dorletor.kids.zone.app.lock", 0).edit()
                .putString("profile1", "Kid").putString("last_profile_key", "profile1").commit();
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(launcher.get()).clickMenuItem(R.id.menu_help);
        // After pause and stop, the next menu click must neither crash nor show its dialog.
        launcher.pause().stop();
        shadowOf(launcher.get()).clickMenuItem(R.id.menu_fix_lock_on_reboot);
        // The help dialog from before the stop is still the one under the tag, so the second
        // dialog was dropped.
        assertTrue(dialog(launcher.get(), "supportDialog") instanceof DialogHelper.FaqDialog);
    }
}
