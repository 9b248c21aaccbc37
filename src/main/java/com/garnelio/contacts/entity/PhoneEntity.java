/*
 * Holds one phone-number row read from the Android contacts provider. loadCursor copies the
 * cursor's current row into the fields and returns this, so a caller can create, fill and use an
 * entity in one expression. The full constructor and the setters fill the same fields directly,
 * and the getters expose them. The lookup URI is not read from the cursor; loadCursor builds it
 * from the contact id.
 */
package com.garnelio.contacts.entity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import com.garnelio.common.BaseEntity;

import java.util.Map;

public class PhoneEntity extends BaseEntity<PhoneEntity>{

	private static final long serialVersionUID = 1L;
	private long mPhoneId;
	private long mContactId;
	private long mRawContactId;
	/**
	 * Built in loadCursor by appending the contact id to Contacts.CONTENT_URI; for example,
	 * contact id 42 gives the Contacts content URI ending in /42.
	 */
	private Uri mLookupUri;//联系人详细信息的URI
	private String mDisplayName;//联系人名称
	/**
	 * Read with getInt, so it holds one of the Phone.TYPE_* integer codes rather than a display
	 * string.
	 */
	private int mPhoneType;//电话类型，从data里的data2中获取
	private String mPhoneCustomLabel;//用户自定义电话类型，从data里的data3中获取
	private String mPhoneNumber;//联系人的电话号码
	private long mPhotoId;
	private String mPhotoUri;
	
	public PhoneEntity() {
		super();
	}
	
	public PhoneEntity(long phoneId, long contactId, long rawContactId, Uri lookupUri, String displayName, int phoneType,
			String phoneCustomLabel, String phoneNumber, long photoId, String photoUri) {
		super();
		mPhoneId = phoneId;
		mContactId = contactId;
		mRawContactId = rawContactId;
		mLookupUri = lookupUri;
		mDisplayName = displayName;
		mPhoneType = phoneType;
		mPhoneCustomLabel = phoneCustomLabel;
		mPhoneNumber = phoneNumber;
		mPhotoId = photoId;
		mPhotoUri = photoUri;
	}

	public long getPhoneId() {
		return mPhoneId;
	}

	public void setPhoneId(long mId) {
		this.mPhoneId = mId;
	}

	public long getContactId() {
		return mContactId;
	}

	public void setContactId(long contactId) {
		this.mContactId = contactId;
	}

	public long getRawContactId() {
		return mRawContactId;
	}

	public void setRawContactId(long rawContactId) {
		this.mRawContactId = rawContactId;
	}

	public Uri getLookupUri() {
		return mLookupUri;
	}

	public void setLookupUri(Uri lookupUri) {
		this.mLookupUri = lookupUri;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	public int getPhoneType() {
		return mPhoneType;
	}

	public void setPhoneType(int phoneType) {
		this.mPhoneType = phoneType;
	}
	
	public String getPhoneCustomLabel() {
		return mPhoneCustomLabel;
	}

	public void setPhoneCustomLabel(String phoneCustomLabel) {
		this.mPhoneCustomLabel = phoneCustomLabel;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public long getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(long photoId) {
		this.mPhotoId = photoId;
	}
	
	public String getPhotoUri() {
		return mPhotoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.mPhotoUri = photoUri;
	}
	
	@Override
	public ContentValues toContentValues() {
		return null;
	}

	@Override
	public Map<String, Object> toMap() {
		return null;
	}
	
	/**
	 * Reads each column by name from the row the cursor is positioned on, so the cursor must
	 * already be moved onto a row, and its projection must include every column named here. Every
	 * field is overwritten, so a reused instance keeps nothing from an earlier row.
	 */
	@Override
	public PhoneEntity loadCursor(Cursor cursor) {
		//获取联系人时需要的数据
        this.mContactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
        // Phone._ID is the id of this phone data row, not of the contact; a contact with several
        // numbers yields several rows with the same contact id and different phone ids.
        this.mPhoneId = cursor.getLong(cursor.getColumnIndex(Phone._ID));
        // Must come after the contact id is read, because it uses mContactId rather than a cursor
        // column.
        this.mLookupUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactId);
        // 获取联系人名字
        this.mDisplayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        //获取联系人头像的ID
        this.mPhotoId = cursor.getLong(cursor.getColumnIndex(Photo.PHOTO_ID));
        // The raw contact id is kept alongside the aggregated contact id, since one contact can
        // merge several raw contacts.
        this.mRawContactId = cursor.getLong(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
        //获取电话类型
        this.mPhoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
        this.mPhoneCustomLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
        //正常电话号是这个
        this.mPhoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        // Looked up by the literal column name; getString yields null when that column is NULL in
        // the row.
        this.mPhotoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
		return this;
	}
	
	@Override
	public void loadMap(Map<String, Object> map) {
		
	}

}
