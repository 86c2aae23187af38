/*
 * Hosts PreferencesFragment under a fixed tag and relays outside results to it. Backup-PIN dialog
 * callbacks and the request-code-100 permission result are forwarded by looking the fragment up by
 * that tag and setting its public checkboxes.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;

@SuppressWarnings({"all"})
public class PreferencesActivity extends AppCompatActivity
        implements DialogHelper.BackupPinSettingsDialog.BackupPinSettingsListener {
    // Ties the replace in onCreate to every later findFragmentByTag lookup. Changing one without
    // the other would make those lookups return null.
    private final String fragmentTag = "fragmentPreferences";


    @Override
    public void onBackupPinSettingsConfirmed() {
        ((PreferencesFragment) getFragmentManager().findFragmentByTag(fragmentTag))
                .defaultPin.setChecked(true);
    }

    @Override
    public void onBackupPinSettingsCancelled() {
        ((PreferencesFragment) getFragmentManager().findFragmentByTag(fragmentTag))
                .defaultPin.setChecked(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new PreferencesFragment(), fragmentTag)
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array, as when the request is cancelled, is treated like a
                // denial, and the quick-unlock box is unchecked.
                if (grantResults.length < 1 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    ((PreferencesFragment) getFragmentManager().findFragmentByTag(fragmentTag))
                            .quickUnlock.setChecked(false);
                }
                break;
        }
    }
}
