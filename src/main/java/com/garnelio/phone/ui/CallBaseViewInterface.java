/*
 * Contract each call screen implements so callers can tell its kind by ViewType, forward line
 * events, and pass back presses, orientation and lifecycle changes.
 */
package com.garnelio.phone.ui;

import com.garnelio.phone.base.LineObj;

public interface CallBaseViewInterface {

	public enum ViewType {
		CALLING_VIEW, RINGING_VIEW, TALKING_VIEW, CONFERENCE_VIEW, VIDEO_VIEW, RINGBACK_VIEW
	};

	public ViewType getViewType();

	public void handleMessage(int reason, int type, LineObj lineInfo);

	public boolean onBackPressed();
	
	public void onOrientationChange(int orientation);

	public void onResume();
	
	public void onPause();
}
