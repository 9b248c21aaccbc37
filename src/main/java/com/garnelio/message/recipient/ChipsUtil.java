package com.garnelio.message.recipient;

import android.os.Build;

/**
 * A util class for the functionality specific to the supported chips UI.
 */
public class ChipsUtil {

    /**
     * True on API level 14 and above.
     */
    public static boolean supportsChipsUi() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
