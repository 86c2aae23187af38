/*
 * Shows the retained AppListFragment's scan results as a multiple-choice list and keeps the picks
 * in that fragment's selectedIndices, so they survive recreation. EventBus drives the flow:
 * AppListReadyEvent starts the scan, ScanFinishedEvent fills the list, and saving posts
 * ProfileSavedEvent. Each onCreate gives the fragment a fresh WallpaperStore for the profile's
 * preferences file. A pick beyond FREE_APP_LIMIT is refused with a purchase dialog unless an
 * entitlement allows it.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;
import com.dorletor.kids.zone.app.lock.events.AppListReadyEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileSavedEvent;
import com.dorletor.kids.zone.app.lock.events.ScanFinishedEvent;
import com.dorletor.kids.zone.app.lock.fragments.AppListFragment;
import com.dorletor.kids.zone.app.lock.settings.WallpaperStore;
import common.services.billing.Entitlements;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the parent pick the apps of one profile, given by the "profile" extra. The retained
 * AppListFragment scans the installed apps; each is shown with a checkbox, and an app that
 * AppListFragment flags in visibleIndices carries a warning mark. Saving writes the picks into the
 * profile's own preferences file.
 */
public class AppSelectionActivity extends AppCompatActivity
        implements DialogHelper.UnsavedPicksDialog.UnsavedPicksListener {
    /**
     * Picks allowed without the unlimited apps or all features purchase.
     */
    public static final int FREE_APP_LIMIT = 5;

    /**
     * Found by tag first, so a recreated activity reuses the existing fragment together with its
     * scan and picks.
     */
    private AppListFragment appList;
    private ListView appListView;
    private boolean unsavedPicks = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_selection);
        // Paired with unregister in onDestroy; the two @Subscribe methods only receive events
        // while this registration holds.
        EventBus.getDefault().register(this);

        appList = (AppListFragment) getSupportFragmentManager().findFragmentByTag("app_list_fragment");
        if (appList == null) {
            appList = new AppListFragment();
            getSupportFragmentManager().beginTransaction().add(appList, "app_list_fragment").commit();
        }
        // Replaced on every onCreate, so the store always uses this activity's profile extra. The
        // file name is the package prefix followed by that extra.
        appList.profileStore = new WallpaperStore(getSharedPreferences(
                "com.dorletor.kids.zone.app.lock." + getIntent().getStringExtra("profile"),
                Context.MODE_PRIVATE), getPackageManager());

        appListView = findViewById(R.id.list_apps);
        appListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onAppPicked(i);
            }
        });
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePicks();
            }
        });
        // When the fragment already holds a scan from an earlier instance, the list is filled at
        // once instead of waiting for ScanFinishedEvent.
        if (!appList.installedApps.isEmpty()) {
            showApps();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(AppListReadyEvent event) {
        appList.startScan();
    }

    @Subscribe
    public void onEvent(ScanFinishedEvent event) {
        showApps();
    }

    private void showApps() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < appList.installedApps.size(); i++) {
            String label = appList.installedApps.get(i).label;
            // Positions index installedApps directly, so visibleIndices and selectedIndices must
            // hold list positions. A flagged label gets a warning sign prefix.
            labels.add(appList.visibleIndices.contains(i) ? "\u26A0 " + label : label);
        }
        appListView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, labels));
        // Checks are applied after the new adapter is set, so the list shows the picks kept in the
        // fragment.
        for (int index : appList.selectedIndices) {
            appListView.setItemChecked(index, true);
        }
    }

    private void onAppPicked(int position) {
        // In multiple-choice mode the ListView toggles the row before calling the click listener,
        // so an unchecked row means the user just removed it.
        if (!appListView.isItemChecked(position)) {
            // Integer.valueOf selects remove(Object); passing a plain int would remove by index
            // instead.
            appList.selectedIndices.remove(Integer.valueOf(position));
        } else if (appList.selectedIndices.size() >= FREE_APP_LIMIT
                && !Entitlements.unlimitedAppsPurchased && !Entitlements.allFeaturesPurchased) {
            // With five picks and neither entitlement, a sixth check is undone and the purchase
            // dialog is offered, so selectedIndices stays at five and nothing is marked unsaved.
            appListView.setItemChecked(position, false);
            DialogHelper.showPurchaseProDialog(this, "kids_zone.permanent.unlimited_apps");
            return;
        } else {
            appList.selectedIndices.add(position);
        }
        // Keeps the fragment's count equal to the list size after every accepted change.
        appList.setSelectedCount(appList.selectedIndices.size());
        unsavedPicks = true;
    }

    /**
     * The profile's app entries are replaced; clearAppEntries keeps its wallpaper.
     */
    private void savePicks() {
        // Entries are written in pick order, so position i in selectedIndices becomes slot i. For
        // example, picking rows 7 then 2 stores row 7's package at slot 0 and row 2's at slot 1.
        appList.profileStore.clearAppEntries();
        for (int i = 0; i < appList.selectedIndices.size(); i++) {
            appList.profileStore.setAppPackage(
                    appList.installedApps.get(appList.selectedIndices.get(i)).packageName, i);
        }
        // Posted before finish, so subscribers learn of the saved profile while this screen
        // closes.
        EventBus.getDefault().post(new ProfileSavedEvent());
        finish();
    }

    @Override
    public void onBackPressed() {
        if (unsavedPicks) {
            DialogHelper.showSaveAppPicksDialog(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUnsavedPicksSaved() {
        savePicks();
    }

    @Override
    public void onUnsavedPicksDiscarded() {
        finish();
    }
}
