/*
 * Maps one call recording to a row of the record_call table. The constants name the columns and
 * build its CREATE TABLE statement. loadCursor fills the fields from a cursor row, and
 * toContentValues turns them back into values for insert and update. A recording may be spread
 * over several audio files, so the path list is stored as one comma-joined PATH value and split
 * again when read. The lock flag is a boolean in memory and LOCK_LOCKED or LOCK_UNLOCK in the
 * table.
 */
package com.garnelio.recorder.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.garnelio.common.BaseEntity;
import com.garnelio.common.CursorUtil;

import java.util.ArrayList;
import java.util.Map;

public class RecorderEntity extends BaseEntity<RecorderEntity> {

	private static final long serialVersionUID = 1L;

	public static final String DB_TABLE_CALL = "record_call";
	public static final String _ID = "_id";
	public static final String FILENAME = "filename";
	public static final String PATH = "path";
	public static final String DURATION = "duration";
	public static final String TIME = "time";
	public static final String LOCK = "lock";
	public static final String INFO = "info";
	public static final String IS_CONF = "is_conf";
	public static final String ACCOUNT_SIP = "account_sip";
	public static final String CALL_NUMBER = "call_number";
	public static final String CALL_STAMP = "call_stamp";
	public static final String CALL_SORT = "call_sort";

	public static final String EXTRA1 = "extra1";
	public static final String EXTRA2 = "extra2";
	public static final String EXTRA3 = "extra3";
	public static final String EXTRA4 = "extra4";
	public static final String EXTRA5 = "extra5";

	/**
	 * FILENAME, CALL_STAMP and CALL_SORT are NOT NULL with no default, so every insert has to
	 * supply them; _ID is assigned by SQLite.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_CALL
			+ "("
			+ _ID
			+ " integer primary key autoincrement, "
			+ FILENAME
			+ " TEXT not null, "
			+ PATH
			+ " TEXT , "
			+ DURATION
			+ " integer, "
			+ TIME
			+ " TimeStamp NOT NULL DEFAULT CURRENT_TIMESTAMP, "
			+ LOCK
			+ " integer not null DEFAULT(0), "
			+ INFO
			+ " TEXT, "
			+ ACCOUNT_SIP
			+ " TEXT, "
			+ CALL_NUMBER
			+ " TEXT, "
			+ IS_CONF
			+ " integer not null DEFAULT(0), "
			+ CALL_STAMP
			+ " TEXT not null, "
			+ CALL_SORT
			+ " integer not null, "
			+ EXTRA1
			+ " TEXT, "
			+ EXTRA2
			+ " TEXT, "
			+ EXTRA3
			+ " TEXT, "
			+ EXTRA4
			+ " TEXT, "
			+ EXTRA5 + " TEXT" + ");";

	/**
	 * These are the stored LOCK values; on read, any value other than LOCK_UNLOCK counts as
	 * locked.
	 */
	public static int LOCK_UNLOCK = 0;
	public static int LOCK_LOCKED = 1;

	/**
	 * These are the stored IS_CONF values; mIsConf keeps the raw int.
	 */
	public static int IS_CONF_VALUE = 1;
	public static int IS_NOT_CONF = 0;

	/**
	 * Stays -1 until insert or loadCursor sets the database id.
	 */
	private long _id = -1;
	private String filename = "";
	/**
	 * Holds one entry per audio part file, in the order MyMediaPlayer plays them.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	private int duration = 0;
	private String time = "";
	/**
	 * Has no column, so it is neither saved nor loaded.
	 */
	private String scr_time;
	private boolean lock = false;
	private int mIsConf;
	private String mInfo = "";
	private String mAccountSip = "";
	private String mCallNumber = "";
	private String mCallStamp = "";
	private int mCallSort = 0;

	/**
	 * MyMediaPlayer reads extra1 as semicolon-separated durations, one per part file.
	 */
	private String extra1;
	private String extra2;
	private String extra3;
	private String extra4;
	private String extra5;

	/**
	 * Has no column; it only marks selection in memory.
	 */
	private boolean mSelected;

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by a caller change what
	 * toContentValues writes and what deleteRecorder deletes.
	 */
	public ArrayList<String> getPaths() {
		return paths;
	}

