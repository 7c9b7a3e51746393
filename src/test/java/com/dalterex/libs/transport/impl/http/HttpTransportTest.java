/*
 * Runs HttpTransport and the HTTP helpers against a JDK HttpServer bound to a free port of
 * 127.0.0.1. startServer starts the server and stopServer stops it. Each test adds its own
 * contexts, and transport() builds a transport initialised with the server's address. Handlers
 * append what they receive to the shared list seen, so the tests can check the exact query, Cookie
 * header and body that each call produced, in arrival order.
 */
package com.dalterex.libs.transport.impl.http;

import android.app.Application;

import com.dalterex.libs.transport.constant.NetworkContast;
import com.dalterex.libs.transport.model.HttpConnInfo;
import com.dalterex.libs.transport.model.HttpSendMsg;
import com.dalterex.libs.transport.model.Terminal;
import com.dalterex.libs.transport.model.XmlRspMsg;
import com.dalterex.libs.transport.utils.HttpRangeDataDownloader;
import com.dalterex.libs.transport.utils.Recorder;
import com.dalterex.libs.transport.utils.httpparalleldownload.ParallelDownloader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HTTP device commands and file transfer against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpTransportTest {
    /**
     * Gives each test a fresh directory for downloaded and uploaded files; it is deleted after the
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A CopyOnWriteArrayList, because server handler threads add to it while the test thread reads
     * it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and the real port is read back through
        // getAddress() wherever a URL or HttpConnInfo needs it. A backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Must run after startServer, because the port comes from the running server.
     */
    private HttpTransport transport() throws Exception {
        HttpConnInfo info = new HttpConnInfo();
        info.ipAddr = "127.0.0.1";
        info.port = server.getAddress().getPort();
        HttpTransport transport = new HttpTransport();
        transport.init(info);
        return transport;
    }

    /**
     * Sends the whole UTF-8 body with a fixed Content-Length. close() ends the exchange so the
     * client's read completes.
     */
    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    public void nvtSessionRequestGoesWithoutSessionAndLaterCommandsCarryIt() throws Exception {
        server.createContext("/vcam/cmd.cgi", ex -> {
            // Joins the raw query, the Cookie header and the body with '|', giving one string per
            // request to compare with the expected list at the end.
            seen.add(ex.getRequestURI().getRawQuery() + "|" + ex.getRequestHeaders().getFirst("Cookie")
                    + "|" + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            reply(ex, 200, "<?xml version=\"1.0\"?><Function><Status>0</Status></Function>");
        });
        HttpTransport transport = transport();
        Terminal device = new Terminal();
        device.devApiType = Terminal.DEV_API_TYPE_NVT;
        device.session = "s42";
        HttpSendMsg login = new HttpSendMsg(device, "");
        // The login uses the transport's NVT session command with GET. The first expected entry
        // shows it goes out with an empty SessionID, although device.session is already set.
        login.sendCmdStr = transport.DEV_LOGIN_SESSION_REQ_NVT;
        login.httpMethod = NetworkContast.HTTP_METHOD_GET;
        XmlRspMsg rsp = (XmlRspMsg) transport.sendSynCmd(login);
        assertEquals(0, rsp.faultNo);
        assertEquals("0", rsp.rstDom.getElementsByTagName("Status").item(0).getTextContent());

        // This command keeps the default method. The second expected entry shows its payload sent
        // URL-encoded as the request body ('=' becomes %3D), with the session cookie.
        HttpSendMsg set = new HttpSendMsg(device, "mode=1");
        set.sendCmdStr = "custom=1&cmd=2001";
        assertTrue(transport.sendSynCmd(set).isSuccess());
        // a GET payload keeps its own separators; only names and values are encoded
        HttpSendMsg get = new HttpSendMsg(device, "&mode=1&name=a b");
        get.sendCmdStr = "custom=1&cmd=2002";
        get.httpMethod = NetworkContast.HTTP_METHOD_GET;
        assertTrue(transport.sendSynCmd(get).isSuccess());
        // The GET payload's leading '&' joins it to the query, and the space in 'a b' is encoded
        // as '+'. The command string after cmd= stays as given.
        assertEquals(Arrays.asList("cmd=custom=1&cmd=3023|SessionID=|",
                "cmd=custom=1&cmd=2001|SessionID=s42|mode%3D1",
                "cmd=custom=1&cmd=2002&mode=1&name=a+b|SessionID=s42|"), seen);
    }

    @Test
    public void downloadsUploadsReadsRangesAndDownloadsInParallel() throws Exception {
        byte[] data = new byte[50_000];
        new Random(7).nextBytes(data);
        // Every path under /files/ is served from data by Recorder.serveRanges; the plain, range
        // and parallel downloads below all read it.
        server.createContext("/files/", ex -> Recorder.serveRanges(ex, data, seen));
        server.createContext("/upload", ex -> {
            // ISO-8859-1 maps each byte to one char, so the multipart body survives as text
            // whatever its bytes are.
            seen.add(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1));
            reply(ex, 200, "stored");
        });
        HttpTransport transport = transport();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        Recorder down = new Recorder();
        File local = new File(tmp.getRoot(), "dl/a.bin");
        // The test never creates dl/, so download must produce the parent directory. The listener
        // should see start with the 50000-byte length, then finish.
        transport.download("/files/a.bin", local, down, false);
        assertEquals(Arrays.asList("start 50000", "finish"), down.events);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        Recorder up = new Recorder();
        File firmware = tmp.newFile("fw.bin");
        Files.write(firmware.toPath(), "firmware-1.2".getBytes(UTF_8));
        // 'firmware-1.2' is 12 bytes, the length reported in start. The second event carries the
        // server's reply body.
        transport.upload("upload/fw.bin", firmware, up);
        assertEquals(Arrays.asList("start 12", "uploaded stored"), up.events);
        // The file's part must name it, and its content must sit between the blank line that ends
        // the part headers and the next boundary.
        assertTrue(seen.get(0).contains("filename=\"fw.bin\"") && seen.get(0).contains("\r\n\r\nfirmware-1.2\r\n--"));

        HttpRangeDataDownloader ranges = new HttpRangeDataDownloader();
        assertEquals(data.length, ranges.getFileLength(base + "/files/a.bin"));
        // With true the offset counts from the start, giving bytes 100 to 149. With false, below,
        // the 30 bytes come from the end, 49970 to 49999.
        assertArrayEquals(Arrays.copyOfRange(data, 100, 150), ranges.downloadData(base + "/files/a.bin", true, 100, 50));
        assertArrayEquals(Arrays.copyOfRange(data, data.length - 30, data.length),
                ranges.downloadData(base + "/files/a.bin", false, 0, 30));

        Recorder parallel = new Recorder();
        File whole = new File(tmp.getRoot(), "par/a.bin");
        // Three threads share the 50000 bytes. The result is the total length, and the file must
        // match data byte for byte.
        ParallelDownloader downloader = new ParallelDownloader(base + "/files/a.bin", whole, 3);
        assertEquals(data.length, downloader.startDownload(parallel));
        assertEquals(Arrays.asList("start 50000", "finish"), parallel.events);
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
    }
}
