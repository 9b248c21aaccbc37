/*
 * Single-constant enum exposing native OpenH264 encoder calls; loading "openh264" when the enum
 * initializes binds those methods.
 */
package com.garnelio.phone.video;

public enum OpenH264Model {

	INSTAICE;

	static{
		System.loadLibrary("openh264");		
	}
	public native void nativeInitOpenH264Encoder();
	
	public native void nativeStartOpenH264Encoder();
	
	public native void nativePutYUVDate(byte[] data, int width, int height);
	
	public native void nativeStopOpenH264Encoder();
	
	public native void nativeSetOpenH264Param(int width, int height, int fps, int mBitRate );
}
