/*
 * Defines the stored-preference key names for six accounts, each with eight slots per network
 * mode, and maps a mode string plus a zero-based account index to that account's key array.
 * getCurrentMode picks the mode string from the device's Wi-Fi state, getKeys turns a mode and an
 * index into the matching array, and clearAccount calls getKeys for both modes to delete an
 * account's entries. The arrays are shared static state that getKeys returns by reference, so
 * writing into an element changes it for every later caller.
 */
package com.garnelio.settings;

import android.content.Context;

import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.SharePreferenceUtil;

public class AudioCodecManager {

    /**
     * Wi-Fi keys follow the pattern "account<N>_wifi_<slot>", with N from 1 to 6 and slot from 1
     * to 8. Account N here is accountid N-1 in getKeys, so accountid 0 reaches the account1 keys.
     * Entries are removed by exact key, so changing any value here leaves entries saved under the
     * old name in storage.
     */
    public final static String KEY_ACCOUNT1_WIFI_1 = "account1_wifi_1";
    public final static String KEY_ACCOUNT1_WIFI_2 = "account1_wifi_2";
    public final static String KEY_ACCOUNT1_WIFI_3 = "account1_wifi_3";
    public final static String KEY_ACCOUNT1_WIFI_4 = "account1_wifi_4";
    public final static String KEY_ACCOUNT1_WIFI_5 = "account1_wifi_5";
    public final static String KEY_ACCOUNT1_WIFI_6 = "account1_wifi_6";
    public final static String KEY_ACCOUNT1_WIFI_7 = "account1_wifi_7";
    public final static String KEY_ACCOUNT1_WIFI_8 = "account1_wifi_8";

    /**
     * Mobile keys spell "3G" in upper case, while KEY_3G_AUDIO_CODEC uses lower case "3g". Stored
     * keys are case sensitive, and only the arrays below link these keys to that mode, not any
     * string building.
     */
    public final static String KEY_ACCOUNT1_3G_1 = "account1_3G_1";
    public final static String KEY_ACCOUNT1_3G_2 = "account1_3G_2";
    public final static String KEY_ACCOUNT1_3G_3 = "account1_3G_3";
    public final static String KEY_ACCOUNT1_3G_4 = "account1_3G_4";
    public final static String KEY_ACCOUNT1_3G_5 = "account1_3G_5";
    public final static String KEY_ACCOUNT1_3G_6 = "account1_3G_6";
    public final static String KEY_ACCOUNT1_3G_7 = "account1_3G_7";
    public final static String KEY_ACCOUNT1_3G_8 = "account1_3G_8";

    public final static String KEY_ACCOUNT2_WIFI_1 = "account2_wifi_1";
    public final static String KEY_ACCOUNT2_WIFI_2 = "account2_wifi_2";
    public final static String KEY_ACCOUNT2_WIFI_3 = "account2_wifi_3";
    public final static String KEY_ACCOUNT2_WIFI_4 = "account2_wifi_4";
    public final static String KEY_ACCOUNT2_WIFI_5 = "account2_wifi_5";
    public final static String KEY_ACCOUNT2_WIFI_6 = "account2_wifi_6";
    public final static String KEY_ACCOUNT2_WIFI_7 = "account2_wifi_7";
    public final static String KEY_ACCOUNT2_WIFI_8 = "account2_wifi_8";

    public final static String KEY_ACCOUNT2_3G_1 = "account2_3G_1";
    public final static String KEY_ACCOUNT2_3G_2 = "account2_3G_2";
    public final static String KEY_ACCOUNT2_3G_3 = "account2_3G_3";
    public final static String KEY_ACCOUNT2_3G_4 = "account2_3G_4";
    public final static String KEY_ACCOUNT2_3G_5 = "account2_3G_5";
    public final static String KEY_ACCOUNT2_3G_6 = "account2_3G_6";
    public final static String KEY_ACCOUNT2_3G_7 = "account2_3G_7";
    public final static String KEY_ACCOUNT2_3G_8 = "account2_3G_8";

    public final static String KEY_ACCOUNT3_WIFI_1 = "account3_wifi_1";
    public final static String KEY_ACCOUNT3_WIFI_2 = "account3_wifi_2";
    public final static String KEY_ACCOUNT3_WIFI_3 = "account3_wifi_3";
    public final static String KEY_ACCOUNT3_WIFI_4 = "account3_wifi_4";
    public final static String KEY_ACCOUNT3_WIFI_5 = "account3_wifi_5";
    public final static String KEY_ACCOUNT3_WIFI_6 = "account3_wifi_6";
    public final static String KEY_ACCOUNT3_WIFI_7 = "account3_wifi_7";
    public final static String KEY_ACCOUNT3_WIFI_8 = "account3_wifi_8";

