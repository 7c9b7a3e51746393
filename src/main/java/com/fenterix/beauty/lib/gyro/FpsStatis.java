package com.fenterix.beauty.lib.gyro;

public class FpsStatis {
    public long imgCount = 0;
    public long imgStartTime = 0;
    public long gsensorCount = 0;
    public long gsensorStartTime = 0;
    public int imgFps = 25;

    public int getImgFps() {
        // Average rate since imgStartTime, stored for getImgFrameDuration; for example, 250 frames
        // over 10000 ms gives 25.
        imgFps = (int) (imgCount * 1000 / (System.currentTimeMillis() - imgStartTime));
        return imgFps;
    }

    public int getImgFrameDuration() {
        // Uses the last stored rate; 25 fps gives 40 ms. A rate below 1 fps, stored as 0, gives
        // 1000 ms.
        return 1000 / Math.max(imgFps, 1);
    }

    public int getGsensorFps() {
        return (int) (gsensorCount * 1000 / (System.currentTimeMillis() - gsensorStartTime));
    }

    public void clear() {
        imgStartTime = 0;
        imgCount = 0;
        gsensorStartTime = 0;
        gsensorCount = 0;
    }
}
