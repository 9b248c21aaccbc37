/*
 * Builds SharedPreferences key names for each account's video size and bit rate under a Wi-Fi or
 * 3G mode, and seeds or clears those preferences. getCurrentSizeMode and getCurrentBitMode choose
 * the mode constant from whether the device is on Wi-Fi; that constant, with an account index 0 to
 * 5, is what getVideoSizeKeys and getVideoBiteKeys turn into a key. initAccountId also writes the
 * size code for the active network into NVRAM through Settings, using codes from ImageSizeHelper.
 */
package com.garnelio.settings;

import android.content.Context;

import com.garnelio.account.AccountService;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.SharePreferenceUtil;

public class VideoCodecManager {

	/**
	 * Key names carry a one-based account suffix, while the lookup methods take a zero-based id,
	 * so id 0 maps to the account1 keys.
	 */
	public static final String KEY_ACCOUNT1_VIDEO_SIZE_WIFI = "wifi_video_size_account1";
	public static final String KEY_ACCOUNT2_VIDEO_SIZE_WIFI = "wifi_video_size_account2";
	public static final String KEY_ACCOUNT3_VIDEO_SIZE_WIFI = "wifi_video_size_account3";
	public static final String KEY_ACCOUNT4_VIDEO_SIZE_WIFI = "wifi_video_size_account4";
	public static final String KEY_ACCOUNT5_VIDEO_SIZE_WIFI = "wifi_video_size_account5";
	public static final String KEY_ACCOUNT6_VIDEO_SIZE_WIFI = "wifi_video_size_account6";
	public static final String KEY_ACCOUNT7_VIDEO_SIZE_WIFI = "wifi_video_size_account7";
	public static final String KEY_ACCOUNT1_VIDEO_SIZE_3G = "3g_video_size_account1";
	public static final String KEY_ACCOUNT2_VIDEO_SIZE_3G = "3g_video_size_account2";
	public static final String KEY_ACCOUNT3_VIDEO_SIZE_3G = "3g_video_size_account3";
	public static final String KEY_ACCOUNT4_VIDEO_SIZE_3G = "3g_video_size_account4";
	public static final String KEY_ACCOUNT5_VIDEO_SIZE_3G = "3g_video_size_account5";
	public static final String KEY_ACCOUNT6_VIDEO_SIZE_3G = "3g_video_size_account6";

	public static final String KEY_ACCOUNT1_VIDEO_BITE_WIFI = "wifi_video_bite_account1";
	public static final String KEY_ACCOUNT2_VIDEO_BITE_WIFI = "wifi_video_bite_account2";
	public static final String KEY_ACCOUNT3_VIDEO_BITE_WIFI = "wifi_video_bite_account3";
	public static final String KEY_ACCOUNT4_VIDEO_BITE_WIFI = "wifi_video_bite_account4";
	public static final String KEY_ACCOUNT5_VIDEO_BITE_WIFI = "wifi_video_bite_account5";
	public static final String KEY_ACCOUNT6_VIDEO_BITE_WIFI = "wifi_video_bite_account6";
	public static final String KEY_ACCOUNT1_VIDEO_BITE_3G = "3g_video_bite_account1";
	public static final String KEY_ACCOUNT2_VIDEO_BITE_3G = "3g_video_bite_account2";
	public static final String KEY_ACCOUNT3_VIDEO_BITE_3G = "3g_video_bite_account3";
	public static final String KEY_ACCOUNT4_VIDEO_BITE_3G = "3g_video_bite_account4";
	public static final String KEY_ACCOUNT5_VIDEO_BITE_3G = "3g_video_bite_account5";
	public static final String KEY_ACCOUNT6_VIDEO_BITE_3G = "3g_video_bite_account6";
	
	/**
	 * Mode selectors: the two SIZE constants are accepted only by getVideoSizeKeys and the two
	 * BITE constants only by getVideoBiteKeys.
	 */
	public static final String KEY_WIFI_VIDEO_SIZE_CODEC = "wifi_video_size_codec";
	public static final String KEY_3G_VIDEO_SIZE_CODEC = "3g_video_size_codec";
	public static final String KEY_WIFI_VIDEO_BITE_CODEC = "wifi_video_bite_codec";
	public static final String KEY_3G_VIDEO_BITE_CODEC = "3g_video_bite_codec";
	
	/**
	 * mode must be non-null; a mode other than the two SIZE constants, or an id outside 0 to 5,
	 * returns null. E.g. (KEY_3G_VIDEO_SIZE_CODEC, 2) gives "3g_video_size_account3".
	 */
	public static String getVideoSizeKeys(String mode,int accountid){
		String key = null;
		
		if(mode.equals(KEY_WIFI_VIDEO_SIZE_CODEC)){
			switch (accountid) {
			case 0:
				key = KEY_ACCOUNT1_VIDEO_SIZE_WIFI;
				break;
			case 1:
				key = KEY_ACCOUNT2_VIDEO_SIZE_WIFI;
				break;
			case 2:
				key = KEY_ACCOUNT3_VIDEO_SIZE_WIFI;
				break;
			case 3:
				key = KEY_ACCOUNT4_VIDEO_SIZE_WIFI;
				break;
			case 4:
				key = KEY_ACCOUNT5_VIDEO_SIZE_WIFI;
				break;
			case 5:
				key = KEY_ACCOUNT6_VIDEO_SIZE_WIFI;
				break;
			}
		}else if(mode.equals(KEY_3G_VIDEO_SIZE_CODEC)){
			switch (accountid) {
			case 0:
				key = KEY_ACCOUNT1_VIDEO_SIZE_3G;
				break;
			case 1:
				key = KEY_ACCOUNT2_VIDEO_SIZE_3G;
				break;
			case 2:
				key = KEY_ACCOUNT3_VIDEO_SIZE_3G;
				break;
			case 3:
				key = KEY_ACCOUNT4_VIDEO_SIZE_3G;
				break;
			case 4:
				key = KEY_ACCOUNT5_VIDEO_SIZE_3G;
				break;
			case 5:
				key = KEY_ACCOUNT6_VIDEO_SIZE_3G;
				break;
			}
		}
		
		return key;
	}
	
