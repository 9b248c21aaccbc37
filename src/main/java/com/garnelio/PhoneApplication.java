/*
 * Process-wide start-up for a SIP phone app: loads the native libraries, prepares logging,
 * preferences, analytics and a local default.cfg, then initialises the native phone layer and the
 * service and manager singletons in a fixed order. initDefaultCfg runs before NvramJNI.init and
 * can queue missing entries in mInitNvram, which initNvramValue writes through Settings as the
 * last step of onCreate. A receiver restarts the six call-forward managers whenever the system
 * time changes and refreshes the cached locale on a locale change. Analytics trackers are created
 * lazily, one per TrackerName, and exception reporting on the app tracker follows the report-bugs
 * preference.
 */
package com.garnelio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.blf.BLFManager;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.UniqueidUtils;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.message.MessageService;
import com.garnelio.phone.base.DialPlan;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.manager.CodecManager;
import com.garnelio.phone.manager.DNDManager;
import com.garnelio.phone.manager.HeadsetPlugReceiver;
import com.garnelio.phone.manager.PhoneService;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.phone.manager.SystemManager;
import com.garnelio.recorder.RecorderManager;
import com.garnelio.settings.CallForwardManager;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.Settings;
import com.garnelio.settings.provision.LogToFile;
import com.garnelio.settings.provision.ProvisionModuleHelper;
import com.garnelio.settings.ui.DebugFragment;
import com.garnelio.upgrade.UpdateHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PhoneApplication extends Application {

	static{
		// Loaded once when the class is initialised, before onCreate, so the JNI calls made there
		// can bind to these libraries; gs_phone is loaded last.
		System.loadLibrary("osipparser2");
		System.loadLibrary("osip2");
		System.loadLibrary("milenage");
		System.loadLibrary("miniupnpc");
		System.loadLibrary("muxer");
		System.loadLibrary("natpmp");
		System.loadLibrary("pcre");
		System.loadLibrary("mad");
		System.loadLibrary("z");
		System.loadLibrary("gsmedia");
		System.loadLibrary("gs_phone");
	}
	
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	private static final String TAG = "PhoneApplication";
	private static final String DEFAULT_CFG = "default.cfg";
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Starts true to match a new tracker, so at start-up only a disabled preference changes
	 * tracker flags; enable and disable each act only on a real state change.
	 */
	private boolean mExportBugEnabled = true;
	/**
	 * Filled by initDefaultCfg and applied by initNvramValue once the native layer is ready.
	 */
	private Map<String, String> mInitNvram = new HashMap<String, String>();
	/**
	 * Static cache that the collector may clear under memory pressure; getRingingDrawable rebuilds
	 * it on demand.
	 */
	private static SoftReference<Drawable> mRingingDrawableSoftReference;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
				Log.i(TAG, "ACTION_TIME_CHANGED");
				// Six forward managers, index 0 to 5, matching the loop in onCreate; their
				// schedules are restarted after a clock change.
				for (int i = 0; i < 6; i++) {
					CallForwardManager.instance(PhoneApplication.this, i)
							.startForward();
				}
			} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				mLocale = Locale.getDefault();
			}
		}
	};

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	private Locale mLocale;

	@Override
	public void onCreate() {

		Log.i(TAG, "onCreate");
		LogToFile.init(this);
		// Language is applied before super.onCreate so resources loaded afterwards use it.
		CommonUtils.updateLanguage(this);

		super.onCreate();
		StateCache.mOnCreatApplication = true;
		SharePreferenceUtil.init(this);
		Tracker tracker = getTracker(TrackerName.APP_TRACKER);
		// The reporter wraps the previous default handler, so uncaught exceptions are sent through
		// the app tracker and then still reach it.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
				tracker, Thread.getDefaultUncaughtExceptionHandler(), this));
		updateReportGoogleAnalyticsStatus();
		// Must precede NvramJNI.init so default.cfg exists in app storage before the native layer
		// starts.
		initDefaultCfg();
		NvramJNI.init(getPackageName());
		LineStatusBinder.instance().init(this);
		PhoneJNI.instance().initContext(this);

		// Gain channel 1 takes re_output_gain and channel 0 takes output_gain, each defaulting to
		// 0, and both are set before PhoneJNI.init.
		PhoneJNI
				.instance()
				.setGain(
						1,
						SharePreferenceUtil.getSettingInt(
								getApplicationContext(), "re_output_gain", 0));

		PhoneJNI
				.instance()
				.setGain(
						0,
						SharePreferenceUtil.getSettingInt(
								getApplicationContext(), "output_gain", 0));

		PhoneJNI
				.instance()
				.init(getPackageName(), UniqueidUtils.getUniqueId(this),
						UpdateHelper.getVersionName(this),
						DebugFragment.SIP_LOG_SAVE_PATH);
		PhoneService.initStart(this, true);
		PhoneAudioManager.instance(this);
		AccountManager.addAccountStatuslistner(this);
		HeadsetPlugReceiver.registerPlugReciever(this);
		BLFManager.instance(this).addBLFlistner();
		CodecManager.instance();
		DialPlan.instance();
		DNDManager.instance(this);
		SystemManager.instance(this);
		CallSettings.instance();
		MessageService.initStart(this);
		LDAPManager.instance(this);
		ProvisionModuleHelper.instance(this);
		NetWorkStatusHelper.init(this);

		for (int i = 0; i < 6; i++) {
			CallForwardManager.instance(this, i).startForward();
		}

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

		// Other registered actions reach the receiver but match neither branch and are ignored.
		registerReceiver(mReceiver, intentFilter);

		Log.i(TAG, "Build MODEL:" + Build.MODEL);

		mRingingDrawableSoftReference = new SoftReference<Drawable>(
				getResources().getDrawable(R.anim.ringing));

		RecorderManager.getInstance().removeWrongFile(getApplicationContext());
		mLocale = Locale.getDefault();

		initNvramValue();

	}

	/**
	 * Each queued pair is written through Settings.setNvram; the map is empty unless
	 * initDefaultCfg appended an entry during this start.
	 */
	private void initNvramValue() {
		Set<Map.Entry<String, String>> set = mInitNvram.entrySet();
		for (Map.Entry<String, String> entry : set) {
			Settings.setNvram(entry.getKey(), entry.getValue());
		}

	}

	/**
	 * Returns the cached drawable while its soft reference holds; otherwise it reloads it from the
	 * application's resources, so the cache does not depend on the caller's context, and caches it
	 * again.
	 */
	public static Drawable getRingingDrawable(Context context) {
		Drawable drawable = null;
		if (mRingingDrawableSoftReference != null) {
			drawable = mRingingDrawableSoftReference.get();
		}

		if (drawable == null) {
			drawable = context.getApplicationContext().getResources()
					.getDrawable(R.anim.ringing);
			
			mRingingDrawableSoftReference = new SoftReference<Drawable>(
					drawable);
		}

		return drawable;
	}

	private void initDefaultCfg() {

		// Resolves default.cfg inside the app's private files directory.
		File localCfg = getFileStreamPath(DEFAULT_CFG);

		if (!localCfg.exists()) {
			// copy the default file from assets

			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(getAssets().open(DEFAULT_CFG));
				bos = new BufferedOutputStream(new FileOutputStream(localCfg));
				// First start: the asset is copied in 1024-byte chunks until read returns -1;
				// errors are only logged.
				byte[] buff = new byte[1024];
				int len = bis.read(buff);
				while (len != -1) {
					bos.write(buff, 0, len);
					len = bis.read(buff);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (bos != null) {

					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}

		} else {

			// check default map

			String fileName = localCfg.getPath();
			Log.d(TAG, "fileName :" + fileName);

			try {

				Map<String, String> defaultMap = getDefaultMap(fileName);

				// On later starts key 22012 is added when missing: the leading newline keeps the
				// line separate from the file's last line, and the same pair is queued for
				// initNvramValue so the stored value matches the file.
				if (!defaultMap.containsKey("22012")) {
					Log.d(TAG, "not containsKey :");
					FileOutputStream fos = new FileOutputStream(localCfg, true);
					fos.write("\n22012=[()- ]".getBytes("utf-8"));
					fos.flush();
					fos.close();
					mInitNvram.put("22012", "[()- ]");
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "Exception :" + e);
			}
		}

	}

	/**
	 * Parses the file as Java properties and copies every key into a new HashMap; read errors go
	 * to the caller, which in initDefaultCfg only logs them.
	 */
	public static Map<String, String> getDefaultMap(String fileName)
			throws Exception {
		Properties properties = new Properties();
		FileInputStream fileInputStream = new FileInputStream(fileName);
		properties.load(fileInputStream);
		Set<String> nameSet = properties.stringPropertyNames();
		Iterator<String> iterator = nameSet.iterator();
		Map<String, String> map = new HashMap<String, String>();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = properties.getProperty(key);
			map.put(key, value);
		}
		fileInputStream.close();
		return map;
	}

	/**
	 * Falls back to the current default locale if called before onCreate has set it.
	 */
	public Locale getLocale() {
		if (null == mLocale) {
			mLocale = Locale.getDefault();
		}
		return mLocale;
	}

	/**
	 * Synchronized so concurrent callers share one tracker per name: APP_TRACKER and
	 * ECOMMERCE_TRACKER come from XML configs, GLOBAL_TRACKER from PROPERTY_ID.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics
					.newTracker(R.xml.app_tracker)
					: (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics
							.newTracker(PROPERTY_ID) : analytics
							.newTracker(R.xml.ecommerce_tracker);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Called at start-up and whenever the preference may have changed; the guards in the two
	 * methods it calls make repeated calls harmless.
	 */
	public void updateReportGoogleAnalyticsStatus() {

		boolean isReportBugs = SharePreferenceUtil.isReportBugs(this);
		if (isReportBugs) {
			enabledReportGoogleAnalytics();
		} else {
			disabledReportGoogleAnalytics();
		}

	}

	public void disabledReportGoogleAnalytics() {
		Log.i(TAG, "disabled exception report");
		if (mExportBugEnabled) {
			Tracker tracker = getTracker(TrackerName.APP_TRACKER);
			// Exception reporting, automatic activity tracking and advertising-ID collection are
			// switched together, and enabledReportGoogleAnalytics restores the same three.
			tracker.enableExceptionReporting(false);
			tracker.enableAutoActivityTracking(false);
			tracker.enableAdvertisingIdCollection(false);
			mExportBugEnabled = false;
		} else {
			Log.i(TAG, "already disabled exception report");
		}

	}

	public void enabledReportGoogleAnalytics() {

		Log.i(TAG, "enabled exception report");
		if (!mExportBugEnabled) {
			Tracker tracker = getTracker(TrackerName.APP_TRACKER);
			tracker.enableExceptionReporting(true);
			tracker.enableAutoActivityTracking(true);
			tracker.enableAdvertisingIdCollection(true);
			mExportBugEnabled = true;
		} else {
			Log.i(TAG, "already enabled exception report");
		}

	}
}
