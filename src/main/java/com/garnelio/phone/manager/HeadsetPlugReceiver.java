/*
 * Listens for wired-headset plug, Bluetooth ACL link, adapter connection, headset-profile and SCO
 * audio broadcasts, and turns them into audio-routing calls on the PhoneAudioManager singleton.
 * registerPlugReciever builds one filter for all seven actions and registers a new receiver, which
 * the caller must keep and later pass to unRregisterPlugReciever with the same context. onReceive
 * matches the action once. Each branch that changes routing then calls
 * BaseCallView.freshBluetoothView so the call screen shows the new route. Headset-profile
 * connection and audio state changes cause no routing call.
 */
package com.garnelio.phone.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.garnelio.common.Log;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.ui.BaseCallView;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    private static final String TAG = "HeadsetPlugReceiver";

    //有线耳机接入广播
    public static final String HEADSETOLUG_ACTION = "android.intent.action.HEADSET_PLUG";

    //蓝牙耳机连接状态变化的广播
    public static final String HEAD_CONNECTION_STATE_CHANGED = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    //蓝牙连接广播
    public static final String ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";

    //蓝牙断开广播
    public static final String ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";

    //蓝牙状态发生变化广播
    public static final String CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";

    //音频播放状态广播变化
    public static final String AUDIO_STATE_CHANGED = "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED";

    /**
     * Sent by AudioManager when the SCO audio link changes; onReceive reads its
     * EXTRA_SCO_AUDIO_STATE value.
     */
    public static final String ACTION_SCO_AUDIO_STATE_UPDATED = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";


    public HeadsetPlugReceiver() {
        Log.i(TAG, " new HeadsetPlugReceiver");
    }

    /**
     * Registers dynamically, so the receiver is live only from this call until
     * unRregisterPlugReciever. Calling this twice registers two independent receivers, and each
     * must be unregistered separately.
     */
    public static HeadsetPlugReceiver registerPlugReciever(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(HEADSETOLUG_ACTION);
        filter.addAction(ACL_CONNECTED);
        filter.addAction(ACL_DISCONNECTED);
        filter.addAction(CONNECTION_STATE_CHANGED);
        filter.addAction(HEAD_CONNECTION_STATE_CHANGED);
        filter.addAction(AUDIO_STATE_CHANGED);
        filter.addAction(ACTION_SCO_AUDIO_STATE_UPDATED);
        HeadsetPlugReceiver reciever = new HeadsetPlugReceiver();
        context.registerReceiver(reciever, filter);
        return reciever;
    }

    /**
     * Must receive the instance returned by registerPlugReciever on the same context; the platform
     * throws IllegalArgumentException for a receiver that is not registered there.
     */
    public static void unRregisterPlugReciever(Context context, HeadsetPlugReceiver reciever) {
        context.unregisterReceiver(reciever);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, intent.getAction());
        String action = intent.getAction();
        if (HEAD_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
        } else if (HEADSETOLUG_ACTION.equals(action)) {
            // A plug broadcast without the state extra is ignored. State 0 means unplugged and
            // drops the headset route, state 1 means plugged in and routes audio to the headset,
            // and any other value does nothing.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    PhoneAudioManager.instance(context).onEarsetOff();
                    BaseCallView.freshBluetoothView(context);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    PhoneAudioManager.instance(context).routeAudioToHeadset();
                    BaseCallView.freshBluetoothView(context);
                }
            }
        } else if (AUDIO_STATE_CHANGED.equals(action)) {
            // Logs the headset audio state beside the manager's current Bluetooth headset flag;
            // nothing is rerouted here.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
            Log.i(TAG, "audio state:" + state + "  isBlueToothHeadsetOn:" + PhoneAudioManager.instance().isBlueToothHeadsetOn());
        } else if (ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing extra falls back to the disconnected default, so scoDisconnected runs. A
            // connecting state is only logged, and any other value, such as the error state,
            // reaches no branch.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            Log.i(TAG, "Bluetooth sco state changed : " + state);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Log.i(TAG, "Bluetooth sco state changed CONNECTED: " + state);
                PhoneAudioManager.instance(context).scoConnected();
                BaseCallView.freshBluetoothView(context);
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                Log.i(TAG, "Bluetooth sco state changed DISCONNECTED: " + state);
                PhoneAudioManager.instance(context).scoDisconnected();
                BaseCallView.freshBluetoothView(context);
            } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                Log.i(TAG, "Bluetooth sco state changed CONNECTING: " + state);
            }
        } else if (ACL_DISCONNECTED.equals(action)) {
            // An ACL drop is handled like an SCO disconnect, and the ACL connect below like an SCO
            // connect, so the route follows the device link as well as the SCO channel.
            Log.e(TAG, "Bluetooth Received Event ACTION_ACL_DISCONNECTED");
            PhoneAudioManager.instance(context).scoDisconnected();
            BaseCallView.freshBluetoothView(context);
        } else if (ACL_CONNECTED.equals(action)) {
            Log.e(TAG, "Bluetooth Received Event ACTION_ACL_CONNECTED");
            PhoneAudioManager.instance(context).scoConnected();
            BaseCallView.freshBluetoothView(context);
        } else if (CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra defaults to 0. Only the value 2 starts Bluetooth routing and
            // refreshes the view; every other value is just logged.
            int currentConnState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
            Log.e(TAG, "Bluetooth state changed: " + currentConnState);
            if (currentConnState == 2) {
                PhoneAudioManager.instance(context).startBluetooth();
                BaseCallView.freshBluetoothView(context);
            }
        }
    }

}
