/*
 * Controls call audio for the phone app as one shared instance: it plays and vibrates the ringtone
 * for an incoming line, plays call-progress and DTMF tones, routes audio between speaker, wired
 * path and Bluetooth SCO, and switches the audio mode at call start and end. The instance must get
 * a context through instance(Context) or setContext before most methods run, because
 * mAudioManager, mVibrator and mContext stay null until then. setContext also opens the Bluetooth
 * headset proxy and registers a cellular call-state listener, which holds or ends lines and
 * silences the ringer while the cellular phone is busy. mCurrentToneID is the shared record of the
 * one tone playing, and every stop method checks it. Routing changes report the channel through
 * PhoneEventHandler event 122, and mode changes report through event 121.
 */
package com.garnelio.phone.event;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.contacts.RingtoneUtils;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;

import java.util.List;

@SuppressWarnings("deprecation")
public class PhoneAudioManager {
    private final String TAG           = "PhoneAudioManager";
    /**
     * Non-null only while a ringtone is prepared or playing; stopRingtone releases it and sets it
     * back to null.
     */
    private MediaPlayer   mMediaPlayer;
    /**
     * -1 means no tone is playing; playTone sets it and stopTone resets it, so the per-tone stop
     * methods can tell which tone is active.
     */
    private int           mCurrentToneID = -1;
    /**
     * Plays call-progress tones on the voice call stream.
     */
    private ToneGenerator mToneGenerator;
    /**
     * Plays DTMF tones on the DTMF stream; it can be null if construction failed, so each use
     * checks for null first.
     */
    private ToneGenerator mDtmfToneGenerator;
    private AudioManager  mAudioManager  = null;
    private Vibrator      mVibrator;
    private  PhoneStateListener mPhoneStateListener;
    private TelephonyManager mTelephonyManager;
    /**
     * Ringer mode saved before the call-state listener changed it for a ringing cellular call; -1
     * means there is nothing to restore.
     */
    private  int mHasBeenChangedRingerMode = -1;
    private BluetoothAdapter mBluetoothAdapter;
    private Context                     mContext;
    /**
     * True only after routeAudioToBluetooth found a connected headset device; routing to speaker
     * or headset clears it.
     */
    public boolean isUsingBluetoothAudioRoute;
    private boolean mLocalPhoneInUse;
    /**
     * Line put on hold when a cellular call went off-hook; it is unheld and cleared when the
     * cellular phone returns to idle.
     */
    private LineObj mHoldLineObj;
    private boolean isRinging;
    /**
     * Set when this object started SCO, so routeAudioToSpeakerHelper knows it must stop SCO before
     * switching away.
     */
    private boolean mBluetoothStarted;
    /**
     * Channel codes sent as the argument of event 122 by sendAudioChannel.
     */
    private static final int            HEADSET                   = 0;
    private static final int            SPEAKER                   = 1;
    private static final int            BLUETOOTH                 = 2;
    private BluetoothProfile.ServiceListener mProfileListener;
    private BluetoothHeadset mBluetoothHeadset;
    private boolean                     isBluetoothScoConnected;
    /**
     * Holds one flag per line slot, sized by LineStatusBase.MAX_LINE_COUNT.
     */
    public static boolean[] CLOSE_STATE = new boolean[LineStatusBase.MAX_LINE_COUNT];

    /**
     * The voice-call ToneGenerator is created at volume 80 without a guard. The DTMF one uses
     * volume 60, and if its constructor fails the field is left null.
     */
    private PhoneAudioManager() {
        mToneGenerator = new ToneGenerator(
                AudioManager.STREAM_VOICE_CALL, 80);
        try {
            mDtmfToneGenerator = new ToneGenerator(
            		AudioManager.STREAM_DTMF, 60);
        } catch (Exception e) {
        }
    }

    private static PhoneAudioManager mInstance  = null;
    private WifiManager.WifiLock     mWifiLock;

