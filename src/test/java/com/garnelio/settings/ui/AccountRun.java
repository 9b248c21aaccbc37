package com.garnelio.settings.ui;

import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.account.AccountService;
import com.garnelio.connect.NvramJNI;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Properties;

/** What the account tests share: a clean nvram, accounts saved earlier, the account list, a swipe. */
final class AccountRun {

    private AccountRun() {
    }

    /**
     * The nvram store lives in a static of the test JVM: the values an earlier test of the class left
     * are dropped and the app's own files read again, as at a new start of the app.
     */
    static void freshNvram() throws Exception {
        Field values = NvramJNI.class.getDeclaredField("mValues");
        values.setAccessible(true);
        ((Properties) values.get(null)).clear();
        NvramJNI.init(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** An account the user saved earlier, with the registration state the engine left in nvram. */
    static void saved(int id, String name, boolean active, boolean registered) {
        String[] keys = AccountService.ACCOUNT_NVRAM[id];
        NvramJNI.nvramSet(keys[0], active ? "1" : "0");
        NvramJNI.nvramSet(keys[1], name);
        NvramJNI.nvramSet(keys[2], "127.0.0.1");
        NvramJNI.nvramSet(keys[4], "100" + id);
        NvramJNI.nvramSet(AccountService.REGISTER_STATUS[id], registered ? "Registered" : "");
    }

    /** The nvram values of those keys, joined by spaces. */
    static String nv(String... keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = NvramJNI.nvramGet(keys[i]);
        }
        return String.join(" ", values);
    }

    /** Starts the app and opens Settings → Account settings. */
    static AccountFragment accountList() throws Exception {
        return SettingsScreens.open(SettingsScreens.settingsTab(), "account_settings", AccountFragment.class);
    }

    /** The list row showing that item, as the list's adapter makes it. */
    static View row(android.app.Fragment screen, Object item) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + item);
    }

    /** Taps the chooser's row showing that text, once it shows. */
    static void pick(NewAddAccountTypeFragment chooser, String text) throws Exception {
        ListView list = chooser.getView().findViewById(R.id.pinned_header_list);
        for (int wait = 0; wait < 50; wait++) {
            android.widget.ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                android.widget.TextView title = row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(android.R.id.title);
                if (title != null && text.equals(title.getText().toString())) {
                    AppRun.idle(1000);
                    list.performItemClick(row, i, adapter.getItemId(i));
                    AppRun.idle(100);
                    return;
                }
            }
            Thread.sleep(100);
            AppRun.idle(100);
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row at that position of the screen's list. */
    static void tap(android.app.Fragment screen, int position) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        AppRun.idle(1000);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppRun.idle(100);
    }

    /** A finger on the drag handle of the row at {@code from}, moved down past the middle of row {@code to}. */
    static void drag(ListView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
        android.graphics.Rect rect = new android.graphics.Rect();
        handle.getDrawingRect(rect);
        list.offsetDescendantRectToMyCoords(handle, rect);
        View target = list.getChildAt(to);
        long down = SystemClock.uptimeMillis();
        float x = rect.centerX();
        float y = rect.centerY();
        float end = (target.getTop() + target.getBottom()) / 2f + 2;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 8; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 40, MotionEvent.ACTION_MOVE, x, y + (end - y) * step / 8, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x, end, 0));
        AppRun.idle(100);
    }

    /** A finger sliding the list's row at that position sideways, most of the list's width. */
    static void swipe(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 8; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 40, MotionEvent.ACTION_MOVE, 10 + step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, 10 + 0.8f * list.getWidth(), y, 0));
        AppRun.idle(500);
    }
}
