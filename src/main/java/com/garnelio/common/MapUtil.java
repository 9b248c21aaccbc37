package com.garnelio.common;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

/**
 * Reads entity maps with the same rules as CursorUtil. Values are taken in their String form:
 * putMap stores Strings, some toMap methods put Longs directly.
 */
public class MapUtil {

    public static String parseStr(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A missing, empty or non-numeric value gives 0.
     */
    public static int parseInt(Map<String, Object> map, String key) {
        int i = 0;
        String str = parseStr(map, key);
        try {
            if (!TextUtils.isEmpty(str)) {
                i = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }

    public static long parseLong(Map<String, Object> map, String key) {
        long l = 0L;
        String str = parseStr(map, key);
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
     * A missing or empty value gives null.
     */
    public static Uri parseUri(Map<String, Object> map, String key) {
        String str = parseStr(map, key);
        return TextUtils.isEmpty(str) ? null : Uri.parse(str);
    }
}
