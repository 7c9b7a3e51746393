/*
 * Runs PreviewFullActivity end to end against a CameraStandIn that serves two sample JPEG frames,
 * opening it as HomeActivity would with a soc_type extra and drawing into a 320x470 Display. Each
 * test calls open, which waits for isConnected, then drives buttons and device commands. It checks
 * drawn pixels, private fields read by reflection, toasts, saved files and media-scan broadcasts.
 * A test may call close itself to reopen with other settings, and @After calls it again, so close
 * clears its fields after use. getAngle is also tested directly on an activity that is only
 * constructed.
 */
package com.fenterix.beauty.ui.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalterex.libs.comnutils.ui.VToast;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.R;
import com.fenterix.beauty.handler.RecordHandler;
import com.fenterix.beauty.lib.gyro.GsensorParser2D;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.CameraStandIn;

import static com.fenterix.beauty.ui.activity.PreviewTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFullActivityTest {
    private Application app;
    private CameraStandIn camera;
    private ActivityController<PreviewFullActivity> controller;
    private PreviewFullActivity activity;
    private Display display;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as the splash does
        VToast.init(app);
    }

    /** The camera announcing devType, and the screen as Home opens it, showing on a display. */
    private void open(int devType, int socType) throws Exception {
        camera = new CameraStandIn(CAMERA_IP, devType, frames());
        // soc_type 1 and 2 are the two SDK choices the first test loops over; devType sets what
        // the camera announces.
        Intent intent = new Intent(app, PreviewFullActivity.class).putExtra("soc_type", socType);
        controller = Robolectric.buildActivity(PreviewFullActivity.class, intent).setup();
        activity = controller.get();
        display = new Display(320, 470).attach(activity);
        // Each test starts only after the activity reports the connection, so no check races the
        // connect.
        waitFor("connected", () -> getField(activity, "isConnected"));
    }

    @After
    public void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Nulling the fields turns a second close, from @After after a test's own call, into a
            // no-op.
            controller = null;
        }
        if (camera != null) {
            CameraStandIn c = camera;
            // a Beken client says stop on its way out: let it go before the port is reused
            if (c.commandLog.contains("beken 20 36")) {
                waitFor("the Beken stop", () -> c.commandLog.contains("beken 20 37"));
            }
            camera.close();
            camera = null;
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the click's posted main-thread work before the caller checks the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servedFramesAreDecodedOntoTheSurfaceForBothSdks() throws Exception {
        // Each pass opens a fresh activity and camera and closes them, so the second SDK starts on
        // a free port.
        for (int socType : new int[]{1, 2}) {
            open(16, socType);
            Bitmap frame = display.nextFrame();
            assertTrue("soc " + socType, find(BLUE, frame)[2] > 1000);
            // 640x360 is the size of the sample frames, taken from the decoded JPEG.
            assertEquals(640, (int) getField(activity, "realVideoWidth"));
            assertEquals(360, (int) getField(activity, "realVideoHeight"));
            close();
        }
    }

    @Test
    public void zoomSwitchesBetweenRoundAndFullScreen() throws Exception {
        open(16, 1);
        View surface = activity.findViewById(R.id.ly_preivew);
        // the screen opens in round mode: a circle-sized picture leaves black at the sides
        assertTrue(getField(surface, "enableCycle"));
        // BLACK accepts channels below 16. More than 5000 black pixels out of the 150,400 on the
        // surface means black is left around the picture; fewer than 500 means the picture fills
        // the surface.
        assertTrue(find(BLACK, display.nextFrame())[2] > 5000);
        click(R.id.img_zoom);
        assertFalse(getField(surface, "enableCycle"));
        assertTrue(find(BLACK, display.nextFrame())[2] < 500);
        click(R.id.img_zoom);
        assertTrue(getField(surface, "enableCycle"));
        assertTrue(find(BLACK, display.nextFrame())[2] > 5000);
    }

    @Test
    public void rotateAndMirrorTurnAndFlipThePicture() throws Exception {
        open(16, 1);
        // Full screen first, since the rotation checks depend on its quarter-turn layout.
        click(R.id.img_zoom);
        // full screen turns the frame a quarter clockwise: its top-left red block goes top right
        int[] red = find(RED, display.nextFrame());
        // On a 320x470 surface, x above 240 is the right quarter and y below 60 is the top strip.
        assertTrue(red[0] > 240 && red[1] < 60);
        click(R.id.img_rotate);
        red = find(RED, display.nextFrame());
        // After one rotate the block sits bottom left: x below 80, and y above 410, within 60 of
        // the 470 bottom.
        assertTrue(red[0] < 80 && red[1] > 410);
        click(R.id.img_rotate);
        click(R.id.img_mirror);
        red = find(RED, display.nextFrame());
        // Rotating again and then mirroring brings the block back to the top left.
        assertTrue(red[0] < 80 && red[1] < 60);
    }

    @Test
    public void snapshotSavesTheCurrentFrameAsJpegAndToasts() throws Exception {
        open(16, 1);
        display.nextFrame();
        File album = new File(PreviewFullActivity.ALBUM_PATH);
        assertTrue(album.getPath().endsWith("DCIM/" + MyApplication.getApplication().appInfo.albumName));
        activity.findViewById(R.id.img_snapshot).performClick();
        // frames go on coming before the UI thread saves: still one picture for the one tap
        display.skipFrames(3);
        waitFor("the snapshot toast", () -> activity.getString(R.string.btn_capture_save).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Display.scans(app));
        File[] saved = album.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The picture keeps the 640-pixel frame width rather than the 320-pixel surface width, and
        // (40,40) falls inside the red block.
        assertEquals(640, picture.getWidth());
        assertTrue(RED.test(picture.getPixel(40, 40)));
        // The scan broadcast must name the file just written.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(scan -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                .equals(scan.getAction()) && saved[0].getPath().equals(scan.getData().getPath())));
    }

    @Test
    public void recordWritesMp4OfDrawnFramesWithTimerAndToast() throws Exception {
        open(16, 1);
        display.nextFrame();
        TextView timer = activity.findViewById(R.id.txt_record_time);
        click(R.id.img_record);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_record).getVisibility());
        assertEquals("00:00:00", timer.getText().toString());
        // posts counts drawn frames; more than five after the start shows the recording ran over
        // several frames.
        int from = display.posts();
        waitFor("recorded frames", () -> display.posts() > from + 5);
        // Moving the main looper clock on by one second must move the timer text to 00:00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:01", timer.getText().toString());
        click(R.id.img_record);
        assertEquals(activity.getString(R.string.btn_rec_save), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_record).getVisibility());
        File[] videos = new File(PreviewFullActivity.ALBUM_PATH).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        // the recorder tells the scanner once the file is written
        waitFor("the written MP4", () -> ShadowMediaScannerConnection.getSavedPaths().contains(videos[0].getPath()));
        // the frames go in at the decoded size, 640x360, as NV12
        assertTrue(videos[0].length() > 0);
        // One NV12 frame of 640x360 is 640*360 luma bytes plus half as many chroma bytes: 230,400
        // + 115,200 = 345,600. The file size must be a whole number of such frames.
        assertEquals(0, videos[0].length() % (640 * 360 * 3 / 2));
    }

    @Test
    public void commandDevicePauseEndsTheRecordingAndItsControls() throws Exception {
        // Type 86 with the first SDK; the pause must end a recording started just before it.
        open(86, 1);
        display.nextFrame();
        click(R.id.img_record);
        camera.sendDeviceCommand(145);
        RecordHandler recorder = getField(activity, "recordHandler");
        waitFor("the pause", () -> !(boolean) getField(activity, "isShowPreview") && !recorder.isRecording());
        ImageView recordButton = activity.findViewById(R.id.img_record);
        assertEquals(R.drawable.camera_ic_video, shadowOf(recordButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_record).getVisibility());
    }

    @Test
    public void deviceTypeHeartbeatAndAnglesReachTheRoundPicture() throws Exception {
        // a g-sensor device: its type comes over the command channel, a heartbeat goes back, and in
        // round mode its sensor packets go to the parser
        open(85, 1);
        // isNewGyro is expected to be set for type 85.
        waitFor("the device type", () -> (int) getField(activity, "devType") == 85 && (boolean) getField(activity, "isNewGyro"));
        waitFor("the heartbeat", () -> camera.commandLog.contains("ctrl ff 04 55 01 00 54"));
        GsensorParser2D parser = getField(activity, "gyroParser2D");
        int[] reading = new int[2];
        // x and z are read twice and compared, so a reading caught while the parser is changing it
        // is retried; a zero x counts as no reading yet.
        waitFor("a sensor reading", () -> {
            reading[0] = parser.x;
            reading[1] = parser.z;
            return reading[0] != 0 && reading[0] == parser.x && reading[1] == parser.z;
        });
        // the stand-in's x and z lie on a circle of 1000
        assertEquals(1000, Math.hypot(reading[0], reading[1]), 2);
        // the parser's averaged angle turns the round picture
        waitFor("a sensor angle", () -> (float) getField(activity, "lastAngle") != 0f);
        float gAngle = getField(activity, "lastAngle");
        // More than 1000 blue pixels shows the disc is on screen before its centre is compared.
        int[] gBlue = find(BLUE, display.nextFrame());
        assertTrue(gBlue[2] > 1000);
        waitFor("a new sensor angle", () -> Math.abs((float) getField(activity, "lastAngle") - gAngle) > 10);
        int[] gTurned = find(BLUE, display.nextFrame());
        // x * 1000 + y packs both mean coordinates into one number. y stays below 470, so
        // different positions give different values; for example, (100, 200) gives 100200.
        assertNotEquals(gBlue[0] * 1000 + gBlue[1], gTurned[0] * 1000 + gTurned[1]);
        close();
        // a device without g-sensor: the frame appendix turns the round picture
        open(16, 1);
        waitFor("an angle", () -> (float) getField(activity, "lastAngle") != 0f);
        // A device without a g-sensor gets no heartbeat, so the command log stays empty.
        assertTrue("no heartbeat", camera.commandLog.isEmpty());
        float angle = getField(activity, "lastAngle");
        int[] blue = find(BLUE, display.nextFrame());
        waitFor("a new angle", () -> Math.abs((float) getField(activity, "lastAngle") - angle) > 10);
        int[] turned = find(BLUE, display.nextFrame());
        assertNotEquals(blue[0] * 1000 + blue[1], turned[0] * 1000 + turned[1]);
    }

    @Test
    public void getAngleReadsSignedDigitPairsOfTheAppendix() {
        // Built but not set up, so getAngle runs without a camera or surface.
        PreviewFullActivity screen = Robolectric.buildActivity(PreviewFullActivity.class).get();
        // "+0012 -0034": x = 12, y = -34
        assertEquals(Math.toDegrees(Math.atan2(12, -34)), screen.getAngle("2b30303132202d30303334"), 1e-3);
        // Upper-case hex digits are accepted too.
        assertEquals(Math.toDegrees(Math.atan2(-9, 100)), screen.getAngle("2D30303039202B30313030"), 1e-3);
        // no digits: the last angle stays
        setField(screen, "lastAngle", 30f);
        // Tolerance 0: the value set above must come back unchanged.
        assertEquals(30, screen.getAngle("2b30"), 0);
    }
}