    /**
     * If this creates the instance, no context is set, and a later instance(Context) returns that
     * same object without calling setContext. The first call must therefore pass a context, or
     * setContext must be called explicitly.
     */
    public static PhoneAudioManager instance() {
        if (mInstance == null) {
            mInstance = new PhoneAudioManager();
        }
        return mInstance;
    }
    public static PhoneAudioManager instance(Context context) {
        if (mInstance == null) {
            mInstance = new PhoneAudioManager();
            mInstance.setContext(context.getApplicationContext());
        }
        return mInstance;
    }
    /**
     * Bluetooth SCO takes priority, then speaker, and otherwise headset. For example, with SCO off
     * and speaker on, event 122 is sent with SPEAKER (1). The last branch is reached only when
     * both are off.
     */
    public void sendAudioChannel(){
    	if (instance().isBlueToothHeadsetOn()) {
    		PhoneEventHandler.handleEvent(122, BLUETOOTH);
		}else if (instance().isSpeakerOn()) {
			PhoneEventHandler.handleEvent(122, SPEAKER);
		}else if (!instance().isBlueToothHeadsetOn()&&!instance().isSpeakerOn()) {
			PhoneEventHandler.handleEvent(122, HEADSET);
		}
    	
    }
    /**
     * mContext is assigned first because startBluetooth and registerGSMStateListener both read it.
     * The speaker is forced off so each session starts on the non-speaker path.
     */
    public void setContext(Context context) {
        mContext = context;
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mAudioManager.isSpeakerphoneOn()) {
        	mAudioManager.setSpeakerphoneOn(false);
		}
        startBluetooth();
        registerGSMStateListener();
    }
    

    public boolean isRinging() {
        return isRinging;
    }
    /**
     * Can be called when nothing is ringing, because each step checks for null. It also cancels
     * any vibration started by playRingtone.
     */
    public void stopRingtone() {
        Log.i(TAG, "stopRingtone");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        isRinging = false;
    }

    public boolean isSilentMode() {
        return mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Silent ringer mode skips both sound and vibration. The ringtone is chosen in order: the
     * line's own ringtone if it is non-empty, else a lookup by caller number in contacts when the
     * line's ringtone is null, else the account ringtone when the result is null or
     * RingtoneUtils.isExit rejects it. An empty line ringtone skips the contact lookup and goes
     * straight to the account ringtone.
     */
    public void playRingtone(LineObj lineObj) {
        stopRingtone();
        try {
            if (mMediaPlayer == null) {
                if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    Uri ringtoneUri = null;
                    if (lineObj.getContactRingtone() == null) {
                        ringtoneUri = ContactsDao.getContactsRingtone(mContext,lineObj.getCallerNumber());
                    }else {
                    		if (!TextUtils.isEmpty(lineObj.getContactRingtone())) {
                        ringtoneUri = Uri.parse(lineObj.getContactRingtone());
						}
					}

                    if (ringtoneUri == null || !RingtoneUtils.isExit(mContext, ringtoneUri)) {
                        ringtoneUri = (AccountManager
                                .instance().getRintoneUri(mContext, lineObj.getAccountNumber()));
                    }
                    if (SharePreferenceUtil.isRingVibrator(mContext)
                            || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        if (mVibrator != null) {
                        	// The pattern is 0 ms delay, 1000 ms on, 1000 ms off. Repeat index 1
                        	// loops from the "on" step, so the device vibrates one second on and
                        	// one second off until cancel.
                        	long[] mebrationPattern=new long[]{0,1000,1000};
                        	mVibrator.vibrate(mebrationPattern, 1);
                        }
                    }
                    
                    if (ringtoneUri != null) {
                    	// Transient focus is requested on the voice call stream with no listener,
                    	// so nothing here is told if focus is lost.
                    	requestAudioFocus(null);
                      
                	    mMediaPlayer = new MediaPlayer();
                	    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mMediaPlayer.setDataSource(mContext, ringtoneUri);
                        // prepare() is synchronous. If it fails, the catch below releases the
                        // player, and isRinging stays false because it is set only after start
                        // succeeds.
                        mMediaPlayer.prepare();
                        mMediaPlayer.setLooping(true);
                        mMediaPlayer.start();
                        Log.i(TAG, "start playRingtone");
                        isRinging = true;
                    }else {
                    	 Log.i(TAG, "ringtoneUri null");
                    }
                }else {
                	Log.i(TAG, "RINGER_MODE_SILENT");
                }
            }else {
            	Log.i(TAG, "MediaPlayer already play");
            }
                   

        } catch (Exception e) {
        	e.printStackTrace();
        	if (mMediaPlayer != null) {
        		mMediaPlayer.release();
        		mMediaPlayer = null;
        	}
        }
    }
    /**
     * Asks for AUDIOFOCUS_GAIN_TRANSIENT on the voice call stream. abandonAudioFocus must get the
     * same listener instance to give this request back.
     */
    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener afChangeListener){
    	mAudioManager.requestAudioFocus(afChangeListener,AudioManager.STREAM_VOICE_CALL,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener afChangeListener){
    	mAudioManager.abandonAudioFocus(afChangeListener);
    }
    /**
     * Reports only whether music is active, not other streams.
     */
    public boolean isAnyStreamActive() {
        return mAudioManager.isMusicActive();
    }

    public boolean isSpeakerOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public boolean isBlueToothHeadsetOn() {
        return mAudioManager.isBluetoothScoOn();
    }

    public boolean isWiredHeadsetOn() {
        return mAudioManager.isWiredHeadsetOn();
    }

    /**
     * SCO is stopped only if this object started it (mBluetoothStarted), and then the speaker flag
     * is set. For example, routeAudioToHeadset after Bluetooth routing stops SCO, turns the
     * speaker off, and then reports HEADSET (0) if the system shows SCO off.
     */
    private void routeAudioToSpeakerHelper(boolean speakerOn) {
        isUsingBluetoothAudioRoute = false;
        if (mAudioManager != null && mBluetoothStarted) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mBluetoothStarted = false;
        }
        Log.i(TAG, "Set Speak on　" + speakerOn);
	    mAudioManager.setSpeakerphoneOn(speakerOn);
        sendAudioChannel();
    }

    public void routeAudioToSpeakerOn() {
        routeAudioToSpeakerHelper(true);
    }
    
    /**
     * Unlike routeAudioToSpeakerHelper, this leaves Bluetooth SCO as it is and only turns the
     * speaker off.
     */
    public void setSpeakerOff() {
        Log.i(TAG, "Set Speak OFF");
	    mAudioManager.setSpeakerphoneOn(false);
        sendAudioChannel();
    }

    public void routeAudioToHeadset() {
        routeAudioToSpeakerHelper(false);
    }
    
    /**
     * Called when the wired earset goes away. Bluetooth is tried only while a line is busy;
     * otherwise routing is unchanged.
     */
    public void onEarsetOff(){
    	if (LineStatusBase.instance().isAnyLineBusy()) {
			checkBlueToothHeadsetOn();
		}
    }

    /**
     * Asks the default adapter for the headset profile state. Any exception, including a null
     * adapter on devices without Bluetooth, results in false.
     */
    public boolean isBluetoothConnected() {
        boolean retval = false;
        try {
            retval = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(
                    BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
        } catch (Exception e) {
        }
        Log.i(TAG,"isBluetoothConnected:"+retval);
        return retval;
    }

    public void checkBlueToothHeadsetOn() {
        if(isBluetoothConnected()){
            routeAudioToBluetooth();
        }
    }

    public  void scoConnected() {
        Log.i("Bluetooth sco connected!");    
        isBluetoothScoConnected = true;
    }

    /**
     * Unlike scoConnected, which only sets the flag, this also stops SCO and turns SCO routing off
     * in the AudioManager.
     */
    public  void scoDisconnected() {
        Log.i("Bluetooth sco disconnected!");
        isBluetoothScoConnected = false;
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
    }


    /**
     * An old headset proxy is closed first, so repeated calls do not leave proxies open. With no
     * adapter, or with Bluetooth disabled, routing falls back to the headset path and no listener
     * is registered.
     */
    public  void startBluetooth() {
        if (mProfileListener != null && mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);
            mProfileListener = null;
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            isBluetoothScoConnected = false;
            scoDisconnected();
            routeAudioToHeadset();
            return;
        }
        mProfileListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
					// Handling of the proxy callback is delayed by 500 ms on the thread that
					// delivers it.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    isBluetoothScoConnected = true;
                    Log.d("Bluetooth headset connected");
                    // Audio is routed to Bluetooth only while a line is busy, so a headset that
                    // connects while idle does not start SCO.
                    if (LineStatusBase.instance().isAnyLineBusy()) {
						routeAudioToBluetooth();
					}
                    
                    
                }
            }

            // When the headset profile goes away, the proxy is closed and audio falls back to the
            // headset path.
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    if(mBluetoothHeadset != null) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);
                    }
                    mBluetoothHeadset = null;
                    isBluetoothScoConnected = false;
                    Log.d("Bluetooth headset disconnected");
                    routeAudioToHeadset();
                }
            }
        };
        mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
    }
   

    /**
     * Requires Bluetooth to be enabled and SCO to be available off-call. SCO is started before
     * devices are checked, and the OR across devices means one connected device is enough. If none
     * is found, scoDisconnected undoes the SCO start. The method returns true only when a device
     * was found, and it does not send event 122 itself.
     */
    public boolean routeAudioToBluetooth() {
        boolean routed = false;
        Log.i("routeAudioToBluetooth");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled() && mAudioManager.isBluetoothScoAvailableOffCall()) {
            Log.i("routeAudioToBluetooth ---");
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
            mBluetoothStarted = true;
            isUsingBluetoothAudioRoute = false;
            if (mBluetoothHeadset != null) {
                List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                for (BluetoothDevice dev : devices) {
                    isUsingBluetoothAudioRoute |= mBluetoothHeadset.getConnectionState(dev)  ==  BluetoothProfile.STATE_CONNECTED;
                }
            }
            if (!isUsingBluetoothAudioRoute) {
                Log.d("No bluetooth device available");
                scoDisconnected();
            }
            routed = isUsingBluetoothAudioRoute;
        }
        return routed;
    }

    public void startCallWaitingTone() {
        playTone(ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    /**
     * Each stop method acts only when its own tone is the current one, so stopping one tone never
     * cuts off a different one. The same check applies to the ringback, busy, dial and confirm
     * stop methods.
     */
    public void stopCallWaitingTone() {
        if (mCurrentToneID == ToneGenerator.TONE_SUP_CALL_WAITING) {
            stopTone();
        }
    }

    public void startRingbackTone() {
    	 Log.d(TAG, "startRingbackTone==============");
        // A ringback that is already playing is not restarted.
        if (mCurrentToneID == ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK ) {
        	 Log.d(TAG, "startRingbackTone is TONE_CDMA_NETWORK_USA_RINGBACK ==============");
		}else {
			
			 Log.i(TAG, "speakon:"+mAudioManager.isSpeakerphoneOn());
			 Log.d(TAG, "startRingbackTone==============1");
			playTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK );
		}
        
    }

    public void stopRingbackTone() {
    	 Log.d(TAG, "stopRingbackTone cccccccccc==============");
        if (mCurrentToneID == ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK) {
            stopTone();
        }
    }

    public void startBusyTone() {
        playTone(ToneGenerator.TONE_SUP_BUSY);
    }

    public void stopBusyTone() {
        if (mCurrentToneID == ToneGenerator.TONE_SUP_BUSY) {
            stopTone();
        }
    }

    public void startDialTone(int accountID) {
        playTone(ToneGenerator.TONE_SUP_DIAL);
    }

    public void stopDialTone() {
        if (mCurrentToneID == ToneGenerator.TONE_SUP_DIAL) {
            stopTone();
        }
    }

    public void startConfirmTone() {
        playTone(ToneGenerator.TONE_SUP_CONFIRM);
    }

    public void stopConfirmTone() {
        if (mCurrentToneID == ToneGenerator.TONE_SUP_CONFIRM) {
            stopTone();
        }
    }

    /**
     * The key is shifted by 7 into the range startDtmfTone accepts. For example, dtmfKey 0 becomes
     * 7 (TONE_DTMF_0) and 11 becomes 18 (TONE_DTMF_P). The calling thread is blocked for 50 ms
     * before the tone stops.
     */
    public void playDtmfToneShort(int dtmfKey) {
        startDtmfTone(dtmfKey + 7);
        SystemClock.sleep(50);
        stopTone();
    }

    /**
     * Only values 7 to 18 produce a tone, and any other value is ignored. Nothing plays when
     * isDtmfToneDialingEnabled returns false.
     */
    public void startDtmfTone(int keyValue) {
        if(isDtmfToneDialingEnabled()) {
            switch (keyValue) {
                case 7:
                    playTone(ToneGenerator.TONE_DTMF_0, true);
                    break;
                case 8:
                    playTone(ToneGenerator.TONE_DTMF_1, true);
                    break;
                case 9:
                    playTone(ToneGenerator.TONE_DTMF_2, true);
                    break;
                case 10:
                    playTone(ToneGenerator.TONE_DTMF_3, true);
                    break;
                case 11:
                    playTone(ToneGenerator.TONE_DTMF_4, true);
                    break;
                case 12:
                    playTone(ToneGenerator.TONE_DTMF_5, true);
                    break;
                case 13:
                    playTone(ToneGenerator.TONE_DTMF_6, true);
                    break;
                case 14:
                    playTone(ToneGenerator.TONE_DTMF_7, true);
                    break;
                case 15:
                    playTone(ToneGenerator.TONE_DTMF_8, true);
                    break;
                case 16:
                    playTone(ToneGenerator.TONE_DTMF_9, true);
                    break;
                case 17:
                    playTone(ToneGenerator.TONE_DTMF_S, true);
                    break;
                case 18:
                    playTone(ToneGenerator.TONE_DTMF_P, true);
                    break;
            }
        }
    }

    /**
     * Relies on the ToneGenerator DTMF constants running in one block from TONE_DTMF_0 to
     * TONE_DTMF_P.
     */
    public void stopDtmfTone() {
        if (mCurrentToneID >= ToneGenerator.TONE_DTMF_0
                && mCurrentToneID <= ToneGenerator.TONE_DTMF_P) {
            stopTone();
        }
    }

    /**
     * Both generators are stopped because the current ID does not record which generator started
     * the tone.
     */
    public void stopTone() {
        if (mCurrentToneID != -1) {
        	 Log.i(TAG, "---------stopTone-------ID = " + mCurrentToneID);
            mToneGenerator.stopTone();
            if(mDtmfToneGenerator != null) {
                mDtmfToneGenerator.stopTone();
            }
            mCurrentToneID = -1;
        }
    }

    private void playTone(int tone) {
        playTone(tone, false);
    }

    /**
     * -1 is ignored, and the tone already playing is not restarted. Any other tone first stops the
     * current one, so only one tone is tracked at a time. If the DTMF generator is null, the ID is
     * still recorded even though nothing sounds.
     */
    private void playTone(int tone, boolean isDtmf) {
        Log.i(TAG, "---------playTone--------ID = " + tone+" , isDtmf = "+isDtmf);
        if (tone != -1 && mCurrentToneID != tone) {
            stopTone();
            mCurrentToneID = tone;
            if (isDtmf) {
                if (mDtmfToneGenerator != null) {
                    mDtmfToneGenerator.startTone(tone);
                }
            } else {
                mToneGenerator.startTone(tone);
            }
            Log.i(TAG, "---------playTone--------ID = " + tone);
        }else {
        	Log.i(TAG, "---------playTone--------ID = " + tone+" already play");
        }
    }


    /**
     * Sends the MUTE key event for the line's id to PhoneJNI; a null line does nothing.
     */
    public void setMuteCallX(boolean isMute, LineObj line) {
        if (line != null) {

            PhoneJNI.instance().handleGuiEvent("key", "MUTE", line.mLineId);
        }
    }

    /**
     * Both the communication mode and the in-call mode count as being in a call.
     */
    public boolean isModeInCommunication() {
    	android.util.Log.d("hhp", "isModeInCommunication :"+mAudioManager.getMode());
    	return mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION || mAudioManager.getMode() == AudioManager.MODE_IN_CALL;
    }
    public int getMode(){
    	int mode = mAudioManager.getMode();
    	Log.d(TAG, "getMode=============================================");
    	return  mode;
    }
    /**
     * Runs only when not already in a call mode. The steps are: take the Wi-Fi lock, stop tones,
     * turn the speaker off only if no line is connected, stop the ringtone, set the mode, solo the
     * in-call stream, send event 121 "in_call", and finally try Bluetooth once the mode is set.
     */
    public void setModeInCommunication() {
    	Log.i(TAG, "setModeInCommunication MODE_" + mAudioManager.getMode());
    	if (!isModeInCommunication()) {
    		takeWifiLock();
    		stopTone();
    		if (isSpeakerOn()&&!LineStatusBase.instance().isAnyLineConnect()) {
    			setSpeakerOff();
    		}
    		Log.i(TAG, "Switch to MODE_IN_COMMUNICATION");
                stopRingtone();
    		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    		android.util.Log.i("hhp","---------- setMode = MODE_IN_COMMUNICATION done -----------");
    		mAudioManager.setStreamSolo(getInCallStream(), true);
    		Log.i(TAG, "---------- setMode = MODE_IN_COMMUNICATION done -----------");
    		PhoneEventHandler.handleEvent(121, "in_call");
			checkBlueToothHeadsetOn();
    	}

    }
    /**
     * Lock release, tone and ringtone stops, the mode change and event 121 "no_call" happen only
     * when leaving another mode. Unsoloing the stream, turning the speaker off (unless a line is
     * on hold) and SCO teardown run on every call.
     */
    public void setModeInNormal(){
		Log.i(TAG, "setModeInNormal MODE_" + mAudioManager.getMode());
    	if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
    		releaseWifiLock();
    		stopBusyTone();
    		stopRingbackTone();
    		 stopRingtone();
    		Log.i(TAG, "Switch to MODE_NORMAL");
    		mAudioManager.setMode(AudioManager.MODE_NORMAL);
    		android.util.Log.i("hhp","---------- setMode = Mode_NORMAL done -----------");
    		PhoneEventHandler.handleEvent(121, "no_call");
    	}
    	mAudioManager.setStreamSolo(getInCallStream(), false);
    	if (isSpeakerOn()&&!LineStatusBase.instance().isAnyLineHold()) {
			setSpeakerOff();
		}
    	scoDisconnected();
    }
    /**
    * 通过TelephonyManager监听电话状态：空闲. 响铃. 摘机
    * */
   private void registerGSMStateListener(){
       // In any non-idle cellular state, the ringtone stops and a talking line is ended. Off-hook
       // also holds the connected line and saves it. Ringing instead lowers the ringer (vibrate on
       // Android N and later, silent before) and plays the call-waiting tone. Idle restores the
       // saved ringer mode and unholds the saved line, with a 300 ms delay first on one specific
       // Build.MODEL.
       mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
       mPhoneStateListener = new PhoneStateListener() {
           @Override
           public void onCallStateChanged(int state, String incomingNumber) {
        	   Log.i("onCallStateChanged : state:"+state);
        	   if (state != TelephonyManager.CALL_STATE_IDLE) {
        		   mLocalPhoneInUse = true;
        		   stopRingtone();
				if (LineStatusBase.instance().isAnyLineTalking()) {
					LineStatusBase.instance().endCallingLine(false);
					if(state == TelephonyManager.CALL_STATE_OFFHOOK){
						LineStatusBase.instance().endCallingLine(true);
						stopTone();
						mHoldLineObj = LineStatusBinder.instance().holdConnectedLine();
					}else{
						if (!isSilentMode()) {
							mHasBeenChangedRingerMode = mAudioManager.getRingerMode();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							}else {
								mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							}

						}
					   startCallWaitingTone();
					}
				}
           	}else {
           		mLocalPhoneInUse = false;
           		stopCallWaitingTone();
           		if (mHasBeenChangedRingerMode != -1) {
					try {
						mAudioManager.setRingerMode(mHasBeenChangedRingerMode);
					} catch (Exception e) {
						e.printStackTrace();
					}
                    mHasBeenChangedRingerMode = -1;
				}
				if (mHoldLineObj != null) {
					if (Build.MODEL.equals("M355")) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					LineStatusBinder.instance().unholdCurrentLine(mHoldLineObj);
					mHoldLineObj = null;
				}
           	}
           }
       };
       mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
       // Seeds the flag from the current call state, so phoneIsInUse has a value before the first
       // callback.
       mLocalPhoneInUse = mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
   }

   /**
    * Returns the voice call stream, or the music stream for one specific brand and device pair.
    * Both mode switches use it, so the stream soloed at call start is the same one unsoloed at
    * call end.
    */
   public int getInCallStream(){
	   int stream = AudioManager.STREAM_VOICE_CALL;
	   if(Build.BRAND.equalsIgnoreCase("archos") &&  Build.DEVICE.equalsIgnoreCase("g7a")){
              Log.i(TAG,"------------------------");
		   stream = AudioManager.STREAM_MUSIC;
	   }
	   return  stream;
   }

   public boolean isDtmfToneDialingEnabled(){
	    // Keypad mode 1 turns the tone on and 2 off; 0 follows the system setting.
	    int mode = SharePreferenceUtil.getkeypadMode(mContext);
	    if (mode != 0) {
		    return mode == 1;
	    }
	    // A missing system setting counts as 0, which means the tone is off.
	    return Settings.System.getInt(mContext.getContentResolver(),
		  Settings.System.DTMF_TONE_WHEN_DIALING, 0) == 1?true:false;
	} 
   /**
    * Overrides the telephony-derived flag until the next call-state callback sets it again.
    */
   public void setLocalPhoneInuse(boolean inUse){
	   mLocalPhoneInUse = inUse;
   }


   public boolean phoneIsInUse() {
       Log.i("callState:"+mLocalPhoneInUse);
       return mLocalPhoneInUse;
   }

    /**
     * The lock is created once and is not reference-counted, so many acquires are undone by one
     * release. releaseWifiLock drops it, and the next take creates a new lock.
     */
    private void takeWifiLock() {
        Log.d("Taking wifi lock");
        if(mWifiLock == null){

            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifilock");
            mWifiLock.setReferenceCounted(false);
        }
        mWifiLock.acquire();
    }

    private void releaseWifiLock() {
        Log.d("Releasing wifi lock");
        if(mWifiLock != null){
            mWifiLock.release();
            mWifiLock = null;
        }

    }
}
