package com.garnelio.phone.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.host.Hosts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the call tests share: the app with an account, the keypad, the call screens, the far end, the signals sent. */
public final class Calls {

    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private Calls() {
    }

    /**
     * Starts the app to its home screen, with account 0 when asked. Frames come at the display's pace, as on a
     * device: the ringing animation never ends.
     */
    public static ActivityController<HomeActivity> home(boolean withAccount) throws Exception {
        Hosts.contacts();
        ShadowChoreographer.setPaused(true);
        if (withAccount) {
            account();
        }
        return AppRun.home();
    }

    /** Saves account 0 as the account screen saves it; the engine then registers it. */
    public static void account() {
        Account account = new Account();
        account.setActive(true);
        account.setAccountName("Office");
        account.setSipServer("sip.example.test");
        account.setSipUserID("1001");
        AccountManager.instance().updateAccount(0, account, RuntimeEnvironment.getApplication());
    }

    /** The keypad tab's view (other tabs hold lists and tabs with the same ids). */
    public static View dialer(HomeActivity home) {
        return home.getFragmentManager().findFragmentByTag("dial").getView();
    }

    /** Presses and releases each key on the keypad that holds the Digit views. */
    public static void type(View keypad, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            String name = c == '*' ? "DigitStar" : c == '#' ? "DigitSharp" : "Digit" + c;
            View key = keypad.findViewById(R.id.class.getField(name).getInt(null));
            long now = SystemClock.uptimeMillis();
            key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    /** Types the number on the keypad tab, presses dial, and returns the call screen the engine's events open. */
    public static ActivityController<CallActivity> dial(HomeActivity home, String number) throws Exception {
        type(home.findViewById(R.id.numpad), number);
        home.findViewById(R.id.dial_btn_layout).performClick();
        idle(100);
        ActivityController<CallActivity> call = screen(home);
        idle(500);
        return call;
    }

    /** Picks an item of the keypad tab's "more" popup. */
    public static void more(HomeActivity home, int item) {
        AppRun.idle(600);
        home.findViewById(R.id.left_btn_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        idle(100);
    }

    /** The call screen the app started last, built as the system would. */
    public static ActivityController<CallActivity> screen(Activity from) {
        ActivityController<CallActivity> controller = AppRun.next(from, CallActivity.class);
        screens.add(controller);
        return controller;
    }

    /** The system's part once a screen has finished. */
    public static void close(ActivityController<? extends Activity> controller) {
        screens.remove(controller);
        controller.pause().stop().destroy();
    }

    /** Ends the engine's six lines (they outlive a test) and closes the call screens left. */
    public static void hangUpAll() {
        Intent pending = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (pending != null && CallActivity.class.getName().equals(pending.getComponent().getClassName())) {
            screens.add(Robolectric.buildActivity(CallActivity.class, pending).setup());
        }
        for (int line = 0; line < 6; line++) {
            PhoneJNI.instance().handleGuiEvent("endcall", line);
        }
        idle(700);
        while (!screens.isEmpty()) {
            close(screens.get(0));
        }
    }

    /** Plays the far end (AppRun.engine), then lets the screens catch up. */
    public static int engine(String signal, Object... args) throws Exception {
        int result = AppRun.engine(signal, args);
        idle(100);
        return result;
    }

    /** Lets time pass in small steps, so messages get their turn between the frames of an animation. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            AppRun.idle(10);
        }
    }

    /** Lets the app's worker threads finish and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            AppRun.idle(20);
        }
    }

    /** Adds a contact as the contacts app would. */
    public static void contact(String name, String number) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "Phone");
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        values.remove(StructuredName.DISPLAY_NAME);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** The signals sent to the engine through PhoneEventHandler (which logs each), as "name arg arg...". */
    public static List<String> signals() {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneJNI")) {
            int at = item.msg.indexOf("signal[");
            if (at >= 0) {
                String args = item.msg.substring(item.msg.indexOf('{') + 1, item.msg.lastIndexOf('}'));
                result.add((item.msg.substring(at + 7, item.msg.indexOf(']', at)) + args.replaceAll("\\s*args\\[\\d+\\]=", " ")).trim());
            }
        }
        return result;
    }

    /** Asserts that the app sent each of these signals. */
    public static void sent(String... expected) {
        List<String> signals = signals();
        for (String signal : expected) {
            org.junit.Assert.assertTrue(signal + " not in " + signals, signals.contains(signal));
        }
    }

    public static int count(String signal) {
        return (int) signals().stream().filter(s -> s.startsWith(signal)).count();
    }

    /** The view the call screen shows for its current line. */
    public static View shown(CallActivity call) {
        return ((android.view.ViewGroup) call.findViewById(R.id.mainview)).getChildAt(0);
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message the app's own toast shows in the activity, or null. */
    public static String toast(Activity activity) {
        View message = activity.findViewById(R.id.mbMessage);
        return message != null && message.isShown() ? ((TextView) message).getText().toString() : null;
    }
}
