/*
 * Reads and writes the call-history table. Each static method opens its own database through
 * CallHistoryDBHelper, does one job and closes it in a finally block, and several then tell
 * DialerFragment that the history changed. The instance methods work on a handle the caller opened
 * and still owns. Inserts keep the table near 1000 rows by trimming 100 rows first, and the list
 * queries return either every call for a set of numbers or one newest entry per number, both
 * sorted newest first.
 */
package com.garnelio.callhistory.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garnelio.callhistory.entity.CallHistoryEntity;
import com.garnelio.phone.ui.DialerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallHistoryDao {
	private final static String TAG = "CallHistoryDao";
	public final static String CALL_TYPE = "calltype";
	private final static int   MAX_LOCAL_HISTORY_COUNT = 100;
	/**
	 * Row count at which insert trims the table before adding a row.
	 */
	private final static int   MAX_LIMIT                    = 1000;
    private final static int   DELETE_MAX_COUNT       = 100;
	
	/**
	 * Not opened or closed here; the caller that passed it in must keep it open while the instance
	 * methods run.
	 */
	private SQLiteDatabase mDb = null;
	
	public CallHistoryDao(SQLiteDatabase db) {
		this.mDb = db;
	}
	
	public static CallHistoryEntity getRecentDial(Context ctx) {
		CallHistoryDBHelper chHelper = new CallHistoryDBHelper(ctx);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		CallHistoryEntity entity = null;
		try {
			db = chHelper.open();
			// The order-by text carries the LIMIT, so the newest outgoing call is the one with the
			// highest _id, not the latest date; null is returned when there is none or the query
			// fails.
			cursor = db.query(CallHistoryDBHelper.TB_NAME, null, CallHistoryDBHelper.CALL_TYPE + " =? ",
					new String[]{String.valueOf(CallHistoryDBHelper.CALLS_TYPE.OUTGOING_TYPE)}, null, null, "_id DESC Limit 1");
			if(cursor.moveToFirst()) {
				entity = new CallHistoryEntity().loadCursor(cursor);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null) cursor.close();
			chHelper.close();
		}
		return entity;
	}
	
	/**
	 * 获取未读的missed call数量
	 */
    public static int getUnreadMisscallCount(Context ctx) {
        CallHistoryDBHelper chHelper = new CallHistoryDBHelper(ctx);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = chHelper.open();
            // Counts missed calls whose is_read is 0; there is no catch, so a query error reaches
            // the caller after the finally block closes the database.
            cursor = db.query(CallHistoryDBHelper.TB_NAME, 
                              new String[]{CallHistoryDBHelper.ID}, 
                              CallHistoryDBHelper.CALL_TYPE + " =? AND " + CallHistoryDBHelper.IS_READ + " =? ",
                              new String[]{String.valueOf(CallHistoryDBHelper.CALLS_TYPE.MISSED_TYPE), "0"},
                              null, null, null);
            return cursor==null?-1:cursor.getCount();
        } finally {
            if(cursor!=null) cursor.close();
            chHelper.close();
        }
    }
    
    /**
     * 删除所有通话记录
     * 
     */
    public static boolean deleteAllCallHistory(Context ctx) {
        CallHistoryDBHelper chHelper=new CallHistoryDBHelper(ctx);
        SQLiteDatabase db = null;
        try{
        	db=chHelper.open();
        	// Removes every row and, unlike the per-number deletes, does not notify
        	// DialerFragment.
        	String sql="Delete from calls;";
        	db.execSQL(sql);
        	
        }catch(Exception e){
        	Log.d(TAG,"deleteAllCallHistory Exception: "+e.getMessage());
        	return false;
        } finally{
        	chHelper.close();
        }
        Log.d(TAG,"deleteAllCallHistory over !");
        return true;
    }
    
	/**
	 * 将所有通话记录标记为已读
	 */
    public static void updateMisscallRead(Context ctx) {
        CallHistoryDBHelper chHelper = new CallHistoryDBHelper(ctx);
        SQLiteDatabase db = null;
        try {
        	ContentValues cv = new ContentValues();
        	cv.put(CallHistoryDBHelper.IS_READ, "1");
        	db = chHelper.open();
        	// A null where clause marks every row read, including incoming and outgoing calls, not
        	// only missed ones.
        	db.update(CallHistoryDBHelper.TB_NAME, cv, null, null);
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
        	chHelper.close();
        }
    }
    
    
    /**
     * 将该号码的所有未读通话记录标记为已读
     * @return 是否有记录被更新
     */
    public static boolean updateMisscallRead(Context ctx, String number) {
        CallHistoryDBHelper chHelper = new CallHistoryDBHelper(ctx);
        SQLiteDatabase db = null;
        int retNumber = 0;
        
        try {
            ContentValues cv = new ContentValues();
            cv.put(CallHistoryDBHelper.IS_READ, "1");
            db = chHelper.open();
            // Only unread rows for exactly this number change, so a second call for the same
            // number returns false; an exception also yields false.
            retNumber = db.update(CallHistoryDBHelper.TB_NAME, 
                                  cv, 
                                  CallHistoryDBHelper.NUMBER + "=? AND " + CallHistoryDBHelper.IS_READ + "=0", 
                                  new String[]{number});
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            chHelper.close();
        }
        return retNumber > 0;
    }
    
	
	public boolean update(Context ctx, CallHistoryEntity ce) {
		// Rows are matched by id, so an entity that was never stored (id 0 or less) is rejected;
		// true is returned without checking how many rows changed.
		if (ce.getId() > 0) {
			String where = CallHistoryDBHelper.ID + " = ? ";
			mDb.update(CallHistoryDBHelper.TB_NAME, ce.toContentValues(), where, new String[]{String.valueOf(ce.getId())});
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 添加通话记录，实现最大记录数控制
	 */
	public static void addNewHistory(Context ctx, CallHistoryEntity ce) {
		CallHistoryDBHelper chHelper = new CallHistoryDBHelper(ctx);
		SQLiteDatabase db = null;
		try {
			db = chHelper.open();
			CallHistoryDao dao = new CallHistoryDao(db);
			// insert may first trim old rows; the notification is skipped if insert throws.
			dao.insert(ctx, ce);
			DialerFragment.notifyCallHistoryChange(ctx);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			chHelper.close();
		}
	}
	
	/**
	 * 删除通话记录
	 * @param number 要删除的号码
	 * @return boolean 是否删除成功
	 * 
	 */
    public static boolean deleteHistory(Context ctx, String number) {
    	CallHistoryDBHelper chHelper = new CallHistoryDBHelper(ctx);
		SQLiteDatabase db = null;
		int deletedRows = 0;
		try {
			db = chHelper.open();
			CallHistoryDao dao = new CallHistoryDao(db);
			// 删除该号码的数据
			deletedRows = dao.delete(ctx, number);
		} catch(Exception e) {
		    Log.i(TAG, "deleteHistory:" + e.getMessage());
			e.printStackTrace();
		} finally {
			chHelper.close();
		}
		
		// Only a delete that removed rows notifies the dialer; an empty number deletes nothing and
		// returns false.
		if(deletedRows > 0) {
		    DialerFragment.notifyCallHistoryChange(ctx);
		}
		return deletedRows!=0;
    }
	
	/**
	 * 删除号码集合中各号码的通话记录
	 * @return 删除过程中是否未出现异常
	 */
	public static boolean deleteHistory(Context ctx, Set<String> numbers) {
		CallHistoryDBHelper chHelper = new CallHistoryDBHelper(ctx);
		SQLiteDatabase db = null;
		// An empty set returns false at once without opening the database; numbers must not be
		// null, because its size is read here.
		if(numbers.size() == 0) {
			return false;
		}
		int m = -1;
		String whereClause = null;
		String[] whereArgs = null;
		// 根据号码生成删除的sql语句
    	if (numbers != null) {
			StringBuilder whereBuffer = new StringBuilder();
			List<String> argList = new ArrayList<String>();
			int c = 0;
			// For {"101", "", "102"} the loop skips the empty entry and builds "number =?  OR
			// number =? " with args 101 and 102; c counts only the kept entries, so the first one
			// gets no leading OR.
			for (String n : numbers) {
		        if (TextUtils.isEmpty(n)) {
		            continue;
		        }
		        if (c++ > 0) {
		            whereBuffer.append(" OR ");
		        }
		        whereBuffer.append(CallHistoryDBHelper.NUMBER + " =? ");
		        argList.add(n);
			}
			// If every entry is empty, nothing is deleted and false is returned.
			whereClause = whereBuffer.toString();
			if (!argList.isEmpty()) {
				whereArgs = argList.toArray(new String[argList.size()]);
			} else {
				return false;
			}
		}
		try {
			db = chHelper.open();
			db.delete(CallHistoryDBHelper.TB_NAME, whereClause, whereArgs);
			DialerFragment.notifyCallHistoryChange(ctx);		
		} catch(Exception e) {
			Log.d("hhps","deleteHistory Exception +++"+e);
			e.printStackTrace();
			m = 0;
		} finally {
			chHelper.close();
		}
		// m stays -1 unless the delete throws, so true means no exception occurred, even when no
		// row matched.
		return (m!=0);
	}
	
	
	/**
	 * 获取所有通话记录数量
	 * @param ctx 上下文
	 * @return 通话记录数
	 */
	public int getCount(Context ctx) {
		final String[] columns = new String[]{CallHistoryDBHelper.ID};
		Cursor cursor = null;
		int ret = 0;
		try {
			// Fetching only the _id column keeps the cursor small; the count is the cursor's row
			// count.
			cursor = this.mDb.query(CallHistoryDBHelper.TB_NAME, columns, null, null, null, null, null);
			ret = cursor!=null?cursor.getCount():0;
		} finally {
			if(cursor!=null) cursor.close();
		}
		return ret;
	}
	
	/**
	 * 插入通话记录，记录数达到上限时先删除最早的100条
	 * @return 新记录的行id
	 */
	public long insert(Context ctx, CallHistoryEntity ce) {
		int rowCount =getCount(ctx);
		// At 1000 or more rows, 100 are removed before the insert, so a full table of 1000 ends at
		// 901. The subquery has no ORDER BY, so which 100 rows go follows SQLite's scan order.
		if (rowCount >= MAX_LIMIT) {
			mDb.delete(CallHistoryDBHelper.TB_NAME, "rowid in(select rowid from calls limit 100)", null);
		}
		// Returns the new row id, or -1 when SQLite rejects the row.
		return mDb.insert(CallHistoryDBHelper.TB_NAME, null, ce.toContentValues());
	}
	
	/**
	 * 删除通话记录
	 * @param number 要删除的号码
	 * @return 影响的行数
	 */
	private int delete(Context ctx, String number) {
		// A null or empty number deletes nothing and returns 0.
		if (!TextUtils.isEmpty(number)) {
			return mDb.delete(CallHistoryDBHelper.TB_NAME, 
							  CallHistoryDBHelper.NUMBER + " = ? ", 
							  new String[]{number});
		} else {
			return 0;
		}
	}
	
	/**
	 * 根据号码数组，查询其对象的历史记录
	 */
    public List<CallHistoryEntity> queryList(Context ctx, final String[] accountNumbers) {
    	// An empty array returns null, while an array of only empty strings returns an empty list
    	// below; accountNumbers must not be null.
    	if (accountNumbers.length == 0) {
    		return null;
    	}
		String selection = null;
		String[] selectionArgs = null;
    	if (accountNumbers != null) {
			StringBuilder whereBuffer = new StringBuilder();
			List<String> argList = new ArrayList<String>();
			int c = 0;
			for (String n : accountNumbers) {
		        if (TextUtils.isEmpty(n)) {
		            continue;
		        }
		        if (c++ > 0) {
		            whereBuffer.append(" OR ");
		        }
		        whereBuffer.append(CallHistoryDBHelper.NUMBER + " =? ");
		        argList.add(n);
			}
			// If every entry is empty, an empty list is returned.
			selection = whereBuffer.toString();
			if (!argList.isEmpty()) {
				selectionArgs = argList.toArray(new String[argList.size()]);
			} else {
				return new ArrayList<CallHistoryEntity>();
			}
		}
		List<CallHistoryEntity> ret = new ArrayList<CallHistoryEntity>();
		Cursor cursor = null;
		try {
		    // Errors are logged, and the rows read so far are still sorted and returned.
		    cursor = this.mDb.query(CallHistoryDBHelper.TB_NAME, null, selection, selectionArgs, null, null, CallHistoryDBHelper.DATE + " DESC");
			if(cursor!=null && cursor.moveToFirst()) {
				do {
				    ret.add(new CallHistoryEntity().loadCursor(cursor));
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {  
		    e.printStackTrace();
		    Log.e(TAG, e.getMessage());
		} finally {
			if(cursor!=null)cursor.close();
		}
		// Sorts newest date first, as the query already does; a pair where either date is null
		// compares as equal and keeps its relative order, since Collections.sort is stable.
		Collections.sort(ret, new Comparator<CallHistoryEntity>() {
            @Override
            public int compare(CallHistoryEntity lhs, CallHistoryEntity rhs) {
                Long datel = lhs.getDate();
                Long dater = rhs.getDate();
                if(datel==null || dater==null) {
                    return 0;
                }
                return dater>datel?1:
            				dater<datel?-1:0;
            }
        });
		return ret;
    }
    
	
	/**
	 * 获取通话记录列表，每个号码一条
	 * @param missCallOnly 是否只获取未接的通话记录
	 */
	public List<Map<String, Object>> getCallHistoryMap(Context ctx, boolean missCallOnly) {
	    // Stays empty when nothing matches or the query fails.
	    List<Map<String, Object>> retList = new ArrayList<Map<String,Object>>();
	    Map<String, Map<String, Object>> dataMap = new HashMap<String, Map<String,Object>>();
	    Set<String> numberSet = new HashSet<String>();
	    String selection = null;
	    String[] selectionArgs = null;
	    if(missCallOnly) {
	        // The filter applies before the rows are reduced to one per number, so each entry is
	        // that number's newest missed call.
	        selection = CallHistoryDBHelper.CALL_TYPE + " =? ";
	        selectionArgs = new String[]{String.valueOf(CallHistoryDBHelper.CALLS_TYPE.MISSED_TYPE)};
	    }
	    Cursor cursor = null;
		try {
		    // 按号码分组获取历史记录
			cursor = this.mDb.query(CallHistoryDBHelper.TB_NAME, 
					   				null, 
					   				selection, 
					   				selectionArgs, 
					   				null, 
					   				null, 
					   				CallHistoryDBHelper.DATE + " DESC");

			// Rows arrive newest first; only the first row seen for each number is kept, so each
			// entry reflects the newest call.
			if(cursor!=null && cursor.moveToFirst()) {
				do {
				    CallHistoryEntity ce = new CallHistoryEntity().loadCursor(cursor);
				    // In a do-while, continue jumps to the moveToNext condition, so the cursor
				    // still moves past a skipped older row. A null number is added to the set like
				    // any other, so all rows without a number collapse into one entry.
				    if (numberSet.contains(ce.getNumber())) {
				        continue;
				    }
				    Map<String, Object> m = ce.toMap();
					retList.add(m);
					dataMap.put(ce.getNumber(), m);
					numberSet.add(ce.getNumber());
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {
		    Log.e(TAG, "getCallHistoryMap:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if(cursor!=null)cursor.close();
		}
		
    	// Re-sorts by the date each map holds, newest first, with null dates comparing as equal;
    	// for rows 101 at time 5, 102 at time 4 and 101 at time 3, the result is 101 (5) then 102
    	// (4).
    	Collections.sort(retList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                Long datel = (Long)lhs.get(CallHistoryDBHelper.DATE);
                Long dater = (Long)rhs.get(CallHistoryDBHelper.DATE);
                if(datel==null || dater==null) {
                    return 0;
                }
                return dater > datel?1: dater < datel?-1 : 0;
            }
        });
		return retList;
	}
}
