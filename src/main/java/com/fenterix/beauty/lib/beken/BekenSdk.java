/*
 * Receives camera frames as UDP datagrams and passes each reassembled image to a
 * BlSdk.JpegListener. start spawns a max-priority thread that joins the previous start's thread,
 * binds port 7080, sends the start-image command to CAMERA_IP and feeds each received packet to
 * parseAFrame. When the loop ends, it sends the stop-image command and closes the socket. stop
 * only clears the listener and the flags, so the loop leaves at its next receive return or
 * timeout.
 */
package com.fenterix.beauty.lib.beken;

import android.util.Log;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.comnutils.utils.VRunnable;
import com.dalterex.libs.comnutils.utils.VThreadUtil;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.lib.ISocSdk;
import com.fenterix.beauty.lib.jpeg.BlSdk;
import com.dalterex.libs.comnutils.utils.IoUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 *  Beken wifi 模组
 */
public class BekenSdk implements ISocSdk{
    private static final String TAG = "BekenSdk";
    /**
     * 1472 is the 1500-byte Ethernet MTU minus the 20-byte IP and 8-byte UDP headers, so the
     * buffer holds any unfragmented datagram.
     */
    public static final int UDP_PKT_SIZE = 1472;            //数据报最大1472字节
    public static final int UDP_OTA_SIZE= 100;            //OTA协议过来的最大长度
    private final int CAMERA_UDP_PORT = 7080;
    public final String CAMERA_IP = System.getProperty("camera.ip", "192.168.1.1");
    //固定控制帧
    public static final byte[] CMD_START_IMG = {0x20, 0x36};
    public static final byte[] CMD_STOP_IMG = {0x20, 0x37};
    public static final byte[] CMD_START_OTA = {0x20, 0x38};

    //mic 相关
    public static final byte[] CMD_START_VOICE = {0x30, 0x66};
    public static final byte[] CMD_STOP_VOICE = {0x30, 0x67};

    private BlSdk.JpegListener jpegListener;
    int curPicId = 0;
    int curPicRevLen = 0;
    byte curPicPkgCnt = 0;    //当帧已收包数目
    int revPkgCount = 0;
    private volatile boolean isRunning = false;
    /**
     * True from start until the new thread begins; start ignores calls while it is set, and stop
     * waits for it to clear.
     */
    public volatile boolean isStarting = false;
    private boolean isSocketInit = false;
    DatagramSocket mReceiveSocket = null;
    InetAddress mReceiverAddress  = null;
    /**
     * The thread of the latest start. A receive loop whose thread is no longer this one ends.
     */
    private volatile Thread jpegServerThread = null;

    @Override
    public void setJpegListener(BlSdk.JpegListener listener){
        jpegListener = listener;
    }
    @Override
    public synchronized void start(String ip){
        if (isStarting){
            // 正在运行中
            return;
        }
        isStarting = true;
        // Replacing the field makes the old loop fail its thread check; the new thread joins it so
        // the old stop command and socket close happen before the new bind on the same port.
        Thread previous = jpegServerThread;
        jpegServerThread = new Thread(()->{
            //show live preview
            VLog.i(TAG,"Starting BK MJPEG Server ...");
            isRunning = true;
            isStarting = false;
            // The previous run's loop sends its stop command and closes its socket first.
            try {
                if (previous != null) {
                    previous.join();
                }
            } catch (InterruptedException e) {
                VLog.e(TAG, e);
            }
            //connecting to board camera
            initSocket();
            if (isSocketInit){
                startToRevImg();
            }else{
                VLog.e(TAG, "socket inited failed.");

            }

        }, "jpeg_server");
        jpegServerThread.setPriority(Thread.MAX_PRIORITY);
        jpegServerThread.start();
    }

    private void initSocket(){
        try{
            mReceiverAddress = InetAddress.getByName(CAMERA_IP);
            // Created unbound so reuse-address can be set before binding, as the option requires;
            // the local port matches the camera's port.
            mReceiveSocket = new DatagramSocket((SocketAddress) null);
            mReceiveSocket.setReuseAddress(true);
            mReceiveSocket.bind(new InetSocketAddress(CAMERA_UDP_PORT));
            mReceiveSocket.setSoTimeout(500);
            isSocketInit = true;
        } catch (Exception e){
            isSocketInit = false;
            IoUtils.closeSilently(mReceiveSocket);
            VLog.e(TAG, e);
        }
    }
    private void startToRevImg(){
        VLog.v(TAG, "start to running...");
        DatagramPacket startPacket;
        VLog.v(TAG, "REV ip addr:" + mReceiverAddress.toString());
        startPacket = new DatagramPacket(CMD_START_IMG, CMD_START_IMG.length, mReceiverAddress,
                CAMERA_UDP_PORT);
        try {
            // Five seconds per receive bounds how long the loop takes to notice stop or a newer
            // start.
            mReceiveSocket.setSoTimeout(5000);
            mReceiveSocket.send(startPacket);
        }catch (Exception e){
            VLog.e(TAG, e);
        }
        byte[] pkt_rev = new byte[UDP_PKT_SIZE];
        DatagramPacket packet = new DatagramPacket(pkt_rev, pkt_rev.length);
        while (isRunning && jpegServerThread == Thread.currentThread()){
            try {
                mReceiveSocket.receive(packet);
                if (packet.getLength() > 0){
                    parseAFrame(packet.getData(), packet.getLength());
                }
            }catch (Exception ex){
                // Timeouts land here too; after a 100 ms pause the loop checks its conditions
                // again.
                VLog.e(TAG, ex);
                VThreadUtil.sleep(100);
            }
        }
        VLog.i(TAG, "thread loop break!!");
        //接收图片结束调用
        DatagramPacket stop_packet = new DatagramPacket(CMD_STOP_IMG, CMD_STOP_IMG.length,mReceiverAddress,
                CAMERA_UDP_PORT);
        try{
            mReceiveSocket.setSoTimeout(5000);
            mReceiveSocket.send(stop_packet);
            VLog.i(TAG, "send  stop rev img cmd done.");
        }catch (IOException e){
            VLog.e(TAG, "error for catch data "+ e.getMessage());
        }finally {
            IoUtils.closeSilently(mReceiveSocket);
        }
    }

