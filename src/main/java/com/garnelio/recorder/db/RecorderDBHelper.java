/*
 * Creates the recorder.db SQLite database with the table RecorderEntity defines, and on any
 * version change rebuilds that table empty.
 */
package com.garnelio.recorder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnelio.common.Log;

public class RecorderDBHelper extends SQLiteOpenHelper {

    final static String DB_NAME = "recorder.db";
    /**
     * Raising this runs onUpgrade on existing installs, which throws away every stored recording
     * entry.
     */
    final static int DB_VERSION = 1;

    public RecorderDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RecorderEntity.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onUpgrade:" + DB_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RecorderEntity.DB_TABLE_CALL);
        db.execSQL(RecorderEntity.CREATE_TABLE_SQL);
    }

    /**
     * The default SQLiteOpenHelper downgrade throws; here a lower version drops and recreates the
     * table instead, losing its rows.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + RecorderEntity.DB_TABLE_CALL);
        db.execSQL(RecorderEntity.CREATE_TABLE_SQL);
    }

}
