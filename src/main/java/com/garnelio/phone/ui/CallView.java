/*
 * Builds the in-call screen for one phone line and turns its button taps into call actions. The
 * constructor inflates the layout, routes the buttons and the sound-channel list to this view's
 * own listeners, and builds themed backgrounds on a worker thread. Those backgrounds are then
 * applied on the main thread through mHandler. onClick maps each tap to a PhoneEventHandler event,
 * a PhoneAudioManager routing call, an activity launch (transfer, home, overlay permission) or a
 * conference change through ConferenceManager and DialUtils. The middle area holds the DTMF
 * keypad, the operator bar and the sound-channel list, and opening any one of them hides the other
 * two and updates the select state of the keypad, more and speaker buttons. Digits typed on the
 * numpad build up in mDtmfContent and replace the caller name until the keypad is closed.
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
import android.text.TextUtils;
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
import com.garnelio.HomeActivity;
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
 * Abstract base for the call screen; it listens to its own buttons, to settings colour changes, to
 * taps on sound-channel list rows and to numpad key input, and leaves further display work to
 * subclasses through its protected setters.
 */
public abstract class CallView extends AbstractCallView implements View.OnClickListener, ISettingsUiObserver, AdapterView.OnItemClickListener, Digit.OnkeyCodeInputListener {
    private final static String TAG = "CallView";
    protected Context mContext;
    protected ImageView mPhotoImageHoldView;
    protected ImageView mPhotoImageView;
    protected TextView mNameTextView;
    protected TextView mNumberTextView;
    protected TextView mCallStatus;
    protected Chronometer mChronometer;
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
    protected ImageView mMoreView;
    protected TextView mMoreText;

    private ListView mSoundChannelList;
    private SoundChannelAdapter mSoundChannelAdapter;
    private LinearLayout mEndCallBtn;

    /**
     * Copied from the line at construction; when true the keypad button becomes an open-door
     * button and several select-state updates skip it.
     */
    private boolean mIsGDS = false;

    /**
     * Request code passed with the TransferActivity launch so the hosting activity can recognise
     * its result.
     */
    public static final int TRANSFER_REQUESTCODE = 1009;


    protected ImageView mSrtpIcon;
    private ImageView mCodecInfo;

    @Override
    protected void setCodec(PopupWindow window) {
    }

    public CallView(Context context, LineObj line) {
        super(context);
        mIsGDS = line.mIsGDS;
        mContext = context;
        mCurrentLine = line;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.callview, this, true);

        mPhotoImageHoldView = (ImageView) findViewById(R.id.holdphotoview);
        mPhotoImageView = (ImageView) findViewById(R.id.photo);
        mNameTextView = (TextView) findViewById(R.id.name);
        mNumberTextView = (TextView) findViewById(R.id.number);
        mCallStatus = (TextView) findViewById(R.id.callstatus);
        mChronometer = (Chronometer) findViewById(R.id.chronometer);
        mMiddleLayout = (RelativeLayout) findViewById(R.id.middle_layout);

        mMuteLayout = (LinearLayout) findViewById(R.id.mute_layout);
        mMuteView = (ImageView) findViewById(R.id.mute_view);

        mTransferLayout = (LinearLayout) findViewById(R.id.transfer_layout);
        mTransferView = (ImageView) findViewById(R.id.transfer_view);

        mConfLayout = (LinearLayout) findViewById(R.id.conf_layout);
        mConfView = (ImageView) findViewById(R.id.conf_view);
        mHomeLayout = (LinearLayout) findViewById(R.id.home_layout);
        mHomeView = (ImageView) findViewById(R.id.home_view);
        mVideoSwitchLayout = (LinearLayout) findViewById(R.id.videoon_layout);
        mVideoSwitchView = (ImageView) findViewById(R.id.videoon_view);
        mVideoSwitchView.setImageResource(R.drawable.audio_call_videooff);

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

