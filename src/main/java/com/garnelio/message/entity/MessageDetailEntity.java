/*
 * Represents one message row and moves it between a Cursor, a Map, ContentValues and fields. The
 * row holds contact number, account, content and its type, time-zone offset, creation, update and
 * planned-send times, state, direction, group and lock flag. The readers take every column by
 * name; the writers put every column back and add the id only when it is positive, so an unsaved
 * entity inserts as a new row. The lock flag is a boolean in memory and integer 1 or 0 in storage.
 * The table SQL declares a foreign key on the group and account columns pointing at the message
 * table with cascading delete, and cursorToList turns a whole result set into entities.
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

public class MessageDetailEntity extends BaseEntity<MessageDetailEntity> {


    public static final String TABLE_NAME = "message_detail";

    /** consts */

    /*
     * state  STATE_RECV_UNREAD: 未读, STATE_RECV_SEEN:已读;
     * state  STATE_SEND_WAIT:等待发送, STATE_SENDING:正在发送, STATE_SEND_FAIL:发送失败, STATE_SEND_OK:发送成功,
     *        STATE_SEND_PLAN_TO:定时发送, STATE_DRAFT:草稿;
     * */
    public static final int STATE_UNKNOWN = 0;

    /**
     * Send-side states, stored in msg_state; STATE_UNKNOWN (0) is also the field default.
     */
    public static final int STATE_SEND_WAIT = 1;
    public static final int STATE_SENDING = 2;
    public static final int STATE_SEND_FAIL = 3;
    public static final int STATE_SEND_OK = 4;
    public static final int STATE_SEND_PLAN_TO = 5;
    public static final int STATE_DRAFT = 6;


    /**
     * Receive-side states start at 257, far above the send states 1 to 6, so one msg_state column
     * holds both sets without overlap.
     */
    public static final int STATE_RECV_UNREAD = 257;
    public static final int STATE_RECV_SEEN = 258;


    /**
     * Codes for content_type; whatever the code, the content itself is kept in the single TEXT
     * content column.
     */
    public static final int CONTENT_TEXT = 1;
    public static final int CONTENT_PHOTO_URI = 2;
    public static final int CONTENT_AUDIO_URI = 3;
    public static final int CONTENT_ATTACHMENT_URI = 4;

    /**
     * Direction codes stored in msg_type; a fresh entity has 0, which is neither.
     */
    public static final int MESSAGE_IN = 1;
    public static final int MESSAGE_OUT = 2;

    /** Primary Key */
    public static final String KEY_ID = "_id";                         //整型;id
    public static final String KEY_CONTACT_NUMBER = "contact_number"; //字符串;联系人電話號碼
    public static final String KEY_ACCOUNT_INDEX = "account_index";                 //字符串;账号
    public static final String KEY_CONTENT = "content";                      //字符串;消息内容，可以为多种，如文本、图片等
    public static final String KEY_CONTENT_TYPE = "content_type";                  //整型;内容的类型，有文本、图片、音频、附件
    public static final String KEY_TIME_ZONE_OFFSET = "time_zone";                  //长整型;时区偏移
    public static final String KEY_CREATE_TIME = "create_time";                  //长整型;创建时间
    public static final String KEY_UPDATE_TIME = "update_time";                 //长整型;更新时间
    public static final String KEY_PLAN_SEND_TIME = "plan_send_time";                  //长整型;发送消息的时间，
    public static final String KEY_MSG_STATE = "msg_state";                    //整型;消息的状态如未读、已读、发送中、完成、失败
    public static final String KEY_MSG_TYPE   = "msg_type";                   //整型;消息类型，发件箱、收件箱
    public static final String KEY_GROUP_FLAG   = "group_flag";                   //整型;是否为群聊信息标志
    public static final String KEY_GROUP = "group_number";     //字符串;群聊账号，表唯一字符串
    public static final String KEY_LOCKED = "locked";                    //整型;该消息是否被锁定

    /** create table message_detail sql **/
    public static final String CREATE_DB_SQL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_CONTACT_NUMBER + " TEXT NOT NULL,"
                    + KEY_ACCOUNT_INDEX + " TEXT,"
                    + KEY_CONTENT + " TEXT,"
                    + KEY_CONTENT_TYPE + " INTEGER,"
                    + KEY_TIME_ZONE_OFFSET + " INTEGER,"
                    + KEY_CREATE_TIME + " INTEGER,"
                    + KEY_UPDATE_TIME + " INTEGER,"
                    + KEY_PLAN_SEND_TIME + " INTEGER,"
                    + KEY_MSG_STATE + " INTEGER,"
                    + KEY_MSG_TYPE + " INTEGER,"
                    + KEY_GROUP_FLAG + " INTEGER,"
                    + KEY_GROUP + " TEXT NOT NULL,"
                    + KEY_LOCKED + " INTEGER,"
                    + "FOREIGN KEY(" + KEY_GROUP + ","  + KEY_ACCOUNT_INDEX
                                                     + ") REFERENCES "
                    + MessageEntity.TABLE_NAME
                    + "(" + MessageEntity.KEY_GROUP  + "," + KEY_ACCOUNT_INDEX + ")"
                    + " on delete cascade);";

    private static final long serialVersionUID = 1L;

    /**
     * Leaves every field at its declared default; loadCursor or loadMap fill it afterwards, as
     * cursorToList does.
     */
    public MessageDetailEntity() {
        super();
    }

    /**
     * Defaults for a fresh entity: an id of 0 means not yet stored, and the other strings and
     * numbers start empty or 0.
     */
    private long mId = 0;     //消息id
    private String mContactNumber = ""; //联系人号码
    /**
     * Held in the account_index column.
     */
    private String mAccountNumber = ""; //账号
    private String mContent = ""; //文本内容
    private int mContentType = 0; //内容类型
    private long mTimezoneOffset = 0; //时区
    private long mCreateTime = 0; //创建时间
    private long mUpdateTime = 0; //更新时间
    private long mPlanSendTime = 0; //定时发送时间
    private int mMsgState = 0; //消息的状态
    private int mMsgType = 0; //发送还是接收
    /**
     * No initializer, so it starts at Java's default of 0.
     */
    private int mGroupFlag; //是否为群聊标志位
    /**
     * Starts null although group_number is NOT NULL, so it must be set before toContentValues is
     * used for an insert.
     */
    private String mGroup; //群聊号码
    private boolean mLocked = false; //该条消息是否被锁定

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getContactNumber() {
        return mContactNumber;
    }

    public void setContactNumber(String number) {
        this.mContactNumber=number;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public void setAccountNumber(String number) {
        this.mAccountNumber =number;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent=content;
    }

    public int getContentType() {
        return mContentType;
    }

    public void setContentType(int type) {
        this.mContentType=type;
    }

    public long getTimezoneOffset() {
        return mTimezoneOffset;
    }

    public void setTimezoneOffset(long offset) {
        this.mTimezoneOffset=offset;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long time) {
        this.mCreateTime=time;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long time) {
        this.mUpdateTime=time;
    }

    public long getPlanSendTime() {
        return mPlanSendTime;
    }

    public void setPlanSendTime(long time) {
        this.mPlanSendTime=time;
    }

    public int getMsgState() {
        return mMsgState;
    }

    public void setMsgState(int msgState) {
        this.mMsgState=msgState;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public void setMsgType(int type) {
        this.mMsgType=type;
    }

    /**
     * The group flag is stored as a plain integer; this class gives it no fixed values.
     */
    public int getGroupFlag() { return mGroupFlag; }

    public void setGroupFlag(int flag) {mGroupFlag = flag; }

    public String getGroup() { return mGroup; }

    public void setGroup(String group) {mGroup = group; }

    public boolean getLocked() { return mLocked; }

    public void setLocked(boolean locked) { mLocked = locked; }

    @Override
    public MessageDetailEntity loadCursor(Cursor c) {
        // Fills every field from the cursor's current row by column name; the cursor is not moved,
        // and this is returned for chaining.
        this.mId = CursorUtil.parseLong(c, KEY_ID);
        this.mContactNumber = CursorUtil.parseStr(c, KEY_CONTACT_NUMBER);
        this.mAccountNumber = CursorUtil.parseStr(c, KEY_ACCOUNT_INDEX);
        this.mContent = CursorUtil.parseStr(c, KEY_CONTENT);
        this.mContentType = CursorUtil.parseInt(c, KEY_CONTENT_TYPE);
        this.mTimezoneOffset = CursorUtil.parseLong(c, KEY_TIME_ZONE_OFFSET);
        this.mCreateTime = CursorUtil.parseLong(c, KEY_CREATE_TIME);
        this.mUpdateTime = CursorUtil.parseLong(c, KEY_UPDATE_TIME);
        this.mPlanSendTime = CursorUtil.parseLong(c, KEY_PLAN_SEND_TIME);
        this.mMsgState = CursorUtil.parseInt(c, KEY_MSG_STATE);
        this.mMsgType = CursorUtil.parseInt(c, KEY_MSG_TYPE);
        this.mGroupFlag = CursorUtil.parseInt(c,KEY_GROUP_FLAG);
        this.mGroup = CursorUtil.parseStr(c, KEY_GROUP);
        // Any nonzero stored value counts as locked: 1 or 2 give true, only 0 gives false.
        int lock_flag = CursorUtil.parseInt(c,KEY_LOCKED);
        if (lock_flag == 0)
            this.mLocked = false;
        else
            this.mLocked = true;
        return this;
    }

    @Override
    public void loadMap(Map<String, Object> map) {
        // Mirror of loadCursor over the map produced by toMap, with the same key names.
        this.mId = MapUtil.parseLong(map, KEY_ID);
        this.mContactNumber = MapUtil.parseStr(map, KEY_CONTACT_NUMBER);
        this.mAccountNumber = MapUtil.parseStr(map, KEY_ACCOUNT_INDEX);
        this.mContent = MapUtil.parseStr(map, KEY_CONTENT);
        this.mContentType = MapUtil.parseInt(map, KEY_CONTENT_TYPE);
        this.mTimezoneOffset = MapUtil.parseLong(map, KEY_TIME_ZONE_OFFSET);
        this.mCreateTime = MapUtil.parseLong(map, KEY_CREATE_TIME);
        this.mUpdateTime = MapUtil.parseLong(map, KEY_UPDATE_TIME);
        this.mPlanSendTime = MapUtil.parseLong(map, KEY_PLAN_SEND_TIME);
        this.mMsgState = MapUtil.parseInt(map, KEY_MSG_STATE);
        this.mMsgType = MapUtil.parseInt(map, KEY_MSG_TYPE);
        this.mGroupFlag = MapUtil.parseInt(map,KEY_GROUP_FLAG);
        this.mGroup = MapUtil.parseStr(map, KEY_GROUP);
        // Same nonzero rule as loadCursor, so the 1 or 0 written by toMap reads back as the
        // original boolean.
        int lock_flag = MapUtil.parseInt(map,KEY_LOCKED);
        if (lock_flag == 0)
            this.mLocked = false;
        else
            this.mLocked = true;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Id goes in only when positive, leaving AUTOINCREMENT to pick it for a new row.
        if (this.mId > 0) {
            cv.put(KEY_ID, this.mId);
        }
        // Every other column is always written, so an update with these values overwrites all of
        // them, zeros and empty strings included.
        cv.put(KEY_CONTACT_NUMBER, this.mContactNumber);
        cv.put(KEY_ACCOUNT_INDEX, this.mAccountNumber);
        cv.put(KEY_CONTENT, this.mContent);
        cv.put(KEY_CONTENT_TYPE, this.mContentType);
        cv.put(KEY_TIME_ZONE_OFFSET, this.mTimezoneOffset);
        cv.put(KEY_CREATE_TIME, this.mCreateTime);
        cv.put(KEY_UPDATE_TIME, this.mUpdateTime);
        cv.put(KEY_PLAN_SEND_TIME, this.mPlanSendTime);
        cv.put(KEY_MSG_STATE, this.mMsgState);
        cv.put(KEY_MSG_TYPE, this.mMsgType);
        cv.put(KEY_GROUP_FLAG,this.mGroupFlag);
        cv.put(KEY_GROUP, this.mGroup);
        // Locked is written as 1 or 0 to match the INTEGER column and the nonzero test in the
        // readers.
        cv.put(KEY_LOCKED, this.mLocked?1:0);
        return cv;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (this.mId > 0) {
            map.put(KEY_ID, this.mId);
        }
        map.put(KEY_CONTACT_NUMBER, this.mContactNumber);
        map.put(KEY_ACCOUNT_INDEX, this.mAccountNumber);
        map.put(KEY_CONTENT, this.mContent);
        map.put(KEY_CONTENT_TYPE, this.mContentType);
        map.put(KEY_TIME_ZONE_OFFSET, this.mTimezoneOffset);
        map.put(KEY_CREATE_TIME, this.mCreateTime);
        map.put(KEY_UPDATE_TIME, this.mUpdateTime);
        map.put(KEY_PLAN_SEND_TIME, this.mPlanSendTime);
        map.put(KEY_MSG_STATE, this.mMsgState);
        map.put(KEY_MSG_TYPE, this.mMsgType);
        map.put(KEY_GROUP_FLAG,this.mGroupFlag);
        map.put(KEY_GROUP, this.mGroup);
        // Same 1 or 0 form as toContentValues, keeping the map in the stored shape.
        map.put(KEY_LOCKED, this.mLocked?1:0);
        return map;
    }


    /**
     * Builds one entity per row, with the list presized to the row count. It moves the cursor to
     * the first row and walks until past the last, so the cursor is left after the last row; an
     * empty cursor yields an empty list. The cursor is not closed here.
     */
    public static List<MessageDetailEntity> cursorToList(android.database.Cursor cursor) {
        List<MessageDetailEntity> list = new ArrayList<MessageDetailEntity>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // A new entity per row is needed because loadCursor overwrites the fields of the
            // object it is called on.
            MessageDetailEntity t = new MessageDetailEntity();
            t.loadCursor(cursor);
            list.add(t);
            cursor.moveToNext();
        }
        return list;
    }

}
