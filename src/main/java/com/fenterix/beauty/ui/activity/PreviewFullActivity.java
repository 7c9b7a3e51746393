/*
 * Shows a live camera stream received over Wi-Fi, either full screen or inside a circular crop,
 * and lets the user take snapshots, record video, rotate and mirror. onCreate starts a SoC SDK and
 * a command server. The SDK's JPEG callback keeps the newest frame, or queues frames in the gyro
 * parser in circle mode for G-sensor devices. The server's device-type data sets devType. A
 * background RefreshFrameThread decodes each frame and builds one Matrix for translate, rotate,
 * scale and mirror. It draws the result on the SurfaceView, then hands the bitmap to the recorder
 * or recycles it. Flags such as shouldStop, isInbackgroud, isSurfaceCreated, isFullScreenMode and
 * isShowPreview are shared by the UI thread, the SDK and server callbacks and the render thread,
 * and gate each pass; uiHandler turns render-thread and callback events into UI work.
 */
package com.fenterix.beauty.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.permissions.XXPermissions;
import com.dalterex.libs.comnutils.ui.VToast;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.comnutils.utils.VThreadUtil;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.R;
import com.fenterix.beauty.handler.RecordHandler;
import com.fenterix.beauty.lib.DevType;
import com.fenterix.beauty.lib.ISocSdk;
import com.fenterix.beauty.lib.gyro.GsensorParser2D;
import com.fenterix.beauty.lib.gyro.GsensorParserSimple2D;
import com.fenterix.beauty.lib.jpeg.BlSdk;
import com.fenterix.beauty.lib.tcp.CmdDataServer;
import com.fenterix.beauty.ui.activity.base.BaseActivity;
import com.fenterix.beauty.ui.widget.MySurfaceView;
import com.fenterix.beauty.ui.widget.PlayerControllerGestureLayout;
import com.dalterex.libs.comnutils.utils.CommonUtil;
import com.fenterix.beauty.utils.DisplayUtils;
import com.dalterex.libs.comnutils.utils.FileUtils;
import com.dalterex.libs.comnutils.utils.StringUtils;
import com.fenterix.beauty.utils.SystemUtils;

import java.io.File;
import java.util.HashMap;

public class PreviewFullActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {

    /**
     * Message codes dispatched in uiHandler.handleMessage.
     */
    private final int MSG_WIFI_CONNECT_OK = 1;
    private final int MSG_CUPTURE_BITMAP = 3;
    private final int MSG_UPDATE_DEV_TYPE = 4;

    private MySurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    /**
     * The realVideoSurface sizes come from the display metrics when MSG_WIFI_CONNECT_OK is handled
     * and feed setFixedSize; curSurface sizes come from surfaceChanged and are what the render
     * thread centres and scales against.
     */
    private int realVideoSurfaceHeight = 0, realVideoSurfaceWidth = 0;
    private int curSurfaceWidth = 0, curSurfaceHeight = 0;
    /**
     * Defaults of 640x360 are replaced by the size of the first decoded bitmap and are passed to
     * the recorder as the video size.
     */
    private int realVideoHeight = 360;
    private int realVideoWidth = 640;
    private ImageView backBtn;
    private ImageView imgMirrorBtn;
    private ImageView imgRotateBtn;
    private ImageView imgShapshotBtn;
    private ImageView imgRecBtn;
    private ImageView imgZoomBtn;

    private String ipAddr;
    private LinearLayout recTimeLayout;
    private Matrix matrix;
    private View imgZoomLayout;
    private TextView recodeTimeTxt;
    public static String ALBUM_PATH;

    /**
     * data and seq are written by the JPEG listener and read by the render thread; usedSeq is the
     * sequence last drawn, so each frame is decoded at most once.
     */
    private byte[] data;
    private ISocSdk socSdk;
    private long usedSeq, seq;
    //标志是否连接上
    private boolean isConnected = false;
    /**
     * zoomFactor is reset to this value on every circle-mode pass, so the circle scale is
     * cycleDimeter divided by the bitmap's shorter side.
     */
    private static final float ZOOMFACTOR_MAX = 1.0f;
    private float zoomFactor = ZOOMFACTOR_MAX;
    private RefreshFrameThread renderThread;
    //是否已经切换到全屏模式
    private boolean isFullScreenMode = true;
    private boolean isFirstShow = true;
    private boolean shouldStop = false;
    /**
     * Updated by the render thread and returned by getAngle when the appendix cannot be parsed, so
     * a bad packet keeps the previous rotation.
     */
    volatile private float lastAngle = 0f;
    private Bitmap captureBitmap;
    /**
     * Holds the extra bytes from the last frame that carried any; a frame with a null appendix
     * leaves the previous one in place.
     */
    private byte appendix[];
    private byte quality;
    /**
     * The system property camera.ip overrides the default; onCreate uses this when ipAddr is empty
     * or does not start with "192.".
     */
    public static final String CAMERA_DFT_IP = System.getProperty("camera.ip", "192.168.169.1");
    private File curRecFile;

