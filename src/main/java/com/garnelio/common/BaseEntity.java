package com.garnelio.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 基础表的实体类<br/>
 *
 * @param <T> 实体类型
 */
public abstract class BaseEntity<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 把Cursor中的数据，存入BaseEntity中
	 * @param cursor 数据库指针
	 * @return 实体对象
	 */
	public abstract T loadCursor(Cursor cursor);

	/**
	 * 把BaseEntity中的数据，存入ContentValues中
	 * @return ContentValues实体对象
	 */
	public abstract ContentValues toContentValues();

	/**
	 * 把实体对象保存到Map中
	 * @return 保存后的Map对象
	 */
	public abstract Map<String, Object> toMap();

	/**
	 *  Fills this BaseEntity object from a Map
	 * @param map Map
	 */
	public abstract void loadMap(Map<String, Object> map);

	/**
     * Map插入一个String数据<br/>
     * @param map map
     * @param key key
     * @param value value
	 */
	protected void putMap(Map<String, Object> map, String key, String value) {
		// A null or empty value is dropped, so a key is either absent or holds a non-empty string.
		// A null map or empty key is ignored without error.
		if (map == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			return;
		}
		map.put(key, value);
	}
	/**
     * Map插入一个int数据<br/>
     * @param map map
     * @param key key
     * @param value value
	 */
	protected void putMap(Map<String, Object> map, String key, int value) {
		if (map == null || TextUtils.isEmpty(key)) {
			return;
		}
		// Numbers are stored as text, for example 5 becomes "5", so readers must parse them back.
		map.put(key, String.valueOf(value));
	}
	/**
     * Map插入一个long数据<br/>
     * @param map map
     * @param key key
     * @param value value
	 */
	protected void putMap(Map<String, Object> map, String key, long value) {
		if (map == null || TextUtils.isEmpty(key)) {
			return;
		}
		map.put(key, String.valueOf(value));
	}
	/**
     * Map插入一个float数据<br/>
     * @param map map
     * @param key key
     * @param value value
	 */
	protected void putMap(Map<String, Object> map, String key, float value) {
		if (map == null || TextUtils.isEmpty(key)) {
			return;
		}
		// A float goes in as its String form, for example 1.5f becomes "1.5".
		map.put(key, String.valueOf(value));
	}
	/**
     * Map插入一个boolean数据<br/>
     * @param map map
     * @param key key
     * @param value value
	 */
	protected void putMap(Map<String, Object> map, String key, boolean value) {
		if (map == null || TextUtils.isEmpty(key)) {
			return;
		}
		// Stored as the text "true" or "false", not as a Boolean.
		map.put(key, String.valueOf(value));
	}
}
