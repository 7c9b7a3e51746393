package com.fenterix.beauty.lib.jpeg;

import com.dalterex.libs.comnutils.utils.CommonUtil;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.IDataHandler;
import com.dalterex.libs.transport.constant.NetworkContast;
import com.dalterex.libs.transport.exception.TransportUnInitiallizedException;
import com.dalterex.libs.transport.impl.tcp.TcpTransport;
import com.dalterex.libs.transport.model.AsynRspMsg;
import com.dalterex.libs.transport.model.ConnInfo;
import com.fenterix.beauty.lib.ISocSdk;

import java.util.Arrays;

/**
 * Wi-Fi module that streams JPEG frames and g-sensor packets over TCP (camera:avDataPort).
 * Each message is a type byte, a 4-byte big-endian length of the rest, then the rest.
 */
public class BlSdk implements ISocSdk {
    private static final String TAG = "BlSdk";
    public static final int MSG_TYPE_FRAME = 1;
    public static final int MSG_TYPE_GSENSOR = 2;
    private static final int HEADER_LEN = 5;                    // type + 4-byte length
    private static final int FRAME_HEADER_LEN = 6;              // seq(4) + quality + appendix length
    private static final int MAX_MSG_LEN = 8 * 1024 * 1024;     // larger lengths mean a broken stream
    /**
     * Connect timeout and read timeout of the socket: a camera that sends nothing for this long is
     * taken as gone.
     */
    private static final int SOCKET_TIMEOUT = 10000;

    public interface JpegListener {
        void showJpeg(byte[] jpeg, long seq, byte quality, byte[] appendix);

        void onGsensor(byte[] data, int len);
    }

    private static final BlSdk instance = new BlSdk();
    private volatile JpegListener jpegListener;
    private volatile TcpTransport transport;

    private BlSdk() {
    }

    public static BlSdk getInstance() {
        return instance;
    }

    @Override
    public void setJpegListener(JpegListener listener) {
        jpegListener = listener;
    }

    /**
     * Connects to ip:avDataPort on a background thread. A running connection is closed first.
     */
    @Override
    public synchronized void start(final String ip) {
        disconnect();
        final TcpTransport tcp = new TcpTransport();
        transport = tcp;
        new Thread(() -> connect(tcp, ip), "bl_av_connect").start();
    }

    private void connect(TcpTransport tcp, String ip) {
        ConnInfo connInfo = new ConnInfo();
        connInfo.ipAddr = ip;
        connInfo.port = NetworkContast.avDataPort;
        try {
            tcp.enblaeNio(false);
            tcp.setTimeout(SOCKET_TIMEOUT);
            tcp.setDataHandler(new MsgHandler());
            tcp.init(connInfo);
            tcp.start();
            VLog.i(TAG, "connected to " + ip + ":" + connInfo.port);
        } catch (TransportUnInitiallizedException e) {
            VLog.e(TAG, "connect " + ip + ":" + connInfo.port + " failed", e);
            tcp.stop(true);
            return;
        }
        // stop() came while connecting: TcpTransport.stop waits for start, so it is closed here.
        if (transport != tcp) {
            tcp.stop(true);
        }
    }

    @Override
    public synchronized void stop() {
        VLog.v(TAG, "stop");
        jpegListener = null;
        disconnect();
    }

    private void disconnect() {
        TcpTransport tcp = transport;
        transport = null;
        // A connection still being set up is closed by its connect thread.
        if (tcp != null && tcp.isRunning()) {
            tcp.stop(true);
        }
    }

    /**
     * Buffers the stream of one connection and hands on every complete message.
     */
    private class MsgHandler implements IDataHandler {
        private byte[] buf = new byte[64 * 1024];
        private int bufLen = 0;

        @Override
        public void handleData(byte[] datas, int len) {
            if (bufLen + len > buf.length) {
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, bufLen + len));
            }
            System.arraycopy(datas, 0, buf, bufLen, len);
            bufLen += len;
            int pos = 0;
            while (bufLen - pos >= HEADER_LEN) {
                int msgLen = CommonUtil.byte4ToInt(buf, pos + 1);
                if (msgLen < 0 || msgLen > MAX_MSG_LEN) {
                    VLog.e(TAG, "bad message length:" + msgLen + ", buffered data dropped");
                    pos = bufLen;
                    break;
                }
                if (bufLen - pos - HEADER_LEN < msgLen) {
                    break;
                }
                onMessage(buf[pos], buf, pos + HEADER_LEN, msgLen);
                pos += HEADER_LEN + msgLen;
            }
            bufLen -= pos;
            System.arraycopy(buf, pos, buf, 0, bufLen);
        }

        @Override
        public void handleData(AsynRspMsg asynRspMsg) {
        }

        @Override
        public void handleDataException(int errCode) {
            VLog.w(TAG, "av data connection ended, code:" + errCode);
        }
    }

    private void onMessage(int type, byte[] data, int offset, int len) {
        JpegListener listener = jpegListener;
        if (listener == null) {
            return;
        }
        if (type == MSG_TYPE_FRAME) {
            int appendixLen = len < FRAME_HEADER_LEN ? 0 : data[offset + 5] & 0xff;
            if (len < FRAME_HEADER_LEN + appendixLen) {
                VLog.w(TAG, "short frame message:" + len);
                return;
            }
            long seq = CommonUtil.byte4ToInt(data, offset) & 0xffffffffL;
            byte quality = data[offset + 4];
            int jpegStart = offset + FRAME_HEADER_LEN + appendixLen;
            byte[] appendix = appendixLen == 0 ? null
                    : Arrays.copyOfRange(data, offset + FRAME_HEADER_LEN, jpegStart);
            listener.showJpeg(Arrays.copyOfRange(data, jpegStart, offset + len), seq, quality, appendix);
        } else if (type == MSG_TYPE_GSENSOR) {
            listener.onGsensor(Arrays.copyOfRange(data, offset, offset + len), len);
        } else {
            VLog.w(TAG, "unknown message type:" + type);
        }
    }
}
