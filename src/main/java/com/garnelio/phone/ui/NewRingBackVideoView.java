/*
 * Shows the ring-back screen for a video call, with the same speaker, keypad and sound-channel
 * controls as the audio view; here typed keys are only buffered and never displayed. A
 * DecoderController draws the line's remote video in the main texture, and an EncoderController
 * drives the local preview in the small texture. The encoder is built at construction when
 * mVideoHeight is not -1; otherwise it is built on the first 18810 event for this line, and
 * hasInitLocal keeps it to one instance. The camera-switch button is disabled for 3 s after each
 * tap, and orientation changes are passed to both controllers.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynonex.wave.R;
import com.garnelio.common.Utils;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.video.CustomeTextureView;
import com.garnelio.phone.video.DecoderController;
import com.garnelio.phone.video.EncoderController;

public class NewRingBackVideoView extends AbstractRingBackView {

  private TextureView mTextureSmall;
  private CustomeTextureView mTextureMain;
  private ImageView mCameraChange;
  /**
   * Set once the encoder exists, so videoSize never builds a second one.
   */
  private boolean hasInitLocal = false;
  /**
   * Built without a Looper, so it runs on the thread that created the view. Message 1 makes the
   * camera-change button clickable again after onClick disabled it.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        View v = findViewById(R.id.ring_back_video_camera_change);
        v.setClickable(true);
      }

    }

  };

  private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
  /**
   * Keys typed during the call. The buffer is cleared when the keypad closes or the channel list
   * opens, but it is never shown on screen.
   */
  private StringBuffer mDtmfContent = new StringBuffer();
  private DecoderController mDecoderController;
  private EncoderController mEncoderController;


  public NewRingBackVideoView(Context context, LineObj line) {
    super(context);
    mCurrentLine = line;
    mContext = context;
    LayoutInflater inflater = (LayoutInflater)context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.ring_back_video, this, true);
    initView();

    mTextureSmall = (TextureView) findViewById(R.id.ring_back_smaill_surface);
    mTextureMain = (CustomeTextureView) findViewById(R.id.ring_back_main_surface);
    mCameraChange = (ImageView) findViewById(R.id.ring_back_video_camera_change);
    mCameraChange.setOnClickListener(this);
    
    mDecoderController = new DecoderController(mContext, 0);
    // The remote stream of this line is decoded into the main texture.
    mDecoderController.addDecoder(mTextureMain, mCurrentLine);
    
    // When mVideoHeight is -1, the local preview is hidden and the encoder waits for videoSize.
    if (mCurrentLine.mVideoHeight != -1) {
      mEncoderController = new EncoderController(mContext, mTextureSmall, mCurrentLine);
      hasInitLocal = true;
    } else {
      mTextureSmall.setVisibility(View.INVISIBLE);
    }

  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.ring_back_speaker_layout:
        // Taps that Utils.isFastDoubleClick rejects are ignored; with Bluetooth connected, the
        // speaker control toggles the channel list instead of calling doSpeaker.
        if (!Utils.isFastDoubleClick()) {
          if (PhoneAudioManager.instance().isBluetoothConnected()) {
            doCheckSoundChannel();
            return;
          }

          doSpeaker();
        }
        break;
      case R.id.ring_back_keypad_layout:
        // On a GDS line the keypad control sends event 123 with TYPE_OPEN_DOOR and the GDS
        // password instead of opening a keypad.
        if (mIsGDS) {
          PhoneEventHandler.handleEvent(123, mCurrentLine.mLineId,
              TYPE_OPEN_DOOR, mCurrentLine.mGDSPassword);
          return;
        }
        // The numpad is created once, with its flag true for line state 12 or 4, and this view
        // receives its keys.
        if (mNumpad == null) {
          mNumpad = new CallViewNumpad(getContext(), 12 == mCurrentLine.getState()
              || (4 == mCurrentLine.getState()));
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
          lp.gravity = Gravity.CENTER_HORIZONTAL;
          mNumpad.setLayoutParams(lp);
          mKeypad.addView(mNumpad);
          mNumpad.setOnkeyCodeInputListener(this);
        }
        // A second tap closes the keypad and discards the typed keys.
        if (mKeypad.getVisibility() == View.VISIBLE) {
          mKeypad.setVisibility(View.GONE);
          mDtmfContent.setLength(0);
          mKeypadView.setSelected(false);
          mKeypadText.setSelected(false);
          return;
        }
        mMiddleLayout.setVisibility(View.VISIBLE);
        mSoundChannelList.setVisibility(View.GONE);
        mKeypad.setVisibility(View.VISIBLE);
        // With Bluetooth connected, the selected speaker control marks the channel list, which was
        // just hidden, so it is deselected.
        if (PhoneAudioManager.instance().isBluetoothConnected()) {
          mSpeakerView.setSelected(false);
          mSpeakerText.setSelected(false);
        }
        mKeypadView.setSelected(true);
        mKeypadText.setSelected(true);
        mMoreView.setSelected(false);
        mMoreText.setSelected(false);
        break;
      case R.id.ring_back_video_camera_change:
        // The button is disabled and any pending re-enable is dropped before switching, so one
        // message 1 fires 3000 ms later and makes it clickable again.
        v.setClickable(false);
        mHandler.removeMessages(1);
        if (mEncoderController != null) {
          mEncoderController.changeCamear();
        }
        mHandler.sendEmptyMessageDelayed(1, 3000);
        break;
        
    }
  }
  
  /**
   * Toggles the Bluetooth channel list. Showing it hides the keypad and middle layout, clears
   * typed keys, and deselects the keypad control (except on GDS lines) and the more control.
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
    if(!mIsGDS){
      mKeypadView.setSelected(false);
      mKeypadText.setSelected(false);
    }
    mMoreView.setSelected(false);
    mMoreText.setSelected(false);
    
  }

  /**
   * Builds the deferred encoder and shows the preview only for this view's line and only once.
   */
  protected void videoSize(int lineId) {
    if (lineId == mCurrentLine.mLineId && !hasInitLocal) {
      mEncoderController = new EncoderController(mContext, mTextureSmall, mCurrentLine);
      hasInitLocal = true;
      mTextureSmall.setVisibility(View.VISIBLE);
    }
  };

  @Override
  public void handleMessage(int eventId, int msgId, LineObj line) {
    // The base handler runs first for every event; this view acts only on 18810.
    super.handleMessage(eventId, msgId, line);
    switch (eventId) {
      // video size change
      case 18810:
        videoSize(line.mLineId);
        break;

    }
  }

  @Override
  public void onOrientationChange(int orientation) {
    // A repeat of the same orientation is ignored. The encoder may still be null before its first
    // video-size event.
    if (orientation != mOrientation) {
      mOrientation = orientation;
      mDecoderController.setScreenOrientation(orientation);
      if (mEncoderController != null) {
        mEncoderController.setScreenOrientation(orientation);
      }

    }

  }

  @Override
  public boolean onKeyCodeInput(boolean longClick, CharSequence keyCode, CharSequence keyToNumber) {
    // A long click replaces the last character, when there is one.
    if (longClick && mDtmfContent.length() > 0) {
      mDtmfContent.deleteCharAt(mDtmfContent.length() - 1);
    }
    mDtmfContent.append(keyCode);
    // The buffer never holds 15 keys after a call: reaching 15 drops the oldest, leaving 14.
    if (mDtmfContent.length() == 15) {
      mDtmfContent.deleteCharAt(0);
    }
    return true;
  }

  /**
   * This view shows no caller details, so updates are ignored.
   */
  @Override
  protected void updateCallerInfo(LineObj line) {

  }

}
