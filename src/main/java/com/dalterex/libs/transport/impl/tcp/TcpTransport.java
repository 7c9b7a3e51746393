/*
 * Implements a long-lived TCP transport. init() builds a blocking Socket or a non-blocking
 * SocketChannel, plus a TCPReceiverThread bound to it. start() connects and launches that thread,
 * and stop() asks the thread to finish and may wait for it. start throws unless init has
 * succeeded, and both stop and the receiver's end clear isInited, so each new start needs a new
 * init. isRunning follows the receiver through the onStart/onEnd callbacks, while one-shot
 * requests use TCPSocketUtils on a separate connection.
 */
package com.dalterex.libs.transport.impl.tcp;

import android.os.Looper;

import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.IDataHandler;
import com.dalterex.libs.transport.LongConnTransport;
import com.dalterex.libs.transport.OnLongConnTracsportListener;
import com.dalterex.libs.transport.constant.ThreadPriority;
import com.dalterex.libs.transport.constant.TransportConstants;
import com.dalterex.libs.transport.exception.TransportUnInitiallizedException;
import com.dalterex.libs.transport.listener.DownloadProgressListener;
import com.dalterex.libs.transport.listener.UploadProgressListener;
import com.dalterex.libs.transport.model.AsynRspMsg;
import com.dalterex.libs.transport.model.ConnInfo;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.SendMsg;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

public class TcpTransport extends LongConnTransport implements OnLongConnTracsportListener {

    private static final String TAG = "TcpTransport";

    private ConnInfo connInfo;
    private TCPReceiverThread recThread  = null;
    private int msgId  = 0;

    private volatile boolean isInited = false;
    /**
     * Written from the receiver thread through onStart/onEnd, hence volatile.
     */
    private volatile boolean isRunning = false;
    /**
     * Bounded to 100 messages by init(); when it is full, the receiver blocks in put() until
     * something is taken.
     */
    private LinkedBlockingQueue<AsynRspMsg> recvQueue = null;
    private Socket socket = null;
    private SocketChannel channel = null;
    /**
     * Read only in init(), so changing it later does not affect an existing receiver.
     */
    private boolean isUseNio = true;
    private int timeout = TransportConstants.TCP_TIME_OUT;
    private int priority = ThreadPriority.VIDEO_TCP_DATA_PRIORITY;
    /**
     * Handed to the receiver in init(), so setDataHandler must be called before init to take
     * effect.
     */
    private IDataHandler dataHandler;
    public TcpTransport() {
    }

    @Override
    public void init(ConnInfo connInfo)
            throws TransportUnInitiallizedException {
        this.connInfo = connInfo;
        recvQueue = new LinkedBlockingQueue<AsynRspMsg>(100);
        if (!isUseNio) {
            try {
                socket = new Socket();
                socket.setSendBufferSize(16384);
                socket.setReceiveBufferSize(16384);
                // This timeout applies to every blocking read, so a peer silent that long ends the
                // receiver with a SocketTimeoutException, reported as AV_TCP_EXP.
                socket.setSoTimeout(timeout);
                socket.setTcpNoDelay(true);
            } catch (Exception e) {
                throw new TransportUnInitiallizedException(
                        "create receive socket failed.", e);
            }
        }else {
            try {
                channel = SocketChannel.open();
                // Non-blocking mode is required to register the channel with the receiver's
                // selector, and it also lets connect() in start() return before the handshake
                // ends.
                channel.configureBlocking(false);
                channel.socket().setSendBufferSize(16384);
                channel.socket().setReceiveBufferSize(16384);
                channel.socket().setTcpNoDelay(true);
            } catch (Exception e) {
                throw new TransportUnInitiallizedException(
                        "create receive socket failed.", e);
            }
        }

        try {
            // The constructor casts its param by isUseNio, so the matching object must be passed
            // here.
            recThread = new TCPReceiverThread(this.connInfo.ipAddr + "_" + this.connInfo.port, isUseNio, recvQueue,  isUseNio ? channel : socket, dataHandler);
            // Registering this as listener lets the receiver drive isRunning and isInited.
            recThread.setOnLongConnTracsportListener(this);
        } catch (Exception e) {
            throw new TransportUnInitiallizedException(
                    "create receive thread failed.", e);
        }
        isInited = true;
    }

