/*
 * Decodes a byte stream of device frames into tilt angles and pairs them with a small queue of
 * camera images. onAngleData finds the 0xff frame marker. It passes command frames to the listener
 * and turns sensor frames into a 0 to 360 angle, which newGAngleData damps and keeps in a
 * four-sample ring. newImgData queues up to two images and showImgData hands out the oldest.
 * getAngleData averages the newest two samples per queued image, so its result depends on how many
 * images are waiting. sendSexCmd builds command frames in the same format, and clear resets the
 * shared state.
 */
package com.fenterix.beauty.lib.gyro;

import android.util.Log;

import com.dalterex.libs.comnutils.utils.VLog;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.lib.DevType;
import com.fenterix.beauty.lib.tcp.CmdDataServer;

import java.util.concurrent.atomic.AtomicInteger;

public class GsensorParser2D {
    public final String TAG = getClass().getSimpleName();
    //    ===================协议部分
    private final int MAGIC_ID = 0xff;
    /**
     * Frame sizes in bytes: 11 for a sensor frame, 6 for a command frame, both counting the marker
     * and length bytes.
     */
    private final int MAX_LEN = 0x0b;
    private final int MAX_LEN_SEX = 0x06;
    public int x;
    public int y;
    public int z;

    private int devType = DevType.NO_GSENSOR;
    private static final float GDATA_FAC = 2f;
    private static final int GDATA_OFFSET = 0;
    private static int MAX_IMG_DATA_CACHE = 2;
    /**
     * Comes to 4: two angle samples for each of the two image slots.
     */
    private static final int GDATA_CACHE_SIZE = (int) ((MAX_IMG_DATA_CACHE * GDATA_FAC));
    private byte[][] imgDataBytes = new byte[MAX_IMG_DATA_CACHE][];
    private volatile int imgWritePos = 0;

    private AtomicInteger imgCount = new AtomicInteger();
    /**
     * Counts the first 4 samples, which are stored unfiltered.
     */
    private int initGDataSize = 0;
    private int curGAnglePos = 0;
    private float[] cachedGDatas = new float[GDATA_CACHE_SIZE];
    /**
     * Starting at -1 means a first sample above 179 differs by more than 180 and is marked as a
     * wrap.
     */
    private float lastOrginAngle = -1;
    /**
     * Set to 1 on a wrap sample, counted up by each later sample and back to 0 on the fourth, so
     * it stays set while the wrap sample is still in the four-sample window.
     */
    private int entered360Area = 0;
    boolean isDataExePoint = false;
    private boolean isFirstShow = true;
    public FpsStatis fpsStatis = new FpsStatis();
    private DeviceMsgListener deviceMsgListener;

    /**
     * len is an end index into buf, not a count from offset. After the first 0xff, frames are
     * taken as back to back; a short frame or unknown type ends parsing.
     */
    public void onAngleData(byte[] buf, int len, int offset) {
        if (fpsStatis.gsensorStartTime == 0) {
            fpsStatis.gsensorStartTime = System.currentTimeMillis();
        }
        fpsStatis.gsensorCount++;
        int start_pos = offset;
        for (int i = offset;
             i < len; i++) {
            if ((buf[i] & 0xff) == MAGIC_ID) {
                start_pos = i;
                break;
            }
        }
        int gsensor_msg_count = 0;
        while (start_pos + 6 <= len) { // 0xff | len | devType | cmd| cmd data| check
            // The length byte counts the bytes after it, so a frame needs 2 plus that many; a
            // partial frame stops the loop.
            if (len - start_pos < 2 + (buf[start_pos + 1] & 0xff)) {
                break;
            }
            devType = buf[start_pos + 2] & 0xff;
            if (DevType.isSex(devType)) {
                VLog.w(TAG, "devType :" + devType);

                int cmd = buf[start_pos + 4] & 0xff;
                if (null != deviceMsgListener) {
                    deviceMsgListener.onCmd(cmd);
                }
                start_pos += MAX_LEN_SEX;
            } else if (DevType.isGSensor(devType)) {
                if (start_pos + MAX_LEN > len) break;
                // Bytes 4-5 and 8-9 are signed big-endian 16-bit values; the cast to short keeps
                // the sign.
                x = (short) (((buf[start_pos + 4]) << 8) + (buf[start_pos + 5] & 0xff));
                z = (short) (((buf[start_pos + 8]) << 8) + (buf[start_pos + 9] & 0xff));
                float gsensor = (float) (Math.atan2(x, z) * 180 / Math.PI); // x, z 翻转下
                // atan2 gives -180 to 180; adding 360 maps e.g. -90 to 270, so stored angles lie
                // in 0 to 360.
                if (gsensor < 0) {
                    gsensor = 360 + gsensor;
                }
                newGAngleData(gsensor);
                gsensor_msg_count++;
                start_pos += MAX_LEN;

                if (MyApplication.isJniDebug) {
                    Log.w(TAG, "msgCount :" + gsensor_msg_count);
                }
            } else {
                break;
            }
        }
    }

