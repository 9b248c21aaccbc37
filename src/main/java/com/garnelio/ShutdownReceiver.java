package com.garnelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnelio.common.Log;
import com.garnelio.phone.manager.SystemManager;

/**
 * Enabled by SystemManager while the app runs, so the device shutting down ends the active call.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ShutdownReceiver", "onReceive " + intent.getAction());
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            SystemManager.instance().systemShutDown();
        }
    }
}
