package com.dorletor.kids.zone.app.lock.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dorletor.kids.zone.app.lock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import android.widget.Toast;

/**
 * Wraps the SharedPreferences file named after the package. One editor is shared by all setters,
 * and each setter applies its own change at once.
 */
public class PreferencesManager {
    private final Context context;
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;
    private ArrayList<String> systemApps;

    @SuppressLint({"CommitPrefEdits"})
    public PreferencesManager(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    /**
     * Returns 1 when the two entries match and the PIN is accepted, otherwise 0. Non-numeric text
     * throws NumberFormatException from Integer.valueOf.
     */
    public static int validatePin(Context context, String pin, String repeatedPin) {
        int length = pin.length();
        if (!pin.equals(repeatedPin)) {
            Toast.makeText(context, R.string.toast_error_pin_not_validated, Toast.LENGTH_LONG).show();
            return 0;
        }
        // Allows 2 to 9 characters. Nine digits (at most 999,999,999) always fit in an int.
        if (length > 1 && length < 10) {
            int intValue = Integer.valueOf(pin).intValue();
            if (intValue > 0) {
                // 1234 is the value resetPin writes and getPin returns by default, so it is
                // refused here. isCustomPin treats it as "not custom".
                if (intValue != 1234) {
                    return 1;
                }
                Toast.makeText(context, context.getString(R.string.toast_backup_pin_reserved), Toast.LENGTH_LONG).show();
                return 0;
            }
            // Zero is rejected without a toast.
            return 0;
        }
        // More than 9 characters asks for a shorter PIN. 0 or 1 character asks for a longer one.
        Toast.makeText(context, context.getString(length > 9 ? R.string.toast_error_req_pin_shorter
                : R.string.toast_error_req_longer_pin), Toast.LENGTH_LONG).show();
        return 0;
    }

    public Boolean isAutoReload() {
        return Boolean.valueOf(this.prefs.getBoolean("auto_reload", false));
    }

    public void setAutoReload(Boolean bool) {
        this.editor.putBoolean("auto_reload", bool.booleanValue());
        this.editor.apply();
    }

    public Boolean isChoreModeEnabled() {
        return Boolean.valueOf(this.prefs.getBoolean("chore_mode_enabled", false));
    }

    public Boolean isChoreModeLoop() {
        return Boolean.valueOf(this.prefs.getBoolean("chore_mode_loop", false));
    }

    public boolean isTimeOutPaused() {
        return this.prefs.getBoolean("time_out_paused", false);
    }

    public void setTimeOutPaused(Boolean bool) {
        this.editor.putBoolean("time_out_paused", bool.booleanValue());
        this.editor.apply();
    }

    public boolean isWakelockEnabled() {
        return this.prefs.getBoolean("wakelock_enabled", true);
    }

    /**
     * Every key starting with "profile" maps to its stored value as text, whatever type that value
     * has.
     */
    public Map<String, String> getProfiles() {
        HashMap profiles = new HashMap();
        Map<String, ?> all = this.prefs.getAll();
        if (all.size() > 0) {
            for (String key : new TreeSet<>(all.keySet())) {
                if (key.startsWith("profile")) {
                    profiles.put(key, all.get(key).toString());
                }
            }
        }
        return profiles;
    }

    /**
     * Clears the relaunch flags but keeps error_package_name.
     */
    public void clearRelaunchState() {
        this.editor.putBoolean("auto_reload", false);
        this.editor.putString("last_package_name", null);
        this.editor.putString("relaunch_package_name", null);
        this.editor.apply();
    }

    /**
     * Clears the relaunch and error packages but keeps last_package_name and auto_reload.
     */
    public void clearErrorState() {
        this.editor.putString("relaunch_package_name", null);
        this.editor.putString("error_package_name", null);
        this.editor.apply();
    }

    /**
     * Combines the two clears above and also resets license_toast.
     */
    public void clearAllFlags() {
        this.editor.putBoolean("auto_reload", false);
        this.editor.putString("last_package_name", null);
        this.editor.putString("relaunch_package_name", null);
        this.editor.putString("error_package_name", null);
        this.editor.putBoolean("license_toast", false);
        this.editor.apply();
    }

    public void setPackageLoadedTimestamp() {
        this.editor.putLong("timestamp_package_loaded", System.currentTimeMillis());
        this.editor.apply();
    }

    public Boolean isDontShowRelockDialog() {
        return Boolean.valueOf(this.prefs.getBoolean("dont_show_relock_dialog", false));
    }

    public Boolean isAlertPinReset() {
        return Boolean.valueOf(this.prefs.getBoolean("alert_pin_reset", false));
    }

    /**
     * Sets the PIN back to the reserved 1234 that validatePin refuses for user choice.
     */
    public void resetPin() {
        this.editor.putInt("pin", 1234);
        this.editor.putBoolean("default_pin", false);
        this.editor.apply();
    }

    public boolean isChoreModeOverlayCounter() {
        return this.prefs.getBoolean("chore_mode_overlay_counter", true);
    }

    public boolean isPhoneCalls() {
        return this.prefs.getBoolean("phone_calls", false);
    }

    public Long getTimeOutScreenTimeOff() {
        return Long.valueOf(this.prefs.getLong("time_out_screen_time_off", 0L));
    }

    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * Also deletes the SharedPreferences file named "<package>.<key>.xml" next to this one.
     * Returns the profile map read again after the removal.
     */
    public Map<String, String> removeProfile(String profileKey) {
        this.editor.remove(profileKey);
        this.editor.apply();
        File file = new File(this.context.getFilesDir().getParent() + "/shared_prefs/");
        new File(file, this.context.getPackageName() + "." + profileKey + ".xml").delete();
        return getProfiles();
    }

    public Map<String, String> saveProfile(String profileKey, String profileName) {
        this.editor.putString(profileKey, profileName);
        this.editor.apply();
        return getProfiles();
    }

    public void setLastChangelogVersionShown(int i) {
        this.editor.putInt("last_changelog_version_shown", i);
        this.editor.apply();
    }

    public void requestPhoneStatePermission(AppCompatActivity activity) {
        // Request code 100 lets the permission result be told apart from the storage request
        // (200).
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 100);
    }