    /**
     * The JPEG listener skips this many frames first; with 1, only the very first frame is
     * dropped, and dropFramCount never resets, so this happens once per activity instance.
     */
    private static final int MAX_DROP_COUNT = 1;
    /**
     * Set to 95% of the screen width, e.g. 0.95 * 1080 = 1026 pixels, and shared by the circle
     * mask and the circle-mode scale.
     */
    private int cycleDimeter;
    private ViewGroup headLayout;
    private long recSecCounts = 0;

    /**
     * Maps the two sound constants below to the sample IDs that SoundPool.load returned.
     */
    private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();
    private SoundPool soundpool;
    public static final int CAMERA_IMAGE_SOUND_ID = 1;
    public static final int CAMERA_VIDEO_SOUND_ID = 2;

    /**
     * Becomes true once a decoded frame has a positive width; snapshot and recording stay disabled
     * until then.
     */
    private boolean isFirstImgRev = false;
    /**
     * Set by takePicture and cleared by uiHandler after saving; while set, the render thread
     * copies at most one frame into captureBitmap.
     */
    private boolean isCapturing = false;
    private boolean isRotate = false;//是否旋转180°角度
    private boolean isMirror = false;//是否镜像翻转

    /* 等比缩放 */
    private boolean isEqualScale = true;
    private PlayerControllerGestureLayout gestureLayout;
    private boolean isSurfaceCreated = false;
    private RecordHandler recordHandler;
    private GsensorParserSimple2D gyroParser2D;
    private CmdDataServer gyroServer;
    private boolean isNewGyro = false;
    private boolean isEnableGsensor = true;
    /**
     * Counts appendices that lack the sign byte while the gyro path is active; on the eleventh
     * such frame in a row (above MAX_CHECK_GSENSOR_COUNT) isEnableGsensor turns off for good,
     * while any frame with the sign byte resets it to 0.
     */
    private int checkGsensorCount = 0;
    private final static int MAX_CHECK_GSENSOR_COUNT = 10;
    private boolean isDevTypeChecked = false;
    private boolean isShowPreview = true;//是否展示预览
    private int devType = DevType.NO_GSENSOR;
    private TextView devStayWarn;
    private int dropFramCount = 0;
    private boolean isInbackgroud = false;

