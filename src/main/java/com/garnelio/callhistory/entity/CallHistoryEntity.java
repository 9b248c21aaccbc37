/*
 * Holds one call-log record and converts it between database cursors, ContentValues for writes,
 * and a Map for display. loadCursor reads the app's own call-history columns, while
 * loadOriginalCursor reads the platform CallLog.Calls columns and sets the original flag.
 * toContentValues writes back only the fields that are non-null or non-negative, and toMap builds
 * display keys plus an icon resource chosen from the call type. Both loaders overwrite fields on
 * this same instance and return it, so one object can be reused across cursor rows.
 */
package com.garnelio.callhistory.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynonex.wave.R;
import com.garnelio.common.BaseEntity;
import com.garnelio.common.CursorUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * CallHistory Info
 */
public class CallHistoryEntity extends BaseEntity<CallHistoryEntity> {
	private static final long serialVersionUID = 1L;
	
	private long mId;
	private String mDisplayName;
	private String mNumber;
	private int mNumberType;
	private String mMatch_number;
	private long mDuration;
	private long mDate;
	private int mCall_type;
	private int mMedia_type;
	private String mRecording_file;
	private boolean mIsRead;
	private int mAccount_index;
	private String mAccount_name;
	private String mAccount_domain;
	/**
	 * Set true only by loadOriginalCursor or setFromOriginal and cleared by loadCursor; neither
	 * toContentValues nor toMap writes it out.
	 */
	private boolean mIsFromOriginal = false;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String mDisplayName) {
		this.mDisplayName = mDisplayName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	public int getNumberType() {
		return mNumberType;
	}

	public void setNumberType(int mNumberType) {
		this.mNumberType = mNumberType;
	}

	public String getMatch_number() {
		return mMatch_number;
	}

	public void setMatch_number(String match_number) {
		this.mMatch_number = match_number;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long mDuration) {
		this.mDuration = mDuration;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long mDate) {
		this.mDate = mDate;
	}

	public int getCall_type() {
		return mCall_type;
	}

	public void setCalll_type(int call_type) {
		this.mCall_type = call_type;
	}

	public int getMedia_type() {
		return mMedia_type;
	}

	public void setMedia_type(int media_type) {
		this.mMedia_type = media_type;
	}

	public boolean isVideo() {
		// Media type 1 counts as video; any other value, including the default 0, is treated as
		// non-video.
		return mMedia_type == 1;
	}

	public String getRecording_file() {
		return mRecording_file;
	}

	public void setRecording_file(String mRecording_file) {
		this.mRecording_file = mRecording_file;
	}

	public boolean isRead() {
		return mIsRead;
	}

	public void setRead(boolean mIsRead) {
		this.mIsRead = mIsRead;
	}

	public int getAccount_index() {
		return mAccount_index;
	}

	public void setAccount_index(int mAccount_index) {
		this.mAccount_index = mAccount_index;
	}

	public String getAccount_name() {
		return mAccount_name;
	}

	public void setAccount_name(String mAccount_name) {
		this.mAccount_name = mAccount_name;
	}

	public String getAccount_domain() {
		return mAccount_domain;
	}

	public void setAccount_domain(String mAccount_domain) {
		this.mAccount_domain = mAccount_domain;
	}

	public boolean isFromOriginal() {
		return mIsFromOriginal;
	}

	public void setFromOriginal(boolean mIsFromLocal) {
		this.mIsFromOriginal = mIsFromLocal;
	}

	@Override
	public CallHistoryEntity loadCursor(Cursor cursor) {
		// Cleared first so that an instance reused after loadOriginalCursor is no longer flagged
		// as coming from the platform call log.
		mIsFromOriginal = false;
		this.mId = CursorUtil.parseLong(cursor, "_id");
		this.mDisplayName = CursorUtil.parseStr(cursor, "displayname");
		this.mNumber = CursorUtil.parseStr(cursor, "number");
		this.mNumberType = CursorUtil.parseInt(cursor, "number_type");
		this.mMatch_number = CursorUtil.parseStr(cursor, "matched_number");
		this.mDuration = CursorUtil.parseLong(cursor, "duration");
		this.mDate = CursorUtil.parseLong(cursor, "date");
		this.mRecording_file = CursorUtil.parseStr(cursor, "recording_file");
		this.mCall_type = CursorUtil.parseInt(cursor, "call_type");
		this.mMedia_type = CursorUtil.parseInt(cursor, "media_type");
		this.mIsRead = CursorUtil.parseBoolean(cursor, "is_read");
		this.mAccount_index = CursorUtil.parseInt(cursor, "account");
		this.mAccount_name = CursorUtil.parseStr(cursor, "account_name");
		this.mAccount_domain = CursorUtil.parseStr(cursor, "account_domain");
		return this;
	}
	
	public CallHistoryEntity loadOriginalCursor(Cursor cursor) {
		// Only columns from the platform call log are read here, so matched number, recording
		// file, media type and the account fields keep whatever values this instance already held;
		// on a fresh instance they stay null or 0.
		mIsFromOriginal = true;
		this.mId = CursorUtil.parseLong(cursor, android.provider.CallLog.Calls._ID);
		this.mDisplayName = CursorUtil.parseStr(cursor, android.provider.CallLog.Calls.CACHED_NAME);
		this.mNumber = CursorUtil.parseStr(cursor, android.provider.CallLog.Calls.NUMBER);
		this.mNumberType = CursorUtil.parseInt(cursor, android.provider.CallLog.Calls.CACHED_NUMBER_TYPE);
		this.mDuration = CursorUtil.parseLong(cursor, android.provider.CallLog.Calls.DURATION);
		this.mDate = CursorUtil.parseLong(cursor, android.provider.CallLog.Calls.DATE);
		this.mCall_type = CursorUtil.parseInt(cursor, android.provider.CallLog.Calls.TYPE);
		this.mIsRead = CursorUtil.parseBoolean(cursor, android.provider.CallLog.Calls.IS_READ);
		return this;
	}

	@Override
	public ContentValues toContentValues() {
		// mId is never written, so the row key comes from the caller's selection or from the
		// database on insert.
		ContentValues cv = new ContentValues();
		if (mDisplayName != null) {
			cv.put("displayname", mDisplayName);
		}
		if (mNumber != null) {
			cv.put("number", mNumber);
		}
		// A negative int or long means "unset" and is skipped, but 0 is still written, so a fresh
		// entity writes number_type, duration, date, call_type, media_type and account as 0.
		if (mNumberType >= 0) {
			cv.put("number_type", mNumberType);
		}
		if (mMatch_number != null) {
			cv.put("matched_number", mMatch_number);
		}
		if (mDuration >= 0) {
			cv.put("duration", mDuration);
		}
		if (mDate >= 0) {
			cv.put("date", mDate);
		}
		if (mRecording_file != null) {
			cv.put("recording_file", mRecording_file);
		}
		if (mCall_type >= 0) {
			cv.put("call_type", mCall_type);
		}
		if (mMedia_type >= 0) {
			cv.put("media_type", mMedia_type);
		}
		// Written every time as 1 or 0, because a boolean has no unset state here.
		cv.put("is_read", mIsRead ? 1 : 0);
		if (mAccount_index >= 0) {
			cv.put("account", mAccount_index);
		}
		
		if (mAccount_name != null) {
			cv.put("account_name", mAccount_name);
		}
		
		if (mAccount_domain != null) {
			cv.put("account_domain", mAccount_domain);
		}
		
		return cv;
	}

	@Override
	public void loadMap(Map<String, Object> map) {
	}

	@Override
	public Map<String, Object> toMap() {
		// Values are put directly as boxed objects rather than through putMap, so a null name or
		// number becomes a null entry instead of being dropped, and numbers are not converted to
		// strings.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("is_from_history", true);
		map.put("is_from_local_history", false);
		map.put("contacts_name", mDisplayName);
		map.put("contacts_number", mNumber);
		map.put("account_index", mAccount_index);
		map.put("date", mDate);
		map.put("media_type", getMedia_type());
		map.put("calltype", mCall_type);
		// 3: missed, 1: incoming, 2: outgoing
		if (mCall_type == 3) {
			map.put("icon", R.drawable.miss_call);
		} else if (mCall_type == 1) {
			map.put("icon", R.drawable.ringing);
		} else if (mCall_type == 2) {
			map.put("icon", R.drawable.calling);			
		} else {
			map.put("icon", R.drawable.calling);
		}
		return map;
	}
}