	/**
	 * Appends one part path; duplicate paths are kept.
	 */
	public void addPaths(String paths) {
		this.paths.add(paths);
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getScr_time() {
		return scr_time;
	}

	public void setScr_time(String scr_time) {
		this.scr_time = scr_time;
	}

	public boolean getLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public String getExtra3() {
		return extra3;
	}

	public void setExtra3(String extra3) {
		this.extra3 = extra3;
	}

	public String getExtra4() {
		return extra4;
	}

	public void setExtra4(String extra4) {
		this.extra4 = extra4;
	}

	public String getExtra5() {
		return extra5;
	}

	public void setExtra5(String extra5) {
		this.extra5 = extra5;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public boolean isSelected() {
		return mSelected;
	}

	@Override
	public RecorderEntity loadCursor(Cursor c) {
		_id = CursorUtil.parseLong(c, _ID);
		filename = CursorUtil.parseStr(c, FILENAME);
		String path;
		path = CursorUtil.parseStr(c, PATH);
		// A null PATH keeps the current list, which is empty on a new entity.
		if (path != null) {
			paths = toPathArray(path);
		}
		duration = CursorUtil.parseInt(c, DURATION);
		time = CursorUtil.parseStr(c, TIME);
		int lockvalue = CursorUtil.parseInt(c, LOCK);
		if (lockvalue == LOCK_UNLOCK) {
			lock = false;
		} else {
			lock = true;
		}
		extra1 = CursorUtil.parseStr(c, EXTRA1);
		mInfo = CursorUtil.parseStr(c, INFO);
		mAccountSip = CursorUtil.parseStr(c, ACCOUNT_SIP);
		mCallNumber = CursorUtil.parseStr(c, CALL_NUMBER);
		mIsConf = CursorUtil.parseInt(c, IS_CONF);
		mCallStamp = CursorUtil.parseStr(c, CALL_STAMP);
		mCallSort = CursorUtil.parseInt(c, CALL_SORT);
		return this;
	}

	/**
	 * Reverses toPathString: "a.amr,b.amr" gives [a.amr, b.amr]. String.split drops trailing empty
	 * pieces, so "a.amr," gives one element.
	 */
	private ArrayList<String> toPathArray(String paths) {
		String[] strs = paths.split(",");
		ArrayList<String> pathsArray = new ArrayList<String>();
		for (String temp : strs) {
			pathsArray.add(temp);
		}
		return pathsArray;
	}

	public int getmIsConf() {
		return mIsConf;
	}

	public void setmIsConf(int mIsConf) {
		this.mIsConf = mIsConf;
	}

	public String getmInfo() {
		return mInfo;
	}

	public void setmInfo(String mInfo) {
		this.mInfo = mInfo;
	}

	public String getmAccountSip() {
		return mAccountSip;
	}

	public void setmAccountSip(String mAccountSip) {
		this.mAccountSip = mAccountSip;
	}

	public String getmCallNumber() {
		return mCallNumber;
	}

	public void setmCallNumber(String mCallNumber) {
		this.mCallNumber = mCallNumber;
	}

	public String getmCallStamp() {
		return mCallStamp;
	}

	public void setmCallStamp(String mCallStamp) {
		this.mCallStamp = mCallStamp;
	}

	public int getmCallSort() {
		return mCallSort;
	}

	public void setmCallSort(int mCallSort) {
		this.mCallSort = mCallSort;
	}

	@Override
	public void loadMap(Map<String, Object> m) {
	}

	@Override
	public Map<String, Object> toMap() {
		return null;
	}

	/**
	 * _ID is left out, so SQLite assigns it on insert and update never changes it.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(FILENAME, filename);
		cv.put(PATH, toPathString(paths));
		cv.put(DURATION, duration);
		cv.put(TIME, time);
		cv.put(LOCK, lock ? LOCK_LOCKED : LOCK_UNLOCK);
		cv.put(EXTRA1, extra1);
		cv.put(EXTRA2, extra2);
		cv.put(EXTRA3, extra3);
		cv.put(EXTRA4, extra4);
		cv.put(EXTRA5, extra5);
		cv.put(INFO, mInfo);
		cv.put(ACCOUNT_SIP, mAccountSip);
		cv.put(CALL_NUMBER, mCallNumber);
		cv.put(IS_CONF, mIsConf);
		cv.put(CALL_STAMP, mCallStamp);
		cv.put(CALL_SORT, mCallSort);
		return cv;
	}

	/**
	 * Joins the paths with commas: [a, b] becomes "a,b,", then the final comma is removed. A
	 * single path is returned unchanged, and an empty list gives null, so PATH is stored as NULL.
	 * A path that contains a comma would come back as two entries.
	 */
	private String toPathString(ArrayList<String> paths) {
		if (paths.size() > 1) {
			StringBuilder sb = new StringBuilder();
			for (String path : paths) {
				sb = sb.append(path).append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		} else if (paths.size() == 1) {
			return paths.get(0);
		} else {
			return null;
		}

	}
}
