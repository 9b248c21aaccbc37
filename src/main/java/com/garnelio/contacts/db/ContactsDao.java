/*
 * Reads and writes the Android contacts provider for a dialer. It deletes and stars contacts,
 * looks up names, photos and ringtones by phone number or SIP address, and queues
 * ContentProviderOperation edits for number and SIP rows, which the caller applies in a batch.
 * getContactsPhoneMap with sync true rebuilds static caches from phone and SIP data rows and
 * broadcasts ACTION_CONTACTS_DATA_CHANGED: a list of contact rows plus number-to-name,
 * number-to-ID and SIP-to-name maps. The name getters read only those caches, so they return null
 * until a sync has run. The add, update and delete helpers only append to the given ops list and
 * never touch the provider themselves.
 */
package com.garnelio.contacts.db;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.garnelio.common.Log;
import com.garnelio.common.PhoneNumberUtils;
import com.garnelio.contacts.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsDao {
	/**
	 * Keys shared by the item maps built below and by the history maps that callers pass in for
	 * updating.
	 */
	public static final String CONTACT_ID = "contact_id";
	public static final String CONTACT_NUMBER = "contacts_number";
	public static final String CONTACT_NAME = "contacts_name";
	public static final String PHOTO_URI = "photo_uri";
	public static final String PHOTO_ID = "photo_id";
	public static final String ID = "id";
	public static final String DATE = "date";
	public static final String IS_FROM_HISTORY = "is_from_history";
	public static final String IS_FROM_LOCAL_HISTORY = "is_from_local_history";
	// 拨打号（有时联系人本身号码和通话记录本地号码的不一样，例如：-，空格）
	public static final String CONTACT_NORMALIZE_NUMBER = "normalize_number";
	public static final String CONTACT_T9KEY = "t9key";
	public static final String CONTACT_T9KEY_FIRST_LETTER = "t9keyfl";
	public static final String CONTACT_RINGTONE = "contacts_ringtone";
	public static final String ACCOUNT_INDEX = "account_index";
	public static final String ICON = "icon";
	public static final String MEDIA_TYPE = "media_type";
	/**
	 * Action of the broadcast sent after every sync of the caches, whether or not the reload query
	 * succeeded.
	 */
	public static final String ACTION_CONTACTS_DATA_CHANGED = "com.garnelio.contacts_data_changed";

	/**
	 * Cache of one map per distinct normalized number, keyed by the string constants above. Only a
	 * sync in getContactsPhoneMap clears and refills it, and each result of that method copies it.
	 */
	private static final List<Map<String, Object>> mContactDataList = new ArrayList<Map<String, Object>>();
	/**
	 * Maps both the trimmed number and its normalized form to the display name, which may be null
	 * or empty. getContactNameByPhoneNumber and the history update look up exact keys here.
	 */
	private static final Map<String, String> mNumberNameMap = new HashMap<String, String>();
	/**
	 * Uses the same two-key scheme as mNumberNameMap, but is filled only from SIP address rows.
	 */
	private static final Map<String, String> mSipNumberNameMap = new HashMap<String, String>(); // for sip address

	/**
	 * Maps trimmed and normalized numbers to the contact ID. The history update needs a hit here
	 * as well as a non-empty name before it rewrites an entry.
	 */
	private static final Map<String, Long> mNumberContactIdMap = new HashMap<String, Long>();

	/**
	 * Phone kinds in a fixed order. Each entry's index equals its position because buildPhoneType
	 * reads the list size just before the entry is added, so reordering these calls changes the
	 * indexes. Example: TYPE_MOBILE gets index 0, TYPE_HOME 1 and TYPE_WORK 2.
	 */
	public static final List<EditType> mPhoneTypeList = new ArrayList<EditType>();
	static {
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_MOBILE));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_HOME));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_WORK));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_FAX_WORK).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_FAX_HOME).setSecondary(true));

		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_PAGER).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_OTHER));
		// The custom type is the only entry with a custom column, naming Phone.LABEL. The data-ID
		// update overload writes a label only through that column.
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_CUSTOM).setCustomColumn(Phone.LABEL));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_CALLBACK).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_CAR).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_COMPANY_MAIN).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_ISDN).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_MAIN).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_OTHER_FAX).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_RADIO).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_TELEX).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_TTY_TDD).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_WORK_MOBILE).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_WORK_PAGER).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_ASSISTANT).setSecondary(true));
		mPhoneTypeList.add(buildPhoneType(Phone.TYPE_MMS).setSecondary(true));
	}

	/**
	 * Describes one phone kind: the provider type code, a label given as a string resource or a
	 * literal string, and display flags. Equality and hash use rawValue alone, so two instances
	 * with the same type code but different labels count as equal.
	 */
	public static class EditType {

		/**
		 * Position in mPhoneTypeList for instances made by buildPhoneType.
		 */
		public int index;
		public int rawValue;
		public int labelRes;
		public String labelString;
		public boolean secondary;
		/**
		 * Both constructors set this to -1, and only setSpecificMax changes it.
		 */
		public int specificMax;
		public String customColumn;

		public EditType(int index, int rawValue, int labelRes) {
			this.index = index;
			this.rawValue = rawValue;
			this.labelRes = labelRes;
			this.specificMax = -1;
		}

		/**
		 * Leaves index and labelRes at 0, so getLabel returns labelString for instances made this
		 * way.
		 */
		public EditType(int rawValue, String labelString) {
			this.rawValue = rawValue;
			this.labelString = labelString;
			this.specificMax = -1;
		}

		public EditType setSecondary(boolean secondary) {
			this.secondary = secondary;
			return this;
		}

		public EditType setSpecificMax(int specificMax) {
			this.specificMax = specificMax;
			return this;
		}

		public EditType setCustomColumn(String customColumn) {
			this.customColumn = customColumn;
			return this;
		}

		/**
		 * Prefers the string resource when labelRes is positive. Otherwise it returns labelString,
		 * which stays null for instances from the first constructor.
		 */
		public String getLabel(Context context) {
			if (labelRes > 0) {
				return context.getString(labelRes);
			} else {
				return labelString;
			}
		}

		/**
		 * Only the type code is compared, so contains and indexOf on mPhoneTypeList find an entry
		 * from any instance with the same rawValue.
		 */
		@Override
		public boolean equals(Object object) {
			if (object instanceof EditType) {
				EditType other = (EditType) object;
				return (other.rawValue == rawValue);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return rawValue;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " rawValue=" + rawValue + " labelRes=" + labelRes
					+ " secondary=" + secondary + " specificMax=" + specificMax
					+ " customColumn=" + customColumn;
		}
	}

	/**
	 * Searches mPhoneTypeList linearly by provider type code, unboxing type for the comparison.
	 * Returns null for a null type or for a code not in the list.
	 */
	public static EditType getPhoneEditType(Integer type) {
		if(null == type){
			return null;
		}
		for(EditType phoneType: mPhoneTypeList){
			if(phoneType.rawValue == type){
				return phoneType;
			}
		}
		return null;
	}

	/**
	 * Must be called before its result is added, since the list size at this moment becomes the
	 * new entry's index. The label resource is the platform's default label for that type.
	 */
	protected static EditType buildPhoneType(int type) {
		return new EditType(mPhoneTypeList.size(), type, Phone.getTypeLabelResource(type));
	}

	/**
	 * Deletes the aggregated contact by its ID through the Contacts URI. Returns true only when
	 * the provider reports at least one deleted row, and false when none matched or the delete
	 * threw.
	 */
	public static boolean deleteContact(Context context, long id){
		boolean result = false;
		try {
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
			if(context.getContentResolver().delete(uri, null, null) > 0){
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes contacts in batches of at most 490 operations each; ids must not be null. Returns
	 * false for an empty list, and false if any batch fails, though later batches still run.
	 * Example: 1000 IDs produce batches of 490, 490 and 20.
	 */
	public static boolean deleteContacts(Context context, List<Long> ids){
		boolean result = false;
		if(ids.size() > 0){
			result = true;
			int batchNum = 490;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			for(Long id:ids){
				Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
				ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newDelete(uri);
				ops.add(opBuilder.build());

				if(ops.size() >= batchNum){
					boolean isOk = deleteContactsIndb(context,ops);
					// Keeps result true only while every batch succeeds; one failed batch makes it
					// false for good.
					result = isOk? result: isOk;
					ops.clear();
				}
			}

			// Sends the remainder that did not fill a whole batch.
			if(ops.size() > 0){
				boolean isOk = deleteContactsIndb(context,ops);
				result = isOk? result: isOk;
			}

		}
		return result;
	}


	/**
	 * Applies one batch to the contacts authority. An empty list or any exception gives false, and
	 * the exception message is only logged.
	 */
	private static boolean deleteContactsIndb(Context context,ArrayList<ContentProviderOperation> ops){
		if (ops.size() > 0) {
			try {
				context.getContentResolver().applyBatch(	ContactsContract.AUTHORITY,	ops);
				return true;
			} catch (Exception e) {
				Log.e("Exceptoin deleteContacts: " + e.getMessage());
			}
		}

		return false;
	}

	/**
	 * Sets the starred flag on every raw contact belonging to the contact ID. Returns true when at
	 * least one raw contact row was updated, and false on no match or an exception.
	 */
	public static boolean changeFavouriteContact(Context context, long id, int favourite) {
		boolean result = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(Contacts.STARRED, favourite);
			Uri uri = RawContacts.CONTENT_URI;
			String where = RawContacts.CONTACT_ID + " =? ";
			String[] selectionArgs = { id + "" };
			int rows = context.getContentResolver().update(uri, contentValues,
					where, selectionArgs);
			result = rows > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean isStarred(Context context, long id) {
		boolean starred = false;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Contacts.CONTENT_URI, new String[] { Contacts.STARRED },
					Contacts._ID + " =? ", new String[] { id + "" },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				// Only a stored value of exactly 1 counts as starred. A missing contact or a query
				// error leaves false.
				starred = cursor.getInt(0) == 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return starred;
	}

	/**
	 * Does an exact-key lookup in the sync cache, so the number must match either the trimmed
	 * stored form or its normalized form.
	 */
	public static String getContactNameByPhoneNumber(Context context, String number){
		return mNumberNameMap.get(number);
	}

	/**
	 * Answers only from SIP rows cached by the last sync, and returns null when none matched.
	 */
	public static String getDisplayNameBySipNumber(Context context, String sipNumber) {
		return mSipNumberNameMap.get(sipNumber);
	}
	/**
	 * sync 为 true 时重新加载联系人号码缓存，然后用缓存更新历史记录中的联系人姓名和 ID。
	 */
	public static List<Map<String, Object>> getContactsPhoneMap(Context context, List<Map<String, Object>> historyList, boolean sync) {
		// The returned list is new but holds the same cached item maps. Changing the list does not
		// touch the cache, but changing an item does.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// Without a context, or with sync false, the reload is skipped and the current cache is
		// just copied; the cache is empty before the first sync.
		if (context != null && sync) {
			mContactDataList.clear();
			mNumberNameMap.clear();
			mNumberContactIdMap.clear();
			mSipNumberNameMap.clear();
			Cursor cursor = null;
			try {
				// Reads phone and SIP data rows in one query. No sort order is given, so which row
				// wins for a repeated number depends on the provider's row order.
				cursor = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[]{
								ContactsContract.Data.DISPLAY_NAME,
								ContactsContract.Data.CONTACT_ID,
								ContactsContract.Data.DATA1,
								ContactsContract.Data.MIMETYPE,
								ContactsContract.Data.PHOTO_ID,
								ContactsContract.Data.PHOTO_URI,
								ContactsContract.Data._ID
						},
						Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR " + Data.MIMETYPE + "='" + SipAddress.CONTENT_ITEM_TYPE + "'",
						null, null);

				if (cursor != null && cursor.moveToFirst()) {

					// Tracks the normalized numbers already taken during this sync.
					Set<String> addedNumber = new HashSet<String>();

					do {
						String number = cursor.getString(cursor.getColumnIndex(Data.DATA1));
						String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
						if (!TextUtils.isEmpty(number)) {
							number = number.trim(); // 去掉首尾空格
							String normalizeNumber = PhoneNumberUtils.normalizeNumberF(number);
							// Only the first row per normalized number is kept. A later row with
							// the same normalized number, even for another contact, adds nothing
							// to the list or maps. Example: if two contacts store numbers that
							// normalize alike, lookups for both resolve to whichever row came
							// first.
							if (addedNumber.add(normalizeNumber)) {
								String contactName = cursor.getString(cursor
										.getColumnIndex(Data.DISPLAY_NAME));
								long dataID = cursor.getLong(cursor.getColumnIndex(Data._ID));
								long contactId = cursor.getLong(cursor
										.getColumnIndex(Data.CONTACT_ID));
								long photoID = cursor.getLong(cursor
										.getColumnIndex(Data.PHOTO_ID));
								String photoUri = cursor.getString(cursor
										.getColumnIndex(Data.PHOTO_URI));

								// Each kept number goes in under both forms, so lookups work with
								// either the trimmed or the normalized string.
								mNumberNameMap.put(number, contactName);
								mNumberNameMap.put(normalizeNumber, contactName);
								if(SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)){
									mSipNumberNameMap.put(number,contactName);
									mSipNumberNameMap.put(normalizeNumber,contactName);
								}
								mNumberContactIdMap.put(number, contactId);
								mNumberContactIdMap.put(normalizeNumber, contactId);

								// The T9 keys and the list item fall back to the number when the
								// contact has no name. The maps above keep the null or empty name.
								contactName = TextUtils.isEmpty(contactName) ? number : contactName;
								String t9Key = ContactLocaleUtils.convertToT9(contactName);
								String t9KeyFirstLetter = ContactLocaleUtils.getT9FistLetter(contactName);

								Map<String, Object> item = new HashMap<String, Object>();
								item.put(CONTACT_ID, contactId);
								item.put(ID, dataID);
								item.put(CONTACT_NAME, contactName);
								item.put(CONTACT_NUMBER, number);
								item.put(PHOTO_ID, photoID);
								item.put(PHOTO_URI, photoUri);
								item.put(CONTACT_NORMALIZE_NUMBER, normalizeNumber);
								// Missing T9 keys become empty strings, so readers of the item
								// never see null for these keys.
								item.put(CONTACT_T9KEY, t9Key != null ? t9Key : "");
								item.put(CONTACT_T9KEY_FIRST_LETTER,t9KeyFirstLetter != null ? t9KeyFirstLetter : "");
								mContactDataList.add(item);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}

			// 通知其他类联系人数据已改变
			context.sendBroadcast(new Intent(ACTION_CONTACTS_DATA_CHANGED));
		}

		// Reached whether or not a sync ran. After a sync, the broadcast has already gone out,
		// even when the query threw and the cache stayed empty.
		result.addAll(mContactDataList);

		// 更新历史信息中的联系人信息
		if (historyList != null) {
			for (Map<String, Object> map : historyList) {
					String number = (String) map.get(CONTACT_NUMBER);
					if (!TextUtils.isEmpty(number)) {
						// History entries are matched by their stored number as an exact key and
						// updated in place in the caller's maps. Entries with no cached name or no
						// cached contact ID keep their old values.
						String contactName = mNumberNameMap.get(number);
						Object contactID = mNumberContactIdMap.get(number);
						if (!TextUtils.isEmpty(contactName) && contactID != null) {
							map.put(CONTACT_NAME, contactName);
							map.put(CONTACT_ID, contactID);
						}
					}
			}
		}

		return result;
	}


	/**
	 * Looks up one number in the provider and returns an item with ID, photo, name, number and
	 * ringtone, falling back to a SIP address match. When neither matches, the map is empty, so
	 * callers must expect missing keys.
	 */
	public static Map<String, Object> getContactsPhoneMap(Context context, String number) {
		Map<String, Object> item = new HashMap<String, Object>();
		String contactName = "";
		String contactNumber = "";
		String photoUri = null;
		Long photoID = -1L;
		Long contactId = -1L;
		String contactRingtone = null;
		boolean hasFinddata1 = false;
		if (!TextUtils.isEmpty(number) && context != null) {
			Cursor cursor = null;
			try {
				String[] projection = { Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.NUMBER,
						Phone.PHOTO_URI, Phone.PHOTO_ID, Phone.CUSTOM_RINGTONE };
				// API level 17 and up use the filter URI, which can return loose matches, so each
				// row is checked before it is accepted. Older levels ask for an exact NUMBER
				// match.
				if (Build.VERSION.SDK_INT >= 17) {
					String formatNumber = PhoneNumberUtils.formatNumber(number);
					Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, formatNumber);
					cursor = context.getContentResolver().query(uri, projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							// A row is accepted when its stored number equals the formatted input
							// or the raw input. It is also accepted when formatting gave a
							// non-empty string and the stored number normalizes to that string.
							// The first accepted row wins.
							contactNumber = cursor.getString(cursor.getColumnIndex(Data.DATA1));
							String norNumber = PhoneNumberUtils.normalizeNumberF(contactNumber);
							// 匹配格式化后的号码、原号码，或规范化后与格式化号码一致的号码
							if (TextUtils.equals(contactNumber, formatNumber)
									|| TextUtils.equals(contactNumber,number)
									|| (TextUtils.equals(formatNumber, norNumber) && !TextUtils
											.isEmpty(formatNumber))) {
								hasFinddata1 = true;
								contactName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
								contactName = contactName != null ? contactName : "";
								photoUri = cursor.getString(cursor.getColumnIndex(Data.PHOTO_URI));
								photoID = cursor.getLong(cursor.getColumnIndex(Data.PHOTO_ID));
								contactId = cursor.getLong(cursor.getColumnIndex(Data.CONTACT_ID));
								contactRingtone = cursor.getString(cursor.getColumnIndex(Data.CUSTOM_RINGTONE));
								break;
							}
						} while (cursor.moveToNext());
					}
				} else {
					// This is an exact text match only, so a number stored with other separators
					// is not found here and drops to the SIP lookup.
					String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "="
							+ "?";
					cursor = context.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection,
							new String[] { number }, null);
					if (cursor != null && cursor.moveToFirst()) {
						hasFinddata1 = true;
						contactNumber = cursor.getString(cursor.getColumnIndex(Data.DATA1));
						contactName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
						contactName = contactName != null ? contactName : "";
						photoUri = cursor.getString(cursor.getColumnIndex(Data.PHOTO_URI));
						photoID = cursor.getLong(cursor.getColumnIndex(Data.PHOTO_ID));
						contactId = cursor.getLong(cursor.getColumnIndex(Data.CONTACT_ID));
						contactRingtone = cursor.getString(cursor.getColumnIndex(Data.CUSTOM_RINGTONE));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Also taken when number is empty or context is null; the SIP lookup then returns an empty
		// map too.
		if (!hasFinddata1) {
			item = getContactsPhoneMapFromBySipNumber(context,number); // sip address
		} else {
			item.put(CONTACT_ID, contactId);
			item.put(PHOTO_URI, photoUri);
			item.put(PHOTO_ID, photoID);

			item.put(CONTACT_NAME, contactName);
			item.put(CONTACT_NUMBER, contactNumber);
			item.put(CONTACT_RINGTONE, contactRingtone);
		}
		return item;
	}

	/**
	 * Finds the first SIP data row whose stored address equals the argument exactly. An empty
	 * address, a null context, no match or a query error yields an empty map.
	 */
	public static Map<String, Object> getContactsPhoneMapFromBySipNumber(Context context, String address) {
		Map<String, Object> item = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(address) && context != null) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[]{
								ContactsContract.Data.DATA1,
								ContactsContract.Data.DISPLAY_NAME,
								ContactsContract.Data.CONTACT_ID,
								ContactsContract.Data.PHOTO_URI,
								ContactsContract.Data.PHOTO_ID,
								ContactsContract.Data.CUSTOM_RINGTONE,
						},
						ContactsContract.Data.MIMETYPE
								+ " = ?"
								+ " AND "
								+ ContactsContract.Data.DATA1 + "=?",
						new String[]{
								ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
								address},null);

				// Takes only the first matching row; any other contacts with the same address are
				// ignored.
				if (cursor != null && cursor.moveToFirst()) {
					String contactNumber = cursor.getString(cursor.getColumnIndex(Data.DATA1));
					String contactName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
					contactName = contactName != null ? contactName : "";
					String photoUri = cursor.getString(cursor.getColumnIndex(Data.PHOTO_URI));
					Long photoID = cursor.getLong(cursor.getColumnIndex(Data.PHOTO_ID));
					Long contactId = cursor.getLong(cursor.getColumnIndex(Data.CONTACT_ID));
					String contactRingtone = cursor.getString(cursor.getColumnIndex(Data.CUSTOM_RINGTONE));

					item.put(CONTACT_ID, contactId);
					item.put(PHOTO_URI, photoUri);
					item.put(PHOTO_ID, photoID);

					item.put(CONTACT_NAME, contactName);
					item.put(CONTACT_NUMBER, contactNumber);
					item.put(CONTACT_RINGTONE, contactRingtone);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return item;
	}
	/**
	 * 返回该号码对应联系人单独设置的铃声，没有设置时返回 null
	 */
	public static Uri getContactsRingtone(Context context,String number){
		String ringtoneUri = null;
		Uri ringtone = null;
		Map<String,Object> item = ContactsDao.getContactsPhoneMap(context,number);
		ringtoneUri = (String) item.get(ContactsDao.CONTACT_RINGTONE);
		// The stored ringtone string is parsed as-is. An empty map from the lookup yields a null
		// string, and so a null result.
		if(!TextUtils.isEmpty(ringtoneUri)){
			ringtone = Uri.parse(ringtoneUri);
		}
		return ringtone;
	}

	/**
	 * Loads a contact photo, trying the full photo blob of the data row photoId first and then the
	 * photo_uri stream. Returns null when both fail, since every error is caught.
	 */
	public static Bitmap getBitmpFromDb(Context context, String photo_uri,
			long photoId) {
		Bitmap bitmap = null;
		try {
			// A photoId of zero or below skips the blob read and goes straight to the URI.
			if (photoId > 0) {
				Cursor cursor = null;
				try {
					Uri personPhotoUri = ContentUris.withAppendedId(Data.CONTENT_URI, photoId);
					cursor = context.getContentResolver().query(personPhotoUri,
							new String[] { Photo.PHOTO }, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						byte[] photoBytes = cursor.getBlob(0);
						// An empty blob leaves bitmap null, so the URI fallback runs.
						if (photoBytes.length > 0) {
							bitmap = BitmapFactory.decodeByteArray(photoBytes, 0,
									photoBytes.length);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (cursor != null) {
							cursor.close();
						}
					} catch (Exception ex) {
						return bitmap;
					}
				}
			}

			// Runs only when the blob gave nothing. A missing file is ignored, and the stream is
			// closed even when decoding fails.
			if (bitmap == null && !TextUtils.isEmpty(photo_uri)) {
				try {
					Uri personUri = Uri.parse(photo_uri);
					InputStream in = context.getContentResolver().openInputStream(personUri);
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
				}
			}
		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * Returns the rounded contact photo, or the decoded default resource when no photo is found or
	 * an error occurs.
	 */
	public static Bitmap getRoundBitmp(Context context, String photo_uri,
			long photoId, int defaultResid) {
		Bitmap roundedBitmap = null;
		Bitmap defaultCover = null;
		try {
			// The default is decoded first so that the error path below can return it.
			defaultCover = BitmapFactory.decodeResource(context.getResources(),
					defaultResid);
			Bitmap tempCover = getBitmpFromDb(context, photo_uri, photoId);
			if (tempCover == null) {
				roundedBitmap = defaultCover;
			} else {
				roundedBitmap = BitmapUtil.getRoundedBitmap(tempCover);
				// In this branch only the rounded photo is returned, so the locally decoded
				// default is freed.
				defaultCover.recycle();
			}
		} catch (Exception e) {
			// If decoding the default itself threw, this is still null and the method returns
			// null.
			roundedBitmap = defaultCover;
			e.printStackTrace();
		}
		return roundedBitmap;
	}

	/**
	 * Uses the same photo lookup as getRoundBitmp but with no default, so null means the contact
	 * has no readable photo.
	 */
	public static Bitmap getRoundBitmpIfnull(Context context, String photo_uri,
			long photoId) {
		Bitmap roundedBitmap = null;
		Bitmap tempCover = getBitmpFromDb(context, photo_uri, photoId);
		if (tempCover == null) {
			roundedBitmap = null;
		} else {
			roundedBitmap = BitmapUtil.getRoundedBitmap(tempCover);
		}
		return roundedBitmap;
	}

	/**
	 * Returns the number from the contact's primary phone row, or else from any of its phone rows
	 * in provider order. Returns null when the contact has no phone rows or both queries fail.
	 */
	public static String getPlainPrimaryNumber(final Context context, final long
			contactId) {
		String resultNumber = null;
		Cursor cursor = null;

		try {
			// contactId is a long, so concatenating it into the selection yields a plain numeric
			// literal.
			cursor = context.getContentResolver()
					.query(CommonDataKinds.Phone.CONTENT_URI, new
							String[]{CommonDataKinds.Phone.DATA1}, CommonDataKinds.Phone.CONTACT_ID +
							" = " + contactId + " AND " + CommonDataKinds.Phone.IS_PRIMARY + " = " +
							"1", null, null);
			if (cursor != null && cursor.moveToFirst()) {
				resultNumber = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The second pass drops the primary condition and reuses the cursor variable after the
		// first cursor was closed.
		if (resultNumber == null) {
			try {
				cursor = context.getContentResolver()
						.query(CommonDataKinds.Phone.CONTENT_URI, new
								String[]{CommonDataKinds.Phone.DATA1}, CommonDataKinds.Phone
								.CONTACT_ID + " = " + contactId, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					resultNumber = cursor.getString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return resultNumber;
	}


	/**
	 * sip address
	 */
	public static void addSipAddressOrNumberToContact(Context context, ArrayList<ContentProviderOperation> ops,
													  String newNumberOrAddress, String rawContactID,
													  EditType newNumberType,boolean isCreatingNewContact,
													  boolean isSipAddress,String label) {
		// When creating a new contact, rows link to the raw contact inserted by operation 0 of the
		// same batch, so the caller must have put that insert first in ops. Otherwise rawContactID
		// names an existing raw contact.
		if(isCreatingNewContact){
			if(isSipAddress){
				// A new contact's SIP address is stored unchanged, unlike the existing-contact
				// branch below, which strips a leading sip: prefix. Both branches store the type
				// as custom with a fixed label.
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE,
								SipAddress.CONTENT_ITEM_TYPE)
						.withValue(SipAddress.SIP_ADDRESS,newNumberOrAddress)
						.withValue(SipAddress.TYPE, SipAddress.TYPE_CUSTOM)
						.withValue(SipAddress.LABEL,"G-Phone")
						.build());
			}else {
			// newNumberType must be non-null for number rows. Its type code is stored, and the
			// label is written whenever that code is custom.
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER,
							newNumberOrAddress)
					.withValue(Phone.TYPE, newNumberType.rawValue);
			if (newNumberType.rawValue == Phone.TYPE_CUSTOM) {
				builder.withValue(Phone.LABEL, label);
			}
			ops.add(builder.build());
			}
		}else {
			if (isSipAddress) {
				// Example: sip:1001 is stored as 1001.
				if(newNumberOrAddress.startsWith("sip:")){
					newNumberOrAddress = newNumberOrAddress.substring("sip:".length());
				}
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.RAW_CONTACT_ID, rawContactID)
						.withValue(Data.MIMETYPE,
								SipAddress.CONTENT_ITEM_TYPE)
						.withValue(SipAddress.SIP_ADDRESS, newNumberOrAddress)
						.withValue(SipAddress.TYPE, SipAddress.TYPE_CUSTOM)
						.withValue(SipAddress.LABEL,"G-Phone")
						.build());
			}else {
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.RAW_CONTACT_ID, rawContactID)
						.withValue(Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER,
								newNumberOrAddress)
						.withValue(Phone.TYPE, newNumberType.rawValue);
				// Here the label is written only when the custom type also names a custom column,
				// which the custom entry in mPhoneTypeList does.
				if (newNumberType.rawValue == Phone.TYPE_CUSTOM && newNumberType
						.customColumn !=
						null) {
					builder.withValue(Phone.LABEL, label);
				}
				ops.add(builder.build());
			}
		}
	}


	/**
	 * Queues an update that matches rows by contact ID and old value rather than by row ID, so
	 * every matching row across the contact's raw contacts changes. Only the number or address is
	 * rewritten; the stored type and label stay as they were.
	 */
	public static void updateSipAddressOrNumberForContact(Context context, ArrayList<ContentProviderOperation> ops, String oldNumberOrAddress,EditType oldNumberType
			, String newNumberOrAddress,EditType newNumberType, String contactID,
														  boolean isSipAddress) {
		// The new address loses a leading sip: prefix, but the old one is matched exactly as
		// given.
		if (isSipAddress) {
			if(newNumberOrAddress.startsWith("sip:")){
				newNumberOrAddress = newNumberOrAddress.substring("sip:".length());
			}
			String where = ContactsContract.Data.CONTACT_ID
					+ "=?"
					+ " AND "
					+ ContactsContract.Data.MIMETYPE
					+ "='"
					+ SipAddress.CONTENT_ITEM_TYPE
					+ "' AND "
					+ SipAddress.DATA + "=?";
			final String[] args = {
					String.valueOf(contactID),
					oldNumberOrAddress
			};
			ops.add(ContentProviderOperation
					.newUpdate(Data.CONTENT_URI)
					.withSelection(where, args)
					.withValue(Data.MIMETYPE,
							SipAddress.CONTENT_ITEM_TYPE)
					.withValue(SipAddress.SIP_ADDRESS,newNumberOrAddress)
					.build());
		}else {
			// Number rows must also match the old type code. If the caller passes the wrong old
			// type, nothing matches and no row changes when the batch is applied.
			String where = ContactsContract.Data.CONTACT_ID
					+ "=?"
					+ " AND "
					+ ContactsContract.Data.MIMETYPE
					+ "='"
					+ Phone.CONTENT_ITEM_TYPE
					+ "' AND "
					+ Phone.NUMBER + "=?" // phone_v2
					+ " AND " + Phone.TYPE + "=?";
			String[] args = null;
			// Custom-type rows must also match oldNumberType's label, its labelString when it has no
			// labelRes. Rows with other labels are left unchanged.
			if(oldNumberType.rawValue == Phone.TYPE_CUSTOM){
				where += " AND " + Phone.LABEL + "=?";
				args = new String[]{
						String.valueOf(contactID),
						oldNumberOrAddress,
						String.valueOf(oldNumberType.rawValue),
						oldNumberType.getLabel(context)
				};
			}else{
				args = new String[]{
						String.valueOf(contactID),
						oldNumberOrAddress,
						String.valueOf(oldNumberType.rawValue)
				};
			}
			ops.add(ContentProviderOperation
					.newUpdate(Data.CONTENT_URI)
					.withSelection(where, args)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER,
							newNumberOrAddress)
					.build());
		}
	}

	/**
	 * Queues an update for one data row by its ID: DATA1 gets the new value and, when a type is
	 * given, DATA2 gets its code. A label is written only when the type names a custom column and
	 * label is non-empty, so an existing label is never cleared here.
	 */
	public static void updateSipAddressOrNumberForContact(final Context context, final
	ArrayList<ContentProviderOperation> ops, final String newNumberOrAddress,
														  EditType newNumberType,final long dataID,final
														  String
			label) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris
				.withAppendedId(ContactsContract.Data.CONTENT_URI, dataID));
		builder.withValue(ContactsContract.Data.DATA1, newNumberOrAddress);
		if (newNumberType != null) {
			builder.withValue(ContactsContract.Data.DATA2, newNumberType.rawValue);
			if (newNumberType.customColumn != null && !TextUtils.isEmpty(label)) {
				builder.withValue(newNumberType.customColumn, label);
			}
		}

		ops.add(builder.build());
	}

	/**
	 * Queues a delete by contact ID and old value, with the same matching rules as the value-based
	 * update. It can therefore remove several rows of the contact at once.
	 */
	public static void deleteSipAddressOrNumberFromContact(Context context,
														   ArrayList<ContentProviderOperation> ops, String oldNumberOrAddress, EditType oldNumberType,
														   String contactID,
														   boolean isSipAddress) {
		String where = null;
		String[] args = null;
		if (isSipAddress) {
			where = ContactsContract.Data.CONTACT_ID
					+ "=?"
					+ " AND "
					+ ContactsContract.Data.MIMETYPE
					+ "= '"
					+ SipAddress.CONTENT_ITEM_TYPE
					+ "' AND "
					+ SipAddress.DATA + "=?";
			args = new String[]{
					String.valueOf(contactID),
					oldNumberOrAddress
			};
		}else {
			where = ContactsContract.Data.CONTACT_ID
					+ "=?"
					+ " AND "
					+ ContactsContract.Data.MIMETYPE
					+ "= '"
					+ Phone.CONTENT_ITEM_TYPE
					+ "' AND "
					+ Phone.NUMBER + "=?" // phone_v2
					+ " AND " + Phone.TYPE + "=?";
			if (oldNumberType.rawValue == Phone.TYPE_CUSTOM) {
				where += " AND " + Phone.LABEL + "=?";
				args = new String[]{
						String.valueOf(contactID),
						oldNumberOrAddress,
						String.valueOf(oldNumberType.rawValue),
						oldNumberType.getLabel(context)
				};
			} else {
				args = new String[]{
						String.valueOf(contactID),
						oldNumberOrAddress,
						String.valueOf(oldNumberType.rawValue)
				};
			}
		}

		// Nothing is removed until the caller applies ops.
		ops
				.add(ContentProviderOperation
						.newDelete(Data.CONTENT_URI)
						.withSelection(where, args)
						.build());
	}

	/**
	 * Queues a delete of a single data row by its ID. A dataId of zero or below adds nothing to
	 * ops.
	 */
	public static void deleteSipAddressOrNumberFromContact(final Context context,
														   final ArrayList<ContentProviderOperation> ops, final long dataId) {
		if (dataId > 0) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newDelete(ContentUris.withAppendedId(Data.CONTENT_URI,
							dataId));
			ops.add(builder.build());
		}

	}
}