        // Row positions in this list map to audio routes in onItemClick, so the adapter's row
        // order must match that mapping.
        mSoundChannelList = (ListView) findViewById(R.id.soundchannel_list);
        mSoundChannelList.setOnItemClickListener(this);

        mSoundChannelAdapter = new SoundChannelAdapter(mContext);
        mSoundChannelList.setAdapter(mSoundChannelAdapter);
        // For a GDS line the keypad button's label reads as open door; its click handling changes
        // to match in onClick.
        mKeypadText.setText(mIsGDS ? R.string.open_door : R.string.keypad);

        // Called before the click listeners are attached so the speaker icon, label and selection
        // already match the current audio route when the view first appears.
        updateSpeakerView();
        mEndCallBtn = (LinearLayout) findViewById(R.id.endcall_btn);

        mSrtpIcon = (ImageView) findViewById(R.id.srtpicon);
        mCodecInfo = (ImageView) findViewById(R.id.codec_info);
        mCodecInfo.setOnClickListener(this);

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

        // initView runs after all listeners are attached and before the themed backgrounds arrive,
        // so it sees the views with their layout defaults.
        initView();

        // Building the state-list drawables can be slow, so it runs on a ThreadManager worker;
        // only the finished Drawables cross back to the UI thread.
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // One default colour tints every button background and label, so a colour
                    // change needs this block to run again to take effect.
                    final int color = ColorsController.getDefaultColor(mContext);
                    final Drawable muteViewBg = ColorDrawableUtils.
                            getSelectedStateListDrawable(mContext, -1, R.drawable.audio_call_keypad_bg, color);
                    final Drawable transferViewBg = ColorDrawableUtils.
                            getPressedStateListDrawable(mContext, -1, R.drawable.audio_call_keypad_bg, color);
                    final Drawable confViewBg = ColorDrawableUtils.
                            getPressedStateListDrawable(mContext, -1, R.drawable.audio_call_keypad_bg, color);
                    final Drawable homeViewBg = ColorDrawableUtils.
                            getPressedStateListDrawable(mContext, -1, R.drawable.audio_call_keypad_bg, color);
                    final Drawable videoOnViewBg = ColorDrawableUtils.
                            getPressedStateListDrawable(mContext, -1, R.drawable.audio_call_keypad_bg, color);
                    final Drawable holdViewBg = ColorDrawableUtils.
                            getSelectedStateListDrawable(mContext, R.drawable.audio_call_hold_normal, R.drawable.audio_call_hold_selected, R.drawable.audio_call_hold_disabled, color);
                    final Drawable keyPadViewBg = ColorDrawableUtils.
                            getSelectedStateListDrawable(mContext, R.drawable.audio_call_keypad_normal, R.drawable.audio_call_keypad_selected, R.drawable.audio_call_keypad_disabled, color);
                    final Drawable moreViewBg = ColorDrawableUtils.
                            getSelectedStateListDrawable(mContext, R.drawable.audio_call_more_normal, R.drawable.audio_call_more_selected, R.drawable.audio_call_more_disabled, color);
                    final Drawable soundChannelListSelector = ColorDrawableUtils.getPressedStateListColorDrawable(mContext, color);
                    final Drawable doorViewBg = ColorDrawableUtils.
                            getPressedStateListDrawable(mContext, R.drawable.audio_call_gds_normal, R.drawable.audio_call_gds_normal, color);

                    // Views may only be touched on the UI thread, so the results are posted
                    // through mHandler, which is bound to the thread that built this view.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SDKVersionWrapper.instance().setBackgroundDrawable(mMuteView, muteViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mTransferView, transferViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mConfView, confViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mHomeView, homeViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mHoldView, holdViewBg);
                            // The keypad slot shows the door background for GDS lines and the
                            // keypad background otherwise, matching the label set earlier.
                            SDKVersionWrapper.instance().setBackgroundDrawable(mKeypadView, mIsGDS ? doorViewBg : keyPadViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mMoreView, moreViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mVideoSwitchView, videoOnViewBg);

