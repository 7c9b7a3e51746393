/*
 * Checks that the BlSdk message handler rebuilds whole messages from a byte stream cut at any
 * point, and passes type-1 messages to the JPEG listener and type-2 messages to the g-sensor
 * callback. The helpers build messages in the layout the handler parses. The test feeds them to
 * the handler in chunks, records each listener call in two lists, then checks the order and
 * content of those calls. The SDK is a shared singleton, so it is stopped after each test.
 */
package com.fenterix.beauty.lib.jpeg;

import com.dalterex.libs.transport.IDataHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BlSdkTest {
    /**
     * Each showJpeg call, in order, as {jpeg, seq, quality, appendix}; the asserts index into
     * these four slots.
     */
    private final List<Object[]> shown = new ArrayList<>();
    /**
     * Payloads passed to onGsensor, in call order.
     */
    private final List<byte[]> gsensor = new ArrayList<>();

    @After
    public void tearDown() {
        // getInstance returns one shared SDK, so it is stopped here to keep this test's listener
        // from reaching the next test.
        BlSdk.getInstance().stop();
    }

    /** A message: type, 4-byte big-endian length of the rest, the rest. */
    private static byte[] message(int type, byte[] rest) {
        // For a rest of 11 bytes the result is 16 bytes: 1 type byte, 4 length bytes holding 11,
        // then the 11 bytes.
        return ByteBuffer.allocate(5 + rest.length).put((byte) type).putInt(rest.length).put(rest).array();
    }

    private static byte[] frame(int seq, String appendix, byte[] jpeg) {
        byte[] app = appendix.getBytes(StandardCharsets.US_ASCII);
        // The body is seq (4 bytes), quality (1), appendix length (1), appendix, then JPEG, hence
        // 6 plus both lengths; for "+0012 -0034" and 70,000 JPEG bytes the body is 70,017 bytes
        // and the whole message 70,022.
        return message(1, ByteBuffer.allocate(6 + app.length + jpeg.length).putInt(seq).put((byte) 80)
                .put((byte) app.length).put(app).put(jpeg).array());
    }

    @Test
    public void streamIsCutIntoFramesAndSensorMessages() throws Exception {
        BlSdk sdk = BlSdk.getInstance();
        sdk.setJpegListener(new BlSdk.JpegListener() {
            @Override
            public void showJpeg(byte[] jpeg, long seq, byte quality, byte[] appendix) {
                shown.add(new Object[]{jpeg, seq, quality, appendix});
            }

            @Override
            public void onGsensor(byte[] data, int len) {
                assertEquals(data.length, len);
                gsensor.add(data);
            }
        });
        // the connection's reader hands each read to the SDK's handler
        IDataHandler handler = ReflectionHelpers.callConstructor(
                Class.forName(BlSdk.class.getName() + "$MsgHandler").asSubclass(IDataHandler.class),
                ClassParameter.from(BlSdk.class, sdk));
        // 70,000 does not fit in two bytes, so the length must be read from the full 4-byte field.
        byte[] jpeg = new byte[70_000];
        Arrays.fill(jpeg, (byte) 0x5a);
        byte[] sensor = {(byte) 0xff, 9, 85, 0, 1, 2, 0, 0, 3, 4, 0};
        // a frame split over three reads, then a frame without appendix and a sensor message in one
        byte[] first = frame(0x01020304, "+0012 -0034", jpeg);
        // The first read stops inside the 5-byte header and the second ends mid-JPEG, so nothing
        // may be shown until the last 30,022 bytes arrive.
        handler.handleData(Arrays.copyOfRange(first, 0, 3), 3);
        handler.handleData(Arrays.copyOfRange(first, 3, 40_000), 40_000 - 3);
        assertEquals(0, shown.size());
        byte[] rest = Arrays.copyOfRange(first, 40_000, first.length);
        handler.handleData(rest, rest.length);
        byte[] second = frame(-1, "", new byte[]{1, 2});
        // 16 is the size of the sensor message, 5 header bytes plus the 11 sensor bytes, so both
        // messages fill the buffer exactly and must be split apart.
        byte[] joined = ByteBuffer.allocate(second.length + 16).put(second).put(message(2, sensor)).array();
        handler.handleData(joined, joined.length);

        assertEquals(2, shown.size());
        assertArrayEquals(jpeg, (byte[]) shown.get(0)[0]);
        assertEquals(0x01020304L, shown.get(0)[1]);
        assertEquals((byte) 80, shown.get(0)[2]);
        assertArrayEquals("+0012 -0034".getBytes(StandardCharsets.US_ASCII), (byte[]) shown.get(0)[3]);
        // the sequence number is unsigned; an appendix of length 0 is none
        assertEquals(0xffffffffL, shown.get(1)[1]);
        assertArrayEquals(new byte[]{1, 2}, (byte[]) shown.get(1)[0]);
        assertNull(shown.get(1)[3]);
        assertEquals(1, gsensor.size());
        assertArrayEquals(sensor, gsensor.get(0));
    }
}
