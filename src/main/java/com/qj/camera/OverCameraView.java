package com.qj.camera;

import android.content.Context;
import android.view.View;

/** A view over the camera preview. */
public class OverCameraView extends View {

    /**
     * With only this constructor, the view is made in code, not inflated from a layout.
     */
    public OverCameraView(Context context) {
        super(context);
    }
}
