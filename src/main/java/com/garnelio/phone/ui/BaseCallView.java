/*
 * Base layout for call screens. While the view is attached, a broadcast receiver refreshes the
 * speaker button on the Bluetooth refresh action and, on the caller-info action, looks up the line
 * from the intent's id and passes it to updateCallerInfo. The class owns one lazily built codec
 * popup: subclasses show it and register mICodecStatusChangeListener, which re-fills it through
 * setCodec on each change, and dismissing it clears the icon selection and unregisters that
 * listener. Detaching unregisters the receiver and dismisses a showing popup.
 */
package com.garnelio.phone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garnelio.common.Log;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.manager.CodecManager;

public abstract class BaseCallView extends LinearLayout {

	private PopupWindow mPopupCodecWindow;
	private static final String ACTION_BLUETOOTH_VIEW_FRESH = "com.garnelio.phone.ui.action_bluetooth_view_fresh";

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("BaseCallView", " action :" + action);
			if (ACTION_BLUETOOTH_VIEW_FRESH.equals(action)) {
				updateSpeakerView();
			} else if ("com.garnelio.refresh_callview_info".equals(action)) {
				// A missing extra yields -1, and the looked-up line is passed to updateCallerInfo
				// without a check.
				int lineId = intent.getIntExtra("lineId", -1);
				LineObj line = LineStatusBase.instance().getLineObj(lineId);
				updateCallerInfo(line);
			}
		}
	};
	
	protected CodecManager.ICodecStatusChangeListener mICodecStatusChangeListener = new CodecManager.ICodecStatusChangeListener() {
		@Override
		public void onCodecStatusChanged(CodecManager.CodecInfo audioCodecs) {
			// The window may be null or hidden here; the ringback implementation of setCodec
			// returns early in both cases.
			setCodec(mPopupCodecWindow);			
		}
	};

	public BaseCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseCallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseCallView(Context context) {
		super(context);
	}

	public String getCodec(LineObj currentLine) {
        return currentLine.getCodec();
	}

	public String getUploadBandWidth(LineObj currentLine) {
		String bandWidth = null;
		int[] bandwidthInfo = PhoneJNI.instance().getBandwidth(currentLine.getLineId());
		// Returns null unless the native call yields exactly two values, which form the CodecInfo;
		// upload and download each make their own native call, so their values can come from
		// separate reads.
		if (bandwidthInfo.length == 2) {
			CodecManager.CodecInfo codecInfo = new CodecManager.CodecInfo(bandwidthInfo[0], bandwidthInfo[1]);
			bandWidth = codecInfo.getUploadBandwidth();
		}
		return bandWidth;
	}

	public String getDownloadBandWidth(LineObj currentLine) {
		String bandWidth = null;
		int[] bandwidthInfo = PhoneJNI.instance().getBandwidth(currentLine.getLineId());
		if (bandwidthInfo.length == 2) {
			CodecManager.CodecInfo codecInfo = new CodecManager.CodecInfo(bandwidthInfo[0], bandwidthInfo[1]);
			bandWidth = codecInfo.getDownloadBandwidth();
		}
		return bandWidth;
	}

    @Override
    protected void onDetachedFromWindow() {
		// unregisterReceiver throws when the receiver is not registered, so the exception is
		// caught and printed instead of breaking the detach.
		try {
			getContext().unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mPopupCodecWindow != null && mPopupCodecWindow.isShowing()) {
			// Dismissing also fires the dismiss listener, so the codec listener is unregistered
			// when the view leaves the window.
			mPopupCodecWindow.dismiss();
		}

		super.onDetachedFromWindow();
	}

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(ACTION_BLUETOOTH_VIEW_FRESH);
        filter.addAction("com.garnelio.refresh_callview_info");
    	getContext().registerReceiver(mBroadcastReceiver, filter);
    }

    public abstract void updateSpeakerView();


	/**
	 * Every attached call view registered for the action refreshes its speaker button, then the
	 * audio manager is asked to send the audio channel.
	 */
	public static void freshBluetoothView(Context context) {
		context.sendBroadcast(new Intent(ACTION_BLUETOOTH_VIEW_FRESH));
		PhoneAudioManager.instance().sendAudioChannel();
	}

	protected PopupWindow getCodecInfoWindow(int layoutId) {
		// Built once and reused, so layoutId only matters on the first call; later calls get the
		// first layout whatever id they pass.
		if (mPopupCodecWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(layoutId, null);
			PopupWindow popupWindow = new PopupWindow(layout,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			// 设置点击窗口外边窗口消失
			// Control the background
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(153, 0, 0, 0)));// #99000000
			mPopupCodecWindow = popupWindow;
			mPopupCodecWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setCodecIconSelected(false);
					CodecManager.instance().unRegisterCodecStatusChangeListener(mICodecStatusChangeListener);
				}
			});
		}

		return mPopupCodecWindow;
	}

    public abstract void syncAudiopathView();

	protected abstract void setCodecIconSelected(boolean isActivated);

	protected abstract void setCodec(PopupWindow window);

	protected abstract void updateCallerInfo(LineObj line);

}
