/*
 * Wraps NvramJNI reads and writes: every set is committed at once, and getSafeNvram turns a null
 * read into an empty string.
 */
package com.garnelio.settings;

import com.garnelio.connect.NvramJNI;

public class Settings {

	public static void setNvram(String key, String value) {
		NvramJNI.nvramSet(key, value);
		NvramJNI.nvramCommit();
	}

	public static String getNvram(String key) {
		return NvramJNI.nvramGet(key);
	}

	public static String getSafeNvram(String key) {
		String val = NvramJNI.nvramGet(key);
		val = (val == null) ? "" : val;

		return val;
	}
}