	/**
	 * Same mapping for bit rate keys; passing a SIZE mode here returns null, and
	 * (KEY_WIFI_VIDEO_BITE_CODEC, 0) gives "wifi_video_bite_account1".
	 */
	public static String getVideoBiteKeys(String mode,int accountid){
		String key = null;
		
		if(mode.equals(KEY_WIFI_VIDEO_BITE_CODEC)){
			switch (accountid) {
			case 0:
				key = KEY_ACCOUNT1_VIDEO_BITE_WIFI;
				break;
			case 1:
				key = KEY_ACCOUNT2_VIDEO_BITE_WIFI;
				break;
			case 2:
				key = KEY_ACCOUNT3_VIDEO_BITE_WIFI;
				break;
			case 3:
				key = KEY_ACCOUNT4_VIDEO_BITE_WIFI;
				break;
			case 4:
				key = KEY_ACCOUNT5_VIDEO_BITE_WIFI;
				break;
			case 5:
				key = KEY_ACCOUNT6_VIDEO_BITE_WIFI;
				break;
			}
		}else if(mode.equals(KEY_3G_VIDEO_BITE_CODEC)){
			switch (accountid) {
			case 0:
				key = KEY_ACCOUNT1_VIDEO_BITE_3G;
				break;
			case 1:
				key = KEY_ACCOUNT2_VIDEO_BITE_3G;
				break;
			case 2:
				key = KEY_ACCOUNT3_VIDEO_BITE_3G;
				break;
			case 3:
				key = KEY_ACCOUNT4_VIDEO_BITE_3G;
				break;
			case 4:
				key = KEY_ACCOUNT5_VIDEO_BITE_3G;
				break;
			case 5:
				key = KEY_ACCOUNT6_VIDEO_BITE_3G;
				break;
			}
		}
		
		return key;
	}
	
	/**
	 * Marks the account's bit rate setting as first-time again and removes its four size and bit
	 * rate preferences; the flag key appends the zero-based id directly, unlike the key constants.
	 */
	public static void clearAccount(Context context,int accountid){
		
		SharePreferenceUtil.setBoolean(context, "isvideo_bite_setting_first_account"+accountid, true);
		String keys = getVideoSizeKeys(KEY_WIFI_VIDEO_SIZE_CODEC, accountid);
		SharePreferenceUtil.removeString(context, keys);
		keys = getVideoSizeKeys(KEY_3G_VIDEO_SIZE_CODEC, accountid);
		SharePreferenceUtil.removeString(context, keys);
		
		keys = getVideoBiteKeys(KEY_WIFI_VIDEO_BITE_CODEC, accountid);
		SharePreferenceUtil.removeString(context, keys);
		
		keys = getVideoBiteKeys(KEY_3G_VIDEO_BITE_CODEC, accountid);
		SharePreferenceUtil.removeString(context, keys);
	}
	
	/**
	 * Any state where isWifiNetWork reports false, not only a mobile connection, selects the 3G
	 * bit rate mode.
	 */
	public static String getCurrentBitMode(Context context){
		String keys = null;
		
		boolean iswifi = NetWorkStatusHelper.isWifiNetWork(context);
		if(iswifi){
			keys = KEY_WIFI_VIDEO_BITE_CODEC;
		}else{
			keys = KEY_3G_VIDEO_BITE_CODEC;
		}
		
		return keys;
		
	}
	
	/**
	 * Seeds defaults: the 3G size key gets the code at position 3 and the Wi-Fi size key the code
	 * at position 1 from ImageSizeHelper.
	 */
	public static void initAccountId(Context context,int accountid){
		String keys = VideoCodecManager.getVideoSizeKeys(VideoCodecManager.KEY_3G_VIDEO_SIZE_CODEC, accountid);
		SharePreferenceUtil.setString(context, keys, ImageSizeHelper.getValueByIndex(3));
		keys = VideoCodecManager.getVideoSizeKeys(VideoCodecManager.KEY_WIFI_VIDEO_SIZE_CODEC, accountid);
		SharePreferenceUtil.setString(context, keys, ImageSizeHelper.getValueByIndex(1));
			
		// The same positions are picked again for the active network so NVRAM holds the code just
		// stored for that mode; on Wi-Fi, getValueByIndex(1) is written.
		int index = 0;
		if(getCurrentSizeMode(context).equals(VideoCodecManager.KEY_3G_VIDEO_SIZE_CODEC)){
			index = 3;
		}else{
			index = 1;
		}
		String key = ImageSizeHelper.getValueByIndex(index);
		
		// accountid indexes AccountService.VIDEO_IMAGE_SIZE directly, and setNvram commits the
		// write at once.
		Settings.setNvram(AccountService.VIDEO_IMAGE_SIZE[accountid], key);
	}
	
	/**
	 * Same Wi-Fi test as getCurrentBitMode, but returns the size mode consumed by getVideoSizeKeys
	 * and initAccountId.
	 */
	public static String getCurrentSizeMode(Context context){
		String keys = null;
		
		boolean iswifi = NetWorkStatusHelper.isWifiNetWork(context);
		if(iswifi){
			keys = KEY_WIFI_VIDEO_SIZE_CODEC;
		}else{
			keys = KEY_3G_VIDEO_SIZE_CODEC;
		}
		
		return keys;
		
	}
}
