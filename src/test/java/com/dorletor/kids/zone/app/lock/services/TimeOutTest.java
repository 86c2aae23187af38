/*
 * Exercises the time-out flow under Robolectric. Chore mode is switched on through App.settings,
 * then the TimeOutActivity keypad or the launcher's dialogs are clicked. The clock is moved with
 * run from LockingServiceTest, to see what the running service does afterwards. setUp gives every
 * test the time limit, a 5-minute chore interval and PIN 4321.
 */
package com.dorletor.kids.zone.app.lock.services;

import static com.dorletor.kids.zone.app.lock.services.LockingServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.dorletor.kids.zone.app.lock.*;
import com.dorletor.kids.zone.app.lock.dialogs.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** The time-out screen and the launcher's time-out button, with LockingService running. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorletor.kids.zone.app.lock")
public class TimeOutTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        seedProfile();
        timeLimitOn();
        App.settings.setChoreModeInterval("5");
        App.settings.setPin("4321");
    }

    /**
     * Clicks one keypad button per character, finding each by the resource name "button" plus the
     * digit, so "4321" clicks button4, button3, button2 and button1; a character with no such
     * button gives id 0 and a null view.
     */
    private static void type(View root, String digits) {
        for (char digit : digits.toCharArray()) {
            root.findViewById(root.getResources().getIdentifier("button" + digit, "id", PKG)).performClick();
        }
    }

    private static void unlock(TimeOutActivity screen, String pin) {
        type(screen.getWindow().getDecorView(), pin);
        screen.findViewById(R.id.button_time_out_unlock).performClick();
    }

    /**
     * The loop flag is committed to the preferences before setup() runs the activity's lifecycle,
     * so the screen starts with both the flag and chore mode already set.
     */
    private static TimeOutActivity timedOut(boolean loop) {
        App.settings.getPrefs().edit().putBoolean("chore_mode_loop", loop).commit();
        App.settings.setChoreModeOn(true);
        return Robolectric.buildActivity(TimeOutActivity.class).setup().get();
    }

    @Test
    public void rightPinWithLoopStartsNewPeriodTheServiceKeeps() throws Exception {
        App.settings.setChoreModeStart(now() - 1000);
        front(KID_APP);
        startService();
        run(333);
        TimeOutActivity screen = timedOut(true);
        run(45000);
        // Taken after the 45 s wait and just before unlocking: with loop on, a right PIN turns
        // chore mode off and moves the start to unlock time plus 5 × 60000 ms.
        long end = now() + 5 * 60000;
        unlock(screen, "4321");
        assertFalse(App.settings.isChoreModeOn());
        assertEquals(end, (long) App.settings.getChoreModeStart());

        // A second later the service has neither restarted the time-out nor moved the start.
        run(1000);
        assertFalse(App.settings.isChoreModeOn());
        assertEquals(end, (long) App.settings.getChoreModeStart());
        // Runs to 333 ms past the new start, e.g. 300000 − 1000 + 333 = 299333 ms more, by when
        // the service has turned chore mode back on.
        run(end - now() + 333);
        assertTrue(App.settings.isChoreModeOn());
        assertEquals(end, (long) App.settings.getChoreModeStart());
    }

    @Test
    public void wrongPinClearsFieldNoLoopStopsTimeOutsAndScreenClosesWhenNoneActive() {
        TimeOutActivity screen = timedOut(false);
        // A short wrong PIN empties the field and leaves chore mode on.
        unlock(screen, "99");
        assertEquals("", ((TextView) screen.findViewById(R.id.edittext_pin)).getText().toString());
        assertTrue(App.settings.isChoreModeOn());

        // Without loop, the right PIN ends time-outs altogether: chore mode off, pausing on and a
        // toast.
        unlock(screen, "4321");
        assertFalse(App.settings.isChoreModeOn());
        assertTrue(App.settings.isTimeOutPaused());
        assertEquals(screen.getString(R.string.toast_time_out_stopped), ShadowToast.getTextOfLatestToast());

        // A screen opened while no time-out is on finishes itself at once.
        assertTrue(Robolectric.buildActivity(TimeOutActivity.class).setup().get().isFinishing());
    }

    /** Time-out button, PIN in mode 2, then the TimeOutDialog. */
    private static AlertDialog openTimeOutDialog(LauncherActivity launcher) {
        launcher.findViewById(R.id.button_time_out).performClick();
        // Idling the main looper lets the fragment transaction run; both dialogs use the tag
        // supportDialog, so after the right PIN the same tag finds the TimeOutDialog.
        ShadowLooper.idleMainLooper();
        FragmentManager fragments = launcher.getSupportFragmentManager();
        PinUnlockDialog pin = (PinUnlockDialog) fragments.findFragmentByTag("supportDialog");
        assertEquals(2, pin.getArguments().getInt("adminFeature"));
        AlertDialog dialog = (AlertDialog) pin.getDialog();
        type(dialog.getWindow().getDecorView(), "4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((TimeOutDialog) fragments.findFragmentByTag("supportDialog")).getDialog();
    }

    @Test
    public void timeOutButtonStartBeginsTimeOutNowAndStopHidesButton() throws Exception {
        App.settings.setChoreModeStart(now() + 600000);
        LauncherActivity launcher = launcher().get();
        View button = launcher.findViewById(R.id.button_time_out);
        assertEquals(View.VISIBLE, button.getVisibility());
        front(KID_APP);
        startService(shadowOf(app()).getNextStartedService());
        run(333);

        // The positive button starts a time-out now: chore mode on and TimeOutActivity launched.
        openTimeOutDialog(launcher).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        run(333);
        assertTrue(App.settings.isChoreModeOn());
        assertTrue(started().contains(TimeOutActivity.class.getName()));

        // The neutral button stops time-outs and takes the launcher's button out of the layout
        // (GONE, not INVISIBLE).
        openTimeOutDialog(launcher).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(App.settings.isTimeOutPaused());
        assertEquals(View.GONE, button.getVisibility());
    }
}
