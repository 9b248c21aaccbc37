/*
 * Decides whether a call from one account needs a dial-plan check, using a per-account bit mask
 * stored in nvram. The caller passes one of the call-source flags declared here, each a distinct
 * power of two. That flag is tested against the account's stored mask, and a shared bit means the
 * check is skipped. A missing or non-numeric nvram value reads as 0, which has no bits set, so the
 * check then applies.
 */
package com.garnelio.common;

import com.garnelio.connect.NvramJNI;

/*
 * DialPlan filter
 */
public class DialPlanUtil {
    //NvramBPhoneWise
    public static int DIALINGVIEW_CALL = 1;//dialpad
    public static int PHONEBOOK_CALL = 2;//phonebook
    public static int CALLHISTORY_INCOMEING_CALL = 4;//call History incoming call
    public static int CALLHISTORY_OUTGOING_CALL = 8;//call History outgoing call
    public static int MPK_OR_CLICKTODIAL_CALL = 16;//mpk or click-to-dial

    /*
     * Determine whether the card need dialplan check
     *
     * @return
     */
    public static boolean isNeedDialPlan(int accountId, int nvramValue, boolean defaultEnableDialPlan) {
        boolean isNeedDialPlan = true;
        switch (accountId) {
            case 0:
                isNeedDialPlan = (stringToInt(nvramSafeGet("2382")) & nvramValue) != 0
                        ? false : true;
                break;
            case 1:
                isNeedDialPlan = (stringToInt(nvramSafeGet("2482")) & nvramValue) != 0
                        ? false : true;
                break;
            case 2:
                isNeedDialPlan = (stringToInt(nvramSafeGet("2582")) & nvramValue) != 0
                        ? false : true;
                break;
            case 3:
                isNeedDialPlan = (stringToInt(nvramSafeGet("2682")) & nvramValue) != 0
                        ? false : true;
                break;
            case 4:
                isNeedDialPlan = (stringToInt(nvramSafeGet("2782")) & nvramValue) != 0
                        ? false : true;
                break;
            case 5:
                isNeedDialPlan = (stringToInt(nvramSafeGet("2882")) & nvramValue) != 0
                        ? false : true;
                break;
            default:
                isNeedDialPlan = defaultEnableDialPlan;
                break;
        }
        return isNeedDialPlan;
    }

    /*
     * read nvram value
     *
     * @param id
     *
     * @return
     */
    private static String nvramSafeGet(String id) {
        String string = NvramJNI.nvramGet(id);
        if (string == null) {
            return "";
        }
        return string;
    }

    /**
     * convert string to int
     *
     * @param str
     * @return int
     */
    private static int stringToInt(String str) {
        int ret = 0;
        try {
            ret = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return ret;
    }
}
