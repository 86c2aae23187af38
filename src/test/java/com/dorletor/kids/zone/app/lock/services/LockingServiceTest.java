/*
 * Robolectric tests for LockingService, whose monitor ticks every 333 ms on the main looper. At
 * each tick it reads the front app from usage stats, blocks apps that are not allowed, keeps the
 * time-limit counter and end time, launches pending packages and watches for crashed processes.
 * The static helpers are shared with TimeOutTest and AutoReloadTest, and make up the order the
 * tests follow: seed a profile, install packages, call front() to set the newest usage entry,
 * start the service, and call run() to advance the looper clock. The app's code is instrumented,
 * so its clock follows the looper.
 */
package com.dorletor.kids.zone.app.lock.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.os.PowerManager;
import android.os.Process;
import android.view.*;
import android.widget.TextView;
import com.dorletor.kids.zone.app.lock.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** LockingService fed through the usage-stats shadow; helpers shared with TimeOutTest and AutoReloadTest. */
@RunWith(RobolectricTestRunner.class)
// Instrumenting the app lets its System.currentTimeMillis() follow the looper's clock.
@Config(instrumentedPackages = "com.dorletor.kids.zone.app.lock")
public class LockingServiceTest {
    public static final String PKG = "com.dorletor.kids.zone.app.lock";
    public static final String KID_APP = "com.kid.app";
    /**
     * Never reset, so each front() call gets a lastTimeUsed strictly newer than all earlier ones,
     * even at the same clock time, and the latest call always wins.
     */
    private static long seq;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        seedProfile();
    }

    /** The looper's clock, which the instrumented app reads as System.currentTimeMillis(). */
    public static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Locked, with profile "profile1" ("Kid") that picks KID_APP. */
    public static void seedProfile() throws Exception {
        App.settings.saveProfile("profile1", "Kid");
        App.settings.setLastProfileKey("profile1");
        // The profile's picked apps are stored under keys such as "app0" in its own preferences
        // file.
        app().getSharedPreferences(PKG + ".profile1", 0).edit().putString("app0", KID_APP).commit();
        install(KID_APP, "Kid App");
        // The service monitors only while the device is locked; the time-limit tests switch this
        // off again.
        App.settings.setDeviceLocked(true);
    }

    public static void timeLimitOn() {
        App.settings.getPrefs().edit().putBoolean("chore_mode_enabled", true).commit();
    }

    /** Installs a package with a label and a launcher activity PKG.Main. */
    public static void install(String pkg, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is what the block toast shows, as in "App blocked - Game".
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter on pkg.Main gives the package a launch activity, so starting it
        // shows up as pkg + ".Main" in started().
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Puts pkg in front: the newest usage-stats entry. */
    public static void front(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = Shadow.extract(usm);
        // A first timestamp of 0 and a last timestamp of Long.MAX_VALUE let the entry fall inside
        // any queried time range.
        shadow.addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
                        .setLastTimeUsed(now() + ++seq).build());
    }

    public static ServiceController<LockingService> startService(Intent intent) {
        // Flags 0 and start id 1; the returned controller lets tests send a second start or
        // destroy the service.
        return Robolectric.buildService(LockingService.class, intent).create().startCommand(0, 1);
    }

    public static ServiceController<LockingService> startService() {
        // The "profile" extra tells the service which profile's allowed apps to load.
        return startService(new Intent(app(), LockingService.class).putExtra("profile", "profile1"));
    }

    /** Lets the service's monitor run for the given time (one tick every 333 ms). */
    public static void run(long millis) {
        // Moves the looper clock forward and runs every task due by then, so run(333) is one tick
        // and run(2000) is six.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Class names of the activities started since the last call. */
    public static List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** A LauncherActivity whose profile has finished loading. */
    public static ActivityController<LauncherActivity> launcher() throws InterruptedException {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        View hint = launcher.get().findViewById(R.id.button_hint_pick_apps);
        // Polls up to 500 times at 10 ms each until the pick-apps hint is GONE, which is taken as
        // the profile being loaded.
        for (int i = 0; i < 500 && hint.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return launcher;
    }

    /** Text of the counter overlay, the last window the service added. */
    private static String counter(LockingService service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Assumes the counter overlay is the most recent window added to the window manager.
        return ((TextView) views.get(views.size() - 1).findViewById(R.id.tv_timeout_counter)).getText().toString();
    }

    /** Whether a tick with pkg in front shows a new toast. */
    private static boolean blocked(String pkg) {
        int toasts = ShadowToast.shownToastCount();
        front(pkg);
        run(333);
        // A block is seen as a rise in the toast count over one tick.
        return ShadowToast.shownToastCount() > toasts;
    }

    @Test
    public void blocksUnpickedAppLeavesPickedAppAloneAndStopsWhenUnlocked() throws Exception {
        install("com.other.game", "Game");
        LockingService service = startService().get();

        front("com.other.game");
        run(333);
        assertEquals("App blocked - Game", ShadowToast.getTextOfLatestToast());
        // Blocking also brings the launcher back.
        assertTrue(started().contains(LauncherActivity.class.getName()));

        assertFalse(blocked(KID_APP));
        // Six more ticks with the picked app in front start nothing, and the service keeps
        // running.
        run(2000);
        assertTrue(started().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        App.settings.setDeviceLocked(false);
        run(333);
        // Once unlocked, the next tick makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondStartLeavesNoLoopRunningAfterDestroy() throws Exception {
        install("com.other.game", "Game");
        ServiceController<LockingService> controller = startService();
        // A second start command reaches the same service, and after destroy no tick may still
        // block an app.
        controller.startCommand(0, 2);
        controller.destroy();
        assertFalse(blocked("com.other.game"));
    }

    @Test
    public void timeLimitRunsOutScreenOffTimeDoesNotCountAndCounterShows() throws Exception {
        App.settings.setDeviceLocked(false);
        timeLimitOn();
        // The interval is in minutes, so "1" gives a 60000 ms limit.
        App.settings.setChoreModeInterval("1");
        App.settings.setPin("5678");
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // Usage-stats access is granted through app ops for this package before the launcher
        // locks.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), PKG, AppOpsManager.MODE_ALLOWED);
        LauncherActivity launcher = launcher().get();
        long before = now();
        launcher.findViewById(R.id.button_lock).performClick();
        ShadowLooper.idleMainLooper();
        // The stored "start" holds the end time, which lies 60000 ms after the click.
        long end = App.settings.getChoreModeStart();
        assertTrue(end >= before + 60000 && end <= now() + 60000);

        front(KID_APP);
        // The lock click queued the service start; its intent is replayed here.
        LockingService service = startService(shadowOf(app()).getNextStartedService()).get();
        run(1000);
        // After 1000 ms of a 60000 ms limit, about 59 seconds are left, so the counter shows
        // 00:00:5x.
        assertTrue(counter(service).matches("00:00:5\\d"));

        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(false);
        // Ten seconds of screen-off time must not count: the end moves later by just under 10000
        // ms, limited by tick timing.
        run(10000);
        shadowOf(pm).setIsInteractive(true);
        run(333);
        long moved = App.settings.getChoreModeStart() - end;
        assertTrue("moved " + moved, moved > 9000 && moved <= 10000);

        // Another full minute of use runs the limit out, and TimeOutActivity is started.
        run(60000);
        assertTrue(App.settings.isChoreModeOn());
        assertTrue(started().contains(TimeOutActivity.class.getName()));
    }

    @Test
    public void screenOffThenServiceGapMovesEndByThePauseOnce() throws Exception {
        timeLimitOn();
        // Ten minutes left, so nothing runs out during the pauses below.
        App.settings.setChoreModeStart(now() + 600000);
        front(KID_APP);
        ServiceController<LockingService> controller = startService();
        run(333);
        long end = App.settings.getChoreModeStart();
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(false);
        run(10000);
        controller.destroy();
        // The service is gone for 20 s while the screen stays off, making 30 s of pause in all.
        run(20000);
        shadowOf(pm).setIsInteractive(true);
        startService();
        run(333);
        long moved = App.settings.getChoreModeStart() - end;
        // The restarted service moves the end by the whole 30 s pause exactly once, which the
        // range 29000–31000 checks.
        assertTrue("moved " + moved, moved > 29000 && moved <= 31000);
    }

    @Test
    public void counterShowsHoursMinutesSecondsLeft() throws Exception {
        timeLimitOn();
        // One 333 ms tick is taken off first, leaving 3723500 ms, which is 1 h 2 min 3.5 s and is
        // shown as 01:02:03.
        App.settings.setChoreModeStart(now() + 333 + 3723000 + 500);
        front(KID_APP);
        LockingService service = startService().get();
        run(333);
        assertEquals("01:02:03", counter(service));
    }

    @Test
    public void allowedListHoldsAppProPicksSystemAppsAndPhoneWhenCallsOn() throws Exception {
        // The same package is installed below and stored only as the profile's wallpaper_uri, and
        // it must still be blocked.
        app().getSharedPreferences(PKG + ".profile1", 0).edit().putString("wallpaper_uri", "com.wall.paper").commit();
        // Any key that starts with "system_app" in the default preferences adds an allowed system
        // app.
        App.settings.getPrefs().edit().putString("system_app77", "com.sys.keyboard").commit();
        App.settings.setPhoneCalls(true);
        install("com.wall.paper", "Paper");
        install("com.android.dialer", "Dialer");
        ServiceController<LockingService> controller = startService();

        // Packages under the app's own package name, such as PKG + ".pro", are allowed.
        assertFalse(blocked(PKG + ".pro"));
        assertFalse(blocked(KID_APP));
        assertFalse(blocked("com.sys.keyboard"));
        assertFalse(blocked("com.android.dialer"));
        assertTrue(blocked("com.wall.paper"));

        // The service is restarted after phone calls are turned off, so the dialer is checked
        // against a newly started service.
        controller.destroy();
        App.settings.setPhoneCalls(false);
        startService();
        assertTrue(blocked("com.android.dialer"));
    }

    @Test
    public void pendingLaunchStartsAppUnlessInFrontAndIsAlwaysCleared() throws Exception {
        front(PKG);
        startService();
        run(333);
        // Empties the start queue left from the first tick.
        started();

        App.settings.setLoadingPackageName(KID_APP);
        run(333);
        // With the launcher in front, a pending package is started at the next tick and then
        // cleared.
        assertEquals(Collections.singletonList(KID_APP + ".Main"), started());
        assertNull(App.settings.getLoadingPackageName());

        front(KID_APP);
        run(333);
        App.settings.setLoadingPackageName(KID_APP);
        run(333);
        // If the pending app is already in front, nothing is started, but the package is still
        // cleared.
        assertTrue(started().isEmpty());
        assertNull(App.settings.getLoadingPackageName());
    }

    /** ShadowActivityManager has no setter for this. */
    @Implements(ActivityManager.class)
    public static class ErrorStateShadow extends ShadowActivityManager {
        /**
         * Set by the test that uses this shadow, and returned as the list of processes in error.
         */
        static List<ActivityManager.ProcessErrorStateInfo> errors;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            return errors;
        }
    }

    @Test
    @Config(shadows = ErrorStateShadow.class)
    public void crashedAllowedAppIsRecordedReportedOnceAndLauncherShown() throws Exception {
        ActivityManager.ProcessErrorStateInfo crash = new ActivityManager.ProcessErrorStateInfo();
        crash.processName = KID_APP;
        ErrorStateShadow.errors = Collections.singletonList(crash);
        front(KID_APP);
        startService();
        // The first tick finds KID_APP in the error list.
        run(333);

        assertEquals(KID_APP, App.settings.getErrorPackageName());
        assertEquals(app().getString(R.string.toast_error_app_crashed), ShadowToast.getTextOfLatestToast());
        assertTrue(started().contains(LauncherActivity.class.getName()));
        int toasts = ShadowToast.shownToastCount();
        run(1000);
        // Over three more ticks the same crash adds no toast and starts nothing, so it is reported
        // only once.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(started().isEmpty());
    }
}
