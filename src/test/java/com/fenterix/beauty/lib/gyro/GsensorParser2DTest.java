package com.fenterix.beauty.lib.gyro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class GsensorParser2DTest {

    /** 0xff, length of the rest less 2, devType, cmd, data, xor check. */
    private static byte[] frame(int devType, int cmd, int data) {
        return new byte[]{(byte) 0xff, 4, (byte) devType, (byte) cmd, (byte) data, (byte) (devType ^ cmd ^ data)};
    }

    private static void feed(GsensorParserSimple2D parser, byte[]... reads) {
        for (byte[] read : reads) {
            parser.onDeviceTypeData(Arrays.copyOf(read, read.length + 3), read.length);
        }
    }

    @Test
    public void framesGiveTheDeviceTypeCommandsAndSensorAngle() {
        GsensorParserSimple2D parser = new GsensorParserSimple2D();
        assertEquals(-1, parser.getDevType());
        // the announcement split over two reads
        byte[] hello = frame(86, 0, 0);
        feed(parser, Arrays.copyOf(hello, 2), Arrays.copyOfRange(hello, 2, 6));
        assertEquals(86, parser.getDevType());
        List<Integer> commands = new ArrayList<>();
        parser.setDeviceMsgListener(commands::add);
        // two commands in one read; a frame failing its check is skipped
        byte[] bad = frame(86, 0, 7);
        bad[5] ^= 1;
        byte[] two = new byte[18];
        System.arraycopy(frame(86, 0, 144), 0, two, 0, 6);
        System.arraycopy(bad, 0, two, 6, 6);
        System.arraycopy(frame(86, 0, 145), 0, two, 12, 6);
        feed(parser, two);
        assertEquals(Arrays.asList(144, 145), commands);
        // clearing the last mode's data keeps the listener
        parser.clearLastModeData();
        feed(parser, frame(86, 0, 144));
        assertEquals(Arrays.asList(144, 145, 144), commands);

        // an 11-byte sensor frame: x = 500 (0x01f4) and z = -866 (0xfc9e), atan2 in 0..360
        parser.onAngleData(new byte[]{(byte) 0xff, 9, 85, 0, 0x01, (byte) 0xf4, 0, 0, (byte) 0xfc, (byte) 0x9e, 0}, 11, 0);
        assertEquals(85, parser.getDevType());
        assertEquals(500, parser.x);
        assertEquals(-866, parser.z);
        assertEquals(150, parser.getAngleData(), 0.01);
        parser.onAngleData(new byte[]{(byte) 0xff, 9, 85, 0, (byte) 0xfe, 0x0c, 0, 0, (byte) 0xfc, (byte) 0x9e, 0}, 11, 0);
        assertEquals(210, parser.getAngleData(), 0.01);
    }

    @Test
    public void anglesAreFilteredAndAveragedOverTheQueuedImages() {
        GsensorParser2D parser = new GsensorParser2D();
        for (float a : new float[]{10, 20, 30, 40}) {
            parser.newGAngleData(a);
        }
        // two samples an image: two queued images average the last four
        byte[] a = {1}, b = {2}, c = {3};
        parser.newImgData(a);
        parser.newImgData(b);
        assertEquals(25, parser.getAngleData(), 0.01);
        // the queue holds two, oldest first
        parser.newImgData(c);
        assertSame(b, parser.showImgData());
        assertEquals(35, parser.getAngleData(), 0.01);
        // a step of 30 to 180 degrees is cut to a third (40 to 100 gives 60), smaller ones pass
        parser.newGAngleData(100);
        assertEquals(50, parser.getAngleData(), 0.01);
        parser.newGAngleData(80);
        assertEquals(70, parser.getAngleData(), 0.01);
        assertSame(c, parser.showImgData());
        assertNull(parser.showImgData());
        // with the queue empty again the last angle stands
        assertEquals(80, parser.getAngleData(), 0.01);

        // crossing 0/360: 350 and 10 average near 0, not 180
        GsensorParser2D crossing = new GsensorParser2D();
        for (float angle : new float[]{350, 350, 350, 350, 10}) {
            crossing.newGAngleData(angle);
        }
        crossing.newImgData(a);
        crossing.newImgData(b);
        assertEquals(355, crossing.getAngleData(), 0.01);
    }

    @Test
    public void frameDurationBelowOneFrameASecondIsOneSecond() {
        FpsStatis fps = new GsensorParser2D().fpsStatis;
        fps.clear();
        assertEquals(0, fps.getImgFps());
        assertEquals(1000, fps.getImgFrameDuration());
    }
}
