package com.garnelio.voip.entity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.garnelio.common.HttpNetUtils;
import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.image.ImageCache;
import com.garnelio.common.image.ImageFetcher;
import com.garnelio.common.image.ImageUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class VoipAccountHelper {
	
	// default voip data url
	public static String VOIP_ACCOUNTS_URL = "http://media.softphone-config.example/accounts/voip_accounts.xml";

	private static final String FILE_NAME = "voip_accounts.xml";
	private static boolean mRedownload = true;

	private static ImageFetcher mImageFetcher;
		
	/**
	 * short Description: 
	 * return the VoipData object, if an error occur,
	 * will return null
	 * @return
	 */
	public static VoipData getVoipData(Context context) {
		VoipData voipData = null;
		if (context != null) {
			voipData = new VoipData();
			XStream xstream = new XStream(new DomDriver());
			xstream.processAnnotations(voipData.getClass());
			xstream.autodetectAnnotations(true);
			xstream.ignoreUnknownElements();		
			xstream.addPermission(NoTypePermission.NONE);
			xstream.addPermission(NullPermission.NULL);
			xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xstream.allowTypeHierarchy(List.class);
			xstream.allowTypes(new Class[] {VoipData.class, VoipAccount.class, VoipCodec.class, String.class});
			try {
				File f = context.getFileStreamPath(FILE_NAME);
				if ((!f.exists()) || mRedownload) {
					if (!NetWorkStatusHelper.isNetAvailable(context)) return null;
					FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
					try {
						HttpNetUtils.download(VOIP_ACCOUNTS_URL, out);
					} finally {
						out.close();
					}
					mRedownload = false;
				}
				FileInputStream in = context.openFileInput(FILE_NAME);
				try {
					voipData = (VoipData)xstream.fromXML(in, voipData);
				} finally {
					in.close();
				}
				if (voipData != null && voipData.getVoipAccountList() != null) {
					Log.i(" Voip Account size:" + voipData.getVoipAccountList().size());
				}

			} catch (Exception e) {
				mRedownload = true;
				voipData = null;
				e.printStackTrace();
			}
		}
		return voipData;
	}

	public static void closeCache(Context context) {
		File f = context.getFileStreamPath(FILE_NAME);
		f.deleteOnExit();
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
			mImageFetcher = null;
		}
	}

	public static ImageFetcher instanceImageFetcher(Context context) {
		if (mImageFetcher == null) {
			initCache(context);
		}
		return mImageFetcher;
	}

	/**
	 * short Description:
	 * del clear all data under the file recursion
	 * @param file
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i ++) {
				delete(childFiles[i]);
			}

			file.delete();
		}
	}
	private static void initCache(Context context) {
		final String AVATAR_IMAGE_CACHE_DIR = "thumbs_new";
		File mOldFile = getDiskCacheDir(context, "thumbs");
		if (mOldFile.exists() && mOldFile.isDirectory()) {
			delete(mOldFile);
		}
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, AVATAR_IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory  

		mImageFetcher = new ImageFetcher(context, 0);
		mImageFetcher.addImageCache(((Activity)context).getFragmentManager(), cacheParams);
	}


	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 * @param context The context to use
	 * @param uniqueName A unique directory name to append to the cache dir
	 * @return The cache dir
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		// Use the external cache dir if media is mounted or storage is built-in, otherwise fall back to internal storage.
		String cachePath;
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
					|| !isExternalStorageRemovable()) {
				cachePath =  getExternalCacheDir(context).getPath();
			} else {
				cachePath = context.getCacheDir().getPath();
			}

		} catch(Exception ex) {
			cachePath = context.getCacheDir().getPath();
		}

		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Check if the device supports a removable storage device. On all devices running Android
	 * 2.3 (API level 9) or later, the check returns the value of 
	 * {@link Environment#isExternalStorageRemovable()}. On earlier versions, it always returns true. 
	 * @return An boolean indicating if external storage is removable (or emulated) or not.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable() {
		if (ImageUtils.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	/**
	 * Get the external app cache directory.
	 * @param context
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public  static  File  getExternalCacheDir(Context context) {
		final String CACHE_DIR = "/Android/data/" + context.getPackageName() + "/cache/";
		File dir;

		if (ImageUtils.hasFroyo()) {
			dir = context.getExternalCacheDir();
		} else {	// Before Froyo we need to construct the external cache dir ourselves
			dir =  new  File(Environment.getExternalStorageDirectory().getPath() + CACHE_DIR);
		}

		return dir;
	}
}
