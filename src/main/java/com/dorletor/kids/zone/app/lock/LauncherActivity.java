/*
 * Runs a launcher screen that shows a grid of chosen apps for the selected profile over that
 * profile's wallpaper, and switches between an unlocked editing mode and a locked fullscreen mode.
 * Profile data lives in a ProfileFragment and purchase data in an InventoryStateFragment, both
 * looked up by tag so a recreated activity reuses them. The persisted lock state comes from
 * App.settings.isDeviceLocked, while the locked field tracks only what the UI currently shows;
 * onResume reconciles the two each time the screen returns. Dialogs, profile loading and billing
 * report back through EventBus events handled by the onEvent methods, and these call the same
 * refresh helpers the buttons use. onCreate must run first, because every helper reads the views
 * and fragments it assigns.
 */
package com.dorletor.kids.zone.app.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import common.services.billing.Entitlements;
import common.services.billing.BillingActivity;
import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorletor.kids.zone.app.lock.dialogs.CreateProfileDialog;
import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;
import com.dorletor.kids.zone.app.lock.dialogs.PinEntryDialog;
import com.dorletor.kids.zone.app.lock.events.BillingReadyEvent;
import com.dorletor.kids.zone.app.lock.events.DeviceLockedEvent;
import com.dorletor.kids.zone.app.lock.events.DismissEvent;
import com.dorletor.kids.zone.app.lock.events.InventoryLoadedEvent;
import com.dorletor.kids.zone.app.lock.events.InventoryRefreshEvent;
import com.dorletor.kids.zone.app.lock.events.LicenseEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileChangedEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileLoadedEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileSavedEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileScreenReadyEvent;
import com.dorletor.kids.zone.app.lock.events.ResetEvent;
import com.dorletor.kids.zone.app.lock.events.SettingsChangedEvent;
import com.dorletor.kids.zone.app.lock.events.StringEvent;
import com.dorletor.kids.zone.app.lock.fragments.AppEntry;
import com.dorletor.kids.zone.app.lock.fragments.InventoryStateFragment;
import com.dorletor.kids.zone.app.lock.fragments.ProfileFragment;
import com.dorletor.kids.zone.app.lock.services.LockingService;
import com.dorletor.kids.zone.app.lock.settings.WallpaperStore;
import com.dorletor.kids.zone.app.lock.settings.WallpaperUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint("InflateParams")
public class LauncherActivity extends AppCompatActivity implements
    DialogHelper.DeleteProfileDialog.DeleteProfileListener,
    DialogHelper.BackupPinEnableDialog.BackupPinEnableListener {
  /**
   * Anchor view for the sale snackbar; it is public, so code outside this class can read it.
   */
  public CoordinatorLayout coordinatorLayout;
  private LayoutInflater layoutInflater;
  private ProfileFragment launcherState;
  private InventoryStateFragment purchasesState;
  /**
   * True while the locked UI is on screen. It is separate from the persisted flag
   * App.settings.isDeviceLocked, and the update helpers read it to decide what is visible.
   */
  private boolean locked = false;
  /**
   * Lets onProfileSelected skip the one selection callback the spinner fires on its own after the
   * adapter is set.
   */
  private Boolean firstRun = true;
  private PackageManager packageManager;
  private ImageView wallpaperView;
  private GridView appGrid;
  private TextView lockedProfileTitle;
  private Spinner profileSpinner;
  private View phoneDialerLayout;
  private View profileHeaderLocked;
  private View profileHeaderButtons;
  private Button pickAppsButton;
  private Button hintPickAppsButton;
  private ArrayAdapter<String> profileAdapter;
  private AppGridAdapter appGridAdapter;
  private ImageButton autoReloadButton;
  private ImageButton timeOutButton;
  /**
   * Set in onActivityResult; no other shown code reads it.
   */
  private Boolean activityResultPending = false;
  /**
   * Null until onCreateOptionsMenu runs; onKeyUp checks for that before using it.
   */
  private Menu menu;
  /**
   * Created lazily by updateSaleSnackbar and then reused, so at most one sale snackbar exists per
   * activity instance.
   */
  private Snackbar saleSnackbar = null;
  private FirebaseAnalytics analytics;

  /**
   * Called from refreshProfileUi once at least one profile exists, undoing the hint that
   * showFirstProfilePrompt makes visible.
   */
  private void hideCreateProfileHint() {
    LinearLayout layoutCreateProfile = findViewById(R.id.layout_hint_create_profile);
    if (layoutCreateProfile.getVisibility() == View.VISIBLE) {
      layoutCreateProfile.setVisibility(View.GONE);
    }
  }

  /**
   * The empty view is attached only when the profile has no app-list flag, so the add-apps layout
   * takes the grid's place whenever the grid has no items.
   */
  private void updateAppsEmptyState() {
    if (launcherState.profileStore.hasAppListFlag()) {
      pickAppsButton.setVisibility(View.VISIBLE);
      hintPickAppsButton.setVisibility(View.GONE);
    } else {
      hintPickAppsButton.setVisibility(View.VISIBLE);
      pickAppsButton.setVisibility(View.GONE);
      appGrid.setEmptyView(findViewById(R.id.layout_info_add_apps));
    }
  }

  private void lockDevice() {
    // locked is set first because updateTimeOutButton, updateSaleSnackbar and updateDialerVisibility
    // all read it.
    locked = true;
    // Adding FULLSCREEN and clearing FORCE_NOT_FULLSCREEN hides the status bar; showUnlockedUi
    // reverses both flags in the same pairing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getSupportActionBar().hide();
    findViewById(R.id.layout_profile_header).setVisibility(View.GONE);
    profileHeaderLocked.setVisibility(View.VISIBLE);
    updateTimeOutButton();
    updateSaleSnackbar();
    updateDialerVisibility();
  }

  /**
   * Starts LockingService for the selected profile unless a running instance is already listed, so
   * repeated calls from checkLockState and toggleLock do not start it twice.
   */
  private void startLockingService() {
    boolean isRunning = false;
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
    if (serviceList != null) {
      for (int i = 0; i < serviceList.size(); i++) {
        if (LockingService.class.getName().equals(serviceList.get(i).service.getClassName())) {
          // An entry with pid 0 has no live process, so it does not count as running and the
          // service is started again.
          if (serviceList.get(i).pid != 0) {
            isRunning = true;
            break;
          }
        }
      }
    }

    if (!isRunning) {
      // The service reads the profile key from the "profile" extra. With no selected profile,
      // nothing is started and an error toast is shown.
      String profileKey = launcherState.selectionHolder.getSelectedKey();
      if (profileKey != null) {
        final Intent lockingServiceIntent = new Intent(this, LockingService.class);
        lockingServiceIntent.putExtra("profile", profileKey);
        // Android 8.0 and up: A background service cannot be started, must "startForegroundService"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(lockingServiceIntent);
        } else {
          startService(lockingServiceIntent);
        }
      } else {
        Toast.makeText(this, getString(R.string.toast_error_locking), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK clears the task that holds this activity, so
   * AppReloadActivity becomes the root of a fresh task.
   */
  @SuppressLint("InlinedApi")
  private void launchAppReload() {
    Intent intent = new Intent(this, AppReloadActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);
  }

  /**
   * Stores the time when chore mode ends: now plus the interval in minutes. For example, an
   * interval of "15" gives 15 * 60 * 1000 = 900000 ms added to currentTimeMillis.
   */
  private void setLockEndTime() {
    // The interval is stored as a string; a value that is not numeric makes Integer.valueOf throw
    // NumberFormatException.
    int timeoutMinutes = Integer.valueOf(App.settings.getChoreModeInterval());
    int timeoutMilliSeconds = timeoutMinutes * 60 * 1000;
    long lockEndTime = System.currentTimeMillis() + timeoutMilliSeconds;
    App.settings.setChoreModeStart(Long.valueOf(lockEndTime));
  }

  /**
   * Stops the service and zeroes both stored timestamps. It touches no views; toggleLock follows
   * it with clearAllFlags and showUnlockedUi.
   */
  private void unlockDevice() {
    stopService(new Intent(this, LockingService.class));
    App.settings.setServiceTimestamp(Long.valueOf(0));
    App.settings.setTimeOutScreenTimeOff(Long.valueOf(0));
    Toast.makeText(this, getString(R.string.toast_device_unlocked), Toast.LENGTH_SHORT).show();
  }

  /**
   * The highlighted repeat icon appears only when both the UI is locked and auto reload is on; in
   * every other case the light icon is shown.
   */
  private void updateAutoReloadIcon() {
    if (locked && App.settings.isAutoReload()) {
      autoReloadButton.setImageResource(R.drawable.ic_repeat);
    } else {
      autoReloadButton.setImageResource(R.drawable.ic_light_repeat);
    }
  }

  private void updateSaleSnackbar() {
    // The sale snackbar shows only while unlocked and while none of the Entitlements flags are set.
    boolean featureSale = !locked
        && !Entitlements.allFeaturesPurchased
        && !Entitlements.reloadAppsPurchased
        && !Entitlements.phoneCallsPurchased
        && !Entitlements.quickUnlockPurchased
        && !Entitlements.unlimitedAppsPurchased
        && !Entitlements.unlimitedProfilesPurchased;

    // A snackbar already on screen is left alone, so show is not called again on it. One that was
    // created earlier but dismissed is shown again.
    if (featureSale) {
      if (saleSnackbar == null) {
        saleSnackbar = createSaleSnackbar();
      } else {
        if (saleSnackbar.isShown()) return;
      }
      saleSnackbar.show();
    } else {
      if (saleSnackbar != null) {
        // Any exception from dismiss is swallowed, so hiding the snackbar can never abort the
        // caller, such as onResume.
        try {
          saleSnackbar.dismiss();
        } catch (Exception ignored) {}
      }
    }
  }

  /**
   * The snackbar is indefinite, so it stays until updateSaleSnackbar dismisses it. Its action
   * opens BillingActivity and logs a select-content analytics event.
   */
  private Snackbar createSaleSnackbar() {
    return Snackbar.make(coordinatorLayout, R.string.snackbar_feature_sale, Snackbar.LENGTH_INDEFINITE)
        .setAction(R.string.button_buy_now, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Open Billing Activity
            Intent goToBillingIntent = new Intent(LauncherActivity.this, BillingActivity.class);
            LauncherActivity.this.startActivity(goToBillingIntent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "snackbar_feature_sale");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Feature Sale Snackbar - Billing Opened");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
          }
        })
        .setActionTextColor(getResources().getColor(R.color.yellow));
  }

  /**
   * Call this only after locked is set, because it reads it; lockDevice and showUnlockedUi both
   * call it last.
   */
  private void updateDialerVisibility() {
    if (locked && App.settings.isPhoneCalls()) {
      phoneDialerLayout.setVisibility(View.VISIBLE);
    } else {
      phoneDialerLayout.setVisibility(View.GONE);
    }
  }

  /**
   * locked is cleared before updateSaleSnackbar and updateDialerVisibility, which read it, so the
   * snackbar can reappear and the dialer is hidden.
   */
  private void showUnlockedUi() {
    // Launcher ui
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    locked = false;
    getSupportActionBar().show();
    // Rebuilds the options menu now that the action bar is visible again.
    supportInvalidateOptionsMenu();
    profileHeaderLocked.setVisibility(View.GONE);
    findViewById(R.id.layout_profile_header).setVisibility(View.VISIBLE);
    updateSaleSnackbar();
    updateDialerVisibility();
  }

  // Detaches drawable callbacks and removes child views recursively
  private void unbindViews(View view) {
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
    }
    // AdapterView subclasses are not walked, because AdapterView.removeAllViews throws
    // UnsupportedOperationException. Only their background callback is cleared.
    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        unbindViews(((ViewGroup) view).getChildAt(i));
      }
      ((ViewGroup) view).removeAllViews();
    }
  }

  private void switchProfile(String profileKey) {
    // setSelectedKey must run first, because the store below is named after getSelectedKey.
    // Each profile keeps its own preferences file: the package prefix plus the profile key.
    launcherState.selectionHolder.setSelectedKey(profileKey);
    launcherState.profileStore = new WallpaperStore(
        App.getContext().getSharedPreferences(
            "com.dorletor.kids.zone.app.lock." + launcherState.selectionHolder.getSelectedKey(),
            Context.MODE_PRIVATE),
        packageManager);
    // After the store is replaced, the subtitle, the profile's app list and the wallpaper are
    // refreshed from it, in that order.
    launcherState.selectionHolder.updateSubtitle();
    launcherState.loadProfile();
    loadWallpaper();
  }

  // Handles a selection in the profile spinner: switch, create or delete a profile
  private void onProfileSelected(int which) {
    // Ignore the initial selection callback
    if (firstRun) {
      firstRun = false;
    } else {
      // Spinner options hold the regular profiles first, then the create entry, then the delete
      // entry. For example, if getCreateProfileIndex returns 2, positions 0 and 1 are profiles.
      int positionCreate = launcherState.selectionHolder.getCreateProfileIndex();
      int positionDelete = launcherState.selectionHolder.getDeleteProfileIndex();

      if (which < positionCreate) {
        // Regular profile
        String newKey = launcherState.selectionHolder.findKeyByValue(launcherState.selectionHolder.getOptionAt(which));
        // Choosing the current profile again changes nothing, because the spinner also calls back
        // when the selection does not change.
        if (!launcherState.selectionHolder.getSelectedKey().equals(newKey)) {
          switchProfile(newKey);
          refreshLockState();
        }
      } else if (which == positionCreate) {
        // Create profile
        // Check PRO status
        if (launcherState.selectionHolder.profiles.size() >= 1
            && !Entitlements.unlimitedProfilesPurchased
            && !Entitlements.allFeaturesPurchased) {
          DialogHelper.showPurchaseProDialog(this, "kids_zone.permanent.unlimited_profiles");
          // Puts the spinner back on the current profile so the create entry is not left selected.
          launcherState.selectionHolder.selectCurrentInSpinner(profileSpinner);
        } else {
          DialogHelper.showDialog(this, new CreateProfileDialog());
        }
      } else if (which == positionDelete) {
        // Delete profile
        DialogHelper.showDeleteProfileDialog(this, launcherState.selectionHolder.getValueForKey(launcherState.selectionHolder.getSelectedKey()));
      }
    }
  }

  /**
   * position indexes launcherState.selectedApps, the same list AppGridAdapter draws from, so a
   * grid cell launches the app it shows.
   */
  @SuppressLint("InlinedApi")
  private void launchAppAt(int position) {
    String packageName = launcherState.selectedApps.get(position).packageName;
    Intent appIntent = packageManager.getLaunchIntentForPackage(packageName);
    if (appIntent != null) {
      // When the same app is launched twice in a row, its task is cleared and it starts fresh from
      // its launch activity.
      if (packageName.equals(App.settings.getLastPackageName())) {
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      }
      try {
        startActivity(appIntent);

        // The launch bookkeeping in settings is updated only after startActivity returns. If it
        // throws, the previous last and relaunch package names stay in place.
        App.settings.clearLastLaunchedPackage();
        App.settings.clearErrorState();

        App.settings.setLastPackageName(packageName);
        App.settings.setRelaunchPackageName(packageName);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(LauncherActivity.this, getString(R.string.toast_error_app_not_found), Toast.LENGTH_LONG).show();
      } catch (SecurityException e) {
        Toast.makeText(LauncherActivity.this,
            R.string.toast_error_incompatible_profile_app,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(LauncherActivity.this, getString(R.string.toast_error_app_not_found), Toast.LENGTH_LONG).show();
    }
  }

  private void openAppSelection() {
    Intent appSelectionIntent = new Intent(this, AppSelectionActivity.class);
    appSelectionIntent.putExtra("profile", launcherState.selectionHolder.getSelectedKey());
    startActivity(appSelectionIntent);
  }

  /**
   * Request code 3 is the one onActivityResult checks to receive the picked image.
   */
  private void pickWallpaper() {
    Intent wallpaperPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
    wallpaperPickerIntent.setType("image/*");
    try {
      startActivityForResult(wallpaperPickerIntent, 3);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(LauncherActivity.this, R.string.toast_error_req_image_gallery, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Brings the UI and service in line with a lock that was persisted earlier, for example after
   * the activity is recreated. Nothing happens if the UI is already locked.
   */
  private void checkLockState() {
    if (!locked & App.settings.isDeviceLocked()) {
      lockDevice();
      startLockingService();
    }
  }

  /**
   * Used when no profile exists. It hides the spinner and the grid and shows one button that opens
   * the create-profile dialog; refreshProfileUi undoes this once a profile is added.
   */
  private void showFirstProfilePrompt() {
    // Hide spinner and app grid
    profileSpinner.setVisibility(View.GONE);
    // INVISIBLE rather than GONE keeps the grid's space in the layout.
    appGrid.setVisibility(View.INVISIBLE);

    // Show button
    Button firstProfileButton = findViewById(R.id.button_first_profile);
    findViewById(R.id.layout_button_first_profile).setVisibility(View.VISIBLE);
    firstProfileButton.setText(R.string.button_create_profile);

    // Hide add apps button
    LinearLayout layoutAddApps = findViewById(R.id.layout_info_add_apps);
    if (layoutAddApps.getVisibility() == View.VISIBLE) {
      layoutAddApps.setVisibility(View.GONE);
    }

    // Show hint to create profile
    findViewById(R.id.layout_hint_create_profile).setVisibility(View.VISIBLE);

    // Adjust button
    firstProfileButton.setVisibility(View.VISIBLE);
    firstProfileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DialogHelper.showCreateProfileDialog(LauncherActivity.this);
      }
    });

    // Hide buttons under profile header
    profileHeaderButtons.setVisibility(View.GONE);
  }

  /**
   * Each show and hide helper called here checks the current visibility first, so calling it
   * repeatedly is harmless.
   */
  private void refreshProfileUi() {
    lockedProfileTitle.setText(launcherState.selectionHolder.getSubtitle());
    loadWallpaper();
    updateAppsEmptyState();
    hideCreateProfileHint();
    showProfileHeaderButtons();
    showProfileSpinner();
  }

  /**
   * The first-profile button is hidden only when the spinner was GONE, that is, only when coming
   * out of showFirstProfilePrompt.
   */
  private void showProfileSpinner() {
    if (profileSpinner.getVisibility() == View.GONE) {
      profileSpinner.setVisibility(View.VISIBLE);
      hideFirstProfileButton();
    }
  }

  private void hideFirstProfileButton() {
    findViewById(R.id.button_first_profile).setVisibility(View.GONE);
  }

  private void showProfileHeaderButtons() {
    if (profileHeaderButtons.getVisibility() == View.GONE) {
      profileHeaderButtons.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Public entry point for refreshing after a profile change. It also saves the selected key as
   * the last profile, so the same profile is used next time.
   */
  public void refreshLockState() {
    if (launcherState.selectionHolder.hasProfiles()) {
      App.settings.setLastProfileKey(launcherState.selectionHolder.getSelectedKey());
      refreshProfileUi();
    } else {
      showFirstProfilePrompt();
    }
  }

  /**
   * The time-out button is shown only while locked, with chore mode enabled and not paused.
   * DismissEvent and onResume call this again to update it.
   */
  public void updateTimeOutButton() {
    if (locked && App.settings.isChoreModeEnabled() && !App.settings.isTimeOutPaused()) {
      timeOutButton.setVisibility(View.VISIBLE);
    } else {
      timeOutButton.setVisibility(View.GONE);
    }
  }

  /**
   * Skipped while there is no profile store. Picasso's fit().centerCrop() scales the image to the
   * view's measured size.
   */
  public void loadWallpaper() {
    if (launcherState.profileStore != null) {
      Uri wallpaperUri = launcherState.profileStore.getWallpaperUri();
      Picasso.with(this).load(wallpaperUri).fit().centerCrop().into(wallpaperView);
    }
  }

  /**
   * Branches on the persisted flag rather than on locked. Whatever set that flag, for example a
   * dialog before posting DeviceLockedEvent, decides whether this call locks or unlocks.
   */
  public void toggleLock() {
    if (App.settings.isDeviceLocked()) {
      // Refresh package catalog
      launcherState.systemAppScanner.scheduleKeyboardScan();
      Toast.makeText(this, getString(R.string.toast_device_locked), Toast.LENGTH_SHORT).show();

      // Launch locking service
      startLockingService();

      // Record lock end time
      setLockEndTime();

      lockDevice();

      // The lock-on-reboot prompt appears on each lock for as long as isRelockOnReboot returns false.
      if (!App.settings.isRelockOnReboot())
        DialogHelper.showLockOnRebootDialog(this);
    } else {
      unlockDevice();
      App.settings.clearAllFlags();
      showUnlockedUi();
    }
  }

  /**
   * The store is cleared while it still belongs to the profile being deleted. Only then is the
   * profile removed and the first remaining one selected.
   */
  @Override public void onDeleteProfileConfirmed() {
    Toast.makeText(this, getString(R.string.toast_profile_deleted), Toast.LENGTH_SHORT).show();
    // Clears the old wallpaper at once, since the next profile may not have one to load.
    wallpaperView.setImageBitmap(null);
    launcherState.profileStore.clearAll();
    launcherState.selectionHolder.deleteSelected();
    if (!launcherState.selectionHolder.hasProfiles()) {
      // The last profile is gone: show the first-profile prompt, as on a fresh install.
      refreshLockState();
      return;
    }
    switchProfile(launcherState.selectionHolder.getFirstProfileKey());
    // The options are rebuilt before the selection is set, so the spinner index matches the
    // shortened list.
    launcherState.selectionHolder.refreshOptions(profileAdapter);
    launcherState.selectionHolder.selectCurrentInSpinner(profileSpinner);
    refreshLockState();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    activityResultPending = true;
    // This setting doubles as the record that pro features were disabled and the warning toasts
    // were shown.
    Boolean proFeaturesDisabled = App.settings.isLicenseToast();
    switch (requestCode) {
      // License check result
      case 52111:
        switch (resultCode) {
          case Activity.RESULT_OK:
            // A successful check sets allFeaturesPurchased and turns pro features back on if they had been
            // disabled.
            Entitlements.allFeaturesPurchased = true;
            if (proFeaturesDisabled) {
              App.settings.setLicenseToast(Boolean.FALSE);
            }
            break;

          // For either result code, the two warning toasts appear only once, until a later
          // RESULT_OK clears the flag again.
          case 1:
          case 2:
            if (!proFeaturesDisabled) {
              Toast.makeText(this, getString(R.string.toast_error_validating_pro_license), Toast.LENGTH_LONG).show();
              Toast.makeText(this, getString(R.string.toast_pro_features_disabled), Toast.LENGTH_LONG).show();
              App.settings.setLicenseToast(Boolean.TRUE);
            }
            break;

          default:
            break;
        }
        break;

      // This is the image picked via pickWallpaper. A missing URI and a failure while storing the
      // wallpaper both end in the same error toast.
      case 3:
        if (resultCode == Activity.RESULT_OK) {
          if (data == null || data.getData() == null) {
            Toast.makeText(this, getString(R.string.toast_error_wallpaper_selection), Toast.LENGTH_LONG).show();
          } else {
            try {
              WallpaperUtils.setWallpaperFromUri(launcherState.profileStore, data.getData());
            } catch (Exception ex) {
              Toast.makeText(this, getString(R.string.toast_error_wallpaper_selection), Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
    }
  }

  /**
   * While locked, back is ignored so it cannot leave the launcher; when unlocked it simply
   * finishes.
   */
  @Override public void onBackPressed() {
    if (!locked)
      finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launcher);
    analytics = FirebaseAnalytics.getInstance(LauncherActivity.this);

    // Registered before the views are set up and unregistered in onDestroy, so events posted while
    // building the screen are delivered to this activity.
    EventBus.getDefault().register(this);

    packageManager = getPackageManager();
    layoutInflater = getLayoutInflater();

    // Initialize state fragment (first run)
    launcherState = (ProfileFragment)
        getSupportFragmentManager().findFragmentByTag("launcher_state_fragment");
    if (launcherState == null) {
      launcherState = new ProfileFragment();
      getSupportFragmentManager().beginTransaction().add(launcherState,
          "launcher_state_fragment").commit();
    }

    purchasesState = (InventoryStateFragment) getSupportFragmentManager()
        .findFragmentByTag("launcher_purchases_state_fragment");
    if (purchasesState == null) {
      purchasesState = new InventoryStateFragment();
      getSupportFragmentManager().beginTransaction()
          .add(purchasesState, "launcher_purchases_state_fragment").commit();
    }

    coordinatorLayout = findViewById(R.id.coordinator_layout);

    // Set up the toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(getString(R.string.app_name));

    profileHeaderLocked = findViewById(R.id.layout_profile_header_locked);

    // Configure title/header
    lockedProfileTitle = findViewById(R.id.textview_locked_profile_title);
    lockedProfileTitle.setText(launcherState.selectionHolder.getSubtitle());

    ImageButton btnPhone = findViewById(R.id.btn_phone);
    // The dial intent is resolved first, and startActivity is still wrapped in a try. Each of the
    // three outcomes shows its own toast or logs its own analytics item name.
    btnPhone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        if (phoneIntent.resolveActivity(packageManager) != null) {
          // Device has Phone Ui
          try {
            startActivity(phoneIntent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_phone");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Phone Button - Activity Opened");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(LauncherActivity.this, R.string.toast_error_device_telephony, Toast.LENGTH_LONG).show();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_phone");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Phone Button - Activity Not Found");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
          }
        } else {
          // No activity handles the dial intent
          Toast.makeText(LauncherActivity.this, R.string.toast_device_no_telephony, Toast.LENGTH_LONG).show();

          Bundle bundle = new Bundle();
          bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_phone");
          bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Phone Button - No Telephony Found");
          bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
          analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
      }
    });

    autoReloadButton = findViewById(R.id.btn_auto_reload);
    // Without the reload or all-features entitlement, a purchase prompt is shown. Otherwise auto
    // reload is toggled, and its icon is set here directly instead of through
    // updateAutoReloadIcon.
    autoReloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Check PRO status
        if (!Entitlements.reloadAppsPurchased
            && !Entitlements.allFeaturesPurchased) {
          DialogHelper.showPurchaseReload(LauncherActivity.this);
        } else {
          if (App.settings.isAutoReload()) {
            autoReloadButton.setImageResource(R.drawable.ic_light_repeat);
            App.settings.setAutoReload(Boolean.FALSE);
            Toast.makeText(LauncherActivity.this, getString(R.string.toast_app_reload_disabled), Toast.LENGTH_SHORT).show();
          } else {
            // Clears any saved relaunch state before auto reload is turned on, so an old package
            // is not relaunched at once.
            App.settings.clearRelaunchState();
            autoReloadButton.setImageResource(R.drawable.ic_repeat);
            App.settings.setAutoReload(Boolean.TRUE);
            Toast.makeText(LauncherActivity.this, getString(R.string.toast_app_reload_enabled), Toast.LENGTH_LONG).show();
          }
        }
      }
    });

    timeOutButton = findViewById(R.id.button_time_out);
    timeOutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The time-out, unlock and preferences actions all open the PIN unlock dialog; the integer
        // argument tells DialogHelper which of them it is.
        DialogHelper.showPinUnlockDialog(LauncherActivity.this, 2);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_time_out");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lock Button");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    });

    findViewById(R.id.button_unlock).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DialogHelper.showPinUnlockDialog(LauncherActivity.this, 0);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_unlock");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Unlock Button");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    });

    // Configure the profile dropdown
    profileSpinner = findViewById(R.id.spinner_profile);
    // The adapter is built on the list from getOptions; later changes go through
    // selectionHolder.refreshOptions(profileAdapter).
    profileAdapter = new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.spinner_item,
        launcherState.selectionHolder.getOptions());
    profileAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    profileSpinner.setAdapter(profileAdapter);
    profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Called whenever an option is selected, even if the profile does not change
        onProfileSelected(i);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "spinner_profile");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile Spinner - Selection");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "spinner");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) { /* Unused */ }
    });

    phoneDialerLayout = findViewById(R.id.layout_phone_dialer);

    profileHeaderButtons = findViewById(R.id.layout_profile_header_buttons);

    pickAppsButton = findViewById(R.id.button_pick_apps);
    pickAppsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openAppSelection();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_pick_apps");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pick Apps Button - With Apps");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    });

    hintPickAppsButton = findViewById(R.id.button_hint_pick_apps);
    hintPickAppsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openAppSelection();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_hint_pick_apps");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pick Apps Button - No Apps");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    });

    // Configure the wallpaper button
    findViewById(R.id.button_pick_wallpaper).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Picking a wallpaper requires WRITE_EXTERNAL_STORAGE. Without it, a request is made, and
        // onRequestPermissionsResult case 200 resumes picking when it is granted.
        if (ContextCompat.checkSelfPermission(LauncherActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
          pickWallpaper();
        } else {
          App.settings.requestStoragePermission(LauncherActivity.this);
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_pick_wallpaper");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pick Wallpaper Button");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    });

    // Configure the Lock button
    findViewById(R.id.button_lock).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Locking needs the profile to have an app list. When the stored PIN equals the compared
        // value, the PIN entry dialog is shown first; otherwise usage access is checked via
        // App.ensureUsageAccess.
        if (launcherState.profileStore.hasAppListFlag()) {
          if (App.settings.getPin() == 1234) {
            DialogHelper.showPinEntryDialog(LauncherActivity.this, true,
                false, true);
          } else {
            App.ensureUsageAccess(LauncherActivity.this);
          }
        } else {
          Toast.makeText(LauncherActivity.this, getString(R.string.toast_error_req_pick_apps), Toast.LENGTH_LONG).show();
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_lock");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lock Button");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    });

    appGrid = findViewById(R.id.grid_apps);
    appGridAdapter = new AppGridAdapter();
    appGrid.setAdapter(appGridAdapter);
    appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        launchAppAt(i);
      }
    });

    wallpaperView = findViewById(R.id.wallpaper);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_launcher, menu);

    // Used to show/hide options from the menu
    this.menu = menu;

    // The lock-on-reboot fix menu item is hidden below Marshmallow.
    if (!App.isMarshmallowOrLater())
      this.menu.findItem(R.id.menu_fix_lock_on_reboot).setVisible(false);

    return true;
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
    // Passes the grid, an AdapterView, so unbindViews clears only its background callback.
    unbindViews(findViewById(R.id.grid_apps));
    System.gc();
  }

  @Subscribe
  public void onEvent(SettingsChangedEvent event) {
    DialogHelper.showGettingStarted(this);
  }

  @Subscribe
  public void onEvent(ProfileChangedEvent event) {
    DialogHelper.showChangelog(this);
  }

  /**
   * Rebuilds the spinner options and selection and the subtitle from selectionHolder once the
   * profile screen reports it is ready.
   */
  @Subscribe
  public void onEvent(ProfileScreenReadyEvent event) {
    launcherState.selectionHolder.refreshOptions(profileAdapter);
    launcherState.selectionHolder.selectCurrentInSpinner(profileSpinner);
    launcherState.selectionHolder.updateSubtitle();
  }

  /**
   * Routes through toggleLock, which reads the persisted flag, so this event can either lock or
   * unlock the screen.
   */
  @Subscribe
  public void onEvent(DeviceLockedEvent event) {
    toggleLock();
  }

  @Subscribe
  public void onEvent(ProfileLoadedEvent event) {
    appGridAdapter.notifyDataSetChanged();
    updateAppsEmptyState();
  }

  @Subscribe
  public void onEvent(ProfileSavedEvent event) {
    launcherState.loadProfile();
    refreshLockState();
  }

  @Subscribe
  public void onEvent(InventoryRefreshEvent event) {
    launcherState.selectionHolder.selectCurrentInSpinner(profileSpinner);
  }

  @Subscribe
  public void onEvent(StringEvent event) {
    // The event value is the name of the new profile, which is added and selected.
    switchProfile(launcherState.selectionHolder.addProfile(event.getValue()));
    launcherState.selectionHolder.refreshOptions(profileAdapter);
    launcherState.selectionHolder.selectCurrentInSpinner(profileSpinner);
    refreshLockState();
  }

  @Subscribe
  public void onEvent(LicenseEvent event) {
    DialogHelper.showRateOrEmail(this);
  }

  @Subscribe
  public void onEvent(InventoryLoadedEvent event) {
    updateSaleSnackbar();
  }

  @Subscribe
  public void onEvent(DismissEvent event) {
    updateTimeOutButton();
  }

  @Subscribe
  public void onEvent(ResetEvent event) {
    loadWallpaper();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While locked, the search key is consumed so it cannot open search.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && locked) {
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The menu key is consumed whether or not the UI is locked, but it opens the launcher menu
    // only when unlocked.
    if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && menu != null) {
      if (!locked)
        menu.performIdentifierAction(R.id.menu_launcher, 0);
      return true;
    } else {
      return super.onKeyUp(keyCode, event);
    }
  }

  /**
   * Every branch, including unknown item ids, returns true and marks the selection as handled.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.menu_fix_lock_on_reboot:
        DialogHelper.showBatteryOptimizationVerbose(this);
        return true;
      case R.id.menu_help:
        DialogHelper.showFaq(this);
        return true;
      case R.id.menu_share_app:
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));
        try {
          startActivity(Intent.createChooser(shareIntent, "Share..."));
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this,getString(R.string.toast_error_sharing_app), Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.menu_rate_app:
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse("market://details?id=com.dorletor.kids.zone.app.lock"));
        try {
          startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.menu_privacy_policy:
        Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
        privacyPolicyIntent.setData(Uri.parse(getString(R.string.url_privacy_policy)));
        try {
          startActivity(privacyPolicyIntent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, R.string.toast_error_req_web_browser, Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.menu_unlock:
        Intent goToBillingIntent = new Intent(this, BillingActivity.class);
        startActivity(goToBillingIntent);
        return true;
      case R.id.menu_prefs:
        // Preferences open only behind a custom PIN; without one, the user is asked to set a PIN
        // first.
        if (App.settings.isCustomPin()) {
          DialogHelper.showPinUnlockDialog(LauncherActivity.this, 1);
        } else {
          Toast.makeText(LauncherActivity.this, getString(R.string.toast_set_a_pin_before_changing_preferences), Toast.LENGTH_LONG).show();
          DialogHelper.showPinEntryDialog(LauncherActivity.this, false, true, false);
        }
        return true;
    }
    return true;
  }

  /**
   * Case 200 is the storage permission requested from the wallpaper button; an empty grantResults
   * array, which a cancelled request can give, is ignored.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Picked Wallpaper
      case 200:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickWallpaper();
          }
        }
        break;
    }
  }

  @Override protected void onResume() {
    super.onResume();

    // refreshLockState runs before the lock checks, so profile views are current before any lock
    // or unlock UI is applied.
    refreshLockState();
    // A sticky BillingReadyEvent starts one purchase refresh and is then removed, so later resumes
    // do not repeat it.
    if (EventBus.getDefault().getStickyEvent(BillingReadyEvent.class) != null) {
      purchasesState.refreshPurchases();
      EventBus.getDefault().removeStickyEvent(BillingReadyEvent.class);
    }

    // If one or both of these are defined with > 4 characters
    //  AppReloadActivity will launch
    String defaultLaunchPackageName = App.settings.getPackageFlaggedForRelaunch();

    String autoReloadPackageName = null;
    if (App.settings.isAutoReload()) {
      autoReloadPackageName = App.settings.getRelaunchPackageName();
    }
    // Only strings longer than 4 characters count as a package to relaunch. For example, null or
    // "" never triggers a relaunch, while "a.b.c" (5 characters) does.
    if (
        (autoReloadPackageName != null && autoReloadPackageName.length() > 4)
            || (defaultLaunchPackageName != null && defaultLaunchPackageName.length() > 4)
        ) {
      launchAppReload();
      // The lock state is still applied after the relaunch starts, but the time-out button and
      // auto-reload icon are not updated on this path.
      checkLockState();
    } else {
      checkLockState();
      // The UI is still locked but the persisted flag is off, so the screen was unlocked
      // elsewhere; the flags are cleared and the unlocked UI is restored.
      if (locked && !App.settings.isDeviceLocked()) {
        App.settings.clearAllFlags();
        showUnlockedUi();
      }
      updateTimeOutButton();
      updateAutoReloadIcon();
    }
    updateSaleSnackbar();
  }

  @Override
  public void onDeleteProfileCancelled() {
    Toast.makeText(this, getString(R.string.toast_profile_delete_cancelled), Toast.LENGTH_SHORT).show();
    // Moves the spinner off the delete entry and back to the current profile.
    launcherState.selectionHolder.selectCurrentInSpinner(profileSpinner);
  }

  @Override
  public void onEnableBackupPinConfirmed() {
    // The backup PIN checkbox belongs to a PinEntryDialog found by the "dialogPinEntry" tag. If
    // the dialog is no longer attached, the user is told to reload instead.
    PinEntryDialog pinEntryDialog = (PinEntryDialog) getSupportFragmentManager().findFragmentByTag("dialogPinEntry");
    if (pinEntryDialog == null) {
      Toast.makeText(this, getString(R.string.toast_error_reload_app), Toast.LENGTH_LONG).show();
    } else {
      pinEntryDialog.backupPinCheckBox.setChecked(true);
    }
  }

  @Override
  public void onEnableBackupPinCancelled() {
    // Same lookup as onEnableBackupPinConfirmed, but it unchecks the box.
    PinEntryDialog pinEntryDialog = (PinEntryDialog) getSupportFragmentManager().findFragmentByTag("dialogPinEntry");
    if (pinEntryDialog == null) {
      Toast.makeText(this, getString(R.string.toast_error_reload_app), Toast.LENGTH_LONG).show();
    } else {
      pinEntryDialog.backupPinCheckBox.setChecked(false);
    }
  }

  /**
   * Holds one grid cell's icon and label views, stored in the cell's tag so recycled cells skip
   * findViewById.
   */
  private class AppViewHolder {
    ImageView icon;
    TextView name;

    public AppViewHolder(View gridView) {
      icon = (ImageView) gridView.findViewById(R.id.iv_icon);
      name = (TextView) gridView.findViewById(R.id.tv_name);
    }
  }

  /**
   * Draws launcherState.selectedApps; its count follows that list, and notifyDataSetChanged is
   * called from the ProfileLoadedEvent handler after the list changes.
   */
  private class AppGridAdapter extends BaseAdapter {
    public AppGridAdapter() {}

    @Override public int getCount() {
      return launcherState.selectedApps.size();
    }

    @Override public Object getItem(int i) {
      return null;
    }

    @Override public long getItemId(int i) {
      return 0;
    }

    @Override public View getView(int i, View recyclableView, ViewGroup viewGroup) {
      AppViewHolder viewHolder;

      // A new cell is inflated only when the GridView offers no view to reuse; a reused cell
      // already carries its AppViewHolder as a tag.
      if (recyclableView == null) {
        recyclableView = layoutInflater.inflate(R.layout.layout_grid_launcher_app, null);
        viewHolder = new AppViewHolder(recyclableView);
        recyclableView.setTag(viewHolder);
      } else {
        viewHolder = (AppViewHolder) recyclableView.getTag();
      }

      AppEntry entry = launcherState.selectedApps.get(i);
      // Icon and label are reset on every call, so a recycled cell never keeps the previous app's
      // values.
      viewHolder.icon.setImageDrawable(entry.icon);
      viewHolder.name.setText(entry.label);

      return recyclableView;
    }

  }
}
