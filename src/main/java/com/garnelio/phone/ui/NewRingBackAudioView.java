/*
 * Shows the ring-back screen for an audio call on one line: it inflates the layout, finds the
 * photo, name and number views, then calls initView. A tap on the speaker control toggles the
 * speaker, or toggles a sound-channel list when Bluetooth is connected. A tap on the keypad
 * control sends an open-door event on GDS lines; otherwise it builds a numpad once and toggles it.
 * Typed keys collect in mDtmfContent and replace the caller name in the name view until the keypad
 * closes or the channel list opens, which clears the buffer and restores the name.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.Log;
import com.garnelio.common.Utils;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;

public class NewRingBackAudioView extends AbstractRingBackView {
  private static final String TAG = "NewRingBackAudioView";
  private TextView mNumberTextView;

  private TextView mNameTextView;
  /**
   * Keys typed during this call. The buffer is emptied whenever the keypad closes or the
   * sound-channel list opens.
   */
  private StringBuffer mDtmfContent = new StringBuffer();

  private ImageView mPhotoImageView;



  public NewRingBackAudioView(Context context, LineObj mLine) {
    super(context);
    mCurrentLine = mLine;
    mContext = context;
    LayoutInflater inflater = (LayoutInflater)context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout is attached directly to this view, so the findViewById calls below find its
    // children.
    inflater.inflate(R.layout.ring_back_audio, this, true);

    mPhotoImageView = (ImageView) findViewById(R.id.ringback_audio_photo);
    mNameTextView = (TextView) findViewById(R.id.ringback_audio_name);
    mNumberTextView = (TextView) findViewById(R.id.ringback_audio_number);

    initView();

  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.ring_back_speaker_layout:
        // Taps that Utils.isFastDoubleClick rejects are ignored.
        if (!Utils.isFastDoubleClick()) {
          // With Bluetooth connected, the speaker control opens the channel picker instead, and
          // the return keeps doSpeaker from also running.
          if (PhoneAudioManager.instance().isBluetoothConnected()) {
            doCheckSoundChannel();
            return;
          }
          doSpeaker();
        }
        break;
      case R.id.ring_back_keypad_layout:
        // On a GDS line no keypad is shown: the control sends event 123 with TYPE_OPEN_DOOR and
        // the line's GDS password.
        if (mIsGDS) {
          PhoneEventHandler.handleEvent(123, mCurrentLine.mLineId,
              TYPE_OPEN_DOOR, mCurrentLine.mGDSPassword);
          return;
        }
        // The numpad is built on first use and then reused; its flag is true when the line state
        // is 12 or 4.
        if (mNumpad == null) {
          mNumpad = new CallViewNumpad(getContext(), 12 == mCurrentLine.getState()
              || (4 == mCurrentLine.getState()));
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
          lp.gravity = Gravity.CENTER_HORIZONTAL;
          mNumpad.setLayoutParams(lp);
          mKeypad.addView(mNumpad);
          // Registers this view so that typed keys reach onKeyCodeInput.
          mNumpad.setOnkeyCodeInputListener(this);
        }
        // A second tap closes the keypad, clears the typed keys and puts back the end-ellipsized
        // caller name.
        if (mKeypad.getVisibility() == View.VISIBLE) {
          mKeypad.setVisibility(View.GONE);
          mDtmfContent.setLength(0);
          mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
          mNameTextView.setText(mCurrentLine.getCallerName());
          mKeypadView.setSelected(false);
          mKeypadText.setSelected(false);
          return;
        }
        mMiddleLayout.setVisibility(View.VISIBLE);
        mSoundChannelList.setVisibility(View.GONE);
        mKeypad.setVisibility(View.VISIBLE);
        // With Bluetooth connected, a selected speaker control marks the open channel list, which
        // was just hidden, so it is deselected.
        if (PhoneAudioManager.instance().isBluetoothConnected()) {
          mSpeakerView.setSelected(false);
          mSpeakerText.setSelected(false);
        }
        mKeypadView.setSelected(true);
        mKeypadText.setSelected(true);
        mMoreView.setSelected(false);
        mMoreText.setSelected(false);
        break;
      default:
        break;
    }
  }

  /**
   * Toggles the Bluetooth sound-channel list. Showing it hides the keypad and middle layout,
   * clears the typed keys, restores the caller name, and deselects the more control. The keypad
   * control is deselected only on non-GDS lines, since on GDS lines it is the open-door button.
   */
  private void doCheckSoundChannel() {
    if (mSoundChannelList.getVisibility() == View.VISIBLE) {
      mSoundChannelList.setVisibility(View.GONE);
      mSpeakerView.setSelected(false);
      mSpeakerText.setSelected(false);
      return;
    }
    
    mSoundChannelList.setVisibility(View.VISIBLE);
    mSpeakerView.setSelected(true);
    mSpeakerText.setSelected(true);
    mKeypad.setVisibility(View.GONE);
    mMiddleLayout.setVisibility(View.GONE);
    mDtmfContent.setLength(0);
    mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
    mNameTextView.setText(mCurrentLine.getCallerName());
    if(!mIsGDS){
      mKeypadView.setSelected(false);
      mKeypadText.setSelected(false);
    }
    mMoreView.setSelected(false);
    mMoreText.setSelected(false);
    
  }

  @Override
  public void onOrientationChange(int orientation) {
    // nothing to do here, it's audio call
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Caller info is refreshed each time the view is attached to a window.
    updateCallerInfo(mCurrentLine);
  }

  
  @Override
  public boolean onKeyCodeInput(boolean longClick, CharSequence keyCode, CharSequence keyToNumber) {
    // A long click replaces the last typed character with keyCode, when there is one.
    if (longClick && mDtmfContent.length() > 0) {
      mDtmfContent.deleteCharAt(mDtmfContent.length() - 1);
    }
    mDtmfContent.append(keyCode);
    // START ellipsizing keeps the most recent keys visible when the buffer is wider than the view.
    mNameTextView.setEllipsize(TextUtils.TruncateAt.START);
    mNameTextView.setText(mDtmfContent);
    // The buffer is trimmed after it is displayed. With 14 keys stored, a new key makes 15 on
    // screen, and then the oldest key is dropped, leaving 14.
    if (mDtmfContent.length() == 15) {
      mDtmfContent.deleteCharAt(0);
    }
    return true;
  }

  /**
   * Ignores updates for any other line and does nothing while the line is inactive. Caller number
   * "-1" shows the unknown caller and unknown number strings; any other number shows the line's
   * number and name. The photo is used only when it is non-null with a non-zero byte count;
   * otherwise the calling_user drawable is used.
   */
  @Override
  protected void updateCallerInfo(LineObj line) {

    Log.i(TAG, "updateCallerInfo name:" + mCurrentLine.getCallerName() + "  number:"
        + mCurrentLine.getCallerNumber() + "  state:" + mCurrentLine.getState());
    if (line != mCurrentLine) {
      return;
    }
    if (mCurrentLine.isActive()) {
      String callerNumber = mCurrentLine.getCallerNumber();
      if ("-1".equals(callerNumber)) {
        mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
        mNameTextView.setText(R.string.unknown_caller);
        mNumberTextView.setText(R.string.unknown_number);
      } else {
        mNumberTextView.setText(callerNumber);
        mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
        mNameTextView.setText(mCurrentLine.getCallerName());
      }

      Bitmap photo = mCurrentLine.getCallerPhoto();
      if (photo != null && photo.getByteCount() != 0) {
        mPhotoImageView.setImageBitmap(photo);
      } else {

        Log.i("photo == null");
        mPhotoImageView.setImageResource(R.drawable.calling_user);
      }
    }
  }

}
