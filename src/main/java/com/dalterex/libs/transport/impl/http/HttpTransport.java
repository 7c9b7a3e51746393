/*
 * HTTP transport that builds a base URL from an HttpConnInfo in init, and every later call appends
 * to that URL, so init must run first. sendSynCmd turns a SendMsg into a GET or POST with
 * per-command timeouts and session headers. It then hands the body and status code to a response
 * parser chosen by the device's API type and cached in a SparseArray. File transfers go to an
 * HttpDownloader and an HttpFileUploader created on first use, and their failures reach the
 * listeners instead of being thrown. A filter list stops send and response logging for chosen
 * commands.
 */
package com.dalterex.libs.transport.impl.http;

import android.util.SparseArray;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ITransport;
import com.dalterex.libs.transport.constant.NetworkContast;
import com.dalterex.libs.transport.exception.TransportException;
import com.dalterex.libs.transport.exception.TransportUnInitiallizedException;
import com.dalterex.libs.transport.listener.DownloadProgressListener;
import com.dalterex.libs.transport.listener.UploadProgressListener;
import com.github.kevinsawicki.http.HttpRequest;
import com.dalterex.libs.transport.model.ConnInfo;
import com.dalterex.libs.transport.model.HttpConnInfo;
import com.dalterex.libs.transport.model.HttpSendMsg;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.SendMsg;
import com.dalterex.libs.transport.model.Terminal;
import com.dalterex.libs.transport.phraser.IRawRspPhraser;
import com.dalterex.libs.transport.phraser.XXXRawRspHandler;
import com.dalterex.libs.transport.phraser.third.allwin.AllWinRawRspHandler;
import com.dalterex.libs.transport.phraser.third.hisilicon.HisiRawRspHandler;
import com.dalterex.libs.transport.phraser.third.mstar.MSTARRawResHandler;
import com.dalterex.libs.transport.phraser.third.nello.NelloRawRspHandler;
import com.dalterex.libs.transport.phraser.third.nvt.XMLRawRspHandler;
import com.dalterex.libs.transport.utils.HttpDownloader;
import com.dalterex.libs.transport.utils.HttpFileUploader;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HttpTransport implements ITransport {

    private static String ENCODING = "UTF-8";
    private static final String TAG = "HttpTransportLayer";
    private static final String CONTENT_TYPE = "text/xml;charset=utf-8";
    private HttpDownloader fileDownloader;
    private HttpFileUploader fileUploader;
    /**
     * Commands whose send and response lines are not logged; addFilterLog fills it, matching is by
     * exact string equality, and a duplicate entry changes nothing.
     */
    private final ArrayList<String> filterCmd = new ArrayList<>();
    /**
     * Stays null until init succeeds; each request URL is this prefix plus a command suffix.
     */
    private String baseUrl = null;
    public HttpConnInfo connInfo;

    public final String queryDevInfoCmd = "query_devinfo";
    public final String DEV_LOGIN_SESSION_REQ_VY = "API_RequestSessionID";
    public final String DEV_LOGIN_SESSION_REQ_NVT = "custom=1&cmd=3023";
    /**
     * When true, sendSynCmd URL-encodes the payload and writes the encoded text back into the
     * caller's SendMsg.
     */
    public boolean isEncodeUrlParam = true;

    /**
     * Response parsers keyed by device API type; the capacity of 3 only sizes the array at the
     * start.
     */
    private SparseArray<IRawRspPhraser> rawRspPhraser = new SparseArray<>(3);

    public HttpTransport() {
    }

    @Override
    public void init(ConnInfo config) throws TransportUnInitiallizedException {
        // instanceof is false for null, so a null config gets the same exception as a wrong type.
        if (!(config instanceof HttpConnInfo)) {
            throw new TransportUnInitiallizedException("config is not right.");
        }
        this.connInfo = (HttpConnInfo) config;
        StringBuilder sb = new StringBuilder();
        sb.append(connInfo.protol).append("://").append(this.connInfo.ipAddr);
        if (connInfo.port > 0) {
            sb.append(":").append(connInfo.port);
        }
        baseUrl = sb.toString();
        VLog.i(TAG, "base url:" + this.baseUrl);
    }

    @Override
    public void setDownloadBandwidthMode(int mode) {
        // Has an effect only after a download has created the downloader; a mode set before that
        // is not kept.
        if (fileDownloader != null) {
            fileDownloader.bandwidthMode = mode;
        }
    }

    @Override
    public void download(String cmd, File localFile,
                         DownloadProgressListener listener, boolean controlDownloadRate) {
        // cmd is appended as it is, so it must carry its own leading slash; upload inserts one.
        String url = baseUrl + cmd;
        if (fileDownloader == null) {
            fileDownloader = new HttpDownloader();
        }

        try {
            // An IOException reaches the listener wrapped in a TransportException; with a null
            // listener the failure is dropped.
            fileDownloader.downloadFile(url, localFile, listener,
                    controlDownloadRate);
        } catch (IOException e) {
            if (listener != null) {
                listener.onDownError(new TransportException(e));
            }
        }
    }

    @Override
    public void upload(String cmd, File localFile,
                       UploadProgressListener listener) {
        String url = baseUrl + "/" + cmd;
        if (fileUploader == null) {
            fileUploader = new HttpFileUploader();
        }
        try {
            // Upload failures are wrapped again for the listener and dropped when the listener is
            // null.
            fileUploader.startUpload(url, localFile, listener);
        } catch (TransportException e) {
            if (listener != null) {
                listener.onUpError(new TransportException(e));
            }
        }
    }

    private String getAbsoluteUrl(String url_end) {
        return baseUrl + url_end;
    }

    @Override
    public RspMsg sendSynCmd(SendMsg sendMsg) {
        HttpRequest request = null;
        RspMsg rspMsg = null;
        try {
            String cmdUrlEnd;
            // query_devinfo goes to the root path as a bare query, base + "/?query_devinfo"; every
            // other command goes under the connection's httpUrlPre.
            if (queryDevInfoCmd.equals(sendMsg.sendCmdStr)) {
                cmdUrlEnd = "/?" + sendMsg.sendCmdStr;
            } else {
                cmdUrlEnd = connInfo.httpUrlPre + sendMsg.sendCmdStr;
            }
            String urlCmd = getAbsoluteUrl(cmdUrlEnd);
            if (isEncodeUrlParam) {
                // A null payload makes encode throw, and the outer catch then returns null.
                // Because the SendMsg itself is changed, sending the same object twice encodes it
                // twice.
                sendMsg.payloadStr = URLEncoder.encode(sendMsg.payloadStr, "UTF-8");
                // The cast throws for a SendMsg that is not an HttpSendMsg, which the outer catch
                // turns into a null result. Example for GET: "a=1&b=x y" encodes to
                // "a%3D1%26b%3Dx+y", and the next line restores it to "a=1&b=x+y".
                if (((HttpSendMsg) sendMsg).httpMethod == NetworkContast.HTTP_METHOD_GET) {
                    // A GET payload goes into the URL: its own separators stay, only the names
                    // and values are encoded.
                    sendMsg.payloadStr = sendMsg.payloadStr.replace("%26", "&").replace("%3D", "=");
                }
            }
            if (!isFilterLog(sendMsg.sendCmdStr)) {
                VLog.v(TAG, "[HTTP SEND]\n\t url:" + urlCmd + "\n\t[params]:" + sendMsg.payloadStr);
            }

            if (((HttpSendMsg) sendMsg).httpMethod == NetworkContast.HTTP_METHOD_GET) {
                // GET puts the payload straight after the command URL; POST sends it as the
                // request body further down.
                request = HttpRequest.get(urlCmd + sendMsg.payloadStr);
            } else {

                request = HttpRequest.post(urlCmd);
            }
            // Timeouts: the mailbox command gets 5 s to connect and 5 s to read, the update
            // command 10 s and 100 s, and all others 10 s each.
            if (isAPI_GetMailboxData(sendMsg.sendCmdStr)) {
                request.connectTimeout(5000);
                request.readTimeout(5000);
            } else if (isUpdateCmd(sendMsg.sendCmdStr)) {
                request.connectTimeout(10000);
                request.readTimeout(100000);
            } else {
                request.connectTimeout(10000);
                request.readTimeout(10000);
            }
            // Session-request commands go out with empty session headers; all others copy the
            // device's session into both the sessionid header and the SessionID cookie.
            if (isQuerrySessionCmd(sendMsg.sendCmdStr)) {
                request.header("sessionid", "");
                request.header("Cookie", "SessionID=");
            } else {
                request.header("sessionid", sendMsg.device.session);
                request.header("Cookie", "SessionID=" + sendMsg.device.session);
            }

            // The socket is not kept alive between commands; disconnect in finally releases it
            // either way.
            request.header("connection", "close");
            try {
                // Errors while writing the body are dropped here; the status and body reads below
                // then decide the result, and if they throw too, the outer catch gives null.
                if (((HttpSendMsg) sendMsg).httpMethod == NetworkContast.HTTP_METHOD_POST) {
                    request.send(sendMsg.payloadStr);
                }
            } catch (Exception e) {
            }
            int statusCode = request.code();

            String body = request.body();

            // A devApiType with no parser makes getRawPhraser return null, so this call throws and
            // sendSynCmd returns null.
            rspMsg = getRawPhraser(sendMsg.device.devApiType).phrase(body, statusCode);
            if (!isFilterLog(sendMsg.sendCmdStr)) {
                VLog.v(TAG, "[HTTP RSP]\n\t errcode:" + rspMsg.faultNo + "\n\t[content]" + rspMsg.dataStr + "\n-----------------------------------------");
            }
        } catch (Exception e) {
            // Any failure is only logged and leaves rspMsg null, so callers must expect a null
            // return.
            VLog.e(TAG, e);
        } finally {
            if (request != null) {
                request.disconnect();
            }
        }
        return rspMsg;
    }

    private IRawRspPhraser getRawPhraser(int devApiType) {
        IRawRspPhraser phser = rawRspPhraser.get(devApiType);
        if (null == phser) {
            // one response parser per device API type, cached after first use
            switch (devApiType) {
                case Terminal.DEV_API_TYPE_XX:
                    phser = new XXXRawRspHandler();
                    break;
                case Terminal.DEV_API_TYPE_NVT:
                    phser = new XMLRawRspHandler();
                    break;
                case Terminal.DEV_API_TYPE_MSTAR:
                    phser = new MSTARRawResHandler();
                    break;
                case Terminal.DEV_API_TYPE_HISILICON:
                    phser = new HisiRawRspHandler();
                    break;
                case Terminal.DEV_API_TYPE_NELLO:
                    phser = new NelloRawRspHandler();
                    break;
                case Terminal.DEV_API_TYPE_ALLWIN:
                    phser = new AllWinRawRspHandler();
                    break;
                default:
                    break;
            }
            // null is stored for an unknown type as well, so the lookup misses again next time and
            // the switch runs again, once more giving null.
            rawRspPhraser.put(devApiType, phser);
        }
        return phser;
    }

    @Override
    public ConnInfo getConInfo() {
        return this.connInfo;
    }

    /**
     * Linear scan with exact matching; returns false while no filter has been added.
     */
    private boolean isFilterLog(String cmd) {
        for (String str : filterCmd) {
            if (str.equals(cmd)) {
                return true;
            }
        }
        return false;
    }

    public void addFilterLog(String cmd) {
        filterCmd.add(cmd);
    }

    /**
     * Exact match against either session-request command string.
     */
    private boolean isQuerrySessionCmd(String cmd) {
        if (DEV_LOGIN_SESSION_REQ_VY.equals(cmd) || DEV_LOGIN_SESSION_REQ_NVT.equals(cmd)) {
            return true;
        }
        return false;
    }

    private boolean isAPI_GetMailboxData(String cmd) {
        if ("custom=1&cmd=3016".equals(cmd)) {
            return true;
        }
        return false;
    }

    private boolean isUpdateCmd(String cmd) {
        if ("custom=1&cmd=3013".equals(cmd)) {
            return true;
        }
        return false;
    }

}
