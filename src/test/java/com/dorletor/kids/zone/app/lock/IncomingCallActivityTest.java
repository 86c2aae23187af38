/*
 * Robolectric tests that reset state, lock the device with PIN 4321 and start
 * IncomingCallActivity. They then drive its PIN field and unlock button through helpers from
 * LockAndPinTest. The right PIN must unlock, stop LockingService, show two toasts and finish the
 * screen, while a wrong one keeps the lock and leaves the screen open.
 */
package com.dorletor.kids.zone.app.lock;

import static com.dorletor.kids.zone.app.lock.LockAndPinTest.*;
import static org.junit.Assert.*;

import android.view.View;

import com.dorletor.kids.zone.app.lock.services.LockingService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Issue 4, job 5: quick unlock with the PIN on the incoming-call screen. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private IncomingCallActivity activity;
    private View screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        lockedWithPin4321();
        activity = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
    }

    @Test
    public void padAndUnlockButtonTakeThePin() {
        // The check expects tapPin to return the field text "4321" before unlock is pressed.
        assertEquals("4321", tapPin(screen, R.id.edittext_pin, "4321"));
        click(activity, R.id.button_call_unlock);

        assertFalse(App.settings.isDeviceLocked());
        // Unlocking must stop LockingService, so the next stopped service recorded is that class.
        assertEquals(LockingService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        assertTrue(toasted(R.string.toast_device_unlocked));
        assertTrue(toasted(R.string.toast_lock_reminder));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinClearsTheFieldAndBackIsIgnored() {
        tapPin(screen, R.id.edittext_pin, "1111");
        click(activity, R.id.button_call_unlock);
        assertTrue(App.settings.isDeviceLocked());
        // No service is stopped after a wrong PIN.
        assertNull(app().getNextStoppedService());
        // Typing one digit after the wrong attempt must leave only "7", which shows that the field
        // was cleared.
        assertEquals("7", tapPin(screen, R.id.edittext_pin, "7"));

        activity.onBackPressed();
        // Back must not close the screen while the device stays locked.
        assertFalse(activity.isFinishing());
    }
}