    public int getDevType() {
        return devType;
    }


    /**
     * Jumps of more than 30 and less than 180 degrees move only a third of the way: last 100 and
     * new 160 give 120. Larger jumps are treated as wraps and kept.
     */
    private float filterData(float orgin_angle) {
        float diff_value = orgin_angle - lastOrginAngle;
        float distance_clock = Math.abs(diff_value);
        if (distance_clock > 30 && distance_clock < 180) {
            orgin_angle = lastOrginAngle + diff_value / 3;
        }
        return orgin_angle;
    }

    public void newGAngleData(float orgin_angle) {
        if (initGDataSize < GDATA_CACHE_SIZE) {
            initGDataSize++;
        } else {
            orgin_angle = filterData(orgin_angle);
        }
        cachedGDatas[curGAnglePos] = orgin_angle;
        curGAnglePos = (curGAnglePos + 1) % GDATA_CACHE_SIZE;
        // A jump over 180 means the angle wrapped across 0/360, e.g. 355 then 3.
        isDataExePoint = Math.abs(orgin_angle - lastOrginAngle) > 180;
        if (isDataExePoint) {
            entered360Area = 1;
        } else {
            if (entered360Area > 0) {
                entered360Area++;
                if (entered360Area > GDATA_CACHE_SIZE) {
                    entered360Area = 0;
                }
            }
        }
        lastOrginAngle = orgin_angle;
    }

    /**
     * @return 平均滤波
     */
    public float getAngleData() {
        // The window is two samples per queued image, so 0 to 4 samples. With no image queued the
        // window is empty and the last angle is returned.
        int cacheNum = (int) (imgCount.get() * GDATA_FAC);
        float angle;
        if (initGDataSize < GDATA_CACHE_SIZE || cacheNum <= GDATA_OFFSET) {
            return lastOrginAngle;
        }

        // Near a wrap, values above 180 are shifted down by 360 so 358 and 2 average to 0, not
        // 180; a negative mean such as -7 from 350 and 356 becomes 353.
        if (entered360Area > 0) {
            int dataCount = cacheNum - GDATA_OFFSET;
            float sum = 0;
            for (int i = 0; i < dataCount; i++) {
                // Walks back from the newest sample; pos can reach -4 and is wrapped by adding 4.
                int pos = curGAnglePos - i - 1 - GDATA_OFFSET;
                if (pos < 0) {
                    pos = pos + GDATA_CACHE_SIZE;
                }
                float value = cachedGDatas[pos];
                if (value > 180) {
                    value -= 360;
                }
                sum += value;
            }
            angle = sum / dataCount;
            if (angle < 0) {
                angle += 360;
            }
        } else {
            int dataCount = cacheNum - GDATA_OFFSET;
            float sum = 0;
            for (int i = 0; i < dataCount; i++) {
                int pos = curGAnglePos - i - 1 - GDATA_OFFSET;
                if (pos < 0) {
                    pos = pos + GDATA_CACHE_SIZE;
                }
                sum += cachedGDatas[pos];
            }
            angle = sum / dataCount;
        }
        return angle;
    }

