/*
 * Downloads one configuration file over TFTP into the app-private file named by CACHE_FIEL. doTFTP
 * sets the client timeouts and calls receive. receive opens the local file, opens the UDP socket
 * through open, and derives the server and remote name from the NVRAM value under key "237" via
 * getHost and getFileName. It then releases both resources through close. Every failure path is
 * logged and reported to the caller only as a false return.
 */
package com.garnelio.settings.provision;

import android.content.Context;

import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.connect.NvramJNI;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.tftp.TFTPClient;

public class TFTPTool {
	private static final String TAG = "TFTPTool";
	private static final String CACHE_FIEL = "cache";
	// binary transfer mode
	private static final int TFTP_MODE_TRANSFER = 1;
	/**
	 * With one allowed timeout and a 20 000 ms wait, a silent server fails the transfer after
	 * roughly one wait.
	 */
	private static final int TFTP_TIMEOUTS = 1;
	private static final int TFTP_TIMEOUT = 20 * 1000;

	public static boolean doTFTP(Context context) {
		TFTPClient tftp = new TFTPClient();

		tftp.setDefaultTimeout(TFTP_TIMEOUT);
		tftp.setMaxTimeouts(TFTP_TIMEOUTS);
		boolean isSuccess = receive(context, tftp);
		Log.d(TAG, "TotalBytesReceived: " + tftp.getTotalBytesReceived());
		Log.d(TAG, "doTFTP isSuccess : " + isSuccess);

		return isSuccess;
	}

	/**
	 * Closes the client first, then the stream if one is given; the result is false only when
	 * closing the stream throws.
	 */
	private static boolean close(TFTPClient tftp, Closeable closeable) {
		Log.d(TAG, "close");
		tftp.close();
		boolean isSuccess = true;
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.d(TAG, "Error: error closing file :" + e.getMessage());
				isSuccess = false;
			}
		}
		Log.d(TAG, "close isSuccess :" + isSuccess);
		return isSuccess;
	}

	private static boolean open(TFTPClient tftp) {
		boolean isSuccess = true;
		try {
			tftp.open();
		} catch (SocketException e) {
			Log.d(TAG,
					"Error: could not open local UDP socket : "
							+ e.getMessage());
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * A value ending in ".xml" gives its last path segment as the name; otherwise the name is
	 * "cfg" plus the Wi-Fi MAC when the network is available, or plain "cfg.xml".
	 */
	private static String getFileName(Context context) {
		String fileName = null;
		String hostname = NvramJNI.nvramGet("237");
		if (hostname.endsWith(".xml")) {
			String[] tmp = hostname.split("/");
			fileName = tmp[tmp.length - 1];
		} else {
			if (NetWorkStatusHelper.isNetAvailable(context)) {
				fileName = "cfg" + NetWorkStatusHelper.getWifiMac(context)
						+ ".xml";
			} else {
				fileName = "cfg" + ".xml";
			}
		}
		return fileName;
	}

	/**
	 * Strips the trailing "/name.xml" segment so only the server part remains, e.g.
	 * "host:69/cfg.xml" becomes "host:69"; a value with no "/" or not ending in ".xml" comes back
	 * unchanged.
	 */
	private static String getHost() {
		String hostname = NvramJNI.nvramGet("237");
		if (hostname.endsWith(".xml")) {
			String[] tmp = hostname.split("/");
			if (tmp.length >= 2) {
				String fileName = tmp[tmp.length - 1];
				hostname = hostname.substring(0, hostname.length()
						- fileName.length() - 1);
			}
		}
		return hostname;
	}

	private static boolean receive(Context context, TFTPClient tftp) {
		Log.d(TAG, "receive : ");
		String hostname = getHost();
		FileOutputStream outputFile = null;
		try {
			outputFile = context.openFileOutput(CACHE_FIEL,
					Context.MODE_PRIVATE);
		} catch (IOException e) {
			tftp.close();
			Log.d(TAG, "Error: could not open local file for writing : "
					+ e.getMessage());
			return false;
		}

		if (open(tftp) == false) {
			close(tftp, outputFile);
			return false;
		}

		boolean isSuccess = true;

		try {
			// Exactly one ':' yields an explicit port, so "host:69" sends to port 69; any other
			// form uses the client's default TFTP port, and a non-numeric port throws into the
			// catch below.
			String hosts [] = hostname.split(":");
			String fileName = getFileName(context);
			Log.d(TAG, "fileName : " + fileName);
			if (hosts.length ==2) {
				tftp.receiveFile(getFileName(context), TFTP_MODE_TRANSFER,
						outputFile, hosts[0], Integer.parseInt(hosts[1]));
			} else {
				tftp.receiveFile(getFileName(context), TFTP_MODE_TRANSFER,
						outputFile, hostname);
			}
			isSuccess = close(tftp, outputFile);
		} catch (Exception e) {
			Log.d(TAG, "Error: could not resolve hostname : " + e.getMessage());
			// try to close the file
			close(tftp, outputFile);
			isSuccess = false;
		}
		return isSuccess;
	}

}
