/*
 * Wraps the system PowerManager as a lazily created singleton with two wake locks: a dim-screen
 * lock that wakes the display briefly, and a proximity lock used during calls. onCreate detects
 * through reflection whether the device supports proximity screen-off locks, because the constant
 * and query methods it uses are read reflectively. Callers toggle the proximity lock with
 * updateProximityAcquire and updateProximityRelaesed, which also track the requested state in
 * mCurrentProximityAcquire.
 */
package com.garnelio;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.PowerManager;

import com.garnelio.common.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PhonePowerManager extends ContextWrapper {

	private static PhonePowerManager mPhonePowerManager;
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mProximityWakeLock;
	private PowerManager.WakeLock mWakeLock;
	static final String LOG_TAG = "PhonePowerManager";

	private boolean mProximitySuport;
	private boolean mCurrentProximityAcquire;
	private Method mReleaseMethod;

	public boolean isCurrentProximityAcquire() {
		return mCurrentProximityAcquire;
	}

	public PhonePowerManager(Context base) {
		super(base);
		onCreate();
	}

	/**
	 * The first caller's context becomes the base for every later caller.
	 */
	public static PhonePowerManager instance(Context context) {
		if (mPhonePowerManager == null) {

			mPhonePowerManager = new PhonePowerManager(context);
		}
		return mPhonePowerManager;
	}

	public boolean isScreenOn() {
		return mPowerManager.isScreenOn();
	}

	public boolean isProximitySuport() {
		return mProximitySuport;
	}

	private void onCreate() {
		Log.i(LOG_TAG, "onCreate");
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, not just keep it on.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|
		        PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);
		

		boolean isProximitySuport = false;
		try {
			Class<?> powerManagerClass = mPowerManager.getClass();
			Field field = powerManagerClass
					.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			int proximity_screen_off_wake_lock = field.getInt(null);
			
			

			// On SDK 17 and later support is asked for the single level; earlier releases return a
			// flag mask that is tested against the proximity bit.
			if (Build.VERSION.SDK_INT > 16) {
				Method isWakeLockLevelSupportedMethod = powerManagerClass
						.getDeclaredMethod("isWakeLockLevelSupported",
								new Class[] { int.class });

				isProximitySuport = (Boolean) isWakeLockLevelSupportedMethod
						.invoke(mPowerManager, proximity_screen_off_wake_lock);
								
			} else {
				Method getSupportedWakeLockFlags = powerManagerClass
						.getDeclaredMethod("getSupportedWakeLockFlags");

				int supportedFlags = (Integer) getSupportedWakeLockFlags
						.invoke(mPowerManager);
				if ((supportedFlags & proximity_screen_off_wake_lock) != 0x0) {
					isProximitySuport = true;
				}
			}

			// The release(int) overload is looked up now so updateProximityRelaesed can pass a
			// flag to it later.
			if (isProximitySuport) {

				mProximityWakeLock = mPowerManager.newWakeLock(
						proximity_screen_off_wake_lock,
						"incall");

				Class<?> wakeLockClass = mProximityWakeLock.getClass();
				mReleaseMethod = wakeLockClass.getDeclaredMethod("release",
						new Class[] { int.class });
			}
			// Any reflection failure skips this line, leaving proximity support false.
			mProximitySuport = isProximitySuport;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateProximityAcquire() {

		Log.i(LOG_TAG, "updateProximityAcquire");
		// The flag records the request even when no proximity lock exists.
		mCurrentProximityAcquire = true;
		if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {

			try {
				mProximityWakeLock.acquire();
			} catch (IllegalArgumentException e) {

			}

		}

	}

	public void updateProximityRelaesed() {
		Log.i(LOG_TAG, "updateProximityRelaesed");
		mCurrentProximityAcquire = false;
		if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {

			try {

				// Releases through the release(int) overload with flag value 1; if that call
				// fails, the plain release() is used.
				mReleaseMethod.invoke(mProximityWakeLock, 1);

			} catch (Throwable e) {

				e.printStackTrace();
				mProximityWakeLock.release();

			}

		}

	}

	public final void brightScreen() {
		Log.i(LOG_TAG, "brightScreen");
		if (!isScreenOn()) {
			// The timed acquire releases itself after 3000 ms, so the screen is lit briefly
			// without a matching release call.
			mWakeLock.acquire(3000);
		} else {
			Log.i(LOG_TAG, "screen on already");
		}
	}

	public final void releaseWakeLock() {
		Log.i(LOG_TAG, "releaseWakeLock");
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
