/*
 * Runs as a foreground service that, while the device-lock setting is on, checks every 333 ms
 * which package is in front. For each check it lets the app run, sends the user back to this app's
 * launcher, or covers the screen with a blocking overlay, a timeout counter overlay, an
 * incoming-call screen or the timeout activity. onStartCommand builds the allow list and the
 * monitor Runnable, and every later step runs inside that Runnable on the main-thread Handler. The
 * tick reads and writes App.settings, and uses foregroundPackage, topActivityName and isHomeScreen
 * from updateForegroundInfo. timeoutEnd is loaded from the chore-mode start setting, pushed later
 * by screen-off and idle gaps, and reloaded on each RefreshEvent.
 */
package com.dorletor.kids.zone.app.lock.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.IncomingCallActivity;
import com.dorletor.kids.zone.app.lock.LauncherActivity;
import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.TimeOutActivity;
import com.dorletor.kids.zone.app.lock.events.RefreshEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LockingService extends Service {

    /**
     * Boxed zero used as the starting value for timeoutEnd and as the empty value for the time
     * totals in updateTimeoutCounter.
     */
    private static final Long zeroTime = 0L;
    /**
     * The polling loop, rebuilt on each onStartCommand; it reposts itself at the end of every run.
     */
    private Runnable monitorTask;
    /**
     * Package seen in front on the latest tick; on API 21+ it is also passed back to
     * getForegroundPackage as the fallback when usage stats find nothing.
     */
    private String foregroundPackage;
    /**
     * Written only by getForegroundPackage: this app's own package, or the previous tick's package
     * when the foreground package just changed.
     */
    private String usagePackage;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private PowerManager powerManager;
    /**
     * Filled only below API 21, from the second running task; reset to null at the start of each
     * updateForegroundInfo.
     */
    private String previousActivityName = null;
    /**
     * Reset to an empty string each tick, so it is never null when compared; on API 21+ it names
     * the base activity of this app's own first task.
     */
    private String topActivityName = "";
    private String profileName;
    private LayoutInflater layoutInflater;
    /**
     * Together with launcherWaitStart, limits how often waitToStartLauncher restarts the launcher.
     */
    private boolean waitingForLauncher = false;
    private long launcherWaitStart;
    private Handler handler;
    /**
     * Cache of activities that answer the home intent; filled on first use and queried again only
     * while empty.
     */
    private List<ResolveInfo> homeActivities;
    private PowerManager.WakeLock wakeLock;
    /**
     * Package names the child may use; rebuilt by loadAllowedPackages on every onStartCommand.
     */
    private ArrayList<String> allowedPackages;
    private View lockScreenView;
    private ImageView lockScreenImage;
    private WindowManager windowManager;
    /**
     * Cached at the start of each tick so updateTimeoutCounter and updateTimeoutText see the same
     * value.
     */
    private boolean screenOn;
    /**
     * Timeout counter overlay; null exactly when it is not attached, which the tick uses to decide
     * whether to create it.
     */
    private View timeoutView = null;
    private TextView timeoutCounterText;
    /**
     * Epoch milliseconds at which the timeout ends; updateTimeoutCounter moves it later and writes
     * it back to settings.
     */
    private Long timeoutEnd = zeroTime;
    private String recentsAppName;
    /**
     * Set from the package found in front; the next tick reads it to choose between the lock
     * overlay (home screen) and the counter overlay (anything else).
     */
    private boolean isHomeScreen = false;
    /**
     * Last message shown by showToast, so the same text is not repeated on every tick.
     */
    private String lastToastMessage = null;
    /**
     * Kept after the overlay is removed so decodeLockScreenBitmap can reuse its memory.
     */
    private Bitmap lockScreenBitmap;
    /**
     * Earliest time the lock overlay may be re-added on API 24-25; addLockScreenView sets it one
     * second ahead.
     */
    private long lockScreenDelayUntil = 0;

    /**
     * Time the screen was first seen off during a timeout; 0 while the screen is on.
     */
    private long pauseStart = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground at creation keeps the service running with a visible
        // notification before any start command is handled.
        startForeground(19820131, createForegroundNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // handler is null if onStartCommand never ran; the catch absorbs the resulting exception
        // so onDestroy still returns.
        EventBus.getDefault().unregister(this);
        try {
            stopForeground(true);
            handler.removeCallbacks(monitorTask);
            handler.removeMessages(0);
            removeLockScreen();
            removeTimeoutView();
            releaseWakeLock();
        } catch (Exception ignored) {
        }
    }

    @Subscribe
    public void onEvent(RefreshEvent event) {
        // Picks up a new end time written elsewhere, so the next tick counts down to it.
        timeoutEnd = App.settings.getChoreModeStart();
        // A new period starts now: time spent timed out is not counted as missed ticks.
        App.settings.setServiceTimestamp(System.currentTimeMillis());
    }

    @SuppressLint("InflateParams")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand can run many times, but the subscriber must be registered only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = getPackageManager();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        homeActivities = new ArrayList<>();
        recentsAppName = getString(R.string.android_system_recents_name);
        timeoutEnd = App.settings.getChoreModeStart();
        // Under START_STICKY the system may restart the service with a null intent, so the last
        // saved profile key is used in that case.
        profileName = (intent != null) ? intent.getExtras().getString("profile") : App.settings.getLastProfileKey();
        // Needs profileName from the previous line, because the allow list is read from
        // per-profile preferences.
        loadAllowedPackages();
        // A second start replaces the running loop, so only one is left for onDestroy to remove.
        if (handler != null) {
            handler.removeCallbacks(monitorTask);
        }
        // A Handler made here posts to the main thread, so the tick and its view changes run on
        // the UI thread.
        handler = new Handler();

        monitorTask = new Runnable() {
            @Override
            public void run() {
                // stopSelf only asks the service to stop; this tick still runs to the end, and
                // onDestroy later removes the reposted callback.
                stopIfNotEnabled();
                // System dialogs such as the notification shade are dismissed unless menus are
                // both allowed and confirmed.
                if (!App.settings.isAllowSystemMenus() || !App.settings.isSystemDialogsConfirmed()) {
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                }
                // Must come before updateTimeoutCounter, which pauses the countdown while the
                // screen is off.
                screenOn = isScreenOn();
                updateWakeLock();
                updateTimeoutCounter();
                // isHomeScreen here is from the previous tick, because updateForegroundInfo runs
                // after the overlays are chosen.
                if (!isHomeScreen) {
                    if (timeoutView != null) {
                        // The counter overlay is dropped once the timeout is active or paused;
                        // otherwise only its text is refreshed.
                        if (App.settings.isChoreModeOn() || App.settings.isTimeOutPaused()) {
                            removeTimeoutView();
                        } else {
                            updateTimeoutText(timeoutCounterText);
                        }
                    } else {
                        removeLockScreen();
                        // showTimeoutScreen may decide not to create the overlay, so timeoutView
                        // can stay null and this branch runs again next tick.
                        showTimeoutScreen();
                    }
                } else {
                    if (lockScreenView != null) {
                        // Periodically re-add the lock screen overlay on API 24-25
                        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 26) {
                            // Re-adding at most once per second, because addLockScreenView moves
                            // lockScreenDelayUntil one second ahead.
                            if (System.currentTimeMillis() > lockScreenDelayUntil) {
                                addLockScreenView();
                            }
                        }
                    } else {
                        removeTimeoutView();
                        // showLockScreen only inflates the view; addLockScreenView attaches it to
                        // the window.
                        showLockScreen();
                        addLockScreenView();
                    }
                }

                // From here on, decisions use the package and activity names found on this tick.
                updateForegroundInfo();
                String pendingApp = App.settings.getLoadingPackageName();
                // A pending package name of four characters or fewer counts as none, and the
                // normal blocking checks run.
                if (pendingApp == null || pendingApp.length() <= 4) {

                    // Checked each tick, but it reports a package only once: it stores the name as
                    // the error package and skips it afterwards.
                    Boolean appNotResponding = isAppNotResponding(App.settings.getErrorPackageName());

                    //Determine the call state
                    int callState = getCallState(TelephonyManager.CALL_STATE_IDLE);
                    // A ringing call while phone calls are not allowed and quick unlock is on
                    // shows this app's own call screen instead of the dialer.
                    if (!App.settings.isPhoneCalls() && App.settings.isQuickUnlockEnabled() && callState == TelephonyManager.CALL_STATE_RINGING) {
                        if (foregroundPackage.equals("com.dorletor.kids.zone.app.lock")) {
                            if (foregroundPackage.equals("com.dorletor.kids.zone.app.lock")) {
                                removeLockScreen();
                                // Avoids restarting the call screen on every tick while it is
                                // already the top activity of this app's task.
                                if (!topActivityName.equals("com.dorletor.kids.zone.app.lock.IncomingCallActivity")) {
                                    showIncomingCallScreen();
                                }
                            }
                        } else {
                            showIncomingCallScreen();
                        }
                    } else if (!foregroundPackage.equals("com.dorletor.kids.zone.app.lock")) {
                        // Saved for the overlay choice on the next tick.
                        isHomeScreen = isHomePackage(foregroundPackage);
                        // While the timeout is active, any other app in front sends the user to
                        // the timeout activity.
                        if (!App.settings.isChoreModeOn()) {
                            if (isAllowedPackage(foregroundPackage)) {
                                if (!appNotResponding) {
                                    removeLockScreen();
                                } else {
                                    // An allowed app that is in an error state is abandoned and
                                    // the user is sent back to the launcher.
                                    handleAppCrash();
                                }
                            } else {
                                if (isHomeScreen) {
                                    // A home screen that is not on the allow list is replaced by
                                    // this app's launcher, restarted at most about every four
                                    // seconds.
                                    waitToStartLauncher(4000);
                                } else {
                                    String activityLabel = getTopActivityLabel();
                                    if (activityLabel != null) {
                                        // Leaving the recents screen is treated as a request to
                                        // return to the launcher, not as a blocked app.
                                        if (!activityLabel.equals(recentsAppName)) {
                                            // The package installer gets its own permission
                                            // message through a plain Toast, so it is not
                                            // deduplicated by showToast.
                                            if (foregroundPackage.equals("com.google.android.packageinstaller")) {
                                                Toast.makeText(LockingService.this, getString(R.string.toast_error_req_app_permissions), Toast.LENGTH_LONG).show();
                                            } else {
                                                showToast(getString(R.string.toast_app_blocked) + " - " + activityLabel);
                                            }
                                        } else {
                                            removeLockScreen();
                                            showLauncher();
                                        }
                                        // The API level picks the task check, because
                                        // previousActivityName is filled only below API 21.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            handleTopTaskChange(topActivityName, activityLabel);
                                        } else {
                                            handleActivityChange(previousActivityName, activityLabel);
                                        }
                                    } else {
                                        // The app label could not be read, so the generic blocked
                                        // message is shown without a name.
                                        showToast(getString(R.string.toast_app_blocked));
                                    }
                                    // Every blocked app sends the user back to the launcher,
                                    // restarted at most about once a second while it stays in
                                    // front.
                                    waitToStartLauncher(1000);
                                }
                            }
                        } else {
                            showTimeOut();
                        }
                    } else {
                        if (foregroundPackage.equals("com.dorletor.kids.zone.app.lock")) {
                            // This app is in front, so no overlay is needed and the next blocked
                            // app restarts the launcher at once.
                            isHomeScreen = false;
                            removeLockScreen();
                            waitingForLauncher = false;
                            if (!App.settings.isChoreModeOn()) {
                                // When the call screen is still the top activity and no call is
                                // ringing, the user is returned to the launcher.
                                if (topActivityName.equals("com.dorletor.kids.zone.app.lock.IncomingCallActivity")) {
                                    showLauncher();
                                }
                            } else {
                                // During a timeout, this app must show the timeout activity and no
                                // other of its own screens.
                                if (!topActivityName.equals("com.dorletor.kids.zone.app.lock.TimeOutActivity")) {
                                    showTimeOut();
                                }

                            }
                        }
                    }
                } else {
                    if (!foregroundPackage.equals(pendingApp)) {
                        // The pending app is launched only if it is not already in front.
                        launchApp(pendingApp);
                    }
                    // Clearing the name means the launch is tried once, whether or not it
                    // succeeded.
                    App.settings.setLoadingPackageName(null);
                }
                handler.postDelayed(this, 333);
            }
        };
        // The first tick is queued at once; later ones follow 333 ms after each run ends.
        handler.postDelayed(monitorTask, 0);
        return Service.START_STICKY;
    }

    /**
     * Returns defaultState when there is no telephony service or the device reports no phone
     * radio, so devices without a phone never look like they are ringing.
     */
    private int getCallState(int defaultState) {
        int result = defaultState;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = telephonyManager.getCallState();
            }
        }
        return result;
    }

    /**
     * The fields are cleared only after a successful removal; if removal throws, they stay set and
     * the next tick still treats the overlay as shown.
     */
    private void removeTimeoutView() {
        if (timeoutView != null) {
            try {
                windowManager.removeViewImmediate(timeoutView);
                timeoutView = null;
                timeoutCounterText = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Formats the time left as hours, minutes and seconds by subtracting the larger units;
     * 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "01:02:05".
     * Nothing is updated while the screen is off.
     */
    private void updateTimeoutText(TextView textView) {
        if (screenOn) {
            long diff =
                    timeoutEnd - System.currentTimeMillis();
            String text = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(diff),
                    TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.
                            toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                    TimeUnit.MILLISECONDS.toSeconds(diff) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))
            );
            textView.setText(text);
        }
    }

    /**
     * Empty or repeated messages are dropped: blocked A, A, A shows one toast, while A, B, A shows
     * three, because only the last message is remembered.
     */
    private void showToast(String message) {
        if (message != null && !message.equals("")) {
            if (lastToastMessage == null || !lastToastMessage.equals(message)) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                lastToastMessage = message;
            }
        }
    }

    /**
     * Used below API 21. It records the relaunch package as the last package unless one of the
     * early returns applies. Coming back from the reload activity with a label other than recents
     * turns off auto reload for that package, because that activity would otherwise loop.
     */
    private void handleActivityChange(String previousActivity, String activityName) {
        String reloadActivityName = "com.dorletor.kids.zone.app.lock.AppReloadActivity";
        String launcherName = "com.dorletor.kids.zone.app.lock.LauncherActivity";
        if (previousActivity != null) {
            if (previousActivity.equals(reloadActivityName)) {
                if (App.settings.isAutoReload()) {
                    if (!activityName.equals(recentsAppName)) {
                        App.settings.disableReloadFor(App.settings.getRelaunchPackageName());
                        App.settings.clearRelaunchState();
                        Toast.makeText(this, getString(R.string.toast_app_reload_disabled_to_prevent_looping), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            } else if (previousActivity.equals(launcherName)) {
                return;
            } else {
                if (App.settings.isAutoReload()) {
                    if (activityName.equals(recentsAppName)) {
                        return;
                    }
                }
            }
        } else {
            if (activityName.equals(recentsAppName)) {
                return;
            }

        }
        App.settings.setLastPackageName(App.settings.getRelaunchPackageName());

    }

    /**
     * Matches only on package name against the cached home-intent activities, so any activity of a
     * launcher package counts as the home screen.
     */
    private Boolean isHomePackage(String foregroundPackage) {
        Boolean result = false;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (homeActivities.size() < 1) {
            homeActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        for (ResolveInfo ri : homeActivities) {
            if (ri.activityInfo.packageName.equals(foregroundPackage)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removing first avoids an exception from adding a view that is already attached; removal of a
     * view that is not attached just fails quietly.
     */
    private void refreshTimeoutView() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.removeView(timeoutView);
        } catch (Exception ignored) {

        }

        WindowManager.LayoutParams params = createLayoutParams();

        try {
            wm.addView(timeoutView, params);
        } catch (Exception ignored) {
        }

        timeoutView.bringToFront();
    }

    /**
     * The first call starts the launcher and records the time; later calls do nothing until more
     * than timeoutValue ms have passed, then clear the flag. With 1000 ms and 333 ms ticks: launch
     * at 0, wait at 333, 666 and 999, clear at 1332, launch again at 1665.
     */
    private void waitToStartLauncher(int timeoutValue) {
        if (!waitingForLauncher) {
            waitingForLauncher = true;
            launcherWaitStart = System.currentTimeMillis();
            showLauncher();
        } else {
            Log.d("LockingService", "waitToStartLauncherActivity: Starting Launcher");
            if ((System.currentTimeMillis() - launcherWaitStart) > timeoutValue) {
                waitingForLauncher = false;
            }
        }
    }

    /**
     * Used on API 21+. When usagePackage is this app's own package, it checks only for a loop
     * through the reload activity and then returns. Otherwise it records the relaunch package as
     * the last package and shows the reset message, except when auto reload is on and the label is
     * the recents screen.
     */
    private void handleTopTaskChange(String topTaskName, String activityName) {
        if (topTaskName != null) {
            if (usagePackage.equals("com.dorletor.kids.zone.app.lock")) {
                String reloadActivityName = "com.dorletor.kids.zone.app.lock.AppReloadActivity";
                if (topTaskName.equals(reloadActivityName)) {
                    if (App.settings.isAutoReload()) {
                        if (!activityName.equals(recentsAppName)) {
                            App.settings.disableReloadFor(App.settings.getRelaunchPackageName());
                            App.settings.clearRelaunchState();
                            Toast.makeText(this, getString(R.string.toast_app_reload_disabled_to_prevent_looping), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return;
            } else if (App.settings.isAutoReload()) {
                if (activityName.equals(recentsAppName)) {
                    return;
                }
            }
            App.settings.setLastPackageName(App.settings.getRelaunchPackageName());
            showToast(getString(R.string.toast_app_reset));
        } else {
            if (!activityName.equals(recentsAppName)) {
                App.settings.setLastPackageName(App.settings.getRelaunchPackageName());
            }
        }
    }

    /**
     * Small window pinned to the bottom right for the timeout counter. It cannot take focus or
     * touches, so the app underneath still works; the window type depends on the API level.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
        }
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        return params;

    }

    /**
     * Exact, case-sensitive match; null entries are skipped, and duplicates in the list do not
     * change the result.
     */
    private Boolean isAllowedPackage(String packageName) {
        Boolean result = false;
        for (String allowed : allowedPackages) {
            if (allowed != null) {
                if (allowed.equals(packageName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Picks the most recently used package from usage stats over the last five seconds. When none
     * are returned, it keeps previousPackage, or this app's own package on the first call. If
     * previousPackage is "a" and the latest entry is "b", it returns "b" and sets usagePackage to
     * "a".
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getForegroundPackage(String previousPackage) {
        String result = "com.dorletor.kids.zone.app.lock";
        usagePackage = "com.dorletor.kids.zone.app.lock";
        if (previousPackage != null) {
            result = previousPackage;
        }
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
        long time = System.currentTimeMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 5, time);
        if (stats != null) {
            SortedMap<Long, UsageStats> statsByLastUsed = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                // Keys are last-used times, so entries with the same time overwrite each other and
                // the later one in the list wins.
                statsByLastUsed.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!statsByLastUsed.isEmpty()) {
                result = statsByLastUsed.get(statsByLastUsed.lastKey()).getPackageName();
            }
        }
        // usagePackage stays this app's package unless the newly found package differs from
        // previousPackage. In that case it holds the previous tick's package, which
        // handleTopTaskChange reads.
        if ((result != null) && (previousPackage != null) && (!previousPackage.equals(result))) {
            usagePackage = previousPackage;
        }
        return result;
    }

    /**
     * Creates the counter overlay only when the overlay setting is on, the end time is still in
     * the future, and a countdown is running rather than active or paused.
     */
    private void showTimeoutScreen() {
        if (App.settings.isChoreModeOverlayCounter() && timeoutEnd > System.currentTimeMillis()) {
            if (App.settings.isChoreModeEnabled() && !App.settings.isChoreModeOn() && !App.settings.isTimeOutPaused()) {
                timeoutView = layoutInflater.inflate(R.layout.layout_time_out_counter, null, false);
                timeoutCounterText = timeoutView.findViewById(R.id.tv_timeout_counter);
                refreshTimeoutView();

            }
        }

    }

    /**
     * Moves timeoutEnd later by the time the countdown should not count. A gap of more than 5000
     * ms since the last saved tick counts in full; for example, lastActive 100,000 and now 120,000
     * adds 20,000. While the screen is off, the time since pauseStart is stored, and it is added
     * to the end time on the first tick with the screen on.
     */
    private void updateTimeoutCounter() {
        if (App.settings.isChoreModeEnabled() && !App.settings.isChoreModeOn() && !App.settings.isTimeOutPaused()) {
            Long lastActive = App.settings.getServiceTimestamp();
            Long totalOfflineTime = App.settings.getTimeOutScreenTimeOff();
            Long totalInactiveTime = zeroTime;
            if (lastActive != zeroTime) {
                Long inactiveFor = System.currentTimeMillis() - lastActive;
                if (inactiveFor > 5000) {
                    totalInactiveTime = inactiveFor;
                }
            }
            if (!screenOn) {
                if (pauseStart == 0) {
                    pauseStart = System.currentTimeMillis();
                } else {
                    // While the screen stays off, timeoutEnd does not move; only the running
                    // off-time is saved, so it survives a restart of the service.
                    totalOfflineTime = System.currentTimeMillis() - pauseStart;
                }
            } else {
                timeoutEnd = timeoutEnd + totalInactiveTime + totalOfflineTime;
                App.settings.setChoreModeStart(timeoutEnd);
                totalOfflineTime = zeroTime;
                pauseStart = 0;
                // Once the extended end time has passed, the timeout becomes active, and the tick
                // switches to the timeout activity.
                if (System.currentTimeMillis() > timeoutEnd) {
                    App.settings.setChoreModeOn(true);
                }
            }
            // Saved on every counting tick, so the next tick sees a gap near 333 ms, which is
            // below the 5000 ms threshold.
            App.settings.setServiceTimestamp(System.currentTimeMillis());
            App.settings.setTimeOutScreenTimeOff(totalOfflineTime);
        }
    }

    private void launchApp(String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // A service is not an activity, so starting an activity from it needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_error_app_not_found), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Skips the scan when the foreground package is the one already reported. Otherwise it matches
     * processes in an error state by process name against the package name and records a match, so
     * each package triggers handleAppCrash once until another package is reported.
     */
    private Boolean isAppNotResponding(String reportedPackage) {
        Boolean result = false;

        if (reportedPackage == null || !reportedPackage.equals(foregroundPackage)) {
            List<ActivityManager.ProcessErrorStateInfo> processErrorStateInfoList =
                    activityManager
                            .getProcessesInErrorState();
            if (processErrorStateInfoList != null) {
                for (ActivityManager.ProcessErrorStateInfo errorState : processErrorStateInfoList) {
                    if (errorState.processName.equals(foregroundPackage)) {
                        App.settings.setErrorPackageName(foregroundPackage);
                        result = true;
                        break;
                    }
                }
            }

        }
        return result;
    }

    private boolean isScreenOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // isInteractive exists from API 20; older versions use the deprecated isScreenOn.
            return powerManager.isInteractive();
        } else {
            //noinspection deprecation
            return powerManager.isScreenOn();
        }
    }

    private Notification createForegroundNotification() {
        // From API 26 a notification must use an existing channel, so the channel is created
        // before the builder below uses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "kids_zone_locking_service";
            String channelName = getString(R.string.notification_channel_name);
            String channelDescription = getString(R.string.notification_channel_description);
            int channelImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent backToLauncher = new Intent(this, LauncherActivity.class);
        backToLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens the launcher, reusing it when it is already on top.
        PendingIntent startAppIntent = PendingIntent.getActivity(this, 0, backToLauncher, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), "kids_zone_locking_service")
                .setSmallIcon(R.drawable.ic_lock)
                .setTicker(getString(R.string.notification_title_kids_zone_active))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.notification_title_kids_zone_active))
                .setContentText(getString(R.string.notification_msg_blocking))
                .setContentIntent(startAppIntent);

        return builder.build();
    }

    @SuppressLint("Deprecation")
    private void updateForegroundInfo() {
        // Both names are reset first, so a failed lookup on this tick leaves "" and null instead
        // of stale values.
        topActivityName = "";
        previousActivityName = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the two top running tasks give the foreground package, its top activity
            // and the activity below it; a missing second task is only logged.
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(2);
            foregroundPackage = taskList.get(0).topActivity.getPackageName();
            topActivityName = taskList.get(0).topActivity.getClassName();
            try {
                previousActivityName = taskList.get(1).topActivity.getClassName();
            } catch (Exception e) {
                Log.d("LockingService", "getTaskHistory: " + e.getMessage());
            }
        } else {
            foregroundPackage = getForegroundPackage(foregroundPackage);
            // getAppTasks lists only this app's own tasks, so topActivityName names this app's
            // activity, not the foreground app's.
            List<ActivityManager.AppTask> taskList = activityManager.getAppTasks();
            if ((taskList != null) && (taskList.size() > 0)) {
                ActivityManager.RecentTaskInfo taskInfo = null;
                try {
                    taskInfo = taskList.get(0).getTaskInfo();
                } catch (Exception ignored) {
                }

                if (taskInfo != null) {
                    ComponentName componentName = taskInfo.baseIntent.getComponent();
                    if (componentName != null) {
                        topActivityName = componentName.getClassName();
                    }

                }
            }
        }
    }

    /**
     * Clears the relaunch state so the crashed app is not reopened automatically, then returns to
     * the launcher.
     */
    private void handleAppCrash() {
        App.settings.clearRelaunchState();
        Toast.makeText(getApplicationContext(), getString(R.string.toast_error_app_crashed), Toast.LENGTH_LONG).show();
        showLauncher();
    }

    /**
     * Builds the list from this app's two package names, the per-profile preference values whose
     * keys start with "app", the system app list and, when calls are allowed, the phone packages
     * not already listed.
     */
    private void loadAllowedPackages() {
        allowedPackages = new ArrayList<>();
        allowedPackages.add("com.dorletor.kids.zone.app.lock");
        allowedPackages.add("com.dorletor.kids.zone.app.lock.pro");

        SharedPreferences allowedApps = getApplicationContext()
                .getSharedPreferences("com.dorletor.kids.zone.app.lock." + profileName, Context.MODE_PRIVATE);
        Map<String, ?> prefMap = allowedApps.getAll();
        if (prefMap.size() > 0) {
            for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
                if (entry.getKey().startsWith("app")) {
                    // The value, not the key, is taken as the package name.
                    String pkgName = entry.getValue().toString();
                    allowedPackages.add(pkgName);
                }
            }
        }
        allowedPackages.addAll(App.settings.getSystemApps());
        if (App.settings.isPhoneCalls()) {
            String[] phonePackages = getResources().getStringArray(R.array.universal_phone_packages);
            for (String phonePackage : phonePackages) {
                if (!allowedPackages.contains(phonePackage)) {
                    allowedPackages.add(phonePackage);
                }
            }
        }
    }

    private void removeLockScreen() {
        if (lockScreenView != null) {
            try {
                windowManager.removeViewImmediate(lockScreenView);
                lockScreenView = null;
                // The image is cleared before the references are dropped, while lockScreenBitmap
                // itself is kept for reuse.
                lockScreenImage.setImageBitmap(null);
                lockScreenImage = null;
            } catch (Exception ignored) {

            }
        }
    }

    private void showLockScreen() {
        lockScreenView = layoutInflater.inflate(R.layout.view_lock_screen, null);
        lockScreenImage = lockScreenView.findViewById(R.id.imageview_lock_screen);
        // Returning true consumes every touch, so nothing under the full-screen overlay can be
        // tapped.
        lockScreenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        lockScreenBitmap = decodeLockScreenBitmap();
        lockScreenImage.setImageBitmap(lockScreenBitmap);
    }

    /**
     * Decodes into the previous bitmap's memory when there is one, in RGB_565, which uses two
     * bytes per pixel instead of four. Returns null if decoding throws IllegalArgumentException,
     * for example when the old bitmap cannot be reused, and the overlay then shows no image.
     */
    private Bitmap decodeLockScreenBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize = 1;
        if (lockScreenBitmap != null) {
            options.inBitmap = lockScreenBitmap;
        }
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inTempStorage = new byte[32 * 1024];
        try {
            return BitmapFactory.decodeResource(getResources(), R.drawable.ic_lock_screen, options);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void addLockScreenView() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = createLockScreenParams();

        try {
            // Removing first lets this method also re-add an overlay that is already attached
            // without an exception.
            wm.removeView(lockScreenView);
        } catch (Exception ignored) {

        }

        try {
            wm.addView(lockScreenView, params);
        } catch (Exception ignored) {
        }
        lockScreenView.bringToFront();
        // With 333 ms ticks on API 24-25, an add at 0 blocks re-adding until 1000, so the next
        // re-add happens on the tick at 1332.
        lockScreenDelayUntil = System.currentTimeMillis() + 1000;
    }

    /**
     * Full-screen overlay that, unlike the counter, has no not-touchable flag, so it takes the
     * touches its listener consumes.
     */
    private WindowManager.LayoutParams createLockScreenParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            return new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
    }

    @SuppressLint("InlinedApi")
    private void showIncomingCallScreen() {
        Intent startIntent = new Intent(this, IncomingCallActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Clearing the task means the call screen starts as the only activity in its task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startIntent);
    }

    private void showLauncher() {
        Intent startIntent = new Intent(this, LauncherActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    @SuppressLint("InlinedApi")
    private void showTimeOut() {
        Intent startIntent = new Intent(this, TimeOutActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startIntent);
    }

    private void acquireWakeLock() {
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    getString(R.string.app_name));
            // Converting to Long first makes the multiplication use long arithmetic; 30 minutes
            // gives 1,800,000 ms. After that time the lock is no longer held, so a later tick
            // acquires a new one.
            Long wakeLockTimeout = Long.valueOf(App.settings.getWakeLockMinutes()) * 60 * 1000;
            wakeLock.acquire(wakeLockTimeout);
        }
    }

    /**
     * Called at the start of every tick, so turning the lock setting off stops the service within
     * about one tick.
     */
    private void stopIfNotEnabled() {
        if (!App.settings.isDeviceLocked()) {
            stopSelf();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Runs every tick: the screen is kept awake only while the timeout is not active and the
     * setting is on, and the lock is released once the timeout starts.
     */
    private void updateWakeLock() {
        if (!App.settings.isChoreModeOn()) {
            if (App.settings.isWakelockEnabled()) {
                acquireWakeLock();
            }
        } else {
            releaseWakeLock();
        }
    }

    /**
     * Returns the application label of foregroundPackage, not an activity label, or null when the
     * lookup throws, for example for a package that is not installed.
     */
    private String getTopActivityLabel() {
        String result = null;
        try {
            result = packageManager.getApplicationInfo(foregroundPackage, PackageManager.GET_META_DATA).loadLabel(packageManager).toString();
            Log.d("LockingService", "tryToObtainTopActivityAppName: Top activity name: " + result);
        } catch (Exception e) {
            Log.d("LockingService", "tryToObtainTopActivityAppName: " + e.getMessage());
        }
        return result;
    }

}
