/*
 * startRecording creates a Session and queues its open on the session's single worker thread.
 * frameAvailable stamps each bitmap with microseconds since the session began and queues its
 * encoding, and stopRecording clears the session and queues close. The one thread runs these tasks
 * in submission order, so only it touches the codec and muxer, and close comes after every frame
 * queued before it. The volatile session field is the state shared with callers, and every write
 * to it is made under the handler's lock.
 */
package com.fenterix.beauty.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;

import com.dalterex.libs.comnutils.utils.VLog;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records bitmaps to an H.264 MP4: each frame is converted to YUV420 semi-planar (NV12), encoded by
 * MediaCodec and written by MediaMuxer, all on one background thread per recording.
 */
public class RecordHandler {
    private static final String TAG = "RecordHandler";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;
    private static final int MAX_PENDING_FRAMES = 3;     // frames beyond this wait are dropped
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_TRIES = 100;            // 100 x 10 ms for a buffer or the end

    /**
     * Both calls come on the rec_encoder thread: onStart after the codec and muxer are open,
     * onStopped after they are released; a session whose open failed gets neither.
     */
    public interface OnRecListener {
        void onStart(String recFile);

        void onStopped(String recFile);
    }

    public static class EncoderConfig {
        final String path;
        final int width;
        final int height;
        final int bitRate;