    public float onPhoneGData(float x, float y, float z) {
        // Unlike device frames, this angle stays in -180 to 180 and is neither filtered nor
        // cached.
        float angle = (float) (Math.atan2(x, y) * 180 / Math.PI);
        if (MyApplication.isJniDebug) {
            Log.d(TAG, "x = " + x + ",y:" + y + ",z:" + z);
            Log.v(TAG, "angle：" + angle);
        }

        return angle;
    }

    public void newImgData(byte[] imgBuf) {
        if (MyApplication.isJniDebug) {
            Log.w(TAG, "image --- ");
        }
        // With two slots, a third image overwrites the oldest and the count stays at 2.
        imgDataBytes[imgWritePos] = imgBuf;
        imgWritePos = (imgWritePos + 1) % MAX_IMG_DATA_CACHE;
        if (imgCount.get() < MAX_IMG_DATA_CACHE) {
            imgCount.incrementAndGet();
        }
    }


    /**
     * Returns the oldest queued image and lowers the count, or null when none waits. With write
     * slot 0 and count 2 it reads slot 0-2+2 = 0, then slot 1. A lower count also shrinks the
     * window getAngleData averages.
     */
    public byte[] showImgData() {
        byte[] img = null;
        int count = imgCount.get();
        if (count > 0) {
            int imgPos = imgWritePos - count;
            if (imgPos < 0) {
                imgPos += MAX_IMG_DATA_CACHE;
            }
            img = imgDataBytes[imgPos];
            imgCount.decrementAndGet();
        } else if (count > 0 && isFirstShow) {
            isFirstShow = false;
            img = imgDataBytes[0];
        }
        return img;
    }

    /**
     * Runs on a new thread; curSexCmd is guarded by this object's lock. Picking the active command
     * again sends 0 and clears it: position 2 sends 3, a second position 2 sends 0.
     */
    public synchronized void sendSexCmd(final CmdDataServer cmdDataServer, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int curCmd = position + 1;
                synchronized (GsensorParser2D.this) {
                    if (curCmd == curSexCmd) {
                        curSexCmd = -1;
                        curCmd = 0;
                    } else {
                        curSexCmd = curCmd;
                    }
                }
                VLog.v(TAG, "send cmd:" + curCmd);
                byte[] mBuffer = new byte[MAX_LEN_SEX];
                mBuffer[0] = (byte) MAGIC_ID;
                // Length 4 counts the bytes after it, matching the parser's check; the last byte
                // is the XOR of bytes 2 to 4.
                mBuffer[1] = (byte) (MAX_LEN_SEX - 2);
                mBuffer[2] = (byte) DevType.SEX;
                mBuffer[3] = (byte) 0;
                mBuffer[4] = (byte) curCmd;
                mBuffer[5] = (byte)
                        (mBuffer[3] ^ mBuffer[2] ^ mBuffer[4]); // 异或校验
                cmdDataServer.sendCmd(mBuffer);
            }
        }).start();
    }

    public interface DeviceMsgListener {
        void onCmd(int cmd);
    }

    /**
     * Last command sent, 1-based, or -1 when none is active.
     */
    private int curSexCmd = -1;

    /**
     * Drops the listener too, so it must be set again after clear; devType, x and z keep their
     * values.
     */
    public void clear() {
        initGDataSize = 0;
        curGAnglePos = 0;
        cachedGDatas = new float[GDATA_CACHE_SIZE];
        lastOrginAngle = -1;
        entered360Area = 0;
        isFirstShow = true;
        imgWritePos = 0;
        imgCount.set(0);
        fpsStatis.clear();
        deviceMsgListener = null;
    }

    public void setDeviceMsgListener(DeviceMsgListener deviceMsgListener) {
        this.deviceMsgListener = deviceMsgListener;
    }
}