    /**
     * Created with no looper argument during field initialisation, so it runs on the thread that
     * constructs the activity, the main thread; the render thread and the device callbacks post to
     * it to touch views.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WIFI_CONNECT_OK) {
                // The screen size becomes the target for setFixedSize, and isConnected, which
                // gates zoom, snapshot and recording, turns on here.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                realVideoSurfaceWidth = displayMetrics.widthPixels;
                realVideoSurfaceHeight = displayMetrics.heightPixels;
                isConnected = true;
            } else if (msg.what == MSG_CUPTURE_BITMAP) {
                // Snapshots are named by epoch milliseconds, so two taps in the same millisecond
                // would share a name.
                String imgFilePath = ALBUM_PATH + File.separator + System.currentTimeMillis() + ".jpg";
                if (FileUtils.saveBitmapToFile(captureBitmap, 0, imgFilePath)) {
                    Uri uri = Uri.fromFile(new File(imgFilePath));
                    // The media-scanner broadcast makes the saved JPEG show up in gallery apps.
                    Intent notifyIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(notifyIntent);
                    VToast.makeShort(getString(R.string.btn_capture_save));
                }
                // Cleared whether or not saving succeeded, so the next tap can capture a new
                // frame.
                isCapturing = false;
                captureBitmap = null;
            } else if (msg.what == MSG_UPDATE_DEV_TYPE) {
                // For these two device types, isNewGyro stops the render thread from reading
                // angles out of the frame appendix and makes socketStopped close the screen.
                final int devType = PreviewFullActivity.this.devType;
                if (devType == DevType.EARMIRROR || devType == DevType.TEETH_CLEAN_MIRROR) {
                    isNewGyro = true;
                    devStayWarn.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_preview);
        setStatusBarColor(Color.TRANSPARENT, false);
        initView();
        // Album path is external storage, then DCIM, then the app's album name; the static field
        // is also read by the capture and record code.
        ALBUM_PATH = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/" + MyApplication.getApplication().appInfo.albumName;
        final File albumDir = new File(ALBUM_PATH);
        if (!albumDir.exists()) {
            if (!albumDir.mkdirs()) {
                VLog.e(TAG, "Create directory failed!");
            }
        }
        // An empty address or one outside the 192.x range falls back to CAMERA_DFT_IP before the
        // SDK and the server start.
        if (StringUtils.isEmpty(ipAddr) || !ipAddr.startsWith("192.")) {
            ipAddr = CAMERA_DFT_IP;
        }
        // SoundPool.Builder needs API 21; older devices use the deprecated constructor with the
        // music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入音频数量
            builder.setMaxStreams(11);
            soundpool = builder.build();
        } else {//第一个参数是可以支持的声音数量，第二个是声音类型，第三个是声音的品质
            soundpool = new SoundPool(10,
                    AudioManager.STREAM_MUSIC, 0);
        }
        // SoundPool.load returns a sample ID that play() later takes; the mapping lets takePicture
        // and toggleVideoRecord look sounds up by constant.
        soundID.put(CAMERA_IMAGE_SOUND_ID, soundpool.load(PreviewFullActivity.this, R.raw.snapshot, 1));
        soundID.put(CAMERA_VIDEO_SOUND_ID, soundpool.load(PreviewFullActivity.this, R.raw.video, 1));
        recordHandler = new RecordHandler();
        recordHandler.setOnRecListener(new RecordHandler.OnRecListener() {
            @Override
            public void onStart(String recFile) {
            }

            @Override
            public void onStopped(String recFile) {
                // Once recording stops, the finished MP4 is scanned so that it appears in gallery
                // apps.
                SystemUtils.scanFileByPath(PreviewFullActivity.this, recFile);
            }
        });
        // The render thread starts before any frame arrives and idles on its sleep checks until
        // data, the surface and the sequence allow drawing.
        renderThread = new RefreshFrameThread("my_render_refresh");
        renderThread.start();
        gyroParser2D = new GsensorParserSimple2D();
        gyroServer = new CmdDataServer();
        // The command server delivers device-type data to gyroListener, which decides devType and,
        // for G-sensor devices, sends the heartbeat command.
        gyroServer.start(ipAddr, gyroListener);
        // The SoC variant comes from the intent extra soc_type, defaulting to SOC_BOLIU.
        socSdk = ISocSdk.getSocSdk(getIntent().getExtras().getInt("soc_type", ISocSdk.SOC_BOLIU));
        // The listener is attached before start so the first frames reach showJpeg.
        socSdk.setJpegListener(mListener);
        socSdk.start(ipAddr);
    }

    private BlSdk.JpegListener mListener = new BlSdk.JpegListener() {
        @Override
        public void showJpeg(byte[] jpegData, long frameSeq, byte quality, byte[] appendix) {
            if (MyApplication.isJniDebug) {
                Log.v(TAG, "showJpeg:" + frameSeq);
            }
            // The early frames are discarded before any other check.
            if (dropFramCount < MAX_DROP_COUNT) {//丢掉前几针数据
                dropFramCount++;
                return;
            }
            // Frames that arrive while stopping, while in the background or without a surface are
            // dropped rather than stored.
            if (!shouldStop && !isInbackgroud && isSurfaceCreated) {
                // In circle mode on G-sensor devices, frames queue in the parser so that each can
                // be drawn with a matching averaged angle; otherwise only the newest frame is
                // kept, overwriting any not yet drawn.
                if (DevType.isGSensor(devType) && !isFullScreenMode) {
                    gyroParser2D.newImgData(jpegData);
                } else {
                    data = jpegData;
                    seq = frameSeq;
                    PreviewFullActivity.this.quality = quality;
                    if (appendix != null) {
                        PreviewFullActivity.this.appendix = appendix;
                    }
                }
            }
        }

        @Override
        public void onGsensor(byte[] data, int len) {
            onGSensorData(data, len);
        }
    };

    /**
     * Packets shorter than 5 bytes are ignored; isSex devices always forward angle data, and other
     * G-sensor devices forward it only in circle mode, where the parser's queued images use it.
     */
    private void onGSensorData(byte[] gsensorData, int length) {
        if (length < 5) {
            return;
        }
        if (DevType.isSex(devType)) {
            gyroParser2D.onAngleData(gsensorData, length, 0);
        } else if (DevType.isGSensor(devType) && !isFullScreenMode) {
            gyroParser2D.onAngleData(gsensorData, length, 0);
        }
    }

