/*
 * Polls a line's upload and download bandwidth from PhoneJNI once a second and pushes it to
 * registered listeners as CodecInfo. Registering a listener restarts a single polling loop in the
 * Handler, using that listener's line id. The loop reposts itself only while at least one listener
 * remains, so removing the last one ends it at the next tick.
 */
package com.garnelio.phone.manager;

import android.os.Handler;
import android.os.Message;

import com.garnelio.common.Log;
import com.garnelio.connect.PhoneJNI;

import java.util.HashSet;
import java.util.Set;

public class CodecManager {

	private Set<ICodecStatusChangeListener> mListeners = new HashSet<CodecManager.ICodecStatusChangeListener>();

	private static CodecManager mInstance;
	/**
	 * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
	 * that first calls instance().
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (mListeners.size() > 0) {
					int band[] = PhoneJNI.instance().getBandwidth(msg.arg1);
					// Listeners are notified only when exactly two values (upload, download) come
					// back, but the next poll is scheduled either way.
					if (band.length == 2) {
						Log.i("uploadbandwidth:" + band[0] + "  " + "downloadbandwidth:" + band[1]);
						for (ICodecStatusChangeListener listener : mListeners) {
							listener.onCodecStatusChanged(new CodecInfo(band[0], band[1]));
						}
					}
					// poll again while listeners are registered
					mHandler.sendMessageDelayed(Message.obtain(msg), 1000);
				}
				break;

			default:
				break;
			}
		};
	};

	public static CodecManager instance() {
		if (mInstance == null) {
			mInstance = new CodecManager();
		}
		return mInstance;
	}

	private CodecManager() {
	}

	public void registerCodecStatusChangeListener(ICodecStatusChangeListener listener, int lineid) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = lineid;
			// Dropping any pending poll before sending a new one keeps a single loop running, now
			// on the latest line id. A listener already in the set is ignored and does not restart
			// polling.
			mHandler.removeMessages(0);
			mHandler.sendMessage(msg);
		}

	}

	public void unRegisterCodecStatusChangeListener(ICodecStatusChangeListener listener) {
		mListeners.remove(listener);
	}

	public interface ICodecStatusChangeListener {
		public void onCodecStatusChanged(CodecInfo codecInfo);
	}

	public static class CodecInfo {

		private String mCodec;
		private String mUploadBandwidth;
		private String mDownloadBandwidth;

		public CodecInfo() {
		}

		public CodecInfo(String codec, String upload, String download) {
			mCodec = codec;
			mUploadBandwidth = upload;
			mDownloadBandwidth = download;
		}

		/**
		 * Example: (64, 128) gives "64 kbps" and "128 kbps"; the codec stays null.
		 */
		public CodecInfo(int upload, int download) {
			mUploadBandwidth = upload + " kbps";
			mDownloadBandwidth = download + " kbps";
		}

		public String getCodec() {
			return mCodec;
		}

		public void setCodec(String codec) {
			mCodec = codec;
		}

		public String getUploadBandwidth() {
			// Falls back to "0 kbps" when the value was never set.
			return mUploadBandwidth == null ? "0 kbps" : mUploadBandwidth;
		}

		public void setUploadBandwidth(String uploadBandwidth) {
			mUploadBandwidth = uploadBandwidth;
		}

		public String getDownloadBandwidth() {
			return mDownloadBandwidth == null ? "0 kbps" : mDownloadBandwidth;
		}

		public void setDownloadBandwidth(String downloadBandwidth) {
			mDownloadBandwidth = downloadBandwidth;
		}
	}
}
