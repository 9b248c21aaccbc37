/*
 * Defines the call-history table's schema and column names and opens the SQLite database that
 * holds it. open builds a fresh SQLiteOpenHelper, which runs the CREATE TABLE statement when the
 * database is first created, and returns a writable handle. close releases that helper, so calls
 * must come in open-then-close pairs. Callers build their queries from the public column constants
 * and the CALLS_TYPE and CALLS_MEDIA_TYPE codes.
 */
package com.garnelio.callhistory.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnelio.common.Log;

public class CallHistoryDBHelper {
	private final static String TAG          = CallHistoryDBHelper.class.getSimpleName();
    private final static String DB_NAME = "calls.db";
    public final static String TB_NAME = "calls";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only re-runs the CREATE statement.
     */
    private final static int DB_VERSION = 1;
    
    // columns
    public final static String ID = "_id";
    public final static String DIASPLAY_NAME = "displayname";
    public final static String NUMBER        = "number";
    public final static String NUMBER_TYPE   = "number_type";
    public final static String MACHED_NUMBER       = "matched_number";
    
    public final static String DURATION = "duration";
    public final static String DATE        = "date";
    
    public final static String CALL_TYPE   = "call_type";   // 通话类型 : 1-呼入 2-呼出 3-未接
    public final static String MEDIA_TYPE  = "media_type";  // 媒体类型 : 0-音频 1-视频
    
    public final static String RECORDING_FILE = "recording_file";
    /**
     * Holds 0 for unread and 1 for read; the DAO's unread queries match on 0.
     */
    public final static String IS_READ         = "is_read";
    
    public final static String ACCOUNT_INDEX = "account";
    public final static String ACCOUNT_NAME        = "account_name";
    public final static String ACCOUNT_DOMAIN = "account_domain";
    
    /**
     * IF NOT EXISTS lets onUpgrade reuse this statement without failing on an existing table, but
     * it also means an upgrade never adds or changes columns of a table that already exists.
     */
    public final static String SQL = "CREATE TABLE IF NOT EXISTS " + TB_NAME  + "(" 
            											+ ID                             + " INTEGER " + " PRIMARY KEY AUTOINCREMENT,"
            											+ DIASPLAY_NAME  + " TEXT,"                   // 联系人名称
            									    	+ NUMBER                 + " TEXT,"
            									    	+ NUMBER_TYPE        + " INTEGER,"                  // 号码类型
            									    	+ MACHED_NUMBER       + " TEXT,"
            									    	+ DURATION           + " INTEGER,"                  // 持续时间
            									    	+ DATE                   + " INTEGER,"                  // 通话日期
            									    	+ CALL_TYPE          + " INTEGER,"                  // 通话类型 : 1-呼入 2-呼出 3-未接
            									    	+ MEDIA_TYPE         + " INTEGER,"                  // 媒体类型 : 0-音频 1-视频
            											+ RECORDING_FILE + " TEXT," 
            									    	+ IS_READ             + " INTEGER," 
            									    	+ ACCOUNT_INDEX       + " INTEGER," 
            									    	+ ACCOUNT_NAME        + " TEXT," 
            									    	+ ACCOUNT_DOMAIN      + " TEXT"
            										    + ");";
    
    private DatabaseHelper mDatabaseHelper = null;
    private Context mContext = null;
    
    public CallHistoryDBHelper(Context context) {
        mContext = context;
    }
    
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
               super(context, DB_NAME, null, DB_VERSION);
        }

        public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
            paramSQLiteDatabase.execSQL(SQL);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("onUpgrade:" + DB_NAME);
            onCreate(db);
        }
        
        /**
         * The base SQLiteOpenHelper throws when the stored version is newer than DB_VERSION; this
         * empty override keeps the existing table and opens it instead.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,int newVersion) {

        }
    }
    
    /**
     * Each call replaces mDatabaseHelper with a new helper, so close only reaches the helper from
     * the most recent open.
     */
    public SQLiteDatabase open() {
        Log.i(TAG, "open db");
        mDatabaseHelper = new DatabaseHelper(mContext);
        return mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Must follow open, since mDatabaseHelper is null until then; closing the helper also closes
     * the database handle that open returned.
     */
    public void close() {
        Log.i(TAG, "close db");
        mDatabaseHelper.close();
    }
    
    /**
     * 通话类型定义
     *
     */
    public interface CALLS_TYPE {
    	/** 呼入 **/
    	int INCOMING_TYPE = 1;
    	/** 呼出 **/
    	int OUTGOING_TYPE = 2;
    	/** 未接 **/
    	int MISSED_TYPE = 3;
    }
    
    /**
     * 媒体类型定义
     *
     */
    public interface CALLS_MEDIA_TYPE {
    	/** 音频 **/
    	int AUDIO_TYPE = 0;
    	/** 视频 **/
    	int VIDEO_TYPE = 1;
    }
}
