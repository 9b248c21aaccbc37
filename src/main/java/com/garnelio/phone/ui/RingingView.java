/*
 * Full-screen view for one incoming call. It shows the caller's name, number and photo and the
 * ringing account, plays the ringtone, and offers accept buttons (audio only, or audio and video
 * for a video call) and reject buttons. handleMessage can switch it to a newly ringing line, turn
 * it into a failed-call screen with a busy tone and an end-call button, or recheck or silence the
 * ring. mIsAccept limits accepting to one event per line, and mLock lets only one button tap
 * through until the line changes or fails. Attaching registers a receiver for screen-off and
 * caller-info refreshes and starts the ring; detaching undoes both and stops the tones.
 */
package com.garnelio.phone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.common.Utils;
import com.garnelio.common.view.GsWave;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.manager.LanguageUtil;

public class RingingView extends LinearLayout implements CallBaseViewInterface,View.OnClickListener {
	private static final String TAG = "RingingView";
	/**
	 * Extra event codes for handleMessage besides line events 2 and 8: the first rechecks the
	 * ring, the second silences it for the shown line.
	 */
	public final static int CHECK_PALY_RING = 2014;
    public final static int ON_VOLUME_KEY_CLICK = 2015;
	private LinearLayout mRingingAudioLayout;
	private Button mAcceptBtn;
	private Button mRejectAudioBtn;
	private LinearLayout mRingingVideoLayout;
	private Button mAcceptAudioBtn;
	private Button mAcceptVideoBtn;
	private Button mRejectVideoBtn;
	
	private LinearLayout mEndLinearLayout;
	private LinearLayout mEndCallBtn;
	private GsWave mGsWave;
	private ImageView mPhotoImageView;
	private TextView mNameTextView;
	private TextView mNumberTextView;
	private TextView mStatusTextView;
	private Context mContext;
	private LineObj mCurrentLine;
	private boolean mIsAccept = false;
	/**
	 * Records whether this view started the ringtone, so stopRingtone stops only playback it
	 * started and startRingTone does not restart a ring already playing.
	 */
	private boolean mIsPlayingRingtone = false;
	/**
	 * Set by the first tap on any button other than end-call; only handleMessage clears it, when a
	 * new line rings or the shown line fails.
	 */
	private boolean mLock;
	private Bitmap mPhotoBitmap;
	
	/**
	 * currentLine must not be null. The button layout follows the line's video flag, and a line
	 * that has already failed gets the failure screen at once through handleMessage instead of the
	 * ringing status.
	 */
	public RingingView(Context context, LineObj currentLine) {
		super(context);
		Log.i(TAG, "onCreat");
		mContext = context;
		mCurrentLine = currentLine;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.callringingview, this, true);
		mGsWave = (GsWave)findViewById(R.id.ringanim);
		mPhotoImageView = (ImageView) findViewById(R.id.photo);
		mNameTextView = (TextView) findViewById(R.id.name);
		mNumberTextView = (TextView) findViewById(R.id.number);
		mStatusTextView = (TextView) findViewById(R.id.status);
		
		
		mRingingAudioLayout = (LinearLayout)findViewById(R.id.ringingaudio);
        mAcceptBtn = (Button)findViewById(R.id.accept);
        mRejectAudioBtn = (Button)findViewById(R.id.reject_ringingaudio);
		mRingingVideoLayout = (LinearLayout)findViewById(R.id.ringingvideo);
		mAcceptAudioBtn = (Button)findViewById(R.id.acceptaudio);
		mAcceptVideoBtn = (Button)findViewById(R.id.acceptvideo);
		mRejectVideoBtn = (Button)findViewById(R.id.reject_ringingvideo);
		