    public final static String KEY_ACCOUNT3_3G_1 = "account3_3G_1";
    public final static String KEY_ACCOUNT3_3G_2 = "account3_3G_2";
    public final static String KEY_ACCOUNT3_3G_3 = "account3_3G_3";
    public final static String KEY_ACCOUNT3_3G_4 = "account3_3G_4";
    public final static String KEY_ACCOUNT3_3G_5 = "account3_3G_5";
    public final static String KEY_ACCOUNT3_3G_6 = "account3_3G_6";
    public final static String KEY_ACCOUNT3_3G_7 = "account3_3G_7";
    public final static String KEY_ACCOUNT3_3G_8 = "account3_3G_8";

    public final static String KEY_ACCOUNT4_WIFI_1 = "account4_wifi_1";
    public final static String KEY_ACCOUNT4_WIFI_2 = "account4_wifi_2";
    public final static String KEY_ACCOUNT4_WIFI_3 = "account4_wifi_3";
    public final static String KEY_ACCOUNT4_WIFI_4 = "account4_wifi_4";
    public final static String KEY_ACCOUNT4_WIFI_5 = "account4_wifi_5";
    public final static String KEY_ACCOUNT4_WIFI_6 = "account4_wifi_6";
    public final static String KEY_ACCOUNT4_WIFI_7 = "account4_wifi_7";
    public final static String KEY_ACCOUNT4_WIFI_8 = "account4_wifi_8";

    public final static String KEY_ACCOUNT4_3G_1 = "account4_3G_1";
    public final static String KEY_ACCOUNT4_3G_2 = "account4_3G_2";
    public final static String KEY_ACCOUNT4_3G_3 = "account4_3G_3";
    public final static String KEY_ACCOUNT4_3G_4 = "account4_3G_4";
    public final static String KEY_ACCOUNT4_3G_5 = "account4_3G_5";
    public final static String KEY_ACCOUNT4_3G_6 = "account4_3G_6";
    public final static String KEY_ACCOUNT4_3G_7 = "account4_3G_7";
    public final static String KEY_ACCOUNT4_3G_8 = "account4_3G_8";

    public final static String KEY_ACCOUNT5_WIFI_1 = "account5_wifi_1";
    public final static String KEY_ACCOUNT5_WIFI_2 = "account5_wifi_2";
    public final static String KEY_ACCOUNT5_WIFI_3 = "account5_wifi_3";
    public final static String KEY_ACCOUNT5_WIFI_4 = "account5_wifi_4";
    public final static String KEY_ACCOUNT5_WIFI_5 = "account5_wifi_5";
    public final static String KEY_ACCOUNT5_WIFI_6 = "account5_wifi_6";
    public final static String KEY_ACCOUNT5_WIFI_7 = "account5_wifi_7";
    public final static String KEY_ACCOUNT5_WIFI_8 = "account5_wifi_8";

    public final static String KEY_ACCOUNT5_3G_1 = "account5_3G_1";
    public final static String KEY_ACCOUNT5_3G_2 = "account5_3G_2";
    public final static String KEY_ACCOUNT5_3G_3 = "account5_3G_3";
    public final static String KEY_ACCOUNT5_3G_4 = "account5_3G_4";
    public final static String KEY_ACCOUNT5_3G_5 = "account5_3G_5";
    public final static String KEY_ACCOUNT5_3G_6 = "account5_3G_6";
    public final static String KEY_ACCOUNT5_3G_7 = "account5_3G_7";
    public final static String KEY_ACCOUNT5_3G_8 = "account5_3G_8";

    public final static String KEY_ACCOUNT6_WIFI_1 = "account6_wifi_1";
    public final static String KEY_ACCOUNT6_WIFI_2 = "account6_wifi_2";
    public final static String KEY_ACCOUNT6_WIFI_3 = "account6_wifi_3";
    public final static String KEY_ACCOUNT6_WIFI_4 = "account6_wifi_4";
    public final static String KEY_ACCOUNT6_WIFI_5 = "account6_wifi_5";
    public final static String KEY_ACCOUNT6_WIFI_6 = "account6_wifi_6";
    public final static String KEY_ACCOUNT6_WIFI_7 = "account6_wifi_7";
    public final static String KEY_ACCOUNT6_WIFI_8 = "account6_wifi_8";

    public final static String KEY_ACCOUNT6_3G_1 = "account6_3G_1";
    public final static String KEY_ACCOUNT6_3G_2 = "account6_3G_2";
    public final static String KEY_ACCOUNT6_3G_3 = "account6_3G_3";
    public final static String KEY_ACCOUNT6_3G_4 = "account6_3G_4";
    public final static String KEY_ACCOUNT6_3G_5 = "account6_3G_5";
    public final static String KEY_ACCOUNT6_3G_6 = "account6_3G_6";
    public final static String KEY_ACCOUNT6_3G_7 = "account6_3G_7";
    public final static String KEY_ACCOUNT6_3G_8 = "account6_3G_8";

