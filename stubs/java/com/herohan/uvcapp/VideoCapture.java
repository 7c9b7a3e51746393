/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 */
package com.herohan.uvcapp;

import java.io.File;

/**
 * Types of a recording: where to write the MP4 and how progress is reported.
 */
public final class VideoCapture {

    /** The camera is not open or a recording is already running. */
    static final int ERROR_INVALID_STATE = 1;
    /** The encoder or the muxer failed. */
    static final int ERROR_ENCODER = 2;
    /** The file could not be written (or no frame reached it). */
    static final int ERROR_FILE_IO = 3;

    private VideoCapture() {
    }

    /**
     * Reports the stages of one recording, on the main thread: onStart once the encoder runs,
     * then onVideoSaved or onError after stopRecording (or after a failure).
     */
    public interface OnVideoCaptureCallback {
        void onStart();

        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    /**
     * Where the MP4 goes.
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
     * Handed to onVideoSaved once the file is complete.
     */
    public static final class OutputFileResults {

        OutputFileResults() {
        }
    }
}
