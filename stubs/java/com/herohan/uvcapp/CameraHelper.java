/*
 * Stand-in for the UVC camera library (a USB camera's device driver), written for this project
 * so that it builds and runs under Robolectric. Only the members the app calls are here.
 *
 * What it does for real: it lists the USB devices through the system's UsbManager, follows the
 * attach/detach broadcasts, asks for and checks the USB permission, opens the device through
 * UsbManager.openDevice, draws frames on the preview surfaces, writes JPEG files with
 * Bitmap.compress and MP4 files with MediaCodec (H.264) and MediaMuxer. What it does not do is
 * speak the UVC protocol: the frames are a test picture (colour bars, a moving marker and the
 * frame number) drawn by this class, one every 1/frame-rate seconds of the main looper's clock.
 */
package com.herohan.uvcapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.serenegiant.usb.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The helper. All state lives on the main thread: a call made on another thread is posted to the
 * main looper, and every callback is delivered on the main looper.
 */
public class CameraHelper implements ICameraHelper {

    private static final String TAG = "CameraHelper";

    /** The size of the frames this camera delivers. */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private static final long CODEC_TIMEOUT_US = 10_000;
    /** Bounds the waits for the encoder (busy input, draining at the end of a recording). */
    private static final int MAX_DRAIN_TRIES = 100;

    private static final int[] BAR_COLORS = {
            Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
            Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK
    };

    private final Context context;
    private final UsbManager usbManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String permissionAction;

    /** Names of the devices this helper has opened before (for onDeviceOpen's isFirstOpen). */
    private final Set<String> openedBefore = new HashSet<>();
    /** Preview targets: SurfaceHolder or Surface. */
    private final List<Object> surfaces = new ArrayList<>();
    /** Targets whose canvas could not be had; logged once each. */
    private final Map<Object, Boolean> failedSurfaces = new IdentityHashMap<>();

    private volatile StateCallback stateCallback;
    private volatile ButtonCallback buttonCallback;
    private volatile PreviewConfig previewConfig = new PreviewConfig();
    private volatile ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig();
    private volatile VideoCaptureConfig videoCaptureConfig = new VideoCaptureConfig();

    private boolean receiversRegistered;
    private boolean released;

    /** Selected, waiting for the user's answer to the USB permission request. */
    private UsbDevice pendingDevice;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private volatile boolean cameraOpen;
    private boolean previewing;

