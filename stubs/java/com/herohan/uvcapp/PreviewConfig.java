/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 */
package com.herohan.uvcapp;

/**
 * How the preview is drawn on the surfaces. The setters return this object, so a caller can take
 * the helper's config, change it and hand it back with setPreviewConfig.
 */
public class PreviewConfig {

    private int rotation;
    private int mirror;

    PreviewConfig() {
    }

    PreviewConfig(PreviewConfig other) {
        this.rotation = other.rotation;
        this.mirror = other.mirror;
    }

    /**
     * Clockwise rotation of the preview in degrees; 0, 90, 180 or 270 (other values are
     * rounded to the nearest quarter turn).
     */
    public PreviewConfig setRotation(int rotation) {
        int quarter = Math.round(rotation / 90f);
        this.rotation = ((quarter % 4) + 4) % 4 * 90;
        return this;
    }

    /**
     * Mirror of the preview: 0 none, 1 left-right, 2 upside-down, 3 both.
     */
    public PreviewConfig setMirror(int mirror) {
        this.mirror = mirror & 3;
        return this;
    }

    int getRotation() {
        return rotation;
    }

    int getMirror() {
        return mirror;
    }
}
