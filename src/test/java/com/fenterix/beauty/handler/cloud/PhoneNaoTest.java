package com.fenterix.beauty.handler.cloud;

import com.dalterex.libs.comnutils.utils.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenterix.beauty.MyApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The push goes to SvrApi's fixed URL (surefire's -Dcloud.url), so each server here listens on
 * that URL's port; a lock file keeps other builds in this folder off the port meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNaoTest {
    private FileChannel lockFile;

    @Before
    public void lockPort() throws Exception {
        lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "cloud-" + port() + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        for (long end = System.currentTimeMillis() + 60_000; lockFile.tryLock() == null; Thread.sleep(100)) {
            assertTrue("cloud port busy", System.currentTimeMillis() < end);
        }
    }

    @After
    public void unlockPort() throws Exception {
        lockFile.close();
    }

    @Test
    public void pushReachesTheCloudStandIn() throws Exception {
        MyApplication app = MyApplication.getApplication();
        try (CloudStandIn cloud = new CloudStandIn(port())) {
            assertTrue(new PhoneNao().pushTerminalClient());
            // the app's own push at start may land here too: both carry the same details
            JsonNode client = JsonUtils.getObjectMapper().readTree(cloud.clients.get(cloud.clients.size() - 1));
            assertEquals(app.phoneService.getImei(), client.get("imei").asText());
            assertEquals(app.phoneService.getSystemVerInfo(), client.get("osInfo").asText());
            assertEquals("V1.0.19.230521", client.get("appVersion").asText());
            assertEquals("shenglong", client.get("appVendor").asText());
        }
    }

    @Test
    public void pushIsFalseWithoutServerOrWithNon200OrMalformedReply() throws Exception {
        assertFalse(new PhoneNao().pushTerminalClient());
        HttpServer server = reply(500, "{\"code\":0,\"result\":{}}");
        try {
            assertFalse(new PhoneNao().pushTerminalClient());
        } finally {
            server.stop(0);
        }
        server = reply(200, "{\"code\":0,\"result\":}");
        try {
            assertFalse(new PhoneNao().pushTerminalClient());
        } finally {
            server.stop(0);
        }
    }

    private static int port() {
        URI url = URI.create(SvrApi.APPGW_RELEASE);
        assertEquals("tests reach 127.0.0.1 only", "127.0.0.1", url.getHost());
        return url.getPort();
    }

    private static HttpServer reply(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }
}