    public void setLicenseToast(Boolean bool) {
        this.editor.putBoolean("license_toast", bool.booleanValue());
        this.editor.apply();
    }

    public void setServiceTimestamp(Long l) {
        this.editor.putLong("service_timestamp", l.longValue());
        this.editor.apply();
    }

    public void setPhoneCalls(boolean z) {
        this.editor.putBoolean("phone_calls", z);
        this.editor.apply();
    }

    public String getErrorPackageName() {
        return this.prefs.getString("error_package_name", null);
    }

    public void setLastVersionCode(int i) {
        this.editor.putInt("last_version_code", i);
        this.editor.apply();
    }

    public void requestStoragePermission(AppCompatActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
    }

    public void setChoreModeStart(Long l) {
        this.editor.putLong("chore_mode_start", l.longValue());
        this.editor.apply();
    }

    public void setErrorPackageName(String str) {
        this.editor.putString("error_package_name", str);
        this.editor.apply();
    }

    /**
     * The key is the prefix plus a random number from 1 to 899,999,999, so many values can share
     * one prefix. For example, "system_app" + 4821 gives "system_app4821".
     */
    public void addRandomEntry(String keyPrefix, String value) {
        int suffix = new Random().nextInt(899999999) + 1;
        this.editor.putString(keyPrefix + suffix, value);
        this.editor.apply();
    }

    public int getLastChangelogVersionShown() {
        return this.prefs.getInt("last_changelog_version_shown", 0);
    }

    public void setLaunchCount(int i) {
        this.editor.putInt("launch_count", i);
        this.editor.apply();
    }

    public void setAlertPinReset(Boolean bool) {
        this.editor.putBoolean("alert_pin_reset", bool.booleanValue());
        this.editor.apply();
    }

    public void setTimeOutScreenTimeOff(Long l) {
        this.editor.putLong("time_out_screen_time_off", l.longValue());
        this.editor.apply();
    }

    public void setLastPackageName(String str) {
        this.editor.putString("last_package_name", str);
        this.editor.apply();
    }

    public String getLastPackageName() {
        return this.prefs.getString("last_package_name", null);
    }

    public void setPromosShown(int i) {
        this.editor.putInt("promos_shown", i);
        this.editor.apply();
    }

    public void setLastProfileKey(String str) {
        this.editor.putString("last_profile_key", str);
        this.editor.apply();
    }

    public String getLastProfileKey() {
        return this.prefs.getString("last_profile_key", "none");
    }

    public void setEngineVersion(int i) {
        this.editor.putInt("engine_version", i);
        this.editor.apply();
    }

    public void setDeviceLocked(Boolean bool) {
        Log.d("PreferencesManager", "setDeviceLocked: " + bool);
        this.editor.putBoolean("device_locked", bool.booleanValue());
        this.editor.apply();
    }

    public void setLoadingPackageName(String str) {
        this.editor.putString("loading_package_name", str);
        this.editor.apply();
    }

    public int getLastVersionCode() {
        return this.prefs.getInt("last_version_code", 0);
    }

    public void setChoreModeOn(Boolean bool) {
        this.editor.putBoolean("chore_mode_on", bool.booleanValue());
        this.editor.apply();
    }

    public void setPackageFlaggedForRelaunch(String str) {
        this.editor.putString("package_name_flagged_for_relaunch", str);
        this.editor.apply();
    }

    public Long getServiceTimestamp() {
        return Long.valueOf(this.prefs.getLong("service_timestamp", 0L));
    }

