/*
 * Encodes camera frames with the platform's H.264 encoder. canEncoder finds an encoder taking
 * semi-planar or planar YUV 4:2:0 and stores that colour format. initEncoder uses it to configure
 * and start mCodec and to size the conversion buffer. offerEncoder converts each NV21 frame into
 * that buffer, queues it, and drains every ready output to the callback. offerEncoder does nothing
 * until initEncoder has started a codec, and again after closeEncoder or a failed start.
 */
package com.garnelio.phone.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.garnelio.common.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hardware H.264 encoder (MediaCodec "video/avc"). Takes NV21 preview frames and hands every
 * encoded unit, parameter sets included, to the DateCallBack.
 */
public class EncodeManager extends AbstractEncoder {
    private static final String TAG = "EncodeManager";
    private static final String MIME_TYPE = "video/avc";
    /**
     * In seconds, so the encoder is asked for a key frame every second.
     */
    private static final int I_FRAME_INTERVAL = 1;

    private MediaCodec mCodec;
    private DateCallBack mCallBack;
    /**
     * -1 means no encoder has been found yet. initEncoder then runs canEncoder itself.
     */
    private int mColorFormat = -1;
    private byte[] mFrame;
    private int mFrameRate;
    private long mFrameIndex;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public interface DateCallBack {
        void onEncodeDate(byte[] data, int size);
    }

    /**
     * True when the device has an H.264 encoder taking semi-planar or planar YUV 4:2:0.
     */
    @Override
    public boolean canEncoder() {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!MIME_TYPE.equalsIgnoreCase(type)) {
                    continue;
                }
                // Takes the first of the two formats the first matching encoder lists.
                for (int format : info.getCapabilitiesForType(MIME_TYPE).colorFormats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                            || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        mColorFormat = format;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The preview format is taken to be NV21, the one EncoderController sets on the camera.
     * Rotation is left to the receiver of the encoded data, so orientation is not used here.
     */
    @Override
    public void initEncoder(int width, int height, int framerate, int mBitRate,
            int previewFormat, int orientation) {
        if (mColorFormat == -1 && !canEncoder()) {
            return;
        }
        // YUV 4:2:0 is one luma byte per pixel plus a quarter-size plane of each chroma. 640x480
        // gives 307200 + 153600 = 460800 bytes.
        mFrame = new byte[width * height * 3 / 2];
        mFrameRate = framerate;
        mFrameIndex = 0;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        try {
            mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "encoder start failed", e);
            // Releases a codec that was created but failed to configure or start, and leaves
            // mCodec null so offerEncoder ignores frames.
            closeEncoder();
        }
    }

    @Override
    public void closeEncoder() {
        if (mCodec == null) {
            return;
        }
        try {
            mCodec.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "encoder stop failed", e);
        }
        mCodec.release();
        mCodec = null;
    }

    @Override
    public void offerEncoder(byte[] input) {
        if (mCodec == null) {
            return;
        }
        try {
            // A timeout of 0 does not wait: when no input buffer is free the frame is dropped and
            // mFrameIndex does not advance.
            int inIndex = mCodec.dequeueInputBuffer(0);
            if (inIndex >= 0) {
                toCodecFormat(input);
                ByteBuffer in = mCodec.getInputBuffer(inIndex);
                in.clear();
                // Copies no more than the codec's buffer holds.
                int size = Math.min(mFrame.length, in.remaining());
                in.put(mFrame, 0, size);
                // Timestamps are in microseconds from the frame count. At 15 fps, frame 30 is
                // stamped 2000000.
                mCodec.queueInputBuffer(inIndex, 0, size, mFrameIndex * 1000000L / mFrameRate, 0);
                mFrameIndex++;
            }
            int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
            // Drains every output that is ready. Negative codes other than try-again, such as a
            // format change, are skipped.
            while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIndex >= 0) {
                    ByteBuffer out = mCodec.getOutputBuffer(outIndex);
                    // The bytes are copied out before the buffer goes back to the codec, which
                    // reuses it.
                    byte[] data = new byte[mBufferInfo.size];
                    out.position(mBufferInfo.offset);
                    out.get(data);
                    mCodec.releaseOutputBuffer(outIndex, false);
                    if (mCallBack != null && data.length > 0) {
                        mCallBack.onEncodeDate(data, data.length);
                    }
                }
                outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "encode failed", e);
        }
    }

    @Override
    public void setCallBack(DateCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * NV21 is Y then interleaved V,U. Semi-planar input wants interleaved U,V; planar wants the U
     * plane then the V plane.
     */
    private void toCodecFormat(byte[] nv21) {
        // mFrame is three halves of the luma size, so this recovers width times height. chroma is
        // the number of V,U pairs.
        int ySize = mFrame.length * 2 / 3;
        int chroma = ySize / 4;
        System.arraycopy(nv21, 0, mFrame, 0, ySize);
        if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            for (int i = 0; i < chroma; i++) {
                // For a 4x2 frame, bytes 8 to 11 hold V0 U0 V1 U1. Semi-planar output becomes U0
                // V0 U1 V1, and planar output becomes U0 U1 V0 V1.
                mFrame[ySize + 2 * i] = nv21[ySize + 2 * i + 1];
                mFrame[ySize + 2 * i + 1] = nv21[ySize + 2 * i];
            }
        } else {
            for (int i = 0; i < chroma; i++) {
                mFrame[ySize + i] = nv21[ySize + 2 * i + 1];
                mFrame[ySize + chroma + i] = nv21[ySize + 2 * i];
            }
        }
    }
}
