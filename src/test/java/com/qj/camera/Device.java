/*
 * Launches the camera screen under Robolectric and reaches into it. The launch helpers add the
 * HDMI camera and grant permissions, the property helpers run getprop and setprop through
 * MyIntentService, and reflection reads the screen's camera and AudioPlay fields. Each launched
 * screen is remembered so stopLoopbacks can end its loopback after a test.
 */
package com.qj.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import com.qj.camera.stubs.ShadowDeviceCamera;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** What the tests and the start do as the device and host would: cameras, permissions, launch. */
final class Device {

    /**
     * The input property that tests expect the screen to set to hdmi_in and later restore.
     */
    static final String INPUT = "persist.vendor.ZJ.force_input_dev";
    /**
     * The preview size tests give the HDMI-in camera; other cameras report a different size.
     */
    static final String HDMI_SIZE = "2048x1536";

    /**
     * Holds every screen launched through launch, so its AudioPlay can be stopped in teardown.
     */
    private static final List<MainActivity> launched = new ArrayList<>();

    private Device() {
    }

    /** Forgets the property stand-in's values. */
    static void clearProperties() {
        // File.delete returns false when the file is absent, so clearing twice is harmless.
        new File("target/device.props").delete();
    }

    static String getprop(String key) {
        // trim drops surrounding whitespace such as a line end; a command that cannot run yields
        // "".
        return MyIntentService.execCmd3("getprop " + key).trim();
    }

    static void setprop(String key, String value) {
        MyIntentService.execCmd3("setprop " + key + " " + value);
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    static ActivityController<MainActivity> launch() {
        // setup() runs create, start, post-create, resume and visible, so the screen is fully
        // resumed on return.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller.get());
        return controller;
    }

    /** Launches with one back camera, the HDMI-in one, and both permissions granted. */
    static ActivityController<MainActivity> launchWithHdmiCamera() {
        ShadowDeviceCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, HDMI_SIZE);
        grantPermissions();
        return launch();
    }

    /** The window creates the surface of the newest view in camera_preview_layout. */
    static View createSurface(MainActivity activity) {
        FrameLayout layout = activity.findViewById(R.id.camera_preview_layout);
        // The newest preview is the last child of the layout.
        View view = layout.getChildAt(layout.getChildCount() - 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // Every registered callback runs, so a CameraPreview binds its camera and starts preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return view;
    }

    static Camera camera(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    static AudioPlay audio(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "audioPlay");
    }

    /** Ends the loopback workers that launched screens left running. */
    static void stopLoopbacks() {
        for (MainActivity activity : launched) {
            audio(activity).stopPlaying();
        }
        // Clearing the list keeps the next test from stopping screens that are already handled.
        launched.clear();
    }
}
