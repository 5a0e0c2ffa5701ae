package com.qj.camera;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the camera screen under Robolectric, its host, as the device would: one back camera
 * reporting 2048x1536, CAMERA and RECORD_AUDIO granted, the property tools of stubs/bin on PATH.
 * Run with `mvn -q test -Dtest=CameraScreenStart`; not named like a test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenStart {

    @Test
    public void start() {
        // Prints the app's log output, so the run shows what the screen did.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Device.launchWithHdmiCamera();
        MainActivity activity = controller.get();
        // Preview starts only after this, since the surface callbacks are driven here.
        View view = Device.createSurface(activity);
        ShadowCamera camera = Shadow.extract(Device.camera(activity));
        System.out.println("Screen: " + view.getClass().getSimpleName() + " in camera_preview_layout"
                + ", camera previewing: " + camera.isPreviewing()
                + ", loopback playing: " + Device.audio(activity).isPlaying()
                + ", " + Device.INPUT + "=" + Device.getprop(Device.INPUT));
        // Stopping releases the camera and ends loopback, so no worker thread is left behind.
        controller.pause().stop().destroy();
    }
}
