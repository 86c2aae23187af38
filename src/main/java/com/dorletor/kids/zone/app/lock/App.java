/*
 * Stores the application context and builds the shared PreferencesManager in onCreate. Both are
 * kept in static fields, so the static helpers can reach them without being given a Context. The
 * helpers check the PIN, usage access and battery optimisation, and open system or browser
 * screens. Every helper reads context or settings, so each depends on onCreate having run first.
 */
package com.dorletor.kids.zone.app.lock;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;
import com.dorletor.kids.zone.app.lock.settings.PreferencesManager;

/**
 * The Application. It holds the one PreferencesManager that every screen and the service read as
 * App.settings, and the small checks several screens share.
 */
public class App extends Application {
    private static final String HELP_URL = "https://help.example/kids-zone";

    /**
     * Assigned in onCreate and read directly by other classes; it is null until the Application
     * has been created.
     */
    public static PreferencesManager settings;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        settings = new PreferencesManager(context);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns 1 for the PIN, 2 for the backup PIN 1234 while it is enabled, and 0 for anything
     * else, which is refused with a message.
     */
    public static int verifyPin(AppCompatActivity activity, String pin) {
        try {
            // The stored PIN is compared as a number, so "0042" matches a PIN of 42. Text that is
            // not a number throws and falls through to the backup check, so "12a4" skips this
            // test.
            if (Integer.parseInt(pin) == settings.getPin()) {
                return 1;
            }
        } catch (NumberFormatException ignored) {
        }
        // The backup PIN is compared as text, so only exactly "1234" passes; "01234" does not.
        if (settings.isDefaultPin() && pin.equals("1234")) {
            return 2;
        }
        // The refusal message is shown here, so callers only need to act on 1 or 2.
        Toast.makeText(activity, activity.getString(R.string.toast_error_pin_not_validated), Toast.LENGTH_LONG).show();
        return 0;
    }

    /**
     * Locking needs usage access, which lets LockingService see the foreground app. With it the
     * device is locked; the preference change reaches LauncherActivity as DeviceLockedEvent.
     */
    public static void ensureUsageAccess(LauncherActivity activity) {
        if (hasUsageAccess()) {
            // Access is already granted, so the lock flag is set directly and no dialog is shown.
            settings.setDeviceLocked(true);
        } else {
            DialogHelper.showUsageAccess(activity);
        }
    }

    private static boolean hasUsageAccess() {
        // Usage access is only checked from Lollipop on; earlier releases count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT or MODE_IGNORED report no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static void appendText(EditText editText, String text) {
        editText.append(text);
    }

    public static void openHelpLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HELP_URL));
        // The application context has no activity task, so NEW_TASK is needed to start an activity
        // from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.toast_error_req_web_browser, Toast.LENGTH_LONG).show();
        }
    }

    public static void openBatteryOptimizationSettings() {
        // Does nothing below Marshmallow, in line with isIgnoringBatteryOptimizations, which
        // reports true there.
        if (isMarshmallowOrLater()) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Before Marshmallow there is no battery optimisation, so the app always counts as exempt.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        if (!isMarshmallowOrLater()) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
