/*
 * Builds the in-call screen for one line: a status header with a call timer and SRTP icon, plus
 * buttons for mute, transfer, conference, home, video switch, speaker or audio channel, hold,
 * keypad or door opening, more options and hang-up. The constructor inflates the layout, wires the
 * buttons to onClick, and applies theme-coloured backgrounds that are built on a ThreadManager
 * worker and posted back through mHandler. Line state changes arrive through handleMessage, which
 * updates hold, SRTP and DTMF playback, while user actions become PhoneEventHandler events or
 * PhoneAudioManager calls against mCurrentLine. The end-call button and bottom bar hide themselves
 * after a 3000 ms idle countdown unless the keypad, more bar or audio channel list is open. The
 * settings observer and the chronometer are tied to window attach and detach.
 */
package com.garnelio.phone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.garnelio.account.AccountService;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.connect.NvramJNI;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.conference.ui.MemberView;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.manager.CodecManager;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.SpecialFeatureEnum;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, list-item, settings-colour and numpad listener, so all of these callbacks
 * work on the same fields and on mCurrentLine.
 */
public class BaseVideoView extends AbstractCallView implements View.OnClickListener,
		ISettingsUiObserver, AdapterView.OnItemClickListener, Digit.OnkeyCodeInputListener {
	private static final String TAG = "BaseVideoView";
	/**
	 * Passed as the type argument of event 123 when the keypad button acts as a door opener on GDS
	 * lines.
	 */
	private static final int TYPE_OPEN_DOOR = 0;
	/**
	 * Copied from the line in the constructor. When true, the keypad button becomes a door button,
	 * and its enabled and selected state is left alone by setButtonGroupEnable, setKeyPadEnable
	 * and the more and channel toggles.
	 */
	private boolean mIsGDS = false;

	// UI-element
	protected Context mContext;
	protected TextView mCallStatus;
	protected Chronometer mChronometer;
	protected ImageView mSrtpIcon;
	/**
	 * True only when the nvram key show_bandwidth_info holds exactly "1"; it is set in the
	 * constructor.
	 */
	protected boolean mShowBandwidth;

	private RelativeLayout mMiddleLayout;
	private LinearLayout mMuteLayout;
	private ImageView mMuteView;
	private LinearLayout mTransferLayout;
	private ImageView mTransferView;
	private LinearLayout mConfLayout;
	private ImageView mConfView;
	private LinearLayout mHomeLayout;
	private ImageView mHomeView;
	private LinearLayout mVideoSwitchLayout;
	private ImageView mVideoSwitchView;

	private LinearLayout mKeypad;
	private LinearLayout mSpeakerLayout;
	private ImageView mSpeakerView;
	private TextView mSpeakerText;
	private LinearLayout mHoldLayout;
	private ImageView mHoldView;
	private TextView mHoldText;
	private LinearLayout mKeypadLayout;
	private ImageView mKeypadView;
	private TextView mKeypadText;
	protected LinearLayout mMoreLayout;
	private ImageView mMoreView;
	private TextView mMoreText;
	private ListView mSoundChannelList;
	private SoundChannelAdapter mSoundChannelAdapter;
	private LinearLayout mEndCallBtn;
	private LinearLayout mBottomLayout;
	private CallViewNumpad mNumpad;
	private ImageView mCodecInfo;
	private ImageView mCameraChange;

	/**
	 * Compared with the line's current video flag on state 4 and 5 messages to decide whether
	 * resetView runs.
	 */
	private boolean mIsVideo;

	// logic-element
	private boolean mLock;
	/**
	 * Blocks a second TransferActivity launch until onResume clears it.
	 */
	private boolean mTransferLock;
	/**
	 * Request code under which the hosting Activity receives the TransferActivity result.
	 */
	public static final int TRANSFER_REQUESTCODE = 1009;
	/**
	 * Created while the view is constructed. It runs the auto-hide timer and receives the
	 * drawables built on worker threads, so views are only touched on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Pending auto-hide runnable, or null once it has fired; startTimer replaces it.
	 */
	private Runnable mTimer;
	/**
	 * Digits typed on the numpad; cleared whenever the keypad panel is closed or replaced by
	 * another panel.
	 */
	private StringBuffer mDtmfContent = new StringBuffer();

	@SuppressWarnings("deprecation")
	public BaseVideoView(Context context, LineObj line) {
		super(context);

		mIsGDS = line.mIsGDS;
		this.mContext = context;
		mCurrentLine = line;
		mShowBandwidth = "1".equals(NvramJNI.nvramGet("show_bandwidth_info"));
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated layout to this view, so the findViewById calls below resolve ids
		// inside it.
		inflater.inflate(R.layout.new_videoview, this, true);
		mCallStatus = (TextView) findViewById(R.id.callstatus);
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mSrtpIcon = (ImageView) findViewById(R.id.srtpicon);
		mMiddleLayout = (RelativeLayout) findViewById(R.id.middle_layout);
		mMuteLayout = (LinearLayout) findViewById(R.id.mute_layout);
		mMuteView = (ImageView) findViewById(R.id.mute_view);
		mTransferLayout = (LinearLayout) findViewById(R.id.transfer_layout);
		mTransferView = (ImageView) findViewById(R.id.transfer_view);
		mConfLayout = (LinearLayout) findViewById(R.id.conf_layout);
		mConfView = (ImageView) findViewById(R.id.conf_view);

		mHomeLayout = (LinearLayout) findViewById(R.id.home_layout);
		mHomeView = (ImageView) findViewById(R.id.home_view);
		mVideoSwitchLayout = (LinearLayout) findViewById(R.id.videooff_layout);
		mVideoSwitchView = (ImageView) findViewById(R.id.videooff_view);

		mKeypad = (LinearLayout) findViewById(R.id.keypad);
		mSpeakerLayout = (LinearLayout) findViewById(R.id.speaker_layout);
		mSpeakerView = (ImageView) findViewById(R.id.speaker_view);
		mSpeakerText = (TextView) findViewById(R.id.speaker_text);
		mHoldLayout = (LinearLayout) findViewById(R.id.hold_layout);
		mHoldView = (ImageView) findViewById(R.id.hold_view);
		mHoldText = (TextView) findViewById(R.id.hold_text);

		mKeypadLayout = (LinearLayout) findViewById(R.id.keypad_layout);
		mKeypadView = (ImageView) findViewById(R.id.keypad_view);
		mKeypadText = (TextView) findViewById(R.id.keypad_text);

		mMoreLayout = (LinearLayout) findViewById(R.id.more_layout);
		mMoreView = (ImageView) findViewById(R.id.more_view);
		mMoreText = (TextView) findViewById(R.id.more_text);
		mSoundChannelList = (ListView) findViewById(R.id.soundchannel_list);
		// The channel list is only opened from the speaker button while Bluetooth is connected,
		// and updateSpeakerView hides it again when Bluetooth is gone.
		mSoundChannelList.setOnItemClickListener(this);
		mSoundChannelAdapter = new SoundChannelAdapter(mContext);
		mSoundChannelList.setAdapter(mSoundChannelAdapter);

		// On GDS lines the same button opens the door, so its label here and its background below
		// differ from the keypad version.
		mKeypadText.setText(mIsGDS ? R.string.open_door : R.string.keypad);
		// Must run after the speaker fields above are found, since it sets their label, icon and
		// selection.
		updateSpeakerView();
		mEndCallBtn = (LinearLayout) findViewById(R.id.endcall_btn);
		mMuteLayout.setOnClickListener(this);
		mTransferLayout.setOnClickListener(this);
		mVideoSwitchLayout.setOnClickListener(this);
		mConfLayout.setOnClickListener(this);
		mHomeLayout.setOnClickListener(this);
		mSpeakerLayout.setOnClickListener(this);
		mHoldLayout.setOnClickListener(this);
		mKeypadLayout.setOnClickListener(this);
		mMoreLayout.setOnClickListener(this);
		mEndCallBtn.setOnClickListener(this);
		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		mCodecInfo = (ImageView) findViewById(R.id.codec_info);
		mCameraChange = (ImageView) findViewById(R.id.video_camera_change);
		mCameraChange.setOnClickListener(this);
		mCodecInfo.setOnClickListener(this);

		initView();

		// Building the state-list drawables with the theme colour runs on a worker. All view
		// changes are posted back through mHandler, and initRecord runs only after the backgrounds
		// are applied. If anything throws, the trace is printed and the buttons keep their layout
		// defaults.
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final int defaultColor = ColorsController
							.getDefaultColor(mContext);
					final Drawable muteViewBg = ColorDrawableUtils
							.getSelectedStateListDrawable2(mContext,
									R.drawable.audio_call_keypad_bg,
									defaultColor);
					final Drawable transferViewBg = ColorDrawableUtils
							.getPressedStateListDrawable2(mContext,
									R.drawable.audio_call_keypad_bg,
									defaultColor);
					final Drawable confViewBg = ColorDrawableUtils
							.getPressedStateListDrawable2(mContext,
									R.drawable.audio_call_keypad_bg,
									defaultColor);
					final Drawable homeViewBg = ColorDrawableUtils
							.getPressedStateListDrawable2(mContext,
									R.drawable.audio_call_keypad_bg,
									defaultColor);
					final Drawable videoOnViewBg = ColorDrawableUtils
							.getPressedStateListDrawable2(mContext,
									R.drawable.audio_call_keypad_bg,
									defaultColor);
					final Drawable holdViewBg = ColorDrawableUtils
							.getSelectedStateListDrawable(mContext,
									R.drawable.audio_call_hold_normal,
									R.drawable.audio_call_hold_selected,
									R.drawable.audio_call_hold_disabled,
									defaultColor);
					final Drawable keyPadViewBg = ColorDrawableUtils
							.getSelectedStateListDrawable(mContext,
									R.drawable.audio_call_keypad_normal,
									R.drawable.audio_call_keypad_selected,
									R.drawable.audio_call_keypad_disabled,
									defaultColor);
					final Drawable moreViewBg = ColorDrawableUtils
							.getSelectedStateListDrawable(mContext,
									R.drawable.audio_call_more_normal,
									R.drawable.audio_call_more_selected,
									R.drawable.audio_call_more_disabled,
									defaultColor);
					final Drawable soundChannelListSelector = ColorDrawableUtils
							.getPressedStateListColorDrawable(mContext,
									defaultColor);
					final Drawable doorViewBg = ColorDrawableUtils
							.getPressedStateListDrawable(mContext,
									R.drawable.audio_call_gds_normal,
									R.drawable.audio_call_gds_normal,
									defaultColor);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							SDKVersionWrapper.instance().setBackgroundDrawable(
									mMuteView, muteViewBg);
							SDKVersionWrapper.instance()
									.setBackgroundDrawable(mTransferView,
											transferViewBg);
							SDKVersionWrapper.instance().setBackgroundDrawable(
									mConfView, confViewBg);
							SDKVersionWrapper.instance().setBackgroundDrawable(
									mHomeView, homeViewBg);
							SDKVersionWrapper.instance().setBackgroundDrawable(
									mHoldView, holdViewBg);
							SDKVersionWrapper.instance()
									.setBackgroundDrawable(mKeypadView,
											mIsGDS ? doorViewBg : keyPadViewBg);
							SDKVersionWrapper.instance().setBackgroundDrawable(
									mMoreView, moreViewBg);
							SDKVersionWrapper.instance()
									.setBackgroundDrawable(mVideoSwitchView,
											videoOnViewBg);
							// Each label gets a selected-state colour list built from the theme
							// colour and opaque white, to match the selected-state icon
							// backgrounds.
							mSpeakerText
									.setTextColor(ColorDrawableUtils
											.getSelectedColorStateList(mContext,
													defaultColor, 0xffffffff));
							mHoldText
									.setTextColor(ColorDrawableUtils
											.getSelectedColorStateList(mContext,
													defaultColor, 0xffffffff));
							mKeypadText
									.setTextColor(ColorDrawableUtils
											.getSelectedColorStateList(mContext,
													defaultColor, 0xffffffff));
							mMoreText
									.setTextColor(ColorDrawableUtils
											.getSelectedColorStateList(mContext,
													defaultColor, 0xffffffff));
							mSoundChannelList
									.setSelector(soundChannelListSelector);
							initRecord();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, true);

		// If line has pended mute-state. need to update UI
		mMuteView.setSelected(mCurrentLine.isOnMute());
		// Update button's group-visible's state at begin
		handleMessage(mCurrentLine.getState(), mCurrentLine.getMessageType(),
				mCurrentLine);
		// Assigned after the initial handleMessage, so during that first call the field still
		// holds its default false.
		mIsVideo = line.isVideo();

		// A tap anywhere on the view brings back the hidden buttons and restarts the 3000 ms hide
		// countdown.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopTimer();
				showButton();
			}
		});
		startTimer();

		// Turns the speaker on at most once per line, and only when neither Bluetooth nor a wired
		// headset is present. CLOSE_STATE, indexed by line id, records that this was done, so
		// later views for the same line leave the routing alone. With a headset present the flag
		// stays unset and the check repeats next time.
		if (!PhoneAudioManager.instance().isBluetoothConnected()
				&& !PhoneAudioManager.instance().isWiredHeadsetOn()
				&& !PhoneAudioManager.CLOSE_STATE[mCurrentLine.mLineId]) {
			if (!PhoneAudioManager.instance().isSpeakerOn()) {
				doSpeaker();
			}
			PhoneAudioManager.CLOSE_STATE[mCurrentLine.mLineId] = true;
		}
	}

	private void showToast(int stringId) {
		Toast.makeText(getContext(), stringId, 0).show();
	}

	@Override
	public Drawable getRecordStaticBg(Context context) {
		int defaultColor = ColorsController.getDefaultColor(context);
		Drawable recorderViewBg_static = ColorDrawableUtils
				.getPressedStateListDrawable2(context,
						R.drawable.audio_call_keypad_bg, defaultColor);
		return recorderViewBg_static;
	}

	@Override
	public Drawable getRecordAnimBg(Context context) {
		int defaultColor = ColorsController.getDefaultColor(context);
		Drawable recorderViewBg_anim = ColorDrawableUtils
				.getSelectedStateListDrawable2(context,
						R.drawable.audio_call_keypad_bg, defaultColor);
		return recorderViewBg_anim;
	}

	/**
	 * Restores the end-call button and bottom bar and starts a new hide countdown.
	 */
	private void showButton() {
		mEndCallBtn.setVisibility(View.VISIBLE);
		mBottomLayout.setVisibility(View.VISIBLE);
		startTimer();
	}

	/**
	 * Cancels the queued hide runnable but leaves mTimer set; startTimer replaces it anyway.
	 */
	private void stopTimer() {
		if (null != mHandler && null != mTimer) {
			mHandler.removeCallbacks(mTimer);
		}
	}

	/**
	 * Each call cancels any earlier countdown, so the buttons hide 3000 ms after the last call.
	 * Example: calls at t=0 and t=2000 hide them at t=5000.
	 */
	private void startTimer() {
		if (mTimer != null) {

			stopTimer();
		}
		mTimer = new Runnable() {

			@Override
			public void run() {
				hideButton();
				mTimer = null;
			}
		};
		mHandler.postDelayed(mTimer, 3000);
	}

	/**
	 * Skipped while the keypad, more bar or channel list is open, so an open panel keeps its
	 * controls; each of those panels restarts the timer when it is closed.
	 */
	private void hideButton() {
		if (!mKeypadView.isSelected() && !mMoreView.isSelected()
				&& mSoundChannelList.getVisibility() != View.VISIBLE) {
			mEndCallBtn.setVisibility(View.INVISIBLE);
			mBottomLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void updateCallerInfo(LineObj line) {
		Log.i(TAG, "updateCallerInfo name:" + mCurrentLine.getCallerName()
				+ "  number:" + mCurrentLine.getCallerNumber() + "  state:"
				+ mCurrentLine.getState());

		if (line == mCurrentLine && mCurrentLine.isActive()) {
			String callerNumber = mCurrentLine.getCallerNumber();
			"-1".equals(callerNumber);

			Bitmap photo = mCurrentLine.getCallerPhoto();
			if (null == photo || 0 == photo.getByteCount()) {
				Log.i("photo == null");
			}

		}
	}

	/**
	 * The numpad is created on the first keypad click, so calls before that have no effect.
	 */
	public void setPlayDtmf(boolean playDtmf) {
		if (mNumpad != null) {
			mNumpad.setPlayDtmf(playDtmf);
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		mTransferLock = false;
	}

	@Override
	public void onPause() {

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.endcall_btn:
				// Hang-up is ignored while StateCache.mDotransfer is set or after this view has
				// already sent it.
				if (!mLock && !StateCache.mDotransfer) {
					mLock = true;
					PhoneEventHandler.handleEvent(2,
							mCurrentLine.getLineId());
				}
				break;
			case R.id.home_layout:
				if (!Utils.isFastDoubleClick()) {
					// From API 23 the home action needs overlay permission. Without it,
					// showOverlayDialog sends the user to settings instead of calling
					// CallView.onHome.
					if (Build.VERSION.SDK_INT >= 23) {
						if (!Settings.canDrawOverlays(mContext)) {
							showOverlayDialog();
						} else {
							CallView.onHome(mContext);
						}
					} else {
						CallView.onHome(mContext);
					}
				}

				break;
			case R.id.codec_info:
				// The popup is filled by setCodec, and mICodecStatusChangeListener is then
				// registered for this line id.
				setCodecIconSelected(true);
				PopupWindow popupWindow = getCodecInfoWindow(R.layout.codec_info_popup);
				popupWindow.getContentView().setBackgroundResource(
						R.drawable.bubble_infor_right);
				popupWindow.showAsDropDown(v, Utils.dip2px(mContext,
						(float) 0), 0);
				setCodec(popupWindow);
				CodecManager.instance().registerCodecStatusChangeListener(
						mICodecStatusChangeListener, mCurrentLine.mLineId);
				break;
			case R.id.speaker_layout:
				if (!Utils.isFastDoubleClick()) {
					// With Bluetooth connected, the button toggles the route chooser list instead
					// of flipping the speaker.
					if (PhoneAudioManager.instance().isBluetoothConnected()) {
						doCheckSoundChannel();
					} else {
						doSpeaker();
					}
				}
				break;
			case R.id.hold_layout:
				// Hold uses the fast-click check with argument 1000 and shows a toast when a tap
				// is rejected.
				if (!Utils.isFastDoubleClick(1000)) {
					doHoldOrNot();
				} else {
					showToast(R.string.operate_too_quick_toast);
				}
				break;
			case R.id.keypad_layout:
				// On GDS lines the button sends the open-door event with the line's GDS password
				// and never opens a numpad.
				if (mIsGDS) {
					PhoneEventHandler.handleEvent(123,
							mCurrentLine.mLineId, TYPE_OPEN_DOOR,
							mCurrentLine.mGDSPassword);
					break;
				}
				// Built on first use and reused afterwards. Its second argument is true when the
				// line state is 4 or 12 at creation time, and no later state change here updates
				// it.
				if (null == mNumpad) {
					mNumpad = new CallViewNumpad(getContext(),
							4 == mCurrentLine.getState()
									|| 12 == mCurrentLine.getState(), true);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					mNumpad.setLayoutParams(lp);
					mKeypad.addView(mNumpad);
					mNumpad.setOnkeyCodeInputListener(this);
				}
				// Toggle: closing discards the typed digits and restarts the hide timer. Opening
				// closes the more bar and channel list and stops the timer so the pad stays up.
				if (mKeypad.getVisibility() == View.VISIBLE) {
					mKeypad.setVisibility(View.GONE);
					mDtmfContent.setLength(0);
					mKeypadView.setSelected(false);
					mKeypadText.setSelected(false);
					startTimer();
				} else {
					mMiddleLayout.setVisibility(View.VISIBLE);
					changeOperatorBarVisible(false);
					mSoundChannelList.setVisibility(View.GONE);
					mKeypad.setVisibility(View.VISIBLE);
					// With Bluetooth, the speaker button's selection stands for the open channel
					// list, so it is cleared when another panel takes over.
					if (PhoneAudioManager.instance().isBluetoothConnected()) {
						mSpeakerView.setSelected(false);
						mSpeakerText.setSelected(false);
					}
					mKeypadView.setSelected(true);
					mKeypadText.setSelected(true);
					mMoreView.setSelected(false);
					mMoreText.setSelected(false);
					stopTimer();
				}
				break;
			case R.id.more_layout:
				// Toggles the operator bar. Opening it closes the keypad, discarding typed digits,
				// and closes the channel list.
				if (isOpBarVisiable()) {
					changeOperatorBarVisible(false);
					mMoreView.setSelected(false);
					mMoreText.setSelected(false);
					startTimer();
				} else {
					mMiddleLayout.setVisibility(View.VISIBLE);
					mKeypad.setVisibility(View.GONE);
					mDtmfContent.setLength(0);
					mSoundChannelList.setVisibility(View.GONE);
					changeOperatorBarVisible(true);
					if (PhoneAudioManager.instance().isBluetoothConnected()) {
						mSpeakerView.setSelected(false);
						mSpeakerText.setSelected(false);
					}
					if (!mIsGDS) {
						mKeypadView.setSelected(false);
						mKeypadText.setSelected(false);
						mMoreView.setSelected(true);
						mMoreText.setSelected(true);
					}
					stopTimer();
				}
				break;
			case R.id.transfer_layout:
				// Ignored while a launch is pending or when CallSettings disables transfer.
				if (!mTransferLock && !CallSettings.instance().isTransferDisabled()) {
					Log.i(TAG, "start transfer activity");
					mTransferLock = true;
					// Requires mContext to be an Activity, because it is cast for
					// startActivityForResult with TRANSFER_REQUESTCODE.
					Intent intent = new Intent(mContext, TransferActivity.class);
					// 如果通话状态不是hold状态进行转移操作时，先进行hold操作
					if (mCurrentLine.mState != 5) {
						doHoldOrNot();
						intent.putExtra("dohold", true);
					}
					intent.putExtra("istransfer", true);
					intent.putExtra("transferline", mCurrentLine.getLineId());
					((Activity) mContext).startActivityForResult(intent,
							TRANSFER_REQUESTCODE);
				} else {
					Log.i(TAG, "transferLock:" + mTransferLock);
				}
				break;
			case R.id.conf_layout:
				if (Utils.isFastDoubleClick()) {
					break;
				}

				// BroadSoft mode is decided per account: the account's special-feature nvram value
				// must equal the BroadSoft feature value.
				boolean isBroadSoft = SpecialFeatureEnum.FEATURE_BROADSOFT
						.getValue().equals(
								NvramJNI.nvramGet(AccountService.SPECIAL_FEATURE[mCurrentLine.mAccount]));
				// In BroadSoft mode, a line in state 8 is not added to the conference from this
				// button.
				if (isBroadSoft && mCurrentLine.mState == 8) {
					android.util.Log.d("hhp",
							"mCurrentLine.mFailInRinging");
					break;
				}
				// BroadSoft版本:该线路的会议已经被通过其他线路创建了，该线路即为没有加入，找到对应已结束用户的席位，将会议加入该线路
				if (ConferenceManager.instance().isConfrenceFull()) {
					// When every seat is taken, the line may reuse a seat only if an ended member
					// with an equal MemberEntity exists. That seat is removed from the end list
					// and given to this line; otherwise the full toast is shown and nothing is
					// added.
					boolean flag = false;
					Map<Integer, MemberView.MemberViewTag> endlist = ConferenceManager
							.instance().getEndMemberList();
					for (Map.Entry<Integer, MemberView.MemberViewTag> e : endlist.entrySet()) {
						if (new MemberEntity(mCurrentLine)
								.equals(e.getValue().memberEntity)) {
							ConferenceManager.instance().rmEndMemberList(
									e.getKey());
							mCurrentLine.setConferenceSeatID(e.getKey());
							flag = true;
							break;
						}
					}
					if (!flag) {
						showToast(R.string.conf_full);
						break;
					}
				}

				// BroadSoft版本：该电话在之前与会方中，通过其他线路加入了本次会议，通话结束后，又通过其他电话呼入，再加入本次会议
				for (int lineId = 0; lineId < LineStatusBase.MAX_LINE_COUNT; lineId++) {
					// Another active conference line for the same member in state 8 hands its seat
					// to this line, leaves the conference and is ended with event 2, so the member
					// holds a single seat.
					LineObj line = LineStatusBase.instance().getLineObj(lineId);
					if (line == null) {
						continue;
					}
					if (line.isActive() && line.isInConference()
							&& new MemberEntity(line)
									.equals(new MemberEntity(mCurrentLine))
							&& line.mState == 8) {
						mCurrentLine.setConferenceSeatID(line
								.getConferenceSeatID());
						ConferenceManager.instance().removeMember(line);
						line.setInConference(false);
						PhoneEventHandler.handleEvent(2,
								line.getLineId());
					}
				}
				// Read before addConf changes the conference state, so the check below reflects
				// whether a conference existed before this click.
				boolean hasConfrence = LineStatusBase.instance()
						.hasConfrence();
				DialUtils.addConf(mContext, mCurrentLine);
				// BroadSoft版本:如果之前没有创建会议，则将除自己外的所有通话加入会议
				if (isBroadSoft && !hasConfrence) {
					List<LineObj> activeline = LineStatusBase.instance()
							.getActiveLineNotInConfrence();
					for (int i = activeline.size() - 1; i >= 0; i--) {
						DialUtils.addConf(mContext, activeline.get(i));
					}
				}
				break;
			case R.id.mute_layout:
				if (!Utils.isFastDoubleClick()) {
					Log.i(TAG, "click mute");
					doMute();
				}
				break;
			case R.id.videooff_layout:
				// A rejected tap shows a toast; returning here has the same effect as break, since
				// nothing follows the switch.
				if (Utils.isFastDoubleClick(1000)) {
					showToast(R.string.operate_too_quick_toast);
					return;
				}
				// Sends event 111 when the line currently carries video and event 110 otherwise,
				// so the choice follows the line's present flag.
				if (mCurrentLine.isVideo()) {
					PhoneEventHandler.handleEvent(111,
							mCurrentLine.getLineId());
				} else {
					PhoneEventHandler.handleEvent(110,
							mCurrentLine.getLineId());

				}
				break;
			default:
				break;
		}
	}

	/**
	 * The dialog cannot be cancelled, so it stays until its settings button is tapped. Request
	 * code 100100 marks the overlay-permission result for the hosting Activity, and mContext must
	 * be an Activity for the cast.
	 */
	private void showOverlayDialog() {
		AlertDialog createDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.prompt)
				.setMessage(
						mContext.getString(R.string.promt_overlay_permission))
				.setPositiveButton(R.string.to_setting,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
								// The package: URI points the settings screen at this app's own
								// overlay permission.
								intent.setData(Uri.parse("package:"
										+ mContext.getPackageName()));
								((Activity) mContext).startActivityForResult(
										intent, 100100);
							}
						}).create();
		createDialog.setCancelable(false);
		createDialog.show();
	}

	/**
	 * Called for state 18810 in handleMessage; empty here and overridable.
	 */
	protected void videoSize(int lineId) {
		// Do nothing
	}

	@Override
	protected void setCodecIconSelected(boolean isSelected) {
		mCodecInfo.setSelected(isSelected);
	}

	@Override
	protected void setCodec(PopupWindow popupWindow) {
		if (popupWindow != null && popupWindow.isShowing()) {
			View v = popupWindow.getContentView();
			TextView codec = (TextView) v.findViewById(R.id.codec);
			TextView output = (TextView) v.findViewById(R.id.output_band);
			TextView input = (TextView) v.findViewById(R.id.input_band);
			codec.setText(getCodec(mCurrentLine));
			output.setText(getUploadBandWidth(mCurrentLine));
			input.setText(getDownloadBandWidth(mCurrentLine));
		}
	}

	/**
	 * Event 43 is sent whether the line is held or not. The resulting state arrives later through
	 * handleMessage, which updates the hold button.
	 */
	protected void doHoldOrNot() {
		PhoneEventHandler.handleEvent(43,
				mCurrentLine.getLineId());
	}

	/**
	 * Does nothing for an inactive or held line. Otherwise it flips mute in PhoneAudioManager,
	 * then on the line object, then on the button, all from the value read before the change.
	 */
	private void doMute() {
		boolean currentMuteState = false;
		if (!mCurrentLine.isActive()) {
			return;
		}
		currentMuteState = mCurrentLine.isOnMute();
		if (!isOnHold()) {
			PhoneAudioManager.instance().setMuteCallX(!currentMuteState,
					mCurrentLine);
			mCurrentLine.setOnMute(!currentMuteState);
			mMuteView.setSelected(!currentMuteState);
		}

	}

	/**
	 * State 5 is also the state that handleMessage treats as held.
	 */
	protected boolean isOnHold() {
		return mCurrentLine.getState() == 5;
	}

	/**
	 * The middle panel is hidden and the speaker stays enabled whatever the argument is, and the
	 * GDS door button is never disabled here.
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
			mKeypadLayout.setEnabled(enable);
			mKeypadView.setEnabled(enable);
			mKeypadText.setEnabled(enable);
			mKeypadText.setSelected(false);
		}
		mMoreLayout.setEnabled(enable);
		mMoreView.setEnabled(enable);
		mMoreText.setEnabled(enable);
	}

	protected void setKeyPadEnable(boolean enable) {
		if (!mIsGDS) {
			mKeypadLayout.setEnabled(enable);
			mKeypadView.setEnabled(enable);
			mKeypadText.setEnabled(enable);
		}
	}

	/**
	 * The status text shows the holding string in parentheses only while held and is removed from
	 * the layout otherwise; the hold label switches to the cancel text.
	 */
	protected void setIsHold(boolean isHold) {
		mCallStatus.setVisibility(isHold ? View.VISIBLE : View.GONE);
		mCallStatus.setText(isHold ? "("
				+ mContext.getString(R.string.holding) + ")" : "");
		mHoldView.setSelected(isHold);
		mHoldText.setText(isHold ? R.string.cancel_hold : R.string.hold);
		mHoldText.setSelected(isHold);

	}

	/**
	 * Empty here; called with the line's video flag on every state 4 message.
	 */
	public void setVideoTextOn(boolean isVideo) {
		// Do nothing
	}

	/**
	 * Reads the route before changing it, so the button selection ends up as the opposite of that
	 * reading, which is the new route.
	 */
	protected void doSpeaker() {
		boolean isSpeaker = PhoneAudioManager.instance().isSpeakerOn();
		if (isSpeaker) {
			PhoneAudioManager.instance().setSpeakerOff();
		} else {
			PhoneAudioManager.instance().routeAudioToSpeakerOn();
		}
		mSpeakerView.setSelected(!isSpeaker);
		mSpeakerText.setSelected(!isSpeaker);
	}

	/**
	 * Opening the list closes the keypad, operator bar and middle panel and stops the hide timer;
	 * closing it restarts the timer.
	 */
	protected void doCheckSoundChannel() {
		if (mSoundChannelList.getVisibility() == View.VISIBLE) {
			mSoundChannelList.setVisibility(View.GONE);
			mSpeakerView.setSelected(false);
			mSpeakerText.setSelected(false);
			startTimer();
		} else {
			mSoundChannelList.setVisibility(View.VISIBLE);
			mSpeakerView.setSelected(true);
			mSpeakerText.setSelected(true);
			mKeypad.setVisibility(View.GONE);
			changeOperatorBarVisible(false);
			mMiddleLayout.setVisibility(View.GONE);
			mDtmfContent.setLength(0);
			if (!mIsGDS) {
				mKeypadView.setSelected(false);
				mKeypadText.setSelected(false);
				mMoreView.setSelected(false);
				mMoreText.setSelected(false);
			}
			stopTimer();
		}
	}

	@Override
	public void updateSpeakerView() {
		Log.i("PhoneAudioManager", "updateSpeakerView");
		int originRes;
		int selectedRes;
		if (PhoneAudioManager.instance().isBluetoothConnected()) {
			originRes = R.drawable.audio_call_keypad_bluetooth_status_normal;
			selectedRes = R.drawable.audio_call_keypad_bluetooth_status_selected;
			mSpeakerText.setText(R.string.channel);
		} else {

			originRes = R.drawable.audio_call_handsfree_normal;
			selectedRes = R.drawable.audio_call_handsfree_selected;
			mSpeakerText.setText(R.string.speaker);
		}
		final int originResTemp = originRes;
		final int selectedResTemp = selectedRes;
		// The drawable is built on a worker and set through mHandler, so the new background can
		// appear after the label has changed.
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable speakerViewBg = ColorDrawableUtils
						.getSelectedStateListDrawable(mContext, originResTemp,
								selectedResTemp,
								ColorsController.getDefaultColor(mContext));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						SDKVersionWrapper.instance().setBackgroundDrawable(
								mSpeakerView, speakerViewBg);
					}
				});

			}
		}, true);

		// Without Bluetooth an open channel list is closed, and the button mirrors the speaker
		// state.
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
		if (PhoneAudioManager.instance().isBluetoothConnected()) {
			mSoundChannelAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSettingsColorChanged(int cacheId) {

		if (cacheId == 0 && mNumpad != null) {
			mNumpad.onFinishInflate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.i(TAG, "onAttachedToWindow");

		Utils.resetLastTime();

		// Paired with detachObserver in onDetachedFromWindow.
		SettingUiObserverController.attachObserver(this);
		updateCallerInfo(mCurrentLine);
		mChronometer.setVisibility(View.VISIBLE);

		// The base is the line's connecting timestamp, not the attach time, so a re-attached view
		// keeps counting from the same point.
		mChronometer.setBase(mCurrentLine.getConnectingTimestamp());
		mChronometer.start();
	}

	@Override
	protected void onDetachedFromWindow() {

		// Stops the call timer and any DTMF tone still sounding before the view goes away.
		mChronometer.stop();

		PhoneAudioManager.instance().stopDtmfTone();
		super.onDetachedFromWindow();

		Utils.resetLastTime();

		SettingUiObserverController.detachObserver(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions 0, 1 and 2 route audio to Bluetooth, wired headset and speaker; any other
		// position only refreshes the list.
		switch (position) {
			case 0:
				PhoneAudioManager.instance().routeAudioToBluetooth();
				break;
			case 1:
				PhoneAudioManager.instance().routeAudioToHeadset();
				break;
			case 2:
				PhoneAudioManager.instance().routeAudioToSpeakerOn();
				break;
		}
		mSoundChannelAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true for every input. Digits are only collected in mDtmfContent, which the panel
	 * toggles clear.
	 */
	@Override
	public boolean onKeyCodeInput(boolean isLongPress, CharSequence digitString,
			CharSequence originalString) {
		// Keeps at most 14 digits. A long press replaces the last digit: it is removed before
		// digitString is appended.
		// When the length reaches 15 the oldest digit is dropped, so 14 digits plus "5" gives 15
		// and then back to 14.
		if (isLongPress && mDtmfContent.length() > 0) {
			mDtmfContent.deleteCharAt(mDtmfContent.length() - 1);
		}
		mDtmfContent.append(digitString);
		if (mDtmfContent.length() == 15) {
			mDtmfContent.deleteCharAt(0);
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void handleMessage(int state, int msgType, LineObj line) {
		super.handleMessage(state, msgType, line);
		switch (state) {
			case 4:
				if (mCurrentLine.mIsSrtp) {
					mSrtpIcon.setVisibility(VISIBLE);
				} else {
					mSrtpIcon.setVisibility(GONE);
				}
				if (msgType == 254) {
					updateCallerInfo(mCurrentLine);
				}
				if (mIsVideo != line.isVideo()) {
					resetView();
				}
				setVideoTextOn(line.isVideo());
				// State 4 clears the hold display and turns DTMF playback on; state 5 does the
				// reverse.
				setIsHold(false);
				setPlayDtmf(true);
				break;
			case 5:
				if (mIsVideo != line.isVideo()) {
					resetView();
				}
				setIsHold(true);
				setPlayDtmf(false);
				break;
			case 18810:
				videoSize(line.mLineId);
				break;
		}
	}

	private void resetView() {
	}

	@Override
	public void onOrientationChange(int orientation) {
	}

	@Override
	public CallBaseViewInterface.ViewType getViewType() {
		return CallBaseViewInterface.ViewType.VIDEO_VIEW;
	}
	
}
