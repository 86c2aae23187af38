/*
 * Builds the list of installed apps that pass a set of exclusion rules, marks the risky ones, and
 * finds which ones the saved selection already holds, all off the UI thread. onActivityCreated
 * must run first to load the package manager and the filter arrays, and profileStore must be set
 * from outside before startScan launches ScanTask. ScanTask runs five steps in a fixed order, and
 * each later step reads fields that the earlier ones filled. visibleIndices and selectedIndices
 * hold positions in the sorted installedApps, so they are valid only against that ordering.
 */
package com.dorletor.kids.zone.app.lock.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.events.AppListReadyEvent;
import com.dorletor.kids.zone.app.lock.events.ScanFinishedEvent;
import com.dorletor.kids.zone.app.lock.settings.AppLabelComparator;
import com.dorletor.kids.zone.app.lock.settings.ProfileManager;
import com.dorletor.kids.zone.app.lock.settings.WallpaperStore;
import common.services.billing.Entitlements;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListFragment extends Fragment {
    /**
     * Positions in installedApps whose package name matches a saved selection, filled by
     * computeSelectedIndices after sorting.
     */
    public ArrayList<Integer> selectedIndices = new ArrayList<>();
    /**
     * Apps that passed every exclusion rule, one per package name, sorted with AppLabelComparator
     * at the end of loadInstalledApps.
     */
    public List<AppEntry> installedApps = new ArrayList<>();
    /**
     * Positions in installedApps that filterVisibleApps flagged, by permissions or by warning
     * strings, and that no whitelist string cleared.
     */
    public ArrayList<Integer> visibleIndices = new ArrayList<>();
    private PackageManager packageManager;
    public ProfileManager selectionHolder;
    /**
     * Never assigned in this class, so it must be set from outside before startScan, because the
     * scan reads the saved app list from it first.
     */
    public WallpaperStore profileStore;
    /**
     * Activities that answer MAIN with the HOME and DEFAULT categories. loadHomeActivities must
     * fill this before loadInstalledApps iterates over it.
     */
    private List<ResolveInfo> homeActivities;
    /**
     * These five arrays come from string-array resources in onActivityCreated and stay null until
     * then, so onActivityCreated must run before any scan.
     */
    private String[] warningStrings;
    private String[] permissionWarnings;
    private String[] whitelistPackages;
    private String[] criticalExclusions;
    private String[] universalPhonePackages;
    /**
     * Only stored and returned here, and no scan step reads it.
     */
    private Boolean showAll = false;
    /**
     * The current profile's saved selection, handed to profileStore.loadAppList at the start of
     * each scan.
     */
    private List<AppEntry> selectedApps = new ArrayList<>();
    /**
     * Setup in onActivityCreated runs only while this is false. onDetach sets it, and nothing here ever resets
     * it.
     */
    private Boolean destroyed = false;
    /**
     * Set to selectedIndices.size() by each scan. setSelectedCount can change it later without
     * touching selectedIndices.
     */
    private int selectedCount = 0;

    /**
     * AsyncTask.execute must be called on the UI thread, and onPreExecute runs there before the
     * background work starts.
     */
    public void startScan() {
        new ScanTask().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the scanned lists and the destroyed flag live
        // as long as this instance rather than the activity.
        setRetainInstance(true);
    }

    public void setShowAll(Boolean showAll){
        this.showAll = showAll;
    }

    public Boolean getShowAll(){
        return showAll;
    }

    public int getSelectedCount(){
        return selectedCount;
    }
    public void setSelectedCount(int selectedCount){
        this.selectedCount = selectedCount;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!destroyed) {
            packageManager = getActivity().getPackageManager();
            selectionHolder = new ProfileManager();
            warningStrings = getResources().getStringArray(R.array.package_warning_strings);
            permissionWarnings = getResources().getStringArray(R.array.permission_warnings);
            whitelistPackages = getResources().getStringArray(R.array.package_whitelist_strings);
            criticalExclusions = getResources().getStringArray(R.array.packages_critical_exclusions);
            universalPhonePackages = getResources().getStringArray(R.array.universal_phone_packages);

            // The toast appears only when neither the unlimited-apps nor the all-features
            // entitlement is set; either one suppresses it.
            if (!Entitlements.unlimitedAppsPurchased && !Entitlements.allFeaturesPurchased) {
                Toast.makeText(getActivity(), getString(R.string.toast_buy_unlimited_apps), Toast.LENGTH_LONG).show();
            }
            // Posted only after all resource arrays and the package manager are in place, so a
            // scan started in response finds them loaded.
            EventBus.getDefault().post(new AppListReadyEvent());
        }
    }

    /**
     * Adds the package of every activity that resolves for MAIN/LAUNCHER. A package with several
     * launcher activities appears more than once, which does not change the contains checks that
     * read the list.
     */
    private void collectLauncherPackages(ArrayList<String> existingPackageNames) {
        Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> launcherResolves = packageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo resolveInfo : launcherResolves) {
            existingPackageNames.add((resolveInfo).activityInfo.applicationInfo.packageName);
        }
    }

    private boolean isSystemApp(ApplicationInfo appInfo) {
        return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * The rules run in order and stop at the first one that excludes. They drop system apps
     * without a launcher activity, then case-insensitive exact matches in criticalExclusions, then
     * the same in universalPhonePackages, then exact matches with a home-screen package. For
     * example, a system app with no launcher activity is dropped at once, while a user app with no
     * launcher activity stays.
     */
    private void loadInstalledApps() {
        Boolean shouldExclude;
        ArrayList<String> existingPackageNames = new ArrayList<>();
        ArrayList<String> launcherAppPackages = new ArrayList<String>();

        collectLauncherPackages(launcherAppPackages);
        List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : allApps) {
            shouldExclude = false;

            if (isSystemApp(appInfo)) {
                if (!launcherAppPackages.contains(appInfo.packageName))
                    shouldExclude = true;
            }

            if (!shouldExclude) {
                for (String exclusion : criticalExclusions) {
                    if (appInfo.packageName.equalsIgnoreCase(exclusion)) {
                        shouldExclude = true;
                        break;
                    }
                }
            }
            if (!shouldExclude) {
                for (String packageName : universalPhonePackages) {
                    if (appInfo.packageName.equalsIgnoreCase(packageName)) {
                        shouldExclude = true;
                        break;
                    }
                }
            }
            if (!shouldExclude) {
                // Uses case-sensitive equals, unlike the two array checks above.
                for (ResolveInfo activity : homeActivities) {
                    String packageName = activity.activityInfo.packageName;
                    if (appInfo.packageName.equals(packageName)) {
                        shouldExclude = true;
                        break;
                    }
                }
            }
            // existingPackageNames keeps one entry per package, even if the installed list repeats
            // a name.
            if (!shouldExclude && !existingPackageNames.contains(appInfo.packageName)) {
                // Any exception while loading the icon or label drops just that app. The package
                // is recorded only after its entry is built, so a failed app is not marked as
                // seen.
                try {
                    AppEntry entry = new AppEntry(appInfo, appInfo.loadIcon(packageManager), appInfo.loadLabel(packageManager).toString());
                    existingPackageNames.add(appInfo.packageName);
                    installedApps.add(entry);
                } catch (Exception ignored) {
                }
            }
        }
        // Sorting reorders installedApps, so every index-based list must be built after this call.
        Collections.sort(installedApps, new AppLabelComparator());
    }

    //filter all the apps that are visible based on various criteria
    private void filterVisibleApps() {
        Boolean hasPermission;
        Boolean shouldInclude;

        // An app becomes visible when it holds any granted permission from permissionWarnings,
        // defines a permission whose base protection level is dangerous, or has a warning string
        // inside its package name or label. A whitelist string found in the name or label then
        // cancels this. Example: package com.example.chat with warning string CHAT matches
        // case-insensitively, but the whitelist string example would remove it again.
        for (int i = 0; i < installedApps.size(); i++) {
            AppEntry entry = installedApps.get(i);
            shouldInclude = false;
            hasPermission = false;

            // scan permissions to see if they exceed the permission warnings.
            try {
                // A lookup failure, such as a package removed since loading, lands in the empty
                // catch and leaves hasPermission false, so the string checks still run.
                PackageInfo packageInfo = packageManager.getPackageInfo(entry.packageName, PackageManager.GET_PERMISSIONS);
                for (String permission : permissionWarnings) {
                    int res = packageManager.checkPermission(permission, packageInfo.packageName);
                    if (res == PackageManager.PERMISSION_GRANTED) {
                        hasPermission = true;
                        break;
                    }
                }
                // packageInfo.permissions lists the permissions the app itself defines, not the
                // ones it requests, and it is null when the app defines none.
                if (!hasPermission && packageInfo.permissions != null) {
                    for (PermissionInfo permInfo : packageInfo.permissions) {
                        // Masking with PROTECTION_MASK_BASE strips the flag bits, so a dangerous
                        // level that carries extra flags still compares equal.
                        if ((permInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                            hasPermission = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if (hasPermission) {
                shouldInclude = true;
            }

            // scan package names and labels for warning strings
            if (!shouldInclude){
                for (String permissionString : warningStrings) {
                    if (entry.packageName.toLowerCase().contains(permissionString.toLowerCase()) || entry.label.toLowerCase().contains(permissionString.toLowerCase())) {
                        shouldInclude = true;
                        break;
                    }
                }
            }

            //check for whitelisted apps
            if (shouldInclude) {
                // This runs only on included apps and can only turn inclusion off, so whitelist
                // strings override both the permission check and the warning-string check.
                for (String permissionString : whitelistPackages) {
                    if (entry.packageName.toLowerCase().contains(permissionString.toLowerCase()) || entry.label.toLowerCase().contains(permissionString.toLowerCase())) {
                        shouldInclude = false;
                        break;
                    }
                }
            }
            if (shouldInclude) {
                // Stores the position rather than the entry, so these indices depend on the order
                // fixed by the earlier sort.
                visibleIndices.add(i);
            }
        }
    }

    /**
     * Collects the activities that can serve as the home screen; loadInstalledApps excludes their
     * packages.
     */
    private void loadHomeActivities(){
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.HOME");
        intent.addCategory("android.intent.category.DEFAULT");
        homeActivities = packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * Compares every installed app with every saved entry and skips entries with a null package
     * name. Saved apps that are not installed or were excluded add nothing, so selectedCount can
     * be smaller than selectedApps. Example: saved [a, c] against sorted installed [a, b, c] gives
     * selectedIndices [0, 2] and a count of 2.
     */
    private void computeSelectedIndices() {
        for (int i=0; i<installedApps.size(); i++) {
            String entryPackage = installedApps.get(i).packageName;
            for (AppEntry ae : selectedApps) {
                if (ae.packageName != null) {
                    if (ae.packageName.equals(entryPackage)) {
                        selectedIndices.add(i);
                        break;
                    }
                }
            }
        }
        this.selectedCount = selectedIndices.size();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.destroyed = true;
    }

    //scan package list using async task
    private class ScanTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // getActivity() must be non-null here. The dialog cannot be cancelled, so it stays up
            // until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.dialog_title_scanning_apps));
            progressDialog.setMessage(getString(R.string.dialog_msg_scanning));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The order matters. The saved list and the home activities must be loaded before
            // installedApps is built, and both index steps need the sorted installedApps. These
            // steps run on a worker thread and write fields that are read after ScanFinishedEvent.
            profileStore.loadAppList(selectedApps);
            loadHomeActivities();
            loadInstalledApps();
            filterVisibleApps();
            computeSelectedIndices();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss failures, such as a window that is already gone, are swallowed so the finish
            // event is still posted.
            try{
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignored){}
            EventBus.getDefault().post(new ScanFinishedEvent());
        }
    }
}
