/*
 * Shows a live preview from a network camera device and lets the user take snapshots, record video
 * and, for one device type, send gesture commands. BlSdk delivers JPEG frames and sensor bytes on
 * its own thread. Frames go into shared fields, or into gyroParser2D's buffer in windowed mode.
 * RefreshFrameThread decodes the newest frame, draws it either stretched full screen or centred,
 * scaled and rotated inside a circle, and then hands it to RecordHandler or recycles it.
 * CmdDataServer reports the device type, which checkDevType stores and uiHandler turns into layout
 * changes. Flags such as shouldStop, isInbackgroud, isSurfaceCreated, isFullScreenMode and
 * isShowPreview gate both background threads, and background threads route UI work through
 * uiHandler messages.
 */
package com.fenterix.beauty.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalterex.libs.comnutils.ui.VToast;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.comnutils.utils.VThreadUtil;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.R;
import com.fenterix.beauty.handler.RecordHandler;
import com.fenterix.beauty.lib.DevType;
import com.fenterix.beauty.lib.gyro.GsensorParser2D;
import com.fenterix.beauty.lib.gyro.GsensorParserSimple2D;
import com.fenterix.beauty.lib.jpeg.BlSdk;
import com.fenterix.beauty.lib.tcp.CmdDataServer;
import com.fenterix.beauty.ui.activity.base.BaseActivity;
import com.fenterix.beauty.ui.widget.MySurfaceView;
import com.dalterex.libs.comnutils.utils.CommonUtil;
import com.fenterix.beauty.utils.DisplayUtils;
import com.dalterex.libs.comnutils.utils.FileUtils;
import com.dalterex.libs.comnutils.utils.StringUtils;
import com.fenterix.beauty.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreviewActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback{
    private TextView devStayWarn;
    private ImageView backBtn;
    private MySurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    private ImageView imgZoomBtn;
    private ImageView imgShapshotBtn;
    private ImageView imgRecBtn;
    private LinearLayout recTimeLayout;
    private ViewGroup headLayout;
    private TextView recodeTimeTxt;
    private View sexActionParentView;
    private GridView sexActionGridView;
    private View imgZoomLayout;
    private String[] sexActionName;
    private int[] sexActionIcon;
    /**
     * Message codes handled by uiHandler; background threads send these so that view changes run
     * on the main thread.
     */
    private final int MSG_WIFI_CONNECT_OK = 1;
    private final int MSG_VIDEO_SIZE_UPDATE = 2;
    private final int MSG_CUPTURE_BITMAP = 3;
    private final int MSG_UPDATE_DEV_TYPE = 4;

    /**
     * Size of the preview view on screen: full screen width, with the height taken from the video
     * aspect ratio; set by uiHandler and reused by the zoom toggle.
     */
    private int realVideoSurfaceHeight = 0;
    private int realVideoSurfaceWidth = 0;
    /**
     * Size reported by surfaceChanged; the render thread draws into exactly this area.
     */
    private int curSurfaceWidth = 0;
    private int curSurfaceHeight = 0;
    /**
     * Assumed video size until the first decoded frame replaces it; the first layout pass and the
     * recorder size use these values.
     */
    private int realVideoHeight = 480, realVideoWidth = 640;
    private float zoomFactor = 1;
    private int curSexPosition = -1; // 当前选中的性感模式...
    private int cycleDimeter; // 缩放模式的圆的直径...
    /**
     * Time of the last gesture tap, used for the 500 ms debounce in the grid click handler.
     */
    private long lastSexOptTime = 0;
    /**
     * isFullScreenMode starts true, so the stretched draw path is used until the user switches;
     * isConnected gates the buttons; isFirstShow makes MSG_WIFI_CONNECT_OK go out once.
     */
    private boolean isFullScreenMode = true, isConnected = false, isFirstShow = true;
    private GsensorParserSimple2D gyroParser2D;
    private CmdDataServer gyroServer;
    private BlSdk blSdk;
    /**
     * Latest frame and its metadata, written by the BlSdk listener; the render thread compares seq
     * with usedSeq to skip frames it has already drawn.
     */
    private long seq;
    private byte quality;
    private byte[] data, appendix;
    private String ipAddr;
    /**
     * Ends the render loop when set, and stops incoming frames from being stored.
     */
    private boolean shouldStop = false;
    private RefreshFrameThread renderThread;
    /**
     * Rotation in degrees applied in windowed mode; written by the render thread or the test
     * accelerometer listener and read by the render thread, hence volatile.
     */
    private volatile float lastAngle = 0;
    private SensorManager sm;
    private boolean isEnableCamreaTest = false;
    private Camera camera;
    public static final int CAMERA_IMAGE_SOUND_ID = 1;
    public static final int CAMERA_VIDEO_SOUND_ID = 2;
    public static final String CAMERA_DFT_IP = System.getProperty("camera.ip", "192.168.169.1");
    private boolean isCamreaPreviewing = false; // 是否是自带的相机在预览...
    private long recSecCounts = 0;
    public static String ALBUM_PATH;
    private SoundPool soundpool; // 拍照和录像所用的声音池...
    private HashMap<Integer, Integer> soundID = new HashMap<>();
    private Matrix matrix;
    /**
     * isFirstImgRev turns true once the first frame has set the real video size, and snapshot and
     * recording wait for it. isCapturing is held from the snapshot tap until the UI thread has
     * saved the copied frame. isNewGyro marks ear and teeth mirror devices, which skip the
     * appendix angle and close the screen when the command socket stops.
     */
    private boolean isFirstImgRev = false, isCapturing = false, isEqualScale = true, isSurfaceCreated = false, isNewGyro = false;
    private File curRecFile;
    private Bitmap captureBitmap;
    /**
     * While isShowPreview is false the render loop only polls; SEX devices toggle it by command.
     */
    private boolean isDevTypeChecked = false, isShowPreview = true;
    /**
     * Stays NO_GSENSOR until checkDevType receives a non-negative type from the command socket.
     */
    private int devType = DevType.NO_GSENSOR;
    private RecordHandler recordHandler;
    /**
     * dropFramCount only ever grows in this class, so only the first MAX_DROP_COUNT frames after
     * creation are discarded.
     */
    private static final int MAX_DROP_COUNT = 1;
    private int dropFramCount = 0;
    private static final float ZOOMFACTOR_MAX = 1;
    /**
     * Set in onStop and cleared in onResume; while it is set, incoming frames are ignored and the
     * render thread idles.
     */
    private boolean isInbackgroud = false;

    /**
     * Builds the screen, prepares the album folder and the sounds, then starts the render thread
     * before the command and frame connections, so it is already polling when the first data
     * arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        setStatusBarColor(Color.TRANSPARENT, true);
        initView();

        // Photos and videos go to DCIM/<albumName> on external storage; a failed mkdirs is only
        // logged, so later saves into that folder can fail.
        ALBUM_PATH = Environment.getExternalStorageDirectory().toString() + "/DCIM/" + MyApplication.getApplication().appInfo.albumName;
        File albumPath = new File(ALBUM_PATH);
        if(!albumPath.exists() && !albumPath.mkdirs()) VLog.e(TAG, "Create directory failed!");

        // An address that is empty or does not start with "192." is replaced by CAMERA_DFT_IP,
        // which a camera.ip system property can override.
        if(StringUtils.isEmpty(ipAddr) || !ipAddr.startsWith("192.")) ipAddr = CAMERA_DFT_IP;

        // API 21 and newer use the builder with 11 streams; older versions use the constructor
        // with 10 music streams.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) soundpool = new SoundPool.Builder().setMaxStreams(11).build();
        else soundpool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        // soundID maps the two public sound constants to the IDs returned by load, which the play
        // calls in onClick look up.
        soundID.put(CAMERA_IMAGE_SOUND_ID, soundpool.load(this, R.raw.snapshot, 1));
        soundID.put(CAMERA_VIDEO_SOUND_ID, soundpool.load(this, R.raw.video, 1));
        recordHandler = new RecordHandler();
        // Once recording stops, the finished file is passed to SystemUtils.scanFileByPath so the
        // gallery can index it.
        recordHandler.setOnRecListener(new RecordHandler.OnRecListener() {
            @Override
            public void onStart(String targetPath) {

            }
            @Override
            public void onStopped(String targetPath) {
                SystemUtils.scanFileByPath(PreviewActivity.this, targetPath);
            }
        });
        renderThread = new RefreshFrameThread("my_render_refresh");
        renderThread.start();
        gyroParser2D = new GsensorParserSimple2D();
        gyroServer = new CmdDataServer();
        // Device type data from the command channel arrives through gyroListener.
        gyroServer.start(ipAddr, gyroListener);
        blSdk = BlSdk.getInstance();
        // mListener receives every JPEG frame and every sensor packet from the shared BlSdk
        // instance.
        blSdk.setJpegListener(mListener);
        blSdk.start(ipAddr);

        // Phone camera test mode: opens the built-in camera and feeds accelerometer readings to
        // gyroParser2D as the rotation angle while that camera previews.
        if(isEnableCamreaTest) {
            camera = Camera.open();
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            sm.registerListener(new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType()) return;
                    if (isCamreaPreviewing) {
                        float[] values = event.values;
                        float x = values[0];
                        float y = values[1];
                        float z = values[2];
                        lastAngle = gyroParser2D.onPhoneGData(x, y, z);
                        Log.e(TAG, "LS:" + lastAngle);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            }, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Binds the views and sets up the gesture grid; the last setCycleSize call replaces the 20 dp
     * value set earlier with cycleDimeter.
     */
    private void initView() {
        backBtn = findViewById(R.id.btn_cancel);
        headLayout = findViewById(R.id.head_layout);
        devStayWarn = findViewById(R.id.dev_stay_warn);
        previewSurface = findViewById(R.id.ly_preivew);
        previewSurface.setCycleSize(CommonUtil.dip2px(this, 20));
        surfaceHolder = previewSurface.getHolder();
        surfaceHolder.addCallback(this);
        imgZoomLayout = findViewById(R.id.img_zoom_layout);
        imgZoomBtn = findViewById(R.id.img_zoom);
        imgShapshotBtn = findViewById(R.id.img_snapshot);
        imgRecBtn = findViewById(R.id.img_record);
        recTimeLayout = findViewById(R.id.ly_record);
        recTimeLayout.setVisibility(View.INVISIBLE);
        recodeTimeTxt = findViewById(R.id.txt_record_time);
        sexActionParentView = findViewById(R.id.ly_sex_action_parent);
        sexActionGridView = findViewById(R.id.ly_sex_action_grid);
        // Eight gesture icons; fillSexActionData pairs each with the string at the same index of
        // R.array.sex_action, so that array needs at least eight entries.
        sexActionIcon = new int[]{R.drawable.gesture_btn_nian, R.drawable.gesture_btn_mo, R.drawable.gesture_btn_an,
                R.drawable.gesture_btn_rou, R.drawable.gesture_btn_tao, R.drawable.gesture_btn_tiao, R.drawable.gesture_btn_fu, R.drawable.gesture_btn_nao};
        sexActionName = getResources().getStringArray(R.array.sex_action);
        SimpleAdapter saImageItems = new SimpleAdapter(this,
                fillSexActionData(),
                R.layout.preview_action_item,
                new String[] {"image", "text"},
                new int[] { R.id.sex_axtion_image, R.id.sex_axtion_text});
        sexActionGridView.setAdapter(saImageItems);
        sexActionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap within 500 ms of the previous tap is dropped, and a dropped tap also
                // restarts the window, so a fast burst of taps sends only the first.
                if (System.currentTimeMillis() - lastSexOptTime < 500) {
                    lastSexOptTime = System.currentTimeMillis();
                    return;
                }
                lastSexOptTime = System.currentTimeMillis();
                // The command is sent for every accepted tap, including a tap on the already
                // selected item, which only deselects it in the UI.
                gyroParser2D.sendSexCmd(gyroServer, position);
                // Every cell is reset first, then the tapped one is highlighted unless it was
                // already selected, in which case curSexPosition returns to -1.
                for(int i = 0, count = parent.getChildCount(); i < count; i++) parent.getChildAt(i).setBackgroundColor(getColor(R.color.white_translate_ff));
                if(curSexPosition != position) {
                    view.setBackgroundColor(getColor(R.color.color_e2e2e2));
                    curSexPosition = position;
                }else curSexPosition = -1;
            }
        });
        sexActionParentView.setVisibility(View.GONE);
        backBtn.setOnClickListener(this);
        imgZoomBtn.setOnClickListener(this);
        imgShapshotBtn.setOnClickListener(this);
        imgRecBtn.setOnClickListener(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The circle diameter is 90% of the screen width, e.g. 1080 - 108 = 972 px; it is also the
        // surface height in windowed mode.
        cycleDimeter = displayMetrics.widthPixels-displayMetrics.widthPixels/10;
        previewSurface.setCycleSize(cycleDimeter);
    }

    /**
     * Resizes the preview view; the cast requires its parent to be a LinearLayout.
     */
    private void updateCenterLayout(int width, int heigth) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) previewSurface.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = heigth;
        previewSurface.setLayoutParams(layoutParams);
    }

    /**
     * Runs on BlSdk's thread. In G-sensor windowed mode frames go into gyroParser2D's buffer for
     * paced display; otherwise only the newest frame is kept, overwriting any frame the render
     * thread has not drawn yet.
     */
    private BlSdk.JpegListener mListener = new BlSdk.JpegListener() {
        @Override
        public void showJpeg(byte[] data, long seq, byte quality, byte[] appendix) {
            if (dropFramCount < MAX_DROP_COUNT) {
                ++dropFramCount;
                return;
            }
            if (!shouldStop && !isInbackgroud && isSurfaceCreated) {
                if(DevType.isGSensor(devType) && !isFullScreenMode) {
                    gyroParser2D.newImgData(data);
                } else {
                    PreviewActivity.this.data = data;
                    PreviewActivity.this.seq = seq;
                    PreviewActivity.this.quality = quality;
                    // A null appendix keeps the previous one, so the last angle data stays in use.
                    if (appendix != null) PreviewActivity.this.appendix = appendix;
                }
            }
        }

        @Override
        public void onGsensor(byte[] data, int len) {
            PreviewActivity.this.onGSensorData(data, len);
        }
    };

    /**
     * Sensor packets shorter than 5 bytes are ignored. The rest reach gyroParser2D for SEX
     * devices, and for G-sensor devices only in windowed mode.
     */
    private void onGSensorData(byte[] data, int size) {
        if(size < 5) return;
        if(DevType.isSex(devType) || (DevType.isGSensor(devType) && !isFullScreenMode)){
            gyroParser2D.onAngleData(data, size, 0);
        }
    }

    /**
     * Called on CmdDataServer's thread.
     */
    private final CmdDataServer.CmdSocketListener gyroListener = new CmdDataServer.CmdSocketListener() {
        @Override
        public void onDeviceTypeData(byte[] buf, int size) {
            gyroParser2D.onDeviceTypeData(buf, size);
            // The type is fixed by the first packet that yields a non-negative value. Later
            // packets are still parsed but no longer change devType. The HB command is sent only
            // at that moment, and only for G-sensor devices.
            if(!isDevTypeChecked) {
                checkDevType(gyroParser2D.getDevType());
                if (DevType.isGSensor(devType)) gyroParser2D.sendHBCmd(gyroServer);
            }
        }

        @Override
        public void socketStopped(int socketCode) {
            VLog.i(TAG, "the socketStopped:" + socketCode);
            // Only ear and teeth mirror devices close the screen when the socket stops.
            if(isNewGyro) finish();
        }
    };

    /**
     * Stores the device type reported by the parser and schedules the matching layout on the UI
     * thread. A negative value leaves isDevTypeChecked false, so the next type packet is tried
     * again.
     */
    public void checkDevType(int devType) {
        if(devType < 0) return;
        isDevTypeChecked = true;
        this.devType = devType;
        VLog.w(TAG, "dev type:" + this.devType);
        switch (devType) {
            case DevType.NO_GSENSOR:
                zoomFactor = ZOOMFACTOR_MAX;
                break;
            case DevType.SEX:
                // SEX devices can pause and resume the preview: command 144 resumes it, and 145
                // pauses it and stops any running recording on the UI thread.
                gyroParser2D.setDeviceMsgListener(new GsensorParser2D.DeviceMsgListener() {
                    @Override
                    public void onCmd(int cmd) {
                        if(cmd == 144) isShowPreview = true;
                        else if(cmd == 145) {
                            isShowPreview = false;
                            uiHandler.post(() -> finishRecording());
                        }
                    }
                });
                break;
        }
        // Layout changes must run on the main thread, while this method runs on the socket thread.
        uiHandler.sendEmptyMessage(MSG_UPDATE_DEV_TYPE);
    }

    /**
     * Decodes and draws frames until shouldStop is set or the phone camera takes over the surface;
     * once the loop ends, the thread does not restart.
     */
    private class RefreshFrameThread extends Thread {
        public RefreshFrameThread(String name) { super(name); }

        @Override
        public void run() {
            // lastFrameTime paces the windowed path, showTimeoutCount counts idle polls in the
            // other path, and rect is the full-screen destination, which keeps the previous
            // frame's size.
            long lastFrameTime = System.currentTimeMillis();
            int showTimeoutCount = 0;
            Rect rect = new Rect(0, 0, 0, 0);
            while(!shouldStop && !isCamreaPreviewing) {
                // While the device has paused the preview, poll every 200 ms without touching
                // frames.
                if(!isShowPreview) {
                    VThreadUtil.sleep(200); continue;
                }
                try {
                    long curTime;
                    byte[] innerData;
                    Bitmap bitmap;
                    if(DevType.isGSensor(devType) && !isFullScreenMode) {
                        if(!isInbackgroud && isSurfaceCreated) {
                            // Windowed G-sensor frames are paced to about one per 40 ms: 12 ms
                            // after the last frame it sleeps about 28 ms, and it stops waiting
                            // once 5 ms or less remain.
                            long sleepTimeMs = 40;
                            curTime = System.currentTimeMillis();
                            while(sleepTimeMs - (curTime - lastFrameTime) > 5) {
                                VThreadUtil.sleep(sleepTimeMs - (curTime - lastFrameTime));
                                curTime = System.currentTimeMillis();
                            }
                            // A null from the parser means no frame is ready yet; retry after 20
                            // ms.
                            innerData = gyroParser2D.showImgData();
                            if(innerData == null) {
                                Log.e(TAG, "innerData = null");
                                VThreadUtil.sleep(20);
                                continue;
                            }
                            lastFrameTime = System.currentTimeMillis();
                            bitmap = BitmapFactory.decodeByteArray(innerData, 0, innerData.length);
                        } else {
                            VThreadUtil.sleep(40);
                            continue;
                        }
                    } else {
                        // Waits in 20 ms steps until a frame newer than usedSeq is stored; after
                        // more than five idle polls in a row, each further poll is logged.
                        if (isInbackgroud || !isSurfaceCreated || seq <= usedSeq || data == null || data.length == 0) {
                            if(++showTimeoutCount > 5) {
                                Log.e(TAG, "innerData = noCount:" + showTimeoutCount);
                            }
                            VThreadUtil.sleep(20);
                            continue;
                        }
                        // seq is marked used before decoding, so each stored frame is decoded at
                        // most once.
                        usedSeq = seq;
                        showTimeoutCount = 0;
                        innerData = data;
                        bitmap = BitmapFactory.decodeByteArray(innerData, 0, innerData.length);
                    }
                    if(isCapturing && captureBitmap == null) {
                        // A copy is needed because the decoded bitmap is recycled or handed to the
                        // recorder at the end of this pass. The UI thread saves the copy later, on
                        // MSG_CUPTURE_BITMAP, and then clears it: one tap copies one frame.
                        captureBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        uiHandler.sendEmptyMessage(MSG_CUPTURE_BITMAP);
                    }
                    // The first decoded frame sets the real video size; uiHandler then resizes the
                    // view to the screen width with that aspect ratio.
                    if (!isFirstImgRev && bitmap != null && bitmap.getWidth() > 0) {
                        isFirstImgRev = true;
                        realVideoWidth = bitmap.getWidth();
                        realVideoHeight = bitmap.getHeight();
                        uiHandler.sendEmptyMessage(MSG_VIDEO_SIZE_UPDATE);
                    }
                    if(surfaceHolder != null) {
                        // Reads the size once, so the whole frame uses one pair of values even if
                        // surfaceChanged updates the fields meanwhile.
                        int surfaceWidth = curSurfaceWidth, surfaceHeight = curSurfaceHeight;
                        if(isFullScreenMode) {
                            Canvas canvas;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                canvas = surfaceHolder.lockHardwareCanvas();
                            else canvas = surfaceHolder.lockCanvas();
                            if (canvas != null) {
                                // rect still holds the previous frame's size. If the canvas is now
                                // taller, as after the zoom button sets a fixed height of
                                // cycleDimeter (810 px becoming 972 px on a 1080 px wide screen),
                                // the frame is drawn again and the UI thread completes the switch
                                // to windowed mode.
                                boolean isReApply = rect.bottom != 0 && rect.bottom < canvas.getHeight();
                                rect.right = surfaceWidth;
                                rect.bottom = surfaceHeight;
                                canvas.drawBitmap(bitmap, null, rect, null);
                                surfaceHolder.unlockCanvasAndPost(canvas);
                                if (isReApply) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        canvas = surfaceHolder.lockHardwareCanvas();
                                    else canvas = surfaceHolder.lockCanvas();
                                    if (canvas != null) {
                                        canvas.drawBitmap(bitmap, null, rect, null);
                                        surfaceHolder.unlockCanvasAndPost(canvas);
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                previewSurface.setEnableCycle(true);
                                                imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_02);
                                                // The window keeps the full width and takes the
                                                // circle diameter as its height; gyroParser2D's
                                                // stored mode data is cleared before
                                                // isFullScreenMode turns false.
                                                updateCenterLayout(realVideoSurfaceWidth, cycleDimeter);
                                                gyroParser2D.clearLastModeData();
                                                isFullScreenMode = false;
                                            }
                                        });
                                    }
                                }
                            }
                        }else {
                            Canvas canvas;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                canvas = surfaceHolder.lockHardwareCanvas();
                            else canvas = surfaceHolder.lockCanvas();
                            if(canvas != null) {
                                float scaleX, scaleY;
                                // The matrix is reused across frames and reset each time, so each
                                // frame builds its transform from scratch.
                                if (matrix == null) {
                                    matrix = new Matrix();
                                } else {
                                    matrix.reset();
                                }
                                scaleX = surfaceWidth * 1.0f / bitmap.getWidth();
                                scaleY = surfaceHeight * 1.0f / bitmap.getHeight();
                                // Takes the larger ratio so the frame covers the whole surface:
                                // 640x480 on 1080x972 gives max(1.6875, 2.025) = 2.025.
                                scaleX = scaleY = Math.max(scaleX, scaleY);
                                // Otherwise both axes are scaled against the surface height, e.g.
                                // 972/640 and 972/480, so width and height would each match the
                                // surface height.
                                if (!isEqualScale) {
                                    scaleX = surfaceHeight * 1.0f / bitmap.getWidth();
                                    scaleY = surfaceHeight * 1.0f / bitmap.getHeight();
                                }
                                int canvasWidth = surfaceWidth, canvasHeight = surfaceHeight;
                                // 原图在surface中心,放大后同样是surface中心,px2-px1=0.5bitmapWidth*(scaleX-1)...
                                int centerTranX = canvasWidth / 2;
                                // Integer halves place the unscaled bitmap at the centre: 540 -
                                // 320 = 220 and 486 - 240 = 246 in the example above; scaling and
                                // rotation then pivot on that same centre.
                                float px1 = centerTranX - bitmap.getWidth() / 2;
                                int centerTranY = canvasHeight / 2;
                                float py1 = centerTranY - bitmap.getHeight() / 2;
                                matrix.postTranslate(px1, py1); // 注意顺序,先进行有平移变换,再进行缩放,影像更稳定...
                                // 调整放大值???
                                if(devType == DevType.NO_GSENSOR) zoomFactor = ZOOMFACTOR_MAX;
                                else zoomFactor = 1;
                                matrix.postScale(scaleX*zoomFactor, scaleY*zoomFactor, centerTranX, centerTranY);
                                // The angle is read from the appendix only for devices other than
                                // ear and teeth mirrors, and only when its first byte is 0x2b or
                                // 0x2d.
                                if (!isNewGyro && appendix != null && appendix.length > 3) {
                                    String str = CommonUtil.bytesToHexFun2(appendix);
                                    if (MyApplication.isJniDebug)
                                        Log.d(TAG, "2. appendix str = " + str);
                                    if (appendix[0] == 0x2b || appendix[0] == 0x2d) {
                                        // 姿态数据+++
                                        float nowAngle = getAngle(str);
                                        // Changes of 0.5 degrees or less are ignored, which keeps
                                        // the picture from jittering.
                                        if (Math.abs(nowAngle - lastAngle) > 0.5) {
                                            lastAngle = nowAngle;
                                        }
                                    }
                                }
                                // 相同移动中心,相同缩放值,不然屏幕不能缩放...
                                matrix.postRotate(lastAngle+90, centerTranX, centerTranY);
                                canvas.drawBitmap(bitmap, matrix, null);
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                    // While recording, the bitmap passes to the recorder; otherwise it is recycled
                    // here, so it must not be used after this point.
                    if(recordHandler.isRecording()) recordHandler.frameAvailable(bitmap);
                    else bitmap.recycle();
                }catch (Exception e) {
                    // An exception in one pass is logged, and the loop moves on to the next frame.
                    VLog.e(TAG, e);
                }
            }
            VLog.v(TAG, "refresh frame thread exit...");
        }
    }

    /**
     * Reads two signed decimal numbers from the hex text of the appendix and returns atan2(a, b)
     * in degrees. The text is split into two-character pairs: pair 0 signs a and pair 6 signs b
     * ("2D" means negative). The second character of pairs 1-4 forms the digits of a, and that of
     * pairs 7 and later forms the digits of b.
     */
    public float getAngle(String str) {
        float angle = 0;
        // A string of odd length loses its last character, since only length/2 pairs are made.
        String[] hexPairs = new String[str.length()/2];
        for(int i = 0; i < str.length()/2; i++) {
            int endIndex = i*2+2;
            if(endIndex >= str.length()) {
                hexPairs[i] = str.substring(i*2);
            }else {
                hexPairs[i] = str.substring(i*2, endIndex);
            }
        }
        double a = 0, b = 0; // tan=y/x
        StringBuilder aStr = new StringBuilder(), bStr = new StringBuilder();
        int aSign=1, bSign=1;
        for(int i=0; i<hexPairs.length;i++) {
            if(i == 0){
                if(hexPairs[i].equalsIgnoreCase("2D")) {
                    aSign = -1;
                }
            }else if(i==6){
                if(hexPairs[i].equalsIgnoreCase("2D")) {
                    bSign = -1;
                }
            }

            // Pairs 5 and 6 add no digits. For example, pairs 1-4 of 30 31 32 35 give the digits
            // 0125, so a = 125, or -125 if pair 0 is 2D.
            if(i>0 && i < 5) {
                aStr.append(hexPairs[i].charAt(1));
            }else if(i > 6) {
                bStr.append(hexPairs[i].charAt(1));
            }
        }
        // Digits that are not decimal, or an empty b when the text has fewer than eight pairs,
        // throw here, and the method falls back to lastAngle.
        try {
            a = Integer.parseInt(aStr.toString())*aSign;
            b = Integer.parseInt(bStr.toString())*bSign;
        }catch (Exception e) {
            return lastAngle; // 错误,返回上次的角度!!!
        }
        // a = 125 and b = 125 give 45 degrees; a = 125 and b = -125 give 135.
        angle = (float) (Math.atan2(a, b) * 180 / Math.PI);
        return angle;
    }

    /**
     * Builds one map per icon for SimpleAdapter, keyed by the "image" and "text" names that the
     * adapter binds to each cell's image and text views.
     */
    public List<Map<String, Object>> fillSexActionData() {
        List<Map<String, Object>> data = new ArrayList<>();
        for(int i=0; i<sexActionIcon.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("image", sexActionIcon[i]);
            map.put("text", sexActionName[i]);
            data.add(map);
        }
        return data;
    }

    @Override
    public void onBackPressed() {
        shouldStop = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == backBtn) {
            onBackPressed();
        }else if(view == imgZoomBtn) {
            // The zoom toggle works only after the first onResume has sized the view.
            if(!isConnected) return;
            // Leaving full screen only fixes the surface size to width x cycleDimeter here; the
            // render thread sees the taller canvas and finishes the switch. Returning to full
            // screen happens at once on this thread.
            if(isFullScreenMode) {
                // 切换成就窗口模式+++
                surfaceHolder.setFixedSize(realVideoSurfaceWidth, cycleDimeter);
            }else {
                // 切换成全屏模式+++
                previewSurface.setEnableCycle(false);
                surfaceHolder.setFixedSize(realVideoSurfaceWidth, realVideoSurfaceHeight);
                imgZoomBtn.setImageResource(R.drawable.camera_ic_mode_01);
                updateCenterLayout(realVideoSurfaceWidth, realVideoSurfaceHeight);
                isFullScreenMode = true;
            }
        }else if(view == imgShapshotBtn) {
            if(isEnableCamreaTest) enablePhoneCamera();
            else if(isConnected && isFirstImgRev && !isCapturing && isShowPreview){
                isCapturing = true;
                soundpool.play(soundID.get(CAMERA_IMAGE_SOUND_ID), 1, 1, 0, 0, 1);
            }
        }else if(view == imgRecBtn) {
            if(!isConnected || !isFirstImgRev || !isShowPreview) return;
            // 录制mp4视频...
            soundpool.play(soundID.get(CAMERA_VIDEO_SOUND_ID), 1, 1, 0, 0, 1);
            // A second tap stops recording, resets the timer display and counter, and shows a
            // saved toast; the gallery scan comes from the recorder's onStopped callback.
            if(recordHandler.isRecording()) {
                imgRecBtn.setImageDrawable(getDrawable(R.drawable.camera_ic_video));
                recordHandler.stopRecording();
                uiHandler.removeCallbacks(recTimeRunable);
                recTimeLayout.setVisibility(View.INVISIBLE);
                recSecCounts = 0;
                curRecFile = null;
                VToast.makeShort(getString(R.string.btn_rec_save));
            }else {
                imgRecBtn.setImageDrawable(getDrawable(R.drawable.camera_ic_video2));
                // Each recording is named by the current time in milliseconds and uses the real
                // video frame size.
                String filePath = ALBUM_PATH + File.separator + System.currentTimeMillis() + ".mp4";
                recordHandler.startRecording(new RecordHandler.EncoderConfig(getApplicationContext(), filePath, realVideoWidth, realVideoHeight, 10000000, null));
                curRecFile = new File(filePath);
                recTimeLayout.setVisibility(View.VISIBLE);
                recodeTimeTxt.setText("00:00:00");
                // The timer's first tick comes one second after the start.
                uiHandler.postDelayed(recTimeRunable, 1000);
            }
        }
    }

    /**
     * Adds one second per run and reposts itself until removeCallbacks stops it; 3725 seconds
     * display as 01:02:05.
     */
    Runnable recTimeRunable = new Runnable() {
        @Override
        public void run() {
            ++recSecCounts;
            String hourTime = String.format("%02d:%02d:%02d", (int)(recSecCounts/3600), (int)((recSecCounts%3600)/60), (int)(recSecCounts%60));
            recodeTimeTxt.setText(hourTime);
            uiHandler.postDelayed(recTimeRunable, 1000);
        }
    };

    /**
     * Points the phone camera at the same surface. Setting isCamreaPreviewing ends the render loop
     * and turns on the accelerometer feed registered in onCreate. An IOException from
     * setPreviewDisplay leaves the flag false.
     */
    private void enablePhoneCamera() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.set("jpeg-quality", 50);
            camera.setParameters(parameters);
            camera.startPreview();
            camera.setDisplayOrientation(90);
            camera.autoFocus(null);
            isCamreaPreviewing = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stop flags before resuming; the first resume sends MSG_WIFI_CONNECT_OK once,
     * which sizes the view and enables the buttons.
     */
    @Override
    protected void onResume() {
        shouldStop = false;
        isInbackgroud = false;
        super.onResume();
        DisplayUtils.keepScreenOn(this);
        if(isFirstShow) {
            isFirstShow = false;
            uiHandler.sendEmptyMessage(MSG_WIFI_CONNECT_OK);
        }
    }

    @Override
    protected void onStop() {
        // Frames keep arriving while in the background but are dropped.
        super.onStop();
        isInbackgroud = true;
    }

    /**
     * Stops a running recording without the sound or the toast used by the button; called by the
     * SEX pause command and by onDestroy.
     */
    private void finishRecording() {
        if(recordHandler.isRecording()) {
            imgRecBtn.setImageDrawable(getDrawable(R.drawable.camera_ic_video));
            recordHandler.stopRecording();
            uiHandler.removeCallbacks(recTimeRunable);
            recTimeLayout.setVisibility(View.INVISIBLE);
            recSecCounts = 0;
            curRecFile = null;
        }
    }

    /**
     * Sequence number of the last frame the render thread took.
     */
    private long usedSeq;
    /**
     * Built with the no-argument Handler constructor during field initialisation, so messages run
     * on the looper of the thread that constructs the activity, the main thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_WIFI_CONNECT_OK) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                realVideoSurfaceWidth = displayMetrics.widthPixels;
                // Uses the assumed 640x480 unless a frame has already arrived: 1080 * 480 / 640 =
                // 810.
                realVideoSurfaceHeight = realVideoSurfaceWidth*realVideoHeight/realVideoWidth;
                updateCenterLayout(realVideoSurfaceWidth, realVideoSurfaceHeight);
                isConnected = true;
            }else if(msg.what == MSG_VIDEO_SIZE_UPDATE) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                // The float ratio avoids integer truncation before the multiply: 1280x720 on a
                // 1080 px screen gives 1080 * 0.5625 = 607.5, stored as 607.
                float videoHeightRatio = realVideoHeight*1.f/realVideoWidth;
                realVideoSurfaceWidth = screenWidth;
                realVideoSurfaceHeight = (int)(screenWidth*1.f*videoHeightRatio);
                updateCenterLayout(realVideoSurfaceWidth, realVideoSurfaceHeight);
            }else if(msg.what == MSG_CUPTURE_BITMAP) {
                String filePath = ALBUM_PATH + File.separator + System.currentTimeMillis() + ".jpg";
                // A saved file is broadcast to the media scanner. The flags are cleared even when
                // saving fails, so the next snapshot tap is accepted.
                if(FileUtils.saveBitmapToFile(captureBitmap, 0, filePath)) {
                    Uri uri = Uri.fromFile(new File(filePath));
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                    VToast.makeShort(getString(R.string.btn_capture_save));
                }
                isCapturing = false;
                captureBitmap = null;
            }else if(msg.what == MSG_UPDATE_DEV_TYPE) {
                switch (devType) {
                    // Ear and teeth mirrors hide the stay warning and set isNewGyro, which stops
                    // the render thread from using the appendix angle and lets socket loss close
                    // the screen.
                    case DevType.EARMIRROR:
                    case DevType.TEETH_CLEAN_MIRROR:
                        isNewGyro = true;
                        devStayWarn.setVisibility(View.INVISIBLE);
                        break;
                    case DevType.SEX:
                        // SEX devices swap the header and the zoom control for the gesture grid,
                        // whose sizes change from weighted to wrap content.
                        headLayout.setVisibility(View.GONE);
                        sexActionParentView.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sexActionParentView.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.weight = 0;
                        sexActionParentView.setLayoutParams(layoutParams);
                        LinearLayout.LayoutParams gridLayoutParams = (LinearLayout.LayoutParams) sexActionGridView.getLayoutParams();
                        gridLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        gridLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        gridLayoutParams.weight = 0;
                        sexActionGridView.setLayoutParams(gridLayoutParams);
                        imgZoomLayout.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shouldStop = true;
        usedSeq = 0;
        finishRecording();
        blSdk.stop();
        gyroServer.stop();
        soundpool.release();
        if(camera != null) {
            camera.stopPreview();
            camera.release();
        }
        if(renderThread != null) {
            renderThread.interrupt();
            renderThread = null;
        }
    }

    /**
     * Builds MediaStore values for an mp4 file; timeTaken fills the taken, modified and added
     * dates, and the size is the file's length at call time.
     */
    public static ContentValues getVideoContentValues(Context context, File file, long timeTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, timeTaken);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timeTaken);
        values.put(MediaStore.Video.Media.DATE_ADDED, timeTaken);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return values;
    }

    /**
     * Records the current surface size, which the render thread reads on every frame as its
     * drawing area.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int viewWidth, int viewHeight) {
        VLog.v(TAG, "surfaceChanged,width:"+viewWidth + ",heigh:"+viewHeight);
        curSurfaceWidth = viewWidth;
        curSurfaceHeight = viewHeight;
    }

    /**
     * The render thread and the frame listener work only while the surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        isSurfaceCreated = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        isSurfaceCreated = false;
    }

    public void onSensorChanged(SensorEvent event) {
        if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType()) return;
        float x = event.values[0], y = event.values[1];
    }

}
