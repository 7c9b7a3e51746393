/*
 * Drives the USB camera screen end to end under Robolectric. Each test registers the camera with
 * the shadow UsbManager, opens Home, presses its connect button and builds PreviewUsbActivity from
 * the intent Home started. Time passes only through idle, which moves the main looper's clock, so
 * frames, the record timer and posted callbacks run in step with the test. Preview pixels are read
 * from a bitmap that BitmapHolder hands to the view's surface callbacks. Photos and videos are
 * read as files from the activity's album folder, and messages from the latest toast.
 */
package com.fenterix.beauty.ui.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.dalterex.libs.comnutils.ui.VToast;
import com.fenterix.beauty.R;
import com.fenterix.beauty.ui.widget.MySurfaceView;
import com.fenterix.beauty.ui.widget.PlayerControllerGestureLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The USB camera screen, reached from Home with a camera on the bus; the camera is the UVC
 * library stand-in, which delivers 640x480 test pictures (colour bars, white first, blue seventh)
 * at 25 fps of the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewUsbActivityTest {
    /**
     * Bytes in one 640x480 frame in 4:2:0 YUV: 307,200 luma bytes plus 153,600 interleaved chroma
     * bytes, 460,800 in all.
     */
    private static final int FRAME_BYTES = 640 * 480 * 3 / 2;

    private Application app;
    /**
     * One device object serves for setup and for every broadcast, so the devices the broadcasts
     * carry compare equal to the one the screen opened.
     */
    private UsbDevice camera;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so the test never has to answer a runtime-permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VToast.init(app); // as SplashActivity does at the app's start
        // Built with an empty configuration array. Only its identity matters here, because the
        // frames the preview shows are drawn by the camera helper, not read from the device.
        camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102, 0xef, 2, 1, "Maker",
                "Skin camera", "1.00", new UsbConfiguration[0], "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
    }

    @Test
    public void homeConnectOpensUsbPreviewThatShowsCameraAndSavesSnapshot() throws Exception {
        PreviewUsbActivity activity = openFromHome(true);
        // At 270 degrees the frame turns into 480 wide by 640 tall, exactly this bitmap's size, so
        // the draw scale is 1 and each bar is 80 px tall on screen.
        Bitmap screen = showPreview(activity);
        // landscape frames are turned 270 degrees: the bars run up the left side, white at the bottom
        assertBars(screen, 100, 600, 100, 120);

        // click runs the main looper for zero time, which lets the posted save and its toast
        // happen before the checks below.
        click(activity, R.id.img_snapshot);
        File[] photos = album(".jpg");
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull("not a JPEG", photo);
        // The photo keeps the camera's landscape 640x480, not the turned 480x640 of the preview.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertEquals(activity.getString(R.string.btn_capture_save), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordShowsTimerAndStopSavesMp4() {
        PreviewUsbActivity activity = openFromHome(true);
        View timerBar = activity.findViewById(R.id.ly_record);
        TextView timer = activity.findViewById(R.id.txt_record_time);
        assertEquals(View.INVISIBLE, timerBar.getVisibility());

        click(activity, R.id.img_record);
        assertEquals(View.VISIBLE, timerBar.getVisibility());
        assertEquals("00:00", timer.getText().toString());
        // 2.5 s of looper time, and the timer shows whole elapsed seconds, so it reads 00:02, not
        // 00:03.
        idle(2500);
        assertEquals("00:02", timer.getText().toString());
        click(activity, R.id.img_snapshot); // no snapshot while recording
        assertEquals(0, album(".jpg").length);

        // The second press stops the recording. The file is finished and the toast is posted
        // before the checks, because click idles the looper.
        click(activity, R.id.img_record);
        assertEquals(View.INVISIBLE, timerBar.getVisibility());
        assertEquals(activity.getString(R.string.btn_rec_save), ShadowToast.getTextOfLatestToast());
        File[] videos = album(".mp4");
        // Below, the floor is 60 frames of 460,800 bytes, 27,648,000 bytes. That is a little under
        // the roughly 63 frames that 2.5 s yields at one frame every 40 ms plus the first one, so
        // a late tick does not fail the test.
        assertEquals(1, videos.length);
        // Robolectric's codec and muxer keep the raw frames: 2.5 s at 25 fps
        assertTrue(videos[0].length() >= 60L * FRAME_BYTES);
    }

    @Test
    public void detachWhileRecordingSavesVideoAndFinishes() {
        PreviewUsbActivity activity = openFromHome(true);
        click(activity, R.id.img_record);
        // One second of recording, so the file already holds frames when the device goes away.
        idle(1000);
        // Robolectric's UsbManager sends no detach broadcast: the test sends it as the system would
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        // Delivers the broadcast to the helper's receiver. The detach closes the camera, which
        // stops and saves the running recording, and then the screen finishes.
        idle(0);
        assertTrue(activity.isFinishing());
        assertEquals(1, album(".mp4").length);
        assertEquals(activity.getString(R.string.btn_rec_save), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedUsbPermissionFinishes() {
        PreviewUsbActivity activity = openFromHome(false);
        // Without USB permission the screen stays open, waiting for the answer to its request.
        assertFalse(activity.isFinishing());
        // The action is the one the camera helper builds from the package name. Granted false with
        // the same device makes the helper report a cancel.
        app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotateAndMirrorTurnThePreview() {
        PreviewUsbActivity activity = openFromHome(true);
        Bitmap screen = showPreview(activity);
        // landscape frames open at 270: the first press turns them to 90, the second back
        click(activity, R.id.img_rotate);
        // 50 ms covers at least one 40 ms frame tick, so the turned picture has been drawn.
        idle(50);
        // At 90 degrees the bars lie in the right half with white at the top (y 0 to 79) and blue
        // at y 480 to 559.
        assertBars(screen, 380, 40, 380, 520);
        click(activity, R.id.img_rotate);
        idle(50);
        // Back at 270: white is at the bottom left (y 560 to 639) and blue 480 px above it (y 80
        // to 159).
        assertBars(screen, 100, 600, 100, 120);

        click(activity, R.id.img_mirror); // upside down: the bars move to the right side
        idle(50);
        // White stays at the bottom, but both colours now sit in the right half. This matches the
        // frame's rows being flipped before the 270-degree turn.
        assertBars(screen, 380, 600, 380, 120);
    }

    @Test
    public void zoomSwitchesBetweenCircleAndFullScreen() {
        PreviewUsbActivity activity = openFromHome(true);
        MySurfaceView preview = activity.findViewById(R.id.ly_preivew);
        PlayerControllerGestureLayout gestures = activity.findViewById(R.id.surface_parent_layout);
        // the screen opens round: masked corner, no pinch zoom
        assertEquals(Color.BLACK, corner(preview));
        assertFalse(gestures.isSupportVideoScale);

        // Each press toggles, so the second press below brings back the round mask and turns pinch
        // zoom off again.
        click(activity, R.id.img_zoom);
        assertEquals(Color.TRANSPARENT, corner(preview));
        assertTrue(gestures.isSupportVideoScale);

        click(activity, R.id.img_zoom);
        assertEquals(Color.BLACK, corner(preview));
        assertFalse(gestures.isSupportVideoScale);
    }

    private PreviewUsbActivity openFromHome(boolean usbPermission) {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // usbPermission decides whether hasPermission is already true for the camera. False leaves
        // the screen waiting on a permission request.
        shadowOf(usb).addOrUpdateUsbDevice(camera, usbPermission);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_connect).performClick();
        // Robolectric only records the intent Home starts. The test builds the preview from it, so
        // whatever extras Home put in reach the activity.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewUsbActivity.class.getName(), started.getComponent().getClassName());
        PreviewUsbActivity activity = Robolectric.buildActivity(PreviewUsbActivity.class, started).setup().get();
        // Runs the callbacks posted during setup before the test looks at the screen.
        idle(0);
        return activity;
    }

    /** Stands in for the display: creates the surface with a holder that draws into a bitmap. */
    private Bitmap showPreview(PreviewUsbActivity activity) {
        // Portrait 480x640, the size a frame turned 90 or 270 degrees fills at scale 1.
        Bitmap screen = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = new BitmapHolder(screen);
        MySurfaceView view = activity.findViewById(R.id.ly_preivew);
        // Every callback the view registered on Robolectric's fake holder gets surfaceCreated with
        // the bitmap holder instead, so whatever is drawn on that surface lands in screen.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Gives the frame clock time to draw at least once onto the new target.
        idle(50);
        return screen;
    }

    private static void assertBars(Bitmap screen, int whiteX, int whiteY, int blueX, int blueY) {
        assertEquals(Color.WHITE, screen.getPixel(whiteX, whiteY));
        assertEquals(Color.BLUE, screen.getPixel(blueX, blueY));
    }

    /**
     * Pixel (1,1) lies outside any circle inscribed in the view, so it shows the mask colour when
     * the screen is round and transparency when it is not.
     */
    private static int corner(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(1, 1);
    }

    private static File[] album(String extension) {
        // listFiles gives null when the folder does not exist or cannot be read, and that counts
        // as no files.
        File[] files = new File(PreviewUsbActivity.ALBUM_PATH).listFiles((dir, name) -> name.endsWith(extension));
        return files == null ? new File[0] : files;
    }

    private static void click(PreviewUsbActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then. With 0
        // it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * lockCanvas draws straight into the shared bitmap, so unlockCanvasAndPost has nothing to
     * post. getSurface returns null and the callback methods do nothing, so code that needs a real
     * Surface or registers callbacks here gets neither.
     */
    private static final class BitmapHolder implements SurfaceHolder {
        private final Bitmap bitmap;

        BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
