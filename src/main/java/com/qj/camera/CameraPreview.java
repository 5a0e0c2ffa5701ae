/*
 * Shows a camera's live picture on this SurfaceView. The constructor registers the view as its own
 * holder callback. When the surface is created, the camera is pointed at the holder and preview
 * starts, and a size or format change restarts preview on the same holder.
 */
package com.qj.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** Shows the camera's preview; MainActivity stops and releases the camera itself. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            // A failure is only logged, so the preview stays off.
            Log.d(TAG, "setPreviewDisplay: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        // Restarting through surfaceCreated reuses its binding and its error handling.
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
