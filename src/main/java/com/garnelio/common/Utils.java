/*
 * Static helpers used across the app: click debouncing kept in static state, checks for IPv4
 * addresses, e-mails and URLs, splitting and joining of delimited lists, stream copying, toasts,
 * dp conversion and time formatting. The click methods are synchronized on the class, so
 * concurrent callers see one ordered sequence of timestamps. The global and per-key debounce forms
 * keep separate state. parserInt reads its fields through parser, so the two share the same
 * splitting and null handling.
 */
package com.garnelio.common;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Default window in milliseconds for the no-argument isFastDoubleClick.
     */
    private static final long DOUBLE_CLICK_TIME = 500;

    /**
     * Each octet takes 0 to 255 without a leading zero, so "01" fails. The port takes 1 to 5
     * digits with no range check, so ":99999" still matches.
     */
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?$");

    /**
     * -1 means no accepted click yet. elapsedRealtime is never negative, so the first call after
     * start or reset returns false.
     */
    private static long mLastClickTime = -1;
    /**
     * Grows by one entry per distinct key, and entries stay for the life of the process.
     */
    private static Map<String, Long> mLastKeyClickTimes = new HashMap<String, Long>();

    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(DOUBLE_CLICK_TIME);
    }

    /**
     * True when the previous accepted click was less than ms ago. Only accepted clicks restart the
     * interval.
     */
    public static synchronized boolean isFastDoubleClick(long ms) {
        long time = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes cannot skew the interval. E.g. with
        // ms 500, clicks at 1000, 1300 and 1600 give false, true, false, because the rejected
        // click at 1300 does not move the reference.
        if (mLastClickTime >= 0 && time - mLastClickTime < ms) {
            return true;
        }
        mLastClickTime = time;
        return false;
    }

    public static synchronized boolean isFastDoubleClick(String key, long ms) {
        long time = SystemClock.elapsedRealtime();
        Long last = mLastKeyClickTimes.get(key);
        if (last != null && time - last < ms) {
            return true;
        }
        mLastKeyClickTimes.put(key, time);
        return false;
    }

    /**
     * Clears only the global timestamp; the per-key entries are kept.
     */
    public static synchronized void resetLastTime() {
        mLastClickTime = -1;
    }

    /**
     * An IPv4 address with an optional port, e.g. "192.168.0.1" or "192.168.0.1:5060".
     */
    public static boolean isIP(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        return IP_PATTERN.matcher(ip).matches();
    }

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isGraphic(CharSequence str) {
        return TextUtils.isGraphic(str);
    }

    public static boolean isNetUrl(String url) {
        // The scheme must be http, https or ftp in any case, followed by at least one non-space
        // character. Any whitespace rejects the whole string.
        return url != null && url.matches("(?i)^(https?|ftp)://\\S+$");
    }

    /**
     * An empty collection gives "". The separator goes only between items, and a null item is
     * appended as "null".
     */
    public static String join(Collection<?> collection, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = collection.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Splits on regex, dropping empty fields and keeping the first-seen order.
     */
    public static Set<String> parserSet(String str, String regex) {
        Set<String> set = new LinkedHashSet<String>();
        // Unlike parser, str must not be null here. E.g. "a,,b,a" split on "," gives [a, b].
        for (String s : str.split(regex)) {
            if (!TextUtils.isEmpty(s)) {
                set.add(s);
            }
        }
        return set;
    }

    /**
     * Splits on regex keeping empty fields, so "101,,103" gives "101", "", "103". Null gives an
     * empty list.
     */
    public static List<String> parser(String str, String regex) {
        List<String> list = new ArrayList<String>();
        if (str == null) {
            return list;
        }
        // The limit -1 keeps trailing empty fields, so "1,2," gives three entries. With the
        // default limit the last one would be dropped.
        for (String s : str.split(regex, -1)) {
            list.add(s);
        }
        return list;
    }

    /**
     * Like parser, with each field as an Integer; an empty or non-numeric field gives -1 so later
     * fields keep their positions.
     */
    public static List<Integer> parserInt(String str, String regex) {
        List<Integer> list = new ArrayList<Integer>();
        for (String s : parser(str, regex)) {
            int value = -1;
            try {
                // Each field is trimmed first, so " 7" gives 7; e.g. "101,,x" gives [101, -1, -1].
                value = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Copies in to out and closes both. False if the copy fails.
     */
    public static boolean saveFile(InputStream in, OutputStream out) {
        boolean result = false;
        try {
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at the end of the stream, and a short read writes only len
            // bytes of the 4096-byte buffer.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failure closing in still lets out be closed. Errors
            // from close never change the returned result.
            try {
                in.close();
            } catch (IOException e) {
            }
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel; e.g. 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The space put between words: none for Chinese, Japanese and Korean.
     */
    public static String getSpace(Context context) {
        // Only the language code is compared, so any "zh" locale, whatever its region or script,
        // gets no space.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(language) || "ja".equals(language) || "ko".equals(language)) {
            return "";
        }
        return " ";
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String stringForTime(int ms) {
        // Integer division drops partial seconds, and Locale.US keeps the digits ASCII. E.g.
        // 3725000 ms is 3725 s, which gives 1:02:05, and 65400 ms gives "01:05". Hours never wrap,
        // so 25 hours shows as 25:00:00.
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
