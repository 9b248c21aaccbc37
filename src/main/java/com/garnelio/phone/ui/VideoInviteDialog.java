/*
 * Asks the user to accept or reject an incoming video invite for one line, over a blurred
 * background view that the caller supplies. Showing the dialog reveals that background and starts
 * a 10-second timer. If the dialog is still showing when the timer fires, it is cancelled, and
 * cancellation sends a rejection through PhoneJNI. The Accept and Reject buttons send event 112
 * with 1 or 0 through PhoneEventHandler and then dismiss. Dismissal hides the background and
 * notifies the caller's listener.
 */
package com.garnelio.phone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.event.PhoneEventHandler;

public class VideoInviteDialog extends AlertDialog implements View.OnClickListener
{

    public static final int MODE_LIST = 1;
    public static final int MODE_NORMAL = 2;
    private View mView;
    private LineObj mCurrentLine;
    private Button mBtnAccept;
    private Button mBtnReject;
    private Context mContext;
    private View mBlurredBg;
    // cancels the dialog when the invite times out
    private Handler mHander = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A timeout that arrives after the dialog has closed does nothing because of this
            // check.
            if (VideoInviteDialog.this.isShowing())
            {
                VideoInviteDialog.this.cancel();
            }
        };
    };

    public VideoInviteDialog(Context arg0, int arg1)
    {
        super(arg0, arg1);
    }

    /**
     * onDismissListener is called on dismissal without a null check, so callers must pass one.
     * blurredBg must also be non-null, because showing and dismissing both change its visibility.
     */
    public VideoInviteDialog(final Context context, View blurredBg, LineObj currLine,
            final DialogInterface.OnDismissListener onDismissListener)
    {
        super(context);
        this.mContext = context;
        this.mBlurredBg = blurredBg;
        this.mCurrentLine = currLine;

        createView();

        // Cancel covers the timeout and the back key, and it reports the rejection with the string
        // event. The button paths use the numeric event and call dismiss, which does not reach
        // this listener.
        setOnCancelListener(new OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                Log.d("sss", "onCancel");
                PhoneJNI.instance().handleGuiEvent("video_invite_res", mCurrentLine.mLineId, 0);
            }
        });
        setOnDismissListener(new OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                Log.d("sss", "onDismiss");
                VideoInviteDialog.this.mBlurredBg.setVisibility(View.GONE);
                onDismissListener.onDismiss(dialog);
            }
        });
        setOnShowListener(new OnShowListener()
        {

            @Override
            public void onShow(DialogInterface dialog)
            {
                // The background drawable comes from a theme attribute, with a separate attribute
                // for conference calls, so it follows the active theme.
                int viewattrId = R.attr.callview_blurred_bg;

                if (mCurrentLine != null && mCurrentLine.isInConference())
                {
                    viewattrId = R.attr.conf_blurred_bg;
                }
                VideoInviteDialog.this.mBlurredBg.setBackgroundResource(ColorDrawableUtils.getThemeAttrResourceId(
                        VideoInviteDialog.this.getContext(), viewattrId));
                VideoInviteDialog.this.mBlurredBg.setVisibility(View.VISIBLE);
            }
        });

        // Touching outside does not close the dialog; the buttons, the back key or the timeout do.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces the line that button presses and cancellation report on; the last line set wins.
     */
    public void setCurrentLine(LineObj currLine)
    {
        this.mCurrentLine = currLine;
    }

    @Override
    public void dismiss()
    {
        mBlurredBg.setVisibility(View.GONE);
        super.dismiss();
    }

    private void createView()
    {
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.video_invite_dialog, null);
        mBtnAccept = (Button) mView.findViewById(R.id.accept);
        mBtnAccept.setOnClickListener(this);
        mBtnReject = (Button) mView.findViewById(R.id.reject);
        mBtnReject.setOnClickListener(this);
    }

    @Override
    public void show()
    {
        // The custom view is set only after super.show() has run, so it replaces the dialog's own
        // content.
        super.show();
        setContentView(mView);
        getWindow().setGravity(Gravity.CENTER);
        // Clearing pending messages first restarts the 10000 ms timeout on each show, instead of
        // leaving an earlier one queued.
        mHander.removeMessages(0);
        mHander.sendEmptyMessageDelayed(0, 10000);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.accept:
            {
                PhoneEventHandler.handleEvent(112, mCurrentLine.mLineId, 1);
                dismiss();
            }
                break;
            case R.id.reject:
            {
                PhoneEventHandler.handleEvent(112, mCurrentLine.mLineId, 0);
                dismiss();
            }
                break;
        }
    }
}
