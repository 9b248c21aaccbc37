/*
 * Translates video image size labels from string resources into stored codes, list positions and
 * pixel dimensions and back, all aligned by the index order of VIDEO_IMAGE_SIZE_VALUES. getMaxSize
 * fits a requested resolution to camera-supported sizes, and getBitRate reads an account's bit
 * rate from NVRAM through Settings.
 */
package com.garnelio.settings;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.text.TextUtils;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;

import java.util.ArrayList;
import java.util.List;

public class ImageSizeHelper {

	/**
	 * Position i pairs with the i-th label in getSupportSizeText and the i-th dimensions in
	 * getSizeByValue, so reordering this array means changing every method together.
	 */
	private static final String[] VIDEO_IMAGE_SIZE_VALUES = {"9","1","5","0","6"};
	
	private ImageSizeHelper(){
		
	}
	
	/**
	 * Position i of the returned list pairs with getValueByIndex(i), so a chosen list index can be
	 * turned straight into a stored code.
	 */
	public static List<String> getSupportSizeText(Context context){
		List<String> supportSize = new ArrayList<String>();
		Resources res = context.getResources();
		final String size_720p = res.getText(R.string.video_imagesize_720P).toString();
		final String size_vga = res.getText(R.string.video_imagesize_VGA).toString();
		final String size_cif = res.getText(R.string.video_imagesize_CIF).toString();
		final String size_qvga = res.getText(R.string.video_imagesize_QVGA).toString();
		final String size_qcif = res.getText(R.string.video_imagesize_QCIF).toString();
		
		supportSize.add(size_720p);
		supportSize.add(size_vga);
		supportSize.add(size_cif);
		supportSize.add(size_qvga);
		supportSize.add(size_qcif);
		
		return supportSize;
	}
	
	/**
	 * Labels are re-read from resources on each call, so size must match the current
	 * configuration's text; null, empty or unmatched input gives null.
	 */
	public static String getValue(Context context, String size){
		String s = null;
		Resources res = context.getResources();
		
		final String size_720p = res.getText(R.string.video_imagesize_720P).toString();
		final String size_vga = res.getText(R.string.video_imagesize_VGA).toString();
		final String size_cif = res.getText(R.string.video_imagesize_CIF).toString();
		final String size_qvga = res.getText(R.string.video_imagesize_QVGA).toString();
		final String size_qcif = res.getText(R.string.video_imagesize_QCIF).toString();
		
		if(size != null && !TextUtils.isEmpty(size)){
			if(size.equals(size_720p)){
				s = VIDEO_IMAGE_SIZE_VALUES[0];
			}else if(size.equals(size_vga)){
				s = VIDEO_IMAGE_SIZE_VALUES[1];
			}else if(size.equals(size_cif)){
				s = VIDEO_IMAGE_SIZE_VALUES[2];
			}else if(size.equals(size_qvga)){
				s = VIDEO_IMAGE_SIZE_VALUES[3];
			}else if(size.equals(size_qcif)){
				s = VIDEO_IMAGE_SIZE_VALUES[4];
			}
		}
		
		return s;
		
	}
	/**
	 * Inverse of getValue; null, empty or unknown codes give null.
	 */
	public static String getTextByValue(Context context,String value){
		String size = null;
		Resources res = context.getResources();
		
		final String size_720p = res.getText(R.string.video_imagesize_720P).toString();
		final String size_vga = res.getText(R.string.video_imagesize_VGA).toString();
		final String size_cif = res.getText(R.string.video_imagesize_CIF).toString();
		final String size_qvga = res.getText(R.string.video_imagesize_QVGA).toString();
		final String size_qcif = res.getText(R.string.video_imagesize_QCIF).toString();
		
		if(value != null && !TextUtils.isEmpty(value)){
			if(value.equals(VIDEO_IMAGE_SIZE_VALUES[0])){
				size = size_720p;
			}else if(value.equals(VIDEO_IMAGE_SIZE_VALUES[1])){
				size = size_vga;
			}else if(value.equals(VIDEO_IMAGE_SIZE_VALUES[2])){
				size = size_cif;
			}else if(value.equals(VIDEO_IMAGE_SIZE_VALUES[3])){
				size = size_qvga;
			}else if(value.equals(VIDEO_IMAGE_SIZE_VALUES[4])){
				size = size_qcif;
			}
		}
		
		return size;
	}
	
