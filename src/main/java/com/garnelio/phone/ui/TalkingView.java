/*
 * Shows a call that is talking or on hold, on top of the shared CallView layout. handleMessage
 * lets CallView process each line event first. It then updates the SRTP icon, caller info, hold
 * state, DTMF availability and video text, and opens a yes/no prompt when a video invite arrives.
 * The call timer is started on attach and stopped on detach. Codec and bandwidth figures in an
 * open popup are refreshed through setCodec.
 */
package com.garnelio.phone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;

public class TalkingView extends CallView
{
    /**
     * Video flag captured from the line at construction; handleMessage compares it with the line's
     * current flag to decide whether to call resetView.
     */
    private boolean mIsVideo;

    public TalkingView(Context context, LineObj line)
    {
        super(context, line);
        mIsVideo = line.isVideo();
        // The SRTP icon reflects the line's SRTP flag as it is when the view is built; a streaming
        // event with param1 253 refreshes it later.
        if (mCurrentLine.mIsSrtp)
        {
            mSrtpIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            mSrtpIcon.setVisibility(View.GONE);
        }
        mMoreView.setSelected(true);
        mMoreText.setSelected(true);
    }

    @Override
    public void handleMessage(int arg, int param1, LineObj line)
    {
        // CallView handles the event first, so the changes below are applied on top of whatever
        // the base class set.
        super.handleMessage(arg, param1, line);
        
        switch (arg)
        {
            case 4: // streaming
            {
                // The two param1 checks run independently. The video, hold and DTMF updates after
                // them run for every streaming event, whatever param1 is.
                if (param1 == 254) // caller info update
                {
                    updateCallerInfo(mCurrentLine);
                }
                if (param1 == 253) // media update
                {
                    if (mCurrentLine.mIsSrtp)
                    {
                        mSrtpIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mSrtpIcon.setVisibility(View.GONE);
                    }
                }
                
                if(mIsVideo != line.isVideo())
                {
                    resetView();
                }
                setVideoTextOn(line.isVideo());
                
                // A streaming event ends any hold: hold is cleared and DTMF playback is allowed
                // again, the reverse of case 5.
                setIsHold(false);
                setPlayDtmf(true);
            }
                break;
            case 5: // on hold
            {
                if(mIsVideo != line.isVideo())
                {
                    resetView();
                }
                setIsHold(true);
                setPlayDtmf(false);
            }
                break;
            case 18808: // video invite
            {
                showVideInviteDialog();
            }
                break;
            default:
                break;
        }
    }
    
    private void resetView()
    {
    }
    
    /**
     * Builds and shows a new dialog on each call. Yes sends event 112 for the current line with 1.
     * No and cancelling both send it with 0, so closing the prompt by cancel also answers the
     * invite.
     */
    private void showVideInviteDialog()
    {
        new AlertDialog.Builder(getContext()).setTitle(R.string.video_call).setMessage(R.string.video_call)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                PhoneEventHandler.handleEvent(112, mCurrentLine.mLineId, 1);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                PhoneEventHandler.handleEvent(112, mCurrentLine.mLineId, 0);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                PhoneEventHandler.handleEvent(112, mCurrentLine.mLineId, 0);
            }
            
        }).show();
    }

    @Override
    public CallBaseViewInterface.ViewType getViewType()
    {
        return CallBaseViewInterface.ViewType.TALKING_VIEW;
    }

    
    @Override
    public void onOrientationChange(int requestedOrientation)
    {
    
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The timer and any DTMF tone are stopped before the base detach, so neither keeps running
        // after the view leaves the window.
        mChronometer.stop();
        PhoneAudioManager.instance().stopDtmfTone();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mChronometer.setVisibility(View.VISIBLE);
        // The timer base is the line's connecting timestamp, so the shown duration counts from
        // that timestamp rather than from the moment the view is attached.
        mChronometer.setBase(mCurrentLine.getConnectingTimestamp());
        mChronometer.start();
        // If the speaker flag is already on, audio is routed to the speaker again when the view
        // appears.
        if (PhoneAudioManager.instance().isSpeakerOn())
        {
            PhoneAudioManager.instance().routeAudioToSpeakerOn();
        }
    }
    
    @Override
    protected void setCodec(PopupWindow popupWindow)
    {
        // Only a popup that is showing is refreshed. The codec name is always updated. State 4
        // shows the line's upload and download bandwidth, state 5 shows 0 kbps for both, and any
        // other state leaves the band fields as they were.
        if (popupWindow != null && popupWindow.isShowing())
        {
            View v = popupWindow.getContentView();
            TextView codec = (TextView) v.findViewById(R.id.codec);
            TextView outputBand = (TextView) v.findViewById(R.id.output_band);
            TextView inputBand = (TextView) v.findViewById(R.id.input_band);
            codec.setText(getCodec(mCurrentLine));
            if (mCurrentLine.getState() == 4)
            {
                outputBand.setText(getUploadBandWidth(mCurrentLine));
                inputBand.setText(getDownloadBandWidth(mCurrentLine));
            }
            else if (mCurrentLine.getState() == 5)
            {
                outputBand.setText(0 + " kbps");
                inputBand.setText(0 + " kbps");
            }
        }
    }
    
}
