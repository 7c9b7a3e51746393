/*
 * Drives RecordHandler through one recording: a frame given while idle, a start with odd sizes,
 * three frames, a stop, and then a byte-for-byte check of the output file. The handler recycles
 * each frame it consumes, so waiting until all three are recycled shows they were taken in before
 * the stop. The start and stopped events are gathered in a synchronized list because they may
 * arrive on another thread, and the test waits for both before comparing them. The file's length
 * equals exactly three NV12 frames, so it holds the raw planes alone.
 */
package com.fenterix.beauty.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.fenterix.beauty.ui.activity.PreviewTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * NATIVE graphics mode gives Bitmap real pixels, so eraseColor takes effect and the colour bytes
 * checked at the end mean something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordHandlerTest {

    @Test
    public void bitmapsAreEncodedAsNv12IntoTheMp4AndRecycled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(context.getCacheDir(), "rec.mp4").getPath();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        RecordHandler recorder = new RecordHandler();
        recorder.setOnRecListener(new RecordHandler.OnRecListener() {
            @Override
            public void onStart(String recFile) {
                events.add("start " + recFile);
            }

            @Override
            public void onStopped(String recFile) {
                events.add("stopped " + recFile);
            }
        });
        // not recording: a frame is recycled at once
        Bitmap idle = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        recorder.frameAvailable(idle);
        assertTrue(idle.isRecycled());

        // odd sizes are rounded down to even ones (64x48), and frames scaled to them
        recorder.startRecording(new RecordHandler.EncoderConfig(context, path, 65, 49, 1_000_000, null));
        assertTrue(recorder.isRecording());
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Bitmap frame = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            frames.add(frame);
            recorder.frameAvailable(frame);
        }
        // Recycling is the only sign the test checks, so it waits until all three frames are
        // recycled before stopping.
        waitFor("the encoded frames", () -> frames.stream().allMatch(Bitmap::isRecycled));
        recorder.stopRecording();
        assertFalse(recorder.isRecording());
        waitFor("the end", () -> events.size() == 2);
        assertEquals(Arrays.asList("start " + path, "stopped " + path), events);

        // each frame: the Y plane, then U and V for each 2x2 block; red is Y 82, U 90, V 240
        byte[] mp4 = Files.readAllBytes(new File(path).toPath());
        // NV12 has a full-size Y plane and a half-size interleaved UV plane: 64*48 = 3072 Y bytes
        // plus 1536 UV bytes, 4608 per frame.
        int frameSize = 64 * 48 * 3 / 2;
        assertEquals(3 * frameSize, mp4.length);
        // Offset frameSize + 10 falls in the Y plane of the second frame.
        assertEquals(82, mp4[frameSize + 10] & 0xff);
        // The second frame's UV plane starts right after its 3072 Y bytes, U first and V at the
        // next byte.
        assertEquals(90, mp4[frameSize + 64 * 48] & 0xff);
        assertEquals(240, mp4[frameSize + 64 * 48 + 1] & 0xff);
    }
}
