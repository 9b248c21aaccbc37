/*
 * Opens the local SQLite database that holds the single conference table. When the stored version
 * differs from DB_VERSION, in either direction, it drops that table and recreates it from
 * ConferenceEntity's schema, so saved rows are discarded rather than migrated.
 */
package com.garnelio.phone.conference.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnelio.common.Log;
import com.garnelio.phone.conference.entity.ConferenceEntity;

public class ConferenceDBHelper extends SQLiteOpenHelper {

    final static String DB_NAME = "conference.db";
    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, and both of them
     * delete every saved conference.
     */
    final static int DB_VERSION = 2;

    public ConferenceDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ConferenceEntity.CREATE_DB_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onUpgrade:" + DB_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ConferenceEntity.TABLE_NAME);
        db.execSQL(ConferenceEntity.CREATE_DB_SQL);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onDowngrade:" + DB_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ConferenceEntity.TABLE_NAME);
        db.execSQL(ConferenceEntity.CREATE_DB_SQL);
    }

}
