/*
 * Robolectric test that starts LauncherActivity from the package's launch intent after reset and
 * checks the first-run screen: target SDK, title, and the visible create-profile hint and button.
 * It then lays the window out at 1080 by 1920, draws it into a bitmap and writes that as a PNG.
 * The test therefore also produces a screenshot file.
 */
package com.dorletor.kids.zone.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app: LauncherActivity opened by the launcher intent on a fresh install. Also
 * the README's start command, which writes target/screenshots/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void freshInstallShowsAppNameAndCreateFirstProfilePrompt() throws Exception {
        // Uses the intent the package manager resolves for this package, as a launcher would,
        // instead of a bare explicit intent.
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorletor.kids.zone.app.lock");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launchIntent)
                .setup().get();

        // The app's code is written for a target below 26 (overlays, system dialogs, notification).
        assertEquals(25, activity.getApplicationInfo().targetSdkVersion);
        assertEquals("Kids Zone", activity.getSupportActionBar().getTitle());
        // A fresh install has no profiles, so both the hint and the first-profile button must be
        // visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_hint_create_profile).getVisibility());
        Button firstProfile = activity.findViewById(R.id.button_first_profile);
        assertEquals(View.VISIBLE, firstProfile.getVisibility());
        assertEquals(activity.getString(R.string.button_create_profile), firstProfile.getText().toString());

        View decor = activity.getWindow().getDecorView();
        // An explicit measure and layout give the decor view the same 1080 by 1920 size as the
        // bitmap before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // Drawing depends on the NATIVE graphics mode set on the class, which renders real pixels
        // into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/launcher.png");
        // Creates the screenshot folder when it is missing. Its result is not checked, so an
        // unwritable path only fails at FileOutputStream.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file confirms that compress wrote PNG data.
        assertTrue(png.length() > 0);
    }
}
