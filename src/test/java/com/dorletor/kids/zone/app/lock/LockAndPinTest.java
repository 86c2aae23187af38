/*
 * Drives the launcher screen under Robolectric to check setting a PIN, locking and unlocking, and
 * the PIN rules beneath them. Each test starts from TestSupport.reset() with usage access granted,
 * seeds shared preferences or App.settings directly, builds a LauncherActivity through launcher(),
 * then clicks buttons and answers dialogs found by fragment tag. The main looper is idled after
 * every action so that posted work, dialogs and toasts are in place before the assertions run. The
 * helpers are static and share only the application context and Robolectric's shadows for toasts,
 * services and the package manager.
 */
package com.dorletor.kids.zone.app.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.*;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.*;
import android.widget.EditText;

import com.dorletor.kids.zone.app.lock.dialogs.*;
import com.dorletor.kids.zone.app.lock.services.LockingService;
import com.dorletor.kids.zone.app.lock.settings.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Issue 4, jobs 1-3: set the PIN, lock, unlock; and the rules and branches under them. */
@RunWith(RobolectricTestRunner.class)
public class LockAndPinTest {

    @Before
    public void setUp() throws Exception {
        // Usage access is granted by default so that the lock path is not stopped at that check;
        // lockButtonBranches withdraws it itself to reach the refusal branch.
        TestSupport.reset();
        usageAccess(true);
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    static String str(int id) {
        return ctx().getString(id);
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean toasted(int id) {
        return ShadowToast.showedToast(str(id));
    }

    static void usageAccess(boolean granted) {
        // The mode is set for this app's own uid and package, which is the pair the launcher's
        // usage-access check looks up; MODE_IGNORED makes that check fail.
        AppOpsManager ops = (AppOpsManager) ctx().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx().getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    static void install(String pkg, int flags) {
        // Registers only the package and its ApplicationInfo flags, with no activity, so the
        // package manager knows the package even though no launcher entry is added for it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(ctx().getPackageManager()).installPackage(info);
    }

    /** A launcher on profile "Kid"; with pickApp, one installed app is picked and loaded. */
    static LauncherActivity launcher(boolean pickApp) {
        // The main preferences file maps profile keys to names; pointing last_profile_key at
        // "profile1" makes the launcher open on the "Kid" profile.
        ctx().getSharedPreferences("com.dorletor.kids.zone.app.lock", 0).edit()
                .putString("profile1", "Kid").putString("last_profile_key", "profile1").commit();
        if (pickApp) {
            install("com.example.kidgame", 0);
            // Each profile has its own preferences file holding picked packages under app0, app1
            // and so on; a single entry gives the profile one app to show.
            ctx().getSharedPreferences("com.dorletor.kids.zone.app.lock.profile1", 0).edit()
                    .putString("app0", "com.example.kidgame").commit();
        }
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View pickApps = activity.findViewById(R.id.button_pick_apps);
        // Waits up to 5 s of uptime for button_pick_apps to become visible, which the tests take
        // as the sign that the profile's app list has loaded; on timeout the activity is returned
        // anyway and later assertions fail instead.
        long end = SystemClock.uptimeMillis() + 5000;
        while (pickApp && pickApps.getVisibility() != View.VISIBLE && SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // Yielding between idles gives the thread that loads the profile's apps a chance to
            // finish.
            Thread.yield();
        }
        return activity;
    }

    static void click(AppCompatActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets handlers posted by it, such as showing a dialog fragment or
        // a toast, run before the caller looks for them.
        ShadowLooper.idleMainLooper();
    }

    static DialogFragment dialog(AppCompatActivity activity, String tag) {
        // Fragment transactions commit asynchronously, so the looper is idled first; the lookup
        // returns null if no fragment carries the tag.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void fields(View view, List<EditText> out) {
        // Depth-first walk in layout order, so the first EditText in the view tree lands at index
        // 0 and the next at index 1.
        if (view instanceof EditText) out.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void enterNewPin(DialogFragment pinEntry, String pin) {
        List<EditText> edits = new ArrayList<>();
        fields(pinEntry.getDialog().getWindow().getDecorView(), edits);
        // Both fields get the same PIN because validatePin refuses an entry and confirmation that
        // differ, as pinRules shows; the dialog must have at least two fields or get(1) throws.
        edits.get(0).setText(pin);
        edits.get(1).setText(pin);
        ok(pinEntry);
    }

    static String tapPin(View pad, int fieldId, String pin) {
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // Each digit indexes its keypad button, for example '7' - '0' = 7 selects button7; any
        // non-digit would fall outside the array.
        for (char c : pin.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
        // Returns what the pad typed into the field so the caller can check every tap landed.
        return ((EditText) pad.findViewById(fieldId)).getText().toString();
    }

    /** Enters the PIN on the pad of the PinUnlockDialog on screen and presses unlock. */
    static void unlockDialog(AppCompatActivity activity, String pin) {
        // The unlock dialog shares the "supportDialog" tag with LockOnRebootDialog and
        // UsageAccessDialog, hence the type check before typing.
        DialogFragment unlock = dialog(activity, "supportDialog");
        assertTrue(unlock instanceof PinUnlockDialog);
        assertEquals(pin, tapPin(unlock.getDialog().getWindow().getDecorView(), R.id.eddittext_pin, pin));
        ok(unlock);
    }

    static void lockedWithPin4321() {
        // Writes a stored PIN of 4321 and the locked state straight into settings, skipping the
        // lock screen flow.
        App.settings.setPin("4321");
        App.settings.setDeviceLocked(true);
    }

    @Test
    public void lockButtonWithDefaultPinSetsPinAndBackupPin() {
        LauncherActivity activity = launcher(true);
        // No PIN has been set, so pressing lock opens PinEntryDialog instead of locking at once.
        click(activity, R.id.button_lock);
        PinEntryDialog pinEntry = (PinEntryDialog) dialog(activity, "dialogPinEntry");
        // Ticking the backup PIN box opens a confirmation dialog that must be accepted before the
        // box stays checked.
        pinEntry.backupPinCheckBox.performClick();
        ok(dialog(activity, "dialogEnableBackupPin"));
        assertTrue(pinEntry.backupPinCheckBox.isChecked());
        enterNewPin(pinEntry, "5678");

        assertTrue(toasted(R.string.toast_pin_set));
        // getPin returns a number, so the typed "5678" is compared as 5678; the backup option
        // shows up in isDefaultPin, the same flag the unlock test sets to allow the backup PIN.
        assertEquals(5678, App.settings.getPin());
        assertTrue(App.settings.isDefaultPin() && App.settings.isDeviceLocked());
    }

    @Test
    public void lockButtonWithCustomPinLocksTheDevice() {
        App.settings.setPin("4321");
        LauncherActivity activity = launcher(true);
        // Taking the time before the click bounds the lock end: it must lie 600000 ms after the
        // click, between before + 600000 and now + 600000.
        long before = System.currentTimeMillis();
        click(activity, R.id.button_lock);

        assertTrue(App.settings.isDeviceLocked());
        // Locking starts LockingService and passes the current profile key as the "profile" extra.
        Intent service = app().getNextStartedService();
        assertEquals(LockingService.class.getName(), service.getComponent().getClassName());
        assertEquals("profile1", service.getStringExtra("profile"));
        long lockEnd = App.settings.getChoreModeStart();
        assertTrue(lockEnd >= before + 600000 && lockEnd <= System.currentTimeMillis() + 600000);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_profile_header_locked).getVisibility());
        // With the relock settings left at their defaults, locking also offers LockOnRebootDialog.
        assertTrue(dialog(activity, "supportDialog") instanceof LockOnRebootDialog);
    }

    @Test
    public void unlockButtonWithRightPinUnlocks() {
        lockedWithPin4321();
        // A non-zero timestamp lets the test see unlocking reset it to 0.
        App.settings.setServiceTimestamp(99L);
        LauncherActivity activity = launcher(true);
        click(activity, R.id.button_unlock);
        unlockDialog(activity, "4321");

        assertFalse(App.settings.isDeviceLocked());
        // Unlocking stops the same LockingService that locking started.
        assertEquals(LockingService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        assertEquals(0L, (long) App.settings.getServiceTimestamp());
        assertTrue(toasted(R.string.toast_device_unlocked));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_profile_header_locked).getVisibility());
    }

    @Test
    public void pinRules() {
        // validatePin returns 1 for an accepted PIN and 0 for a refused one; 2 and 9 digits are
        // accepted, while the rows below show that 1 digit is too short and 10 too long.
        assertEquals(1, PreferencesManager.validatePin(ctx(), "12", "12"));
        assertEquals(1, PreferencesManager.validatePin(ctx(), "987654321", "987654321"));
        // Each row holds entry, confirmation and the expected last toast; "1234" is refused as the
        // reserved backup PIN, and "00" is refused with no toast, so null is expected.
        String[][] refused = {{"5678", "5679", str(R.string.toast_error_pin_not_validated)},
                {"5", "5", str(R.string.toast_error_req_longer_pin)},
                {"1234567890", "1234567890", str(R.string.toast_error_req_pin_shorter)},
                {"1234", "1234", str(R.string.toast_backup_pin_reserved)},
                {"00", "00", null}};
        for (String[] c : refused) {
            // Clearing toasts per row makes lastToast reflect only that row's call; c[0] is the
            // assertion message, naming the failing row.
            ShadowToast.reset();
            assertEquals(c[0], 0, PreferencesManager.validatePin(ctx(), c[0], c[1]));
            assertEquals(c[0], c[2], lastToast());
        }
    }

    @Test
    public void lockButtonBranches() {
        // A profile with no picked apps cannot be locked; only a toast is shown.
        click(launcher(false), R.id.button_lock);
        assertEquals(str(R.string.toast_error_req_pick_apps), lastToast());
        assertFalse(App.settings.isDeviceLocked());

        App.settings.setPin("4321");
        // Without usage access the lock does not happen, and UsageAccessDialog is offered instead.
        usageAccess(false);
        LauncherActivity activity = launcher(true);
        click(activity, R.id.button_lock);
        assertFalse(App.settings.isDeviceLocked());
        assertTrue(dialog(activity, "supportDialog") instanceof DialogHelper.UsageAccessDialog);

        usageAccess(true);
        View lockedHeader = activity.findViewById(R.id.layout_profile_header_locked);
        // With relock-on-reboot already on, locking succeeds without offering LockOnRebootDialog.
        App.settings.setRelockOnReboot(true);
        click(activity, R.id.button_lock);
        assertEquals(View.VISIBLE, lockedHeader.getVisibility());
        assertFalse(dialog(activity, "supportDialog") instanceof LockOnRebootDialog);

        App.settings.setDeviceLocked(false);
        // The locked header follows the stored flag once pending main-thread work has run, with no
        // click needed.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, lockedHeader.getVisibility());
        App.settings.setRelockOnReboot(false);
        // The don't-show flag alone also suppresses LockOnRebootDialog when relock is off.
        App.settings.setDontShowRelockDialog(true);
        click(activity, R.id.button_lock);
        assertEquals(View.VISIBLE, lockedHeader.getVisibility());
        assertFalse(dialog(activity, "supportDialog") instanceof LockOnRebootDialog);
    }

    @Test
    public void unlockRefusesWrongPinAndTakesBackupPinOnlyWhenEnabled() {
        lockedWithPin4321();
        LauncherActivity activity = launcher(true);
        click(activity, R.id.button_unlock);
        // 1234 is the backup PIN; while the backup option is off it is refused like any wrong PIN,
        // the device stays locked and no service is stopped.
        unlockDialog(activity, "1234");
        assertTrue(App.settings.isDeviceLocked());
        assertEquals(str(R.string.toast_error_pin_not_validated), lastToast());
        assertNull(app().getNextStoppedService());

        // With the backup option on, 1234 unlocks, replaces the stored PIN with 1234 and turns the
        // backup option off.
        App.settings.setDefaultPin(true);
        click(activity, R.id.button_unlock);
        unlockDialog(activity, "1234");
        assertFalse(App.settings.isDeviceLocked());
        assertTrue(toasted(R.string.toast_pin_reset_by_backup_pin));
        assertEquals(1234, App.settings.getPin());
        assertFalse(App.settings.isDefaultPin());
    }

    @Test
    public void phoneButtonWhileLockedOpensDialerOrSaysNoTelephony() {
        lockedWithPin4321();
        // Phone calls enabled makes the dialer layout show even while locked; with nothing
        // resolving ACTION_DIAL the button only toasts and starts no activity.
        App.settings.setPhoneCalls(true);
        LauncherActivity activity = launcher(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_phone_dialer).getVisibility());
        click(activity, R.id.btn_phone);
        assertEquals(str(R.string.toast_device_no_telephony), lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once an activity resolves ACTION_DIAL, the same button starts a dial intent.
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL),
                ShadowResolveInfo.newResolveInfo("Phone", "com.example.dialer", "com.example.dialer.Dial"));
        click(activity, R.id.btn_phone);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
