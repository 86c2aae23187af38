package com.dorletor.kids.zone.app.lock.settings;

import android.annotation.SuppressLint;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.events.LicenseEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileChangedEvent;
import com.dorletor.kids.zone.app.lock.events.SettingsChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * All the work happens in the constructor: it migrates stored data, bumps the persisted launch
 * count, and may post a settings, profile or license event.
 */
public class PromoTracker {
    private final int launchCount;
    private final int promosShown;
    private final SystemAppScanner scanner;

    public PromoTracker(SystemAppScanner systemAppScanner) {
        this.scanner = systemAppScanner;
        // Migration runs before any counter is read, so upgrade steps see the stored version code
        // from before this launch.
        migrateVersion();
        // The stored count plus one, so the first launch ever gives 1. resolveLaunchCount can
        // replace it with 2.
        this.launchCount = resolveLaunchCount(App.settings.getLaunchCount() + 1);
        this.promosShown = App.settings.getPromosShown();
        // First launch: count one promo and set the changelog marker to this version, so
        // showChangelogIfNew never fires on later launches.
        if (this.launchCount == 1) {
            EventBus.getDefault().post(new SettingsChangedEvent());
            App.settings.setPromosShown(this.promosShown + 1);
            App.settings.setLastChangelogVersionShown(getCurrentVersionCode());
        } else if (this.launchCount > 1 && !showChangelogIfNew()) {
            maybeShowPromo();
        }
        // Saved after the branches above, which read the field rather than the stored value.
        App.settings.setLaunchCount(this.launchCount);
    }

    private int resolveLaunchCount(int i) {
        if (App.settings.getEngineVersion() < 1) {
            App.settings.setEngineVersion(1);
            // Forces the count to 2, so the first-launch branch is skipped. getEngineVersion
            // defaults to 1, so this only runs when a value below 1 is stored.
            return 2;
        }
        return i;
    }

    private int getCurrentVersionCode() {
        return 50;
    }

    private boolean showChangelogIfNew() {
        if (App.settings.getLastChangelogVersionShown() < getCurrentVersionCode()) {
            EventBus.getDefault().post(new ProfileChangedEvent());
            App.settings.setLastChangelogVersionShown(getCurrentVersionCode());
            return true;
        }
        return false;
    }

    @SuppressLint({"CommitPrefEdits"})
    public void maybeShowPromo() {
        // At most two promos. With promosShown 0 any launch count qualifies; with promosShown 1
        // the count must be at least 5.
        if (this.promosShown < 2) {
            if (this.launchCount >= this.promosShown * 5) {
                App.settings.setPromosShown(this.promosShown + 1);
                EventBus.getDefault().post(new LicenseEvent());
            }
        }
    }

    public void migrateVersion() {
        int currentVersionCode = getCurrentVersionCode();
        int lastVersionCode = App.settings.getLastVersionCode();
        // A fresh install reads 0 and runs every step. Storing this version afterwards keeps the
        // steps from running again.
        if (lastVersionCode < currentVersionCode) {
            if (lastVersionCode < 14) {
                // Read and write back as a string. getChoreModeInterval falls back to an int
                // value, so a stored int 10 is rewritten as the string "10".
                String choreModeInterval = App.settings.getChoreModeInterval();
                App.settings.setChoreModeInterval(choreModeInterval);
            }
            if (lastVersionCode < 44) {
                this.scanner.clearPhoneAppEntries();
                this.scanner.schedulePhoneScan();
            }
            App.settings.setLastVersionCode(currentVersionCode);
        }
    }
}