                            mSpeakerText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, -1));
                            mHoldText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, -1));
                            mKeypadText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, -1));
                            mMoreText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, -1));
                            mSoundChannelList.setSelector(soundChannelListSelector);
                            // initRecord runs only after the backgrounds are applied, so the
                            // recording controls are set up after the themed look is in place.
                            initRecord();
                        }
                    });
                } catch (Exception e) {
                    // A failure while building drawables is only printed; the buttons then keep
                    // their layout backgrounds and initRecord is not called.
                    e.printStackTrace();
                }
            }
        }, true);

        // Restores the mute highlight from the line so a view re-created mid-call shows the
        // existing mute state.
        mMuteView.setSelected(line.isOnMute());
        // Replays the line's current state and message type so the new view starts in step with a
        // call that may already be in progress.
        handleMessage(line.getState(), line.getMessageType(), line);
    }

    public void showToast(int resId) {
        Toast.makeText(mContext, resId, 0).show();
    }

    /**
     * Fills name, number and photo only when the update is for this view's own line and that line
     * is active; any other update is ignored.
     */
    @Override
    protected void updateCallerInfo(LineObj line) {
        Log.i(TAG, "updateCallerInfo name:" + mCurrentLine.getCallerName() + "  number:" + mCurrentLine.getCallerNumber() + "  state:" + mCurrentLine.getState());
        if (line == mCurrentLine && mCurrentLine.isActive()) {
            String number = mCurrentLine.getCallerNumber();
            // A caller number of "-1" is shown as unknown caller and unknown number, and the real
            // name is not used.
            if ("-1".equals(number)) {
                mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
                mNameTextView.setText(R.string.unknown_caller);
                mNumberTextView.setText(R.string.unknown_number);
            } else {
                mNumberTextView.setText(number);
                mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
                mNameTextView.setText(mCurrentLine.getCallerName());
            }

            Bitmap photo = mCurrentLine.getCallerPhoto();
            // A null photo or one with zero bytes falls back to the default caller image, so an
            // empty bitmap never replaces it.
            if (photo != null && photo.getByteCount() != 0) {
                mPhotoImageView.setImageBitmap(photo);
            } else {
                Log.i("photo == null");
                mPhotoImageView.setImageResource(R.drawable.calling_user);
            }
        }
    }

    /**
     * Has no effect until the keypad has been opened once, because the numpad is created lazily in
     * onClick.
     */
    public void setPlayDtmf(boolean enable) {
        if (mNumpad != null) {
            mNumpad.setPlayDtmf(enable);
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        // Releases the transfer lock taken when TransferActivity was started, so returning to this
        // screen allows another transfer.
        mTransferLock = false;
    }

    @Override
    public void onPause() {
    }

    /**
     * Set when TransferActivity is launched and cleared in onResume; while set, further transfer
     * taps are ignored.
     */
    private boolean mTransferLock;
    /**
     * Set on the first end-call tap and never cleared in this class, so the end-call event is
     * posted at most once per view.
     */
    private boolean mLock;

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.endcall_btn:
                // The end-call tap is also ignored while StateCache.mDotransfer is set.
                if (!mLock && !StateCache.mDotransfer) {
                    mLock = true;
                    PhoneEventHandler.handleEvent(2, mCurrentLine.getLineId());
                }
                break;
            case R.id.codec_info:
                // The codec icon stays highlighted while the popup is open; the popup is placed
                // 190 dp to the left of the icon, converted to pixels for the screen density.
                setCodecIconSelected(true);
                PopupWindow window = getCodecInfoWindow(R.layout.codec_info_popup);
                window.showAsDropDown(v, Utils.dip2px(mContext, -190.0F), 0);
                setCodec(window);
                // Registers for codec changes on this line only, so the popup contents can follow
                // codec updates while it is shown.
                CodecManager.instance().registerCodecStatusChangeListener(mICodecStatusChangeListener, mCurrentLine.mLineId);
                break;
            case R.id.speaker_layout:
                // With Bluetooth connected the button opens or closes the channel chooser; without
                // it the button toggles the loudspeaker directly.
                if (!Utils.isFastDoubleClick()) {
                    if (PhoneAudioManager.instance().isBluetoothConnected()) {
                        doCheckSoundChannel();
                    } else {
                        doSpeaker();
                    }
                }
                break;
            case R.id.hold_layout:
                // Uses a 1000 ms double-click window. Hold is refused while mIsAllowInviteVideo is
                // false.
                if (!Utils.isFastDoubleClick(1000L)) {
                    if (mCurrentLine.mIsAllowInviteVideo) {
                        doHoldOrNot();
                    } else {
                        showToast(R.string.hold_disabled_for_videoinvite);
                    }
                } else {
                    showToast(R.string.operate_too_quick_toast);
                }
                break;
            case R.id.keypad_layout:
                // On a GDS line this button sends the open-door event with the line's GDS password
                // instead of showing a keypad.
                if (mIsGDS) {
                    PhoneEventHandler.handleEvent(123, mCurrentLine.mLineId, TYPE_OPEN_DOOR, mCurrentLine.mGDSPassword);
                } else {
                    // The numpad is created once, on the first tap, and reused afterwards; its
                    // second argument is true only when the line's state is 12 or 4.
                    if (mNumpad == null) {
                        mNumpad = new CallViewNumpad(getContext(), (12 == mCurrentLine.getState() || 4 == mCurrentLine.getState()));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER_HORIZONTAL;
                        mNumpad.setLayoutParams(lp);
                        mKeypad.addView(mNumpad);
                        mNumpad.setOnkeyCodeInputListener(this);
                    }
                    // Closing the keypad clears the typed digits and puts the caller name back,
                    // with the end of the name ellipsized again.
                    if (mKeypad.getVisibility() == View.VISIBLE) {
                        mKeypad.setVisibility(View.GONE);
                        mDtmfContent.setLength(0);
                        mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
                        mNameTextView.setText(mCurrentLine.getCallerName());
                        mKeypadView.setSelected(false);
                        mKeypadText.setSelected(false);
                    } else {
                        // Opening the keypad shows the middle area and hides the operator bar and
                        // channel list; the speaker highlight is cleared only under Bluetooth,
                        // where it marks the channel list rather than the loudspeaker.
                        mMiddleLayout.setVisibility(View.VISIBLE);
                        changeOperatorBarVisible(false);
                        mSoundChannelList.setVisibility(View.GONE);
                        mKeypad.setVisibility(View.VISIBLE);
                        if (PhoneAudioManager.instance().isBluetoothConnected()) {
                            mSpeakerView.setSelected(false);
                            mSpeakerText.setSelected(false);
                        }
                        mKeypadView.setSelected(true);
                        mKeypadText.setSelected(true);
                        mMoreView.setSelected(false);
                        mMoreText.setSelected(false);
                    }
                }
                break;
            case R.id.more_layout:
                // Toggles the operator bar; opening it closes the keypad and channel list and
                // clears any typed DTMF digits.
                if (isOpBarVisiable()) {
                    changeOperatorBarVisible(false);
                    mMoreView.setSelected(false);
                    mMoreText.setSelected(false);
                } else {
                    mMiddleLayout.setVisibility(View.VISIBLE);
                    mKeypad.setVisibility(View.GONE);
                    mDtmfContent.setLength(0);
                    mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
                    mNameTextView.setText(mCurrentLine.getCallerName());
                    mSoundChannelList.setVisibility(View.GONE);
                    changeOperatorBarVisible(true);
                    if (PhoneAudioManager.instance().isBluetoothConnected()) {
                        mSpeakerView.setSelected(false);
                        mSpeakerText.setSelected(false);
                    }
                    if (!mIsGDS) {
                        mKeypadView.setSelected(false);
                        mKeypadText.setSelected(false);
                    }
                    mMoreView.setSelected(true);
                    mMoreText.setSelected(true);
                }
                break;
            case R.id.home_layout:
                if (!Utils.isFastDoubleClick()) {
                    // From Android M the screen needs overlay permission before going home, so the
                    // user is first sent to the permission dialog when it is missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(mContext)) {
                            showOverlayDialog();
                        } else {
                            onHome(mContext);
                        }
                    } else {
                        onHome(mContext);
                    }
                }
                break;
            case R.id.transfer_layout: {
                if (!Utils.isFastDoubleClick()) {
                    // A second tap while TransferActivity is pending returns here without any
                    // action.
                    if (mTransferLock) {
                        Log.i(TAG, "transferLock:" + mTransferLock);
                        return;
                    }

                    // Transfer is refused while mIsAllowInviteVideo is false, and also when the
                    // transfer setting is disabled.
                    if(mCurrentLine.mIsAllowInviteVideo) {
                        if (CallSettings.instance().isTransferDisabled()) {
                            Log.i(TAG, "transfer disabled");
                            showToast(R.string.transfer_disabled);
                            return;
                        }

                        Log.i(TAG, "start transfer activity");
                        mTransferLock = true;
                        Intent intent1 = new Intent(mContext, TransferActivity.class);

                        // A line not already in state 5 (on hold) is put on hold first, and the
                        // "dohold" extra tells TransferActivity this view made that change.
                        if (mCurrentLine.mState != 5) {
                            doHoldOrNot();
                            intent1.putExtra("dohold", true);
                        }
                        intent1.putExtra("istransfer", true);
                        intent1.putExtra("transferline", mCurrentLine.getLineId());
                        ((Activity) mContext).startActivityForResult(intent1, TRANSFER_REQUESTCODE);
                    } else {
                        showToast(R.string.transfer_disabled_for_videoinvite);
                        Log.i(TAG, "transfer disabled for video inviting");
                        return;
                    }
                }
                break;
            }
            case R.id.videoon_layout: {
                // Uses the same 1000 ms double-click window as hold; the video toggle acts only in
                // state 4 and sends 111 when the line is already video, 110 otherwise.
                if (!Utils.isFastDoubleClick(1000L)) {
                    if (mCurrentLine.getState() == 4) {
                        if (mCurrentLine.isVideo()) {
                            PhoneEventHandler.handleEvent(111, mCurrentLine.getLineId());
                        } else {
                            PhoneEventHandler.handleEvent(110, mCurrentLine.getLineId());
                        }
                    }
                } else {
                    showToast(R.string.operate_too_quick_toast);
                }
            }
            break;
            case R.id.conf_layout:
                if (!Utils.isFastDoubleClick()) {

                    // When the conference is full, this line may still join only by taking back
                    // the seat of an ended member equal to it; that seat is removed from the end
                    // list and given to this line.
                    if (ConferenceManager.instance().isConfrenceFull()) {
                        boolean foundSameAccount = false;
                        Map<Integer, MemberView.MemberViewTag> endlist = ConferenceManager.instance().getEndMemberList();
                        for (Map.Entry<Integer, MemberView.MemberViewTag> e : endlist.entrySet()) {
                            MemberEntity newEntity = new MemberEntity(mCurrentLine);
                            if (newEntity.equals(e.getValue().memberEntity)) {
                                ConferenceManager.instance().rmEndMemberList(e.getKey());
                                mCurrentLine.setConferenceSeatID(e.getKey());
                                foundSameAccount = true;
                                break;
                            }
                        }
                        if (!foundSameAccount) {
                            showToast(R.string.conf_full);
                            return;
                        }
                    }

                    // Checks every line slot for an active conference line equal to this one in
                    // state 8; such a line gives its seat ID to the current line, leaves the
                    // conference and gets event 2.
                    for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
                        LineObj line = LineStatusBase.instance().getLineObj(i);
                        if (line == null) {
                            continue;
                        }
                        if (line.isActive() && line.isInConference()) {
                            MemberEntity entity = new MemberEntity(line);
                            MemberEntity newEntiy = new MemberEntity(mCurrentLine);
                            if (entity.equals(newEntiy) && line.mState == 8) {
                                mCurrentLine.setConferenceSeatID(line.getConferenceSeatID());
                                ConferenceManager.instance().removeMember(line);
                                line.setInConference(false);
                                PhoneEventHandler.handleEvent(2, line.getLineId());
                            }
                        }
                    }

                    // Read before addConf so it reflects whether a conference existed before this
                    // line was added.
                    boolean hasConfrence = LineStatusBase.instance().hasConfrence();
                    DialUtils.addConf(mContext, mCurrentLine);
                    // BroadSoft is chosen per account by comparing the account's special-feature
                    // NVRAM value with the BroadSoft feature value.
                    boolean isBroadSoft = SpecialFeatureEnum.FEATURE_BROADSOFT.getValue().equals(NvramJNI.nvramGet(AccountService.SPECIAL_FEATURE[mCurrentLine.mAccount]));
                    if (isBroadSoft) {
                        android.util.Log.d("hhp", "hasConfrence =====================" + hasConfrence);
                        // Starting a new BroadSoft conference pulls in every other active line not
                        // yet in it, walking the list from its last entry to its first.
                        if (!hasConfrence) {
                            List<LineObj> actives = LineStatusBase.instance().getActiveLineNotInConfrence();
                            for (int i = actives.size() - 1; i >= 0; i--) {
                                DialUtils.addConf(mContext, actives.get(i));
                            }
                        }
                        ((CallActivity) mContext).changeConference();
                    }
                }
                break;

            case R.id.mute_layout:
                if (!Utils.isFastDoubleClick()) {
                    Log.i(TAG, "click mute");
                    doMute();
                }
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; its only button opens the overlay
     * permission page for this package with request code PERMISSION_GRANTED_OK.
     */
    private void showOverlayDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.prompt)
                .setMessage(mContext.getString(R.string.promt_overlay_permission))
                .setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        ((Activity) mContext).startActivityForResult(intent, PERMISSION_GRANTED_OK);
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Opens HomeActivity with the "dial" extra and finishes the calling activity, so the context
     * passed in must be an Activity.
     */
    public static void onHome(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("dial", true);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    @Override
    protected void setCodecIconSelected(boolean selected) {
        mCodecInfo.setSelected(selected);
    }

    /**
     * Sends event 43 for this line; the same call is used both to hold and to resume, and the
     * resulting state comes back through the line's state updates.
     */
    protected void doHoldOrNot() {
        PhoneEventHandler.handleEvent(43, mCurrentLine.getLineId());
    }

    /**
     * Mute changes only on an active line that is not on hold; the audio manager is set first,
     * then the line's flag, then the button highlight, all to the inverse of the state read at the
     * start.
     */
    private void doMute() {
        if (mCurrentLine.isActive()) {
            boolean fromIsMute = mCurrentLine.isOnMute();
            if (!isOnHold()) {
                PhoneAudioManager.instance().setMuteCallX(!fromIsMute, this.mCurrentLine);
                mCurrentLine.setOnMute(!fromIsMute);
                mMuteView.setSelected(!fromIsMute);
            }
        }
    }

    /**
     * State 5 is the only value treated as on hold.
     */
    protected boolean isOnHold() {
        return mCurrentLine.getState() == 5;
    }

    protected void setMiddle(boolean visible) {
        mMiddleLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Disables transfer, video, mute and record and swaps each to its disabled icon; nothing in
     * this class enables them again.
     */
    protected void setBroadSoft() {
        mTransferLayout.setEnabled(false);
        mVideoSwitchLayout.setEnabled(false);
        mMuteLayout.setEnabled(false);
        mRecordLayout.setEnabled(false);

        mTransferView.setImageResource(R.drawable.audio_call_more_transfer_disable);
        mVideoSwitchView.setImageResource(R.drawable.audio_call_more_video_on_disable);
        mMuteView.setImageResource(R.drawable.audio_call_more_mute_disable);
        mRecordViewStatic.setImageResource(R.drawable.audio_call_more_record_disable);
    }

    protected void setButtonGroupEnable(boolean enable) {
        // the speaker button stays enabled regardless of the given state
        mSpeakerLayout.setEnabled(true);
        mSpeakerView.setEnabled(true);
        mSpeakerText.setEnabled(true);

        mHoldLayout.setEnabled(enable);
        mHoldView.setEnabled(enable);
        mHoldText.setEnabled(enable);
        // On a non-GDS line disabling also clears the keypad label's selection; on a GDS line the
        // door button keeps its selection state.
        if (!mIsGDS) {
            mKeypadLayout.setEnabled(enable);
            mKeypadView.setEnabled(enable);
            mKeypadText.setEnabled(enable);
            mKeypadText.setSelected(false);
        } else {
            mKeypadLayout.setEnabled(enable);
            mKeypadView.setEnabled(enable);
            mKeypadText.setEnabled(enable);
        }
        mMoreLayout.setEnabled(enable);
        mMoreView.setEnabled(enable);
        mMoreText.setEnabled(enable);
    }

    /**
     * Only the non-GDS keypad is affected; the GDS open-door button keeps its current enabled
     * state.
     */
    protected void setKeyPadEnable(boolean enable) {
        if (!mIsGDS) {
            mKeypadLayout.setEnabled(enable);
            mKeypadView.setEnabled(enable);
            mKeypadText.setEnabled(enable);
        }
    }

    /**
     * true shows the status as the holding text in parentheses, highlights the hold button,
     * relabels it as cancel hold and shows the hold overlay on the photo; false hides the status
     * and undoes the rest.
     */
    protected void setIsHold(boolean bool) {
        mCallStatus.setVisibility(bool ? View.VISIBLE : View.GONE);
        mCallStatus.setText(bool ? "(" + mContext.getString(R.string.holding) + ")" : "");
        mHoldView.setSelected(bool);
        mHoldText.setText(bool ? R.string.cancel_hold : R.string.hold);
        mHoldText.setSelected(bool);
        mPhotoImageHoldView.setVisibility(bool ? VISIBLE : GONE);
    }

    public void setVideoTextOn(boolean isOn) {
    }

    /**
     * The speaker state is read once before switching, and the highlight is set to its inverse
     * without reading the audio manager again.
     */
    protected void doSpeaker() {
        boolean isSpeakerOn = PhoneAudioManager.instance().isSpeakerOn();
        if (isSpeakerOn) {
            PhoneAudioManager.instance().setSpeakerOff();
        } else {
            PhoneAudioManager.instance().routeAudioToSpeakerOn();
        }

        mSpeakerView.setSelected(!isSpeakerOn);
        mSpeakerText.setSelected(!isSpeakerOn);
    }

    /**
     * Toggles the channel chooser; opening it hides the keypad, operator bar and middle area and
     * clears any typed DTMF digits.
     */
    protected void doCheckSoundChannel() {
        if (mSoundChannelList.getVisibility() == View.VISIBLE) {
            mSoundChannelList.setVisibility(View.GONE);
            mSpeakerView.setSelected(false);
            mSpeakerText.setSelected(false);
        } else {
            mSoundChannelList.setVisibility(View.VISIBLE);
            mSpeakerView.setSelected(true);
            mSpeakerText.setSelected(true);
            mKeypad.setVisibility(View.GONE);
            changeOperatorBarVisible(false);
            mMiddleLayout.setVisibility(View.GONE);
            mDtmfContent.setLength(0);
            mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
            mNameTextView.setText(mCurrentLine.getCallerName());
            if (!mIsGDS) {
                mKeypadView.setSelected(false);
                mKeypadText.setSelected(false);
            }
            mMoreView.setSelected(false);
            mMoreText.setSelected(false);
        }
    }

    /**
     * Chooses Bluetooth or hands-free icons and label from the current connection, then builds the
     * tinted background on a worker thread and applies it on the UI thread.
     */
    @Override
    public void updateSpeakerView() {
        Log.i("PhoneAudioManager", "updateSpeakerView");
        int originRes = 0, selectedRes = 0;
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
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                final Drawable speakerViewBg = ColorDrawableUtils.getSelectedStateListDrawable(mContext, originResTemp, selectedResTemp, ColorsController.getDefaultColor(mContext));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SDKVersionWrapper.instance().setBackgroundDrawable(mSpeakerView, speakerViewBg);
                    }
                });
            }
        }, true);

        // Under Bluetooth the chooser list is refreshed so its rows show the current route;
        // otherwise the list is hidden and the highlight follows the loudspeaker state.
        if (PhoneAudioManager.instance().isBluetoothConnected()) {
            mSoundChannelAdapter.notifyDataSetChanged();
        } else {
            if (mSoundChannelList.getVisibility() == View.VISIBLE) {
                mSoundChannelList.setVisibility(View.GONE);
            }

            boolean isSpeakerOn = PhoneAudioManager.instance().isSpeakerOn();
            mSpeakerView.setSelected(isSpeakerOn);
            mSpeakerText.setSelected(isSpeakerOn);
        }
    }

    /**
     * Refreshes only the channel list, and only while Bluetooth is connected; the speaker button
     * itself is left as it is.
     */
    @Override
    public void syncAudiopathView() {
        if (PhoneAudioManager.instance().isBluetoothConnected()) {
            mSoundChannelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSettingsColorChanged(int type) {
        // Only colour type 0 is handled, and only by re-running the numpad's onFinishInflate;
        // other types and a numpad not yet created are ignored.
        if (type == 0) {
            if (mNumpad != null) {
                mNumpad.onFinishInflate();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow");
        Utils.resetLastTime();
        // Attaching registers this view for settings colour changes, and onDetachedFromWindow
        // removes it, so callbacks arrive only while the view is on screen.
        SettingUiObserverController.attachObserver(this);
        // Refreshes caller details each time the view is attached, since they may have changed
        // while it was detached.
        updateCallerInfo(mCurrentLine);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.resetLastTime();
        SettingUiObserverController.detachObserver(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 routes to Bluetooth, 1 to the wired headset and 2 to the loudspeaker; other
        // positions change nothing, and the list is refreshed in every case.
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
     * Holds the DTMF digits typed in the current keypad session; it is emptied whenever the keypad
     * is closed or replaced by another panel.
     */
    private StringBuffer mDtmfContent = new StringBuffer();
    /**
     * Created on the first keypad tap; null until then, so every use checks it first.
     */
    private CallViewNumpad mNumpad;

    @Override
    public boolean onKeyCodeInput(boolean isLongPress, CharSequence code, CharSequence currentNumber) {
        if (isLongPress && mDtmfContent.length() > 0) {
            // A long press replaces the last digit: the last buffered digit is dropped, and the
            // given code is still appended below in both cases.
            mDtmfContent.deleteCharAt(mDtmfContent.length() - 1);
        }

        // The digits replace the caller name, ellipsized at the start so the newest digits stay
        // visible; typing 1, 2, then long-pressing with 5 gives 1, 12, then 15.
        mDtmfContent.append(code);
        mNameTextView.setEllipsize(TextUtils.TruncateAt.START);
        mNameTextView.setText(mDtmfContent);

        // keep only the most recent digits
        if (mDtmfContent.length() == 15) {
            mDtmfContent.deleteCharAt(0);
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Door type sent with the open-door event for GDS lines.
     */
    private final static int TYPE_OPEN_DOOR = 0;

    public static final int PERMISSION_GRANTED_OK = 100100;
    public static final int PERMISSION_ONBACK_GRANTED_OK = 100101;

    /**
     * Created with the thread that constructs this view, so Runnables posted to it run on that
     * thread; the background drawable work relies on this to reach the views.
     */
    private Handler mHandler = new Handler();
}
