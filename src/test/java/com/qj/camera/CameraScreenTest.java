/*
 * Drives the camera screen through launch, permissions, keys, device errors and stopping. It
 * checks which cameras are opened and released, along with the preview, the loopback and the input
 * property. ShadowDeviceCamera supplies cameras with given preview sizes and records each open,
 * and Device launches screens and reads the private camera and AudioPlay fields by reflection.
 * Cameras a test adds come before the HDMI-size back camera that launchWithHdmiCamera adds, so
 * their indexes start at 0.
 */
package com.qj.camera;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import com.qj.camera.stubs.ShadowDeviceCamera;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    @Before
    public void setUp() {
        // Clears properties left by earlier tests so each launch sees the same start.
        Device.clearProperties();
    }

    @After
    public void tearDown() {
        Device.stopLoopbacks();
    }

    private static ShadowCamera shadow(Camera camera) {
        return Shadow.extract(camera);
    }

    @Test
    public void launchTakesTheHdmiBackCameraAndPreviewsIt() {
        // Index 0 is a back camera without the HDMI size and index 1 is a front camera with it.
        // launchWithHdmiCamera then adds index 2, a back camera with the HDMI size.
        ShadowDeviceCamera.addCamera(CAMERA_FACING_BACK, "640x480");
        ShadowDeviceCamera.addCamera(CAMERA_FACING_FRONT, Device.HDMI_SIZE);
        MainActivity activity = Device.launchWithHdmiCamera().get();

        List<Camera> opened = ShadowDeviceCamera.openedCameras();
        // There are two opens: index 0, which is then released, and the camera kept. The front
        // camera is skipped even though its size matches.
        assertEquals("the front camera is never opened", 2, opened.size());
        assertTrue(shadow(opened.get(0)).isReleased());
        Camera camera = Device.camera(activity);
        assertSame(opened.get(1), camera);
        assertFalse(shadow(camera).isReleased());
        // With the default portrait qualifiers, the preview is rotated 90 degrees.
        assertEquals(90, shadow(camera).getDisplayOrientation());
        assertTrue(Device.audio(activity).isPlaying());

        FrameLayout layout = activity.findViewById(R.id.camera_preview_layout);
        assertTrue(layout.getChildAt(0) instanceof CameraPreview);
        // Preview waits for the surface; createSurface runs the holder callbacks as the window
        // would.
        assertFalse(shadow(camera).isPreviewing());
        Device.createSurface(activity);
        assertTrue(shadow(camera).isPreviewing());
        assertSame(((CameraPreview) layout.getChildAt(0)).getHolder(), shadow(camera).getPreviewDisplay());
    }

    @Test
    public void thePropertyNamesTheCameraIndex() {
        ShadowDeviceCamera.addCamera(CAMERA_FACING_BACK, "640x480");
        ShadowDeviceCamera.addCamera(CAMERA_FACING_BACK, "640x480");
        // Neither camera has the HDMI size, so here the property chooses index 1.
        ShadowSystemProperties.override("persist.fanc.hdmi.id", "1");
        Device.grantPermissions();
        MainActivity activity = Device.launch().get();

        List<Camera> opened = ShadowDeviceCamera.openedCameras();
        assertTrue(shadow(opened.get(0)).isReleased());
        assertSame(opened.get(1), Device.camera(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLeavesThePreviewUnrotated() {
        MainActivity activity = Device.launchWithHdmiCamera().get();

        // The land qualifier gives a 0-degree orientation.
        assertEquals(0, shadow(Device.camera(activity)).getDisplayOrientation());
    }

    @Test
    public void missingPermissionsAreAskedAndACameraDenialCloses() {
        ShadowDeviceCamera.addCamera(CAMERA_FACING_BACK, Device.HDMI_SIZE);
        ActivityController<MainActivity> controller = Device.launch();
        ShadowActivity activity = shadowOf(controller.get());
        // Nothing is granted, so launch first asks for CAMERA with request code 200.
        assertEquals(200, activity.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, activity.getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After CAMERA is granted, resuming asks for RECORD_AUDIO with code 1 and still opens no
        // camera.
        controller.pause().resume();
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, activity.getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowDeviceCamera.openedCameras().isEmpty());

        // A denial for code 200 shows a toast and finishes the screen.
        controller.get().onRequestPermissionsResult(200, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cameraKeysReopenTheCameraAndBackCloses() {
        MainActivity activity = Device.launchWithHdmiCamera().get();

        Camera first = Device.camera(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // The camera key stores state 3 and swaps in a newly opened camera, releasing the first.
        assertEquals(3, activity.getSharedPreferences("hdmidata", 0).getInt("isnosignal", 0));
        assertTrue(shadow(first).isReleased());
        Camera second = Device.camera(activity);
        assertNotSame(first, second);

        // F10 also reopens the camera, and the old preview view goes away so that one child
        // remains.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10));
        assertTrue(shadow(second).isReleased());
        Camera third = Device.camera(activity);
        assertNotSame(second, third);
        assertFalse(shadow(third).isReleased());
        FrameLayout layout = activity.findViewById(R.id.camera_preview_layout);
        assertEquals("only the newest preview stays", 1, layout.getChildCount());

        // Back releases the current camera and finishes the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadow(third).isReleased());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stateThreeRetriesTheCameraWithoutBlockingTheScreen() throws InterruptedException {
        ShadowDeviceCamera.addCamera(CAMERA_FACING_BACK, "640x480");
        // Index 0 is the only camera, and the property names it.
        ShadowSystemProperties.override("persist.fanc.hdmi.id", "0");
        Device.grantPermissions();
        ActivityController<MainActivity> controller = Device.launch();
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // State 3 is now stored, so the next resume reopens the camera.
        controller.pause().stop();

        // no camera matches until the device names it again two seconds later
        ShadowSystemProperties.override("persist.fanc.hdmi.id", "100");
        Thread device = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            ShadowSystemProperties.override("persist.fanc.hdmi.id", "0");
        });
        device.start();
        // Resume runs while index 100 is named, so it must return without a camera rather than
        // wait for one.
        controller.restart().resume();
        assertNull("resume returns before a camera opens", Device.camera(controller.get()));

        device.join();
        // Once the property names index 0 again, running the main looper for 200 ms more is enough
        // for the camera to open.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(shadow(Device.camera(controller.get())).isReleased());
    }

    @Test
    public void aDeviceErrorRestartsCameraAndLoopback() {
        Device.setprop(Device.INPUT, "mic");
        MainActivity activity = Device.launchWithHdmiCamera().get();
        Camera first = Device.camera(activity);
        AudioTrack firstTrack = ReflectionHelpers.getField(Device.audio(activity), "audioTrack");

        // Clears the logs so only lines written after the error are searched.
        ShadowLog.clear();
        ((ShadowDeviceCamera) Shadow.extract(first)).raiseError(Camera.CAMERA_ERROR_SERVER_DIED);

        // The error releases the old track, reinitialises audio from the saved mic value, reopens
        // the camera, starts a new track and switches the input back to hdmi_in.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, firstTrack.getState());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("initAudio: Audioset=mic\n")));
        assertTrue(shadow(first).isReleased());
        assertNotSame(first, Device.camera(activity));
        assertTrue(Device.audio(activity).isPlaying());
        assertNotSame(firstTrack, ReflectionHelpers.getField(Device.audio(activity), "audioTrack"));
        assertEquals("hdmi_in", Device.getprop(Device.INPUT));
    }

    @Test
    public void aDeviceErrorIsIgnoredWhileTheNoSignalScreenOwnsTheDevice() {
        MainActivity activity = Device.launchWithHdmiCamera().get();
        Camera camera = Device.camera(activity);
        // F9 hands the device to the no-signal screen. An error after that changes nothing: the
        // same camera stays, unreleased, and the loopback keeps playing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9));

        ((ShadowDeviceCamera) Shadow.extract(camera)).raiseError(Camera.CAMERA_ERROR_SERVER_DIED);

        assertSame(camera, Device.camera(activity));
        assertFalse(shadow(camera).isReleased());
        assertTrue(Device.audio(activity).isPlaying());
    }

    @Test
    public void stoppingReleasesTheCameraAndEndsLoopback() {
        ActivityController<MainActivity> controller = Device.launchWithHdmiCamera();
        Camera camera = Device.camera(controller.get());

        // No input was set before launch, so after stopping the property is expected to read NULL,
        // and the camera field is cleared after release.
        controller.pause().stop();

        assertTrue(shadow(camera).isReleased());
        assertNull(Device.camera(controller.get()));
        assertFalse(Device.audio(controller.get()).isPlaying());
        assertEquals("NULL", Device.getprop(Device.INPUT));
    }
}
