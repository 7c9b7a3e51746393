/*
 * Runs the transport and file libraries end to end against servers it starts itself on the
 * loopback address. run() starts an HTTP server and a one-connection TCP echo on free ports, sends
 * an HTTP command and a TCP line to them, and prints each reply. It then saves the HTTP reply text
 * in a temporary folder, zips it, unzips it and reads it back. main() routes run() through
 * AppStart.runInHost, so it executes inside Robolectric as a test method would.
 */
package com.dalterex.libs.example;

import android.app.Application;

import com.dalterex.libs.comnutils.utils.CommonUtil;
import com.dalterex.libs.comnutils.utils.FileUtils;
import com.dalterex.libs.transport.constant.NetworkContast;
import com.dalterex.libs.transport.impl.http.HttpTransport;
import com.dalterex.libs.transport.impl.tcp.TCPSocketUtils;
import com.dalterex.libs.transport.model.HttpConnInfo;
import com.dalterex.libs.transport.model.HttpSendMsg;
import com.dalterex.libs.transport.model.JsonRspMsg;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.SendMsg;
import com.dalterex.libs.transport.model.Terminal;
import com.fenterix.beauty.AppStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The two libraries as a caller uses them. HttpTransport sends a device command to an HTTP server
 * on 127.0.0.1 that this example starts, TCPSocketUtils sends a one-shot command to a TCP echo on
 * 127.0.0.1, and FileUtils/CommonUtil save the reply, zip it, unzip it and read it back. The
 * libraries log through android.util.Log, so main() runs this class in Robolectric, like AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryExample {

    public static void main(String[] args) {
        AppStart.runInHost(LibraryExample.class, "run");
    }

    @Test
    public void run() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free port; it is read back from getAddress() for the
        // transport's connection info.
        HttpServer camera = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // Every request to this path gets the same JSON body, whatever command it carries. The
        // battery and mode printed below come from the transport's handling of this body.
        camera.createContext("/vcam/cmd.cgi", ex -> {
            byte[] body = "{\"errcode\":0,\"data\":{\"battery\":80,\"mode\":\"photo\"}}".getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        camera.start();
        // A backlog of 1 and a single accept mean the echo serves exactly one connection, which is
        // enough for the one TCP send below. Leaving the try block closes the listening socket.
        try (ServerSocket echo = new ServerSocket(0, 1, loopback)) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    // readLine waits for a newline, which is why the command sent below ends in
                    // \n. The reply is that line prefixed with "echo: " and closed with a newline.
                    String line = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8)).readLine();
                    peer.getOutputStream().write(("echo: " + line + "\n").getBytes(UTF_8));
                } catch (Exception ignored) {
                }
            }).start();

            HttpConnInfo info = new HttpConnInfo();
            info.ipAddr = "127.0.0.1";
            info.port = camera.getAddress().getPort();
            HttpTransport transport = new HttpTransport();
            transport.init(info);
            HttpSendMsg query = new HttpSendMsg(new Terminal(), "");
            query.sendCmdStr = "get_status";
            query.httpMethod = NetworkContast.HTTP_METHOD_GET;
            // A synchronous send; the result is cast to JsonRspMsg to read its fault number and
            // parsed data.
            JsonRspMsg status = (JsonRspMsg) transport.sendSynCmd(query);
            System.out.println("HTTP get_status: fault " + status.faultNo + ", battery "
                    + status.jsonRstData.optInt("battery") + ", mode " + status.jsonRstData.optString("mode"));

            RspMsg echoed = TCPSocketUtils.sendCmd(loopback, echo.getLocalPort(),
                    new SendMsg(loopback, echo.getLocalPort(), "hello camera\n"));
            System.out.println("TCP reply: " + echoed.dataStr);

            // A fresh temporary folder keeps this run's saved, zipped and unzipped files apart,
            // and it is deleted at the end.
            File dir = Files.createTempDirectory("library-example").toFile();
            File saved = new File(dir, "status.json");
            FileUtils.saveToFile(status.dataStr, saved.getPath());
            File zip = new File(dir, "status.zip");
            // Zips the one saved file, so unzipping into "unzipped" below yields status.json at
            // that folder's top level, the path the read-back uses.
            FileUtils.zipFiles(Collections.singletonList(saved), zip, "");
            System.out.println("Zipped " + saved.getName() + " into " + zip.getName() + ", "
                    + FileUtils.showFileSize(zip.length()));
            String unzipped = new File(dir, "unzipped").getPath();
            FileUtils.createIfNoExists(unzipped);
            // With true, the zip is removed after unpacking, as ComnUtilsTest checks, so its size
            // has to be printed before this call.
            CommonUtil.unZip(zip.getPath(), unzipped, true);
            System.out.println("Read back from the zip: " + FileUtils.getFileContent(unzipped + "/status.json"));
            // Per ComnUtilsTest, a null list of names spares nothing, so the whole temporary
            // folder goes.
            FileUtils.DeleteFolder(dir.getPath(), null);
        } finally {
            // Stops the HTTP server with no delay, including when a step above throws.
            camera.stop(0);
        }
    }
}