    private Bitmap frame;
    private long frameNumber;
    private boolean clockRunning;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private volatile Recorder recorder;

    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            clockRunning = false;
            if (!needsFrames()) {
                return;
            }
            produceFrame();
            updateClock();
        }
    };

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = deviceOf(intent);
            if (usbDevice == null || released) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                deliverState(cb -> cb.onAttach(usbDevice));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                handleDetach(usbDevice);
            } else if (permissionAction.equals(action)) {
                handlePermissionResult(usbDevice,
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }
    };

    public CameraHelper() {
        context = findApplicationContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    // ---------------------------------------------------------------- devices

    @Override
    public void setStateCallback(StateCallback callback) {
        runOnMain(() -> {
            if (released) {
                return;
            }
            stateCallback = callback;
            if (callback == null) {
                return;
            }
            registerReceivers();
            List<UsbDevice> attached = new ArrayList<>(usbManager.getDeviceList().values());
            Collections.sort(attached, Comparator.comparing(UsbDevice::getDeviceName));
            for (UsbDevice d : attached) {
                postState(cb -> cb.onAttach(d));
            }
        });
    }

    @Override
    public void selectDevice(UsbDevice usbDevice) {
        runOnMain(() -> {
            if (released || usbDevice == null) {
                return;
            }
            if (usbDevice.equals(device)) {
                postState(cb -> cb.onDeviceOpen(usbDevice, false));
                return;
            }
            if (device != null) {
                closeDeviceNotifying(false);
            }
            if (usbManager.hasPermission(usbDevice)) {
                openDevice(usbDevice);
            } else {
                requestUsbPermission(usbDevice);
            }
        });
    }

    @Override
    public void openCamera() {
        runOnMain(() -> {
            if (released || device == null) {
                Log.w(TAG, "openCamera: no device is open");
                return;
            }
            if (cameraOpen) {
                return;
            }
            cameraOpen = true;
            frameNumber = 0;
            UsbDevice opened = device;
            postState(cb -> cb.onCameraOpen(opened));
        });
    }

    @Override
    public void setButtonCallback(ButtonCallback callback) {
        // Stored for the device's button events; the test picture has no buttons, so none come.
        buttonCallback = callback;
    }

    @Override
    public void release() {
        runOnMain(() -> {
            if (released) {
                return;
            }
            released = true;
            stateCallback = null;
            buttonCallback = null;
            pendingDevice = null;
            closeDevice();
            surfaces.clear();
            failedSurfaces.clear();
            mainHandler.removeCallbacks(frameTick);
            clockRunning = false;
            unregisterReceivers();
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
        });
    }

    private void requestUsbPermission(UsbDevice usbDevice) {
        pendingDevice = usbDevice;
        Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system adds the device and the answer to the intent.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        try {
            usbManager.requestPermission(usbDevice,
                    PendingIntent.getBroadcast(context, 0, intent, flags));
        } catch (RuntimeException e) {
            Log.w(TAG, "requestPermission failed: " + usbDevice.getDeviceName(), e);
        }
        // Granted at once (already given, or no dialog was needed): go on without the broadcast.
        if (usbDevice.equals(pendingDevice) && usbManager.hasPermission(usbDevice)) {
            pendingDevice = null;
            openDevice(usbDevice);
        }
    }

    private void handlePermissionResult(UsbDevice usbDevice, boolean granted) {
        if (!usbDevice.equals(pendingDevice)) {
            return;
        }
        pendingDevice = null;
        if (granted || usbManager.hasPermission(usbDevice)) {
            openDevice(usbDevice);
        } else {
            deliverState(cb -> cb.onCancel(usbDevice));
        }
    }

    private void openDevice(UsbDevice usbDevice) {
        UsbDeviceConnection opened;
        try {
            opened = usbManager.openDevice(usbDevice);
        } catch (RuntimeException e) {
            Log.w(TAG, "openDevice failed: " + usbDevice.getDeviceName(), e);
            opened = null;
        }
        if (opened == null) {
            postState(cb -> cb.onCancel(usbDevice));
            return;
        }
        device = usbDevice;
        connection = opened;
        boolean firstOpen = openedBefore.add(usbDevice.getDeviceName());
        postState(cb -> cb.onDeviceOpen(usbDevice, firstOpen));
    }

    /**
     * The device went away: the owner hears onCameraClose while a recording can still be stopped,
     * then onDeviceClose, then onDetach.
     */
    private void handleDetach(UsbDevice usbDevice) {
        if (usbDevice.equals(pendingDevice)) {
            pendingDevice = null;
        }
        if (usbDevice.equals(device)) {
            closeDeviceNotifying(true);
        }
        deliverState(cb -> cb.onDetach(usbDevice));
    }

    /**
     * Closes camera and device and tells the owner, in order. now: called back at once (already
     * on the main thread in a message of its own), so onCameraClose comes before the helper stops
     * a running recording; else the callbacks are posted.
     */
    private void closeDeviceNotifying(boolean now) {
        UsbDevice closing = device;
        if (cameraOpen) {
            if (now) {
                deliverState(cb -> cb.onCameraClose(closing));
            } else {
                postState(cb -> cb.onCameraClose(closing));
            }
            closeCamera();
        }
        closeDevice();
        if (now) {
            deliverState(cb -> cb.onDeviceClose(closing));
        } else {
            postState(cb -> cb.onDeviceClose(closing));
        }
    }

    private void closeCamera() {
        if (recorder != null) {
            finishRecording();
        }
        previewing = false;
        cameraOpen = false;
        updateClock();
    }

    private void closeDevice() {
        closeCamera();
        if (connection != null) {
            connection.close();
        }
        connection = null;
        device = null;
    }

    private void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        IntentFilter permissionFilter = new IntentFilter(permissionAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_EXPORTED);
            context.registerReceiver(usbReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, usbFilter);
            context.registerReceiver(usbReceiver, permissionFilter);
        }
        receiversRegistered = true;
    }

    private void unregisterReceivers() {
        if (receiversRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiversRegistered = false;
        }
    }

    // ---------------------------------------------------------------- preview

    @Override
    public void startPreview() {
        runOnMain(() -> {
            if (!cameraOpen) {
                Log.w(TAG, "startPreview: the camera is not open");
                return;
            }
            previewing = true;
            produceFrame();
            updateClock();
        });
    }

    @Override
    public Size getPreviewSize() {
        // Fixed at 640x480 while open in this stub, the size of its drawn frames, whereas the
        // library reports the size the camera is currently set to.
        return cameraOpen ? new Size(FRAME_WIDTH, FRAME_HEIGHT) : null;
    }

    @Override
    public PreviewConfig getPreviewConfig() {
        return new PreviewConfig(previewConfig);
    }

    @Override
    public void setPreviewConfig(PreviewConfig config) {
        if (config != null) {
            previewConfig = new PreviewConfig(config);
        }
    }

    @Override
    public ImageCaptureConfig getImageCaptureConfig() {
        return new ImageCaptureConfig(imageCaptureConfig);
    }

    @Override
    public void setImageCaptureConfig(ImageCaptureConfig config) {
        if (config != null) {
            imageCaptureConfig = new ImageCaptureConfig(config);
        }
    }

    @Override
    public VideoCaptureConfig getVideoCaptureConfig() {
        return new VideoCaptureConfig(videoCaptureConfig);
    }

    @Override
    public void setVideoCaptureConfig(VideoCaptureConfig config) {
        if (config != null) {
            videoCaptureConfig = new VideoCaptureConfig(config);
        }
    }

    @Override
    public void addSurface(Object surface, boolean isRecordable) {
        if (!(surface instanceof SurfaceHolder) && !(surface instanceof Surface)) {
            throw new IllegalArgumentException("a SurfaceHolder or a Surface is needed: " + surface);
        }
        runOnMain(() -> {
            if (released) {
                return;
            }
            failedSurfaces.remove(surface);
            if (!surfaces.contains(surface)) {
                surfaces.add(surface);
            }
            if (previewing && frame != null) {
                drawOn(surface);
            }
            updateClock();
        });
    }

    @Override
    public void removeSurface(Object surface) {
        runOnMain(() -> {
            surfaces.remove(surface);
            failedSurfaces.remove(surface);
            updateClock();
        });
    }

    private boolean needsFrames() {
        return !released && cameraOpen && ((previewing && !surfaces.isEmpty()) || recorder != null);
    }

    /** Starts or stops the frame clock as the state needs it. */
    private void updateClock() {
        if (needsFrames()) {
            if (!clockRunning) {
                clockRunning = true;
                long interval = Math.max(1, 1000 / videoCaptureConfig.getVideoFrameRate());
                mainHandler.postDelayed(frameTick, interval);
            }
        } else if (clockRunning) {
            mainHandler.removeCallbacks(frameTick);
            clockRunning = false;
        }
    }

    /** One frame of the camera: drawn, shown on the surfaces and handed to the encoder. */
    private void produceFrame() {
        drawFrame();
        if (previewing) {
            for (Object surface : new ArrayList<>(surfaces)) {
                drawOn(surface);
            }
        }
        Recorder active = recorder;
        if (active != null) {
            try {
                active.encode(frame);
            } catch (RuntimeException e) {
                Log.e(TAG, "encoding failed", e);
                recorder = null;
                active.fail(VideoCapture.ERROR_ENCODER, "encoding failed", e);
            }
        }
    }

    /** The test picture: colour bars, a grey ramp, a marker moving one step a frame, the number. */
    private void drawFrame() {
        if (frame == null) {
            frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        float barsBottom = FRAME_HEIGHT * 2 / 3f;
        float barWidth = FRAME_WIDTH / (float) BAR_COLORS.length;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < BAR_COLORS.length; i++) {
            paint.setColor(BAR_COLORS[i]);
            canvas.drawRect(i * barWidth, 0, (i + 1) * barWidth, barsBottom, paint);
        }
        int steps = 16;
        float stepWidth = FRAME_WIDTH / (float) steps;
        for (int i = 0; i < steps; i++) {
            int grey = i * 255 / (steps - 1);
            paint.setColor(Color.rgb(grey, grey, grey));
            canvas.drawRect(i * stepWidth, barsBottom, (i + 1) * stepWidth, FRAME_HEIGHT, paint);
        }
        float marker = FRAME_HEIGHT / 8f;
        float x = (frameNumber * 8) % (FRAME_WIDTH - marker);
        paint.setColor(Color.rgb(255, 128, 0));
        canvas.drawRect(x, barsBottom - marker / 2, x + marker, barsBottom + marker / 2, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(FRAME_HEIGHT / 16f);
        canvas.drawText("UVC " + FRAME_WIDTH + "x" + FRAME_HEIGHT + " #" + frameNumber,
                FRAME_WIDTH / 40f, FRAME_HEIGHT - FRAME_HEIGHT / 40f, paint);
        frameNumber++;
    }

    /** Draws the current frame on one target, rotated and mirrored as the preview config says. */
    private void drawOn(Object surface) {
        Canvas canvas = null;
        try {
            if (surface instanceof SurfaceHolder) {
                canvas = ((SurfaceHolder) surface).lockCanvas();
            } else {
                canvas = ((Surface) surface).lockCanvas(null);
            }
        } catch (RuntimeException e) {
            noteFailedSurface(surface, e);
            return;
        }
        if (canvas == null) {
            noteFailedSurface(surface, null);
            return;
        }
        try {
            PreviewConfig config = previewConfig;
            int rotation = config.getRotation();
            int mirror = config.getMirror();
            boolean sideways = rotation % 180 != 0;
            float outWidth = sideways ? FRAME_HEIGHT : FRAME_WIDTH;
            float outHeight = sideways ? FRAME_WIDTH : FRAME_HEIGHT;
            float scale = Math.min(canvas.getWidth() / outWidth, canvas.getHeight() / outHeight);
            Matrix matrix = new Matrix();
            matrix.postTranslate(-FRAME_WIDTH / 2f, -FRAME_HEIGHT / 2f);
            matrix.postScale((mirror & 1) != 0 ? -1 : 1, (mirror & 2) != 0 ? -1 : 1);
            matrix.postRotate(rotation);
            matrix.postScale(scale, scale);
            matrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, matrix, bitmapPaint);
        } finally {
            try {
                if (surface instanceof SurfaceHolder) {
                    ((SurfaceHolder) surface).unlockCanvasAndPost(canvas);
                } else {
                    ((Surface) surface).unlockCanvasAndPost(canvas);
                }
            } catch (RuntimeException e) {
                noteFailedSurface(surface, e);
            }
        }
    }

    private void noteFailedSurface(Object surface, RuntimeException e) {
        if (failedSurfaces.put(surface, Boolean.TRUE) == null) {
            Log.w(TAG, "no canvas from " + surface, e);
        }
    }

    // ---------------------------------------------------------------- still capture

    @Override
    public void takePicture(ImageCapture.OutputFileOptions options,
                            ImageCapture.OnImageCaptureCallback callback) {
        runOnMain(() -> {
            if (released || !cameraOpen) {
                postImageError(callback, ImageCapture.ERROR_CAMERA_CLOSED, "the camera is not open", null);
                return;
            }
            File file = options.getFile();
            drawFrame();
            int quality = imageCaptureConfig.getJpegCompressionQuality();
            try (OutputStream out = new FileOutputStream(file)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "takePicture: " + file, e);
                file.delete();
                postImageError(callback, ImageCapture.ERROR_FILE_IO, String.valueOf(e.getMessage()), e);
                return;
            }
            if (callback != null) {
                mainHandler.post(() -> callback.onImageSaved(new ImageCapture.OutputFileResults()));
            }
        });
    }

    private void postImageError(ImageCapture.OnImageCaptureCallback callback, int error,
                                String message, Throwable cause) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(error, message, cause));
        }
    }

    // ---------------------------------------------------------------- recording

    @Override
    public boolean isRecording() {
        return recorder != null;
    }

    @Override
    public void startRecording(VideoCapture.OutputFileOptions options,
                               VideoCapture.OnVideoCaptureCallback callback) {
        runOnMain(() -> {
            Recorder next = new Recorder(options.getFile(), callback, videoCaptureConfig);
            if (released || !cameraOpen) {
                next.fail(VideoCapture.ERROR_INVALID_STATE, "the camera is not open", null);
                return;
            }
            if (recorder != null) {
                next.fail(VideoCapture.ERROR_INVALID_STATE, "already recording", null);
                return;
            }
            try {
                next.start();
                // The first frame at once, so that even a recording stopped at once has one.
                drawFrame();
                next.encode(frame);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "startRecording: " + options.getFile(), e);
                next.fail(VideoCapture.ERROR_ENCODER, String.valueOf(e.getMessage()), e);
                return;
            }
            recorder = next;
            if (callback != null) {
                mainHandler.post(callback::onStart);
            }
            updateClock();
        });
    }

    @Override
    public void stopRecording() {
        runOnMain(() -> {
            if (recorder != null) {
                finishRecording();
            }
        });
    }

    private void finishRecording() {
        Recorder active = recorder;
        recorder = null;
        updateClock();
        active.finish();
    }

    /**
     * One MP4 file: frames converted to NV12, encoded to H.264 by MediaCodec (synchronous mode),
     * the samples written by MediaMuxer.
     */
    private static final class Recorder {

        private final File file;
        private final VideoCapture.OnVideoCaptureCallback callback;
        private final VideoCaptureConfig config;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        private MediaCodec codec;
        private MediaMuxer muxer;
        private int track = -1;
        private boolean muxerStarted;
        private int samples;
        private long frameIndex;
        private int[] argb;
        private byte[] yuv;

        Recorder(File file, VideoCapture.OnVideoCaptureCallback callback, VideoCaptureConfig config) {
            this.file = file;
            this.callback = callback;
            this.config = new VideoCaptureConfig(config);
        }

        @SuppressWarnings("deprecation") // NV12 is what toNv12 fills; the flexible format needs Image access
        void start() throws IOException {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    FRAME_WIDTH, FRAME_HEIGHT);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitRate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getVideoFrameRate());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getIFrameInterval());
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        /**
         * Queues one frame. A real encoder's input buffer holds a whole frame; an encoder with
         * smaller buffers (Robolectric's default stand-in codec has 512 bytes) gets the frame in
         * consecutive pieces with the same time stamp.
         */
        void encode(Bitmap bitmap) {
            toNv12(bitmap);
            long timeUs = presentationTimeUs();
            int offset = 0;
            int busy = 0;
            while (offset < yuv.length) {
                int index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                if (index < 0) {
                    drain(false);
                    if (++busy > MAX_DRAIN_TRIES) {
                        Log.w(TAG, "encoder busy, frame " + frameIndex + " dropped");
                        return;
                    }
                    continue;
                }
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int length = Math.min(input.remaining(), yuv.length - offset);
                input.put(yuv, offset, length);
                codec.queueInputBuffer(index, 0, length, timeUs, 0);
                offset += length;
                drain(false);
            }
            frameIndex++;
        }

        /** Ends the stream, completes the file and calls back. */
        void finish() {
            Throwable failure = null;
            try {
                int index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, presentationTimeUs(),
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drain(true);
            } catch (RuntimeException e) {
                failure = e;
            }
            boolean written = samples > 0;
            Throwable closeFailure = close();
            if (failure == null) {
                failure = closeFailure;
            }
            if (failure != null) {
                file.delete();
                notifyError(VideoCapture.ERROR_ENCODER, String.valueOf(failure.getMessage()), failure);
            } else if (!written) {
                file.delete();
                notifyError(VideoCapture.ERROR_FILE_IO, "no frame was written", null);
            } else if (callback != null) {
                mainHandler.post(() -> callback.onVideoSaved(new VideoCapture.OutputFileResults()));
            }
        }

        /** Gives up: releases what was set up, removes the file and reports the error. */
        void fail(int error, String message, Throwable cause) {
            if (codec != null || muxer != null) {
                close();
                file.delete();
            }
            notifyError(error, message, cause);
        }

        private void notifyError(int error, String message, Throwable cause) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError(error, message, cause));
            }
        }

        private long presentationTimeUs() {
            return frameIndex * 1_000_000L / config.getVideoFrameRate();
        }

        private void drain(boolean endOfStream) {
            int idle = 0;
            for (int tries = 0; tries < MAX_DRAIN_TRIES * 10; tries++) {
                int index = codec.dequeueOutputBuffer(info, endOfStream ? CODEC_TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || ++idle > MAX_DRAIN_TRIES) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    startMuxer(codec.getOutputFormat());
                } else if (index >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    boolean codecConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!codecConfig && info.size > 0 && output != null) {
                        if (!muxerStarted) {
                            startMuxer(codec.getOutputFormat());
                        }
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                        samples++;
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        private void startMuxer(MediaFormat format) {
            if (muxerStarted) {
                return;
            }
            track = muxer.addTrack(format);
            muxer.start();
            muxerStarted = true;
        }

        /** Releases codec and muxer; returns the first failure, if any. */
        private Throwable close() {
            Throwable failure = null;
            if (codec != null) {
                try {
                    codec.stop();
                } catch (RuntimeException e) {
                    failure = e;
                }
                codec.release();
                codec = null;
            }
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (RuntimeException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
                muxer.release();
                muxer = null;
            }
            return failure;
        }

        /** ARGB to NV12 (Y plane, then interleaved U/V at half resolution), BT.601 limited range. */
        private void toNv12(Bitmap bitmap) {
            int width = FRAME_WIDTH;
            int height = FRAME_HEIGHT;
            if (argb == null) {
                argb = new int[width * height];
                yuv = new byte[width * height * 3 / 2];
            }
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            int yIndex = 0;
            int uvIndex = width * height;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int pixel = argb[j * width + i];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    yuv[yIndex++] = clampToByte(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if ((j & 1) == 0 && (i & 1) == 0) {
                        yuv[uvIndex++] = clampToByte(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        yuv[uvIndex++] = clampToByte(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }

        private static byte clampToByte(int value) {
            return (byte) Math.max(0, Math.min(255, value));
        }
    }

    // ---------------------------------------------------------------- plumbing

    @SuppressWarnings("deprecation")
    private static UsbDevice deviceOf(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /** Posts a state callback; it goes to the callback set at delivery time (none once released). */
    private void postState(Consumer<StateCallback> event) {
        mainHandler.post(() -> deliverState(event));
    }

    /** Calls the state callback now; only used on the main thread. */
    private void deliverState(Consumer<StateCallback> event) {
        StateCallback callback = stateCallback;
        if (callback != null && !released) {
            event.accept(callback);
        }
    }

    /**
     * The constructor takes no Context, so the application is looked up the way the framework
     * keeps it (ActivityThread.currentApplication, not in the public SDK, hence reflection).
     */
    private static Context findApplicationContext() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application instanceof Context) {
                return (Context) application;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to get the UsbManager from", e);
        }
        throw new IllegalStateException("no application to get the UsbManager from");
    }
}
