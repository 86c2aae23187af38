/*
 * Robolectric tests for the launcher's wallpaper picker and for the prompts shown as the launcher
 * opens. The wallpaper tests seed profile1 and drive the picker through permission results and
 * activity results, then read the stored URI from the per-profile preferences file. The prompt
 * tests seed launch and version counters in the default preferences file. Each call to
 * promptOfNextLaunch then counts as one full launch, and the test compares the dialog shown with
 * the counters written back.
 */
package com.dorletor.kids.zone.app.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper picker of the launcher, and the prompts PromoTracker shows on launches. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperAndPromptsTest {
    /**
     * Name of the app's default preferences file; profile settings live in the file with
     * ".profile1" added.
     */
    private static final String PREFS = "com.dorletor.kids.zone.app.lock";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static LauncherActivity launcherWithProfile() {
        // A saved profile that is also the last one used lets the launcher open straight on
        // profile1.
        prefs(PREFS).edit().putString("profile1", "Kid").putString("last_profile_key", "profile1").commit();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs the work the launcher posted while starting, before the test clicks anything.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts the launcher once, closes it and returns the prompt it showed, or null. */
    private static Fragment promptOfNextLaunch() {
        ActivityController<LauncherActivity> launch = Robolectric.buildActivity(LauncherActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Fragment prompt = launch.get().getSupportFragmentManager().findFragmentByTag("supportDialog");
        // A prompt fragment that exists but whose dialog is not showing counts as no prompt.
        boolean showing = prompt != null && ((DialogFragment) prompt).getDialog().isShowing();
        // Each launch is destroyed, so the next call is a new launch and launch_count rises by
        // exactly one.
        launch.pause().stop().destroy();
        return showing ? prompt : null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedWallpaperIsStoredForActiveProfileAndShown() throws Exception {
        // Granted in advance, so the click goes straight to the picker under request code 3 and
        // does not ask for permission with code 200.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LauncherActivity launcher = launcherWithProfile();
        launcher.findViewById(R.id.button_pick_wallpaper).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(3, pick.requestCode);

        // A gallery answers with a content URI, which WallpaperUtils decodes and saves again to
        // MediaStore (Robolectric's fake media provider here).
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG, so the decode step has valid image bytes to work on.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The shadow resolver returns these bytes when the launcher opens the picked URI.
        shadowOf(launcher.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The result is stored in profile1's own preferences file, not in the default file.
        String saved = prefs(PREFS + ".profile1").getString("wallpaper_uri", "");
        assertTrue(saved, saved.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));

        ImageView wallpaper = launcher.findViewById(R.id.wallpaper);
        // Polls up to 500 times, sleeping 10 ms of real time and idling the main looper each time,
        // so a wallpaper loaded off the main thread has up to about 5 seconds to appear.
        for (int i = 0; i < 500 && wallpaper.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(wallpaper.getDrawable());
    }

    @Test
    public void wallpaperAsksForStoragePermissionAndRejectsAResultWithoutImage() {
        LauncherActivity launcher = launcherWithProfile();
        launcher.findViewById(R.id.button_pick_wallpaper).performClick();
        // The permission request is itself started for a result, under the same request code.
        assertEquals(200, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // A denied permission must start no picker.
        launcher.onRequestPermissionsResult(200, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());

        // Answering the same request with a grant then starts the picker under code 3.
        launcher.onRequestPermissionsResult(200, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        // Resets the toast count so the zero check below covers only the cancelled result.
        ShadowToast.reset();
        // A cancelled picker is ignored without any message.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        // RESULT_OK with no data URI gives an error toast, and no wallpaper_uri is written.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(launcher.getString(R.string.toast_error_wallpaper_selection), ShadowToast.getTextOfLatestToast());
        assertNull(prefs(PREFS + ".profile1").getString("wallpaper_uri", null));
    }

    @Test
    public void firstLaunchShowsGettingStartedAndSavesCounts() {
        // Empty preferences make this the first launch, which shows the getting-started dialog and
        // counts it as both launch 1 and promo 1.
        Fragment prompt = promptOfNextLaunch();
        assertTrue(prompt instanceof DialogHelper.GettingStartedDialog);
        assertEquals(1, prefs(PREFS).getInt("launch_count", 0));
        assertEquals(1, prefs(PREFS).getInt("promos_shown", 0));
    }

    @Test
    public void upgradeShowsChangelogThenRateOrEmailAtMostTwice() {
        // Seeds one earlier launch, with 45 stored as both the last version code and the last
        // changelog version shown, so the next launch shows the changelog.
        prefs(PREFS).edit().putInt("launch_count", 1).putInt("last_version_code", 45)
                .putInt("last_changelog_version_shown", 45).commit();
        assertTrue(promptOfNextLaunch() instanceof DialogHelper.ChangelogDialog);
        assertTrue(promptOfNextLaunch() instanceof DialogHelper.RateOrEmailDialog);
        // Trace: launch 2 shows the changelog, and launch 3 shows the rate prompt, which makes
        // promos_shown 1. The changelog did not count as a promo.
        assertEquals(1, prefs(PREFS).getInt("promos_shown", 0));
        // With one promo shown the next one waits for the fifth launch.
        assertNull(promptOfNextLaunch());
        assertTrue(promptOfNextLaunch() instanceof DialogHelper.RateOrEmailDialog);
        // Launch 6 shows nothing, because two promos have already been shown.
        assertNull(promptOfNextLaunch());
        assertEquals(6, prefs(PREFS).getInt("launch_count", 0));
        assertEquals(2, prefs(PREFS).getInt("promos_shown", 0));
    }
}
