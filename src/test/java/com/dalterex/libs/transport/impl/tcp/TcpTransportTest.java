/*
 * Exercises TcpTransport and its TCPReceiverThread against ServerSocket peers on 127.0.0.1. The
 * long-connection tests start the transport and accept its connection on the server. They then
 * write or close from the peer side and watch data and end codes through an IDataHandler that
 * feeds blocking queues. Another case checks that a one-shot sendSynCmd returns only the first
 * reply line. The last test drives a receiver thread directly, without a handler, to check its
 * output queue, pause and resume. Every wait has a timeout of about 5 s, so a missing event fails
 * the test instead of hanging it.
 */
package com.dalterex.libs.transport.impl.tcp;

import android.app.Application;

import com.dalterex.libs.transport.IDataHandler;
import com.dalterex.libs.transport.model.AsynRspMsg;
import com.dalterex.libs.transport.model.ConnInfo;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.SendMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

/** TcpTransport's long connection in NIO and blocking mode, and a one-shot command. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TcpTransportTest {

    /** Collects what arrives until it is as long as expected. */
    private static String read(BlockingQueue<String> chunks, int length) throws InterruptedException {
        // TCP may split or merge writes, so chunks are concatenated until the expected length is
        // reached.
        StringBuilder got = new StringBuilder();
        while (got.length() < length) {
            String chunk = chunks.poll(5, SECONDS);
            // 5 s of silence ends the loop with the text gathered so far, and the caller's
            // assertEquals then reports the shortfall.
            if (chunk == null) break;
            got.append(chunk);
        }
        return got.toString();
    }

    @Test
    public void longConnectionHandsDataToItsHandlerAndSendSynCmdReadsTheReplyLine() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port, with a backlog of 5; this one server accepts every connection
        // in the test.
        try (ServerSocket server = new ServerSocket(0, 5, loopback)) {
            // accept() throws after 5 s if the transport never connects.
            server.setSoTimeout(5000);
            ConnInfo info = new ConnInfo();
            info.ipAddr = "127.0.0.1";
            info.port = server.getLocalPort();
            for (boolean nio : new boolean[]{true, false}) {
                BlockingQueue<String> chunks = new LinkedBlockingQueue<>();
                BlockingQueue<Integer> ends = new LinkedBlockingQueue<>();
                TcpTransport tcp = new TcpTransport();
                // Runs the loop body once with NIO and once with blocking reads.
                tcp.enblaeNio(nio);
                tcp.setDataHandler(new IDataHandler() {
                    @Override public void handleData(byte[] data, int len) { chunks.add(new String(data, 0, len, UTF_8)); }
                    @Override public void handleData(AsynRspMsg msg) { }
                    @Override public void handleDataException(int errCode) { ends.add(errCode); }
                });
                tcp.init(info);
                tcp.start();
                // start() has opened the connection, so accept returns the transport's socket.
                // Closing peer at the end of this block is what ends the blocking reader.
                try (Socket peer = server.accept()) {
                    String frame = "frame from the camera, nio=" + nio;
                    peer.getOutputStream().write(frame.getBytes(UTF_8));
                    assertEquals(frame, read(chunks, frame.length()));
                    // Only the NIO case stops before the peer closes, so its end comes from stop()
                    // and not from the close.
                    if (nio) {
                        tcp.stop();
                    }
                }
                // NIO ends on stop(), the blocking reader on the peer's close; both as a normal end
                assertEquals(Integer.valueOf(0), ends.poll(5, SECONDS));
                // Called in both modes after the end was reported, so the blocking transport is
                // stopped as well before the next iteration.
                tcp.stop();
            }

            // Plays the device for one request: it reads one line and answers with two lines.
            Thread answer = new Thread(() -> {
                try (Socket peer = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8)).readLine();
                    peer.getOutputStream().write(("ack " + line + "\nignored\n").getBytes(UTF_8));
                } catch (Exception ignored) {
                }
            });
            answer.start();
            // A fresh transport, neither initialised nor started, sends to the address and port
            // carried by the SendMsg.
            RspMsg rsp = new TcpTransport().sendSynCmd(new SendMsg(loopback, info.port, "get_status\n"));
            answer.join(5000);
            assertEquals(0, rsp.faultNo);
            // Only the first line comes back, without its newline; 'ignored' is not part of
            // dataStr.
            assertEquals("ack get_status", rsp.dataStr);
        }
    }

    @Test
    public void nioConnectionEndsOnThePeersCloseAndOnAReset() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            ConnInfo info = new ConnInfo();
            info.ipAddr = "127.0.0.1";
            info.port = server.getLocalPort();
            // There is no enblaeNio call here, so the transport runs in its default mode.
            for (boolean reset : new boolean[]{false, true}) {
                BlockingQueue<Integer> ends = new LinkedBlockingQueue<>();
                TcpTransport tcp = new TcpTransport();
                tcp.setDataHandler(new IDataHandler() {
                    @Override public void handleData(byte[] data, int len) { }
                    @Override public void handleData(AsynRspMsg msg) { }
                    @Override public void handleDataException(int errCode) { ends.add(errCode); }
                });
                tcp.init(info);
                tcp.start();
                Socket peer = server.accept();
                // Linger on with a 0 timeout makes close() send a TCP reset instead of a normal
                // FIN. With reset false the socket closes normally.
                peer.setSoLinger(reset, 0);
                peer.close();
                // a close is a normal end, a reset the connection's failure
                assertEquals(Integer.valueOf(reset ? 4118 : 0), ends.poll(5, SECONDS));
                tcp.stop();
            }
        }
    }

    @Test
    public void receiverQueuesWithoutAHandlerAndReadsAgainAfterAPause() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 5, loopback)) {
            server.setSoTimeout(5000);
            for (boolean nio : new boolean[]{true, false}) {
                // The receiver takes either a non-blocking SocketChannel or a blocking Socket as
                // its connection object, matching the nio flag.
                Object conn;
                if (nio) {
                    SocketChannel channel = SocketChannel.open();
                    channel.configureBlocking(false);
                    channel.connect(server.getLocalSocketAddress());
                    conn = channel;
                } else {
                    conn = new Socket(loopback, server.getLocalPort());
                }
                BlockingQueue<AsynRspMsg> queue = new LinkedBlockingQueue<>();
                // The test builds the connection itself and passes null as the last argument, then
                // reads only the queue. Every chunk is expected to arrive there as an AsynRspMsg.
                TCPReceiverThread reader = new TCPReceiverThread("reader", nio, queue, conn, null);
                reader.start();
                try (Socket peer = server.accept()) {
                    OutputStream out = peer.getOutputStream();
                    out.write("one".getBytes(UTF_8));
                    AsynRspMsg one = queue.poll(5, SECONDS);
                    assertEquals("one", one.payload2String());
                    // fromPort is the remote side's port, which here is the server's listening
                    // port.
                    assertEquals(server.getLocalPort(), one.fromPort);

                    reader.pauseData();
                    // holding the reader's monitor keeps it at the pause until resumeData has run
                    synchronized (reader) {
                        out.write("two".getBytes(UTF_8));
                        // Polls up to 500 times at 10 ms, about 5 s, until the reader is blocked
                        // on its own monitor.
                        for (int i = 0; i < 500 && reader.getState() != Thread.State.BLOCKED; i++) {
                            Thread.sleep(10);
                        }
                        assertEquals(Thread.State.BLOCKED, reader.getState());
                        reader.resumeData();
                    }
                    assertEquals("two", queue.poll(5, SECONDS).payload2String());
                    out.write("three".getBytes(UTF_8));
                    assertEquals("three", queue.poll(5, SECONDS).payload2String());
                } finally {
                    // Runs even when an assertion fails, so the reader is told to finish before
                    // the next iteration.
                    reader.done(true);
                }
            }
        }
    }
}