    public void setDontShowRelockDialog(Boolean bool) {
        this.editor.putBoolean("dont_show_relock_dialog", bool.booleanValue());
        this.editor.apply();
    }

    public void setRelaunchPackageName(String str) {
        this.editor.putString("relaunch_package_name", str);
        this.editor.apply();
    }

    public int getLaunchCount() {
        return this.prefs.getInt("launch_count", 0);
    }

    /**
     * Map iteration order, so no order is guaranteed.
     */
    public List<String> listKeysWithPrefix(String prefix) {
        ArrayList keys = new ArrayList();
        for (String key : this.prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public void setDefaultPin(Boolean bool) {
        this.editor.putBoolean("default_pin", bool.booleanValue());
        this.editor.apply();
    }

    public Boolean isLicenseToast() {
        return Boolean.valueOf(this.prefs.getBoolean("license_toast", false));
    }

    public void setRelockOnReboot(Boolean bool) {
        this.editor.putBoolean("relock_on_reboot", bool.booleanValue());
        this.editor.apply();
        if (bool.booleanValue()) {
            Toast.makeText(this.context, this.context.getString(R.string.toast_lock_on_reboot_enabled), Toast.LENGTH_LONG).show();
        }
    }

    public void removeKey(String key) {
        this.editor.remove(key);
        this.editor.apply();
    }

    public String getLoadingPackageName() {
        return this.prefs.getString("loading_package_name", null);
    }

    public void setPin(String pin) {
        // Stored as an int, so "0123" becomes 123. Non-numeric text throws NumberFormatException.
        this.editor.putInt("pin", Integer.valueOf(pin).intValue());
        this.editor.apply();
    }

    public String getPackageFlaggedForRelaunch() {
        return this.prefs.getString("package_name_flagged_for_relaunch", null);
    }

    public void setChoreModeInterval(String str) {
        this.editor.putString("chore_mode_interval", str);
        this.editor.apply();
    }

    public String getRelaunchPackageName() {
        return this.prefs.getString("relaunch_package_name", null);
    }

    /**
     * "system_app" is also a prefix of "system_app_phone" keys, so phone entries are included.
     * Each call builds a new list.
     */
    public List<String> getSystemApps() {
        this.systemApps = new ArrayList<>();
        Map<String, ?> all = this.prefs.getAll();
        if (all.size() > 0) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("system_app")) {
                    this.systemApps.add(entry.getValue().toString());
                }
            }
        }
        return this.systemApps;
    }

    public int getPin() {
        return this.prefs.getInt("pin", 1234);
    }

    public int getPromosShown() {
        return this.prefs.getInt("promos_shown", 0);
    }

    public int getEngineVersion() {
        // The default is 1, so a missing key does not trigger the engine upgrade in PromoTracker.
        return this.prefs.getInt("engine_version", 1);
    }

    public String getChoreModeInterval() {
        try {
            return this.prefs.getString("chore_mode_interval", "10");
        } catch (ClassCastException unused) {
            return String.valueOf(this.prefs.getInt("chore_mode_interval", 10));
        }
    }

    public Long getChoreModeStart() {
        return Long.valueOf(this.prefs.getLong("chore_mode_start", 0L));
    }

    public Boolean isDefaultPin() {
        return Boolean.valueOf(this.prefs.getBoolean("default_pin", false));
    }

    public Boolean isDeviceLocked() {
        return Boolean.valueOf(this.prefs.getBoolean("device_locked", false));
    }

    /**
     * True for any PIN other than the reset value 1234, including the default when none is stored.
     */
    public Boolean isCustomPin() {
        return Boolean.valueOf(getPin() != 1234);
    }

    public Boolean isQuickUnlockEnabled() {
        return Boolean.valueOf(this.prefs.getBoolean("quick_unlock_enabled", false));
    }

    public Boolean isRelockOnReboot() {
        return Boolean.valueOf(this.prefs.getBoolean("relock_on_reboot", false));
    }

    public Boolean isAllowSystemMenus() {
        return Boolean.valueOf(this.prefs.getBoolean("allow_system_menus", false));
    }

    public Boolean isChoreModeOn() {
        return Boolean.valueOf(this.prefs.getBoolean("chore_mode_on", false));
    }

    public void clearLastLaunchedPackage() {
        setLastPackageName(null);
    }

    /**
     * Remembers the package whose reload was stopped, so it is not relaunched in a loop.
     */
    public void disableReloadFor(String str) {
        this.editor.putString("reload_disabled_package_name", str);
        this.editor.apply();
    }

    /**
     * Minutes as text, like the chore mode interval.
     */
    public String getWakeLockMinutes() {
        return this.prefs.getString("wakelock_minutes", "30");
    }

    public Boolean isSystemDialogsConfirmed() {
        return Boolean.valueOf(this.prefs.getBoolean("system_dialogs_confirmed", false));
    }
}
