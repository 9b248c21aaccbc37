/*
 * Shows a live conference call as six member seats plus a toolbar with speaker or audio channel,
 * hold, delete mode, mute mode and end, and keeps them in step with line state. When the view is
 * attached to a window it rebuilds the seats from every line that reports isInConference, plus the
 * ended members that ConferenceManager keeps. After that, handleMessage and updateCallerInfo
 * refresh one seat per line through initMemberView. checkLineMap recomputes which buttons are
 * enabled after each change. mLineViewMap links each seated line to its seat, and mMode is pushed
 * to every seat by setMode. Themed drawables are built on a worker thread and applied through the
 * Handler given to the constructor.
 */
package com.garnelio.phone.conference.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.db.ConferenceDao;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.conference.ui.MemberView.MemberViewTag;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.phone.manager.LanguageUtil;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.phone.ui.BaseCallView;
import com.garnelio.phone.ui.CallBaseViewInterface;
import com.garnelio.phone.ui.SoundChannelAdapter;
import com.garnelio.settings.SpecialFeatureEnum;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class is its own listener for toolbar clicks, for seat callbacks from MemberView and for
 * rows in the audio-channel list.
 */
public class ConferenceView extends BaseCallView implements CallBaseViewInterface,
        View.OnClickListener, MemberView.OnMemberViewClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ConferenceView";
    /**
     * Intent extra key that carries the tapped seat index to NewAddMemberActivity; only the
     * empty-seat path in OnClickMember sets it.
     */
    private static final String SEAT_ID = "seat_id";
    /**
     * Intent extra flag set to true on both add paths, the top-bar button and a tap on an empty
     * seat.
     */
    private static final String DIRECT_ADD = "direct_add";
    private LinearLayout mSpeakerLayout;
    /**
     * Layout ids of the six seat views. Index i becomes seat id i, so memberView0 is seat 0, and
     * every seat-range check in this class uses this array's length.
     */
    private int[] MEMBERVIEW_ID = { R.id.memberView0, R.id.memberView1, R.id.memberView2,
            R.id.memberView3, R.id.memberView4, R.id.memberView5 };
    private LinearLayout mHoldLayout;
    private LinearLayout mDeleteModeLayout;
    private LinearLayout mMuteModeLayout;
    private LinearLayout mEndConfBtn;
    private LinearLayout mVideoSwitchLayout;
    private Chronometer mChronometer;

    /**
     * Filled in the constructor in the same order as MEMBERVIEW_ID, so mMemberViews[seatId] is the
     * seat with that id.
     */
    private MemberView[] mMemberViews = new MemberView[MEMBERVIEW_ID.length];
    /**
     * Set only by endConf and read through isOnClickEnd.
     */
    private boolean mIsClose = false;
    /**
     * Holds only the lines that initMemberView placed into a valid seat. While it is empty, the
     * next initMemberView call restarts the chronometer, and checkLineMap counts an empty map as
     * "no live line" when enabling hold.
     */
    private Map<LineObj, MemberView> mLineViewMap;
    private SimpleOptionView mSimpleOptionView;
    private ImageView mSpeakerView;
    private TextView mSpeakerText;
    private ImageView mHoldView;
    private TextView mHoldText;
    private ImageView mDeleteModeView;
    private TextView mDeleteModeText;
    private ImageView mMuteModeView;
    private TextView mMuteModeText;

    /**
     * Current seat interaction mode. setMode shares it with every MemberView, and it is passed
     * along each time a seat tag is set.
     */
    private MemberView.Mode mMode = MemberView.Mode.NORMAL;
    /**
     * Stops the add-member screen from opening twice. It is set when that activity is started and
     * cleared only in onResume.
     */
    private boolean mLockAddMember = false;

    /**
     * Handler supplied by the creator. It carries drawables back from worker threads and the
     * finish message from endConf, and the runnables posted through it touch views, so it needs
     * the UI looper.
     */
    private Handler mHandler;

    private LinearLayout mSoundChannelLayout;

    private ListView mSoundChannelList;

    private SoundChannelAdapter mSoundChannelAdapter;

    /**
     * Cleared near the end of the constructor. onAttachedToWindow refreshes the speaker button
     * only once this is false.
     */
    private boolean mIsCreatView = true;

    private void showToast(int resId) {
        Toast.makeText(getContext(), resId, 0).show();
    }

    /**
     * Inflates conference_view into this view and wires the title bar, the seats, the toolbar
     * buttons and the audio-channel list. Building the tinted drawables is handed to a background
     * thread, which posts its results through handler.
     */
    public ConferenceView(Context context, Handler handler) {
        super(context);
        Log.i(TAG, "onCreate");
        mHandler = handler;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.conference_view, this, true);
        mLineViewMap = new HashMap<LineObj, MemberView>();

        mSimpleOptionView = (SimpleOptionView) findViewById(R.id.simple_option);
        // setTitle runs only after mSimpleOptionView has been found, because it does nothing while
        // that field is null.
        setTitle();
        mSimpleOptionView.setTitleTextColor(Color.WHITE);
        LinearLayout topbar = (LinearLayout) mSimpleOptionView.findViewById(R.id.top_bar);
        topbar.setBackgroundColor(getResources().getColor(
                ColorDrawableUtils.getThemeAttrResourceId(context, R.attr.conference_bar_bg)));
        mSimpleOptionView.setBarDivider(getResources().getColor(
                ColorDrawableUtils.getThemeAttrResourceId(context, R.attr.conferenceview_divider)));
        mSimpleOptionView.setBackOption(true);
        mSimpleOptionView.setRightOptionEnabled(true);
        mSimpleOptionView.setModifyTitle(true);
        // An edited title is stored on ConferenceManager, and then the current conference is saved
        // through ConferenceDao.
        mSimpleOptionView.setOnTitleChangeListener(new SimpleOptionView.OnTitleChangeListener() {

            @Override
            public void onChange(String title) {

                ConferenceManager.instance().setConferenceName(title);

                ConferenceDao.updateConference(getContext(), ConferenceManager.instance()
                        .getCurrentConference());

            }
        });
        // The top-right add button shows a toast when the conference is full. Otherwise it opens
        // NewAddMemberActivity without a seat id, and mLockAddMember blocks further taps until
        // onResume. NEW_TASK is added because the context of a view need not be an Activity.
        mSimpleOptionView.setRightOption(R.drawable.tab_add, "add Icon",
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (ConferenceManager.instance().isConfrenceFull()) {
                            showToast(R.string.confrence_full);
                        } else {
                            Log.i(TAG, "click add member");
                            if (mLockAddMember) {
                                Log.i(TAG, "lock Click");
                                return;
                            }
                            mLockAddMember = true;
                            Intent intent = new Intent(getContext(),
                                    NewAddMemberActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(
                                    "change_temp_activity_show_state", true);
                            intent.putExtra(DIRECT_ADD, true);
                            getContext().startActivity(intent);
                        }

                    }
                });

        mChronometer = (Chronometer) findViewById(R.id.chronometer);

        // Seat ids come from the loop index, which ties each MemberView to its slot in
        // mMemberViews. This view receives the seat click callbacks.
        for (int i = 0; i < MEMBERVIEW_ID.length; i++) {

            mMemberViews[i] = (MemberView) findViewById(MEMBERVIEW_ID[i]);
            mMemberViews[i].setSeatId(i);
            mMemberViews[i].setMemberViewClick(this);
        }

        mSpeakerLayout = (LinearLayout) findViewById(R.id.speaker_layout);
        mSpeakerView = (ImageView) findViewById(R.id.speaker_view);
        mSpeakerText = (TextView) findViewById(R.id.speaker_text);

        mHoldLayout = (LinearLayout) findViewById(R.id.hold_layout);
        mHoldView = (ImageView) findViewById(R.id.hold_view);
        mHoldText = (TextView) findViewById(R.id.hold_text);

        mDeleteModeLayout = (LinearLayout) findViewById(R.id.delete_mode_layout);
        mDeleteModeView = (ImageView) findViewById(R.id.delete_mode_view);
        mDeleteModeText = (TextView) findViewById(R.id.delete_mode_text);

        mMuteModeLayout = (LinearLayout) findViewById(R.id.mute_mode_layout);
        mMuteModeView = (ImageView) findViewById(R.id.mute_mode_view);
        mMuteModeText = (TextView) findViewById(R.id.mute_mode_text);

        mEndConfBtn = (LinearLayout) findViewById(R.id.endconf_btn);
        mSoundChannelLayout = (LinearLayout) findViewById(R.id.soundchannel_layout);
        mSoundChannelList = (ListView) findViewById(R.id.soundchannel_list);
        mSoundChannelList.setOnItemClickListener(this);
        mSoundChannelAdapter = new SoundChannelAdapter(getContext());
        mSoundChannelList.setAdapter(mSoundChannelAdapter);
        // A touch down that reaches the channel overlay itself hides the overlay. Returning false
        // leaves the event unconsumed.
        mSoundChannelLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideCheckSoundChannel();
                }
                return false;
            }
        });
        // Cleared before updateSpeakerView, so onAttachedToWindow also refreshes the speaker
        // button.
        mIsCreatView = false;
        // Sets the speaker or channel icon and label for the current Bluetooth state before the
        // buttons get their click listeners.
        updateSpeakerView();
        mSpeakerLayout.setOnClickListener(this);
        mHoldLayout.setOnClickListener(this);
        mDeleteModeLayout.setOnClickListener(this);
        mMuteModeLayout.setOnClickListener(this);
        mEndConfBtn.setOnClickListener(this);
        
        // Builds the state-list backgrounds and text colours off the UI thread, tinted with the
        // default theme colour, then posts them to the views through mHandler. An exception is
        // only printed, and the layout's own defaults stay in place.
        ThreadManager.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    final int clolor = ColorsController.getDefaultColor(getContext());
                    final Drawable holdViewBg = ColorDrawableUtils.getSelectedStateListDrawable(
                            getContext(),
                            R.drawable.audio_call_hold_normal,
                            R.drawable.audio_call_hold_selected,
                            R.drawable.audio_call_hold_disabled,
                            clolor);
                    final Drawable deleteModeBg = ColorDrawableUtils.getSelectedStateListDrawable(getContext(),
                            R.drawable.conf_delete_mode_normal,
                            R.drawable.conf_delete_mode_selected,
                            R.drawable.conf_delete_mode_disabled,
                            clolor);
                    final Drawable muteModeBg = ColorDrawableUtils.getSelectedStateListDrawable(getContext(),
                            R.drawable.mute_mode_normal,
                            R.drawable.mute_mode_selected,
                            R.drawable.mute_mode_disabled,
                            clolor);
                    // The channel list's row selector is a pressed-state drawable in the same
                    // default colour.
                    final Drawable seletor = ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), ColorsController.getDefaultColor(getContext()));
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            SDKVersionWrapper.instance().setBackgroundDrawable(mHoldView,
                                    holdViewBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mDeleteModeView,
                                    deleteModeBg);
                            SDKVersionWrapper.instance().setBackgroundDrawable(mMuteModeView,
                                    muteModeBg);
                            mSpeakerText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(getContext(), clolor,
                                    Color.WHITE));
                            mHoldText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(getContext(), clolor,
                                    Color.WHITE));
                            mDeleteModeText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(getContext(), clolor,
                                    Color.WHITE));
                            mMuteModeText.setTextColor(ColorDrawableUtils.getSelectedColorStateList(getContext(), clolor,
                                    Color.WHITE));
                            mSoundChannelList.setSelector(seletor);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
        // Seat 0 is tagged with the string "monitor" instead of a MemberViewTag. OnClickMute
        // treats that tag as the local conference mute, and checkLineMap and getNumberSeat skip it
        // because it is not a MemberViewTag.
        mMemberViews[0].setTag("monitor", null);
    }

    /**
     * Shows the conference name from ConferenceManager with an edit icon at the end of the title.
     * The icon's bounds are set to its intrinsic size before it is handed over.
     */
    private void setTitle() {
        if (mSimpleOptionView != null) {
            mSimpleOptionView.setTitle(ConferenceManager.instance().getConferenceName());
            Drawable drawable = getResources().getDrawable(R.drawable.edit);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            mSimpleOptionView.setTitleCompoundDrawables(null, null, drawable, null);
        }
    }

    /**
     * Scans seats 0 to 5 in order and returns the seat id of the first MemberViewTag whose
     * memberEntity equals entity by MemberEntity.equals, or -1 if there is none. Seats with a null
     * or String tag are skipped.
     */
    public int getNumberSeat(MemberEntity entity) {
        int i = 0;
        for (i = 0; i < MEMBERVIEW_ID.length; i++) {
            Object tag = mMemberViews[i].getTag();
            if (tag != null) {
                if (tag instanceof MemberView.MemberViewTag) {
                    if (((MemberView.MemberViewTag) tag).memberEntity
                            .equals(entity)) {
                        return mMemberViews[i].getSeatId();
                    }
                }

            }
        }
        return -1;
    }

    /**
     * Recomputes the mode and the toolbar's enabled states. Delete is enabled whenever any seat
     * holds a MemberViewTag, even an ended member. Hold is enabled when mLineViewMap is non-empty
     * and no line is calling. Mute is enabled when the map is non-empty with no calling line, or
     * when isHaveConnectLine is true, but not while hold is both selected and enabled. Example:
     * two mapped lines with one still calling disables hold, and mute stays enabled only if a
     * connected line is reported.
     */
    private void checkLineMap() {
        boolean isLineMapNotEmpty = !mLineViewMap.isEmpty();
        boolean isHaveConfMember = false;
        MemberView[] mvs = mMemberViews;
        for (MemberView mv : mvs) {
            if (mv.getTag() != null) {
                if (mv.getTag() instanceof MemberView.MemberViewTag) {
                    isHaveConfMember = true;
                    break;
                }
            }
        }
        // With no member at all the mode is forced to NORMAL. With members, MUTE mode is dropped
        // when hold is selected or no line is mapped.
        if (!isHaveConfMember) {
            setMode(MemberView.Mode.NORMAL);
        } else {
            if (mMode == MemberView.Mode.MUTE && (mHoldView.isSelected() || !isLineMapNotEmpty)) {
                setMode(MemberView.Mode.NORMAL);
            }
        }
        mDeleteModeLayout.setEnabled(isHaveConfMember);
        mDeleteModeView.setEnabled(isHaveConfMember);
        mDeleteModeText.setEnabled(isHaveConfMember);

        /*
         * hold is only enabled while no line is still calling
         */
        if (ConferenceManager.instance().isHaveCallingLine()) {
            isLineMapNotEmpty = false;
        }
        mHoldLayout.setEnabled(isLineMapNotEmpty);
        mHoldView.setEnabled(isLineMapNotEmpty);
        mHoldText.setEnabled(isLineMapNotEmpty);
        
        // A connected line re-enables mute even when a calling line has just disabled hold.
        if (ConferenceManager.instance().isHaveConnectLine()) {
            isLineMapNotEmpty = true;
        }
        // Seats cannot be muted while the hold button is selected and enabled.
        if (mHoldView.isSelected() && mHoldView.isEnabled()) {
            isLineMapNotEmpty = false;
        }
        // Leaves MUTE mode as soon as mute becomes unavailable, so the mute button is never
        // disabled while it is shown selected.
        if (mMode == MemberView.Mode.MUTE && !isLineMapNotEmpty) {
            setMode(MemberView.Mode.NORMAL);
        }
        mMuteModeLayout.setEnabled(isLineMapNotEmpty);
        mMuteModeView.setEnabled(isLineMapNotEmpty);
        mMuteModeText.setEnabled(isLineMapNotEmpty);
    }

    /**
     * Rebuilds every seat on each attach. It clears mLineViewMap, seats each line that reports
     * isInConference, then restores the ended members from ConferenceManager's end list into their
     * seats with the current mode.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow");

        Utils.resetLastTime();
        // StateCache flags let other code see that the conference screen is attached.
        // START_CONFERENCE is reset both here and on detach.
        StateCache.ISCONFERENCEATTACH = true;
        StateCache.START_CONFERENCE = false;
        // Clearing the map first makes initMemberView see it empty for the first seated line,
        // which restarts the chronometer from ConferenceManager's start time.
        mLineViewMap.clear();
        checkLineMap();
        boolean isRingBack = false;
        Set<Integer> seats = new HashSet<Integer>();
        // The special-feature value is read for every line, idle ones included. lineObj.mAccount
        // must therefore be a valid index into AccountService.SPECIAL_FEATURE for each of the
        // MAX_LINE_COUNT lines.
        String value = SpecialFeatureEnum.FEATURE_BROADSOFT.getValue();
        for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
            LineObj lineObj = LineStatusBase.instance().getLineObj(i);
            int cur_account_index = lineObj.mAccount;
            boolean isBroadSoftSpecial = value.equals(NvramJNI
                    .nvramGet(AccountService.SPECIAL_FEATURE[cur_account_index]));
            if (lineObj.isInConference()) {
                initMemberView(lineObj);
                Log.i("lineObj " + lineObj.mLineId + " seat:"
                        + lineObj.getConferenceSeatID());
                seats.add(lineObj.getConferenceSeatID());
                if (isBroadSoftSpecial && lineObj.getState() == 3) {
                    isRingBack = true;
                }
            }
        }
        // Ring-back starts once after the loop if any conference line on an account whose
        // special-feature setting equals the FEATURE_BROADSOFT value is in state 3.
        if (isRingBack) {
            PhoneJNI.instance().startConferenceRingBack();
        }
        // Ended members are placed by the seatId inside each tag, not by the map key, and ids
        // outside 0 to 5 are skipped. They are set after the live lines, so an entry for a seat
        // that a live line already holds replaces that seat's tag.
        Map<Integer, MemberViewTag> map = ConferenceManager.instance()
                .getEndMemberList();
        for (Map.Entry<Integer, MemberViewTag> entry : map.entrySet()) {
            int seatId = entry.getValue().seatId;
            if (seatId > -1 && seatId < MEMBERVIEW_ID.length) {
                MemberView memberView = mMemberViews[seatId];
                memberView.setTag(entry.getValue(), mMode);
            }
        }
        if (!mIsCreatView) {
            updateSpeakerView();
        }
    }

    /**
     * Frees the seat in ConferenceManager, empties the view's tag and then re-evaluates the
     * toolbar, so delete turns off when this was the last member.
     */
    private void clearMemberView(MemberView memberView) {
        ConferenceManager.instance().removeUsedSeat(memberView.getSeatId());
        memberView.setTag(null, null);

        checkLineMap();
    }

    /**
     * Clears the attach flags and closes any open title-edit dialog. The conference, its used
     * seats and the view reference are dropped only when ConferenceManager reports no line and a
     * current conference exists, so a detach during a live call keeps that state for the next
     * attach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow");

        Utils.resetLastTime();
        mSimpleOptionView.dimissTitleDialog();
        StateCache.ISCONFERENCEATTACH = false;
        StateCache.START_CONFERENCE = false;
        if (ConferenceManager.instance().isNoLine()) {

            if (ConferenceManager.instance().getCurrentConference() != null) {
                ConferenceManager.instance().setCurrentConference(null);

                ConferenceManager.instance().clearUsedSeat();
                ConferenceManager.instance().setConferenceView(null);
            }

        }
    }

    /**
     * Places or refreshes the seat for lineObj at its conference seat id and sets the seat's
     * status from the line state. Calling it again for a line that is already mapped replaces the
     * tag; this is how handleMessage and updateCallerInfo refresh the name, number and photo. A
     * seat id outside 0 to 5 leaves the line unseated and unmapped.
     */
    private void initMemberView(LineObj lineObj) {
        // Only the first line into an empty map restarts the timer and stamps the current
        // conference with the current wall-clock time. This also happens when that line's seat id
        // turns out to be out of range.
        if (mLineViewMap.size() == 0) {
            mChronometer.setBase(ConferenceManager.instance().getStartTime());
            mChronometer.start();
            if (ConferenceManager.instance().getCurrentConference() != null) {
                ConferenceManager.instance().getCurrentConference()
                        .setStartTime(System.currentTimeMillis());

            }
        }
        MemberView memberView = null;
        int lineScreenId = lineObj.getConferenceSeatID();
        if (lineScreenId > -1 && lineScreenId < MEMBERVIEW_ID.length) {
            memberView = mMemberViews[lineScreenId];
        }

        if (memberView != null) {
            // A new tag is built on every call, copying the caller's name, number, account and
            // photo as they are on the line at this moment.
            MemberViewTag tag = new MemberViewTag();
            tag.lineobj = lineObj;
            tag.memberEntity = new MemberEntity(lineObj);
            tag.mName = lineObj.getCallerName();
            tag.mNumber = lineObj.getCallerNumber();
            tag.mAccount = lineObj.getAccountNumber();
            tag.mPhotoId = lineObj.getCallerPhotoId();
            tag.mPhotoUri = lineObj.getCallerPhotoUri();
            tag.seatId = lineObj.getConferenceSeatID();

            // The map entry is added before checkLineMap, so the hold and mute enabling counts
            // this line.
            mLineViewMap.put(lineObj, memberView);

            memberView.setTag(tag, mMode);
            checkLineMap();
            int state = lineObj.getState();
            // States 3 and 12 show the calling label, 4 shows talking and 5 shows holding, all in
            // grey; 4 and 5 also re-derive the hold button. State 8 shows the localized error for
            // the line's message type in red, or the generic failure text if that error is empty.
            // Other states set no status here.
            switch (state) {
                case 3:
                case 12:
                    memberView.setStatus(R.string.calling,
                            Color.parseColor("#929292"));
                    break;
                case 4:
                    Log.i("STATUS_CONNECTED line:" + lineObj.getLineId());
                    memberView.setStatus(R.string.talking,
                            Color.parseColor("#929292"));
                    checkHoldState();
                    break;
                case 5:
                    memberView.setStatus(R.string.holding,
                            Color.parseColor("#929292"));
                    checkHoldState();
                    break;
                case 8:
                    String errorString = LanguageUtil.getErrorMessage(
                            getContext(), lineObj.getMessageType());
                    if (!TextUtils.isEmpty(errorString)) {
                        memberView.setStatus(errorString,
                                Color.parseColor("#d73a29"));
                    } else {
                        memberView.setStatus(R.string.callfail, Color.RED);
                    }
                    break;
            }
        }

    }

    /**
     * Handles line events from the call layer. Events 0 and 7 unmap the line but keep its seat tag
     * with the line links cleared, so the member stays shown. Events 3, 4, 12, 5 and 8 seat or
     * refresh the line through initMemberView. lineObj must be non-null, because the log line
     * reads it first.
     */
    @Override
    public void handleMessage(int event, int msgType, LineObj lineObj) {
        Log.i(TAG, "handleMessage line + " + lineObj.getLineId() + " state:"
                + event);
        switch (event) {
            case 0:
            case 7:
                // The timer stops only when ConferenceManager reports no line left at all, not
                // when this one line leaves.
                if (ConferenceManager.instance().isNoLine()) {
                    mChronometer.stop();
                }

                MemberView memberview = null;
                memberview = mLineViewMap.remove(lineObj);
                boolean isCheckMode = false;
                // With no active line left, local conference mute is switched off and the mode is
                // re-applied. The same re-apply happens when the last mapped line is gone, which
                // also resets the hold button to its unselected hold label.
                if (!ConferenceManager.instance().isHaveActiveLine()) {
                    if (ConferenceManager.instance().isMute()) {
                        ConferenceManager.instance().setMuteStatus(false);
                    }
                    isCheckMode = true;
                }
                if (mLineViewMap.size() == 0) {
                    if (mHoldView.isSelected()) {
                        mHoldView.setSelected(false);
                        mHoldText.setText(R.string.hold);
                        mHoldText.setSelected(false);
                    }
                    isCheckMode = true;
                }
                if (isCheckMode) {
                    // Calling setMode with the unchanged mode refreshes the button selection and
                    // pushes the mode to every seat again.
                    setMode(mMode);
                }
                // Runs after the map removal, so hold and mute enabling no longer count this line.
                checkLineMap();
                if (memberview != null) {
                    /* remove memberview tag */
                    MemberView.MemberViewTag memberViewTag = (MemberView.MemberViewTag) memberview
                            .getTag();
                    // The tag is kept, but its line links are set to null, so OnClickRedial later
                    // takes its re-add path and OnClickDelete only frees the seat. memberEntity is
                    // always set by initMemberView for mapped seats.
                    if (memberViewTag != null) {
                        memberViewTag.lineobj = null;
                        memberViewTag.memberEntity.setLineObj(null);
                        memberview.setTag(memberViewTag, mMode);
                    }
                }

                break;
            case 3:
            case 4:
            case 12:
                // Before re-seating, seat 0's mute indicator is synced with the conference mute
                // state.
                mMemberViews[0].setMuteView(ConferenceManager.instance().isMute());
                initMemberView(lineObj);
                break;
            case 5:
                initMemberView(lineObj);
                break;

            case 8:
                initMemberView(lineObj);
                break;

            default:
                break;
        }

    }

    /**
     * Selects the hold button with the cancel-hold label when every conference line is in state 5,
     * 3 or 8; otherwise it shows the button unselected with the hold label. Example: lines in
     * states 5 and 3 select it, while states 5 and 4 stop the scan at the state-4 line and clear
     * it. With no conference line the flag stays false. checkLineMap follows because mute enabling
     * depends on this selection.
     */
    private void checkHoldState() {
        boolean isAllHolding = false;
        for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
            LineObj lineObj = LineStatusBase.instance().getLineObj(i);
            if (lineObj.isInConference()) {
                isAllHolding = true;
                int lineState = lineObj.getState();
                if (!((lineState == 5)
                        || (lineState == 3) || (lineState == 8))) {
                    isAllHolding = false;
                    break;
                }
            }
        }
        if (isAllHolding) {
            mHoldView.setSelected(true);
            mHoldText.setText(R.string.cancel_hold);
            mHoldText.setSelected(true);
        } else {
            mHoldView.setSelected(false);
            mHoldText.setText(R.string.hold);
            mHoldText.setSelected(false);
        }
        checkLineMap();
    }

    @Override
    public CallBaseViewInterface.ViewType getViewType() {
        return CallBaseViewInterface.ViewType.CONFERENCE_VIEW;
    }

    /**
     * Routes toolbar taps. End, speaker and both mode toggles ignore a fast double click, while
     * hold has its own 500 ms debounce in doHoldOrNot. Delete and mute each toggle between their
     * own mode and NORMAL, and setMode deselects the other button.
     */
    @Override
    public void onClick(View v) {
        if (v == mEndConfBtn) {

            if (!Utils.isFastDoubleClick()) {
                endConf();
            }
        } else if (v == mHoldLayout) {
            doHoldOrNot();
        } else if (v == mSpeakerLayout) {
            if (!Utils.isFastDoubleClick()) {
                // With Bluetooth connected the button opens the route picker instead of toggling
                // the speaker directly.
                if (PhoneAudioManager.instance().isBluetoothConnected()) {
                    showCheckSoundChannel();
                } else {
                    doSpeaker();
                }
            }
        } else if (v == mVideoSwitchLayout) {
            if (!Utils.isFastDoubleClick()) {
                doVideoOn();
            }
        } else if (v == mDeleteModeLayout) {
            if (!Utils.isFastDoubleClick()) {
                if (mMode != MemberView.Mode.DELETE) {
                    setMode(MemberView.Mode.DELETE);
                } else {
                    setMode(MemberView.Mode.NORMAL);
                }
            }
        } else if (v == mMuteModeLayout) {
            if (!Utils.isFastDoubleClick()) {
                if (mMode != MemberView.Mode.MUTE) {
                    setMode(MemberView.Mode.MUTE);
                } else {
                    setMode(MemberView.Mode.NORMAL);
                }
            }
        }
    }

    @Override
    public void onOrientationChange(int orientation) {
    }

    /**
     * Flips speaker routing based on the state read before the change, then marks the icon and the
     * label with the new state.
     */
    private void doSpeaker() {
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
     * Opens the overlay list of audio routes. onItemClick, a touch on the overlay, back, or
     * updateSpeakerView without Bluetooth hides it again.
     */
    protected void showCheckSoundChannel() {
        if (mSoundChannelLayout.getVisibility() != View.VISIBLE) {
            mSoundChannelLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void hideCheckSoundChannel() {
        if (mSoundChannelLayout.getVisibility() == View.VISIBLE) {
            mSoundChannelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles hold for the whole conference. While any line is calling it shows a tip and stops. A
     * repeat within 500 ms, or a set hold lock in ConferenceManager, gives the too-quick toast. If
     * isCanHoldorUnhold is false it returns quietly without taking the lock. The lock is released
     * here only when no event was sent; otherwise it stays set.
     */
    private void doHoldOrNot() {

        if (ConferenceManager.instance().isHaveCallingLine()) {
            showToast(R.string.conference_hold_tip);
            return;
        }
        if (!Utils.isFastDoubleClick("hold", 500L)
                && !ConferenceManager.instance().isHoldLock()) {

            boolean isCanHoldUnHold = ConferenceManager.instance().isCanHoldorUnhold();
            if (!isCanHoldUnHold) {
                return;
            }
            ConferenceManager.instance().lockHold();
            boolean isUnlock = true;
            boolean hasUnHolded = false;
            int lineId = -1;
            // A selected hold button means the conference is held. Connected lines outside the
            // conference are held first, then every member line in state 5 gets event 52, and
            // unHoldConfrence is called only for the first such line.
            if (mHoldView.isSelected()) {
            	doHoldOtherNormalLine();
                /* isHolding. to unhold */
            	for (LineObj line : ConferenceManager.instance().getMemberLines()) {
            		if (line.getState() == 5
            				&& line.isInConference()) {
            			if (!hasUnHolded) {
            				hasUnHolded = true;
            				ConferenceManager.instance().unHoldConfrence();
            				isUnlock = false;
            			}
            			lineId = line.getLineId();
            			PhoneEventHandler.handleEvent(
            					52, lineId);
            		}
            	}
            } else {
                /* is connected. to hold */
            	for (LineObj line : ConferenceManager.instance().getMemberLines()) {
            		// Only the first member line in state 4 gets event 43, and holdConfrence is
            		// called once before the loop stops.
            		if (line.getState() == 4
            				&& line.isInConference()) {
            			ConferenceManager.instance().holdConfrence();
            			isUnlock = false;
            			lineId = line.getLineId();
            			PhoneEventHandler.handleEvent(
            					43, lineId);
            			break;
            		}
            	}
            }
            if (isUnlock) {
                ConferenceManager.instance().unLockHold();
            }
        } else {
            showToast(R.string.operate_too_quick_toast);
            return;
        }
    }

    /*
     * Holds the connected lines that are not in the conference.
     */
    private void doHoldOtherNormalLine() {
    	LineObj line;
    	int lineId = -1;
    	// Every line outside the conference in state 4 gets event 43. This has no lock or debounce
    	// of its own; doHoldOrNot calls it while holding the hold lock.
    	for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
    		line = LineStatusBase.instance().getLineObj(i);
    		if (line.getState() == 4
    				&& !line.isInConference()) {
    			lineId = line.getLineId();
    			PhoneEventHandler.handleEvent(
    					43, lineId);
    		}
    	}
    }   
    
    private void doVideoOn() {
    }

    /**
     * True once endConf has run; nothing in this class sets it back to false.
     */
    public boolean isOnClickEnd() {
        return mIsClose;
    }

    /**
     * mIsClose is set first, so isOnClickEnd is true on both paths. With no line left, only
     * message 200201 is sent to mHandler to close the view. Otherwise event 5 is sent to the call
     * layer.
     */
    private void endConf() {
        Log.i(TAG, "click end conf");
        mIsClose = true;

        if (ConferenceManager.instance().isNoLine()) {
            if (mHandler == null) {
                Log.i("handler null");
            } else {
                Log.i(TAG, "send message FINISH_CONFRENCE_VIEW");
                mHandler.sendEmptyMessage(200201);
            }

        } else {

            PhoneEventHandler.handleEvent(5);
        }

    }

    @Override
    protected void setCodecIconSelected(boolean selected) {
    }

    @Override
    protected void setCodec(PopupWindow popupWindow) {
    }

    /**
     * Switches the speaker button between a Bluetooth channel icon with the channel label and a
     * handsfree icon with the speaker label. Labels change at once, while the tinted icon is built
     * on a worker thread and posted via mHandler. With Bluetooth the route list is refreshed;
     * without it the list is hidden and the selection mirrors the current speaker state.
     */
    @Override
    public void updateSpeakerView() {
        Log.i("PhoneAudioManager", "updateSpeakerView");
        boolean isConn = PhoneAudioManager.instance().isBluetoothConnected();
        // final so the worker runnable can capture the chosen resource ids.
        final int originResTemp;
        final int selectedResTemp;
        if (isConn) {
            originResTemp = R.drawable.audio_call_keypad_bluetooth_status_normal;
            selectedResTemp = R.drawable.audio_call_keypad_bluetooth_status_selected;
            mSpeakerText.setText(R.string.channel);

        } else {
            originResTemp = R.drawable.audio_call_handsfree_normal;
            selectedResTemp = R.drawable.audio_call_handsfree_selected;
            mSpeakerText.setText(R.string.speaker);

        }

        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                final Drawable bg = ColorDrawableUtils.getSelectedStateListDrawable(getContext(), originResTemp, selectedResTemp, ColorsController.getDefaultColor(getContext()));
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        SDKVersionWrapper.instance().setBackgroundDrawable(mSpeakerView, bg);
                    }
                });
            }
        });

        if (PhoneAudioManager.instance().isBluetoothConnected()) {
            mSoundChannelAdapter.notifyDataSetChanged();
        } else {
            hideCheckSoundChannel();
            boolean isSpeakerOn = PhoneAudioManager.instance().isSpeakerOn();
            mSpeakerView.setSelected(isSpeakerOn);
            mSpeakerText.setSelected(isSpeakerOn);
        }
    }

    /**
     * Refreshes the route list's display only while Bluetooth is connected; otherwise the speaker
     * selection is left unchanged.
     */
    @Override
    public void syncAudiopathView() {

        if (PhoneAudioManager.instance().isBluetoothConnected()) {
            mSoundChannelAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Rows map to routes by position: 0 Bluetooth, 1 headset, 2 speaker. Any other position only
     * closes the list, so the row order in SoundChannelAdapter must match these cases. The adapter
     * is refreshed afterwards so the rows show the new route.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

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
            default:
                break;
        }
        hideCheckSoundChannel();
        mSoundChannelAdapter.notifyDataSetChanged();

    }

    /**
     * Back first leaves delete or mute mode, then closes the route list. It returns false, letting
     * the caller handle back, only when neither applies.
     */
    @Override
    public boolean onBackPressed() {
        if (mMode != MemberView.Mode.NORMAL) {
            setMode(MemberView.Mode.NORMAL);
        } else if (mSoundChannelLayout.getVisibility() == View.VISIBLE) {
            hideCheckSoundChannel();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores the mode and marks at most one of the delete and mute buttons selected, matching it;
     * NORMAL clears both. The mode is then passed to all six seats.
     */
    private void setMode(MemberView.Mode mode) {
        mMode = mode;
        if (mode == MemberView.Mode.DELETE) {
            mDeleteModeView.setSelected(true);
            mDeleteModeText.setSelected(true);
            mMuteModeView.setSelected(false);
            mMuteModeText.setSelected(false);

        } else if (mode == MemberView.Mode.MUTE) {
            mDeleteModeView.setSelected(false);
            mDeleteModeText.setSelected(false);
            mMuteModeView.setSelected(true);
            mMuteModeText.setSelected(true);

        } else {
            mDeleteModeView.setSelected(false);
            mDeleteModeText.setSelected(false);
            mMuteModeView.setSelected(false);
            mMuteModeText.setSelected(false);

        }
        MemberView[] mvs = mMemberViews;
        for (MemberView mv : mvs) {
            mv.setMode(mode);
        }

    }

    /**
     * A tap on an empty seat opens NewAddMemberActivity with that seat's id, and taps on occupied
     * seats do nothing here. A repeat within 1000 ms is ignored, and so is a tap while the add
     * screen is still locked; mLockAddMember stays set until onResume.
     */
    @Override
    public void OnClickMember(MemberView memberView) {
        if (memberView.getTag() == null) {
            if (Utils.isFastDoubleClick(1000L)) {
                return;
            }
            Log.i("OnClickMember");

            if (mLockAddMember) {
                Log.i(TAG, "lock Click");
                return;
            }
            mLockAddMember = true;
            Intent intent = new Intent(getContext(), NewAddMemberActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("change_temp_activity_show_state", true);

            intent.putExtra(SEAT_ID, memberView.getSeatId());
            intent.putExtra(DIRECT_ADD, true);
            getContext().startActivity(intent);

        }

    }

    /**
     * Does nothing while the hold button is selected. For a member seat with a live line it sends
     * mic_block with 1 when the line becomes muted and 0 when it becomes unmuted, flips the line's
     * mIsMute and redraws the seat. For the "monitor" seat it toggles local conference mute over
     * the member lines, provided some line exists.
     */
    @Override
    public void OnClickMute(MemberView memberView) {

        if (!mHoldView.isSelected()) {
            if (null != memberView) {
                Object tag = memberView.getTag();
                if (null != tag) {
                    if (tag instanceof MemberViewTag) {
                        MemberViewTag memberViewTag = (MemberViewTag) tag;
                        int value = 0;
                        if (!mHoldView.isSelected()) {
                            LineObj lineobj = memberViewTag.lineobj;

                            if (lineobj != null) {
                                value = lineobj.mIsMute ? 0 : 1;
                                PhoneJNI.instance().handleGuiEvent("mic_block",
                                        (lineobj.mLineId), value);
                                lineobj.mIsMute = !lineobj.mIsMute;
                                memberView.setMode(mMode);
                            }

                        }

                    } else if (tag instanceof String) {
                        if ("monitor".equals(tag) && !ConferenceManager.instance().isNoLine()) {
                            boolean isMute = !ConferenceManager.instance().isMute();
                            ConferenceManager.instance().setMute(isMute, ConferenceManager.instance().getMemberLine());
                            memberView.setMode(mMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a seat's member. The entity is removed first, and if that leaves no conference or no
     * member numbers, a selected hold button is reset. With a live line, the line leaves the
     * conference and the map, its seat and end-list entry are cleared, and an endcall event hangs
     * it up. An ended member only frees its seat and end-list entry. Seat 0's String tag and empty
     * seats are ignored.
     */
    @Override
    public void OnClickDelete(MemberView memberView) {
        if (memberView != null) {
            Object tag = memberView.getTag();
            if (null != tag) {
                if (tag instanceof MemberViewTag) {
                    MemberViewTag memberViewTag = (MemberViewTag) tag;
                    LineObj lineobj = memberViewTag.lineobj;

                    ConferenceManager.instance().removeMember(
                            memberViewTag.memberEntity);
                    if ((ConferenceManager.instance()
                            .getCurrentConference() == null || ConferenceManager
                            .instance().getMemberNumbers().size() == 0)
                            && mHoldView.isSelected()) {
                        mHoldView.setSelected(false);
                        mHoldText.setText(R.string.hold);
                        mHoldText.setSelected(false);
                    }
                    if (lineobj != null) {
                        lineobj.setInConference(false);
                        mLineViewMap.remove(lineobj);
                        ConferenceManager.instance().removeMember(lineobj);
                        clearMemberView(memberView);
                        ConferenceManager.instance().rmEndMemberList(lineobj.getConferenceSeatID());
                        PhoneJNI.instance().handleGuiEvent("endcall",
                                lineobj.mLineId);
                    } else {
                        clearMemberView(memberView);
                        ConferenceManager.instance().rmEndMemberList(memberView.getSeatId());
                    }

                }
            }
        }
        
    }

    /**
     * For a member with a live line, it holds connected lines outside the conference and calls
     * cofAddInConferenceOnHoldLine with null, then sends conf_redial with the line's account, line
     * id and number. For an ended member it needs at least one idle line: it frees the seat and
     * the end-list entry, then DialUtils.addConf dials the member again with the same seat id.
     * With no idle line it shows the all-lines-busy toast.
     */
    @Override
    public void OnClickRedial(MemberView memberView) {

        if (memberView != null) {
            Object tag = memberView.getTag();
            if (null != tag) {
                if (tag instanceof MemberViewTag) {
                    MemberViewTag memberViewTag = (MemberViewTag) tag;
                    LineObj lineObj = memberViewTag.lineobj;
                    if (lineObj != null) {
                        /*
                         * hold the connected lines outside the conference
                         * before sending 'conf_redial'
                         */
                        LineStatusBinder.instance().holdNotInConferenceConnectedLine();
                        LineStatusBinder.instance().cofAddInConferenceOnHoldLine(null);
                        PhoneJNI.instance().handleGuiEvent("conf_redial",
                                lineObj.getAccountNumber(), lineObj.mLineId,
                                lineObj.getCallerNumber());

                    } else {
                        if (LineStatusBase.instance().getIdleLineCount() > 0) {
                            List<MemberEntity> toAddlist = new ArrayList<MemberEntity>();
                            Log.i("tag.mNumber--------------------" + memberViewTag.mNumber);
                            toAddlist.add(memberViewTag.memberEntity);

                            ConferenceManager.instance().removeUsedSeat(memberView.getSeatId());
                            ConferenceManager.instance().rmEndMemberList(memberViewTag.seatId);
                            DialUtils.addConf(getContext(), toAddlist, memberView.getSeatId(), false, false, false);

                        } else {
                            showToast(R.string.all_lines_busy);
                        }
                    }

                }
            }
        }
    }

    /**
     * Refreshes a seat only for a non-null, active line that is in the conference, rebuilding its
     * tag through initMemberView.
     */
    @Override
    protected void updateCallerInfo(LineObj lineObj) {
        if (lineObj == null)
            return;
        if (!lineObj.isActive()) {
            return;
        }
        if (lineObj.isInConference()) {
            initMemberView(lineObj);
        }
    }

    @Override
    public void onResume() {
        // Clears the add-member lock set by either add path, so the next add is allowed after this
        // view resumes.
        mLockAddMember = false;
    }

    @Override
    public void onPause() {
        
    }
}
