/*
 * Shows a full-screen back-camera preview and, while it runs, loops microphone audio to the
 * speaker through AudioPlay. A shared-preferences file named "hdmidata" carries state between
 * screens: "isnosignal" decides what onResume does, and "Audiodef"/"Audioset" save and restore the
 * system input-device property that initAudio overrides. onCreate resets that state, onResume
 * opens the camera and starts audio, and onStop or a camera error releases the camera, stops audio
 * and restores the input property. The F9, CAMERA, F10 and BACK keys drive the same transitions.
 */
package com.qj.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.lang.reflect.Method;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private Camera mCamera;
    private OverCameraView mOverCameraView;
    private FrameLayout mPreviewLayout;
    /**
     * Mirrors the stored "isnosignal" value; while it is 1, camera errors are ignored.
     */
    private int noSignalState = 0;
    private TextView textView;
    CameraPreview preview;
    private AudioPlay audioPlay;
    private SurfaceHolder  surfaceHolder;

    private boolean checkCamera;
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    /**
     * Built during field initialisation on the UI thread, so retryCamera's delayed posts run on
     * the main looper.
     */
    private Handler handler =  new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);


        mPreviewLayout = findViewById(R.id.camera_preview_layout);

        textView = findViewById(R.id.textView);
        textView.setVisibility(View.INVISIBLE);
        checkCamera = checkCameraHardware(this);
        audioPlay = new AudioPlay();

        Log.d(TAG, "onCreate: checkCamera="+checkCamera);
        // A fresh launch always starts in state 0, so a value left over from an earlier run cannot
        // redirect or finish the activity in onResume.
        SharedPreferences pref = getSharedPreferences("hdmidata", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("isnosignal",0);
        editor.apply();
        initAudio(0);
        noSignalState = 0;
        // Called for its side effect of requesting any missing permission; opening the camera is
        // left to onResume whichever way this goes.
        if (checkCameraPermission()) {
            return;
        }
        Log.d(TAG, "onCreate: openCamera");
    }

    /**
     * Mode 0 saves the current input-device property only once per cycle, while "Audioset" is
     * false; it stores "NULL" when the result is 0 or 1 characters long and then forces hdmi_in.
     * Mode 1 forces hdmi_in without saving. Any other value writes the saved value back, using
     * "NULL" when none is stored, and clears "Audioset" so the next mode 0 saves again.
     */
    private void initAudio(int init){
        SharedPreferences pref = getSharedPreferences("hdmidata", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (init == 0) {
            if (!pref.getBoolean("Audioset", false)) {
                String Audiodef = MyIntentService.execCmd3("getprop  persist.vendor.ZJ.force_input_dev");
                Log.d(TAG, "initAudio: Audiodef="+Audiodef);
                Log.d(TAG, "initAudio: Audiodef.length()="+Audiodef.length());
                if (Audiodef.length() == 1 || Audiodef.length() == 0 ) Audiodef = "NULL";
                editor.putString("Audiodef", Audiodef);
                editor.putBoolean("Audioset", true);
                MyIntentService.execCmd3("setprop  persist.vendor.ZJ.force_input_dev hdmi_in");
               editor.apply();
            }
        }else if (init == 1) {

            editor.putBoolean("Audioset", true);
            MyIntentService.execCmd3("setprop  persist.vendor.ZJ.force_input_dev hdmi_in");
            editor.apply();
        }else {
            String Audiodef = pref.getString("Audiodef","NULL");
            MyIntentService.execCmd3("setprop  persist.vendor.ZJ.force_input_dev  "+Audiodef);
            editor.putBoolean("Audioset", false);
            Log.d(TAG, "initAudio: Audioset="+Audiodef);
            editor.apply();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        Log.d(TAG, "onResume: openCamera");
        SharedPreferences pref = getSharedPreferences("hdmidata", MODE_PRIVATE);

        int nosignal = pref.getInt("isnosignal",0);
        Log.d(TAG, "onResume: nosignal="+nosignal);
        // State 2 runs onStop directly, releasing the camera and restoring audio before finish.
        if (nosignal == 2){
            noSignalState = 2;
            onStop();
            finish();
            return;
        }else if (nosignal ==1){

            // State 1 shows the no-signal screen and returns without opening the camera.
            Intent intent = new Intent(MainActivity.this, noSignalActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("show", getString(R.string.nosig));
            Log.d(TAG, "start nosignalActivity: ");
            noSignalState = 1;
            startActivity(intent);
            return;
        }
        // True only when both permissions are granted; otherwise a request is made and the camera
        // stays unopened here.
        if (checkCameraPermission()) {
            if (nosignal == 3){
                noSignalState = 3;
                // Retries in 200 ms steps on the UI thread's queue until a camera opens; there is
                // no retry limit.
                retryCamera.run();
            }else if (!openCamera()){
                // States 0 and any unlisted value get a single attempt; a failure falls back to
                // the no-signal screen.
                Intent intent = new Intent(MainActivity.this, noSignalActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("show", getString(R.string.nosig));
                Log.d(TAG, "openCamera start nosignalActivity: ");
                startActivity(intent);
            }
        }
    }



    /**
     * Releases the camera if onStop has not already done so. Stopping the preview comes before
     * release.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }

    /**
     * Reopens a camera onto the stored surfaceHolder without building a new preview view, and
     * starts audio only if it is not already running.
     */
    private void resetCamera(){
        mCamera = getCameraInstance();
        if (mCamera == null)
            return ;
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Log.d(TAG, "resetCamera: 相机打开失败");
        }
        if (!audioPlay.isPlaying()) {
            initAudio(1);
            audioPlay.syncPlayRecording();
        }
    }
    /**
     * Returns false and changes nothing when no matching camera opens. Otherwise it builds a new
     * preview around the camera, and it starts audio only when none is playing, so repeated
     * reopens never run two loopback workers.
     */
    private boolean openCamera(){
        mCamera = getCameraInstance();
        if (mCamera == null)
            return false;
        mCamera.setErrorCallback(errorCallback);
        // 创建Preview view并将其设为Activity的内容
        preview = new CameraPreview(this, mCamera);
        // The old preview's camera is released, so only the new preview stays.
        mPreviewLayout.removeAllViews();
        mPreviewLayout.addView(preview);
        if (!audioPlay.isPlaying()) {
            initAudio(1);
            audioPlay.syncPlayRecording();
        }
        // The preview is rotated 90 degrees in portrait and left unrotated in landscape.
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                mCamera.setDisplayOrientation(90);
            }
        }else {
            mCamera.setDisplayOrientation(0);
        }

        return true;
    }

    private boolean checkCameraHardware(final Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // 设备有相机
            return true;
        }

        return false;
    }

    /**
     * Opens each back-facing camera in turn and keeps the first one whose preview size is
     * "2048x1536" or whose index equals the persist.fanc.hdmi.id property; non-matching cameras
     * are released. For example, with a front camera at 0, a back camera at 1 reporting
     * "1920x1080" and the property "1", camera 1 is returned. An exception stops the search and
     * returns null, because c is set only just before the break.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            Log.d(TAG, "getCameraInstance: numberOfCameras="+numberOfCameras);
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                Log.d(TAG, "Camera sensor方位: " + info.orientation);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { // Back camera
                    Camera camera = Camera.open(i);
                    String previewSize = camera.getParameters().get("preview-size");
                    Log.d("Camera", "Camera device name: " + previewSize);
                    // With the default "100", only a camera count above 100 could match by index,
                    // so the size test decides.
                    String hdmiId = getSystemProperty("persist.fanc.hdmi.id","100");
                    Log.d(TAG, "getCameraInstance: "+hdmiId);
                    if (previewSize.equals("2048x1536") ||Integer.parseInt(hdmiId) == i ) {
                        c = camera;
                        break;
                    }
                    camera.release();
                }
            }
        }
        catch (Exception e){
            Log.d(TAG, "getCameraInstance:  相机打开失败");
        }
        return c;
    }
    private final Runnable retryCamera = new Runnable() {
        @Override
        public void run() {
            // A resume without a stop between runs this again; one pending retry at a time.
            handler.removeCallbacks(this);
            if (!openCamera())
                handler.postDelayed(this, 200);
        }
    };
    /**
     * Outside state 1, it stops audio and restores the input device. If a camera is held, it
     * releases it and reopens; openCamera then forces hdmi_in again and restarts audio.
     */
    private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
                Log.e("Camera1", "Camera error: " + error);
                Log.d(TAG, "onError: ");
                if (noSignalState == 1)
                    return;
                if (audioPlay == null) return;
                audioPlay.stopPlaying();
                initAudio(2);
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                    openCamera();
                }

            }
    };
        // 检查和请求相机权限
    private boolean checkCameraPermission() {
        // Asks for one permission per call, camera first with code 200 and then audio with code 1,
        // so both may take two rounds.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is acted on here; a denial closes the activity.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 权限被拒绝，显示错误信息或退出应用
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onStop() {
        // Dropping any pending retry first keeps a queued openCamera from running after the camera
        // is released.
        handler.removeCallbacks(retryCamera);
        if (mCamera != null) {
            Log.d(TAG, "onStop: ");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Stops the loopback first, then writes the saved input-device property back.
        if (audioPlay != null) {
            audioPlay.stopPlaying();
            initAudio(2);
        }
        preview = null;
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        Log.d(TAG, "dispatchKeyEvent: action= "+action);
        Log.d(TAG, "dispatchKeyEvent: keyCode"+keyCode);
        if (action == KeyEvent.ACTION_DOWN) {
            // F9 switches to the no-signal screen and records state 1 so onResume redirects
            // there too.
            if (keyCode == KeyEvent.KEYCODE_F9){
                SharedPreferences pref = getSharedPreferences("hdmidata", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("isnosignal",1);
                editor.apply();
                noSignalState = 1;
                Intent intent = new Intent(MainActivity.this, noSignalActivity.class);
                intent.putExtra("show", getString(R.string.nosig));
                Log.d(TAG, "start nosignalActivity: ");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }else if (keyCode == KeyEvent.KEYCODE_CAMERA ){
                SharedPreferences pref = getSharedPreferences("hdmidata", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("isnosignal",3);
                editor.apply();
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                    openCamera();
                }
            }else if (keyCode == KeyEvent.KEYCODE_F10){
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                    openCamera();
                }
            }
        }
        // Back closes the screen on both down and up events because no action check is made.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Releasing the camera here means the system's later onDestroy finds mCamera null and
            // skips the release.
            onDestroy();
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads through reflection on android.os.SystemProperties.get(key, default). Because that
     * method is static, the receiver passed to invoke is ignored. Any reflective failure returns
     * defaultValue.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(systemPropertiesClass, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }


}
