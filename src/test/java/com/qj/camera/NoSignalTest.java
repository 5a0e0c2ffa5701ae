/*
 * Checks the no-signal screen and the isnosignal state in hdmidata that it shares with the camera
 * screen. F9 on the camera screen stores 1 and starts the no-signal screen, whose camera key
 * stores 3 and whose back key stores 2. Each test then resumes the camera screen to see how it
 * acts on the stored state.
 */
package com.qj.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class NoSignalTest {

    @Before
    public void setUp() {
        Device.clearProperties();
    }

    @After
    public void tearDown() {
        Device.stopLoopbacks();
    }

    /** The no-signal screen that the camera screen started last. */
    private static ActivityController<noSignalActivity> noSignalScreen(MainActivity activity) {
        // getNextStartedActivity takes the intent off the queue, so each call checks a new start.
        // If nothing was started it returns null, and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(noSignalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.nosig), intent.getStringExtra("show"));
        // Built from that intent, so it reads the same show extra.
        return Robolectric.buildActivity(noSignalActivity.class, intent).setup();
    }

    private static int state(MainActivity activity) {
        return activity.getSharedPreferences("hdmidata", 0).getInt("isnosignal", 0);
    }

    /** Launches with the HDMI-in camera, presses F9, and the camera screen goes to the background. */
    private static ActivityController<MainActivity> launchAndPressNoSignal() {
        ActivityController<MainActivity> controller = Device.launchWithHdmiCamera();
        // After F9 the camera screen is paused and stopped, as when the no-signal screen covers
        // it.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9));
        controller.pause().stop();
        return controller;
    }

    @Test
    public void withoutTheHdmiCameraTheNoSignalScreenShowsItsText() {
        Device.grantPermissions();
        // No camera was added, so none reports the HDMI size, and the screen starts the no-signal
        // screen at launch.
        MainActivity activity = Device.launch().get();

        noSignalActivity screen = noSignalScreen(activity).get();
        TextView text = screen.findViewById(R.id.textView);
        assertEquals(activity.getString(R.string.nosig), text.getText().toString());
    }

    @Test
    public void f9SendsTheCameraScreenToNoSignalAgainOnResume() {
        ActivityController<MainActivity> controller = launchAndPressNoSignal();
        assertEquals(1, state(controller.get()));
        noSignalScreen(controller.get());

        // State 1 keeps the screen in no-signal: resuming starts the no-signal screen again
        // instead of finishing.
        controller.restart().resume();
        noSignalScreen(controller.get());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void cameraKeyOnNoSignalReopensTheCamera() {
        ActivityController<MainActivity> controller = launchAndPressNoSignal();
        noSignalActivity screen = noSignalScreen(controller.get()).get();

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // State 3 makes the next resume open a camera and restart the loopback.
        assertEquals(3, state(controller.get()));
        assertTrue(screen.isFinishing());

        controller.restart().resume();
        assertNotNull(Device.camera(controller.get()));
        assertFalse(((ShadowCamera) Shadow.extract(Device.camera(controller.get()))).isReleased());
        assertTrue(Device.audio(controller.get()).isPlaying());
    }

    @Test
    public void backOnNoSignalClosesBothScreens() {
        ActivityController<MainActivity> controller = launchAndPressNoSignal();
        noSignalActivity screen = noSignalScreen(controller.get()).get();

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // State 2 makes the next resume finish the camera screen as well.
        assertEquals(2, state(controller.get()));
        assertTrue(screen.isFinishing());

        controller.restart().resume();
        assertTrue(controller.get().isFinishing());
    }
}
