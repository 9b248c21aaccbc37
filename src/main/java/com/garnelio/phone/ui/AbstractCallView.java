/*
 * Base view for an in-call screen that shows an operator bar and a call-recording control for the
 * line in mCurrentLine. initView binds the child views, then initRecord sets up the record button
 * and draws the current recording state; mCurrentLine must be set before initRecord,
 * changeOperatorBarVisible or a record tap. The recording start time is stored on the LineObj, so
 * a recreated view resumes the elapsed count. mTimeHandler refreshes the "REC" label every second
 * until recording stops, the line reaches state 5 or the view detaches. Starting and stopping the
 * recording itself is left to RecorderManager.
 */
package com.garnelio.phone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.FrameImageView;
import com.garnelio.phone.base.LineObj;
import com.garnelio.recorder.RecorderManager;
import com.garnelio.settings.uicontroller.ColorsController;

public abstract class AbstractCallView extends BaseCallView implements
        CallBaseViewInterface {
    private LinearLayout mOperaterBar;
    protected LinearLayout mRecordLayout;
    protected ImageView mRecordViewStatic;
    private FrameImageView mRecordViewAnim;

    private TextView mRecordText;
    private ImageView mRecordIconView;

    /**
     * Line whose recording this view shows; it is read without a null check, so it must be
     * assigned before the record methods run.
     */
    public LineObj mCurrentLine;
    /**
     * elapsedRealtime value, in milliseconds, at which the shown recording began.
     */
    private long mStartRecordTime;
    /**
     * Each message redraws the elapsed time and queues the next one 1000 ms later, so a single
     * message keeps a once-per-second loop running until removeMessages(0); for example, 65000 ms
     * after mStartRecordTime, stringForTime receives 65000.
     */
    private Handler mTimeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int time = (int) (SystemClock.elapsedRealtime() - mStartRecordTime);
            mRecordText.setText("REC " + Utils.stringForTime(time));
            mTimeHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    public AbstractCallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AbstractCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractCallView(Context context) {
        super(context);
    }

    /**
     * Must run before isOpBarVisiable, changeOperatorBarVisible and initRecord, which read the
     * fields bound here.
     */
    public void initView() {
        mOperaterBar = (LinearLayout) AbstractCallView.this.findViewById(R.id.operatbar);
        mRecordLayout = (LinearLayout) findViewById(R.id.record_layout);

        mRecordViewStatic = (ImageView) findViewById(R.id.record_view_static);
        mRecordViewAnim = (FrameImageView) findViewById(R.id.record_view_anim);
        // Kept selected so the state list from getRecordAnimBg is drawn in its selected state.
        mRecordViewAnim.setSelected(true);
        mRecordText = (TextView) findViewById(R.id.record_text);
        mRecordIconView = (ImageView) findViewById(R.id.record_icon);
    }

    /**
     * Determine whether operater bar isVisiable
     * 
     * @return true is visiable ,otherwise false
     */
    public boolean isOpBarVisiable() {
        return mOperaterBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Set up the record button backgrounds and click handling, then show the
     * current line's record state.
     */
    public void initRecord() {
        // Layouts without the record control skip the button setup, but the recording state below
        // is still applied.
        if (mRecordLayout != null) {
            Drawable recorderViewBg_static = getRecordStaticBg(getContext());
            Drawable recorderViewBg_anim = getRecordAnimBg(getContext());
            SDKVersionWrapper.instance().setBackgroundDrawable(mRecordViewStatic, recorderViewBg_static);
            SDKVersionWrapper.instance().setBackgroundDrawable(mRecordViewAnim, recorderViewBg_anim);

            mRecordLayout.setOnClickListener(new OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are dropped; without write-external-storage permission a
                    // tap only requests it, and a line in state 5 ignores the tap.
                    if (!Utils.isFastDoubleClick()) {
                        if (!PermissionUtil.hasWriteExternalPermission(getContext())) {
                            ((Activity) getContext()).requestPermissions(PermissionUtil.PERMISSION_WRITE_EXTERNAL, 1000401);
                        } else {
                            if (mCurrentLine.getState() != 5) {
                                onRecordClick();
                            }
                        }
                    }
                }
            });
        }

        // The per-line query makes the view reflect this line's recording state when it is built.
        initRecordView(RecorderManager.getInstance().isRecording(
                mCurrentLine.getLineId()));
    }

    public void changeOperatorBarVisible(boolean visiable) {
        Log.d("hhp", "changeOperatorBarVisible:" + visiable);

        mOperaterBar.setVisibility(visiable ? View.VISIBLE : View.GONE);
        // The small record icon is managed only while this line records: it shows when the bar is
        // hidden and hides when the bar is shown.
        if (!RecorderManager.getInstance().isRecording(
                mCurrentLine.getLineId())) {
            return;
        }
        if (mRecordIconView != null) {
            mRecordIconView.setVisibility(visiable ? View.GONE : View.VISIBLE);
        }
    }

    private void initRecordView(boolean isRecording) {
        if (isRecording) {
            // A zero start time means no recording has been shown yet, so now is stored on the
            // line and the label starts at zero; otherwise the stored time is reused, e.g. stored
            // 10000 and now 40000 gives 30000 ms.
            if (mCurrentLine.getRecordFromTime() == 0) {
                mRecordText.setText("REC 00:00");
                mCurrentLine.setRecordFromTime(SystemClock.elapsedRealtime());
                mStartRecordTime = SystemClock.elapsedRealtime();
            } else {
                mStartRecordTime = mCurrentLine.getRecordFromTime();
                int time = (int) (SystemClock.elapsedRealtime() - mStartRecordTime);
                mRecordText.setText("REC " + Utils.stringForTime(time));
            }
            mRecordViewAnim.setVisibility(View.VISIBLE);
            mRecordViewAnim
                    .setImageResource(R.anim.audio_call_more_record_selected);
            mRecordViewStatic.setVisibility(View.GONE);
            // The icon appears only while the operator bar is hidden, matching
            // changeOperatorBarVisible.
            if (mOperaterBar.getVisibility() != View.VISIBLE) {
                mRecordIconView.setVisibility(View.VISIBLE);
            }
            mTimeHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            // Clearing the stored time makes the next recording count from zero.
            mCurrentLine.setRecordFromTime(0);
            if (mRecordText != null) {
                mRecordText.setText(R.string.record);
                mRecordViewStatic.setVisibility(View.VISIBLE);
                mRecordViewAnim.setVisibility(View.GONE);
                // Stops the per-second label refresh.
                mTimeHandler.removeMessages(0);
            }
            if (mRecordIconView != null) {
                mRecordIconView.setVisibility(View.GONE);
            }
        }
    }

    /** Get record view static background */
    public Drawable getRecordStaticBg(Context ctx) {
        // Builds a pressed-state list from white, the keypad background and the theme's default
        // colour.
        int defaultColor = ColorsController.getDefaultColor(ctx);
        Drawable recorderViewBg_static = ColorDrawableUtils.getPressedStateListDrawable(ctx,
                Color.WHITE, R.drawable.audio_call_keypad_bg,
                defaultColor);
        return recorderViewBg_static;
    }

    /** Get record view anim background */
    public Drawable getRecordAnimBg(Context ctx) {
        int defaultColor = ColorsController.getDefaultColor(ctx);
        Drawable recorderViewBg_anim = ColorDrawableUtils.getSelectedStateListDrawable(ctx,
                Color.WHITE, R.drawable.audio_call_keypad_bg, defaultColor);
        return recorderViewBg_anim;
    }

    private void onRecordClick() {
        doRecord();
    }

    private void doRecord() {
        // The no-argument recording query decides between stop and start; the view is switched to
        // the opposite state first, so the label and animation change before RecorderManager is
        // called.
        boolean isRecording = RecorderManager.getInstance().isRecording();
        initRecordView(!isRecording);
        if (isRecording) {
            RecorderManager.getInstance().stopRecord(getContext(),
                    mCurrentLine.mLineId);
        } else {
            RecorderManager.getInstance().startRecord(getContext(),
                    mCurrentLine.mLineId);
        }
    }

    @Override
    public void handleMessage(int callStatus, int keyCode, LineObj line) {
        switch (callStatus) {
            // State 5 resets the record view to idle and stops the timer; other states change
            // nothing here.
            case 5:
                initRecordView(false);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes pending refresh messages so the handler stops updating this view after it leaves
        // the window.
        mTimeHandler.removeMessages(0);
    }

}
