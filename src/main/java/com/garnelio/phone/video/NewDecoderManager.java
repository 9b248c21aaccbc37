/*
 * Wraps one MediaCodec H.264 decoder behind a lazily created singleton. Every method locks the
 * instance, so init, start, stop and putData called from different threads never overlap. init
 * must supply a Surface before startDecoder can create the codec. putData then queues each unit
 * and drains every ready output buffer straight to that Surface.
 */
package com.garnelio.phone.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.garnelio.common.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Process-wide H.264 decoder (MediaCodec "video/avc") that renders remote video onto the Surface
 * given to init. Frames arrive through putData from the engine's callback thread.
 */
public class NewDecoderManager {
    private static final String TAG = "NewDecoderManager";
    private static final String MIME_TYPE = "video/avc";
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    /**
     * Longest wait, in microseconds (10 ms), for a free input buffer before a unit is dropped.
     */
    private static final long INPUT_TIMEOUT_US = 10000;

    private static NewDecoderManager mInstance;

    private MediaCodec mCodec;
    private Surface mSurface;
    /**
     * Counts queued units to produce increasing presentation times; reset on each start.
     */
    private long mFrameIndex;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public static synchronized NewDecoderManager getInstance() {
        if (mInstance == null) {
            mInstance = new NewDecoderManager();
        }
        return mInstance;
    }

    private NewDecoderManager() {
    }

    public synchronized void init(Surface surface) {
        mSurface = surface;
    }

    /**
     * The size given here is only a hint; the decoder takes the real one from the stream.
     */
    public synchronized void startDecoder() {
        // A running codec or a missing Surface makes this a no-op, so repeated starts are
        // harmless.
        if (mCodec != null || mSurface == null) {
            return;
        }
        mFrameIndex = 0;
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mCodec.configure(MediaFormat.createVideoFormat(MIME_TYPE, DEFAULT_WIDTH, DEFAULT_HEIGHT),
                    mSurface, null, 0);
            mCodec.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "decoder start failed", e);
            // Releases a codec that was created but failed to configure or start, leaving mCodec
            // null.
            release();
        }
    }

    public synchronized void stopDecode() {
        if (mCodec == null) {
            return;
        }
        try {
            mCodec.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "decoder stop failed", e);
        }
        // Release follows even when stop throws.
        release();
    }

    public synchronized void restart() {
        stopDecode();
        startDecoder();
    }

    public synchronized void putData(byte[] h264) {
        if (mCodec == null || h264 == null) {
            return;
        }
        try {
            int inIndex = mCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            // With no input buffer within the timeout the unit is discarded, but output is still
            // drained.
            if (inIndex >= 0) {
                ByteBuffer in = mCodec.getInputBuffer(inIndex);
                in.clear();
                // A unit larger than the buffer is cut to the buffer's capacity.
                int size = Math.min(h264.length, in.remaining());
                in.put(h264, 0, size);
                // Times are in microseconds: units 0, 1 and 2 get 0, 1000 and 2000.
                mCodec.queueInputBuffer(inIndex, 0, size, mFrameIndex++ * 1000, 0);
            }
            int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
            // Negative codes such as a format change are skipped; the loop stops only when no
            // output is ready.
            while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIndex >= 0) {
                    // true renders the frame onto the Surface as the buffer is returned.
                    mCodec.releaseOutputBuffer(outIndex, true);
                }
                outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "decode failed", e);
        }
    }

    private void release() {
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }
    }
}
