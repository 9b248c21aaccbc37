/*
 * Resolves numeric error codes to localized messages from the app's string resources.
 * getErrorMessage switches on codes 3 to 9 and fetches each matching string through getString. Any
 * other code yields null, which callers must handle.
 */
package com.garnelio.phone.manager;

import android.content.Context;

import com.cynonex.wave.R;

public class LanguageUtil {
    public static final int LAN_ID_ERROR_MSG_SRTP_ENFORE_FAILED = 0x00000000 + 539;

    public static final int LAN_ID_ERROR_MSG_NO_RESPONSE = 0x00000000 + 540;

    public static final int LAN_ID_ERROR_MSG_403_FORBIDDEN = 0x00000000 + 541;

    public static final int LAN_ID_ERROR_MSG_404_NOT_FOUND = 0x00000000 + 542;

    public static final int LAN_ID_ERROR_MSG_TIMEOUT = 0x00000000 + 543;

    public static final int LAN_ID_ERROR_MSG_486_BUSY = 0x00000000 + 544;

    public static final int LAN_ID_ERROR_MSG_488_NOT_ACCEPTABLE = 0x00000000 + 545;

    /**
     * Thin wrapper over Context.getString; an ID with no string resource makes the platform throw
     * Resources.NotFoundException.
     */
    public static String getString(Context context, int ID) {
        return context.getString(ID);
    }

    /**
     * For example, code 8 returns the busy_486 string and code 3 the srtp_enfore_false string,
     * while 0 or 10 match no case and return null.
     */
    public static String getErrorMessage(Context context, int msg) {
        String result = null;
        switch (msg) {
            case 4:
                result = getString(context, R.string.noresponse);
                break;
            case 5:
                result = getString(context, R.string.forbidden_403);
                break;
            case 6:
                result = getString(context, R.string.notfound_404);
                break;
            case 7:
                result = getString(context, R.string.timeout_exception);
                break;
            case 8:
                result = getString(context, R.string.busy_486);
                break;
            case 9:
                result = getString(context, R.string.not_acceptable_488);
                break;
            case 3:
                result = getString(context, R.string.srtp_enfore_false);
                break;
        }
        return result;
    }
}