    /**
     * Reused for every frame, so a frame needing more than 102400 bytes is dropped, and a finished
     * frame is copied out before delivery.
     */
    private final byte[] picData = new byte[100 * 1024]; // 独立出来，防止没必要的new，单帧最大100k
    private void parseAFrame(byte[] uData, int ulen){
        /*
         * 当开启镜子后这个可能不是一个图片的开始
         */
        revPkgCount ++;
        // The 4-byte header holds the frame id, an end-of-frame flag, the frame's packet count and
        // a page number; the rest is image data.
        if (uData == null || ulen < 4 || ulen > uData.length){
            return;
        }
        int frameId = uData[0] &0xff;
        byte isEOF = uData[1];
        byte picPkgCnt = uData[2];
        byte frameNoInPages = uData[3];
        if (MyApplication.isJniDebug){
            Log.i(TAG, String.format("frameId:%d,isEOF:%d,picPkgCnt:%d,frameNoInPagess:%d",
                    frameId, isEOF, picPkgCnt, frameNoInPages));
        }
        int revLen = ulen - 4;
        // A packet with an unexpected id resets state to that id and its own payload is discarded:
        // if frame 10 arrives while 8 is expected, its first packet is lost, its count falls short
        // at end-of-frame and it is dropped, and frame 11 then matches.
        if (curPicId == frameId){
            // The check is written as a subtraction so it cannot overflow: with 102000 bytes held,
            // a 1468-byte payload exceeds the 400 left and the frame is abandoned.
            if (curPicRevLen < 0 || revLen > picData.length - curPicRevLen){
                // 单帧超出最大长度，丢弃该帧
                curPicPkgCnt = 0;
                curPicId = 0;
                curPicRevLen = 0;
                return;
            }
            System.arraycopy(uData, 4, picData, curPicRevLen, revLen);
            curPicRevLen += revLen;
            curPicPkgCnt  += 1;
            if (isEOF == 1){
                // Delivered only if the packets gathered equal the header's count; both are bytes
                // that wrap alike, so counts above 127 still compare correctly.
                if (curPicPkgCnt == picPkgCnt && jpegListener != null){
                    byte[] imgData = new byte[curPicRevLen];
                    System.arraycopy(picData, 0, imgData, 0, curPicRevLen);
                    jpegListener.showJpeg(imgData, curPicId, (byte)0xff, null);
                }else {
                    Log.e(TAG, "drop pkt,g_pkt_cnt:" + curPicPkgCnt + ",pkt_cnt:" + picPkgCnt + ",i:" + revPkgCount);
                }
                revPkgCount = 0;
                curPicId ++;
                curPicPkgCnt = 0;
                curPicRevLen = 0;
            }
            // A frame that exactly fills the buffer is abandoned as well.
            if (curPicRevLen > picData.length -1){
                curPicPkgCnt = 0;
                curPicId = 0;
                curPicRevLen = 0;
            }
        }else{
            curPicId = frameId;
            curPicPkgCnt = 0;
            curPicRevLen = 0;
        }
    }

    private void sendStopRevImg(){
        new VRunnable("stop_img_rev"){
            @Override
            public void vrun() {
                try{
                    InetAddress receiverAddress = InetAddress.getByName(CAMERA_IP);
                    DatagramSocket outSocket = new DatagramSocket();
                    DatagramPacket stop_packet = new DatagramPacket(CMD_STOP_IMG, CMD_STOP_IMG.length,receiverAddress,
                                CAMERA_UDP_PORT);
                        outSocket.send(stop_packet);
                        outSocket.disconnect();
                        outSocket.close();
                    VLog.d(TAG, "send cmd stop finish");
                }catch (Exception e){
                    VLog.e(TAG, e);
                }
            }
        }.start();
    }

    @Override
    public synchronized void  stop(){
        VLog.v(TAG, "start to stop...");
        // 要确保要start结束后，才能执行stop.
        int waitStart = 0;
        // Waits up to 5000 ms in 200 ms steps for a pending start's thread to begin, so that
        // thread cannot set isRunning again after this clears it.
        while (waitStart < 5000){
            if (isStarting){
                VThreadUtil.sleep(200);
                waitStart += 200;
            }else{
                break;
            }
        }
        jpegListener = null;
        // 取消保存免得start false但是还是在收图片
        isStarting = false;
        // Does not wait for the receive thread, which ends by itself, sending the stop command and
        // closing its socket.
        isRunning = false;
        VLog.v(TAG, "stop done.");
    }
}
