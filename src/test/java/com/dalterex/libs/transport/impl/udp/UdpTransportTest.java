package com.dalterex.libs.transport.impl.udp;

import android.app.Application;

import com.dalterex.libs.transport.IDataHandler;
import com.dalterex.libs.transport.constant.NetworkContast;
import com.dalterex.libs.transport.exception.TransportUnInitiallizedException;
import com.dalterex.libs.transport.model.AsynRspMsg;
import com.dalterex.libs.transport.model.ConnInfo;
import com.dalterex.libs.transport.model.SendMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** UdpTransport sends and receives unicast datagrams on 127.0.0.1 (never the multicast group). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdpTransportTest {

    @Test
    public void sendsToAPeerAndHandsItsReplyToTheDataHandler() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The peer's 5 s timeout keeps receive() from blocking forever if the ping never arrives.
        try (DatagramSocket peer = new DatagramSocket(0, loopback)) {
            peer.setSoTimeout(5000);
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            UdpTransport udp = new UdpTransport();
            udp.setDataHandler(new IDataHandler() {
                @Override public void handleData(byte[] data, int len) { got.add(new String(data, 0, len, UTF_8)); }
                @Override public void handleData(AsynRspMsg msg) { }
                @Override public void handleDataException(int errCode) { }
            });
            ConnInfo info = new ConnInfo();
            info.ipAddr = "127.0.0.1";
            info.port = 0;
            udp.init(info);
            // port 0 becomes the bound port, which is not the AV data port that joins the group
            assertNotEquals(0, info.port);
            assertNotEquals(NetworkContast.udpAvDataPort, info.port);
            udp.start();
            // start() announces itself to ipAddr:port, here its own socket
            assertEquals("start", got.poll(5, SECONDS));

            // Sent from the transport's own socket, so the peer sees that socket as the packet's
            // source.
            udp.send(new SendMsg(loopback, peer.getLocalPort(), "ping"), false);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            peer.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), UTF_8));
            byte[] pong = "pong".getBytes(UTF_8);
            // Replying to the packet's source address sends pong back to the transport, which
            // hands it to the handler.
            peer.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
            assertEquals("pong", got.poll(5, SECONDS));

            stop(udp);
        }
    }

    @Test
    public void withoutADataHandlerRecvReturnsEachDatagramWithItsSender() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket peer = new DatagramSocket(0, loopback)) {
            ConnInfo info = new ConnInfo();
            UdpTransport udp = startWithoutHandler(info);

            byte[] hello = "hello".getBytes(UTF_8);
            peer.send(new DatagramPacket(hello, hello.length, loopback, info.port));
            // The 5000 is a timeout. The later call with 100 shows that recv returns null when
            // nothing arrives in time.
            AsynRspMsg msg = udp.recv(5000);
            assertEquals("hello", msg.payload2String());
            // 5 is the byte length of hello in UTF-8.
            assertEquals(5, msg.payloadLength);
            assertEquals(loopback, msg.fromAddr);
            // The sender is the peer socket, so fromPort is its bound port.
            assertEquals(peer.getLocalPort(), msg.fromPort);
            assertNull(udp.recv(100));

            stop(udp);
        }
    }

    @Test
    public void stopReturnsAfterASendErrorEndedTheSender() throws Exception {
        ConnInfo info = new ConnInfo();
        UdpTransport udp = startWithoutHandler(info);
        // longer than a datagram can be: the send fails and ends the send thread
        udp.send(new SendMsg(InetAddress.getByName("127.0.0.1"), info.port, new String(new char[70_000])), false);
        // stop must still return even though the send thread has already ended.
        stop(udp);
    }

    @Test(expected = TransportUnInitiallizedException.class)
    public void initFailsForAHostThatDoesNotResolve() throws Exception {
        ConnInfo info = new ConnInfo();
        // The .invalid top-level name is reserved and never resolves, so init throws.
        info.ipAddr = "no-such-camera.invalid";
        new UdpTransport().init(info);
    }

    /** Starts a transport without a data handler on a free port of 127.0.0.1; its start message comes back to recv. */
    private static UdpTransport startWithoutHandler(ConnInfo info) throws Exception {
        UdpTransport udp = new UdpTransport();
        info.ipAddr = "127.0.0.1";
        info.port = 0;
        udp.init(info);
        udp.start();
        // Consumes the start announcement, so the caller's first recv gets only its own datagrams.
        assertEquals("start", udp.recv(5000).payload2String());
        return udp;
    }

    /** stop() waits for the send queue to empty: give it a bounded thread. */
    private static void stop(UdpTransport udp) throws InterruptedException {
        // A daemon thread, so a stop() that never returns cannot keep the JVM alive after the test
        // fails.
        Thread stopper = new Thread(udp::stop);
        stopper.setDaemon(true);
        stopper.start();
        // Waits up to 10 s; assertFalse then turns a hanging stop() into a test failure.
        stopper.join(10_000);
        assertFalse(stopper.isAlive());
    }
}
