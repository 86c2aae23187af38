/*
 * Robolectric tests for auto reload, a paid toggle on the launcher. While it is on, returning to
 * the launcher starts AppReloadActivity, which records the last grid app as the loading package. A
 * LockingService tick with the launcher in front then relaunches that package. The tests reuse
 * LockingServiceTest's helpers to seed a locked profile, move apps to the front, start the service
 * and advance its clock. A second test checks that leaving the reload task for an unrelated app
 * switches reload off.
 */
package com.dorletor.kids.zone.app.lock.services;

import static com.dorletor.kids.zone.app.lock.services.LockingServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.widget.*;
import com.dorletor.kids.zone.app.lock.*;
import com.dorletor.kids.zone.app.lock.dialogs.DialogHelper;
import common.services.billing.Entitlements;
import java.util.Collections;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Auto reload: the launcher's button, AppReloadActivity and LockingService's launch. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorletor.kids.zone.app.lock")
public class AutoReloadTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Leaves a locked profile1 whose only picked app is KID_APP.
        seedProfile();
    }

    @Test
    public void reloadNeedsPurchaseTogglesAndBringsGridAppBackThroughService() throws Exception {
        ActivityController<LauncherActivity> controller = launcher();
        LauncherActivity launcher = controller.get();
        ImageButton reload = launcher.findViewById(R.id.btn_auto_reload);
        reload.performClick();
        // The unpaid click shows the purchase dialog, and reload stays off.
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.getSupportFragmentManager().findFragmentByTag("supportDialog")
                instanceof DialogHelper.PurchaseReloadDialog);
        assertFalse(App.settings.isAutoReload());

        // With the entitlement set, the same button now switches reload on and swaps its icon.
        Entitlements.reloadAppsPurchased = true;
        reload.performClick();
        assertTrue(App.settings.isAutoReload());
        assertEquals(R.drawable.ic_repeat, shadowOf(reload.getDrawable()).getCreatedFromResId());
        assertEquals(app().getString(R.string.toast_app_reload_enabled), ShadowToast.getTextOfLatestToast());

        // Empties the start queue, so the next check sees only what the grid click started.
        started();
        ((GridView) launcher.findViewById(R.id.grid_apps)).performItemClick(null, 0, 0);
        assertEquals(Collections.singletonList(KID_APP + ".Main"), started());
        // Pausing and resuming stands for coming back to the launcher, which with reload on starts
        // AppReloadActivity.
        controller.pause().resume();
        Intent reloadIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppReloadActivity.class.getName(), reloadIntent.getComponent().getClassName());
        // AppReloadActivity finishes during setup, after it stores KID_APP as the package to load.
        assertTrue(Robolectric.buildActivity(AppReloadActivity.class, reloadIntent).setup().get().isFinishing());
        assertEquals(KID_APP, App.settings.getLoadingPackageName());

        front(PKG);
        // Starts the service with the intent the app queued, not a new one.
        startService(shadowOf(app()).getNextStartedService());
        // One 333 ms tick with the launcher in front starts the loading package and clears it.
        run(333);
        assertEquals(Collections.singletonList(KID_APP + ".Main"), started());
        assertNull(App.settings.getLoadingPackageName());
    }

    @Test
    public void leavingReloadScreenForAnotherAppTurnsReloadOff() throws Exception {
        install("com.other.game", "Game");
        App.settings.setAutoReload(true);
        App.settings.setRelaunchPackageName(KID_APP);
        // A recent task whose base intent is AppReloadActivity makes the reload screen look open.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent(app(), AppReloadActivity.class);
        ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(info);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Collections.singletonList(task));
        front(PKG);
        startService();

        front("com.other.game");
        // Another app in front while that task exists turns reload off and remembers KID_APP under
        // reload_disabled_package_name.
        run(333);
        assertEquals(app().getString(R.string.toast_app_reload_disabled_to_prevent_looping),
                ShadowToast.getTextOfLatestToast());
        assertFalse(App.settings.isAutoReload());
        assertEquals(KID_APP, App.settings.getPrefs().getString("reload_disabled_package_name", null));
    }
}
