/*
 * Builds the system ringtone picker intent, checks whether a stored ringtone URI still resolves to
 * a media file, and turns a stored URI string into a display title. Both title helpers share
 * getRingtone and differ only in the string resource shown for an empty URI.
 */
package com.garnelio.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cynonex.wave.R;

public class RingtoneUtils {

    public static final String TAG = "RingtoneUtils";

    public static Intent createRingtoneIntent(Context context, String uri) {
        // The picker lists a default entry and ringtone-type sounds but no silent entry.
        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

        // The current choice is preselected only when a URI is given; otherwise nothing is marked.
        if (!TextUtils.isEmpty(uri)) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Uri.parse(uri));
        }

        return intent;
    }

    /**
     * A null or empty string counts as missing.
     */
    public static boolean isExit(Context context, String ringtoneUri) {
        if (!TextUtils.isEmpty(ringtoneUri)) {
            Uri uri = Uri.parse(ringtoneUri);
            return isExit(context, uri);
        } else {
            return false;
        }
    }

    public static boolean isExit(Context context, Uri uri) {
        String path = null;
        if (uri != null) {
            // Default-ringtone URIs are accepted without a query, since they name a setting rather
            // than a media row.
            if (RingtoneManager.isDefault(uri)) {
                return true;
            }

            try {
                ContentResolver resolver = context.getContentResolver();
                // Asks for the file path column; a failed query, an empty cursor or an empty path
                // all lead to false.
                Cursor cursor = resolver.query(uri, new String[] {MediaStore.Audio.Media.DATA}, null,
                        null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }

                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return !TextUtils.isEmpty(path);
    }

    /**
     * An empty URI yields the select-ringtone resource string; a URI RingtoneManager cannot open
     * yields null.
     */
    public static String getRingtoneTitleFromUri(Context context, String ringtoneUri) {
        String title;
        if (!TextUtils.isEmpty(ringtoneUri)) {
            Ringtone ringtone = getRingtone(context, ringtoneUri);
            title = ringtone == null ? null : ringtone.getTitle(context);
        } else {
            title = context.getResources().getString(R.string.select_rintone);
        }

        return title;
    }

    /**
     * Same lookup, but an empty URI is read as silence and titled with that resource.
     */
    public static String getRingtoneTitleWithSilent(Context context, String ringtoneUri) {
        String title;
        if (!TextUtils.isEmpty(ringtoneUri)) {
            Ringtone ringtone = getRingtone(context, ringtoneUri);
            title = ringtone == null ? null : ringtone.getTitle(context);
        } else {
            title = context.getResources().getString(R.string.silence_ringtone);
        }

        return title;
    }

    private static Ringtone getRingtone(Context context, String ringtoneUri) {

        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Ringtone ringtone;
        if (TextUtils.isEmpty(ringtoneUri)) {
            ringtone = null;
        } else {
            // A string equal to the default ringtone URI reuses that Uri; any other string is
            // parsed.
            if (defaultRingtoneUri.toString().equals(ringtoneUri)) {
                ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
            } else {
                Uri uri = Uri.parse(ringtoneUri);
                ringtone = RingtoneManager.getRingtone(context, uri);
            }
        }

        return ringtone;
    }
}
