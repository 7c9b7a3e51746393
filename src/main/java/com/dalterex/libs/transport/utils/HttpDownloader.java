/*
 * Downloads a URL into a file over HttpURLConnection. createConnection escapes the URL and
 * registers a watched HttpConnHandler, downloadFile checks the content length and drives
 * copyStream, and closeConn unregisters and disconnects on each exit path. copyStream records
 * bytes read on the handler, throttles itself when not in foreground, polls the listener for
 * interruption and reports progress at most about every minWorkDuration milliseconds. Connection
 * failures, a missing length and, when a listener is set, a size mismatch throw IOException;
 * otherwise the result is 0 or an ErrCode.
 */
package com.dalterex.libs.transport.utils;

import android.net.Uri;
import android.util.Log;

import com.dalterex.libs.comnutils.utils.FileUtils;
import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.exception.TransportException;
import com.dalterex.libs.transport.listener.DownloadProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>
 * 用途：文件下载工具
 * </p>
 *
 */
public class HttpDownloader {
	private final static String TAG ="HttpDownloader";
    protected static final int BUFFER_SIZE = 8 * 1024; // 8 Kb
    protected static final int MAX_REDIRECT_COUNT = 5;
    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 30 * 1000; // milliseconds
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 30 * 1000; // milliseconds
    public static final long DEFAULT_HTTP_READ_SHLEEP_TIME=10;
    protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    protected final int connectTimeout;
    protected final int readTimeout;

    private int maxProgress;
    private int minWorkDuration;
    private boolean foreground;
    /** 带宽模式 高吞吐 */
    public final static int HIGHT_MODE=1;
    /** 正常模式 处理惯例 */
    public final static int NORMAL_MODE=2;

    /**
     * Read when downloadFile starts, so a change here affects later downloads only.
     */
    public int bandwidthMode= HIGHT_MODE;

    public HttpDownloader() {
        this(false, 100);
    }

    /**
     *
     * @param foreground if true - then "low-priority" execution will be not enabled
     * @param maxProgressNotifications 10..500
     */
    public HttpDownloader(final boolean foreground, final int maxProgressNotifications) {
        connectTimeout=DEFAULT_HTTP_CONNECT_TIMEOUT;
        readTimeout=DEFAULT_HTTP_READ_TIMEOUT;
        minWorkDuration = 100;
        this.foreground = foreground;

        // Clamps the number of progress steps to 10..500, e.g. 1000 becomes 500 and 5 becomes 10;
        // copyStream reports only when the current step changes.
        maxProgress = Math.min(maxProgressNotifications, 500);
        maxProgress = Math.max(maxProgress, 10);
    }
    /**
     * add Connect info
     */
    protected HttpConnHandler createConnection(String url) throws IOException {
        // Uri.encode percent-encodes each character it does not keep by default or find in
        // ALLOWED_URI_CHARS, so '%' sequences already in the URL stay as they are; the handler
        // keeps the unescaped url as its key.
        String escapedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
        HttpURLConnection conn = (HttpURLConnection) new URL(escapedUrl).openConnection();
        conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
        // request uncompressed content
        conn.setRequestProperty("Accept-Encoding", "");
        return new HttpConnHandler(url, conn).watch();
    }
    /**
     * 关闭连接
     */
    private void closeConn(final HttpConnHandler bean){
    	// Unregisters first so watchers stop seeing the connection even if the calls below throw;
    	// both calls swallow exceptions, so closing never fails.
    	bean.remove();
    	try {
    		bean.conn.getResponseCode();
		} catch (final Exception e) {
		}
    	try {
    		bean.conn.disconnect();
		} catch (final Exception e) {
		}
    }
    
    /**
     * 下载文件
     *
     * @return 0 表示下载完成，4100 表示下载被中断，其他为错误码
     */
    public int downloadFile(final String sourceUrl, final File targetFile, final DownloadProgressListener listener,
                             boolean handlerStreamClose)
            throws IOException {

    	// HIGHT_MODE uses an 80 KiB buffer and NORMAL_MODE 8 KiB; handlerStreamClose doubles it,
    	// e.g. to 160 KiB.
    	int bufferSize=(bandwidthMode == HIGHT_MODE) ?10 * BUFFER_SIZE:BUFFER_SIZE;
    	
    	if (handlerStreamClose) {
    		bufferSize=2*bufferSize;
		}
    	VLog.v(TAG,"download bandwidthMode:"+((bandwidthMode == HIGHT_MODE) ?"HIGHT_MODE" : "NORMAL_MODE")); 
        FileUtils.createIfNoExists(targetFile.getParent());
        HttpConnHandler httpConBean = createConnection(sourceUrl);
        HttpURLConnection conn = httpConBean.conn;
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            // The connection is already watched, so it must be unregistered before the exception
            // is rethrown.
            closeConn(httpConBean);
            throw e;
        }
        int contentLength = conn.getContentLength();

