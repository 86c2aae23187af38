/*
 * Builds the settings screen from R.xml.preferences, stored in a named shared-preferences file. It
 * wires listeners that validate input, gate paid features and keep checkboxes in line with system
 * state. The interval value is range-checked before it is saved. The phone-call, loop and
 * quick-unlock boxes are unchecked, with a purchase dialog shown, unless Entitlements reports the
 * matching purchase or all features. Boxes that depend on system permissions or battery settings
 * send the user to system screens; onResume then re-reads the real state. SystemAppScanner adds or
 * clears phone-app entries when the phone-call box changes, and its scans are cancelled in
 * onDestroy.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;

import common.services.billing.Entitlements;
import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;
import com.dorletor.kids.zone.app.lock.settings.SystemAppScanner;

@SuppressWarnings({"all"})
public class PreferencesFragment extends PreferenceFragment
        implements DialogHelper.BackupPinSettingsDialog.BackupPinSettingsListener {
    private CheckBoxPreference batteryOptimization;
    private CheckBoxPreference overlayCounter;
    // Public so PreferencesActivity can set it from the backup-PIN dialog callbacks.
    public CheckBoxPreference defaultPin;
    // Public so PreferencesActivity can uncheck it when the phone-state permission is refused.
    public CheckBoxPreference quickUnlock;

    private PackageManager packageManager;
    private SystemAppScanner systemAppScanner;
    // One-shot marker set when the user checks the overlay box. onResume consumes it after the
    // user returns from the permission screen.
    private boolean overlayRequested = false;

    @Override
    public void onBackupPinSettingsConfirmed() {
        defaultPin.setChecked(true);
    }

    @Override
    public void onBackupPinSettingsCancelled() {
        defaultPin.setChecked(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false means the XML defaults are applied only if they have not been applied
        // before.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        try {
            getPreferenceManager().setSharedPreferencesName("com.dorletor.kids.zone.app.lock");
            addPreferencesFromResource(R.xml.preferences);
        } catch (ClassCastException cce) {
            SharedPreferences.Editor fixedPrefs =
                    getActivity().getSharedPreferences("com.dorletor.kids.zone.app.lock",
                            android.content.Context.MODE_PRIVATE).edit();
            fixedPrefs.putString("chore_mode_interval", "10");
            fixedPrefs.apply();
            Toast.makeText(getActivity(), R.string.toast_error_reload_app, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        packageManager = getActivity().getPackageManager();
        batteryOptimization = (CheckBoxPreference)
                findPreference("disable_battery_optimizations");
        Preference intervalPref = findPreference("chore_mode_interval");
        Preference phoneCallsPref = findPreference("phone_calls");
        defaultPin = (CheckBoxPreference) findPreference("default_pin");
        overlayCounter = (CheckBoxPreference) findPreference("chore_mode_overlay_counter");
        Preference changePin = findPreference("button_change_pin");
        Preference loopPref = findPreference("chore_mode_loop");
        quickUnlock = (CheckBoxPreference) findPreference("quick_unlock_enabled");

        if (!App.isMarshmallowOrLater()) {
            // Battery optimization isn't available on pre M devices so remove the preference
            PreferenceCategory systemPrefs = (PreferenceCategory)
                    findPreference("locking_preferences");
            // The battery-optimization preference is removed from its category on these versions,
            // but the field still points to it.
            systemPrefs.removePreference(batteryOptimization);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if app permitted to draw over other apps if enabled
            if (!Settings.canDrawOverlays(getActivity()) && overlayCounter.isChecked()) {
                overlayCounter.setChecked(false);
                Toast.makeText(getActivity(), R.string.toast_error_req_draw_over_permission,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Returning false rejects the new value, so it is not saved. For example, "4" and "181"
        // are refused, "5" and "180" are accepted, and "abc" fails the parse and is refused.
        intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int choreInterval;
                try {
                    choreInterval = Integer.valueOf((String) newValue);
                } catch (NumberFormatException nfe) {
                    Toast.makeText(getActivity(), R.string.toast_error_time_limit_not_valid,
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                if (choreInterval < 5) {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_req_interval_longer),
                            Toast.LENGTH_LONG).show();
                    return false;
                } else if (choreInterval > 180) {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_req_interval),
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
        });

        batteryOptimization.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This listener always returns false and sets the box itself. If the click left it
                // checked, a brief is shown and the box reverts unless the app already ignores
                // optimizations. Otherwise system settings are opened, and the box is checked
                // again if the app is already ignoring them. onResume re-syncs the box afterwards.
                if (batteryOptimization.isChecked()) {
                    DialogHelper.showBatteryOptimizationBrief(
                            (AppCompatActivity) PreferencesFragment.this.getActivity());
                    // Revert if the app is still subject to battery optimizations
                    if (!App.isIgnoringBatteryOptimizations()) {
                        batteryOptimization.setChecked(false);
                        return false;
                    }
                } else {
                    App.openBatteryOptimizationSettings();
                    // Set the checkbox only if optimizations are not enabled
                    if (App.isIgnoringBatteryOptimizations()) {
                        batteryOptimization.setChecked(true);
                    }
                }
                return false;
            }
        });

        defaultPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only checking the box opens the backup-PIN dialog. Its confirm or cancel
                // callback sets the box's final state.
                if (defaultPin.isChecked()) {
                    DialogHelper.showBackupPinSettings(
                            (AppCompatActivity) PreferencesFragment.this.getActivity());
                }
                return true;
            }
        });

        changePin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogHelper.showPinEntryDialog((AppCompatActivity) getActivity(),
                        false, false, false);
                return false;
            }
        });

        phoneCallsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference phoneCallsPrefBox =
                        (CheckBoxPreference) findPreference("phone_calls");

                 // Without the phone-call purchase or the all-features purchase, a purchase dialog
                 // opens for the phone-call product id and the box is forced off.
                 if(!Entitlements.phoneCallsPurchased && !Entitlements.allFeaturesPurchased) {
                    DialogHelper.showPurchaseProDialog((AppCompatActivity)
                            getActivity(), "kids_zone.permanent.phone_calls");
                    phoneCallsPrefBox.setChecked(false);
                    return false;
                }

                if (phoneCallsPrefBox.isChecked()) {
                    // systemAppScanner is assigned at the end of onCreate, before any click can
                    // arrive.
                    systemAppScanner.schedulePhoneScan();
                    Toast.makeText(App.getContext(), R.string.toast_phone_calls_enabled,
                            Toast.LENGTH_LONG).show();
                } else {
                    systemAppScanner.clearPhoneAppEntries();
                    Toast.makeText(App.getContext(), R.string.toast_phone_calls_disabled,
                            Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        loopPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without a purchase the box is forced off. The listener returns false in every
                // case.
                if (!Entitlements.loopChoreModePurchased && !Entitlements.allFeaturesPurchased) {
                    DialogHelper.showPurchaseProDialog((AppCompatActivity)
                            getActivity(), "kids_zone.permanent.loop_chore_mode");
                    CheckBoxPreference loopBox = (CheckBoxPreference) findPreference("chore_mode_loop");
                    loopBox.setChecked(false);
                }
                return false;
            }
        });

        quickUnlock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!Entitlements.quickUnlockPurchased && !Entitlements.allFeaturesPurchased) {
                    DialogHelper.showPurchaseProDialog((AppCompatActivity)
                            getActivity(), "kids_zone.permanent.quick_unlock_phone");
                    quickUnlock.setChecked(false);
                    return false;
                }

                // Once the feature is paid for, the phone-state permission is requested only if it
                // is currently denied. PreferencesActivity unchecks the box if the request is
                // refused.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_DENIED) {
                    App.settings.requestPhoneStatePermission((AppCompatActivity) getActivity());
                }

                return false;
            }
        });

        overlayCounter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Checking the box on M or later without the overlay permission opens that
                // permission's system screen for this package and unchecks the box until onResume
                // re-reads it. API level O gets an extra toast asking the user to recheck.
                if (overlayCounter.isChecked()) {
                    overlayRequested = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(App.getContext())) {
                            Toast.makeText(getActivity(), R.string.toast_permit_draw_over_apps,
                                    Toast.LENGTH_LONG).show();
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                                Toast.makeText(getActivity(), R.string.toast_recheck_time_overlay,
                                        Toast.LENGTH_LONG).show();
                            }
                            Intent changeSetting = new Intent();
                            changeSetting.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            changeSetting.setData(Uri.fromParts("package", getActivity()
                                            .getPackageName(), null));
                            startActivity(changeSetting);
                            overlayCounter.setChecked(false);
                        }
                        return false;
                    }
                }
                return true;
            }
        });

        // Created last in onCreate. The listeners above only use it on a click, which cannot
        // arrive before onCreate returns.
        systemAppScanner = new SystemAppScanner(packageManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early from the ClassCastException handler.
        if (systemAppScanner != null) {
            systemAppScanner.cancelScans();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so the box shows the real system state after a visit to the
        // battery settings.
        if (App.isIgnoringBatteryOptimizations()) {
            batteryOptimization.setChecked(true);
        } else {
            batteryOptimization.setChecked(false);
        }

        if (overlayRequested) {
            // On API level O the permission is not re-read here, so the box stays as the click
            // handler left it. The marker is cleared in every case, making this a one-time check
            // per request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                if (Settings.canDrawOverlays(App.getContext())) {
                    overlayCounter.setChecked(true);
                } else {
                    overlayCounter.setChecked(false);
                }
            }
            overlayRequested = false;
        }
    }
}
