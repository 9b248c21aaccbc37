/*
 * Converts the rows of an Android Cursor into string maps, and reads single named columns as typed
 * values. Every value is read with getString, so the typed parsers turn text into numbers and fall
 * back to 0, false or null when the text is empty or does not parse. cursorToMap reads only the
 * row the cursor already sits on. cursorToList and printCursor move the cursor themselves: they
 * start from the first row and leave the cursor after the last.
 */
package com.garnelio.common;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cursor Utilities
 */
public class CursorUtil {
    private static final String TAG = CursorUtil.class.getSimpleName();

    /**
     * cursor to map
     *
     * @param cursor
     * @return Map<String,String>
     */
    public static Map<String, String> cursorToMap(Cursor cursor) {
        Map<String, String> map = null;
        if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
            map = new HashMap<String, String>();
            int ccount = cursor.getColumnCount();
            for (int i = 0; i < ccount; i++) {
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        return map;
    }

    /**
     * cursor to list
     *
     * @param cursor
     * @return List<Map<String,String>>
     */
    public static List<Map<String, String>> cursorToList(Cursor cursor) {
        if (cursor != null) {
            List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
            int columnNum = cursor.getColumnCount();
            // The loop tests isAfterLast, so the cursor must start on the first row. On an empty
            // cursor isAfterLast is already true and the loop is skipped.
            cursor.moveToFirst();
            Map<String, String> resultMap;
            while (!cursor.isAfterLast()) {
                resultMap = new HashMap<String, String>();
                for (int i = 0; i < columnNum; i++) {
                    resultMap.put(cursor.getColumnName(i), cursor.getString(i));
                }
                resultList.add(resultMap);
                cursor.moveToNext();
            }
            if (resultList != null && resultList.size() > 0) {
                return resultList;
            }
        }
        return null;
    }

    /**
     * String
     *
     * @param cursor
     * @return String
     */
    public static String parseStr(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndex(key));
    }

    /**
     * int
     *
     * @param cursor
     * @param key
     * @return int
     */
    public static int parseInt(Cursor cursor, String key) {
        int i = 0;
        String str = parseStr(cursor, key);
        try {
            if (!TextUtils.isEmpty(str)) {
                i = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * long
     *
     * @param cursor
     * @param key
     * @return long
     */
    public static long parseLong(Cursor cursor, String key) {
        long l = 0L;
        String str = parseStr(cursor, key);
        try {
            if (!TextUtils.isEmpty(str)) {
                l = Long.parseLong(str);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * float
     *
     * @param cursor
     * @param key
     * @return float
     */
    public static float parseFloat(Cursor cursor, String key) {
        float f = 0f;
        String str = parseStr(cursor, key);
        try {
            if (!TextUtils.isEmpty(str)) {
                f = Float.parseFloat(str);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * boolean
     *
     * @param cursor
     * @param key
     * @return boolean
     */
    public static boolean parseBoolean(Cursor cursor, String key) {
        int result = parseInt(cursor, key);
        return result == 1;
    }

    /**
     * Uri
     *
     * @param cursor
     * @param key
     * @return Uri
     */
    public static Uri parseUri(Cursor cursor, String key) {
        String str = parseStr(cursor, key);
        return TextUtils.isEmpty(str) ? null : Uri.parse(str);
    }

    /**
     * printout a cursor's informations.
     *
     * @param cursor
     */
    public static void printCursor(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        String[] columnNames = cursor.getColumnNames();
        for (int i = 0; i < columnNames.length; i++) {
            sb.append(columnNames[i]).append(",");
        }
        android.util.Log.i(TAG, sb.toString());
        int columnCount = cursor.getColumnCount();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Clears the reused builder so that each row line does not carry the header or the
            // earlier rows.
            sb.setLength(0);
            for (int i = 0; i < columnCount; i++) {
                sb.append(columnNames[i]).append("=").append(cursor.getString(i)).append(",");
            }
            android.util.Log.i(TAG, sb.toString());
        }
    }
}