    /**
     * Finds the views, registers the activity as click listener and surface callback, hides the
     * warning and the recording timer, and sizes the preview circle.
     */
    private void initView() {
        backBtn = findViewById(R.id.btn_cancel);
        gestureLayout = findViewById(R.id.surface_parent_layout);
        headLayout = findViewById(R.id.head_layout);
        devStayWarn = findViewById(R.id.dev_stay_warn);
        devStayWarn.setVisibility(View.INVISIBLE);
        previewSurface = findViewById(R.id.ly_preivew);
        surfaceHolder = previewSurface.getHolder();
        surfaceHolder.addCallback(this);
        imgZoomLayout = findViewById(R.id.img_zoom_layout);
        imgRotateBtn = findViewById(R.id.img_rotate);
        imgMirrorBtn = findViewById(R.id.img_mirror);
        imgZoomBtn = findViewById(R.id.img_zoom);
        imgShapshotBtn = findViewById(R.id.img_snapshot);
        imgRecBtn = findViewById(R.id.img_record);
        recTimeLayout = findViewById(R.id.ly_record);
        recTimeLayout.setVisibility(View.INVISIBLE);
        recodeTimeTxt = findViewById(R.id.txt_record_time);
        backBtn.setOnClickListener(this);
        imgRotateBtn.setOnClickListener(this);
        imgMirrorBtn.setOnClickListener(this);
        imgZoomBtn.setOnClickListener(this);
        imgShapshotBtn.setOnClickListener(this);
        imgRecBtn.setOnClickListener(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        cycleDimeter = (int) (0.95 * displayMetrics.widthPixels);
        previewSurface.setCycleSize(cycleDimeter);
    }

    @Override
    public void onBackPressed() {
        // shouldStop ends the render loop and makes showJpeg ignore further frames.
        shouldStop = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            onBackPressed();
        } else if (v == imgZoomBtn) {
            // The mode toggle does nothing until MSG_WIFI_CONNECT_OK has supplied the screen size.
            if (!isConnected) {
                return;
            }
            // Entering circle mode enables the circle mask, clears the parser's data from the last
            // mode so old angles do not rotate new frames, and turns off gesture scaling; leaving
            // it restores full size and gestures.
            if (isFullScreenMode) {
                previewSurface.setEnableCycle(true);
                surfaceHolder.setFixedSize(realVideoSurfaceWidth, realVideoSurfaceHeight - 1);
                imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_02);
                gyroParser2D.clearLastModeData();//切换时，清理上次gsensor2D的参数
                isFullScreenMode = false;
                gestureLayout.isSupportVideoScale = false;
            } else {
                previewSurface.setEnableCycle(false);
                surfaceHolder.setFixedSize(realVideoSurfaceWidth, realVideoSurfaceHeight);
                imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_01);
                isFullScreenMode = true;
                gestureLayout.isSupportVideoScale = true;
            }
        } else if (v == imgShapshotBtn) {
            // takePicture and toggleVideoRecord run from the XXPermissions callback after the
            // storage permission request.
            XXPermissions.with(PreviewFullActivity.this)
                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .request((permissions, all) -> takePicture());
        } else if (v == imgRecBtn) {
            XXPermissions.with(PreviewFullActivity.this)
                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .request((permissions, all) -> toggleVideoRecord());
        } else if (v == imgRotateBtn) {
            isRotate = !isRotate;
        } else if (v == imgMirrorBtn) {
            isMirror = !isMirror;
        }
    }

    /**
     * Only marks a capture and plays the shutter sound; the render thread copies the next frame
     * and uiHandler saves it, and taps while a capture is pending are ignored.
     */
    public void takePicture() {
        if (isConnected) {
            if (isFirstImgRev && !isCapturing && isShowPreview) {
                isCapturing = true;
                soundpool.play(soundID.get(CAMERA_IMAGE_SOUND_ID), 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * The same button starts and stops recording and plays the video sound both times; a new
     * recording uses the frame size learned from the first decoded bitmap and passes 10 * 1000 *
     * 1000 = 10,000,000 as the fourth EncoderConfig argument.
     */
    public void toggleVideoRecord() {
        if (isConnected) {
            if (isFirstImgRev && isShowPreview) {
                soundpool.play(soundID.get(CAMERA_VIDEO_SOUND_ID), 1, 1, 0, 0, 1);
                if (recordHandler.isRecording()) {
                    imgRecBtn.setImageDrawable(getDrawable(R.drawable.camera_ic_video));
                    recordHandler.stopRecording();
                    uiHandler.removeCallbacks(recTimeRunable);
                    recTimeLayout.setVisibility(View.INVISIBLE);
                    recSecCounts = 0;
                    curRecFile = null;
                    VToast.makeShort(getString(R.string.btn_rec_save));
                } else {
                    imgRecBtn.setImageDrawable(getDrawable(R.drawable.camera_ic_video2));
                    String filename = ALBUM_PATH + File.separator + System.currentTimeMillis() + ".mp4";
                    final RecordHandler.EncoderConfig config = new RecordHandler.EncoderConfig(this.getApplicationContext(), filename, realVideoWidth, realVideoHeight, 10 * 1000 * 1000, null);
                    recordHandler.startRecording(config);
                    curRecFile = new File(filename);
                    recTimeLayout.setVisibility(View.VISIBLE);
                    recodeTimeTxt.setText("00:00:00");
                    // The timer first fires one second after start and reposts itself each second
                    // until the stop branch removes it.
                    uiHandler.postDelayed(recTimeRunable, 1000);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        shouldStop = false;
        isInbackgroud = false;
        super.onResume();
        DisplayUtils.keepScreenOn(this);
        // The first resume switches to circle mode, so the screen opens in the circle even though
        // isFullScreenMode starts as true.
        if (isFirstShow) {// 第一次显示
            isFirstShow = false;
            uiHandler.sendEmptyMessage(MSG_WIFI_CONNECT_OK);
            previewSurface.setEnableCycle(true);
            surfaceHolder.setFixedSize(realVideoSurfaceWidth, realVideoSurfaceHeight - 1);
            imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_02);
            isFullScreenMode = false;
            gestureLayout.isSupportVideoScale = false;
        }
    }

    Runnable recTimeRunable = new Runnable() {
        @Override
        public void run() {
            // Worked example: 3725 seconds gives hour 3725 / 3600 = 1, minute 125 / 60 = 2 and sec
            // 3725 % 60 = 5, shown as "01:02:05".
            recSecCounts++;
            int hour = (int) (recSecCounts / 3600);
            int minute = (int) ((recSecCounts % 3600) / 60);
            int sec = (int) (recSecCounts % 60);
            recodeTimeTxt.setText(String.format("%02d:%02d:%02d", hour, minute, sec));
            uiHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Calling onBackPressed means leaving the screen ends the preview instead of pausing it.
        isInbackgroud = true;
        onBackPressed();
    }

    /**
     * 停止录像
     */
    private void finishRecording() {
        // Does the same as the stop branch of toggleVideoRecord but without the sound or toast;
        // called from onDestroy and when a device command hides the preview.
        if (recordHandler.isRecording()) {
            imgRecBtn.setImageDrawable(getDrawable(R.drawable.camera_ic_video));
            recordHandler.stopRecording();
            uiHandler.removeCallbacks(recTimeRunable);
            recTimeLayout.setVisibility(View.INVISIBLE);
            recSecCounts = 0;
            curRecFile = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Recording is finished before the SDK and the server stop, and the render thread is
        // interrupted and dropped last, after shouldStop has ended its loop condition.
        super.onDestroy();
        shouldStop = true;
        usedSeq = 0;
        finishRecording();
        socSdk.stop();
        gyroServer.stop();
        soundpool.release();
        if (renderThread != null) {
            renderThread.interrupt();
            renderThread = null;
        }
    }

    /**
     * Builds a MediaStore video row for a file, using timeTaken for the taken, modified and added
     * columns and the file's current length for SIZE.
     */
    public static ContentValues getVideoContentValues(Context context, File videoFile, long timeTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, timeTaken);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timeTaken);
        values.put(MediaStore.Video.Media.DATE_ADDED, timeTaken);
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, videoFile.length());
        return values;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        VLog.v(TAG, "surfaceChanged,width:" + width + ",heigh:" + height);
        // The render thread reads these on every pass to centre the bitmap and to compute
        // full-screen scaling.
        curSurfaceWidth = width;
        curSurfaceHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // isSurfaceCreated gates both the JPEG listener and the render thread, so no frame is
        // stored or drawn between surfaceDestroyed and surfaceCreated.
        isSurfaceCreated = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        isSurfaceCreated = false;
    }

    /**
     * Reads a tilt angle from the hex string of a frame appendix: the string is cut into
     * two-character pairs, pair 0 and pair 6 give the x and y signs, and the second character of
     * pairs 1 to 4 and of pairs 7 onward give the x and y decimal digits. For example, x digits
     * "0010" with a negative x sign and y digits "0010" give atan2(-10, 10) = -45 degrees. Empty
     * or non-decimal digits make parseInt throw, and the previous lastAngle is returned.
     */
    public float getAngle(String appdix) {
        String[] hexPairs = new String[appdix.length() / 2];
        StringBuilder xDigits = new StringBuilder();
        StringBuilder yDigits = new StringBuilder();
        int xSign = 1, ySign = 1;
        for (int i = 0; i < appdix.length() / 2; i++) {
            // The last pair takes whatever is left of the string, so an odd trailing character is
            // not lost.
            if ((i + 1) * 2 >= appdix.length()) {
                hexPairs[i] = appdix.substring(i * 2);
            } else {
                hexPairs[i] = appdix.substring(i * 2, (i + 1) * 2);
            }
        }
        for (int i = 0; i < hexPairs.length; i++) {
            if (i == 0) {
                if (hexPairs[i].equalsIgnoreCase("2D")) {
                    xSign = -1;
                }
            } else if (i == 6) {
                if (hexPairs[i].equalsIgnoreCase("2D")) {
                    ySign = -1;
                }
            }
            if (i > 0 && i < 5) {
                xDigits.append(hexPairs[i].charAt(1));
            } else if (i > 6 && i < hexPairs.length) {
                yDigits.append(hexPairs[i].charAt(1));
            }
        }
        double a = 0;
        try {
            // x is passed as atan2's first argument, so 0 degrees means pure y and the angle grows
            // toward x.
            a = Math.atan2(xSign * Integer.parseInt(xDigits.toString()), ySign * Integer.parseInt(yDigits.toString()));
            return (float) (a * 180.0d / Math.PI);
        } catch (Exception e) {
        }
        return lastAngle;

    }

    /**
     * Loops until shouldStop, decoding the newest frame, drawing it with the current mode's
     * transform, and then either giving the bitmap to the recorder or recycling it; any exception
     * in a pass is logged and the loop continues.
     */
    private class RefreshFrameThread extends Thread {
        public RefreshFrameThread(String thrName) {
            super(thrName);
        }

        @Override
        public void run() {
            Bitmap bmp = null;
            // Polling interval in milliseconds used whenever there is nothing new to draw.
            long sleepTimes = 20;
            long lastFrameTime = System.currentTimeMillis();
            while (!shouldStop) {
                // While a device command hides the preview, the thread only checks again every 200
                // ms.
                if (!isShowPreview) {
                    VThreadUtil.sleep(200);
                    continue;
                }
                try {
                    if (DevType.isGSensor(devType) && !isFullScreenMode) {
                        if (isInbackgroud || !isSurfaceCreated) {
                            VThreadUtil.sleep(2 * sleepTimes);
                            continue;
                        }
                        // Paces queued frames at 40 ms, at most 25 per second: if the last frame
                        // was drawn 12 ms ago, remainingMs is 28 and the thread sleeps about that
                        // long, looping until 5 ms or less is left.
                        long frameIntervalMs = 40;
                        long remainingMs = frameIntervalMs - (System.currentTimeMillis() - lastFrameTime);
                        while (remainingMs > 5) {
                            VThreadUtil.sleep(remainingMs);
                            remainingMs = frameIntervalMs - (System.currentTimeMillis() - lastFrameTime);
                        }

                        // the sensor angle averaged over the queued images turns this one
                        float gAngle = gyroParser2D.getAngleData();
                        byte[] innerData = gyroParser2D.showImgData();
                        if (innerData == null) {
                            Log.e(TAG, "innerData = null");
                            VThreadUtil.sleep(sleepTimes);
                            continue;
                        }
                        // lastFrameTime moves only after a frame was actually taken, so an empty
                        // queue does not push the next frame back.
                        lastFrameTime = System.currentTimeMillis();
                        lastAngle = gAngle;
                        bmp = BitmapFactory.decodeByteArray(innerData, 0, innerData.length);
                    } else {
                        //因为某种原因，seq重新从0开始，而此时usedSeq可能不是0，就会导致不出流，需要重置一下
                        if (usedSeq - seq > 200) {//连续200帧大于seq，可能存在seq已经重置了，
                            usedSeq = 0;
                        }
                        // A frame is drawn only if its sequence is newer than the last one drawn
                        // and there are bytes to decode.
                        if (isInbackgroud || !isSurfaceCreated || seq <= usedSeq || data == null || data.length == 0) {
                            VThreadUtil.sleep(sleepTimes);
                            continue;
                        }
                        usedSeq = seq;
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    if (isCapturing && captureBitmap == null) {
                        // The capture gets its own copy because bmp is recycled or handed to the
                        // recorder at the end of this pass. The UI thread clears it once saved:
                        // one tap copies one frame.
                        captureBitmap = bmp.copy(Bitmap.Config.ARGB_8888, false);
                        uiHandler.sendEmptyMessage(MSG_CUPTURE_BITMAP);
                    }
                    // The first decoded frame fixes the video size later used for recording.
                    if (!isFirstImgRev && bmp != null && bmp.getWidth() > 0) {
                        isFirstImgRev = true;
                        realVideoWidth = bmp.getWidth();
                        realVideoHeight = bmp.getHeight();
                    }

                    // One Matrix is reused and reset each pass instead of being allocated per
                    // frame.
                    if (matrix == null) {
                        matrix = new Matrix();
                    } else {
                        matrix.reset();
                    }
                    int width = curSurfaceWidth, height = curSurfaceHeight;
                    // Centres the bitmap on the surface with integer division: a 1080x2340 surface
                    // and a 640x360 frame give tx = 540 - 320 = 220 and ty = 1170 - 180 = 990.
                    float tx = width / 2 - bmp.getWidth() / 2;
                    float ty = height / 2 - bmp.getHeight() / 2;
                    if (surfaceHolder != null) {
                        if (isFullScreenMode) {
                            Canvas canvas;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                canvas = surfaceHolder.lockHardwareCanvas();
                            } else {
                                canvas = surfaceHolder.lockCanvas();
                            }
                            if (canvas != null) {
                                matrix.postTranslate(tx, ty);
                                // Full screen turns the frame 90 degrees about the surface centre,
                                // or 270 when isRotate is set, so a landscape frame fills a
                                // portrait surface.
                                matrix.postRotate(getImgRotate(90), width / 2, height / 2);
                                // After the quarter turn the bitmap's height lies along the
                                // surface width, hence the swapped sides; taking the larger factor
                                // fills the surface and crops the rest, e.g. max(1080 / 360, 2340
                                // / 640) = max(3.0, 3.66) = 3.66.
                                float scaleWidthFactor = width * 1.0f / bmp.getHeight();
                                float scaleHeightFactor = height * 1.0f / bmp.getWidth();
                                float currentScaleFactor = Math.max(scaleWidthFactor, scaleHeightFactor);
                                matrix.postScale(currentScaleFactor, currentScaleFactor, width / 2, height / 2);
                                if (isMirror) {
                                    // Mirroring comes after scaling and flips horizontally about
                                    // the centre, so the image stays centred.
                                    matrix.postScale(-1, 1, width / 2, height / 2);
                                }
                                canvas.drawBitmap(bmp, matrix, null);
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        } else {
                            Canvas canvas;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                canvas = surfaceHolder.lockHardwareCanvas();
                            } else {
                                canvas = surfaceHolder.lockCanvas();
                            }
                            if (canvas != null) {
                                zoomFactor = ZOOMFACTOR_MAX;
                                //处理陀螺仪数据
                                if (!isNewGyro && isEnableGsensor) {
                                    if (appendix != null && appendix.length > 3) {
                                        if (appendix[0] == 0x2b || appendix[0] == 0x2d) {
                                            final String appendixHex = CommonUtil.bytesToHexFun2(appendix);
                                            if (MyApplication.isJniDebug) {
                                                Log.d(TAG, "2. appendix str = " + appendixHex + ",lastAngle:" + lastAngle);
                                            }
                                            checkGsensorCount = 0;
                                            float angle = getAngle(appendixHex);
                                            // Changes of 0.5 degrees or less are ignored so the
                                            // picture does not jitter.
                                            if (Math.abs(angle - lastAngle) > 0.5) {
                                                lastAngle = angle;
                                            }
                                        } else {
                                            checkGsensorCount++;
                                            if (checkGsensorCount > MAX_CHECK_GSENSOR_COUNT) {
                                                isEnableGsensor = false;
                                                VLog.i(TAG, "not support gsensor");
                                            }
                                        }
                                    }
                                }
                                matrix.postTranslate(tx, ty);
                                // Circle mode adds the device tilt to the base quarter turn, and
                                // isRotate again adds 180 degrees.
                                matrix.postRotate(getImgRotate(lastAngle + 90), width / 2, height / 2);
                                // Scales the shorter side to the circle diameter: 1026 * 1.0 / 360
                                // is about 2.85 for a 640x360 frame.
                                float cycleScaleFactor = cycleDimeter * zoomFactor / Math.min(bmp.getHeight(), bmp.getWidth());
                                matrix.postScale(cycleScaleFactor, cycleScaleFactor, width / 2, height / 2);
                                if (isMirror) {
                                    matrix.postScale(-1, 1, width / 2, height / 2);
                                }
                                canvas.drawBitmap(bmp, matrix, null);
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }

                    // Ownership of bmp ends here: the recorder receives it while recording,
                    // otherwise it is recycled and must not be used later.
                    if (recordHandler.isRecording()) {
                        recordHandler.frameAvailable(bmp);
                    } else {
                        bmp.recycle();
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
            }
            VLog.v(TAG, "refresh frame thread exit...");
        }
    }

    /**
     * Adds a half turn when the rotate button is on, otherwise returns the angle unchanged.
     */
    private float getImgRotate(float angle) {
        return isRotate ? (angle + 180.0f) : angle;
    }

    /**
     * Records the first non-negative device type: isDevTypeChecked stops gyroListener from calling
     * this again. isSex devices get a command listener where 144 shows the preview and 145 hides
     * it and finishes recording on the UI thread. The final message lets uiHandler switch to the
     * new gyro path for the two mirror types.
     */
    public void checkDevType(int devType) {
        if (devType < 0) {
            return;
        }
        isDevTypeChecked = true;
        this.devType = devType;
        VLog.w(TAG, "dev type:" + devType);
        switch (devType) {
            case DevType.SEX:
                gyroParser2D.setDeviceMsgListener(new GsensorParser2D.DeviceMsgListener() {
                    @Override
                    public void onCmd(int cmd) {
                        if (cmd == 144) {
                            isShowPreview = true;
                        } else if (cmd == 145) {
                            isShowPreview = false;
                            uiHandler.post(() -> finishRecording());
                        }
                    }
                });
                break;
            case DevType.NO_GSENSOR:
                zoomFactor = ZOOMFACTOR_MAX;
                break;
        }
        uiHandler.sendEmptyMessage(MSG_UPDATE_DEV_TYPE);
    }

    private final CmdDataServer.CmdSocketListener gyroListener = new CmdDataServer.CmdSocketListener() {
        @Override
        public void onDeviceTypeData(byte[] data, int len) {
            gyroParser2D.onDeviceTypeData(data, len);
            // Device type is decided once; G-sensor devices then get the parser's heartbeat
            // command on the same server.
            if (!isDevTypeChecked) {
                checkDevType(gyroParser2D.getDevType());
                if (DevType.isGSensor(devType)) {
                    gyroParser2D.sendHBCmd(gyroServer);
                }
            }
        }

        @Override
        public void socketStopped(int reason) {
            VLog.i(TAG, "the socketStopped:" + reason);
            // When the command socket stops, only devices on the new gyro path close the screen;
            // others keep showing frames from the SDK.
            if (isNewGyro) {
                finish();
            }
        }
    };
}
