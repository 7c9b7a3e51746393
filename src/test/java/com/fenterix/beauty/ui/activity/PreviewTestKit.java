package com.fenterix.beauty.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test aid: Robolectric calls no SurfaceHolder callbacks and gives no canvas, so {@link Display}
 * stands in for the display with a holder that draws into a bitmap; waits poll with a bound while
 * running the main looper.
 */
public class PreviewTestKit {
    public static final String CAMERA_IP = "127.0.0.2";

    /** The camera stand-in's sample frames: 640x360, a red block top left, a blue disc lower right. */
    public static List<byte[]> frames() throws IOException {
        return Arrays.asList(Files.readAllBytes(Paths.get("stubs/server/frames/frame1.jpg")),
                Files.readAllBytes(Paths.get("stubs/server/frames/frame2.jpg")));
    }

    /** Polls every 20 ms for up to 10 s, running the main looper's due tasks each time. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static final IntPredicate RED = c -> (c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 60 && (c & 0xff) < 60;
    public static final IntPredicate BLUE = c -> (c >> 16 & 0xff) < 60 && (c >> 8 & 0xff) < 60 && (c & 0xff) > 200;
    public static final IntPredicate BLACK = c -> (c & 0xf0f0f0) == 0;

    /** Mean x, mean y (-1 when none) and count of the pixels of a colour. */
    public static int[] find(IntPredicate color, Bitmap b) {
        long sx = 0, sy = 0;
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (color.test(b.getPixel(x, y))) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        return new int[]{n == 0 ? -1 : (int) (sx / n), n == 0 ? -1 : (int) (sy / n), n};
    }

    /** A surface of the given size whose frames are drawn into a bitmap; counts the posted frames. */
    public static class Display implements SurfaceHolder {
        private final Bitmap surface;
        private Bitmap posted;
        private int posts;

        public Display(int width, int height) {
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /** Hands itself to the activity as its holder and reports the surface created and sized. */
        public Display attach(Activity activity) {
            ReflectionHelpers.setField(activity, "surfaceHolder", this);
            SurfaceHolder.Callback callback = (SurfaceHolder.Callback) activity;
            callback.surfaceCreated(this);
            callback.surfaceChanged(this, 0, surface.getWidth(), surface.getHeight());
            return this;
        }

        public synchronized int posts() {
            return posts;
        }

        /** The last posted frame. */
        public synchronized Bitmap frame() {
            return posted;
        }

        /** Waits for a frame posted after this call. */
        public Bitmap nextFrame() throws InterruptedException {
            int after = posts();
            waitFor("a drawn frame", () -> posts() > after + 1);
            return frame();
        }

        /** Waits up to 10 s for n more frames without running the main looper, whose messages queue up. */
        public void skipFrames(int n) throws InterruptedException {
            int until = posts() + n;
            for (int i = 0; i < 500 && posts() < until; i++) {
                Thread.sleep(20);
            }
        }

        /** The scanner broadcasts sent so far, one for each picture saved. */
        public static long scans(Application app) {
            return shadowOf(app).getBroadcastIntents().stream()
                    .filter(scan -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(scan.getAction())).count();
        }

        @Override
        public Canvas lockCanvas() {
            surface.eraseColor(0xff000000);
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = surface.copy(Bitmap.Config.ARGB_8888, false);
            posts++;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, surface.getWidth(), surface.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
