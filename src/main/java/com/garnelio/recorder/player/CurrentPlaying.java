/*
 * Holds the playback state that MyMediaPlayer and its caller share: the record, its view, a list
 * position (-1 when unset) and the path of the part file currently loaded, which the player
 * updates each time it switches part.
 */
package com.garnelio.recorder.player;

import android.view.View;

import com.garnelio.recorder.db.RecorderEntity;

public class CurrentPlaying {

	private View mView;
	private RecorderEntity mRecord;
	private int mCurrentPosition = -1;
	private String mCurrentPath;

	public View getView() {
		return mView;
	}

	public void setView(View view) {
		this.mView = view;
	}

	public RecorderEntity getRecord() {
		return mRecord;
	}

	public void setRecord(RecorderEntity record) {
		this.mRecord = record;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.mCurrentPosition = currentPosition;
	}

	public String getCurrentPath() {
		return mCurrentPath;
	}

	public void setCurrentPath(String currentPath) {
		this.mCurrentPath = currentPath;
	}
}
