/*
 * Java side of the native phone_jni library. It loads the library when the class initialises,
 * keeps one shared instance and forwards gain settings and commands through native methods.
 * Signals reach guiCallBack as a name and an argument array. Blocking listeners are polled at
 * once, and the first one that handles a signal supplies the int result. If none handles it, the
 * signal is posted to a Handler and given to the unblocking listeners on that Handler's thread.
 * The parse methods resolve host addresses and NAPTR and SRV records on ThreadManager and return
 * them as flat key=value strings. initContext supplies the Context that the NAPTR and SRV lookups
 * pass to Lookup.
 */
package com.garnelio.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalrorix.Lookup;
import com.zalrorix.NAPTRRecord;
import com.zalrorix.Record;
import com.zalrorix.SRVRecord;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.phone.event.PhoneAudioManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class PhoneJNI {
	private static final String TAG = "PhoneJNI";

	public static final int GAIN_MODE_INPUT = 0;
	public static final int GAIN_MODE_OUTPUT = 1;

	/**
	 * The private constructor assigns this field itself, which instance() relies on.
	 */
	private static PhoneJNI mInstance = null;
	private int mInputGain;
	private int mOutputGain;

	/**
	 * Polled in order on whichever thread calls guiCallBack.
	 */
	private ArrayList<PhoneEventListener> mBlockEventListeners = new ArrayList<PhoneEventListener>();
	/**
	 * Polled later on mMsgHandler's thread. Apart from stopping the loop, their results are
	 * ignored.
	 */
	private ArrayList<PhoneEventListener> mUnBlockEventListeners = new ArrayList<PhoneEventListener>();

	private Context mContext;

	static {
		// Runs once when the class initialises, so the library is loaded before any native method
		// can be called.
		System.loadLibrary("phone_jni");
		mInstance = null;
	}

	private Handler mMsgHandler;

	/**
	 * Returns the listener's position in the list, for example 0 for the first. Adding the same
	 * listener twice means it is polled twice.
	 */
	public int addPhoneEventListenerBlock(PhoneEventListener listener) {
		mBlockEventListeners.add(listener);
		return mBlockEventListeners.size() - 1;
	}
	public int addPhoneEventListenerUnBlock(PhoneEventListener listener) {
		mUnBlockEventListeners.add(listener);
		return mUnBlockEventListeners.size() - 1;
	}
	/**
	 * The result of new is discarded because the constructor stores itself in mInstance. The first
	 * call must come from a thread with a Looper, since the constructor creates a Handler.
	 */
	public static PhoneJNI instance() {
		if (mInstance == null) {
			new PhoneJNI();
		}
		return mInstance;
	}

	// /////////////////////////////////
	// gain api
	public void setGain(int mode, int gain) {
		Log.d(TAG, "setGain   " + mode + "   " + gain);
		// Both modes are stored and passed with their mode to native setOutputGain. Any other mode
		// value is ignored.
		if (mode == GAIN_MODE_INPUT) { // mic
			mInputGain = gain;
			setOutputGain(mode, gain);
		} else if (mode == GAIN_MODE_OUTPUT) { // speaker
			mOutputGain = gain;
			setOutputGain(mode, gain);
		}
	}

	private int getOutputGain() {
		return mOutputGain;
	}

	// /////////////////////////////////
	// jni callback
	@SuppressWarnings("unused")
	private int guiCallBack(String sigName, Object[] args) {
		// Builds a log line. For example, args {"a", 2} gives "{   args[0]=a   args[1]=2   }". A
		// null array would throw here.
		int size = args.length;
		StringBuffer sb = new StringBuffer("{   ");
		for (int i = 0; i < size; i++) {
			sb.append("args[" + i + "]=" + args[i] + "   ");
		}
		sb.append("}");
		Log.i(TAG, "----guiCallBack---[" + sigName + "]-----" + sb.toString());

		// If the first listener returns null and the second returns a handled result of 5, the
		// method returns 5 and nothing is queued.
		for (PhoneEventListener listener : mBlockEventListeners) {
			PhoneEventListener.EventResult result = listener.guiCallBack(sigName, args);
			if (result != null && result.mIsHandle) {
				Log.i(TAG, result.mResult + "");
				return result.mResult;
			}
		}

		// Otherwise 0 is returned at once, before the unblocking listeners run on the handler
		// thread.
		Message msg = Message.obtain();
		MessageObj msgObj = new MessageObj();
		msgObj.mMsgName = sigName;
		msgObj.mArray = args;
		msg.obj = msgObj;
		mMsgHandler.sendMessage(msg);
		return 0;
	}

	/**
	 * Carries a signal's name and arguments through Message.obj to MessageHandler.
	 */
	private class MessageObj {
		public String mMsgName;
		public Object[] mArray;
	}

	public void initContext(Context ctx) {
		mContext = ctx;
	}

	private String parseAddrInfo(final String domain, final int timeout) {
		Log.d(TAG, "parseAddrInfo  domain :" + domain + "    ,timeout = "
				+ timeout);
		FutureTask<String> futureTask = new FutureTask<String>(
				new Callable<String>() {

					@Override
					public String call() throws Exception {
						String result = "";
						InetAddress[] inetAddr = InetAddress
								.getAllByName(domain);
						if (inetAddr != null) {
							for (InetAddress inet : inetAddr) {
								// The family label comes from the address class, not from the text
								// form.
								if (inet instanceof Inet6Address) {
									result += "AF_INET6="
											+ inet.getHostAddress() + ";";
								} else {
									result += "AF_INET4="
											+ inet.getHostAddress() + ";";
								}
							}

						}
						return result;
					}
				});
		ThreadManager.execute(futureTask, true);
		String answer = "";
		try {
			answer = futureTask.get(timeout, TimeUnit.MILLISECONDS);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "parseAddrInfo  Exception =====" + e);
		}

		Log.d(TAG, "parseAddrInfo  result =====" + answer);
		return answer;
	}

	/**
	 * Blocks until the lookup ends. Returns entries such as "host=a.&service=x&order=10&pref=50",
	 * joined by ";", or "" on failure or when nothing matches.
	 */
	public String parseNAPTR(final String domain) {
		Log.d(TAG, "parseNAPTR  domain :" + domain);
		FutureTask<String> futureTask = new FutureTask<String>(
				new Callable<String>() {
					@Override
					public String call() throws Exception {
						String result = "";
						// Uses mContext, which stays null unless initContext was called first.
						Lookup lookup = new Lookup(domain, 35, mContext);
						Record records[] = lookup.run();
						// Records are read only when getResult() returns 0. Any other result
						// yields "".
						if (lookup.getResult() == 0) {
							if (records != null && records.length > 0) {

								for (Record re : records) {
									// Records of any other type are skipped.
									if (re instanceof NAPTRRecord) {
										NAPTRRecord naptr = (NAPTRRecord) re;
										result += "host=" + naptr.getReplacement()
												+ "&" + "service="
												+ naptr.getService() + "&"
												+ "order=" + naptr.getOrder() + "&"
												+ "pref="
												+ naptr.getPreference() + ";";
									}
								}
								// Drops the final separator, so two records give
								// "host=a.&...;host=b.&..." with no trailing ";".
								if (!TextUtils.isEmpty(result)
										&& result.endsWith(";")) {
									result = result.substring(0,
											result.length() - 1);
								}
							}
						}
						return result;
					}
				});

		ThreadManager.execute(futureTask, true);
		String answer = "";
		try {
			// Unlike parseAddrInfo, there is no timeout. The caller waits until the lookup
			// finishes or throws, and a throw gives "".
			answer = futureTask.get();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "parseNAPTR  Exception =====" + e);
		}

		Log.d(TAG, "parseNAPTR  result =====" + answer);
		return answer;
	}

	/**
	 * Same pattern as parseNAPTR, giving entries such as "host=a.&weight=5&pref=10&port=5060". The
	 * pref key holds the record's priority.
	 */
	public String parseSRV(final String domain) {
		Log.d(TAG, "parseSRV  domain :" + domain);
		FutureTask<String> futureTask = new FutureTask<String>(
				new Callable<String>() {
					@Override
					public String call() throws Exception {
						String result = "";
						Lookup lookup = new Lookup(domain, 33, mContext);
						Record records[] = lookup.run();
						if (lookup.getResult() == 0) {
							if (records != null && records.length > 0) {
								for (Record re : records) {
									// Records of any other type are skipped.
									if (re instanceof SRVRecord) {
										SRVRecord srv = (SRVRecord) re;
										result += "host=" + srv.getTarget()
												+ "&" + "weight="
												+ srv.getWeight() + "&"
												+ "pref=" + srv.getPriority()
												+ "&" + "port=" + srv.getPort()
												+ ";";
										Log.d(TAG, "SRVRecord port : "
												+ srv.getPort());
										Log.d(TAG, "SRVRecord target : "
												+ srv.getTarget());
										Log.d(TAG, "SRVRecord priority : "
												+ srv.getPriority());
										Log.d(TAG, "SRVRecord weight : "
												+ srv.getWeight());
									}
								}
								// Removes the trailing ";" so the entries are separated only
								// between records.
								if (!TextUtils.isEmpty(result)
										&& result.endsWith(";")) {
									result = result.substring(0,
											result.length() - 1);
								}
							}
						}
						return result;
					}
				});

		ThreadManager.execute(futureTask, true);
		String answer = "";
		try {
			// No timeout, so this blocks the caller for as long as the lookup runs.
			answer = futureTask.get();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "parseSRV  Exception =====" + e);
		}

		Log.d(TAG, "parseSRV  result =====" + answer);
		return answer;
	}

	/**
	 * Returns entries such as "WLAN=fe80::1;RMNET=2001:db8::2;" for non-loopback IPv6 addresses.
	 * Interfaces whose names contain neither marker are skipped. A SocketException stops the scan
	 * and returns whatever was collected so far.
	 */
	private String guiCallBackINET6Address() {
		String result = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet6Address) {
							String name = intf.getName();
							Log.d(TAG, "guiCallBackINET6Address name = " + name
									+ " , HostAddress = "
									+ inetAddress.getHostAddress());
							String hostAddress = inetAddress.getHostAddress();
							// Drops the zone suffix, so "fe80::1%wlan0" becomes "fe80::1".
							if (hostAddress.contains("%")) {
								hostAddress = hostAddress.split("%")[0];
							}
							// "wlan" is checked first, so a name that contains both markers is
							// listed as WLAN.
							if (name.contains("wlan")) {
								result += "WLAN=" + hostAddress + ";";
							} else if (name.contains("rmnet")) {
								result += "RMNET=" + hostAddress + ";";
							}
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, "guiCallBackINET6Address error : " + ex.toString());
		}
		Log.d(TAG, "guiCallBackINET6Address : " + result);
		return result;
	}
	/**
	 * handleMessage runs on the thread whose Looper this Handler was bound to when PhoneJNI was
	 * constructed.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			MessageObj obj = (MessageObj) msg.obj;

			for (PhoneEventListener listener : mUnBlockEventListeners) {
				// The first handled result stops the loop, so later unblocking listeners never see
				// that signal.
				PhoneEventListener.EventResult result = listener.guiCallBack(obj.mMsgName,obj.mArray);
				if (result != null && result.mIsHandle) {
					break;
				}
			}
		}
	}

	public interface PhoneEventListener {
		/**
		 * The no-argument form means not handled with a result of 0. mResult matters only for
		 * blocking listeners, whose handled result becomes guiCallBack's return value.
		 */
		public static class EventResult {
			private boolean mIsHandle;
			private int mResult;

			public EventResult() {
			}

			public EventResult(boolean isHandle) {
				mIsHandle = isHandle;
			}

			public EventResult(boolean isHandle, int result) {
				mIsHandle = isHandle;
				mResult = result;
			}

			public void setIsHandle(boolean isHandle) {
				mIsHandle = isHandle;
			}

			public void setResult(int result) {
				mResult = result;
			}
		}

		public EventResult guiCallBack(String sigName, Object[] args);
	}

	/**
	 * Gives 1 while PhoneAudioManager reports the phone in use, otherwise 0.
	 */
	private int systemPhoneInUse() {
		return PhoneAudioManager.instance().phoneIsInUse() ? 1 : 0;
	}

	// /////////////////////////////////
	// jni api

	public native void init(String serverAddress, String userName,
			String password, String oui);

	public native void setNetworkReachable(boolean isReachable);

	public native int handleGuiEvent(String name, Object... args);

	public native void sendCommand(int command);

	public native void restartPhoneService();

	public native void startConferenceRingBack();

	public native void stopConferenceRingBack();

	public native int[] getBandwidth(int callId);

	/**
	 * setGain calls this for both the input and the output mode, passing the mode along.
	 */
	public native void setOutputGain(int mode, int gain);

	/**
	 * The no-argument Handler constructor binds to the current thread's Looper, so queued signals
	 * run on that thread.
	 */
	private PhoneJNI() {
		mInstance = this;
		mMsgHandler = new MessageHandler();
	}
}
