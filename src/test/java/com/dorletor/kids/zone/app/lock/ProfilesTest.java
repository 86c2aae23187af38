/*
 * Exercises profile creation, switching and deletion through the launcher's spinner and dialogs,
 * app picking in AppSelectionActivity, launching from the app grid, and WallpaperStore on its own.
 * The helpers rely on one storage layout: the main preferences file named PKG maps profile keys to
 * names, and each profile has its own file PKG.<key> holding picked packages under app0, app1 and
 * so on, plus wallpaper_uri. App lists are filled off the main thread, so tests poll with await,
 * which advances the main looper clock and sleeps in real time between checks. Every dialog is
 * found under the "supportDialog" tag and answered by pressing one of its buttons.
 */
package com.dorletor.kids.zone.app.lock;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorletor.kids.zone.app.lock.dialogs.CreateProfileDialog;
import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;
import com.dorletor.kids.zone.app.lock.fragments.AppEntry;
import com.dorletor.kids.zone.app.lock.settings.WallpaperStore;
import common.services.billing.Entitlements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The profile, app-picking and launch jobs, run from the app's screens as a parent would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {
    /**
     * Name of the main preferences file and prefix of each per-profile file.
     */
    private static final String PKG = "com.dorletor.kids.zone.app.lock";
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper, advancing its clock, until the condition holds (at most 5 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each idling the looper 10 ms of its clock and then sleeping 10 ms of
        // real time so the loading thread can progress; the test fails once all rounds pass.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                // A RuntimeException from the condition counts as not ready yet, so reading a list
                // mid-refill only costs one round.
                if (condition.call()) return;
            } catch (RuntimeException stillLoading) {
                // ProfileLoadTask refills the grid's list on its own thread.
            }
            Thread.sleep(10);
        }
        fail("condition not reached within 5 s");
    }

    PackageInfo install(String pkg, String label, int flags, String... categories) {
        // With no categories only the package is registered; with categories a Main activity is
        // added whose ACTION_MAIN filter carries them, for example CATEGORY_LAUNCHER for a
        // launchable app or CATEGORY_HOME for a home app.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
        if (categories.length > 0) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            for (String category : categories) filter.addCategory(category);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        // The info is returned so a caller can fill in permission fields and install it again.
        return info;
    }

    PackageInfo app(String pkg, String label) {
        return install(pkg, label, 0, Intent.CATEGORY_LAUNCHER);
    }

    /** Writes a profile as an earlier run of the app would have left it. */
    void seedProfile(String key, String name, String... packages) {
        // commit() writes synchronously, so an activity built afterwards reads the seeded profile.
        context.getSharedPreferences(PKG, Context.MODE_PRIVATE).edit().putString(key, name).commit();
        SharedPreferences.Editor apps = profilePrefs(key).edit();
        for (int i = 0; i < packages.length; i++) apps.putString("app" + i, packages[i]);
        apps.commit();
    }

    SharedPreferences profilePrefs(String key) {
        // Per-profile file name, for example "com.dorletor.kids.zone.app.lock.profile1" for key
        // "profile1".
        return context.getSharedPreferences(PKG + "." + key, Context.MODE_PRIVATE);
    }

    static LauncherActivity launcher() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling after setup lets the launcher's posted start-up work run before the test inspects
        // it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static List<String> gridLabels(LauncherActivity activity) {
        GridView grid = activity.findViewById(R.id.grid_apps);
        List<String> labels = new ArrayList<>();
        // Each label is read by asking the adapter to build its item view and taking tv_name;
        // while the grid is being refilled this can throw, which await tolerates.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_name))
                    .getText().toString());
        }
        return labels;
    }

    static void clickGrid(LauncherActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.grid_apps);
        // Goes through the grid's item-click listener with the adapter position, as a tap would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    static DialogFragment dialog(AppCompatActivity activity) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("supportDialog");
    }

    static void press(AppCompatActivity activity, int button) {
        ((AlertDialog) dialog(activity).getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types the name into the shown CreateProfileDialog and presses OK. */
    static void enterProfileName(LauncherActivity activity, String name) {
        DialogFragment create = dialog(activity);
        assertTrue(create instanceof CreateProfileDialog);
        // The name field is reached as the first child of the first child of the dialog's custom
        // panel, so this depends on CreateProfileDialog's layout.
        ViewGroup custom = create.getDialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(name);
        press(activity, BUTTON_POSITIVE);
    }

    void assertToast(int message) {
        assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast());
    }

    static Spinner spinner(LauncherActivity activity) {
        return activity.findViewById(R.id.spinner_profile);
    }

    static void select(LauncherActivity activity, String option) {
        Spinner spinner = spinner(activity);
        // The spinner holds profile names plus action entries such as "Create new profile" and
        // "Delete current profile"; idling runs the selection listener. An option not in the
        // adapter gives position -1.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(option));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createFirstProfileFromFirstProfileButton() throws Exception {
        LauncherActivity activity = launcher();
        // With no profiles, only the first-profile button is offered.
        activity.findViewById(R.id.button_first_profile).performClick();
        enterProfileName(activity, "Kids");

        // The profile key is generated, so it is read back from settings and then checked to be
        // the only entry and the last profile.
        String key = App.settings.getProfiles().keySet().iterator().next();
        assertEquals(Collections.singletonMap(key, "Kids"), App.settings.getProfiles());
        assertEquals(key, App.settings.getLastProfileKey());
        assertTrue(spinner(activity).isShown());
        assertEquals("Kids", spinner(activity).getSelectedItem());
        TextView title = activity.findViewById(R.id.textview_locked_profile_title);
        // The locked title prefixes the profile name with "Profile: ".
        assertEquals("Profile: Kids", title.getText().toString());
    }

    @Test
    public void spinnerCreateNeedsPurchaseForSecondProfileAndRefusesShortName() throws Exception {
        seedProfile("profile1", "Home");
        LauncherActivity activity = launcher();
        // A second profile needs the unlimited_profiles purchase; the dialog names that product
        // and the spinner falls back to the current profile.
        select(activity, "Create new profile");
        DialogFragment purchase = dialog(activity);
        assertTrue(purchase instanceof DialogHelper.PurchaseProDialog);
        assertEquals("kids_zone.permanent.unlimited_profiles", purchase.getArguments().getString("feature"));
        assertEquals("Home", spinner(activity).getSelectedItem());

        // Setting the entitlement flag directly opens the create dialog, where the one-letter name
        // "K" is refused with a toast and no profile is added.
        Entitlements.unlimitedProfilesPurchased = true;
        select(activity, "Create new profile");
        enterProfileName(activity, "K");
        assertToast(R.string.toast_error_req_profile_name);
        assertEquals(1, App.settings.getProfiles().size());
    }

    @Test
    public void switchProfileLoadsItsAppsAndWallpaperAndSavesKey() throws Exception {
        app("com.example.alpha", "Alpha");
        app("com.example.beta", "Beta");
        seedProfile("profile1", "Home", "com.example.alpha");
        seedProfile("profile2", "School", "com.example.beta");
        File png = new File(context.getFilesDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 4 PNG in the files directory serves as profile2's wallpaper; profile1 has
            // none, so the wallpaper view starts empty.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profilePrefs("profile2").edit().putString("wallpaper_uri", Uri.fromFile(png).toString()).commit();
        App.settings.setLastProfileKey("profile1");
        LauncherActivity activity = launcher();
        await(() -> gridLabels(activity).equals(Collections.singletonList("Alpha")));
        ImageView wallpaper = activity.findViewById(R.id.wallpaper);
        assertNull(wallpaper.getDrawable());

        // Switching profiles reloads the grid with that profile's apps, stores the new last
        // profile key, updates the title and loads the wallpaper, the last only after further
        // looper work.
        select(activity, "School");
        await(() -> gridLabels(activity).equals(Collections.singletonList("Beta")));
        assertEquals("profile2", App.settings.getLastProfileKey());
        TextView title = activity.findViewById(R.id.textview_locked_profile_title);
        assertEquals("Profile: School", title.getText().toString());
        await(() -> wallpaper.getDrawable() != null);
    }

    @Test
    public void deleteProfileAsksCancelKeepsItOkRemovesItAndItsFile() throws Exception {
        seedProfile("profile1", "Home", "com.example.alpha");
        seedProfile("profile2", "School");
        App.settings.setLastProfileKey("profile1");
        // The per-profile file on disk is checked so the test proves deletion removes the file,
        // not just its entries.
        File file = new File(context.getFilesDir().getParent(), "shared_prefs/" + PKG + ".profile1.xml");
        assertTrue(file.exists());
        LauncherActivity activity = launcher();
        select(activity, "Delete current profile");
        // Cancelling shows a toast, keeps both profiles and returns the spinner to the current
        // one.
        press(activity, BUTTON_NEGATIVE);
        assertToast(R.string.toast_profile_delete_cancelled);
        assertEquals(2, App.settings.getProfiles().size());
        assertEquals("Home", spinner(activity).getSelectedItem());

        select(activity, "Delete current profile");
        assertTrue(dialog(activity) instanceof DialogHelper.DeleteProfileDialog);
        // Confirming removes the profile and its file; the remaining profile becomes both the last
        // profile and the selection.
        press(activity, BUTTON_POSITIVE);
        assertEquals(Collections.singletonMap("profile2", "School"), App.settings.getProfiles());
        assertFalse(file.exists());
        assertEquals("profile2", App.settings.getLastProfileKey());
        assertEquals("School", spinner(activity).getSelectedItem());
    }

    @Test
    public void deleteOnlyProfileShowsFirstProfilePromptAndANewOneCanBeMade() throws Exception {
        seedProfile("profile1", "Robin", "com.example.alpha");
        LauncherActivity activity = launcher();
        select(activity, "Delete current profile");
        // Deleting the only profile leaves none, hides the spinner and brings back the
        // first-profile button, from which a new one can be made.
        press(activity, BUTTON_POSITIVE);
        assertTrue(App.settings.getProfiles().isEmpty());
        assertFalse(spinner(activity).isShown());
        assertTrue(activity.findViewById(R.id.button_first_profile).isShown());

        activity.findViewById(R.id.button_first_profile).performClick();
        enterProfileName(activity, "Kids");
        assertEquals(Collections.singletonList("Kids"), new ArrayList<>(App.settings.getProfiles().values()));
        assertTrue(spinner(activity).isShown());
        assertEquals("Kids", spinner(activity).getSelectedItem());
    }

    /**
     * Holds the last AppSelectionActivity opened so tests can reach its buttons and dialogs after
     * openPicker has returned only its list.
     */
    private AppSelectionActivity picker;

    ListView openPicker(Intent intent) throws Exception {
        picker = Robolectric.buildActivity(AppSelectionActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.list_apps);
        // The picker's list has no adapter until its apps are loaded, so this waits for one.
        await(() -> list.getAdapter() != null);
        return list;
    }

    ListView openPicker() throws Exception {
        // Opens the picker for profile1 through the same "profile" extra the launcher passes.
        return openPicker(new Intent(context, AppSelectionActivity.class).putExtra("profile", "profile1"));
    }

    static List<Object> labels(ListView list) {
        List<Object> labels = new ArrayList<>();
        // The list items themselves are compared with label strings, so each item must equal its
        // displayed label.
        for (int i = 0; i < list.getCount(); i++) labels.add(list.getItemAtPosition(i));
        return labels;
    }

    static void pick(ListView list, String label) {
        int i = labels(list).indexOf(label);
        // Passes the position as the item id too, clicking the row as a tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickAppsSavesIntoProfileAndGridShowsThem() throws Exception {
        app("com.example.alpha", "Alpha");
        app("com.example.beta", "Beta");
        seedProfile("profile1", "Home", "com.example.alpha");
        LauncherActivity launcher = launcher();
        await(() -> gridLabels(launcher).size() == 1);
        launcher.findViewById(R.id.button_pick_apps).performClick();
        // The pick-apps button starts AppSelectionActivity for the current profile rather than
        // handling picks in the launcher.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AppSelectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("profile1", started.getStringExtra("profile"));

        ListView list = openPicker(started);
        // Alpha is already in the profile, so the picker opens with it checked.
        assertTrue(list.isItemChecked(labels(list).indexOf("Alpha")));
        pick(list, "Beta");
        picker.findViewById(R.id.button_save).performClick();
        assertTrue(picker.isFinishing());

        assertEquals("com.example.alpha", profilePrefs("profile1").getString("app0", null));
        // Saving writes picks in list order: Alpha to app0 and the newly picked Beta to app1.
        assertEquals("com.example.beta", profilePrefs("profile1").getString("app1", null));
        // The launcher's grid picks up the saved list without being rebuilt.
        await(() -> gridLabels(launcher).equals(Arrays.asList("Alpha", "Beta")));
    }

    @Test
    public void pickAppsFreeLimitAsksPurchaseAndBackAsksToSaveOrDiscard() throws Exception {
        for (int i = 1; i <= 6; i++) app("com.example.app" + i, "App " + i);
        seedProfile("profile1", "Home");
        ListView list = openPicker();
        // Six picks against a free limit of 5: the sixth stays unchecked and the unlimited_apps
        // purchase dialog is shown instead.
        for (int i = 1; i <= 6; i++) pick(list, "App " + i);
        assertEquals(5, list.getCheckedItemCount());
        DialogFragment purchase = dialog(picker);
        assertTrue(purchase instanceof DialogHelper.PurchaseProDialog);
        assertEquals("kids_zone.permanent.unlimited_apps", purchase.getArguments().getString("feature"));

        // Back with unsaved picks asks first; the negative button discards them and finishes,
        // leaving the profile file empty since none were seeded.
        picker.onBackPressed();
        assertTrue(dialog(picker) instanceof DialogHelper.UnsavedPicksDialog);
        assertFalse(picker.isFinishing());
        press(picker, BUTTON_NEGATIVE);
        assertTrue(picker.isFinishing());
        assertTrue(profilePrefs("profile1").getAll().isEmpty());
    }

    @Test
    public void pickListExcludesAndMarksAppsByRules() throws Exception {
        install("com.example.sysbg", "Background", ApplicationInfo.FLAG_SYSTEM);
        // A system package with a launcher entry stays in the list, while the system package
        // without one is left out.
        install("com.example.systool", "System Tool", ApplicationInfo.FLAG_SYSTEM, Intent.CATEGORY_LAUNCHER);
        app("com.android.settings", "Settings");
        app("com.android.Dialer", "Dialer");
        install("com.example.home", "Other Home", 0, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        app("com.example.browser", "Web");
        app("com.example.paint", "Camera Fun");
        app("com.example.kidscam", "Kids Camera");
        PackageInfo caller = app("com.example.caller", "Caller");
        caller.requestedPermissions = new String[] {"android.permission.CALL_PHONE"};
        caller.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        PackageInfo asker = app("com.example.asker", "Asker");
        asker.requestedPermissions = new String[] {"android.permission.CAMERA"};
        asker.requestedPermissionsFlags = new int[] {0};
        PackageInfo declarer = app("com.example.declarer", "Declarer");
        declarer.permissions = new PermissionInfo[] {new PermissionInfo()};
        declarer.permissions[0].name = "com.example.declarer.SECRET";
        declarer.permissions[0].protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // These three are installed again once their permission fields are filled in.
        for (PackageInfo info : Arrays.asList(caller, asker, declarer)) {
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        app("com.example.plain", "Plain");

        // The list is sorted by label, flagged apps carry the U+26A0 prefix, and Background,
        // Settings, Dialer and Other Home are left out; Asker, which requested but was not granted
        // CAMERA, is not flagged.
        assertEquals(Arrays.asList("Asker", "\u26A0 Caller", "\u26A0 Camera Fun", "\u26A0 Declarer",
                "Kids Camera", "Plain", "System Tool", "\u26A0 Web"), labels(openPicker()));
    }

    @Test
    public void launchAppFromGridStartsItOrShowsNotFound() throws Exception {
        app("com.example.alpha", "Alpha");
        install("com.example.hidden", "Hidden", 0);
        // Hidden has no activity to launch; the grid still shows it and sorts by label, so Alpha
        // comes first though it was seeded second.
        seedProfile("profile1", "Home", "com.example.hidden", "com.example.alpha");
        LauncherActivity activity = launcher();
        await(() -> gridLabels(activity).equals(Arrays.asList("Alpha", "Hidden")));
        clickGrid(activity, 0);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.alpha", launched.getComponent().getPackageName());
        // A successful launch records the package both as the last package and as the one to
        // relaunch.
        assertEquals("com.example.alpha", App.settings.getLastPackageName());
        assertEquals("com.example.alpha", App.settings.getRelaunchPackageName());

        clickGrid(activity, 1);
        // A package with nothing to launch gives a not-found toast, starts nothing and leaves the
        // last package unchanged.
        assertToast(R.string.toast_error_app_not_found);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("com.example.alpha", App.settings.getLastPackageName());
    }

    @Test
    public void storedAppListIsSortedSkipsUnknownAppsAndResetKeepsWallpaper() {
        install("com.example.zebra", "Zebra", 0);
        install("com.example.ant", "Ant", 0);
        // WallpaperStore is used directly on a throwaway profile file "p", with the app slots
        // given as indexes.
        WallpaperStore store = new WallpaperStore(profilePrefs("p"), context.getPackageManager());
        store.setAppPackage("com.example.zebra", 0);
        store.setAppPackage("com.example.gone", 1);
        store.setAppPackage("com.example.ant", 2);
        store.setWallpaperUri("file:///wall.png");
        List<AppEntry> apps = new ArrayList<>();
        store.loadAppList(apps);
        // The unknown package in slot 1 is skipped, and the rest come back sorted by label, so Ant
        // precedes Zebra.
        assertEquals(2, apps.size());
        assertEquals("Ant", apps.get(0).label);
        assertEquals("com.example.zebra", apps.get(1).packageName);
        assertTrue(store.hasAppListFlag());

        // Clearing the app entries leaves only wallpaper_uri in the file; loading then gives an
        // empty list and the app-list flag turns off.
        store.clearAppEntries();
        assertEquals(Collections.singletonMap("wallpaper_uri", "file:///wall.png"),
                profilePrefs("p").getAll());
        store.loadAppList(apps);
        assertTrue(apps.isEmpty());
        assertFalse(store.hasAppListFlag());
    }
}
