package com.garnelio.common;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {

    /**
     * Base64 of the string's UTF-8 bytes on one line, as an HTTP Basic credential.
     */
    public static String encryptBASE64(String str) {
        return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    public static String decryptBASE64(String str) {
        return str;
    }
}
