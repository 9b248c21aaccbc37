/*
 * Represents one conversation summary row and converts it between a Cursor, a Map, ContentValues
 * and fields. The row holds account, group, the latest message's content, content type, detail id
 * and update time, plus unread, total and trash counts. An instance can also be built from a
 * MessageDetailEntity through setMessage, which copies the latest message's fields and leaves the
 * id and counts alone. Selection state, titles, trash content and contact id live only in memory:
 * none of the readers or writers touch them.
 */
package com.garnelio.message.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.garnelio.common.BaseEntity;
import com.garnelio.common.CursorUtil;
import com.garnelio.common.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageEntity extends BaseEntity<MessageEntity> {

    /**
     * Display title kept only in memory, like mTitle; no reader or writer includes it.
     */
    public String mShowTitle;//显示的标题
    public static final String TABLE_NAME = "message";

    /** consts */
    /** Primary Key */
    public static final String KEY_ID = "_id";                         //整型;id
    /**
     * The column here is account_number, whereas the detail table names its account column
     * account_index.
     */
    public static final String KEY_ACCOUNT_INDEX = "account_number";     //字符串;账号
    public static final String KEY_CONTENT_TYPE = "content_type";                  //整型;内容的类型，有文本、图片、音频、附件
    public static final String KEY_CONTENT = "content";                      //字符串;消息内容，可以为多种，如文本、图片等
    /**
     * Holds the _id of a message_detail row; setMessage copies it from the detail's id.
     */
    public static final String KEY_DETAIL_MSG_ID = "detail_msg_id";             //整型; message_detail 表 id
    public static final String KEY_UPDATE_TIME = "update_time";                 //长整型;更新时间
    /**
     * Counts are kept as stored values; nothing in this class recomputes them from detail rows.
     */
    public static final String KEY_UNREAD_COUNT = "unread_count";              //整型;未读数
    public static final String KEY_TOTAL_COUNT = "total_count";                //整型;群聊详细信息数
    public static final String KEY_TRASH_COUNT = "trash_count";                //整型;已删除数
    public static final String KEY_GROUP = "group_number";                  //字符串;群聊账号，是为唯一字符串

    /** create table message sql **/
    public static final String CREATE_DB_SQL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_ACCOUNT_INDEX + " TEXT,"
                    + KEY_CONTENT_TYPE + " INTEGER,"
                    + KEY_CONTENT + " TEXT,"
                    + KEY_DETAIL_MSG_ID + " INTEGER,"
                    + KEY_UPDATE_TIME + " INTEGER,"
                    + KEY_UNREAD_COUNT + " INTEGER,"
                    + KEY_TOTAL_COUNT + " INTEGER,"
                    + KEY_TRASH_COUNT + " INTEGER,"
                    + KEY_GROUP + " TEXT"
                    + ");";

    private static final long serialVersionUID = 1L;

    public MessageEntity() {
        super();
    }

    /**
     * Selection flag for in-memory use; not part of any stored or mapped form.
     */
    private boolean isSelected = false;

    private long mId = 0;
    /**
     * No initializer and not read or written by the conversion methods, so it is 0 unless set.
     */
    private long mContactId;
    private String mAccountNumber = "";
    private int mContentType = 0;
    private String mContent = "";
    private long mDetailMsgId = 0;
    private long mUpdateTime = 0;
    private int mUnreadCount = 0; //未读消息
    private int mTotalCount = 0;
    private int mTrashCount = 0;
    private String mGroup = "";
    /**
     * Title and trash content are in-memory only and stay null until set.
     */
    private String mTitle;
    private String mTrashContent;

    /**
     * Seeds the summary from a detail message; the id and counts stay 0, so toContentValues leaves
     * out the id and a write inserts a new row with zero counts.
     */
    public MessageEntity(MessageDetailEntity msgDetail) {
        super();
        setMessage(msgDetail);
    }

    public String getTrashContent() {
        return mTrashContent;
    }

    public void setTrashContent(String mTrashContent) {
        this.mTrashContent = mTrashContent;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getContactId() {
        return mContactId;
    }

    public void setContactId(long id) {
        this.mContactId = id;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public void setAccountNumber(String number) {
        this.mAccountNumber = number;
    }

    public int getContentType() {
        return mContentType;
    }

    public void setContentType(int type) {
        this.mContentType = type;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public long getDetailMsgId() {
        return mDetailMsgId;
    }

    public void setDetailMsgId(long id) {
        this.mDetailMsgId = id;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long time) {
        this.mUpdateTime = time;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int count) {
        this.mUnreadCount = count;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int count) {
        this.mTotalCount = count;
    }

    public int getTrashCount() {
        return mTrashCount;
    }

    public void setTrashCount(int count) {
        this.mTrashCount = count;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        this.mGroup = group;
    }

    /**
     * Copies the account, content type, content, detail id, update time and group from the detail.
     * The id and the three counts are left as they are, so calling it on a loaded summary replaces
     * its latest message while keeping its row and counters. A detail whose id is still 0 gives a
     * detail_msg_id of 0, and a detail whose group was never set gives a null group.
     */
    public void setMessage(MessageDetailEntity msgDetail) {
        this.mAccountNumber = msgDetail.getAccountNumber();
        this.mContentType = msgDetail.getContentType();
        this.mContent = msgDetail.getContent();
        this.mDetailMsgId = msgDetail.getId();
        this.mUpdateTime = msgDetail.getUpdateTime();
        this.mGroup = msgDetail.getGroup();
    }

    @Override
    public MessageEntity loadCursor(Cursor c) {
        // Reads the cursor's current row by column name without moving it; the in-memory-only
        // fields are left unchanged.
        this.mId = CursorUtil.parseLong(c, KEY_ID);
        this.mAccountNumber = CursorUtil.parseStr(c, KEY_ACCOUNT_INDEX);
        this.mContentType = CursorUtil.parseInt(c, KEY_CONTENT_TYPE);
        this.mContent = CursorUtil.parseStr(c, KEY_CONTENT);
        this.mDetailMsgId = CursorUtil.parseLong(c, KEY_DETAIL_MSG_ID);
        this.mUpdateTime = CursorUtil.parseLong(c, KEY_UPDATE_TIME);
        this.mUnreadCount = CursorUtil.parseInt(c, KEY_UNREAD_COUNT);
        this.mTotalCount = CursorUtil.parseInt(c, KEY_TOTAL_COUNT);
        this.mTrashCount = CursorUtil.parseInt(c, KEY_TRASH_COUNT);
        this.mGroup = CursorUtil.parseStr(c, KEY_GROUP);
        return this;
    }

    @Override
    public void loadMap(Map<String, Object> map) {
        // Mirror of loadCursor over a map shaped like the one toMap returns.
        this.mId = MapUtil.parseLong(map, KEY_ID);
        this.mAccountNumber = MapUtil.parseStr(map, KEY_ACCOUNT_INDEX);
        this.mContentType = MapUtil.parseInt(map, KEY_CONTENT_TYPE);
        this.mContent = MapUtil.parseStr(map, KEY_CONTENT);
        this.mDetailMsgId = MapUtil.parseLong(map, KEY_DETAIL_MSG_ID);
        this.mUpdateTime = MapUtil.parseLong(map, KEY_UPDATE_TIME);
        this.mUnreadCount = MapUtil.parseInt(map, KEY_UNREAD_COUNT);
        this.mTotalCount = MapUtil.parseInt(map, KEY_TOTAL_COUNT);
        this.mTrashCount = MapUtil.parseInt(map, KEY_TRASH_COUNT);
        this.mGroup = MapUtil.parseStr(map, KEY_GROUP);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Id only when positive, so a summary not yet stored gets its key from AUTOINCREMENT.
        if (this.mId > 0) {
            cv.put(KEY_ID, this.mId);
        }
        // All other stored columns are always written, so an update replaces every one of them.
        cv.put(KEY_ACCOUNT_INDEX, this.mAccountNumber);
        cv.put(KEY_CONTENT_TYPE, this.mContentType);
        cv.put(KEY_CONTENT, this.mContent);
        cv.put(KEY_DETAIL_MSG_ID, this.mDetailMsgId);
        cv.put(KEY_UPDATE_TIME, this.mUpdateTime);
        cv.put(KEY_UNREAD_COUNT, this.mUnreadCount);
        cv.put(KEY_TOTAL_COUNT, this.mTotalCount);
        cv.put(KEY_TRASH_COUNT, this.mTrashCount);
        cv.put(KEY_GROUP, this.mGroup);
        return cv;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (this.mId > 0) {
            map.put(KEY_ID, this.mId);
        }
        map.put( KEY_ACCOUNT_INDEX, this.mAccountNumber);
        map.put( KEY_CONTENT_TYPE, this.mContentType);
        map.put( KEY_CONTENT, this.mContent);
        map.put( KEY_DETAIL_MSG_ID, this.mDetailMsgId);
        map.put( KEY_UPDATE_TIME, this.mUpdateTime);
        map.put( KEY_UNREAD_COUNT, this.mUnreadCount);
        map.put( KEY_TOTAL_COUNT, this.mTotalCount);
        map.put( KEY_TRASH_COUNT, this.mTrashCount);
        map.put( KEY_GROUP, this.mGroup);
        return map;
    }

    /**
     * One entity per row, starting at the first row and stopping after the last; the cursor is
     * left after the last row and is not closed, and an empty cursor gives an empty list.
     */
    public static List<MessageEntity> cursorToList(android.database.Cursor cursor) {
        List<MessageEntity> list = new ArrayList<MessageEntity>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MessageEntity t = new MessageEntity();
            t.loadCursor(cursor);
            list.add(t);
            cursor.moveToNext();
        }
        return list;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
