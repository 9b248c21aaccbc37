/*
 * Maps one contact row (id, photo URI, phone number, display name) between a database Cursor, a
 * generic Map, ContentValues and plain fields, and carries the SQL that creates its table.
 * loadCursor and loadMap fill the fields from a row. toContentValues and toMap turn them back,
 * both leaving out an id that is not positive and a null photo. Because phone_number is NOT NULL
 * UNIQUE, two entities with the same number cannot both be inserted.
 */
package com.garnelio.message.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garnelio.common.BaseEntity;
import com.garnelio.common.CursorUtil;
import com.garnelio.common.MapUtil;

import java.util.HashMap;
import java.util.Map;

public class MessageContactEntity extends BaseEntity<MessageContactEntity> {


    public static final String TABLE_NAME = "message_contact";


    /** Primary Key */
    public static final String KEY_ID = "_id";                         //整型;id
    public static final String KEY_PHOTO_URI = "photo_uri";                      //字符串; 头像
    public static final String KEY_PHONE_NUMBER = "phone_number";                 //字符串; 电话号码
    public static final String KEY_DISPLAY_NAME = "display_name";                  //字符串; 名称

    /** create table message_contact sql **/
    public static final String CREATE_DB_SQL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_PHOTO_URI + " TEXT,"
                    + KEY_PHONE_NUMBER + " TEXT NOT NULL UNIQUE,"
                    + KEY_DISPLAY_NAME + " TEXT" + ");";

    /**
     * Identity projection: each column name maps to itself, so a query using it exposes the four
     * columns under their stored names.
     */
    public static final HashMap<String, String> sProjMap = new HashMap<String, String>();

    static {
        // projection map
        sProjMap.put(KEY_ID, KEY_ID);
        sProjMap.put(KEY_PHOTO_URI, KEY_PHOTO_URI);
        sProjMap.put(KEY_PHONE_NUMBER, KEY_PHONE_NUMBER);
        sProjMap.put(KEY_DISPLAY_NAME, KEY_DISPLAY_NAME);
    }

    private static final long serialVersionUID = 1L;

    public MessageContactEntity() {
        super();
    }

    /**
     * An id of 0 marks an entity not yet stored; the writers omit it so the AUTOINCREMENT key is
     * assigned on insert.
     */
    private long mId = 0;     //联系人id
    private Uri mPhotoUri = null;  //头像地址
    private String mPhoneNumber = ""; //電話號碼
    private String mDisplayName = ""; //賬號顯示名稱

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(Uri photo) {
        this.mPhotoUri=photo;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String number) {
        this.mPhoneNumber=number;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        this.mDisplayName=name;
    }


    @Override
    public MessageContactEntity loadCursor(Cursor c) {
        // Reads the cursor's current row by column name without moving the cursor, and returns
        // this so the call can be chained.
        this.mId = CursorUtil.parseLong(c, KEY_ID);
        this.mPhotoUri = CursorUtil.parseUri(c, KEY_PHOTO_URI);
        this.mPhoneNumber = CursorUtil.parseStr(c, KEY_PHONE_NUMBER);
        this.mDisplayName = CursorUtil.parseStr(c, KEY_DISPLAY_NAME);
        return this;
    }

    @Override
    public void loadMap(Map<String, Object> map) {
        this.mId = MapUtil.parseLong(map, KEY_ID);
        this.mPhotoUri = MapUtil.parseUri(map, KEY_PHOTO_URI);
        this.mPhoneNumber = MapUtil.parseStr(map, KEY_PHONE_NUMBER);
        this.mDisplayName = MapUtil.parseStr(map, KEY_DISPLAY_NAME);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (this.mId > 0) {
            cv.put(KEY_ID, this.mId);
        }
        // A null photo is left out, so the column is NULL on insert and untouched on update.
        if (this.mPhotoUri != null) {
            cv.put(KEY_PHOTO_URI, this.mPhotoUri.toString());
        }
           // The number is always written; the column is NOT NULL, so a null number makes the
           // insert fail.
           cv.put(KEY_PHONE_NUMBER, this.mPhoneNumber);
           cv.put(KEY_DISPLAY_NAME, this.mDisplayName);
        return cv;
    }

    @Override
    public Map<String, Object> toMap() {
        // Same omission rules as toContentValues, with the photo as a string, so the result can be
        // fed back to loadMap.
        Map<String, Object> map = new HashMap<String, Object>();
        if (this.mId > 0) {
            map.put(KEY_ID, this.mId);
        }
        if (this.mPhotoUri != null) {
            map.put(KEY_PHOTO_URI, this.mPhotoUri.toString());
        }
        map.put(KEY_PHONE_NUMBER, this.mPhoneNumber);
        map.put(KEY_DISPLAY_NAME, this.mDisplayName);
        return map;
    }


}
