/*
 * Shows the early-media video of a ringing line with buttons to accept, to reject, or to send an
 * open-door request for GDS lines. The constructor wires the texture view into a DecoderController
 * for the line. Attaching to a window registers a broadcast receiver and starts the ringtone.
 * Detaching unregisters the receiver and stops the ringtone and the busy tone. handleMessage
 * restarts the ringtone when a different line object arrives, and mIsPlayingRingtone keeps start
 * and stop calls paired. Clicks become PhoneEventHandler events for the current line.
 */
package com.garnelio.phone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.Log;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.video.CustomeTextureView;
import com.garnelio.phone.video.DecoderController;

public class EarlyMediaView extends LinearLayout implements CallBaseViewInterface, View.OnClickListener {

    public final static int CHECK_PALY_RING = 2014;// restart the ringtone check
    public final static int ON_VOLUME_KEY_CLICK = 2015;// stop the ringtone of the current line

    private CustomeTextureView mTextureMain;
    private Button mAcceptBtn;
    private Button mRejectAudioBtn;
    private Context mContext;
    /**
     * Holds the last orientation applied. It starts at portrait.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private DecoderController mDecoderController;
    private String TAG = "EarlyMediaView";
    private boolean mIsPlayingRingtone = false;
    private LineObj mCurrentLine;
    private boolean mIsGDS = false;
    private RelativeLayout mOpenDoorView;
    private TextView mGDSNameView;
    private static final int TYPE_OPEN_DOOR = 0;

    public EarlyMediaView(Context context, LineObj lineObj) {
        super(context);
        mIsGDS = lineObj.mIsGDS;
        mContext = context;
        mCurrentLine = lineObj;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.early_media, this, true);
        mTextureMain = (CustomeTextureView) findViewById(R.id.early_media_main_surface);

        // Marks the surface as early media before it is handed to the decoder for this line.
        mTextureMain.setEarlyMeida(true);
        mDecoderController = new DecoderController(mContext, 0);
        mDecoderController.addDecoder(mTextureMain, lineObj);
        mAcceptBtn = (Button) findViewById(R.id.early_media_accept);
        mRejectAudioBtn = (Button) findViewById(R.id.early_media_reject_ringingaudio);
        mOpenDoorView = (RelativeLayout) findViewById(R.id.early_media_layout_gds);
        mGDSNameView = (TextView) findViewById(R.id.early_media_gds_name);
        mOpenDoorView.setOnClickListener(this);
        mAcceptBtn.setOnClickListener(this);
        mRejectAudioBtn.setOnClickListener(this);
        // The door control and caller name appear only for GDS lines; other lines get a hidden
        // control and an empty name.
        mOpenDoorView.setVisibility(mIsGDS ? VISIBLE : GONE);
        mGDSNameView.setText(mIsGDS ? lineObj.mCallerName : "");

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow");
        // The receiver is removed first, so a screen-off broadcast can no longer reach the
        // detached view.
        stopListen();
        stopRingtone();
        PhoneAudioManager.instance().stopBusyTone();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        startListen();
        startRingTone(mCurrentLine, false);
    }

    public void startListen() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.garnelio.refresh_callview_info");
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen off silences the ringtone through stopRingtone, which also clears
            // mIsPlayingRingtone, so onResume will not restart it.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                stopRingtone();
            } else if ("com.garnelio.refresh_callview_info".equals(action)) {

            }
        }
    };

    public void stopListen() {
        // Unregistering a receiver that is not registered throws; the exception is caught and
        // printed, so a second call does not propagate an error.
        try {
            getContext().unregisterReceiver(mBroadcastReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   @Override
    public void onOrientationChange(int orientation) {
        // Repeated values are ignored, so the decoder hears only real orientation changes.
        if (orientation != mOrientation) {
            mOrientation = orientation;
            mDecoderController.setScreenOrientation(orientation);
        }
    }

    @Override
    public void handleMessage(int method, int msgType, LineObj line) {
        Log.d(TAG, "handleMessage +++++++++++" + method);

        switch (method) {

        case 14:
            boolean needRestartRingtone = false;
            // A different line object forces the ringtone to restart for the new line, even if one
            // is already playing.
            if (mCurrentLine != line) {
                mCurrentLine = line;
                needRestartRingtone = true;
            }
            startRingTone(mCurrentLine, needRestartRingtone);
            break;

        case CHECK_PALY_RING:
            startRingTone(mCurrentLine, false);
            break;
        case ON_VOLUME_KEY_CLICK:
            // Only the view's current line is silenced; volume key events for other lines do
            // nothing.
            if (line == mCurrentLine) {
                stopRingtone();
            }
            break;
        }
    }

    /**
     * The ringtone plays only in state 14, and
     * mIsPlayingRingtone blocks a second start unless a restart is requested. When call waiting
     * must be shown, the call-waiting tone check runs instead and the flag is left unchanged.
     */
    private void startRingTone(LineObj line, boolean needRestartRingtone) {
        // In any other state nothing happens, and a ringtone that is already playing is left on.
        if (line.getState() == 14) {

            {

                if (!LineStatusBase.instance().isNeedShowCallWaiting() && (!mIsPlayingRingtone||needRestartRingtone)) {
                    Log.i(TAG, "start RingTone");
                    boolean isRingtoneHandled = false;

                    TextUtils.isEmpty(line.getUseRingtone());

                    if (!isRingtoneHandled)
                        PhoneAudioManager.instance().playRingtone(line);

                    mIsPlayingRingtone = true;
                } else {
                    Log.i(TAG, "NeedShowCallWaiting");
                    LineStatusBinder.instance().checkPlayCallWaitingTone();
                }
            }
        }

    }

    /**
     * The flag guards the call, so the player is told to stop only a ringtone this view started.
     */
    private void stopRingtone() {
        if (mIsPlayingRingtone) {
            Log.i("CallLog", "stop RingTone");
            PhoneAudioManager.instance().stopRingtone();
            mIsPlayingRingtone = false;
        }
    }

    @Override
    public CallBaseViewInterface.ViewType getViewType() {
        return CallBaseViewInterface.ViewType.RINGING_VIEW;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        // restart the ringtone if it should be playing but is not
        if (!PhoneAudioManager.instance().isRinging() && mIsPlayingRingtone)
            startRingTone(mCurrentLine, true);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.early_media_accept:
            // Accept marks the line accepted, holds the other lines, then sends event 73 for this
            // line.
            mCurrentLine.mIsAccept = true;
            acceptVideoCall();
            break;
        case R.id.early_media_reject_ringingaudio:
            // Reject flags the line and sends event 2 with its id.
            mCurrentLine.setReject(true);
            PhoneEventHandler.handleEvent(2, mCurrentLine.getLineId());

            break;
        case R.id.early_media_layout_gds:
            Log.d(TAG, "mCurrentLine.mAccount : " + mCurrentLine.mAccount);
            // Sends event 123 with the line id, type 0 for open door, and the line's GDS password.
            PhoneEventHandler.handleEvent(123, mCurrentLine.mLineId, TYPE_OPEN_DOOR,
                    mCurrentLine.mGDSPassword);

            break;
        }
    }
    
    private void acceptVideoCall() {
        LineStatusBinder.instance().holdOtherLine(mCurrentLine.getLineId());
        PhoneEventHandler.handleEvent(73, mCurrentLine.getLineId(), false, 0);
    }

}
