/*
 * Checks PhoneNao.pushTerminalClient against local HTTP servers on the port of
 * SvrApi.APPGW_RELEASE. The first test runs a CloudStandIn that collects pushed bodies, reads the
 * last one as JSON and compares its fields with what the app's PhoneService reports. The second
 * test shows the push returns false when nothing is listening, when the server answers 500, and
 * when a 200 body is malformed JSON. Each server is stopped in a finally block because the next
 * one binds the same port.
 */
package com.fenterix.beauty.handler.cloud;

import com.dalterex.libs.comnutils.utils.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenterix.beauty.MyApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The push goes to SvrApi's fixed URL (surefire's -Dcloud.url), so each server here listens on
 * that URL's port.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNaoTest {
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
        // Nothing listens on the port yet, so the connection fails and the push reports false.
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
        // Makes the test fail unless the URL's host is the loopback address.
        assertEquals("tests reach 127.0.0.1 only", "127.0.0.1", url.getHost());
        return url.getPort();
    }

    private static HttpServer reply(int status, String body) throws Exception {
        // Binds the same address and port each time, so the earlier server must be stopped before
        // this one can be created.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", exchange -> {
            // Reads the whole request before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // The exact length goes in the headers, so the client receives a fixed-length body.
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }
}
