/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 */
package com.herohan.uvcapp;

import java.io.File;

/**
 * Types of a still capture: where to write it and how the result is reported.
 */
public final class ImageCapture {

    /** The camera is not open. */
    static final int ERROR_CAMERA_CLOSED = 1;
    /** The picture could not be encoded or written. */
    static final int ERROR_FILE_IO = 2;

    private ImageCapture() {
    }

    /**
     * Reports the end of one takePicture call, on the main thread.
     */
    public interface OnImageCaptureCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(int imageCaptureError, String message, Throwable cause);
    }

    /**
     * Where the JPEG goes.
     */
    public static final class OutputFileOptions {

        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        File getFile() {
            return file;
        }

        public static final class Builder {

            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /**
     * Handed to onImageSaved once the file is written.
     */
    public static final class OutputFileResults {

        OutputFileResults() {
        }
    }
}
