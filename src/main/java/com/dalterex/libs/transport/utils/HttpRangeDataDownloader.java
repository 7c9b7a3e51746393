/*
 * Fetches a URL's size and byte ranges using HttpURLConnection, opening a new connection on each
 * call and disconnecting it in finally. getFileLength reads the Content-Length. downloadData sets
 * a Range header through makeRange, checks that the server honoured the range, and reads up to the
 * requested count into an array. Both methods log failures and return -1 or null rather than
 * throw.
 */
package com.dalterex.libs.transport.utils;

import android.net.Uri;

import com.dalterex.libs.comnutils.utils.VLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class HttpRangeDataDownloader {

    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000; // milliseconds
    public static final int DEFAULT_HTTP_READ_TIMEOUT    = 5 * 1000; // milliseconds
    /**
     * Characters Uri.encode leaves as they are, so the URL's separators survive while other
     * characters such as spaces are percent-encoded; '%' is kept so existing escapes are not
     * encoded twice.
     */
    protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    private static final String TAG = "HttpRangeDataDownloader";

    /**
     * 获取http下载文件长度
     *
     * @return 文件长度，失败时返回-1
     */
    public int getFileLength(String url) {
        HttpURLConnection conn = null;
        try {
            String encodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
            conn = (HttpURLConnection)new URL(encodedUrl).openConnection();
            conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);

            // An explicit Accept-Encoding header stops the platform from requesting gzip on its
            // own, so the length describes the file's raw bytes.
            conn.setRequestProperty("Accept-Encoding", "");
            // getContentLength gives -1 when the server sends no length or the length exceeds int
            // range, so callers see the same -1 as on failure.
            return conn.getContentLength();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
        return -1;
    }

    /**
     * 下载分段http block data
     *
     * @param fromStart 是否从开头读
     * @param offset    读取头偏离值
     * @param length 读取长度
     * @return 读取到的数据，失败时返回null
     */
    public byte[] downloadData(String url, boolean fromStart, long offset, int length) {
        HttpURLConnection conn = null;
        try {
            String encodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
            conn = (HttpURLConnection)new URL(encodedUrl).openConnection();
            conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);

            conn.setRequestProperty("Accept-Encoding", "");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Charset", "UTF-8");

            makeRange(conn, fromStart, offset, length);

            InputStream in = conn.getInputStream();
            // A server that ignores the range answers 200 with the file from its first byte, which
            // is the asked range only when it starts there.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL && (!fromStart || offset > 0)) {
                return null;
            }

            // If the stream ends early, only the bytes read are returned.
            byte[] tmpData = new byte[length];
            int hasRead = 0;
            int readCount = 0;
            while(readCount < length) {
                hasRead = in.read(tmpData, readCount, length - readCount);
                if(hasRead == -1) {
                    break;
                }
                readCount += hasRead;
            }
            return readCount < length ? Arrays.copyOf(tmpData, readCount) : tmpData;
        } catch (Exception e) {
            VLog.e(TAG, e);
        }finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * 设置http分段范围
     *
     * @param fromStart 是否从头开始读取
     * @param offset 从头读取时的起始偏移
     * @param length 读取长度
     */
    private void makeRange(HttpURLConnection conn, boolean fromStart, long offset, int length) {
        StringBuilder rangStr = new StringBuilder("bytes=");
        // With fromStart, an offset of 100 and a length of 50, the header is bytes=100-150;
        // otherwise a length of 50 gives bytes=-50, a suffix range for the file's last 50 bytes,
        // and offset is ignored.
        if(fromStart) {
            rangStr.append(offset);
            rangStr.append("-");
            rangStr.append(offset + length);
        }else {
            rangStr.append(-length);
        }
        conn.setRequestProperty("Range", rangStr.toString());
    }

}
