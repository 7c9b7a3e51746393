package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the cloud server, for runs and tests on this machine. It answers the app's
 * PUSH_TERMINAL_CLIENT request (POST .../iot/api/v1/client/mobile/add) with
 * {"code":0,"result":{"id":N}} and logs each client it receives.
 * Run: java stubs/server/standin/CloudStandIn.java <port>, and start the app with
 * -Dcloud.url=http://127.0.0.1:<port>.
 */
public class CloudStandIn implements Closeable {
    public static final String PUSH_TERMINAL_CLIENT = "/iot/api/v1/client/mobile/add";
    /** The JSON body of every client pushed. */
    public final List<String> clients = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PUSH_TERMINAL_CLIENT, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 405;
            String reply = "{\"code\":405,\"result\":\"POST only\"}";
            if ("POST".equals(exchange.getRequestMethod())) {
                clients.add(body);
                System.out.println("[cloud] client " + clients.size() + ": " + body);
                status = 200;
                reply = "{\"code\":0,\"result\":{\"id\":" + clients.size() + "}}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("[cloud] listening on http://127.0.0.1:" + cloud.port());
    }
}
