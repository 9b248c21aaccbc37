/*
 * Coordinates process exit and shutdown handling as a lazily created singleton. Construction
 * registers a native phone-event listener that calls exitSystem on the "system_exit" signal, and
 * it enables the ShutdownReceiver component. exitSystem ends the active line, closes the account
 * cache, disables ShutdownReceiver, stops the phone service and closes activities, then ends the
 * process after 500 ms. enableReceiverCm toggles BootReceiver, and systemShutDown disables both
 * receivers only when BootReceiver is already disabled. instance(Context) must run before the
 * no-argument instance().
 */
package com.garnelio.phone.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.garnelio.BaseActivity;
import com.garnelio.BootReceiver;
import com.garnelio.ShutdownReceiver;
import com.garnelio.common.Log;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.voip.entity.VoipAccountHelper;

public class SystemManager {
    /**
     * Single shared instance; the Context passed to the first instance(Context) call is kept for
     * the life of the process.
     */
    private static SystemManager mInstance;

    private Context mContext;
    /**
     * Bound to the looper of the thread that constructs the manager; exitSystem posts the delayed
     * process kill through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Set when exitSystem starts and never cleared, since the process is about to end.
     */
    private boolean mIsExitSystem;

    /**
     * Creates the instance only on the first call; later calls ignore their Context and return the
     * existing one.
     */
    public static SystemManager instance(Context cxt) {
        if (mInstance == null) {
            mInstance = new SystemManager(cxt);
        }
        return mInstance;
    }

    /**
     * Throws instead of creating, so callers without a Context depend on an earlier
     * instance(Context) call.
     */
    public static SystemManager instance() {
        if (mInstance == null) {
            throw new RuntimeException("DNDManager not init");
        }
        return mInstance;
    }

    private SystemManager(Context cxt) {
        mContext = cxt;
        PhoneJNI.instance().addPhoneEventListenerUnBlock(new PhoneJNI.PhoneEventListener() {
            @Override
            public PhoneJNI.PhoneEventListener.EventResult guiCallBack(String sigName, Object[] objArray) {
                PhoneJNI.PhoneEventListener.EventResult result = new PhoneJNI.PhoneEventListener.EventResult();
                // Only "system_exit" is marked handled; every other signal returns an unhandled
                // result.
                if (sigName.equals("system_exit")) {
                    Log.i("system_exit");
                    result.setIsHandle(true);
                    exitSystem();
                }
                return result;
            }
        });

        // Enabled at startup so the shutdown broadcast reaches the app, and exitSystem disables it
        // again; DONT_KILL_APP keeps the running process alive across the change.
        ComponentName mShutdownReceiverCm = new ComponentName(mContext, ShutdownReceiver.class);
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(mShutdownReceiverCm,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public boolean isExitSystem() {
        return mIsExitSystem;
    }

    public void exitSystem() {
        Log.i("exit system");

        mIsExitSystem = true;
        LineStatusBinder.instance().endActiveLine();
        VoipAccountHelper.closeCache(mContext);

        ComponentName mShutdownReceiverCm = new ComponentName(mContext,
                ShutdownReceiver.class);
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(mShutdownReceiverCm,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // A failure to stop the phone service is only printed, so the remaining teardown and the
        // process kill still happen.
        try {
            PhoneService.instance(mContext).stop(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BaseActivity.closeActivity(mContext);
        // The 500 ms delay gives the activity closing and the service stop time to run before the
        // process ends.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // One device model on API level 15 is killed by pid; all others leave through
                // System.exit.
                if ("ZTE U930HD".equals(Build.MODEL) && Build.VERSION.SDK_INT == 15) {
                    android.os.Process.killProcess(android.os.Process
                            .myPid());
                } else {
                    System.exit(0);
                }
            }
        }, 500);
    }

    public void enableReceiverCm(boolean enable) {
        ComponentName mBootReceiverCm = new ComponentName(mContext, BootReceiver.class);
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(mBootReceiverCm,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void systemShutDown() {
        LineStatusBinder.instance().endActiveLine();
        PackageManager pm = mContext.getPackageManager();
        ComponentName mBootReceiverCm = new ComponentName(mContext,
                BootReceiver.class);
        // Both the app-disabled and the user-disabled states count as disabled here.
        int state = pm.getComponentEnabledSetting(mBootReceiverCm);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            ComponentName mShutdownReceiverCm = new ComponentName(mContext,
                    ShutdownReceiver.class);
            // Rewrites BootReceiver as app-disabled and also disables ShutdownReceiver; when
            // BootReceiver is enabled or in its default state, both components are left as they
            // are.
            pm.setComponentEnabledSetting(mBootReceiverCm,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            pm.setComponentEnabledSetting(mShutdownReceiverCm,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

        }
    }
}
