package com.garnelio.phone.video;

/**
 * An encoder of camera preview frames for one line. EncoderController picks one, initialises it
 * with the preview size and feeds it every frame.
 */
public abstract class AbstractEncoder {

    protected int mChanId;

    public abstract boolean canEncoder();

    public abstract void initEncoder(int width, int height, int framerate, int mBitRate,
            int previewFormat, int orientation);

    public abstract void closeEncoder();

    public abstract void offerEncoder(byte[] input);

    public abstract void setCallBack(EncodeManager.DateCallBack callBack);
}
