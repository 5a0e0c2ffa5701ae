/*
 * Stand-in for the device's cameras (not a real camera): a Robolectric shadow of
 * android.hardware.Camera, on top of Robolectric's ShadowCamera. The start and the tests add
 * each camera with the preview size it reports, as the HDMI-in device would ("2048x1536") or
 * another camera ("640x480"), see which cameras the app opened, and raise a device error through
 * the ErrorCallback the app set.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.qj.camera.stubs;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    private static final Map<Integer, String> previewSizes = new HashMap<>();
    private static final List<Camera> opened = new ArrayList<>();

    @RealObject private Camera camera;
    private Camera.ErrorCallback errorCallback;

    /** Adds the next camera index, facing as given, whose parameters report this preview size. */
    public static void addCamera(int facing, String previewSize) {
        int index = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        addCameraInfo(index, info);
        previewSizes.put(index, previewSize);
        if (index == 0) {
            opened.clear();
        }
    }

    /** The cameras opened since the first camera was added, in order. */
    public static List<Camera> openedCameras() {
        return opened;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        camera.getParameters().set("preview-size", previewSizes.get(cameraId));
        opened.add(camera);
        return camera;
    }

    @Implementation
    protected void setErrorCallback(Camera.ErrorCallback callback) {
        // Only stores the callback, which fires just through raiseError; on a device the camera
        // service calls it.
        errorCallback = callback;
    }

    /** Reports a device error to the app, as the camera service would. */
    public void raiseError(int error) {
        errorCallback.onError(error, camera);
    }
}
