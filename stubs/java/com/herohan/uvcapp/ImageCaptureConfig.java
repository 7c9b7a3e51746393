/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 */
package com.herohan.uvcapp;

/**
 * Settings of a still capture. The setters return this object.
 */
public class ImageCaptureConfig {

    private int jpegCompressionQuality = 95;

    ImageCaptureConfig() {
    }

    ImageCaptureConfig(ImageCaptureConfig other) {
        this.jpegCompressionQuality = other.jpegCompressionQuality;
    }

    /**
     * JPEG quality, 0 (smallest) to 100 (best); values outside are clamped.
     */
    public ImageCaptureConfig setJpegCompressionQuality(int quality) {
        this.jpegCompressionQuality = Math.max(0, Math.min(100, quality));
        return this;
    }

    int getJpegCompressionQuality() {
        return jpegCompressionQuality;
    }
}