    /**
     * getKeys recognises only these two mode strings, compared with equals, and getCurrentMode
     * only ever returns one of them. A caller passing any other string gets null back from
     * getKeys.
     */
    public final static String KEY_WIFI_AUDIO_CODEC = "wifi_audio_codec";
    public final static String KEY_3G_AUDIO_CODEC = "3g_audio_codec";

    /**
     * Each array holds one account's eight slot keys in slot order, so index i is slot i+1; for
     * example, WIFI_ACCOUNT1[0] is "account1_wifi_1". The array as a whole is what clearAccount
     * hands to removeString.
     */
    public static final String[] WIFI_ACCOUNT1 = new String[]{KEY_ACCOUNT1_WIFI_1,
            KEY_ACCOUNT1_WIFI_2, KEY_ACCOUNT1_WIFI_3, KEY_ACCOUNT1_WIFI_4, KEY_ACCOUNT1_WIFI_5,
            KEY_ACCOUNT1_WIFI_6, KEY_ACCOUNT1_WIFI_7, KEY_ACCOUNT1_WIFI_8};

    public static final String[] WIFI_ACCOUNT2 = new String[]{KEY_ACCOUNT2_WIFI_1, KEY_ACCOUNT2_WIFI_2,
            KEY_ACCOUNT2_WIFI_3, KEY_ACCOUNT2_WIFI_4, KEY_ACCOUNT2_WIFI_5, KEY_ACCOUNT2_WIFI_6,
            KEY_ACCOUNT2_WIFI_7, KEY_ACCOUNT2_WIFI_8};

    public static final String[] WIFI_ACCOUNT3 = new String[]{KEY_ACCOUNT3_WIFI_1, KEY_ACCOUNT3_WIFI_2,
            KEY_ACCOUNT3_WIFI_3, KEY_ACCOUNT3_WIFI_4, KEY_ACCOUNT3_WIFI_5, KEY_ACCOUNT3_WIFI_6,
            KEY_ACCOUNT3_WIFI_7, KEY_ACCOUNT3_WIFI_8};

    public static final String[] WIFI_ACCOUNT4 = new String[]{KEY_ACCOUNT4_WIFI_1, KEY_ACCOUNT4_WIFI_2,
            KEY_ACCOUNT4_WIFI_3, KEY_ACCOUNT4_WIFI_4, KEY_ACCOUNT4_WIFI_5, KEY_ACCOUNT4_WIFI_6,
            KEY_ACCOUNT4_WIFI_7, KEY_ACCOUNT4_WIFI_8};

    public static final String[] WIFI_ACCOUNT5 = new String[]{KEY_ACCOUNT5_WIFI_1, KEY_ACCOUNT5_WIFI_2,
            KEY_ACCOUNT5_WIFI_3, KEY_ACCOUNT5_WIFI_4, KEY_ACCOUNT5_WIFI_5, KEY_ACCOUNT5_WIFI_6,
            KEY_ACCOUNT5_WIFI_7, KEY_ACCOUNT5_WIFI_8};

    public static final String[] WIFI_ACCOUNT6 = new String[]{KEY_ACCOUNT6_WIFI_1, KEY_ACCOUNT6_WIFI_2,
            KEY_ACCOUNT6_WIFI_3, KEY_ACCOUNT6_WIFI_4, KEY_ACCOUNT6_WIFI_5, KEY_ACCOUNT6_WIFI_6,
            KEY_ACCOUNT6_WIFI_7, KEY_ACCOUNT6_WIFI_8};

    /**
     * Same layout as the Wi-Fi arrays, one per account, for the 3g mode. MOBILE_ACCOUNT3[7] is
     * "account3_3G_8".
     */
    public static final String[] MOBILE_ACCOUNT1 = new String[]{KEY_ACCOUNT1_3G_1,
            KEY_ACCOUNT1_3G_2, KEY_ACCOUNT1_3G_3, KEY_ACCOUNT1_3G_4, KEY_ACCOUNT1_3G_5,
            KEY_ACCOUNT1_3G_6, KEY_ACCOUNT1_3G_7, KEY_ACCOUNT1_3G_8};

    public static final String[] MOBILE_ACCOUNT2 = new String[]{KEY_ACCOUNT2_3G_1, KEY_ACCOUNT2_3G_2,
            KEY_ACCOUNT2_3G_3, KEY_ACCOUNT2_3G_4, KEY_ACCOUNT2_3G_5, KEY_ACCOUNT2_3G_6,
            KEY_ACCOUNT2_3G_7, KEY_ACCOUNT2_3G_8};

