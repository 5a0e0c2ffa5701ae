package com.qj.camera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

/** Full-screen no-signal message; its keys tell the camera screen what to do on resume. */
public class noSignalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses activity_main for its textView, which shows the "show" extra.
        setContentView(R.layout.activity_main);
        TextView textView = findViewById(R.id.textView);
        textView.setText(getIntent().getStringExtra("show"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down acts; other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Camera key: the signal is back, the camera screen reopens the camera; back: it closes too.
            int state = event.getKeyCode() == KeyEvent.KEYCODE_CAMERA ? 3 : event.getKeyCode() == KeyEvent.KEYCODE_BACK ? 2 : 0;
            if (state != 0) {
                // The camera screen reads this value on resume; apply writes to disk later, but
                // the new value is visible at once.
                SharedPreferences.Editor editor = getSharedPreferences("hdmidata", MODE_PRIVATE).edit();
                editor.putInt("isnosignal", state);
                editor.apply();
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
