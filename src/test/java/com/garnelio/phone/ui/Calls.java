package com.garnelio.phone.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.host.Hosts;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.LineStatusBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the call tests share: an account set up as the settings screen saves it, typing on a keypad, the signals sent. */
public final class Calls {

    private Calls() {
    }

    /**
     * Starts the app to its home screen, with account 0 set up when asked. Frames come at the pace of the display,
     * as on a device (the ringing animation repeats for as long as it shows).
     */
    public static ActivityController<HomeActivity> home(boolean withAccount) throws Exception {
        Hosts.contacts();
        ShadowChoreographer.setPaused(true);
        if (withAccount) {
            account();
        }
        return AppRun.home();
    }

    /** Saves account 0 as the account screen does; the engine registers it. */
    public static void account() {
        Account account = new Account();
        account.setActive(true);
        account.setAccountName("Office");
        account.setSipServer("sip.example.test");
        account.setSipUserID("1001");
        account.setSipAuthID("1001");
        AccountManager.instance().updateAccount(0, account, RuntimeEnvironment.getApplication());
    }

    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    /** The call screen the app started last, built as the system would; hangUpAll closes it if the test did not. */
    public static ActivityController<CallActivity> screen(Activity from) {
        ActivityController<CallActivity> controller = AppRun.next(from, CallActivity.class);
        screens.add(controller);
        return controller;
    }

    /** Types the number on the keypad tab, presses the dial button and returns the call screen the engine's events open. */
    public static ActivityController<CallActivity> dial(HomeActivity home, String number) {
        type(home.findViewById(com.cynonex.wave.R.id.numpad), number);
        home.findViewById(com.cynonex.wave.R.id.dial_btn_layout).performClick();
        idle(100);
        ActivityController<CallActivity> call = screen(home);
        idle(500);
        return call;
    }

    /** The keypad tab's view (the other tabs' views hold lists and tabs with the same ids). */
    public static View dialer(HomeActivity home) {
        return home.getFragmentManager().findFragmentByTag("dial").getView();
    }

    /** Picks an item of the dialer's "more" popup. */
    public static void more(HomeActivity home, int item) {
        AppRun.idle(600);
        home.findViewById(com.cynonex.wave.R.id.left_btn_layout).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        idle(100);
    }

    /** The system's part once a screen has finished: it pauses, stops and destroys it. */
    public static void close(ActivityController<? extends Activity> controller) {
        screens.remove(controller);
        controller.pause().stop().destroy();
    }

    /** Ends every call still up, so the next test starts with idle lines (the engine's lines outlive a test), and closes the call screens. */
    public static void hangUpAll() {
        Intent pending = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (pending != null && CallActivity.class.getName().equals(pending.getComponent().getClassName())) {
            screens.add(Robolectric.buildActivity(CallActivity.class, pending).setup());
        }
        for (int line = 0; line < LineStatusBase.MAX_LINE_COUNT; line++) {
            PhoneJNI.instance().handleGuiEvent("endcall", line);
        }
        idle(700);
        while (!screens.isEmpty()) {
            close(screens.get(0));
        }
    }

    /** Adds a contact as the contacts app would, through the contacts provider. */
    public static void contact(String name, String number) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "Phone");
        long raw = android.content.ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.remove(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Presses and releases each key of the text on the keypad that holds the Digit views. */
    public static void type(View keypad, String keys) {
        for (char c : keys.toCharArray()) {
            View key = keypad.findViewById(digitId(c));
            key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    private static int digitId(char c) {
        switch (c) {
            case '*':
                return com.cynonex.wave.R.id.DigitStar;
            case '#':
                return com.cynonex.wave.R.id.DigitSharp;
            default:
                return new int[] {com.cynonex.wave.R.id.Digit0, com.cynonex.wave.R.id.Digit1, com.cynonex.wave.R.id.Digit2,
                        com.cynonex.wave.R.id.Digit3, com.cynonex.wave.R.id.Digit4, com.cynonex.wave.R.id.Digit5,
                        com.cynonex.wave.R.id.Digit6, com.cynonex.wave.R.id.Digit7, com.cynonex.wave.R.id.Digit8,
                        com.cynonex.wave.R.id.Digit9}[c - '0'];
        }
    }

    /** The signals the app sent to the engine, oldest first, as "name args..." (PhoneEventHandler logs each one). */
    public static List<String> signals() {
        List<String> result = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneJNI")) {
            int at = item.msg.indexOf("signal[");
            if (at >= 0) {
                String name = item.msg.substring(at + 7, item.msg.indexOf(']', at));
                String args = item.msg.substring(item.msg.indexOf('{') + 1, item.msg.lastIndexOf('}'))
                        .replaceAll("args\\[\\d+\\]=", "").trim().replaceAll("\\s+", " ");
                result.add((name + " " + args).trim());
            }
        }
        return result;
    }

    public static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message the app's own toast shows in the activity, or null when none shows. */
    public static String toast(Activity activity) {
        View message = activity.findViewById(com.cynonex.wave.R.id.mbMessage);
        return message != null && message.isShown() ? ((android.widget.TextView) message).getText().toString() : null;
    }

    /** Plays the far end (AppRun.engine), then lets the screens catch up with what the event set off. */
    public static int engine(String signal, Object... args) throws Exception {
        int result = AppRun.engine(signal, args);
        idle(100);
        return result;
    }

    /** Lets time pass in small steps, as on a device, where the ringing animation's frames come between messages. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            AppRun.idle(10);
        }
    }

    /** Lets the app's worker threads finish and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            AppRun.idle(20);
        }
    }

    public static int count(String signal) {
        int n = 0;
        for (String s : signals()) {
            if (s.startsWith(signal)) {
                n++;
            }
        }
        return n;
    }
}
