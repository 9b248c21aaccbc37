/*
 * Base view for the ringback screen of an outgoing call. initView finds the controls, makes this
 * class their click listener and builds the theme-tinted backgrounds on a worker thread, then
 * posts them to mHandler so they are applied on the handler's thread. mCurrentLine is read
 * unguarded by initView and by onAttachedToWindow, so it has to be set first, and attachment
 * relies on mChronometer, which initView assigns. While ringing, hold and more are disabled,
 * speaker stays enabled, and the keypad stays enabled only for non-GDS lines. The codec icon opens
 * the shared popup from BaseCallView, end call sends one event for the line, and the sound-channel
 * list routes audio by row position.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.manager.CodecManager;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

public abstract class AbstractRingBackView extends BaseCallView implements ISettingsUiObserver,
		CallBaseViewInterface, View.OnClickListener, AdapterView.OnItemClickListener, Digit.OnkeyCodeInputListener {

	/**
	 * Counts up from the line's ringback connecting timestamp; Chronometer measures its base on
	 * the SystemClock.elapsedRealtime clock, so the timestamp is read on that time base.
	 */
	protected Chronometer mChronometer;
	/**
	 * Line shown by this view; supplies the GDS and SRTP flags, the line id for events and codec
	 * listeners, and the codec and bandwidth text.
	 */
	public LineObj mCurrentLine;

	protected RelativeLayout mMiddleLayout;
	protected CallViewNumpad mNumpad;
	protected ListView mSoundChannelList;
	protected LinearLayout mKeypad;

	private SoundChannelAdapter mSoundChannelAdapter;
	private ImageView mCodecInfo;

	private LinearLayout mEndCallBtn;
	private LinearLayout mSpeakerLayout;
	protected ImageView mSpeakerView;
	protected TextView mSpeakerText;
	private LinearLayout mHoldLayout;
	private ImageView mHoldView;
	private TextView mHoldText;
	private LinearLayout mKeypadLayout;
	protected ImageView mKeypadView;
	protected TextView mKeypadText;
	
	protected ImageView mSrtpIcon;

	protected LinearLayout mMoreLayout;
	protected ImageView mMoreView;
	protected TextView mMoreText;
	/**
	 * Private and only ever set to true, so each instance sends the end-call event at most once.
	 */
	private boolean mLock;

	private static final String TAG = "AbstractRingBackView";
	/**
	 * Never assigned in this class, yet the adapter, colour lookups and drawable builders all read
	 * it.
	 */
	public Context mContext;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view; worker tasks
	 * post view updates through it.
	 */
	public Handler mHandler = new Handler();
	
	/**
	 * Copied from the line in initView; true turns the keypad button into an open-door button with
	 * its own label, drawable and enable rule.
	 */
	protected boolean mIsGDS = false;
	protected static final int TYPE_OPEN_DOOR = 0;

	public AbstractRingBackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AbstractRingBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractRingBackView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.i(TAG, "onAttachedToWindow");
		Utils.resetLastTime();
		SettingUiObserverController.attachObserver(this);
		mChronometer.setVisibility(View.VISIBLE);
		// Using the line's stored timestamp instead of the current time makes the displayed
		// duration survive re-attaching the view.
		mChronometer.setBase(mCurrentLine.getRingBackConnectingTimestamp());
		mChronometer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stopped here because onAttachedToWindow restarts it with a fresh base.
		mChronometer.stop();
		Utils.resetLastTime();
		SettingUiObserverController.detachObserver(this);
		Log.i(TAG, "CallingView onDetachedFromWindow  stop ringback");
	}

	/**
	 * Must run after the layout is inflated and mCurrentLine is set. Order matters:
	 * setButtonGroupEnable and updateSpeakerView touch the button views, the middle layout, the
	 * list and its adapter, so all of them are looked up before those calls.
	 */
	public void initView() {
		mIsGDS = mCurrentLine.mIsGDS;
		mEndCallBtn = (LinearLayout) findViewById(R.id.ring_back_endcall_btn);
		mEndCallBtn.setOnClickListener(this);

		mKeypad = (LinearLayout) findViewById(R.id.ring_back_keypad);

		mSpeakerLayout = (LinearLayout) findViewById(R.id.ring_back_speaker_layout);
		mSpeakerView = (ImageView) findViewById(R.id.ring_back_speaker_view);
		mSpeakerText = (TextView) findViewById(R.id.ring_back_speaker_text);

		mHoldLayout = (LinearLayout) findViewById(R.id.ring_back_hold_layout);
		mHoldView = (ImageView) findViewById(R.id.ring_back_hold_view);
		mHoldText = (TextView) findViewById(R.id.ring_back_hold_text);

		mKeypadLayout = (LinearLayout) findViewById(R.id.ring_back_keypad_layout);
		mKeypadView = (ImageView) findViewById(R.id.ring_back_keypad_view);
		mKeypadText = (TextView) findViewById(R.id.ring_back_keypad_text);

		mMoreLayout = (LinearLayout) findViewById(R.id.ring_back_more_layout);
		mMoreView = (ImageView) findViewById(R.id.ring_back_more_view);
		mMoreText = (TextView) findViewById(R.id.ring_back_more_text);

		mKeypadText.setText(mIsGDS ? R.string.open_door : R.string.keypad);

		mChronometer = (Chronometer) findViewById(R.id.ring_back_chronometer);

		mMiddleLayout = (RelativeLayout) findViewById(R.id.ring_back_middle_layout);

		mSpeakerLayout.setOnClickListener(this);

		mHoldLayout.setOnClickListener(this);

		mKeypadLayout.setOnClickListener(this);

		mMoreLayout.setOnClickListener(this);

		mSoundChannelList = (ListView) findViewById(R.id.ring_back_soundchannel_list);
		mSoundChannelList.setOnItemClickListener(this);
		mSoundChannelAdapter = new SoundChannelAdapter(mContext);
		mSoundChannelList.setAdapter(mSoundChannelAdapter);

		// With false: middle layout hidden, speaker enabled, hold and more disabled, keypad
		// enabled for normal lines but disabled for GDS lines.
		setButtonGroupEnable(false);

		mCodecInfo = (ImageView) findViewById(R.id.ring_back_codec_info);
		mCodecInfo.setOnClickListener(this);
		mSrtpIcon = (ImageView) findViewById(R.id.ring_back_srtpicon);
		// Shows the SRTP icon only for lines marked SRTP; handleMessage repeats this check on
		// later line events.
		if (mCurrentLine.mIsSrtp) {
			mSrtpIcon.setVisibility(View.VISIBLE);
		} else {
			mSrtpIcon.setVisibility(View.GONE);
		}

		updateSpeakerView();
        
        // Building the tinted state-list drawables happens off the calling thread; only the
        // finished drawables are applied, inside the posted runnable.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int color = ColorsController.getDefaultColor(mContext);
                    final Drawable holdViewBg = ColorDrawableUtils.getSelectedStateListDrawable(mContext,
                            R.drawable.audio_call_hold_normal,
                            R.drawable.audio_call_hold_selected,
                            R.drawable.audio_call_hold_disabled,
                            color);
                    final Drawable keyPadViewBg = ColorDrawableUtils.getSelectedStateListDrawable(mContext,
                            R.drawable.audio_call_keypad_normal,
                            R.drawable.audio_call_keypad_selected,
                            R.drawable.audio_call_keypad_disabled,
                            color);
                    final Drawable moreViewBg = ColorDrawableUtils.getSelectedStateListDrawable(mContext,
                            R.drawable.audio_call_more_normal,
                            R.drawable.audio_call_more_selected,
                            R.drawable.audio_call_more_disabled,
                            color);
                    final Drawable soundChannelListSelector = ColorDrawableUtils.getPressedStateListColorDrawable(mContext, color);
                    // Built whether or not the line is GDS; the choice between it and the keypad
                    // drawable is made when backgrounds are applied.
                    final Drawable doorViewBg = ColorDrawableUtils.getPressedStateListDrawable(mContext,
                            R.drawable.audio_call_gds_normal,
                            R.drawable.audio_call_gds_normal,
                            color);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SDKVersionWrapper.instance().setBackgroundDrawable(mHoldView, holdViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mKeypadView, mIsGDS ? doorViewBg : keyPadViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mMoreView, moreViewBg);
                            mSpeakerText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, Color.WHITE));
                            mHoldText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, Color.WHITE));
                            mKeypadText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, Color.WHITE));
                            mMoreText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, Color.WHITE));
                            mSoundChannelList.setSelector(soundChannelListSelector);
                        }
                    });
                } catch (Exception e) {
                    // If any drawable fails to build, nothing is posted and the controls keep
                    // their layout backgrounds.
                    e.printStackTrace();
                }
            }
        }, true);
	}

	/**
	 * Only id 0 is acted on, by re-running the numpad's inflation setup so it picks up the new
	 * colour; mNumpad is not assigned in this class and is skipped while null.
	 */
	@Override
	public void onSettingsColorChanged(int id) {
		if (id == 0) {
			if (mNumpad != null) {
				mNumpad.onFinishInflate();
			}
		}
	}

	/**
	 * Handles only the codec icon and the end-call button; clicks from the speaker, hold, keypad
	 * and more layouts reach the default branch and do nothing here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ring_back_codec_info:
			setCodecIconSelected(true);
			final PopupWindow window = getCodecInfoWindow(R.layout.codec_info_popup);
			window.getContentView().setBackgroundResource(R.drawable.bubble_infor_right);
			// The popup must be showing before setCodec, because setCodec fills the text only for
			// a showing window.
			window.showAsDropDown(v, Utils.dip2px(mContext, 0), 0);
			setCodec(window);
			// Listens for codec changes on this line while the popup is up; the popup's dismiss
			// listener in BaseCallView unregisters it and clears the icon selection.
			CodecManager.instance().registerCodecStatusChangeListener(mICodecStatusChangeListener,
					mCurrentLine.mLineId);	
			break;
		case R.id.ring_back_endcall_btn:
			// While a transfer is in progress the press is ignored and mLock stays false, so a
			// later press can still end the call.
			if (mLock == false && !StateCache.mDotransfer) {
				mLock = true;
				PhoneEventHandler.handleEvent(2, mCurrentLine.getLineId());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void setCodecIconSelected(boolean isActivated) {
		mCodecInfo.setSelected(isActivated);
	}

	/**
	 * Ignores its arguments and only refreshes the SRTP icon from the current line.
	 */
	@Override
	public void handleMessage(int reason, int type, LineObj lineInfo) {
		android.util.Log.d(TAG, "handleMessagesss : " + reason);
		if (mCurrentLine.mIsSrtp) {
			mSrtpIcon.setVisibility(View.VISIBLE);
		} else {
			mSrtpIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public ViewType getViewType() {
		return ViewType.RINGBACK_VIEW;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	/**
	 * Callback method to be invoked when an item in this AdapterView has been
	 * clicked.
	 * <p>
	 * Implementers can call getItemAtPosition(position) if they need to access
	 * the data associated with the selected item.
	 * 
	 * @param parent
	 *            The AdapterView where the click happened.
	 * @param view
	 *            The view within the AdapterView that was clicked (this will be
	 *            a view provided by the adapter)
	 * @param position
	 *            The position of the view in the adapter.
	 * @param id
	 *            The row id of the item that was clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Maps rows by index alone: 0 to Bluetooth, 1 to headset, 2 to speaker; any other position
		// changes no route, but the adapter is still refreshed so the list redraws.
		switch (position) {
		case 0: {
			PhoneAudioManager.instance().routeAudioToBluetooth();
			break;
		}
		case 1: {
			PhoneAudioManager.instance().routeAudioToHeadset();
			break;
		}
		case 2: {
			PhoneAudioManager.instance().routeAudioToSpeakerOn();
			break;
		}
		}
		mSoundChannelAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back press unconsumed.
		return false;
	}

	protected void doSpeaker() {
		// State is read once before toggling, and the views take its inverse instead of being
		// queried again; for example, speaker on leads to setSpeakerOff and both views unselected.
		final boolean isSpeaker = PhoneAudioManager.instance().isSpeakerOn();
		if (isSpeaker) {
			PhoneAudioManager.instance().setSpeakerOff();
		} else {
			PhoneAudioManager.instance().routeAudioToSpeakerOn();
		}
		mSpeakerView.setSelected(!isSpeaker);
		mSpeakerText.setSelected(!isSpeaker ? true : false);
	}

	/**
	 * Whatever the argument, the middle layout is hidden and the speaker stays enabled; for
	 * non-GDS lines the keypad is always enabled, so enable affects only hold, more and the GDS
	 * open-door button.
	 */
	protected void setButtonGroupEnable(boolean enable) {
		mMiddleLayout.setVisibility(View.GONE);

		mSpeakerLayout.setEnabled(true);
		mSpeakerView.setEnabled(true);
		mSpeakerText.setEnabled(true);

		mHoldLayout.setEnabled(enable);
		mHoldView.setEnabled(enable);
		mHoldText.setEnabled(enable);

		if (!mIsGDS) {
			setKeyPadEnable(true);
		} else {
			mKeypadLayout.setEnabled(enable);
			mKeypadView.setEnabled(enable);
			mKeypadText.setEnabled(enable);
		}

		mMoreLayout.setEnabled(enable);
		mMoreView.setEnabled(enable);
		mMoreText.setEnabled(enable);
	}

	protected void setKeyPadEnable(boolean enable) {
		// A no-op for GDS lines, so the open-door button can only be toggled by
		// setButtonGroupEnable.
		if (!mIsGDS) {
			mKeypadLayout.setEnabled(enable);
			mKeypadView.setEnabled(enable);
			mKeypadText.setEnabled(enable);
		}
	}
    
    @Override
    protected void setCodec(PopupWindow window) {
        // Null or hidden windows are skipped, which lets the codec listener call this whenever it
        // fires; a null bandwidth string from the base class shows as empty text in a TextView.
        if (window != null && window.isShowing()) {
            View v = window.getContentView();
            TextView codec = (TextView) v.findViewById(R.id.codec);
            TextView output = (TextView) v.findViewById(R.id.output_band);
            TextView input = (TextView) v.findViewById(R.id.input_band);
            codec.setText(getCodec(mCurrentLine));
            output.setText(getUploadBandWidth(mCurrentLine));
            input.setText(getDownloadBandWidth(mCurrentLine));
        }
    }

	/**
	 * With Bluetooth connected the button reads "channel" with Bluetooth icons and the list
	 * adapter is refreshed; otherwise it reads "speaker" with handsfree icons, the list is hidden
	 * and the selection mirrors the speaker state. The label changes at once, while the background
	 * arrives later from the worker.
	 */
	@Override
	public void updateSpeakerView() {
		Log.i("PhoneAudioManager", "updateSpeakerView");
		final int originRes;
		final int selectedRes;
		if (PhoneAudioManager.instance().isBluetoothConnected()) {
			originRes = R.drawable.audio_call_keypad_bluetooth_status_normal;
			selectedRes = R.drawable.audio_call_keypad_bluetooth_status_selected;
			mSpeakerText.setText(R.string.channel);
		} else {
			originRes = R.drawable.audio_call_handsfree_normal;
			selectedRes = R.drawable.audio_call_handsfree_selected;
			mSpeakerText.setText(R.string.speaker);
		}
		ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable speakerViewBg = ColorDrawableUtils.getSelectedStateListDrawable(mContext,
                        originRes,
                        selectedRes,
                        ColorsController.getDefaultColor(mContext));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SDKVersionWrapper.instance().setBackgroundDrawable(mSpeakerView, speakerViewBg);
                    }
                });
            }
        }, true);
        // In the Bluetooth case the speaker view's selected state is left as it was.
        if (PhoneAudioManager.instance().isBluetoothConnected()) {
			mSoundChannelAdapter.notifyDataSetChanged();
        } else {
            if (mSoundChannelList.getVisibility() == View.VISIBLE) {
                mSoundChannelList.setVisibility(View.GONE);
            }
            boolean speakerOn = PhoneAudioManager.instance().isSpeakerOn();
            mSpeakerView.setSelected(speakerOn);
            mSpeakerText.setSelected(speakerOn); 
        }
	}

	@Override
	public void syncAudiopathView() {
		// Without Bluetooth nothing is refreshed; the list only matters when there is more than
		// one route to pick.
		if(PhoneAudioManager.instance().isBluetoothConnected()) {
			mSoundChannelAdapter.notifyDataSetChanged();
		}
	}
}
