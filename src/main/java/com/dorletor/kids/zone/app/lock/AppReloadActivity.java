/*
 * Screen with no content of its own. It picks a package from preferences, records the load time,
 * and then either hands the package to locking or launches it, before closing.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Brings back the app that was open before the launcher came to the front: the auto-reload
 * package while auto reload is on, else the package flagged for relaunch. While locked the
 * package becomes the pending launch, which LockingService starts on its next tick; unlocked it is
 * started here. Either way this screen finishes at once.
 */
public class AppReloadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = App.settings.isAutoReload() ? App.settings.getRelaunchPackageName() : null;
        // Names of four characters or fewer count as unset, so an empty or short auto-reload value
        // falls back to the flagged package.
        if (packageName == null || packageName.length() <= 4) {
            packageName = App.settings.getPackageFlaggedForRelaunch();
        }
        if (packageName != null && packageName.length() > 4) {
            // The timestamp is recorded before either branch, so it is set even when no launch
            // intent is found.
            App.settings.setPackageLoadedTimestamp();
            if (App.settings.isDeviceLocked()) {
                App.settings.setLoadingPackageName(packageName);
            } else {
                Intent appIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (appIntent != null) {
                    startActivity(appIntent);
                } else {
                    Toast.makeText(this, getString(R.string.toast_error_app_not_found), Toast.LENGTH_LONG).show();
                }
            }
        }
        // Runs on every path, including when no package qualifies, so the screen never stays open.
        finish();
    }
}
