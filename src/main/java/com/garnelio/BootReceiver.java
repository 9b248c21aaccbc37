package com.garnelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnelio.common.Log;

/**
 * Delivering BOOT_COMPLETED starts the app's process, and PhoneApplication.onCreate starts the
 * phone. Whether this component is enabled is the "auto_start" setting.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootReceiver", "onReceive " + intent.getAction());
    }
}
