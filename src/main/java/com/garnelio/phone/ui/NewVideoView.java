/*
 * Adds remote and local video to BaseVideoView. The line's remote stream is decoded into the main
 * texture, and an encoder drives the small preview, built at construction or on the first
 * videoSize call for this line. The camera-change button stays disabled for 3 s after each tap,
 * and orientation changes go to the base and then to both controllers.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.video.CustomeTextureView;
import com.garnelio.phone.video.DecoderController;
import com.garnelio.phone.video.EncoderController;

public class NewVideoView extends BaseVideoView {
  private CustomeTextureView mTextureMain;
  private TextureView mTextureSmall;

  private DecoderController mDecoderController;
  private EncoderController mEncoderController;
  private boolean hasInitLocal = false;

  public NewVideoView(Context context, LineObj line) {

    super(context, line);
    mTextureMain = (CustomeTextureView) findViewById(R.id.main_surface);
    mTextureSmall = (TextureView) findViewById(R.id.smaill_surface);
    mDecoderController = new DecoderController(mContext, 0);
    mDecoderController.addDecoder(mTextureMain, line);
    // When mVideoHeight is -1, the preview is hidden and the encoder is built later by videoSize.
    if (mCurrentLine.mVideoHeight != -1) {
      mEncoderController = new EncoderController(mContext, mTextureSmall, mCurrentLine);
      hasInitLocal = true;
    } else {
      mTextureSmall.setVisibility(View.INVISIBLE);
    }

  }

  @Override
  protected void videoSize(int lineId) {
    // The preview is built only for this line and only once, guarded by hasInitLocal.
    if (lineId == mCurrentLine.mLineId && !hasInitLocal) {
      mEncoderController = new EncoderController(mContext, mTextureSmall, mCurrentLine);
      hasInitLocal = true;
      mTextureSmall.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.video_camera_change:
        // Removing pending messages first means only one re-enable, 3000 ms after the latest tap,
        // is ever queued.
        v.setClickable(false);
        mHandler.removeMessages(1);
        if (mEncoderController != null) {
          mEncoderController.changeCamear();
        }

        mHandler.sendEmptyMessageDelayed(1, 3 * 1000);
        break;
    }

  }

  /**
   * Bound to the creating thread's looper; message 1 makes the camera-change button clickable
   * again.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        View v = findViewById(R.id.video_camera_change);
        v.setClickable(true);
      }

    }

  };

  /**
   * 保存当前的
   */
  private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

  @Override
  public void onOrientationChange(int orientation) {
    // The base class and both controllers are told only of an actual change of orientation.
    if (orientation != mOrientation) {
      mOrientation = orientation;
      super.onOrientationChange(orientation);

      mDecoderController.setScreenOrientation(orientation);
      if (mEncoderController != null) {
        mEncoderController.setScreenOrientation(orientation);
      }

    }

  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

}
