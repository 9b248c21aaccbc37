/*
 * Opens the SQLite store that keeps individual messages in message_detail and one summary row per
 * conversation and account in message. The first open creates both tables and installs triggers on
 * message_detail. After every insert or delete, those triggers rebuild the matching summary row,
 * so the summary is derived data rather than written directly. Opening for writing also turns on
 * write-ahead logging, except on one device model. Upgrading from version 4 discards both tables
 * and builds them again; other version changes leave existing tables as they are.
 */
package com.garnelio.message.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.garnelio.common.Log;

public class MessageDBHelper extends SQLiteOpenHelper {
	private static final String TAG = MessageDBHelper.class.getSimpleName();
	
	private static final boolean DEBUG = true;
	
	private static final String DB_NAME = "mmssms.db";
	/**
	 * Raising this past 5 makes SQLiteOpenHelper call onUpgrade. That method only rebuilds when
	 * the stored version is exactly 4.
	 */
	private static final int DB_VERSION = 5;	
	
	public MessageDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * WAL is enabled on every call to this method, not only on the first open. The substring test
	 * on Build.MODEL leaves one device model on the default journal mode.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase datebase = super.getWritableDatabase();
		if(!Build.MODEL.contains("ZTE U930HD")){
			datebase.enableWriteAheadLogging();
		}
		return datebase;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "populating new database");
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		Log.i("onUpgrade:" + DB_NAME);
		// Only a version-4 database is rebuilt. Dropping both tables discards every stored
		// message, and SQLite removes their triggers along with them. onCreate then recreates the
		// tables and triggers.
		if(oldV==4){
			db.execSQL("DROP TABLE IF EXISTS message_detail");
			db.execSQL("DROP TABLE IF EXISTS message");
			onCreate(db);
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {		
		// The tables are created with IF NOT EXISTS, so a downgrade keeps existing rows and only
		// replaces the triggers.
		onCreate(db);
	}
	
	private void upgradeTo(SQLiteDatabase db, int version) {
		
		switch (version) {
			case 2:
				createTables(db);
				break;
			case 10:
				createTables(db);
				break;
			default:
				break;
		}
	}
	
	/**
	 * message holds one row per conversation, matched by group_number plus account_number, and
	 * points at its newest detail row through detail_msg_id. message_detail holds the individual
	 * messages.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_number TEXT,"
				+ "content_type INTEGER,content TEXT,detail_msg_id INTEGER,update_time INTEGER,unread_count INTEGER,"
				+ "total_count INTEGER,trash_count INTEGER,group_number TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS message_detail("
        		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // 唯一主键
				+ "contact_number TEXT NOT NULL," // 联系人的号码
				+ "account_index TEXT," //当前短信所属账号
				+ "content TEXT,"
				+ "content_type INTEGER,"
				+ "time_zone INTEGER,"
				+ "create_time INTEGER,"
				+ "update_time INTEGER,"
				+ "plan_send_time INTEGER,"
				+ "msg_state INTEGER,"
				+ "msg_type INTEGER,"
				+ "group_flag INTEGER,"
				+ "group_number TEXT NOT NULL,"
				+ "locked INTEGER,"
				+ "FOREIGN KEY(group_number,account_index) REFERENCES message(group_number,account_index) on delete cascade"
				+ ");");		
				

		// Each pattern has three %d slots, filled in order. 257 is the msg_state counted as
		// unread_count, the first 6 is the state left out of total_count, and the second 6 is the
		// state counted as trash_count.
		String insert_trig_sql=String.format(CREATE_INSERT_MESSAGE_DETAIL_TRIG, 257, 6, 6);
        String delete_trig_sql=String.format(CREATE_DELETE_MESSAGE_DETAIL_TRIG, 257, 6, 6);
        
		// The triggers are dropped before being recreated because CREATE TRIGGER IF NOT EXISTS
		// would otherwise keep an older body. The update trigger is dropped but not recreated, and
		// MessageDao.updateTrigger rebuilds summaries after updates instead.
		db.execSQL(DROP_DELETE_MESSAGE_DETAIL_TRIG);
		db.execSQL(DROP_INSERT_MESSAGE_DETAIL_TRIG);
		db.execSQL(DROP_UPDATE_MESSAGE_DETAIL_TRIG);		
        db.execSQL(insert_trig_sql);
        db.execSQL(delete_trig_sql);
	}	

	/**
	 * After a message_detail insert, this deletes the summary row for the new row's group_number
	 * and account and rebuilds it. The summary's columns come from the newest detail row by _id,
	 * and its counts cover the whole conversation. The summary's account_number is matched against
	 * the detail's account_index. Example: detail rows with msg_state 257, 257 and 6 give
	 * unread_count 2, total_count 2 and trash_count 1.
	 */
	public static final String CREATE_INSERT_MESSAGE_DETAIL_TRIG="CREATE TRIGGER IF NOT EXISTS insert_message_detail_trig "+  
            " AFTER INSERT ON message_detail "+  
            " BEGIN "+  
            "     DELETE FROM message WHERE group_number=NEW.group_number AND account_number=NEW.account_index;"+  
            "     INSERT INTO message(account_number,content_type,content,update_time,unread_count,total_count,trash_count,group_number,detail_msg_id) "+  
            "        SELECT account_index,content_type,content,update_time, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=NEW.group_number AND account_index=NEW.account_index AND msg_state=%d) AS unread_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=NEW.group_number AND account_index=NEW.account_index AND msg_state<>%d) AS total_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=NEW.group_number AND account_index=NEW.account_index AND msg_state=%d) AS trash_count, "+  
            "            group_number,q._id "+ 
            "        FROM "+  
            "             (SELECT * FROM message_detail WHERE group_number=NEW.group_number AND account_index=NEW.account_index ORDER BY _id DESC LIMIT 1) q; "+  
            "END;";    
	       
    /**
     * Performs the same rebuild as the insert trigger, keyed by OLD. When the deleted row was the
     * conversation's last, the inner SELECT returns nothing, so the summary row is removed and not
     * replaced.
     */
    public static final String CREATE_DELETE_MESSAGE_DETAIL_TRIG="CREATE TRIGGER IF NOT EXISTS delete_message_detail_trig "+  
            " AFTER DELETE ON message_detail "+  
            "BEGIN "+  
            "     DELETE FROM message WHERE group_number=OLD.group_number AND account_number=OLD.account_index; "+      
            "     INSERT INTO message(account_number,content_type,content,update_time,unread_count,total_count,trash_count,group_number,detail_msg_id) "+
            "         SELECT account_index,content_type,content,update_time, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=OLD.group_number AND account_index=OLD.account_index AND msg_state=%d) AS unread_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=OLD.group_number AND account_index=OLD.account_index AND msg_state<>%d) AS total_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=OLD.group_number AND account_index=OLD.account_index AND msg_state=%d) AS trash_count, "+  
            "            group_number,q._id "+
            "         FROM "+       
            "             (SELECT * FROM message_detail WHERE group_number=OLD.group_number AND account_index=OLD.account_index ORDER BY _id DESC LIMIT 1) q; "+  
            "END;";  
            
    public static final String CREATE_UPDATE_MESSAGE_DETAIL_TRIG="CREATE TRIGGER IF NOT EXISTS update_message_detail_trig "+  
            " AFTER UPDATE ON message_detail FOR EACH STATEMENT "+  
            "BEGIN "+  
            "     DELETE FROM message WHERE group_number=NEW.group_number;"+  
            "     INSERT INTO message(content_type,content,update_time,unread_count,total_count,trash_count,group_number,detail_msg_id) "+  
            "        SELECT content_type,content,update_time, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=NEW.group_number AND msg_state=%d) AS unread_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=NEW.group_number AND msg_state<>%d) AS total_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=NEW.group_number AND msg_state=%d) AS trash_count, "+  
            "            group_number,q._id "+  
            "        FROM "+  
            "             (SELECT * FROM message_detail WHERE group_number=NEW.group_number ORDER BY update_time DESC LIMIT 1) q; "+  
            "END;";  
    
    /**
     * IF EXISTS lets createTables run these three statements on a fresh database without error.
     */
    public static final String DROP_INSERT_MESSAGE_DETAIL_TRIG="DROP TRIGGER IF EXISTS insert_message_detail_trig;";  
    public static final String DROP_DELETE_MESSAGE_DETAIL_TRIG="DROP TRIGGER if EXISTS delete_message_detail_trig;";
    public static final String DROP_UPDATE_MESSAGE_DETAIL_TRIG="DROP TRIGGER IF EXISTS update_message_detail_trig;";  
            
    public static final String TRIG_CONTENT=" BEGIN "+  
            "     DELETE FROM message WHERE AND group_number=TABLE.group_number;"+  
            "     INSERT INTO message(content_type,content,update_time,unread_count,total_count,trash_count,group_number,detail_msg_id) "+  
            "        SELECT content_type,content,update_time, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=TABLE.group_number AND msg_state=%d) AS unread_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=TABLE.group_number AND msg_state<>%d) AS total_count, "+  
            "            (SELECT COUNT() FROM message_detail WHERE group_number=TABLE.group_number AND msg_state=%d) AS trash_count, "+  
            "            group_number,q._id "+  
            "        FROM "+  
            "             (SELECT * FROM message_detail WHERE group_number=TABLE.group_number ORDER BY update_time DESC LIMIT 1) q; "+  
            "END;"; 
	
}
