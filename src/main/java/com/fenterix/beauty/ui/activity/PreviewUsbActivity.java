/*
 * Shows a live USB camera preview in a round or full-frame surface, with rotate, mirror, snapshot
 * and video recording controls. A CameraHelper is built in onCreate and driven by the state
 * callback: attach selects the device after a camera permission request, device open opens the
 * camera, and camera open starts the preview, rotates landscape frames and attaches the surface.
 * The SurfaceHolder callback adds or removes the surface as it is created or destroyed, so the
 * preview reaches the screen whichever of surface and camera is ready first. Photos and videos go
 * under ALBUM_PATH with timestamped names, and a handler-posted runnable shows the elapsed
 * recording time each second.
 */
package com.fenterix.beauty.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.herohan.uvcapp.ImageCapture;
import com.herohan.uvcapp.VideoCapture;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.serenegiant.usb.Size;
import com.dalterex.libs.comnutils.ui.VToast;
import com.dalterex.libs.comnutils.utils.VLog;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.R;
import com.fenterix.beauty.ui.activity.base.BaseActivity;
import com.fenterix.beauty.ui.widget.MySurfaceView;
import com.fenterix.beauty.ui.widget.PlayerControllerGestureLayout;
import com.fenterix.beauty.utils.DisplayUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class PreviewUsbActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys into soundID: one for the shutter sound, one played when recording starts and stops.
     */
    public static final int CAMERA_IMAGE_SOUND_ID = 1;
    public static final int CAMERA_VIDEO_SOUND_ID = 2;

    /**
     * Shared by photo and video file names, which carry year, month and day, time to the second,
     * and the zone offset.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMdd-HHmmssZ", Locale.getDefault());
    /**
     * Set in onCreate to a DCIM subfolder named by the app's album name; being static, it is
     * shared by every instance.
     */
    public static String ALBUM_PATH;
    private TextView recodeTimeTxt;
    private LinearLayout recTimeLayout;
    /**
     * Set in onCreate to 95% of the screen width in pixels and used as the circle size; a
     * 1080-pixel-wide screen gives 1026.
     */
    private int cycleDimeter;
    private ImageView backBtn;
    private ImageView imgMirrorBtn;
    private ImageView imgRotateBtn;
    private ImageView imgSnapshotBtn;
    private ImageView imgZoomBtn;
    private ImageView imgRecBtn;
    private MySurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    private PlayerControllerGestureLayout gestureLayout;

    private SoundPool soundpool;

    /**
     * Passed to setFixedSize by the mode switch, with one pixel less height in round mode than in
     * full mode.
     */
    private int realVideoSurfaceHeight = 0;
    private int realVideoSurfaceWidth = 0;
    /**
     * Defaults that onCameraOpen replaces with the camera's preview size.
     */
    private int realVideoWidth = 640;
    private int realVideoHeight = 480;
    /**
     * Degrees applied to landscape frames when the camera opens, and the base angle for the rotate
     * button.
     */
    private int initRotate = 270;

    /**
     * Starts true, but the first onResume switches to round mode and sets it false.
     */
    private boolean isFullScreenMode = true;
    private boolean isRotate = false;
    private boolean isMirror = false;
    /**
     * mIsRecording holds the state last requested through toggleVideoRecord; mIsCameraConnected is
     * true from onCameraOpen until onCameraClose or a new device selection, and gates recording.
     */
    private boolean mIsRecording = false;
    private boolean mIsCameraConnected = false;
    /**
     * Lets onResume switch to round mode only on the first resume, not on each return from the
     * background.
     */
    private boolean isFirstShow = true;

    /**
     * Seconds of the current recording, advanced by recTimeRunnable and reset to 0 on start, stop
     * and failure.
     */
    private long recSecCounts = 0;

    // sound collections
    private HashMap<Integer, Integer> soundID = new HashMap<>();
    // for accessing USB and USB camera
    private UsbDevice mUsbDevice;
    /**
     * Built by checkCameraHelper and set to null by clearCameraHelper, so most callers check it
     * before use.
     */
    private ICameraHelper mCameraHelper;
    private final ICameraHelper.StateCallback mStateCallback = new MyCameraHelperCallback();

    /**
     * Created with the activity on the main thread and bound to its looper; it posts
     * recTimeRunnable once a second.
     */
    private Handler uiHandler = new Handler() {
    };

    /**
     * Receives camera events roughly in the order attach, device open, camera open, then camera
     * close and device close or detach; device close, detach and cancel each finish the activity.
     */
    private class MyCameraHelperCallback implements ICameraHelper.StateCallback {
        @Override
        public void onAttach(UsbDevice device) {
            VLog.v(TAG, "onAttach:device=" + device.getDeviceName());
            // Only the first attached device is taken; others are ignored while one is held.
            if (mUsbDevice == null) {
                mUsbDevice = device;
                selectDevice(device);
            }
        }

        @Override
        public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
            VLog.v(TAG, "onDeviceOpen:device=" + device.getDeviceName());
            // Opening the camera here is what leads to onCameraOpen.
            mCameraHelper.openCamera();
            mCameraHelper.setButtonCallback((button, state) -> Log.v(TAG, "onButton(button=" + button + "; " +
                    "state=" + state + ")"));
        }

        @Override
        public void onCameraOpen(UsbDevice device) {
            VLog.v(TAG, "onCameraOpen:device=" + device.getDeviceName());
            mCameraHelper.startPreview();
            Size size = mCameraHelper.getPreviewSize();
            if (size != null) {
                realVideoWidth = size.width;
                realVideoHeight = size.height;
                // Only landscape frames are rotated: 640x480 gets initRotate 270, while 480x640
                // keeps its rotation.
                if (realVideoWidth > realVideoHeight) {
                    if (mCameraHelper != null) {
                        mCameraHelper.setPreviewConfig(mCameraHelper.getPreviewConfig()
                                .setRotation(initRotate));
                    }
                }
            }

            // Covers a surface created before the camera opened; a surface created later is added
            // by surfaceCreated instead.
            if (surfaceHolder != null) {
                mCameraHelper.addSurface(surfaceHolder, false);
            }

            mIsCameraConnected = true;
        }

        @Override
        public void onCameraClose(UsbDevice device) {
            VLog.v(TAG, "onCameraClose:device=" + device.getDeviceName());
            // Stops an active recording before the surface is removed, so stopRecord runs while
            // the helper still reports recording.
            if (mIsRecording) {
                toggleVideoRecord(false);
            }

            if (mCameraHelper != null && surfaceHolder != null) {
                mCameraHelper.removeSurface(surfaceHolder);
            }
            mIsCameraConnected = false;
        }

        @Override
        public void onDeviceClose(UsbDevice device) {
            VLog.v(TAG, "onDeviceClose:device=" + device.getDeviceName());
            finish();
        }

        @Override
        public void onDetach(UsbDevice device) {
            VLog.v(TAG, "onDetach:device=" + device.getDeviceName());
            // The held device is cleared only when the detached device is that one.
            if (device.equals(mUsbDevice)) {
                mUsbDevice = null;
            }
            finish();
        }

        @Override
        public void onCancel(UsbDevice device) {
            VLog.v(TAG, "onCancel:device=" + device.getDeviceName());
            if (device.equals(mUsbDevice)) {
                mUsbDevice = null;
            }
            finish();
        }
    }

    /**
     * Binds views and click listeners, makes the album folder and loads the sounds, then builds
     * the camera helper before registering the surface callback.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_preview);
        setStatusBarColor(Color.TRANSPARENT, false);
        backBtn = findViewById(R.id.btn_cancel);
        gestureLayout = findViewById(R.id.surface_parent_layout);
        previewSurface = findViewById(R.id.ly_preivew);
        surfaceHolder = previewSurface.getHolder();

        imgRotateBtn = findViewById(R.id.img_rotate);
        imgMirrorBtn = findViewById(R.id.img_mirror);
        imgZoomBtn = findViewById(R.id.img_zoom);
        imgSnapshotBtn = findViewById(R.id.img_snapshot);
        imgRecBtn = findViewById(R.id.img_record);


        recTimeLayout = findViewById(R.id.ly_record);
        recTimeLayout.setVisibility(View.INVISIBLE);
        recodeTimeTxt = findViewById(R.id.txt_record_time);

        backBtn.setOnClickListener(this);
        imgRotateBtn.setOnClickListener(this);
        imgMirrorBtn.setOnClickListener(this);
        imgZoomBtn.setOnClickListener(this);
        imgSnapshotBtn.setOnClickListener(this);
        imgRecBtn.setOnClickListener(this);

        cycleDimeter = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        previewSurface.setCycleSize(cycleDimeter);

        ALBUM_PATH = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/" + MyApplication.getApplication().appInfo.albumName;

        File newDir = new File(ALBUM_PATH);
        // A failed mkdirs is only logged and setup carries on.
        if (!newDir.exists() && !newDir.mkdirs()) {
            VLog.e(TAG, "Create directory failed!");
        }

        // SoundPool.Builder needs API 21; older systems use the constructor with the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundpool = new SoundPool.Builder().setMaxStreams(11).build();
        } else {
            soundpool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
        // load returns a sample id, stored under the sound key so later play calls can look it up.
        soundID.put(CAMERA_IMAGE_SOUND_ID, soundpool.load(this, R.raw.snapshot, 1));
        soundID.put(CAMERA_VIDEO_SOUND_ID, soundpool.load(this, R.raw.video, 1));

        // With no camera connected yet, this releases any earlier helper and builds a new one with
        // the capture settings.
        checkCameraHelper();
        // Once: the surface view keeps its callback while its surface comes and goes.
        initPreviewView();
    }

    /**
     * Keeps the helper's output matched to the surface's life: a new surface is added, a destroyed
     * one removed.
     */
    private void initPreviewView(){
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mCameraHelper != null) {
                    mCameraHelper.addSurface(holder, false);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mCameraHelper != null) {
                    mCameraHelper.removeSurface(holder);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayUtils.keepScreenOn(this);
        if (isFirstShow) {
            isFirstShow = false;
            previewSurface.setEnableCycle(true);
            // Same steps as the round-mode branch of the zoom button, so the screen opens in round
            // mode.
            surfaceHolder.setFixedSize(realVideoSurfaceWidth, realVideoSurfaceHeight - 1);
            imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_02);
            isFullScreenMode = false;
            gestureLayout.isSupportVideoScale = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends any recording through the same path as the record button.
        if (mIsRecording) {
            toggleVideoRecord(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCameraHelper();
        // Released after the camera helper, which is freed first.
        soundpool.release();
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view identity, since every control shares this listener.
        if (v == backBtn) {
            onBackPressed();
        } else if (v == imgZoomBtn) {
            // Round mode turns the circle on and gesture scaling off; full mode reverses both and
            // restores the full surface height.
            if (isFullScreenMode) {
                previewSurface.setEnableCycle(true);
                surfaceHolder.setFixedSize(realVideoSurfaceWidth, realVideoSurfaceHeight - 1);
                imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_02);
                isFullScreenMode = false;
                gestureLayout.isSupportVideoScale = false;
            } else {
                previewSurface.setEnableCycle(false);
                surfaceHolder.setFixedSize(realVideoSurfaceWidth, realVideoSurfaceHeight);
                imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_01);
                isFullScreenMode = true;
                gestureLayout.isSupportVideoScale = true;
            }
        } else if (v == imgSnapshotBtn) {
            // The capture runs in the permission callback, after the storage permission request
            // returns.
            XXPermissions.with(this)
                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                    .request((permissions, all) -> takePicture());
        } else if (v == imgRecBtn) {
            XXPermissions.with(this)
                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                    .request((permissions, all) -> toggleVideoRecord(!mIsRecording));
        } else if (v == imgRotateBtn) {
            // The first press turns 270 to (270+180)%360 = 90 (isRotate true), the next back to 270.
            int newRoatae = (isRotate ? initRotate : initRotate + 180) % 360;
            if (mCameraHelper != null) {
                mCameraHelper.setPreviewConfig(mCameraHelper.getPreviewConfig()
                        .setRotation(newRoatae));
            }
            isRotate = !isRotate;
        } else if (v == imgMirrorBtn) {
            mirror();
        }
    }

    /**
     * Ignored while no helper exists, so isMirror stays matched to what the camera was last told.
     */
    private void mirror() {
        if (mCameraHelper != null) {
            // Each press turns the upside-down mirror on or off.
            isMirror = !isMirror;
            mCameraHelper.setPreviewConfig(mCameraHelper.getPreviewConfig()
                    .setMirror(isMirror ? 2 : 0));
        }
    }

    /**
     * JPEG quality 90 on a 0-100 scale for every snapshot.
     */
    private void setCustomImageCaptureConfig() {
        mCameraHelper.setImageCaptureConfig(mCameraHelper.getImageCaptureConfig()
                .setJpegCompressionQuality(90));
    }

    /**
     * Refused while recording; the shutter sound plays before the capture is requested, and
     * exceptions thrown while building the file or starting the capture are logged.
     */
    public void takePicture() {
        if (mIsRecording) return;
        try {
            File photo = new File(ALBUM_PATH + File.separator + dateFormat.format(
                    System.currentTimeMillis()) + ".jpg");
            ImageCapture.OutputFileOptions options =
                    new ImageCapture.OutputFileOptions.Builder(photo).build();
            soundpool.play(soundID.get(CAMERA_IMAGE_SOUND_ID), 1, 1, 0, 0, 1);
            mCameraHelper.takePicture(options, new ImageCapture.OnImageCaptureCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                    VToast.makeShort(getString(R.string.btn_capture_save));
                }

                @Override
                public void onError(int imageCaptureError, String message,
                                    Throwable cause) {
                }
            });
        } catch (Exception e) {
            VLog.e(TAG, e.getLocalizedMessage(), e);
        }

    }

    /**
     * The helper is called only while connected and when its recording state differs from the
     * request; mIsRecording then takes the requested value, while an exception leaves it unchanged
     * and stops and resets the timer.
     */
    public void toggleVideoRecord(boolean start) {
        try {
            if (start) {    // for start record video
                // start video record
                if ((mIsCameraConnected) && (mCameraHelper != null) && !mCameraHelper.isRecording()) {
                    startRecord();
                }
            } else {
                // stop video record
                if ((mIsCameraConnected) && (mCameraHelper != null) && mCameraHelper.isRecording()) {
                    stopRecord();
                }
            }
            mIsRecording = start;
        } catch (Exception e) {
            VLog.e(TAG, e);
            uiHandler.removeCallbacks(recTimeRunnable);
            recSecCounts = 0;
        }
    }

    /**
     * Bit rate 6400 * 1024 = 6,553,600, frame rate 25, key-frame interval 1.
     */
    private void setCustomVideoCaptureConfig() {
        mCameraHelper.setVideoCaptureConfig(
                mCameraHelper.getVideoCaptureConfig().setBitRate(6400 * 1024).setVideoFrameRate(25)
                        .setIFrameInterval(1));
    }

    /**
     * Sets the button to its recording icon and plays the sound before recording starts; the timer
     * begins only when the helper calls onStart.
     */
    private void startRecord() {
        imgRecBtn.setImageDrawable(this.getDrawable(R.drawable.camera_ic_video2));
        soundpool.play(soundID.get(CAMERA_VIDEO_SOUND_ID), 1, 1, 0, 0, 1);
        File videoFile = new File(ALBUM_PATH + File.separator + dateFormat.format(
                System.currentTimeMillis()) + ".mp4");
        VideoCapture.OutputFileOptions options =
                new VideoCapture.OutputFileOptions.Builder(videoFile).build();

        mCameraHelper.startRecording(options, new VideoCapture.OnVideoCaptureCallback() {
            @Override
            public void onStart() {
                // The first tick is posted 1000 ms later, so the label reads 00:01 after one
                // second.
                recSecCounts = 0;
                recTimeLayout.setVisibility(View.VISIBLE);
                recodeTimeTxt.setText("00:00");
                uiHandler.postDelayed(recTimeRunnable, 1000);
            }

            @Override
            public void onVideoSaved(VideoCapture.OutputFileResults outputFileResults) {
                // Saving and failure both go through toggleVideoRecord(false), which calls
                // stopRecord only if the helper still reports recording.
                toggleVideoRecord(false);
            }

            @Override
            public void onError(int videoCaptureError, String message,
                                Throwable cause) {
                toggleVideoRecord(false);
            }
        });
    }

    /**
     * Ends the recording and the timer together, so the time label is hidden and the counter is
     * back at 0 before the next start.
     */
    private void stopRecord() {
        soundpool.play(soundID.get(CAMERA_VIDEO_SOUND_ID), 1, 1, 0, 0, 1);
        imgRecBtn.setImageDrawable(this.getDrawable(R.drawable.camera_ic_video));
        mCameraHelper.stopRecording();
        uiHandler.removeCallbacks(recTimeRunnable);
        recTimeLayout.setVisibility(View.INVISIBLE);
        recSecCounts = 0;
        VToast.makeShort(getString(R.string.btn_rec_save));
    }

    /**
     * A helper is kept only while a camera is connected; otherwise it is released and rebuilt with
     * the state callback and both capture configs.
     */
    private void checkCameraHelper() {
        if (!mIsCameraConnected) {
            clearCameraHelper();
        }
        if (mCameraHelper == null) {
            mCameraHelper = new CameraHelper();
            mCameraHelper.setStateCallback(mStateCallback);
            setCustomImageCaptureConfig();
            setCustomVideoCaptureConfig();
        }
    }

    /**
     * Safe to call repeatedly; after release the field is null, so checkCameraHelper can build a
     * new helper.
     */
    private void clearCameraHelper() {
        VLog.v(TAG, "clearCameraHelper:");

        if (mCameraHelper != null) {
            mCameraHelper.release();
            mCameraHelper = null;
        }
    }

    /**
     * connect device
     */
    @SuppressLint("MissingPermission")
    protected void selectDevice(final UsbDevice device) {
        // Selection waits for camera permission; mIsCameraConnected is reset before selecting and
        // turns true again only in onCameraOpen.
        VLog.v(TAG, "selectDevice:device=" + device.getDeviceName());
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request((permissions, all) -> {
                    mIsCameraConnected = false;
                    if (mCameraHelper != null) {
                        mCameraHelper.selectDevice(device);
                    }
                });
    }

    /**
     * Each run adds a second, shows minutes:seconds below an hour and hours:minutes:seconds from
     * 3600 on, then reposts itself: 75 shows 01:15, 3725 shows 01:02:05.
     */
    Runnable recTimeRunnable = new Runnable() {
        @Override
        public void run() {
            recSecCounts++;
            String newText = "";
            if (recSecCounts >= 3600) {
                newText = String.format("%02d:%02d:%02d", (int) (recSecCounts / 3600), (int) ((recSecCounts % 3600) / 60), (int) (recSecCounts % 60));
            } else {
                newText = String.format("%02d:%02d", (int) (recSecCounts / 60), (int) (recSecCounts % 60));
            }
            recodeTimeTxt.setText(newText);
            // Reposting keeps the clock running until stopRecord or a failed toggle removes it
            // from the handler.
            uiHandler.postDelayed(recTimeRunnable, 1000);
        }
    };
}