    public static final String[] MOBILE_ACCOUNT3 = new String[]{KEY_ACCOUNT3_3G_1, KEY_ACCOUNT3_3G_2,
            KEY_ACCOUNT3_3G_3, KEY_ACCOUNT3_3G_4, KEY_ACCOUNT3_3G_5, KEY_ACCOUNT3_3G_6,
            KEY_ACCOUNT3_3G_7, KEY_ACCOUNT3_3G_8};

    public static final String[] MOBILE_ACCOUNT4 = new String[]{KEY_ACCOUNT4_3G_1, KEY_ACCOUNT4_3G_2,
            KEY_ACCOUNT4_3G_3, KEY_ACCOUNT4_3G_4, KEY_ACCOUNT4_3G_5, KEY_ACCOUNT4_3G_6,
            KEY_ACCOUNT4_3G_7, KEY_ACCOUNT4_3G_8};

    public static final String[] MOBILE_ACCOUNT5 = new String[]{KEY_ACCOUNT5_3G_1, KEY_ACCOUNT5_3G_2,
            KEY_ACCOUNT5_3G_3, KEY_ACCOUNT5_3G_4, KEY_ACCOUNT5_3G_5, KEY_ACCOUNT5_3G_6,
            KEY_ACCOUNT5_3G_7, KEY_ACCOUNT5_3G_8};

    public static final String[] MOBILE_ACCOUNT6 = new String[]{KEY_ACCOUNT6_3G_1, KEY_ACCOUNT6_3G_2,
            KEY_ACCOUNT6_3G_3, KEY_ACCOUNT6_3G_4, KEY_ACCOUNT6_3G_5, KEY_ACCOUNT6_3G_6,
            KEY_ACCOUNT6_3G_7, KEY_ACCOUNT6_3G_8};


    /**
     * accountid is zero-based, from 0 to 5, matching getKeys. The Wi-Fi and mobile key sets are
     * looked up and removed in turn, so a full clear deletes sixteen keys: eight per mode.
     */
    public static void clearAccount(Context mContext, int accountid) {
        // The flag key is built by appending the raw id, so accountid 2 writes
        // "isFirst_Codec_init_2". It is set to true before any lookup or removal, so it is written
        // even when the id has no key arrays.
        SharePreferenceUtil.setBoolean(mContext, "isFirst_Codec_init_" + accountid, true);
        // For an id outside 0 to 5, getKeys returns null here and at the 3g lookup below, and that
        // null is what gets passed on to removeString.
        String[] keysWifi = getKeys(KEY_WIFI_AUDIO_CODEC, accountid);
        SharePreferenceUtil.removeString(mContext, keysWifi);
        String[] keys3g = getKeys(KEY_3G_AUDIO_CODEC, accountid);
        SharePreferenceUtil.removeString(mContext, keys3g);
    }

    /**
     * Chooses first by mode and then by account index, returning the shared static array itself.
     * mode.equals is called on the argument, so a null mode throws NullPointerException rather
     * than returning null. Example: getKeys("3g_audio_codec", 3) returns MOBILE_ACCOUNT4, whose
     * first key is "account4_3G_1".
     */
    public static String[] getKeys(final String mode, int accountid) {
        // Neither switch has a default case, so an index that matches no case leaves the switch
        // and reaches the final return null.
        if (mode.equals(KEY_WIFI_AUDIO_CODEC)) {
            switch (accountid) {
                case 0:
                    return WIFI_ACCOUNT1;
                case 1:
                    return WIFI_ACCOUNT2;
                case 2:
                    return WIFI_ACCOUNT3;
                case 3:
                    return WIFI_ACCOUNT4;
                case 4:
                    return WIFI_ACCOUNT5;
                case 5:
                    return WIFI_ACCOUNT6;
            }
        } else if (mode.equals(KEY_3G_AUDIO_CODEC)) {
            // Maps indexes the same way as the Wi-Fi branch, so a given accountid reaches the same
            // account number in both modes.
            switch (accountid) {
                case 0:
                    return MOBILE_ACCOUNT1;
                case 1:
                    return MOBILE_ACCOUNT2;
                case 2:
                    return MOBILE_ACCOUNT3;
                case 3:
                    return MOBILE_ACCOUNT4;
                case 4:
                    return MOBILE_ACCOUNT5;
                case 5:
                    return MOBILE_ACCOUNT6;
            }
        }
        // Reached for an unrecognised mode string, or for a recognised mode with an accountid that
        // is negative or above 5. Callers that pass the result on must handle null.
        return null;
    }

    /**
     * The result feeds directly into getKeys as its mode argument. The Wi-Fi mode is returned only
     * when NetWorkStatusHelper.isWifiNetWork returns true; whenever it returns false, the 3g mode
     * is returned.
     */
    public static String getCurrentMode(Context mContext) {
        boolean isWifi = NetWorkStatusHelper.isWifiNetWork(mContext);
        return isWifi ? KEY_WIFI_AUDIO_CODEC : KEY_3G_AUDIO_CODEC;
    }
}
