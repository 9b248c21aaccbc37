package com.garnelio.common;

import java.util.Locale;

/**
 * Number forms the app compares and dials, over android.telephony.PhoneNumberUtils.
 */
public class PhoneNumberUtils {

    /**
     * A phone number without its separators, e.g. "+1 (650) 555-1234" gives "+16505551234". A SIP
     * address (one holding a letter or '@') is only trimmed. Null gives null, and a number of
     * separators only gives "".
     */
    public static String normalizeNumberF(String number) {
        if (number == null) {
            return null;
        }
        number = number.trim();
        if (isSipAddress(number)) {
            return number;
        }
        return android.telephony.PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * The number formatted for the current locale's country, or the number itself when it cannot be
     * formatted.
     */
    public static String formatNumber(String number) {
        String formatted = android.telephony.PhoneNumberUtils.formatNumber(number,
                Locale.getDefault().getCountry());
        return formatted == null ? number : formatted;
    }

    private static boolean isSipAddress(String number) {
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c == '@' || Character.isLetter(c)) {
                return true;
            }
        }
        return false;
    }
}
