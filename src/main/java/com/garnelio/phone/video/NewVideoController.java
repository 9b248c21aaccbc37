/*
 * Singleton bridge to the native video libraries: loading the class loads "openh264" and
 * "videocontrol", and the native methods then drive surface display, decoding, encoding and the
 * OpenH264 encoder. Native results come back through two Java methods, h264DateCallback and
 * yuvDateSizeChange. Each passes its arguments to the listener registered through the matching
 * setter, if one is set. All callers share one instance from getInstance, so a listener set by one
 * caller replaces any listener set earlier by another.
 */
package com.garnelio.phone.video;

import android.view.Surface;

public class NewVideoController {
	private static NewVideoController mInstance = null;
	static {
		// Loading in the static block ties the libraries to class initialization: if either
		// library is missing, the first use of the class fails with UnsatisfiedLinkError.
		System.loadLibrary("openh264");
		System.loadLibrary("videocontrol");
	}
	
	public YUVDateSizeChangeListener getYDateSizeChangeListener() {
        return mYDateSizeChangeListener;
    }

    public void setYDateSizeChangeListener(
            YUVDateSizeChangeListener mYDateSizeChangeListener) {
        this.mYDateSizeChangeListener = mYDateSizeChangeListener;
    }

    public DateCallback getDateCallback() {
        return mDateCallback;
    }

    public void setDateCallback(DateCallback mDateCallback) {
        this.mDateCallback = mDateCallback;
    }

    private DateCallback mDateCallback;
	
	private YUVDateSizeChangeListener mYDateSizeChangeListener;
	
	/**
	 * Creates the single instance on first call; the private constructor stops other code from
	 * making more.
	 */
	public static NewVideoController getInstance(){
		if(mInstance == null){
			mInstance = new NewVideoController();		
		}
		return mInstance;
	}
	private NewVideoController(){
		
	}
	//***************native code
    /**
     * @param{1} 调用者的指针；
     * @param{2} 显示对象
     * */
    public native void nativeSetSurface(long pointer, Surface surface);
    
    /**
     * @param 旋转角度
     */
    public native void nativeSetScreenOrientation(int orientation);
    
    /**
     * 释放指针
     * */
    public native void nativeStopDecoder();
    /**
     * 注意！：开始解码
     * @param{1} 编码格式
     * */
    public native void nativeStartDecoder(int videoFormat);
    
    /**
     * 启动编码
     * @param{1}编码格式 （0）
     * @return 0 native层指针 
     * */
    public native long nativeStartEncoder(int videoFoemat); //long是指针java内部的类型，用来容纳指针。
    
    /**
     * 关闭编码
     * */
    public native void nativeStopEncoder(long pointer);
    /**
     * 加数据进去
     * */
    public native void nativePutLocalDate(long pointer, byte data[], int size, int rotation/**0|1 0横向 1纵向**/, int mirror/**0|1**/);
    
    /**
     * 加数据进去
     * */
    public native void nativePutYUVDate(byte[] data, int width, int height, int chanid);
    /**
     * OpenH264Encoder.initEncoder calls these in a fixed order: init, then ext param, then param,
     * then start. nativeStopOpenH264Encoder is called when the encoder is closed.
     */
    public native void nativeInitOpenH264Encoder();
    public native void nativeSetOpenH264Param(int width, int height, int fps, int mBitRate);
    public native void nativeStartOpenH264Encoder();
    public native void nativeStopOpenH264Encoder();
    public native void nativeSetOpenH264ExtParam(int format, int orientation);
    /**
     * Returns a long, as nativeStartEncoder does, and that value is the argument
     * nativeStopYUVDecoder takes.
     */
    public native long nativeStartYUVDecoder(int format);
    public native void nativeStopYUVDecoder(long pointer);
    
    //**************************callback function
    public void h264DateCallback(byte data[], int size, int width, int height, int chanid){
        // When no callback is registered, the frame is dropped without an error.
        if(mDateCallback!=null){
            mDateCallback.h264DateCallback(data, size, width, height, chanid);
        }
    }
    
    public void yuvDateSizeChange(int chanid, int width, int height){
    	// As with frames, a size change is ignored while no listener is set.
    	if(mYDateSizeChangeListener != null){
    		mYDateSizeChangeListener.dateSizeChange(chanid, width, height);
    	}
    }
    
	/**
	 * Receives the arguments of h264DateCallback unchanged.
	 */
	public interface DateCallback{
        abstract void h264DateCallback(byte data[], int size, int width, int height, int chanid);
    }
	
	public interface YUVDateSizeChangeListener{
		/**
		 * 视频大小改变
		 * @param chanid 设备ID
		 * @param width  新视频宽度
		 * @param height 新视频长度
		 */
		void dateSizeChange(int chanid, int width, int height);
	}
}
