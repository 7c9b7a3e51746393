/*
 * Checks the error codes that HttpDownloader, HttpRangeDataDownloader, ParallelDownloader and
 * HttpFileUploader report, and how ParallelDownloader resumes from saved blocks. Simple replies
 * come from answerOnce, a raw socket that serves one scripted response. Range and resume cases use
 * a JDK HttpServer whose handlers log the Range headers they receive. Listeners are Recorder
 * instances whose events are compared with the expected sequence of start, finish, stopped, error
 * and uploaded entries. Timing between server handlers and download threads is arranged with
 * sleeps, a latch and the listener's interrupt flag.
 */
package com.dalterex.libs.transport.utils;

import android.app.Application;

import com.dalterex.libs.transport.utils.httpparalleldownload.DownloadException;
import com.dalterex.libs.transport.utils.httpparalleldownload.ParallelDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The error codes of downloads and uploads, and the resume of a parallel download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadRulesTest {
    /**
     * A fresh directory per test; tmp.newFile() gives each download its own target file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Answers one request on 127.0.0.1 with head and parts, pausing 150 ms between parts. */
    private static String answerOnce(String head, byte[]... parts) throws IOException {
        // A backlog of 1 and a single accept: the URL serves one request, and after it the server
        // socket is closed.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
                // Skips the request line and headers up to the blank line; the request itself is
                // never checked.
                while (!in.readLine().isEmpty()) { }
                // head holds the status and any extra headers. Connection: close means the body
                // ends when the socket closes.
                c.getOutputStream().write(("HTTP/1.1 " + head + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                for (int i = 0; i < parts.length; i++) {
                    // The 150 ms pause before each later part gives the client time to see its
                    // listener's interrupt between parts.
                    if (i > 0) Thread.sleep(150);
                    c.getOutputStream().write(parts[i]);
                    c.getOutputStream().flush();
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a client that never connects does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/f.bin";
    }

    private int download(Recorder listener, String head, byte[]... parts) throws IOException {
        return new HttpDownloader().downloadFile(answerOnce(head, parts), tmp.newFile(), listener, false);
    }

    @Test
    public void httpDownloaderReportsEmptyShortAndStoppedDownloads() throws Exception {
        Recorder empty = new Recorder();
        try {
            // Content-Length 0 makes downloadFile throw, after it reports error 4098 to the
            // listener.
            download(empty, "200 OK\r\nContent-Length: 0");
            fail("an empty download must throw");
        } catch (IOException expected) {
            assertEquals(Arrays.asList("error 4098"), empty.events);
        }
        // 99 of 100 bytes is still accepted with 0, while 50 of 100 returns 4097.
        assertEquals(0, download(null, "200 OK\r\nContent-Length: 100", new byte[99]));
        assertEquals(4097, download(null, "200 OK\r\nContent-Length: 100", new byte[50]));

        Recorder stop = new Recorder();
        stop.interrupt = true;
        byte[] part = new byte[1000];
        // With interrupt set, the download reports start, then stopped, and returns 4100 instead
        // of finishing. The three 1000-byte parts with pauses keep data arriving while it checks.
        assertEquals(4100, download(stop, "200 OK\r\nContent-Length: 3000", part, part, part));
        assertEquals(Arrays.asList("start 3000", "stopped"), stop.events);
    }

    @Test
    public void httpDownloaderReleasesARefusedConnection() throws Exception {
        String missing = answerOnce("404 Not Found\r\nContent-Length: 0");
        try {
            new HttpDownloader().downloadFile(missing, tmp.newFile(), null, false);
            fail("a 404 must throw");
        } catch (IOException expected) {
            // After the 404, no registered HttpConnHandler may still hold the URL.
            for (HttpConnHandler handler : HttpConnHandler.getConns()) {
                assertNotEquals(missing, handler.url);
            }
        }
    }

    @Test
    public void rangeDownloaderRefusesAWholeFileForALaterRange() throws Exception {
        String url = answerOnce("200 OK\r\nContent-Length: 200", new byte[200]);
        // A 200 carrying the whole file, instead of a partial reply, makes a request for bytes 100
        // to 149 return null.
        assertNull(new HttpRangeDataDownloader().downloadData(url, true, 100, 50));
    }

    @Test
    public void parallelDownloaderRefusesBadRepliesAndResumesSavedBlocks() throws Exception {
        // The constructor already contacts the server: a 204 throws errCode 4099, and an empty 200
        // throws 4098.
        for (String[] c : new String[][]{{"204 No Content", "4099"}, {"200 OK\r\nContent-Length: 0", "4098"}}) {
            try {
                new ParallelDownloader(answerOnce(c[0]), tmp.newFile(), 2);
                fail(c[0]);
            } catch (DownloadException e) {
                assertEquals(Integer.parseInt(c[1]), e.errCode);
            }
        }

        byte[] data = new byte[3000];
        new Random(3).nextBytes(data);
        List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> Recorder.serveRanges(ex, data, ranges));
        server.start();
        try {
            File file = tmp.newFile("part.bin");
            // Mimics an interrupted two-block download of 3000 bytes. Block 1 (0-1499) has its
            // first 1000 bytes and block 2 (1500-2999) its first 500, matching ids "1,2" and sizes
            // "1000,500".
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                f.setLength(3000);
                f.write(data, 0, 1000);
                f.seek(1500);
                f.write(data, 1500, 500);
            }
            ParallelDownloader resumed = new ParallelDownloader(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/part.bin", "1,2", "1000,500", file, 2);
            Recorder listener = new Recorder();
            assertEquals(3000, resumed.startDownload(listener));
            // Only the missing parts are requested: 1000-1499, and 1500+500=2000 up to 2999. A set
            // is used because the threads run in any order.
            assertEquals(new HashSet<>(Arrays.asList("bytes=1000-1499", "bytes=2000-2999")), new HashSet<>(ranges));
            assertEquals(Arrays.asList("start 3000", "finish"), listener.events);
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parallelDownloaderResumesWhenItsShorterLastBlockIsDone() throws Exception {
        byte[] data = new byte[2500];
        new Random(5).nextBytes(data);
        List<String> ranges = new CopyOnWriteArrayList<>();
        AtomicBoolean holding = new AtomicBoolean(true);
        CountDownLatch stopped = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the held handlers wait without blocking the request for the last
        // block.
        server.setExecutor(Executors.newCachedThreadPool());
        // While holding, the first two blocks (834 bytes each) send 100 bytes, then break off
        // once the download is stopped; the last block (832 bytes) is served whole.
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // The third block starts at 834+834=1668 and is always served whole, as is every
            // request once holding is off.
            if (!holding.get() || range == null || range.startsWith("bytes=1668")) {
                Recorder.serveRanges(ex, data, ranges);
                return;
            }
            // Parses the block's start from 'bytes=from-to'.
            int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            // Declares 834 bytes but sends only 100, then waits for the stop, so these blocks stay
            // incomplete.
            ex.sendResponseHeaders(206, 834);
            ex.getResponseBody().write(data, from, 100);
            ex.getResponseBody().flush();
            try {
                stopped.await(10, TimeUnit.SECONDS);
                // After the latch opens, waits another 300 ms before this connection closes short.
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.bin";
            File file = new File(tmp.getRoot(), "f.bin");
            ParallelDownloader first = new ParallelDownloader(url, file, 3);
            Recorder stop = new Recorder() {
                @Override public boolean isInterrupt() {
                    // blockData maps block id to bytes done. Once block 3 holds all 832 bytes, the
                    // stop is requested and the held handlers are released.
                    boolean lastDone = Long.valueOf(832).equals(first.blockData.get(3));
                    if (lastDone) stopped.countDown();
                    return lastDone;
                }
            };
            first.startDownload(stop);
            assertEquals(Arrays.asList("start 2500", "stopped"), stop.events);
            String[] saved = first.getBlockIdsAndSizes();
            // Saved sizes are the bytes done per block: 100, 100 and the finished 832.
            assertEquals("100,100,832", saved[1]);

            holding.set(false);
            ranges.clear();
            Recorder resumed = new Recorder();
            assertEquals(2500, new ParallelDownloader(url, saved[0], saved[1], file, 3).startDownload(resumed));
            assertEquals(Arrays.asList("start 2500", "finish"), resumed.events);
            // The resume asks only for what is missing: block 1 from 100 to 833, and block 2 from
            // 834+100=934 to 1667. Block 3 is not requested.
            assertEquals(new HashSet<>(Arrays.asList("bytes=100-833", "bytes=934-1667")), new HashSet<>(ranges));
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parallelDownloaderFailsWhenRangesAreIgnoredOrRetriesRunOutInAPause() throws Exception {
        byte[] data = new byte[2100];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // 21 threads of 100 bytes. The server ignores the range and sends the whole file, so the
        // first 20 threads err and use up the 20 retries at the first poll, 1 s after the start.
        // The last block fails with 500 after 940 ms, so that poll meets its thread in the pause
        // after the error.
        server.createContext("/", ex -> {
            // String.valueOf turns a missing Range header into "null", so startsWith cannot throw.
            if (String.valueOf(ex.getRequestHeaders().getFirst("Range")).startsWith("bytes=2000-")) {
                try {
                    Thread.sleep(940);
                } catch (InterruptedException ignored) {
                }
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
        File file = new File(tmp.getRoot(), "r.bin");
        Recorder listener = new Recorder();
        try {
            ParallelDownloader downloader = new ParallelDownloader(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/r.bin", file, 21);
            // Runs on another thread so that get can give up after 5 s; a hang then fails with a
            // TimeoutException.
            FutureTask<Long> run = new FutureTask<>(() -> downloader.startDownload(listener));
            new Thread(run).start();
            run.get(5, TimeUnit.SECONDS);
        } finally {
            // Set in finally, so any download threads still running are asked to stop before the
            // server goes.
            listener.interrupt = true;
            server.stop(0);
        }
        assertEquals(Arrays.asList("start 2100", "error 4099"), listener.events);
        // The target file has the full 2100 bytes even though the download failed.
        assertEquals(2100, file.length());
    }

    @Test
    public void uploaderReportsServerAndIoErrors() throws Exception {
        File file = tmp.newFile("fw.bin");
        Files.write(file.toPath(), new byte[10]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            // A 202 with no body (-1) does not count as success: after start, the uploader reports
            // 4112.
            ex.sendResponseHeaders(202, -1);
            ex.close();
        });
        server.start();
        Recorder refused = new Recorder();
        try {
            new HttpFileUploader().startUpload("http://127.0.0.1:" + server.getAddress().getPort() + "/up/fw.bin", file, refused);
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("start 10", "error 4112"), refused.events);

        Recorder gone = new Recorder();
        int closedPort;
        // Binds a free port and closes it at once, leaving a port with no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        new HttpFileUploader().startUpload("http://127.0.0.1:" + closedPort + "/up/fw.bin", file, gone);
        // A refused connection is reported as 4113, with no start event before it.
        assertEquals(Arrays.asList("error 4113"), gone.events);
    }

    @Test
    public void uploaderSendsNonAsciiNames() throws Exception {
        File file = tmp.newFile("fw.bin");
        Files.write(file.toPath(), new byte[10]);
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes(UTF_8));
            ex.close();
        });
        server.start();
        Recorder up = new Recorder();
        try {
            // This overload takes the form field name and the file name separately from the file.
            new HttpFileUploader().startUpload("http://127.0.0.1:" + server.getAddress().getPort() + "/up",
                    "f\u00e9", "b\u00eata.bin", file, up);
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("start 10", "uploaded ok"), up.events);
        // The non-ASCII names must appear in the multipart header as UTF-8 text.
        assertTrue(bodies.get(0).contains("name=\"f\u00e9\"; filename=\"b\u00eata.bin\""));
    }
}
