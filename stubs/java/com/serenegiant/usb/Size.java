/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 */
package com.serenegiant.usb;

/**
 * A frame size in pixels, as the camera delivers it (width x height).
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
