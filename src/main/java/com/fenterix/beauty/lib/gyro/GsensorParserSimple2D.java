package com.fenterix.beauty.lib.gyro;

import com.dalterex.libs.comnutils.utils.VLog;
import com.fenterix.beauty.lib.tcp.CmdDataServer;

/**
 * Adds the command channel to GsensorParser2D: frames from CmdDataServer (0xff, length of the rest,
 * devType, cmd, data, xor check) may arrive split or several in one read, so they are buffered and
 * each complete frame is handed to onAngleData, which sets the device type and passes the commands
 * of command devices (type 86) to the DeviceMsgListener.
 */
public class GsensorParserSimple2D extends GsensorParser2D {
    private static final int MAGIC_ID = 0xff;
    private static final int MIN_FRAME_LEN = 6;        // 0xff | len | devType | cmd | data | check
    private static final int HB_CMD = 0x01;
    private final byte[] pending = new byte[1024];     // holds more than the longest frame (257 bytes)
    private int pendingLen = 0;
    private volatile boolean isDevTypeKnown = false;
    private DeviceMsgListener msgListener;

    public synchronized void onDeviceTypeData(byte[] buf, int len) {
        if (buf == null) {
            return;
        }
        len = Math.min(len, buf.length);
        for (int off = 0; off < len; ) {
            int n = Math.min(len - off, pending.length - pendingLen);
            System.arraycopy(buf, off, pending, pendingLen, n);
            pendingLen += n;
            off += n;
            parsePending();
        }
    }

    private void parsePending() {
        int pos = 0;
        while (pos < pendingLen) {
            if ((pending[pos] & 0xff) != MAGIC_ID) {
                pos++;
                continue;
            }
            if (pendingLen - pos < 2) {
                break;
            }
            int frameLen = 2 + (pending[pos + 1] & 0xff);
            if (frameLen < MIN_FRAME_LEN) {
                pos++;
                continue;
            }
            if (pendingLen - pos < frameLen) {
                break;
            }
            byte check = 0;
            for (int i = pos + 2; i < pos + frameLen - 1; i++) {
                check ^= pending[i];
            }
            if (check != pending[pos + frameLen - 1]) {
                VLog.w(TAG, "frame check failed, skipped");
                pos++;
                continue;
            }
            onAngleData(pending, pos + frameLen, pos);
            isDevTypeKnown = true;
            pos += frameLen;
        }
        pendingLen -= pos;
        System.arraycopy(pending, pos, pending, 0, pendingLen);
    }

    /**
     * @return the device type, or -1 while no frame has announced it.
     */
    @Override
    public int getDevType() {
        return isDevTypeKnown ? super.getDevType() : -1;
    }

    /**
     * Sends one heartbeat frame for the current device type, on its own thread like sendSexCmd.
     */
    public void sendHBCmd(final CmdDataServer cmdDataServer) {
        final byte[] frame = new byte[MIN_FRAME_LEN];
        frame[0] = (byte) MAGIC_ID;
        frame[1] = (byte) (MIN_FRAME_LEN - 2);
        frame[2] = (byte) super.getDevType();
        frame[3] = (byte) HB_CMD;
        frame[4] = (byte) 0;
        frame[5] = (byte) (frame[2] ^ frame[3] ^ frame[4]); // 异或校验
        VLog.v(TAG, "send hb cmd");
        new Thread(() -> cmdDataServer.sendCmd(frame), "send_hb").start();
    }

    @Override
    public void setDeviceMsgListener(DeviceMsgListener deviceMsgListener) {
        msgListener = deviceMsgListener;
        super.setDeviceMsgListener(deviceMsgListener);
    }

    /**
     * Clears the angle and image state of the last mode; unlike clear(), keeps the listener.
     */
    public void clearLastModeData() {
        DeviceMsgListener listener = msgListener;
        clear();
        super.setDeviceMsgListener(listener);
    }
}
