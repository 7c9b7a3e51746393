/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 */
package com.herohan.uvcapp;

/**
 * Settings of the H.264 encoder used for recordings. The setters return this object.
 */
public class VideoCaptureConfig {

    private int bitRate = 2_000_000;
    private int videoFrameRate = 30;
    private int iFrameInterval = 1;

    VideoCaptureConfig() {
    }

    VideoCaptureConfig(VideoCaptureConfig other) {
        this.bitRate = other.bitRate;
        this.videoFrameRate = other.videoFrameRate;
        this.iFrameInterval = other.iFrameInterval;
    }

    /** Bits per second. */
    public VideoCaptureConfig setBitRate(int bitRate) {
        if (bitRate > 0) {
            this.bitRate = bitRate;
        }
        return this;
    }

    /** Frames per second; also the rate at which the camera delivers frames. */
    public VideoCaptureConfig setVideoFrameRate(int frameRate) {
        if (frameRate > 0) {
            this.videoFrameRate = frameRate;
        }
        return this;
    }

    /** Seconds between key frames. */
    public VideoCaptureConfig setIFrameInterval(int seconds) {
        if (seconds >= 0) {
            this.iFrameInterval = seconds;
        }
        return this;
    }

    int getBitRate() {
        return bitRate;
    }

    int getVideoFrameRate() {
        return videoFrameRate;
    }

    int getIFrameInterval() {
        return iFrameInterval;
    }
}