	/**
	 * value must be non-null; an unmatched value also returns 0, the first code's position.
	 */
	public static int getIndexByValue(String value){
		int index = 0;
		for (int i = 0;i<VIDEO_IMAGE_SIZE_VALUES.length;i++){
			if(value.equals(VIDEO_IMAGE_SIZE_VALUES[i])){
				index = i;
				return index;
			}
		}
		
		return index;
	}
	
	/**
	 * Out-of-range positions such as -1 or 5 give null.
	 */
	public static String getValueByIndex(int index){
		String value = null;
		
		if(index >= 0 && index < VIDEO_IMAGE_SIZE_VALUES.length){
			value = VIDEO_IMAGE_SIZE_VALUES[index];
		}
		
		return value;
	}
	
	/**
	 * value must be non-null; the codes are distinct, so at most one check applies, and an unknown
	 * code leaves width and height at 0.
	 */
	public static ImageSize getSizeByValue(String value){
		ImageSize size = new ImageSize();
		
		if(value.equals(VIDEO_IMAGE_SIZE_VALUES[0])){
			size.width = 1280;
			size.height = 720;
		}
		if(value.equals(VIDEO_IMAGE_SIZE_VALUES[1])){
			size.width = 640;
			size.height = 480;
		}
		if(value.equals(VIDEO_IMAGE_SIZE_VALUES[2])){
			size.width = 352;
			size.height = 288;
		}
		if(value.equals(VIDEO_IMAGE_SIZE_VALUES[3])){
			size.width = 320;
			size.height = 240;
		}
		if(value.equals(VIDEO_IMAGE_SIZE_VALUES[4])){
			size.width = 176;
			size.height = 144;
		}
		
		return size;
	}
	
	public static class ImageSize{
		
		public int width;
		public int height;
		
		public ImageSize(){
			
		}
	}
	
	/**
	 * An exact match returns the request; otherwise the first listed size with area at most
	 * width*height wins, so the result follows list order. E.g. 640x480 (307200) against
	 * [1280x720, 352x288]: 921600 is skipped and 352x288 is returned. Null if every size is larger
	 * or the input is null or empty.
	 */
	public static ImageSize getMaxSize(Context context,int width,int height,List<Camera.Size> sizes){
		
		if(context == null || sizes == null || sizes.size() == 0){
			return null;
		}
		
		ImageSize size = new ImageSize();
		ImageSize imageSize = new ImageSize();
		
		imageSize.width = width;
		imageSize.height = height;
		
		for(int i = 0;i<sizes.size();i++){
			Camera.Size supportSize = sizes.get(i);
			if(supportSize.width == imageSize.width && supportSize.height == imageSize.height){
				size.height = imageSize.height;
				size.width = imageSize.width;
				
				return size;
			}
		}
		
		for(int i = 0;i<sizes.size();i++){
			Camera.Size supportSize = sizes.get(i);
			if((supportSize.width*supportSize.height) <= (width*height)){
				size.height = supportSize.height;
				size.width = supportSize.width;
				
				return size;
			}
		}
		
		return null;
	}
	
	/**
	 * accountId indexes AccountService.VIDEO_BIT_RATE directly; a blank value gives 512000,
	 * otherwise the number times 1000, so "384" gives 384000 and non-numeric text throws
	 * NumberFormatException.
	 */
	public static int getBitRate(int accountId){
		String value = Settings.getSafeNvram(AccountService.VIDEO_BIT_RATE[accountId]);
		return (value == null || TextUtils.isEmpty(value.trim())) ? 512*1000 : Integer.valueOf(value)*1000;
	}
}