		mEndLinearLayout = (LinearLayout)findViewById(R.id.endcall_layout);
		mEndCallBtn = (LinearLayout)findViewById(R.id.endcall_btn);
		mAcceptBtn.setOnClickListener(this);
		mRejectAudioBtn.setOnClickListener(this);
		mAcceptAudioBtn.setOnClickListener(this);
		mAcceptVideoBtn.setOnClickListener(this);
		mRejectVideoBtn.setOnClickListener(this);
		mEndCallBtn.setOnClickListener(this);
		// The ring animation starts at construction and is never stopped in this class.
		mGsWave.startLoading();
		if (mCurrentLine.isVideoComming()) {
			mRingingAudioLayout.setVisibility(View.GONE);
			mRingingVideoLayout.setVisibility(View.VISIBLE);
		}else {
			mRingingAudioLayout.setVisibility(View.VISIBLE);
			mRingingVideoLayout.setVisibility(View.GONE);
		}
		// state 8: call failed
		if (mCurrentLine.getState() == 8) {
			initValue(false, true);
			handleMessage(8, mCurrentLine.getMessageType(), mCurrentLine);
		} else {
			initValue(true, true);
		}
	}
	
	/**
	 * Writes the status in white as ringing plus the account name, which also undoes the red color
	 * a failure may have set.
	 */
	private void initValue(boolean initStatusView, boolean upadteDtmfToolMode) {
		if (initStatusView) {
			mStatusTextView.setTextColor(Color.WHITE);
			mStatusTextView.setText(getContext().getString(R.string.ringing) + "(" + AccountManager.instance().getAccountNameByAccountID(mCurrentLine.getAccountNumber()) + ")");
		}
	}

    /**
     * Acts only when the given line is the one shown and it is active, so refreshes for other
     * lines are ignored. A caller number of "-1" shows the unknown caller and unknown number
     * texts, and a missing or empty photo falls back to the default user picture.
     */
    protected void updateCallerInfo(LineObj lineObj) {
        Log.i(TAG, "updateCallerInfo name:" + mCurrentLine.getCallerName() + "  number:" + mCurrentLine.getCallerNumber()
                + "  state:" + mCurrentLine.getState());
        // update call info
        if (lineObj == mCurrentLine && mCurrentLine.isActive()) {
            String caller = mCurrentLine.getCallerNumber();
            if("-1".equals(caller)){
                mNameTextView.setText(R.string.unknown_caller);  
                mNumberTextView.setText(R.string.unknown_number);
           }else{
               mNumberTextView.setText(caller);
               mNameTextView.setText(mCurrentLine.getCallerName());
           }
           Bitmap photo = mCurrentLine.getCallerPhoto();
           if (photo == null  || photo.getByteCount() == 0) {
               mPhotoImageView.setImageResource(R.drawable.calling_user);
           } else {
               mPhotoImageView.setImageBitmap(photo);
           }
        }
    }
    
	/**
	 * Registers the receiver, then fills in the caller info and starts the ring; newRing false
	 * means a ring that is already playing is not restarted.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.i(TAG, "onAttachedToWindow");
		startListen();
		Utils.resetLastTime();
		updateCallerInfo(mCurrentLine);
		startRingTone(mCurrentLine, false);
	}
	
    @Override
    public void handleMessage(int event, int msgType, LineObj line) {
        switch (event) {
            // A different line object means a new call has taken over this view. It becomes
            // current, the lock is lifted, the ring is forced to restart, and the caller info,
            // button set and accept flag are reset. For the same line only the ring check and the
            // status refresh run.
            case 2:
                 boolean newRing = false;
                 if (mCurrentLine != line) {
                     mCurrentLine = line;
                     newRing = true;
                     mLock = false;
                 }
                 startRingTone(mCurrentLine, newRing);
                 initValue(true, false);
                 if (newRing) {
                     updateCallerInfo(line);
                     if (mCurrentLine.isVideoComming()) {
                         mRingingAudioLayout.setVisibility(View.GONE);
                         mRingingVideoLayout.setVisibility(View.VISIBLE);
                     }else {
                         mRingingAudioLayout.setVisibility(View.VISIBLE);
                         mRingingVideoLayout.setVisibility(View.GONE);
                     }
                     mEndLinearLayout.setVisibility(View.GONE);
                     mIsAccept = false;
                 }
                 break;
            // Applies only to the shown line. It marks the line as failed while ringing, stops the
            // ring and starts the busy tone for types 3 to 9 (never ringback, since false is
            // passed). It shows the error in red when one exists and leaves only the end-call
            // button.
            case 8:
                 if (line == mCurrentLine) {
                     Log.i("set mLock false");
                     mLock = false;
                     mCurrentLine.setFailInRinging(true);
                     stopRingtone();
                     setCurrentTone(msgType, false);
                     String errMsg = LanguageUtil.getErrorMessage(mContext, line.getMessageType());
                     if(errMsg != null){
                         mStatusTextView.setTextColor(Color.parseColor("#d73a29"));
                         mStatusTextView.setText(errMsg);
                     }
                     mRingingAudioLayout.setVisibility(View.GONE);
                     mRingingVideoLayout.setVisibility(View.GONE);
                     mEndLinearLayout.setVisibility(View.VISIBLE);
                     Log.i(TAG, "fail magType:" + msgType);
                 }
                 break;
            case CHECK_PALY_RING:
                 startRingTone(mCurrentLine, false);
                 break;
            case ON_VOLUME_KEY_CLICK:
                 if (line == mCurrentLine) {
                     stopRingtone();
                 }
                 break;
        }
    }
	
	 /**
	  * Types 3 to 9 start the busy tone; types 0 and 1 start ringback only when isCanRingback is
	  * true; any other type plays nothing.
	  */
	 private void setCurrentTone(int msg, boolean isCanRingback) {
	        switch (msg) {
	            case 3:
	            case 4:
	            case 5:
	            case 6:
	            case 7:
	            case 8:
	            case 9:
	                PhoneAudioManager.instance().startBusyTone();
	                break;
	            default:
	                break;
	        }
	        
	        if (msg == 0 || msg == 1) {
	            if (isCanRingback) {
	                PhoneAudioManager.instance().startRingbackTone();
	            }
	        }
	    }
	
	/**
	 * Acts only while the line is ringing (state 2). The ring starts when no call-waiting display
	 * is needed and either nothing is playing or newRing is true. Every other case, including a
	 * ring already playing with newRing false, logs and calls checkPlayCallWaitingTone instead.
	 */
	private void startRingTone(LineObj lineObj, boolean newRing) {
		if (lineObj.getState() == 2) {
			if (!LineStatusBase.instance().isNeedShowCallWaiting() && (!mIsPlayingRingtone || newRing)) {
				Log.i(TAG, "start RingTone");
				boolean playResult = false;
				if(!TextUtils.isEmpty(lineObj.getUseRingtone())){
				}
				if (!playResult)
					PhoneAudioManager.instance().playRingtone(lineObj);
                mIsPlayingRingtone = true;
			} else {
			    Log.i(TAG, "NeedShowCallWaiting");
			    LineStatusBinder.instance().checkPlayCallWaitingTone();
			}
		}
	}

	/**
	 * Every button except end-call goes through mLock, so after one tap further taps are dropped
	 * until handleMessage clears it. End-call is guarded only by Utils.isFastDoubleClick, so it
	 * can be tapped again later. Both reject buttons and end-call mark the line rejected and send
	 * event 2 for it.
	 */
	@Override
	public void onClick(View view) {
	    if(view.getId() != R.id.endcall_btn){
            if (mLock) {
                Log.i(TAG, "lock click button");
                return;
            }
            mLock = true;
	    }else if(Utils.isFastDoubleClick()){
	        Log.i(TAG, "fastDoubleClick endcall_btn");
	        return;
	    }
		switch (view.getId()) {
		case R.id.accept:
			Log.i(TAG, "click accept");
			mCurrentLine.mIsAccept = true;
			acceptCall();
			break;
		case R.id.reject_ringingaudio:
		case R.id.reject_ringingvideo:
			Log.i(TAG, "reject_ringingaudio");           
            mCurrentLine.setReject(true);
            PhoneEventHandler.handleEvent(2, mCurrentLine.getLineId());
			break;
		case R.id.acceptaudio:
			mCurrentLine.mIsAccept = true;
			acceptAudioCall();
			break;
		case R.id.acceptvideo:
			mCurrentLine.mIsAccept = true;
			acceptVideoCall();
			break;
		case R.id.endcall_btn:
			Log.i(TAG, "endcall_btn");
			mCurrentLine.setReject(true);
			PhoneEventHandler.handleEvent(2, mCurrentLine.getLineId());
			break;
		}
	}
	
	/**
	 * Delegates to acceptAudioCall under the same one-time guard; the single accept button of the
	 * audio layout uses this.
	 */
	private void acceptCall() {
		if (!mIsAccept) {
			acceptAudioCall();
			mIsAccept = true;
		}
	}
	
	/**
	 * Calls holdOtherLine with this line id and sends event 73 with true; acceptVideoCall passes
	 * false instead. Once mIsAccept is set, further accepts send nothing until handleMessage
	 * switches to a new line.
	 */
	private void acceptAudioCall() {
		if (!mIsAccept) {   
			LineStatusBinder.instance().holdOtherLine(mCurrentLine.getLineId());
			PhoneEventHandler.handleEvent(73, mCurrentLine.getLineId(), true, 0);
			mIsAccept = true;
		}
	}
	
	private void acceptVideoCall() {
		if (!mIsAccept) {   
			LineStatusBinder.instance().holdOtherLine(mCurrentLine.getLineId());
			PhoneEventHandler.handleEvent(73, mCurrentLine.getLineId(), false, 0);
			mIsAccept = true;
		}
	}
	
	/**
	 * Undoes onAttachedToWindow: unregisters the receiver, stops the ring this view started and
	 * any busy tone from a failure, and clears the photo.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.i(TAG, "onDetachedFromWindow");
		stopListen();
		stopRingtone();
        PhoneAudioManager.instance().stopBusyTone();
		mPhotoImageView.setImageBitmap(null);
		if(mPhotoBitmap != null)
		    mPhotoBitmap.recycle();
	}
	
	/**
	 * Stops only playback this view started, as tracked by mIsPlayingRingtone, and clears that
	 * flag so a later startRingTone may play again.
	 */
	private void stopRingtone() {
        if (mIsPlayingRingtone) {
            Log.i("CallLog", "stop RingTone");
            PhoneAudioManager.instance().stopRingtone();
            mIsPlayingRingtone = false;
        }
	}

	@Override
	public ViewType getViewType() {
		return ViewType.RINGING_VIEW;
	}
	
    /**
     * Registers on mContext, while stopListen unregisters through getContext(); both are the
     * context passed to the constructor.
     */
    public void startListen() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction("com.garnelio.refresh_callview_info");
        mContext.registerReceiver(mBroadcastReceiver, iFilter);
    }

    /**
     * Exceptions are caught, so stopping twice or stopping without a prior start only prints a
     * trace.
     */
    public void stopListen() {
        try {
            getContext().unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Screen-off stops the ringtone; a caller-info refresh passes the broadcast line to
     * updateCallerInfo, which ignores it unless it is the shown active line.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();     
            if (action.equals(Intent.ACTION_SCREEN_OFF )) {
                stopRingtone();
            } else if ("com.garnelio.refresh_callview_info".equals(action)) {
                int lineId = intent.getIntExtra("lineId",-1);
                LineObj lineObj = LineStatusBase.instance().getLineObj(lineId);
                updateCallerInfo(lineObj);
            }
        }

    };

	/**
	 * Returns false for the back key and handles nothing itself.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Restarts the ring with newRing true when this view records the ring as playing but
	 * PhoneAudioManager reports that nothing is ringing.
	 */
	@Override
	public void onResume() {
		if (!PhoneAudioManager.instance().isRinging() && mIsPlayingRingtone) {
			startRingTone(mCurrentLine, true);
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onOrientationChange(int orientation) {
	}
	
}
