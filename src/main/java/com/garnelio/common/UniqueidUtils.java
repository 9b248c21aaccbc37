package com.garnelio.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * An id for this installation, made once and kept in the preferences.
 */
public class UniqueidUtils {

    private static final String KEY_UNIQUE_ID = "unique_id";

    public static synchronized String getUniqueId(Context context) {
        String id = SharePreferenceUtil.getString(context, KEY_UNIQUE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SharePreferenceUtil.setString(context, KEY_UNIQUE_ID, id);
        }
        return id;
    }
}
