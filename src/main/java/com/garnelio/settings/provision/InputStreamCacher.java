package com.garnelio.settings.provision;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps a fetched config body so it can be read more than once.
 */
public class InputStreamCacher {
	// the private file TFTPTool receives into
	private static final String CACHE_FILE = "cache";

	private byte[] mBody;

	/**
	 * Reads the whole of in, without closing it.
	 */
	public InputStreamCacher(Context context, InputStream in) throws IOException {
		mBody = readAll(in);
	}

	/**
	 * Reads the body that TFTPTool wrote.
	 */
	public InputStreamCacher(Context context) throws IOException {
		InputStream in = context.openFileInput(CACHE_FILE);
		try {
			mBody = readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * A new stream from the start of the body on each call.
	 */
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(mBody);
	}
}
