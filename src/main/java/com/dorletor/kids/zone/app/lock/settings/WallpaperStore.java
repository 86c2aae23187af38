package com.dorletor.kids.zone.app.lock.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dorletor.kids.zone.app.lock.fragments.AppEntry;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stores one wallpaper URI plus app packages under the keys "app0", "app1" and so on. commit()
 * writes synchronously.
 */
public class WallpaperStore {
    private boolean hasAppList = false;
    private final PackageManager packageManager;
    private final SharedPreferences.Editor preferencesEditor;
    private final SharedPreferences preferencesPrefs;

    @SuppressLint({"CommitPrefEdits"})
    public WallpaperStore(SharedPreferences sharedPreferences, PackageManager packageManager) {
        this.packageManager = packageManager;
        this.preferencesPrefs = sharedPreferences;
        this.preferencesEditor = this.preferencesPrefs.edit();
    }

    /**
     * Clearing wipes every key in this file. The wallpaper URI is read before the clear and
     * written back afterwards, so only the app entries are lost.
     */
    public void clearAppEntries() {
        Uri wallpaperUri = getWallpaperUri();
        this.preferencesEditor.clear();
        this.preferencesEditor.commit();
        if (wallpaperUri != null) {
            setWallpaperUri(wallpaperUri.toString());
        }
    }

    public void setWallpaperUri(String uri) {
        this.preferencesEditor.putString("wallpaper_uri", uri);
        this.preferencesEditor.commit();
    }

    public void setAppPackage(String packageName, int index) {
        this.preferencesEditor.putString("app" + String.valueOf(index), packageName);
        this.preferencesEditor.commit();
    }

    /**
     * Fills the given list in place. Entries whose package cannot be resolved are skipped without
     * error.
     */
    public void loadAppList(List<AppEntry> list) {
        list.clear();
        Map<String, ?> all = this.preferencesPrefs.getAll();
        if (all.size() > 0) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("app")) {
                    try {
                        String packageName = entry.getValue().toString();
                        ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        list.add(new AppEntry(applicationInfo, applicationInfo.loadIcon(this.packageManager), applicationInfo.loadLabel(this.packageManager).toString()));
                    } catch (Exception unused) {
                    }
                }
            }
            // Sorted only when something was read. An empty file leaves the list cleared.
            Collections.sort(list, new AppLabelComparator());
        }
        // False whenever no package resolved, even if "app" keys exist.
        this.hasAppList = list.size() > 0;
    }

    public Uri getWallpaperUri() {
        String uri = this.preferencesPrefs.getString("wallpaper_uri", null);
        if (uri != null) {
            return Uri.parse(uri);
        }
        return null;
    }

    public Boolean hasAppListFlag() {
        return Boolean.valueOf(this.hasAppList);
    }

    public void clearAll() {
        this.preferencesEditor.clear();
        this.preferencesEditor.commit();
    }
}
