package com.fenterix.beauty.lib.tcp;

import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.constant.NetworkContast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Command channel: TCP client of camera:ctrlPort. A reader thread hands every read to the
 * listener; the end of the connection, or a failure, is reported through socketStopped.
 */
public class CmdDataServer {
    private static final String TAG = "CmdDataServer";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_BUF_SIZE = 1024;

    public interface CmdSocketListener {
        void onDeviceTypeData(byte[] data, int len);

        /**
         * @param reason ErrCode.AV_TCP_DISCONNECTED when the camera closed the connection,
         *               ErrCode.AV_TCP_EXP when connecting or reading failed.
         */
        void socketStopped(int reason);
    }

    private volatile Socket socket;
    private volatile CmdSocketListener listener;

    /**
     * Connects on a new reader thread. Ignored while a connection is open or being opened.
     */
    public synchronized void start(final String ip, CmdSocketListener listener) {
        if (socket != null) {
            VLog.w(TAG, "already started");
            return;
        }
        this.listener = listener;
        final Socket s = new Socket();
        socket = s;
        new Thread(() -> readLoop(s, ip), "cmd_reader").start();
    }

    private void readLoop(Socket s, String ip) {
        int reason = ErrCode.AV_TCP_DISCONNECTED;
        try {
            s.connect(new InetSocketAddress(ip, NetworkContast.ctrlPort), CONNECT_TIMEOUT);
            s.setTcpNoDelay(true);
            VLog.i(TAG, "connected to " + ip + ":" + NetworkContast.ctrlPort);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[READ_BUF_SIZE];
            int n;
            while ((n = in.read(buf)) > 0) {
                CmdSocketListener l = listener;
                if (l != null) {
                    l.onDeviceTypeData(buf, n);
                }
            }
        } catch (Exception e) {
            reason = ErrCode.AV_TCP_EXP;
            if (socket == s) {
                VLog.e(TAG, e);
            }
        } finally {
            IoUtils.closeSilently(s);
            // After stop() the socket and listener are gone: a closing by the app is not reported.
            CmdSocketListener l = null;
            synchronized (this) {
                if (socket == s) {
                    socket = null;
                    l = listener;
                }
            }
            if (l != null) {
                VLog.i(TAG, "socket stopped:" + reason);
                l.socketStopped(reason);
            }
        }
    }

    /**
     * Writes one command. Dropped, with a log line, when not connected.
     */
    public void sendCmd(byte[] cmd) {
        Socket s = socket;
        if (s == null || !s.isConnected() || cmd == null) {
            VLog.w(TAG, "not connected, cmd dropped");
            return;
        }
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write(cmd);
                out.flush();
            }
        } catch (IOException e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Closes the connection; the listener gets no further calls.
     */
    public synchronized void stop() {
        listener = null;
        Socket s = socket;
        socket = null;
        IoUtils.closeSilently(s);
    }
}