        VLog.v(TAG, sourceUrl + "::content Length--:"+contentLength);
        
        // getContentLength returns -1 when the server declares no length, so downloads without a
        // declared length are rejected here.
        if (contentLength <= 0) {
			closeConn(httpConBean);
        	if (listener != null) {
        		listener.onDownError(new TransportException("the content Length is null.", ErrCode.DOWN_SIZE_NULL));
        	}
			throw new IOException("the content Length is null" + contentLength);
		}

        BufferedOutputStream os =null;
        BufferedInputStream bis =null;
        int callbackValue;
        try {
            bis = new BufferedInputStream(is, bufferSize);
            if (listener != null) {
                listener.onStart(contentLength);
            }
            os =new BufferedOutputStream(new FileOutputStream(targetFile),bufferSize);

            callbackValue=copyStream(httpConBean, bis,os, contentLength, bufferSize,
                    targetFile, listener);
        	// Closing before the callbacks flushes the buffered output, so the file is complete
        	// when onFinish receives its path.
        	IoUtils.closeSilently(os);
        	IoUtils.closeSilently(bis);
        	
        	if (listener != null) {
        		if (callbackValue == ErrCode.DOWN_MANUAL_STOP) {
					listener.onStopped(sourceUrl, targetFile.getCanonicalPath());
				}else if (callbackValue == 0) {
					listener.onFinish(targetFile.getCanonicalPath());
				}else {
					// A size mismatch throws only when a listener is present; without one the
					// error code is returned instead.
					listener.onDownError(new TransportException("the download size is not equal contentLength:"+contentLength, callbackValue));
					throw new IOException("the download size is not equal contentLength:" + contentLength);
				}
			}

        } finally {
            // make sure client is closed even in case of thread being dead (and Exception will be thrown).
			closeConn(httpConBean);
        	IoUtils.closeSilently(os);
        	IoUtils.closeSilently(bis);

        }

        return callbackValue;
    }
    /**
     * 文件拷贝
     *
     * @return 0 表示完成，4100 表示被中断，4097 表示读取的字节数不足
     */
    private int copyStream(final HttpConnHandler httpCon, InputStream is,OutputStream os,
            final int contentLength, final int bufferSize, final File targetFile, final DownloadProgressListener listener)
                    throws IOException {
        final byte[] buffer = new byte[bufferSize];
        int count = 0;
        int allCount = 0;
        int curProgress = -1;
		int progress;
		long tempTime=System.currentTimeMillis();
        httpCon.length = contentLength;

        while (true) {
            // In background mode, once minWorkDuration has passed since the last report, a 10 ms
            // pause comes before the read; the report below then resets the timer, giving about
            // one pause per 100 ms.
            if (!foreground && (System.currentTimeMillis() - tempTime) >= minWorkDuration) {
                try {
                    Thread.sleep(DEFAULT_HTTP_READ_SHLEEP_TIME);
                } catch (InterruptedException e) {
                    // An interrupt during the pause stops the download as a stop request does.
                    Thread.currentThread().interrupt();
                    return ErrCode.DOWN_MANUAL_STOP;
                }
            }
            count = is.read(buffer, 0, bufferSize);
            if (count == -1) {
                break;
            }
            allCount += count;
            os.write(buffer, 0, count);
            httpCon.load=allCount;
            // Reporting, interruption polling and logging happen only here, so a stop request can
            // be noticed up to about minWorkDuration late.
            if ((System.currentTimeMillis() - tempTime) >=minWorkDuration) {
            	tempTime = System.currentTimeMillis();
            	if (listener != null) {
            		if (listener.isInterrupt()) {
            			return ErrCode.DOWN_MANUAL_STOP;
            		}
            		// Progress is a step out of maxProgress, computed in long to avoid overflow;
            		// e.g. 100 steps with 512000 of 1024000 bytes gives 50, and the listener hears
            		// only when the step changes.
            		progress = contentLength <= 0 ? 0 : (int) ((long) maxProgress * allCount / contentLength); // forward
            		if (progress != curProgress) {
            			listener.onDownloadSize(httpCon.load);
            			curProgress = progress;
            		}
            	}
            	Log.v(TAG, "bufferSize:"+bufferSize + "contentLength:"
            			+ contentLength  + "allCount:" + allCount + " count:" + count + " "
            			+ targetFile.getName());
            }
        }
        // 允许与 content length 相差一个字节
        if (allCount + 1 >= contentLength) {
            return 0;
        }
        VLog.v(TAG,"contentLength:" + contentLength+ "allCount:" + allCount);
        return ErrCode.DOWN_SIZE_INCORRECT;

    }

}
