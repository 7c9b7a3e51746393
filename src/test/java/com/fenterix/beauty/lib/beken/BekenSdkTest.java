/*
 * Exercises BekenSdk's frame assembly by calling its private parseAFrame with hand-built
 * datagrams, and its start and stop by watching its receive thread. Each datagram has a four-byte
 * header of frame id, end flag, packet count and packet index, then the payload. The listener
 * collects each finished JPEG and its sequence number. The test checks which frames complete and
 * which are dropped for a lost packet, an unexpected id or too much data. The second test reads
 * the receive thread from a private field and wakes a blocked receive by sending a datagram to
 * port 7080.
 */
package com.fenterix.beauty.lib.beken;

import com.fenterix.beauty.lib.jpeg.BlSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BekenSdkTest {
    /**
     * JUnit makes a new instance for each test, so these start empty every time.
     */
    private final BekenSdk sdk = new BekenSdk();
    private final List<byte[]> jpegs = new ArrayList<>();
    private final List<Long> ids = new ArrayList<>();

    /** One datagram: [frameId][isEOF][packetCount][packetIndex] and the payload. */
    private void receive(int frameId, int eof, int count, int index, byte[] payload) {
        // Four header bytes come before the payload.
        byte[] pkt = new byte[4 + payload.length];
        pkt[0] = (byte) frameId;
        pkt[1] = (byte) eof;
        pkt[2] = (byte) count;
        pkt[3] = (byte) index;
        System.arraycopy(payload, 0, pkt, 4, payload.length);
        // Reflection reaches the private parser, so packets are handled without any socket.
        ReflectionHelpers.callInstanceMethod(sdk, "parseAFrame",
                ClassParameter.from(byte[].class, pkt), ClassParameter.from(int.class, pkt.length));
    }

    private static byte[] bytes(int n, int value) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    @Test
    public void packetsAreJoinedIntoFramesAndIncompleteFramesDropped() {
        sdk.setJpegListener(new BlSdk.JpegListener() {
            @Override
            public void showJpeg(byte[] jpeg, long seq, byte quality, byte[] appendix) {
                assertNull(appendix);
                jpegs.add(jpeg);
                ids.add(seq);
            }

            @Override
            public void onGsensor(byte[] data, int len) {
            }
        });
        // frame 0 in three packets: one JPEG of exactly their payloads, named by its frame id
        receive(0, 0, 3, 0, bytes(1468, 1));
        receive(0, 0, 3, 1, bytes(1468, 2));
        receive(0, 1, 3, 2, bytes(10, 3));
        assertEquals(1, jpegs.size());
        // The payloads are joined in packet order: 1468 * 2 + 10 = 2946 bytes, with the third
        // packet starting at index 2936.
        assertEquals(1468 * 2 + 10, jpegs.get(0).length);
        assertEquals(3, jpegs.get(0)[1468 * 2]);
        assertEquals(0L, (long) ids.get(0));
        // frame 1 lost a packet: dropped; frame 2 follows on
        receive(1, 0, 3, 0, bytes(100, 4));
        receive(1, 1, 3, 2, bytes(100, 5));
        // Frame 2 is complete in one packet and is delivered despite frame 1's loss.
        receive(2, 1, 1, 0, bytes(50, 6));
        assertEquals(2, jpegs.size());
        assertArrayEquals(bytes(50, 6), jpegs.get(1));
        // an unexpected id only resynchronises: that packet's frame is lost, the next one comes
        receive(7, 0, 2, 0, bytes(100, 7));
        receive(7, 1, 2, 1, bytes(100, 8));
        receive(8, 1, 1, 0, bytes(20, 9));
        assertEquals(3, jpegs.size());
        // The reported sequence is the frame id, 8.
        assertEquals(8L, (long) ids.get(2));
        // a frame past the 100 KB buffer is dropped
        for (int i = 0; i < 70; i++) {
            // 70 packets of 1468 bytes make 102760 bytes, more than the buffer holds, so nothing
            // is delivered.
            receive(9, i == 69 ? 1 : 0, 70, i, bytes(1468, 10));
        }
        assertEquals(3, jpegs.size());
    }

    /** A datagram to the receive port ends a receive loop's wait. */
    private static void wake() throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            // One byte sent to the loopback port is enough to return a blocked receive.
            s.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 7080));
        }
    }

    @Test
    public void aStartAfterStopEndsTheOldLoopAndAStopDuringThatStartEndsTheNewOne() throws Exception {
        sdk.start("");
        Thread first = ReflectionHelpers.getField(sdk, "jpegServerThread");
        // Gives the first thread time to begin its loop before it is stopped.
        Thread.sleep(300);
        sdk.stop();
        // This start must end the old loop; the wake below lets that loop return from its receive
        // and see the stop.
        sdk.start("");
        Thread second = ReflectionHelpers.getField(sdk, "jpegServerThread");
        wake();
        first.join(3000);
        assertFalse(first.isAlive());
        assertTrue(second.isAlive());
        // stopped while the new start still waits for the old loop
        sdk.stop();
        sdk.start("");
        Thread third = ReflectionHelpers.getField(sdk, "jpegServerThread");
        // Stopped at once, while this start may still be waiting for the second loop, and both
        // threads must end.
        sdk.stop();
        wake();
        second.join(3000);
        third.join(3000);
        assertFalse(second.isAlive() || third.isAlive());
    }
}
