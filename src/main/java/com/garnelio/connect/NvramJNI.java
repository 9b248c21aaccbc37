package com.garnelio.connect;

import android.app.ActivityThread;

import com.garnelio.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The P-value store. Values are kept in memory; nvramCommit writes them to the app's private files
 * dir, and init loads default.cfg from there and then the committed values over it.
 */
public class NvramJNI {
	private static final String TAG = "NvramJNI";
	private static final String DEFAULT_CFG = "default.cfg";
	private static final String NVRAM_FILE = "nvram.cfg";
	private static final String EXPORT_CONFIG_FILE_NAME = "config";

	private static final Properties mValues = new Properties();
	private static File mFilesDir;

	/**
	 * pkg names the app; its files dir is taken from the running application, which PhoneApplication
	 * is while it calls this from onCreate.
	 */
	public static void init(String pkg) {
		Log.i(TAG, "init " + pkg);
		mFilesDir = ActivityThread.currentApplication().getFilesDir();
		load(new File(mFilesDir, DEFAULT_CFG));
		load(new File(mFilesDir, NVRAM_FILE));
	}

	private static void load(File file) {
		if (!file.exists()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				mValues.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "load " + file, e);
		}
	}

	public static String nvramGet(String key) {
		return mValues.getProperty(key);
	}

	public static void nvramSet(String key, String value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.setProperty(key, value);
		}
	}

	public static void nvramUnset(String key) {
		mValues.remove(key);
	}

	public static void nvramCommit() {
		try {
			OutputStream out = new FileOutputStream(new File(mFilesDir, NVRAM_FILE));
			try {
				mValues.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "commit", e);
		}
	}

	/**
	 * Writes every value as a "key=value" line, sorted by key, into the file "config" in dir.
	 * Returns 0 on success, -1 when the file can't be written.
	 */
	public static int nvramExportConfigFile(String dir) {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String key : mValues.stringPropertyNames()) {
			sorted.put(key, mValues.getProperty(key));
		}
		try {
			PrintWriter writer = new PrintWriter(new File(dir, EXPORT_CONFIG_FILE_NAME), "UTF-8");
			for (Map.Entry<String, String> entry : sorted.entrySet()) {
				writer.println(entry.getKey() + "=" + entry.getValue());
			}
			writer.close();
			return writer.checkError() ? -1 : 0;
		} catch (IOException e) {
			Log.e(TAG, "export " + dir, e);
			return -1;
		}
	}
}