    @Override
    public synchronized void start() throws TransportUnInitiallizedException {
        if (!isInited) {
            throw new TransportUnInitiallizedException("start() called before init(). transport layer is not initialized.");
        }

        try {
            InetSocketAddress socAddr = new InetSocketAddress(this.connInfo.ipAddr, this.connInfo.port);
            if (!isUseNio) {
                socket.connect(socAddr, timeout);
            }else {
                // May return before the handshake completes; the receiver finishes the connect
                // when the selector reports OP_CONNECT.
                channel.connect(socAddr);
                VLog.v(TAG, "@@@@@@@@@receive buffer:" + channel.socket().getReceiveBufferSize());
            }
        } catch (IOException e) {
            IoUtils.closeSilently(isUseNio ? channel : socket);
            throw new TransportUnInitiallizedException(
                    "create receive socket failed.", e);
        }

        recThread.setPriority(priority);
        // Avoids a second Thread.start when start() is repeated after one init.
        if (!recThread.hasBeenStarted()) {
            recThread.start();
        }
        long beginTime = System.currentTimeMillis();
        VLog.v(TAG, "---recThread.start():" + beginTime);
        int slept = 0;
        // Waits up to 2000 ms in 100 ms steps for the receiver to report running; an interrupt
        // ends the wait early, and start() returns normally either way.
        while (!(recThread.isRunning()) && slept < 2000) {
            slept += 100;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }


    @Override
    public ConnInfo getConInfo() {
        return this.connInfo;
    }

    @Override
    public RspMsg sendSynCmd(SendMsg msg) {
        // Uses a new short-lived connection to the message's own destination, not the long
        // connection.
        return TCPSocketUtils.sendCmd(msg.dstAddr, msg.dstPort, msg);
    }

    @Override
    public void stop() {
        stop(false);
    }

    @Override
    public synchronized void stop(boolean force) {
        if (recThread == null) {
            return;
        }
        try {
            this.recThread.done(force);
            boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
            long start = System.currentTimeMillis();
            while (!force && this.recThread.isRunning()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
                if (isMainThread) {
                    if ((System.currentTimeMillis() - start) > 500) {
                        if ((System.currentTimeMillis() - start) < 1000) {
                            this.recThread.done(true);
                        }else {
                            break;
                        }
                    }
                }else {
                    if ((System.currentTimeMillis() - start) > 5000) {
                        if ((System.currentTimeMillis() - start) < 5500) {
                            this.recThread.done(true);
                        }else {
                            break;
                        }
                    }
                }
            }
        }finally {
            isRunning = false;
            isInited = false;
        }
    }

    public int generateMsgId() {
        // Yields 1, 2, ... up to Integer.MAX_VALUE, then returns 0 and starts again at 1.
        if (msgId >= Integer.MAX_VALUE) {
            msgId = 0;
        }else {
            msgId++;
        }
        return msgId;
    }

    @Override
    public void setDataHandler(IDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    @Override
    public void download(String remoteFilePath, File savedFile, DownloadProgressListener listener, boolean resume) {
        throw new UnsupportedOperationException("unsupport download.");
    }

    @Override
    public void upload(String remoteFilePath, File localFile, UploadProgressListener listener) {
        throw new UnsupportedOperationException("unsupport upload.");
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Takes effect only at the next init().
     */
    public void enblaeNio(boolean isUseNio) {
        this.isUseNio = isUseNio;
    }
    /**
     * Used by init() for SO_TIMEOUT and by start() for the blocking connect, so it must be set
     * before init.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    /**
     * Applied to the receiver thread in start().
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void onStart() {
        isRunning = true;
    }

    @Override
    public void onEnd() {
        isRunning = false;
        isInited = false;
    }

}