        /**
         * @param context       not needed for encoding bitmaps, kept for the callers
         * @param sharedContext not used: frames arrive as bitmaps, not on a GL surface
         */
        public EncoderConfig(Context context, String path, int width, int height, int bitRate,
                             EGLContext sharedContext) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
        }
    }

    private volatile OnRecListener onRecListener;
    /**
     * Non-null from startRecording until stopRecording or a failed open, even before the codec is
     * ready; read without the lock, so each reader copies it once.
     */
    private volatile Session session;

    public void setOnRecListener(OnRecListener listener) {
        onRecListener = listener;
    }

    public synchronized void startRecording(EncoderConfig config) {
        if (session != null) {
            VLog.w(TAG, "already recording");
            return;
        }
        Session s = new Session(config);
        session = s;
        s.worker.execute(s::open);
    }

    /**
     * Takes the bitmap: it is recycled once encoded, or at once when it cannot be queued.
     */
    public void frameAvailable(Bitmap bitmap) {
        Session s = session;
        // Drops the frame when three are already queued or encoding, so a slow encoder cannot pile
        // up bitmaps.
        if (s == null || s.pending.get() >= MAX_PENDING_FRAMES) {
            bitmap.recycle();
            return;
        }
        // Taken at submission, not at encoding; e.g. a frame arriving 40 ms after the session
        // began gets 40000.
        long ptsUs = (System.nanoTime() - s.startNs) / 1000;
        // Counted before submitting so the limit above sees it; encode's finally or the rejection
        // branch takes it back.
        s.pending.incrementAndGet();
        try {
            s.worker.execute(() -> s.encode(bitmap, ptsUs));
        } catch (RejectedExecutionException e) {
            s.pending.decrementAndGet();
            bitmap.recycle();
        }
    }

    public synchronized void stopRecording() {
        Session s = session;
        // Cleared first so frameAvailable stops queuing; close then runs after every frame already
        // queued.
        session = null;
        if (s != null) {
            try {
                s.worker.execute(s::close);
            } catch (RejectedExecutionException e) {
                VLog.w(TAG, "recording had already failed");
            }
            s.worker.shutdown();
        }
    }

    public boolean isRecording() {
        return session != null;
    }

    /**
     * One recording; every method but the constructor runs on its worker thread.
     */
    private class Session {
        /**
         * One thread keeps all codec and muxer use sequential, so these fields need no locking.
         */
        final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "rec_encoder"));
        final AtomicInteger pending = new AtomicInteger();
        final long startNs = System.nanoTime();
        final String path;
        final int width;
        final int height;
        final int bitRate;
        MediaCodec codec;
        MediaMuxer muxer;
        int track = -1;
        boolean isEnded = false;            // the end-of-stream buffer came out
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Session(EncoderConfig config) {
            path = config.path;
            // Clearing the low bit rounds odd sizes down, e.g. 721 becomes 720.
            width = config.width & ~1;      // YUV420 needs even sizes
            height = config.height & ~1;
            bitRate = config.bitRate;
        }

        void open() {
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
                codec = MediaCodec.createEncoderByType(MIME);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                // Created here but started in drain, once the encoder's output format is known.
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                VLog.i(TAG, "recording " + path + " " + width + "x" + height);
                OnRecListener l = onRecListener;
                if (l != null) {
                    l.onStart(path);
                }
            } catch (Exception e) {
                VLog.e(TAG, "start recording failed", e);
                release();
                // Clears the field only if it still holds this session, so one started after a
                // stopRecording is left alone.
                synchronized (RecordHandler.this) {
                    if (session == this) {
                        session = null;
                    }
                }
                // Frames already queued still run but skip encoding with codec null; new ones are
                // rejected and recycled by frameAvailable.
                worker.shutdown();
            }
        }

        void encode(Bitmap bitmap, long ptsUs) {
            try {
                // codec is null after a failed open; the bitmap is still recycled and the count
                // lowered below.
                if (codec != null) {
                    queueInput(toNv12(bitmap), ptsUs, 0);
                }
            } catch (Exception e) {
                VLog.e(TAG, e);
            } finally {
                bitmap.recycle();
                pending.decrementAndGet();
            }
        }

        void close() {
            // Null only after a failed open, which already released everything, so no onStopped is
            // sent.
            if (codec == null) {
                return;
            }
            try {
                // An empty array queues one zero-byte buffer: off stays 0, which already reaches
                // the length, so the end-of-stream flag goes on it.
                queueInput(new byte[0], (System.nanoTime() - startNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            // Runs even when ending the stream failed, and before onStopped is called.
            release();
            VLog.i(TAG, "recorded " + path);
            OnRecListener l = onRecListener;
            if (l != null) {
                l.onStopped(path);
            }
        }

        /**
         * A real encoder's input buffer holds a whole frame; smaller buffers (as in test codecs)
         * get the data in pieces.
         */
        private void queueInput(byte[] data, long ptsUs, int flags) {
            int off = 0;
            // tries counts failed waits over the whole frame and is never reset, so a frame gets
            // about 100 x 10 ms of waiting in total before the rest of it is dropped.
            for (int tries = 0; ; ) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    drain(false);
                    if (++tries > MAX_TRIES) {
                        VLog.w(TAG, "no input buffer, frame dropped");
                        return;
                    }
                    continue;
                }
                ByteBuffer in = codec.getInputBuffer(index);
                in.clear();
                int n = Math.min(data.length - off, in.remaining());
                in.put(data, off, n);
                off += n;
                // Flags go only on the last piece, so end-of-stream marks the end of the data.
                codec.queueInputBuffer(index, 0, n, ptsUs, off >= data.length ? flags : 0);
                drain(false);
                if (off >= data.length) {
                    return;
                }
            }
        }

        /**
         * Moves the encoded output to the muxer; with endOfStream, waits for the end-of-stream buffer.
         */
        private void drain(boolean endOfStream) {
            int tries = 0;
            while (!isEnded) {
                // Without endOfStream it polls with no wait; with it, each poll waits up to 10 ms.
                int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // A non-final drain returns at the first empty poll; the final one gives up
                    // after 100 empty polls.
                    if (!endOfStream || ++tries > MAX_TRIES) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Comes before the first encoded data; the muxer must have its track and be
                    // started before writeSampleData.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(index);
                    boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Codec-config buffers are skipped since the output format given to addTrack
                    // carries that data, and samples are written only once a track exists.
                    if (!isConfig && info.size > 0 && track >= 0) {
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        muxer.writeSampleData(track, out, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    isEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        }

        private void release() {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                codec.release();
                codec = null;
            }
            if (muxer != null) {
                try {
                    // A muxer that was never started (no track added) cannot be stopped, so only
                    // release runs then.
                    if (track >= 0) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                muxer.release();
                muxer = null;
            }
        }

        /**
         * ARGB to NV12 (BT.601): the Y plane, then interleaved U and V for each 2x2 block.
         */
        private byte[] toNv12(Bitmap src) {
            // A size mismatch, such as odd sizes rounded down, is scaled to the even encoder size;
            // the copy is recycled right after reading.
            Bitmap bmp = src.getWidth() == width && src.getHeight() == height ? src
                    : Bitmap.createScaledBitmap(src, width, height, true);
            int[] argb = new int[width * height];
            bmp.getPixels(argb, 0, width, 0, 0, width, height);
            if (bmp != src) {
                bmp.recycle();
            }
            // Y takes width*height bytes and chroma half that: 720x480 gives 345600 + 172800 =
            // 518400.
            byte[] yuv = new byte[width * height * 3 / 2];
            int uv = width * height;
            for (int y = 0, i = 0; y < height; y++) {
                for (int x = 0; x < width; x++, i++) {
                    int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
                    // Integer limited-range luma: black gives 16 and white ((220*255+128) >> 8) +
                    // 16 = 235.
                    yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    // Chroma is taken from the top-left pixel of each 2x2 block, not averaged;
                    // white gives 128 for both U and V.
                    if ((y & 1) == 0 && (x & 1) == 0) {
                        yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
            return yuv;
        }
    }
}
