/*
 * Reads and writes the message summary table and the message_detail table through one shared
 * SQLiteDatabase. Most writes hold a lock on the DAO's class object, so calls from separate
 * MessageDao instances are serialised too. Detail inserts and deletes rely on the database
 * triggers to refresh the summary row. Detail updates instead call updateTrigger, which rebuilds
 * that row inside a transaction. Inserts and updates can broadcast the changed entity to the app's
 * own package, and the list queries swallow exceptions and return whatever was read so far.
 */
package com.garnelio.message.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garnelio.common.CursorUtil;
import com.garnelio.message.entity.MessageDetailEntity;
import com.garnelio.message.entity.MessageEntity;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
	private SQLiteDatabase mDb;

	public MessageDao(SQLiteDatabase mDb) {
		super();
		this.mDb = mDb;
	}
	
	/**
	 * Returns false without touching the database when the id is not positive. A true result only
	 * means the update ran, not that a row matched. Values written here are replaced the next time
	 * a detail insert, delete or updateTrigger rebuilds that conversation's row.
	 */
	public boolean updateMessage(Context context,MessageEntity me){
		synchronized (getClass()) {
			boolean result = true;
			if(me.getId()>0){
				mDb.update("message", me.toContentValues(), "_id =? ", new String[]{String.valueOf(me.getId())});
			}else{
				result = false;
			}
			return result;
		}
	}
	public long insertMessage(Context context,MessageEntity me){
		synchronized (getClass()) {
			// Returns the new _id, or -1 when the insert fails, as SQLiteDatabase.insert does.
			return mDb.insert("message", null, me.toContentValues());

		}
	}
	public boolean deleteMessage(Context context,MessageEntity me){
		synchronized (getClass()) {
			boolean result = true;
			if(me.getId()>0){
				mDb.delete("message", "_id =? ",new String[]{String.valueOf(me.getId())});
			}else{
				result = false;
			}
			return result;
		}
	}
	
	/**
	 * Rebuilds one conversation's summary row by hand. It runs the same delete-then-insert as the
	 * triggers with the same 257 and 6 states, but picks the newest detail row by update_time
	 * rather than by _id. The transaction commits both statements together, so a failing insert
	 * rolls back the delete and the old row stays.
	 */
	public void updateTrigger(Context context,String group,String groupAccount){
		if(group == null)
			return;
		mDb.beginTransaction();
		try{
			mDb.delete("message", "group_number =? AND account_number=?", new String[]{group,groupAccount});
	        // The bind arguments repeat group and account as a pair, once for each pair of
	        // placeholders from top to bottom.
	        mDb.execSQL("     INSERT INTO message(account_number,content_type,content,update_time,unread_count,total_count,trash_count,group_number,detail_msg_id) "+
	            "         SELECT account_index,content_type,content,update_time, "+  
	            "            (SELECT COUNT() FROM message_detail WHERE group_number=? AND account_index=? AND msg_state=257) AS unread_count, "+  
	            "            (SELECT COUNT() FROM message_detail WHERE group_number=? AND account_index=? AND msg_state<>6) AS total_count, "+  
	            "            (SELECT COUNT() FROM message_detail WHERE group_number=? AND account_index=? AND msg_state=6) AS trash_count, "+  
	            "            group_number,q._id "+
	            "         FROM "+       
	        "             (SELECT * FROM message_detail WHERE group_number=? AND account_index=? ORDER BY update_time DESC LIMIT 1) q;",
	        new String[]{group,groupAccount,group,groupAccount,group,groupAccount,group,groupAccount});
			mDb.setTransactionSuccessful();
		}finally{
			mDb.endTransaction();
		}
	}
	
	public List<MessageEntity> queryMessage(){
		List<MessageEntity> result = new ArrayList<MessageEntity>();
		Cursor cursor = null;
		try {
			// Newest conversations come first; an exception stops the loop and the rows read so
			// far are returned.
			cursor = mDb.query("message", null, null, null, null, null, "update_time desc");
			while (cursor.moveToNext()) {
				MessageEntity ld = new MessageEntity();
				ld = ld.loadCursor(cursor);
				result.add(ld);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Matches group_number across all accounts. False is also returned when the query throws.
	 */
	public boolean isMessageExist(String group){
		synchronized (getClass()) {
			Cursor cursor = null;
			try{
				cursor= mDb.query("message", null, "group_number=?", new String[]{group}, null, null, "_id");
				return cursor.getCount()>0;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
			}
			return false;
		}
		
	}
	
	//message_detail
	public void deleteDetail(MessageDetailEntity mde){
		synchronized (getClass()) {
			mDb.delete("message_detail", "_id =? ",new String[]{String.valueOf(mde.getId())});
		}
	}
	/**
	 * ids is pasted into the IN clause as given, so it must already be a comma-separated list of
	 * _id values such as "3,7,9". Each removed row fires the delete trigger.
	 */
	public void deleteDetail(String ids){
		synchronized (getClass()) {
			mDb.delete("message_detail", "_id IN ("+ids+")",null);
		}
	}
	
	/**
	 * Removes a whole conversation for one account. The delete trigger runs per row, and after the
	 * last row no summary row remains.
	 */
	public void deleteAllDetail(String group,String accountIndex){
		synchronized (getClass()) {
			mDb.delete("message_detail", "group_number=? and account_index =?",new String[]{group,accountIndex});
		}
	}
	
	/**
	 * Takes the same list format as deleteDetail(String). Detail rows are untouched, so the next
	 * detail change in that conversation brings the summary row back.
	 */
	public void deleteMessage(String ids){
		synchronized (getClass()) {
			mDb.delete("message", "_id IN ("+ids+")",null);
		}
	}
	
	/**
	 * flag decides whether the change is broadcast. The summary is rebuilt by hand because
	 * createTables installs no update trigger.
	 */
	public boolean updateDetail(Context context,MessageDetailEntity mde,boolean flag){
		synchronized (getClass()) {
			boolean result = true;
			if(mde.getId()>0){
				mDb.update("message_detail", mde.toContentValues(), "_id =? ", new String[]{String.valueOf(mde.getId())});
				updateTrigger(context, mde.getGroup(), mde.getAccountNumber());
				if(flag){
					sendBroadcast(context, "key_update", mde);
				}
			}else{
				result = false;
			}
			return result;
		}
	}
	
	/**
	 * Moves every msg_state 257 row of the conversation to 258 when msg_type is 1, and to 3 when
	 * msg_type is 2; other types keep 257. Example: two type-1 rows and one type-2 row at 257 give
	 * updateNum 3. The method then returns true, and the rebuilt summary has unread_count 0.
	 */
	public boolean updateDetailUnRead(Context context,String groupnumber,String accountGroup){
		synchronized (getClass()) {
			boolean result = false;
			ContentValues cv = new ContentValues();
			cv.put("msg_state", 258);
			int updateNum = mDb.update("message_detail", cv, "group_number = ? and "
					+ "msg_state =? and msg_type =? and account_index=?", new String[]{
					groupnumber, String.valueOf(257), "1",accountGroup});
			
			ContentValues cv2 = new ContentValues();
			cv2.put("msg_state", 3);
			updateNum += mDb.update("message_detail", cv2, "group_number = ? and "
					+ "msg_state =? and msg_type =? and account_index =?",
							new String[]{groupnumber, String.valueOf(257), "2",accountGroup});
			
			if(updateNum>0){
				result = true;
				updateTrigger(context, groupnumber, accountGroup);
			}
			return result;
		}
	}
	
	public long insertDetail(Context context,MessageDetailEntity mde,boolean flag){
		synchronized (getClass()) {
			
			Cursor cursor = null;
			// count stays 0 if the query fails, which skips the trimming below.
			int count = 0;
			try{
				cursor = mDb.rawQuery("SELECT COUNT() FROM message_detail WHERE group_number=? and account_index=?"
								, new String[]{mde.getGroup(),mde.getAccountNumber()});
				cursor.moveToNext();
				count = cursor.getInt(0);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
			}
			// drop the oldest entries of the conversation once it is full
			if(count>499){
				cursor = null;
				String ids = "";
				try{
					cursor = mDb.rawQuery(
							"SELECT _id FROM message_detail WHERE group_number"
									+ "=? and account_index=? ORDER BY _id ASC LIMIT 10",
									new String[]{mde.getGroup(),mde.getAccountNumber()});
					while(cursor.moveToNext()){
						ids+=CursorUtil.parseLong(cursor, "_id")+",";
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(cursor!=null){
						cursor.close();
					}
				}
				// Cuts off the trailing comma added by the loop. ids stays empty when the select
				// failed or found nothing, and then nothing is deleted.
				if(!TextUtils.isEmpty(ids)){
					ids = ids.substring(0,ids.length()-1);
					mDb.delete("message_detail", "_id in ("+ids+")",null);
				}
			}
			
			// The insert trigger rebuilds the summary row. The returned _id (-1 on failure) is
			// copied onto the entity before the broadcast.
			long insertID = mDb.insert("message_detail", null, mde.toContentValues());
			mde.setId(insertID);
			if(flag){
				sendBroadcast(context, "key_insert", mde);
			}
			return insertID;
		}
	}
	
	private void sendBroadcast(Context context,String type,MessageDetailEntity mde){
		Intent intent = new Intent();
		intent.setAction("action.messagedetail.change");
		// setPackage limits delivery to receivers in this app. They read key_change_type
		// (key_insert or key_update) and key_data_item.
		intent.setPackage(context.getPackageName());
		intent.putExtra("key_change_type",type);
		intent.putExtra("key_data_item",mde);
		context.sendBroadcast(intent);
	}
	
	public List<MessageDetailEntity> queryTrashDetail(String groupNumber,String groupAccount){
		List<MessageDetailEntity> result = new ArrayList<MessageDetailEntity>();
		Cursor cursor = null;
		try {
			// An empty group returns trash rows from every conversation and account. Otherwise
			// only one conversation for one account is returned, oldest _id first.
			if(TextUtils.isEmpty(groupNumber)){
				cursor = mDb.query("message_detail", null, "msg_state"
						+ "=?", new String[] { "6" },
						null, null, "_id");
			}else{
				cursor = mDb.query("message_detail", null, "group_number"
						+ " =? AND msg_state=? AND account_index=?",
						new String[] { groupNumber, "6", groupAccount }, null,
						null, "_id");
			}
			while (cursor.moveToNext()) {
				MessageDetailEntity ld = new MessageDetailEntity();
				ld = ld.loadCursor(cursor);
				result.add(ld);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
		
	}
	
	public List<MessageDetailEntity> queryDetailByTime(String groupNumber,String accountID, int mOffset, int mLimit){
		List<MessageDetailEntity> result = new ArrayList<MessageDetailEntity>();
		Cursor cursor = null;
		try {
			// mLimit and mOffset page through the rows; limit 20 with offset 40 returns rows 41 to
			// 60. An empty group lists all rows oldest first, while a given group and account are
			// listed newest first.
			if(TextUtils.isEmpty(groupNumber)){
				cursor=mDb.rawQuery("select * from message_detail order by update_time limit "+mLimit+" offset "+mOffset, null);
			}else{
				cursor=mDb.rawQuery("select * from message_detail where group_number = ? and account_index=? order by update_time DESC limit "+mLimit+" offset "+mOffset,
						new String[]{groupNumber,accountID});
			}
			while (cursor.moveToNext()) {
				MessageDetailEntity ld = new MessageDetailEntity();
				ld = ld.loadCursor(cursor);
				result.add(ld);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	public List<MessageDetailEntity> queryDetailByID(String groupNumber, int mOffset, int mLimit){
		List<MessageDetailEntity> result = new ArrayList<MessageDetailEntity>();
		Cursor cursor = null;
		
		try {
			// Filters by group_number only, so rows from every account of that group are mixed. A
			// named group is listed newest _id first, an empty one oldest first.
			if(TextUtils.isEmpty(groupNumber)){
				cursor = mDb.rawQuery("select * from message_detail order by _id limit "+mLimit+" offset "+mOffset, null);
			}else{
				cursor=mDb.rawQuery("select * from message_detail where group_number = ?  order by _id DESC limit "+mLimit+" offset "+mOffset, new String[]{groupNumber});
			}
			while (cursor.moveToNext()) {
				MessageDetailEntity ld = new MessageDetailEntity();
				ld = ld.loadCursor(cursor);
				result.add(ld);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
