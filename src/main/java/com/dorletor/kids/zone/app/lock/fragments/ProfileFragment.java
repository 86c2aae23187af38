/*
 * Loads the active profile's saved app list in the background and watches shared preferences for
 * the device_locked key. It also records two analytics user properties and, when the Pro package
 * is signed with the same certificates, starts an external license check. onCreate prepares the
 * package manager and scanner, and onActivityCreated does the rest once per retained instance,
 * ending by posting ProfileScreenReadyEvent. onDestroy unregisters the listener and cancels scans.
 */
package com.dorletor.kids.zone.app.lock.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.events.DeviceLockedEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileLoadedEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileScreenReadyEvent;
import com.dorletor.kids.zone.app.lock.settings.ProfileManager;
import com.dorletor.kids.zone.app.lock.settings.PromoTracker;
import com.dorletor.kids.zone.app.lock.settings.SystemAppScanner;
import com.dorletor.kids.zone.app.lock.settings.WallpaperStore;
import common.services.billing.Entitlements;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {
    public SystemAppScanner systemAppScanner;

    public PackageManager packageManager;
    /**
     * Created at field initialisation, so it exists before onActivityCreated sets its selected
     * key.
     */
    public ProfileManager selectionHolder = new ProfileManager();
    public WallpaperStore profileStore;
    /**
     * Filled on a worker thread by ProfileLoadTask, and complete once ProfileLoadedEvent is
     * posted.
     */
    public List<AppEntry> selectedApps = new ArrayList<>();

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly. Without this
     * reference the listener could be garbage collected and stop firing.
     */
    private PrefsChangeListener prefsListener;
    /**
     * Set in onDetach and checked in onActivityCreated, so a retained instance that is reattached
     * to a new activity skips setup.
     */
    private boolean destroyed = false;

    private void removePrefsListener() {
        App.settings.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        prefsListener = null;
    }

    private void addPrefsListener(PrefsChangeListener listener) {
        App.settings.getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        packageManager = App.getContext().getPackageManager();
        systemAppScanner = new SystemAppScanner(packageManager);
        // The PromoTracker is not stored, so anything it does starts from its constructor. It is
        // created only while the all-features entitlement is missing.
        if (!Entitlements.allFeaturesPurchased)
            new PromoTracker(systemAppScanner);
    }

    public void checkProLicense() {
        if (!Entitlements.allFeaturesPurchased) {
            // SIGNATURE_MATCH requires both packages to be installed and signed with the same
            // certificates, so without the Pro package no check runs.
            if (packageManager.checkSignatures("com.dorletor.kids.zone.app.lock", "com.dorletor.kids.zone.app.lock.pro") == PackageManager.SIGNATURE_MATCH)
                new LicenseCheckTask().execute();
        }
    }

    /**
     * profileStore must already be set because the background step reads it; onActivityCreated
     * calls this only after building the store.
     */
    public void loadProfile() {
        new ProfileLoadTask().execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        destroyed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!destroyed) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

            // The selected key is reset to the active profile on every setup. When the key is
            // null, no store is built and nothing loads, but the listener, the analytics and the
            // license check still run.
            selectionHolder.setSelectedKey(selectionHolder.getActiveProfileKey());
            if (selectionHolder.getSelectedKey() != null) {
                // The preferences file name is the package prefix plus the key, for example key
                // "p1" gives "com.dorletor.kids.zone.app.lock.p1".
                profileStore = new WallpaperStore(App.getContext().getSharedPreferences("com.dorletor.kids.zone.app.lock." + selectionHolder.getSelectedKey(), Context.MODE_PRIVATE), packageManager);
                loadProfile();
            }

            prefsListener = new PrefsChangeListener();
            addPrefsListener(prefsListener);

            // Both counts are sent as strings, because setUserProperty takes only string values.
            firebaseAnalytics.setUserProperty("user_launch_count", String.valueOf(App.settings.getLaunchCount()));
            firebaseAnalytics.setUserProperty("user_promotion_count", String.valueOf(App.settings.getPromosShown()));

            checkProLicense();
            EventBus.getDefault().post(new ProfileScreenReadyEvent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onActivityCreated.
        removePrefsListener();
        systemAppScanner.cancelScans();
    }

    //used to check with the Pro version that a valid license is registered
    private class LicenseCheckTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private Boolean proUninstalled = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown only without the all-features entitlement, and onPostExecute
            // repeats the same check before dismissing it.
            if (!Entitlements.allFeaturesPurchased) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getString(R.string.dialog_title_checking_pro_license));
                progressDialog.setMessage(getString(R.string.dialog_msg_req_internet_connection));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.dorletor.kids.zone.app.lock.pro", "com.dorletor.kids.zone.app.lock.pro.LicenseCheck"));
            intent.putExtra("do_ext_license_check", 1);
            try {
                // The result goes to the hosting activity's onActivityResult with request code
                // 52111, not to this task.
                getActivity().startActivityForResult(intent, 52111);
            } catch (ActivityNotFoundException activityNotFoundException) {
                // Thrown when no activity matches the component, and it sets the flag that
                // triggers the uninstalled-Pro toast.
                proUninstalled = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!Entitlements.allFeaturesPurchased) {
                // The try also swallows failures from a window that is gone or from a dialog that
                // was never created.
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignored) {
                }

                if (proUninstalled)
                    Toast.makeText(getActivity(), R.string.toast_error_kids_zone_child_lock_pro_uninstalled, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ProfileLoadTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.dialog_msg_loading_profile));
            progressDialog.setMessage(getString(R.string.dialog_msg_scanning));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and hands the fragment's own selectedApps list to the store.
            profileStore.loadAppList(selectedApps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss errors are swallowed so ProfileLoadedEvent is always posted.
            try{
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignored){}
            EventBus.getDefault().post(new ProfileLoadedEvent());
        }
    }

    private class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // monitor shared preferences for locking the device
            if (key.equals("device_locked")) {
                EventBus.getDefault().post(new DeviceLockedEvent());
            }
        }
    }

}
