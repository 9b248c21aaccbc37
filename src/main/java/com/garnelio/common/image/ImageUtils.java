/*
 * Reports whether the device runs at least the named platform release, each check comparing
 * SDK_INT.
 */
package com.garnelio.common.image;

import android.os.Build;

public class ImageUtils {

    private ImageUtils() {
    }

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
