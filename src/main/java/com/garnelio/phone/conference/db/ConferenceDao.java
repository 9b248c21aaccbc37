/*
 * Static helpers that read, insert, update and delete conference rows. Each method creates its own
 * ConferenceDBHelper, runs its statements and closes the helper in finally, so no connection is
 * kept between calls. Rows become entities through ConferenceEntity.loadCursor, and entities
 * become rows through toContentValues. Exceptions are printed and swallowed. The write methods
 * then call ConferenceFragment.notifyDataChanged unless they returned early or notifychange is
 * false.
 */
package com.garnelio.phone.conference.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelio.common.Log;
import com.garnelio.common.Utils;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.ui.ConferenceFragment;

import java.util.ArrayList;
import java.util.List;

public class ConferenceDao {

    private static final String TAG = "ConferenceDao";

    /**
     * Returns conferences with the newest start time first. If an exception occurs, the rows
     * gathered so far are returned, so the result is never null.
     */
    public static List<ConferenceEntity> queryConference(Context context) {
        List<ConferenceEntity> conferenceEntitys = new ArrayList<ConferenceEntity>();
        ConferenceDBHelper mDbHelper = new ConferenceDBHelper(context);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.query(ConferenceEntity.TABLE_NAME, null, null, null, null, null,
                            ConferenceEntity.KEY_START_TIME + " DESC");
            while (cursor.moveToNext()) {
                ConferenceEntity ce = new ConferenceEntity().loadCursor(cursor);
                // loadCursor rebuilds the members from the stored number column, so a row with no
                // non-empty number gives an empty list and is left out.
                if (ce.getMembers() != null && !ce.getMembers().isEmpty())
                    conferenceEntitys.add(ce);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (mDbHelper != null)
                mDbHelper.close();
        }
        return conferenceEntitys;
    }

    /**
     * Inserts the conference and reloads it from the stored row.
     * 
     * @param context
     * @param conference
     * @return false if the row was not inserted, true otherwise
     */
    public static boolean insertConference(Context context, ConferenceEntity conference) {
        Log.i("insert new Conference  ");
        ConferenceDBHelper mDbHelper = new ConferenceDBHelper(context);
        Cursor cursor = null;
        // Starts at -1 so the catch can tell a failure before the insert (return false) from one
        // after the row was stored (fall through and return true).
        long row_id = -1;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues values = conference.toContentValues();
            row_id = db.insert(ConferenceEntity.TABLE_NAME, null, values);
            Log.i("insertConference", "row_id:" + row_id);
            // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so
            // any value below 1 means nothing was stored.
            if (row_id <= 0)
                return false;
            // Reads the new row back so the entity gets its generated _id, which equals the rowid
            // because _id is INTEGER PRIMARY KEY. loadCursor also replaces both member lists with
            // what was stored.
            cursor = db.query(ConferenceEntity.TABLE_NAME, null, "rowid = ?",
                            new String[] { String.valueOf(row_id) }, null, null, null);
            while (cursor.moveToNext()) {
                conference.loadCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (row_id <= 0)
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
            if (mDbHelper != null)
                mDbHelper.close();
        }
        ConferenceFragment.notifyDataChanged(context);
        return true;
    }

    /**
     * Writes nothing for a null entity, an id <= 0 or an empty current member list. Otherwise it
     * overwrites the row with the matching _id, using values that also carry that id.
     */
    public static void updateConference(Context context, final ConferenceEntity conference) {
        Log.i("updateConference  --------------------------------------");
        if (conference == null) {
            Log.i(TAG, "conference null");
            return;
        }
        if (conference.getId() <= 0) {
            return;
        }
        if (conference.getMembers() == null || conference.getMembers().isEmpty()) {
            return;
        }
        ConferenceDBHelper mDbHelper = new ConferenceDBHelper(context);
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues values = conference.toContentValues();
            db.update(ConferenceEntity.TABLE_NAME, values,
                            ConferenceEntity.KEY_ID + " =? ",
                            new String[] { String.valueOf(conference.getId()) });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }
        ConferenceFragment.notifyDataChanged(context);
    }

    public static void deleteConference(Context context, ConferenceEntity conference) {
        // Always notifies listeners after the delete.
        deleteConference(context, conference, true);
    }

    /**
     * Deletes every row whose _id is in ids. The ids are joined with "," by Utils.join and put
     * into an IN clause. Returns false only when the delete throws.
     */
    public static boolean deleteConference(Context context, List<Long> ids, boolean notifychange) {
        String conids = Utils.join(ids, ",");
        Log.i(conids);
        ConferenceDBHelper mDbHelper = new ConferenceDBHelper(context);
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.delete(ConferenceEntity.TABLE_NAME, ConferenceEntity.KEY_ID + " IN ("+conids+")" , null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }
        if(notifychange)
            ConferenceFragment.notifyDataChanged(context);
        return true;
    }
    /**
     * Skips null entities and entities with no stored id (<= 0).
     */
    public static void deleteConference(Context context, ConferenceEntity conference, boolean notifychange) {
        if (conference == null)
            return;
        if (conference.getId() <= 0)
            return;
        ConferenceDBHelper mDbHelper = new ConferenceDBHelper(context);
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.delete(ConferenceEntity.TABLE_NAME, ConferenceEntity.KEY_ID + " =? ",
                            new String[] { String.valueOf(conference.getId()) });
            // Marks the entity as unsaved: the DAO's update and delete then skip it, and
            // toContentValues leaves out _id, so inserting it again gets a new id.
            conference.setId(-1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }
        if(notifychange)
            ConferenceFragment.notifyDataChanged(context);
    }

}
