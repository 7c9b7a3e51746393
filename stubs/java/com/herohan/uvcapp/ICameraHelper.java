/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 */
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;

/**
 * Drives one USB (UVC) camera: finds attached devices, opens one, shows its preview on surfaces,
 * takes pictures and records video. Every callback arrives on the main thread.
 */
public interface ICameraHelper {

    /**
     * Life of the devices and of the camera. Typical order: onAttach, (selectDevice)
     * onDeviceOpen, (openCamera) onCameraOpen ... onCameraClose, onDeviceClose, onDetach.
     * onCancel when a selected device cannot be used (no permission or it failed to open).
     */
    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    /**
     * Events of the camera's hardware buttons (button index, state 1 pressed / 0 released).
     */
    interface ButtonCallback {
        void onButton(int button, int state);
    }

    /** Sets the callback and reports every USB device attached now through onAttach. */
    void setStateCallback(StateCallback callback);

    /** Opens the device (asking for the USB permission when it is missing). */
    void selectDevice(UsbDevice device);

    /** Opens the camera of the opened device. */
    void openCamera();

    /** Starts delivering frames to the surfaces. */
    void startPreview();

    /** The size of the frames, or null while no camera is open. */
    Size getPreviewSize();

    /** A copy of the preview settings. */
    PreviewConfig getPreviewConfig();

    void setPreviewConfig(PreviewConfig config);

    /** A copy of the still-capture settings. */
    ImageCaptureConfig getImageCaptureConfig();

    void setImageCaptureConfig(ImageCaptureConfig config);

    /** A copy of the recording settings. */
    VideoCaptureConfig getVideoCaptureConfig();

    void setVideoCaptureConfig(VideoCaptureConfig config);

    /**
     * Adds a preview target: a SurfaceHolder or a Surface. isRecordable: whether the target is
     * an encoder's input (this helper encodes recordings itself, so it only draws on it).
     */
    void addSurface(Object surface, boolean isRecordable);

    void removeSurface(Object surface);

    void setButtonCallback(ButtonCallback callback);

    /** Writes the current frame as a JPEG to the options' file. */
    void takePicture(ImageCapture.OutputFileOptions options, ImageCapture.OnImageCaptureCallback callback);

    boolean isRecording();

    /** Starts encoding the frames into an MP4 at the options' file. */
    void startRecording(VideoCapture.OutputFileOptions options, VideoCapture.OnVideoCaptureCallback callback);

    /** Ends the recording; the callback then gets onVideoSaved or onError. */
    void stopRecording();

    /** Stops everything, closes the device and drops the callbacks. */
    void release();
}
