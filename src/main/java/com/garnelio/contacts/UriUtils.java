/*
 * Null-tolerant helpers for comparing, parsing and printing Uri values.
 */
package com.garnelio.contacts;

import android.net.Uri;

public class UriUtils {
    private UriUtils() {
    }

    /**
     * Two nulls are equal; one null is never equal to a non-null Uri.
     */
    public static boolean areEqual(Uri uri1, Uri uri2) {
        if (uri1 == null && uri2 == null) {
            return true;
        }

        return uri1 != null && uri2 != null && uri1.equals(uri2);
    }

    /**
     * Only null maps to null; an empty string is still parsed.
     */
    public static Uri parseUriOrNull(String uriString) {
        if (uriString == null) {
            return null;
        } else {
            return Uri.parse(uriString);
        }
    }

    public static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }
}
