/*
 * Stores, updates, deletes and lists call-recording rows through the SQLiteDatabase passed to the
 * constructor, using RecorderEntity for the table name and for converting to and from rows;
 * deleting a single record also removes its audio files.
 */
package com.garnelio.recorder.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordDao {

	private SQLiteDatabase mDb;

	public RecordDao(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * The id from insert is written back into the entity, so later update and delete calls, which
	 * match on _ID, reach this row.
	 */
	public long insertRecorder(RecorderEntity model) {
		long id = mDb.insert(RecorderEntity.DB_TABLE_CALL, null,
				model.toContentValues());
		model.setId(id);
		return id;
	}

	/**
	 * The row is removed first, then each stored path that exists is deleted; the results of the
	 * file deletes are not checked.
	 */
	public void deleteRecorder(Context context, RecorderEntity model) {
		mDb.delete(RecorderEntity.DB_TABLE_CALL, RecorderEntity._ID + " =? ",
				new String[] { String.valueOf(model.getId()) });
		ArrayList<String> files = model.getPaths();
		for (String fileName : files) {
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * ids is inserted into the IN clause as given, so it must already be a comma-separated id list
	 * such as "3,7,9"; the lock is the class object, shared by every RecordDao instance.
	 */
	public void deleteRecorders(String ids) {
		synchronized (this.getClass()) {
			mDb.delete(RecorderEntity.DB_TABLE_CALL, RecorderEntity._ID
					+ " IN (" + ids + ")", null);
		}
	}

	public void updateRecorder(RecorderEntity model) {
		mDb.update(RecorderEntity.DB_TABLE_CALL, model.toContentValues(),
				RecorderEntity._ID + " =? ",
				new String[] { String.valueOf(model.getId()) });
	}

	/**
	 * Every row is read with no ordering; an empty table gives an empty list.
	 */
	public List<RecorderEntity> queryRecorder() {
		List<RecorderEntity> models = new ArrayList<RecorderEntity>();
		Cursor cursor = mDb.query(RecorderEntity.DB_TABLE_CALL, null, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			RecorderEntity model = new RecorderEntity();
			model.loadCursor(cursor);
			models.add(model);
		}
		cursor.close();
		return models;
	}
}
