/*
 * Holds one installed app's icon, label and package name for listing. The constructor reads
 * packageName from the given ApplicationInfo, so passing null throws NullPointerException.
 */
package com.dorletor.kids.zone.app.lock.fragments;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class AppEntry {
    public Drawable icon = null;
    public String label = null;
    public String packageName = null;
    private ApplicationInfo applicationInfo = null;

    public AppEntry(ApplicationInfo applicationInfo, Drawable icon, String label) {
        this.applicationInfo = applicationInfo;
        this.icon = icon;
        this.label = label;
        this.packageName = applicationInfo.packageName;
    }
}
