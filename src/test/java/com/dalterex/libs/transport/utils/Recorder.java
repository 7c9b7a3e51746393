/*
 * Records listener callbacks as short strings in one list and serves a byte array over HTTP,
 * honouring a single byte range. The list may be written from transfer threads and read from the
 * test thread. Download and upload callbacks share the list, so a test sees both kinds in the
 * order they came. Callbacks that only report a size or a percent record nothing. The interrupt
 * flag is returned to whichever transfer polls isInterrupt, so a test can stop a transfer from
 * outside.
 */
package com.dalterex.libs.transport.utils;

import com.dalterex.libs.transport.exception.TransportException;
import com.dalterex.libs.transport.listener.DownloadProgressListener;
import com.dalterex.libs.transport.listener.UploadProgressListener;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: records the download and upload callbacks, and serves byte ranges of a file. */
public class Recorder implements DownloadProgressListener, UploadProgressListener {
    /**
     * Copy-on-write, so a callback thread can add and the test thread can read without a lock.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a value set by the test thread is seen by the transfer thread that polls
     * isInterrupt.
     */
    public volatile boolean interrupt;

    @Override public void onStart(long size) { events.add("start " + size); }
    @Override public void onDownloadSize(long size) { }
    @Override public void onDownloadPercent(float percent) { }
    @Override public void onFinish(String localPath) { events.add("finish"); }
    @Override public void onStopped(String localPath, String reason) { events.add("stopped"); }
    @Override public void onDownError(TransportException ex) { events.add("error " + ex.errCode); }
    @Override public boolean isInterrupt() { return interrupt; }
    @Override public void onUploadSize(long size) { }
    @Override public void onFinish(String localPath, String remote) { events.add("uploaded " + remote.trim()); }
    @Override public void onUpError(Exception ex) { events.add("error " + ((TransportException) ex).errCode); }
    @Override public void onUpgradeFinish(boolean success, boolean isNeedUpgrade) { }

    /**
     * Answers "bytes=a-b", "bytes=a-" and "bytes=-n" with 206 and that part, an empty range with
     * 416; no Range: 200 and all.
     */
    public static void serveRanges(HttpExchange ex, byte[] data, List<String> ranges) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = data.length - 1;
        if (range != null) {
            ranges.add(range);
            // The limit of -1 keeps a trailing empty part, so "bytes=5-" splits into "5" and ""
            // rather than just "5".
            String[] p = range.substring("bytes=".length()).split("-", -1);
            if (p[0].isEmpty()) {
                // Suffix form: with 10 bytes, "bytes=-3" gives from 7 and leaves to at 9, so the
                // last three bytes are sent.
                from = data.length - Integer.parseInt(p[1]);
            } else {
                from = Integer.parseInt(p[0]);
                // An end past the data is clamped: with 10 bytes, "bytes=2-50" serves bytes 2 to
                // 9.
                to = p[1].isEmpty() ? to : Math.min(to, Integer.parseInt(p[1]));
            }
        }
        // With 10 bytes, "bytes=12-" gives from 12 and to 9, so the reply is 416 and the -1 length
        // means no body.
        if (from > to) {
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        // The end index to is inclusive, hence the +1 for copyOfRange.
        byte[] body = Arrays.copyOfRange(data, from, to + 1);
        ex.sendResponseHeaders(range == null ? 200 : 206, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
