/*
 * Adapts AbstractEncoder to the native OpenH264 encoder held by the NewVideoController singleton.
 * initEncoder stores the frame size, then configures and starts the native encoder. offerEncoder
 * then sends each raw frame with that stored size and the channel id, and closeEncoder stops the
 * encoder. setCallBack keeps nothing, so no output reaches the passed callback.
 */
package com.garnelio.phone.video;

public class OpenH264Encoder extends AbstractEncoder {

	private int mWidth;
	private int mHeight;
	
	@Override
	public boolean canEncoder() {
		return true;
	}

	/**
	 * Width and height are saved first because offerEncoder passes them with every frame; the four
	 * native calls set up the encoder before starting it.
	 */
	@Override
	public void initEncoder(int width, int height, int framerate, int mBitRate,
			int previewFormat, int orientation) {
		mWidth = width;
		mHeight = height;
		NewVideoController.getInstance().nativeInitOpenH264Encoder();
		NewVideoController.getInstance().nativeSetOpenH264ExtParam(getFormat(previewFormat), orientation);
		NewVideoController.getInstance().nativeSetOpenH264Param(width, height, framerate, mBitRate);
		NewVideoController.getInstance().nativeStartOpenH264Encoder();
	}

	/**
	 * A preview format of 17 gives 1 (NV21 per the inline note); every other value gives 0.
	 */
	public int getFormat(int format){
		return (format == 17) ? 1 : 0;//1 : NV21  0 : YUV
	}
	
	@Override
	public void closeEncoder() {
		NewVideoController.getInstance().nativeStopOpenH264Encoder();
	}

	@Override
	public void offerEncoder(byte[] input) {
		NewVideoController.getInstance().nativePutYUVDate(input, mWidth, mHeight, mChanId);
	}

    @Override
    public void setCallBack(EncodeManager.DateCallBack callBack) {
    }

}
