/*
 * Turns names into T9 keypad digit strings for dialer-style search. Chinese characters become
 * uppercase toneless pinyin through pinyin4j, other characters pass through unchanged, and each
 * letter or digit is then mapped to its phone key. convertToT9 encodes every letter of the pinyin,
 * while getT9FistLetter encodes one key per input character.
 */
package com.garnelio.contacts.db;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactLocaleUtils {

    public static String convertChineseToT9Pinyin(String str) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as V, keeping the output within A–Z so every letter maps to a key.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        try {
            // On a format error str keeps its input value and is returned unchanged.
            str = toHanyuPinyinString(str, format, "");
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return str;
    }

    private static String toHanyuPinyinString(String str, HanyuPinyinOutputFormat format,
                                              String separater) throws BadHanyuPinyinOutputFormatCombination {
        StringBuffer resultPinyinStrBuf = new StringBuffer();
        for (int index = 0; index < str.length(); index++) {
            // Characters with several readings use only the first.
            String mainPinyinStrOfChar = getFirstHanyuPinyinString(str.charAt(index), format);
            if (mainPinyinStrOfChar != null) {
                resultPinyinStrBuf.append(mainPinyinStrOfChar);

                // The separator goes only after a pinyin syllable that is not the last character;
                // non-Chinese characters are appended without it.
                if (index != str.length() - 1) {
                    resultPinyinStrBuf.append(separater);
                }
            } else {
                resultPinyinStrBuf.append(str.charAt(index));
            }
        }
        return resultPinyinStrBuf.toString();
    }

    private static String getFirstHanyuPinyinString(char ch, HanyuPinyinOutputFormat format)
            throws BadHanyuPinyinOutputFormatCombination {
        String[] pinyinStrArray = PinyinHelper.toHanyuPinyinStringArray(ch, format);
        if ((pinyinStrArray != null) && (pinyinStrArray.length > 0)) {
            return pinyinStrArray[0];
        }

        return null;
    }

    /**
     * Number of letters on each key 0–9 in order; keys 0 and 1 carry none, and 3+3+3+3+3+4+3+4
     * covers the 26 letters A–Z.
     */
    public static final int[] T9_KEYBOARD_CHAR_COUNT_REFERENCE = new int[]{
            0, 0, 3, 3, 3, 3, 3, 4, 3, 4
    };

    public static int convertCharToT9Digit(char c) {
        int index = -1;
        // Any digit maps to its own value, including 0 and 1.
        if (Character.isDigit(c)) {
            index = Character.digit(c, 10);
        } else {
            c = Character.toUpperCase(c);
            if ((c > 'Z') || (c < 'A')) { // without letters and digits
                index = -1;
            } else { // with letters
                int charIndex = 'A';
                index = 2;
                int t9_keyboard_char_count = T9_KEYBOARD_CHAR_COUNT_REFERENCE[index];
                while (c > charIndex + t9_keyboard_char_count - 1) {
                    // first letter of the next key
                    charIndex += t9_keyboard_char_count;
                    index++;
                    t9_keyboard_char_count = T9_KEYBOARD_CHAR_COUNT_REFERENCE[index];
                }
            }
        }
        return index;
    }

    public static String convertToT9(String str) {
        StringBuffer sb = new StringBuffer();

        // Characters with no key, such as spaces or punctuation, are dropped, and lower case is
        // upper-cased first: "Al-2" gives "252".
        String paniyinString = convertChineseToT9Pinyin(str);

        if (paniyinString != null) {
            for (int i = 0; i < paniyinString.length(); i++) {
                char ch = paniyinString.charAt(i);
                int keyDigit = ContactLocaleUtils.convertCharToT9Digit(ch);
                if (keyDigit != -1) {
                    sb.append(String.valueOf(keyDigit));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Gives one key per character that has one, taken from the first letter of that character's pinyin.
     * Example: "Bob" gives "262".
     */
    public static String getT9FistLetter(String displayName) {
        if (displayName == null || (displayName.isEmpty())) {
            return "";
        } else {
            String numStr = "";
            for (int i = 0; i < displayName.length(); i++) {
                String item = String.valueOf(displayName.charAt(i));
                // Each character is converted alone, so a Chinese character contributes only the
                // first letter of its pinyin.
                String pinyin = convertChineseToT9Pinyin(item);
                if (pinyin != null && pinyin.length() > 0) {
                    int num = convertCharToT9Digit(pinyin.charAt(0));
                    numStr = num != -1 ? numStr + num : numStr;
                }
            }

            return numStr;
        }
    }
}
