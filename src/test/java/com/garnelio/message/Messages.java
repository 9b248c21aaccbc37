package com.garnelio.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Utils;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Engine;
import com.garnelio.host.Hosts;
import com.garnelio.message.db.MessageDBHelper;
import com.garnelio.message.ui.MessageFragment;
import com.garnelio.message.ui.NewMessageDetailActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the message tests share: a registered account, the messages tab, the store, the dialogs, waiting for the app's workers. */
public final class Messages {

    public static final int MESSAGE_NOTIFICATION = 10012;
    public static final int VOICEMAIL_NOTIFICATION = 10014;

    private Messages() {
    }

    /** Saves the account as the account screen does; the engine answers restart_stack with status 2 (registered). */
    public static void account(int id, String name, String voiceMailId) {
        Account account = new Account();
        account.setActive(true);
        account.setAccountName(name);
        account.setSipServer("sip.example.test");
        account.setSipUserID("100" + id);
        account.setSipAuthID("100" + id);
        account.setVoiceMailUserID(voiceMailId);
        AccountManager.instance().updateAccount(id, account, RuntimeEnvironment.getApplication());
        AppRun.idle(100);
    }

    /** Bob Stone's contact id, when start(true) added him. */
    public static long bob;

    /** The app from its start (with the contact Bob Stone, SIP 1002, if asked), a registered account "Office" without a voicemail number. */
    public static ActivityController<HomeActivity> start(boolean withBob) throws Exception {
        Utils.resetLastTime();
        Hosts.contacts();
        if (withBob) {
            bob = ContactsRun.add("Bob", "Stone", "1002", null);
        }
        ActivityController<HomeActivity> home = AppRun.home();
        account(0, "Office", "");
        Engine.told();
        return home;
    }

    public static HomeActivity messagesTab(ActivityController<HomeActivity> controller) throws Exception {
        AppRun.click(controller.get().findViewById(R.id.message_layout));
        settle();
        return controller.get();
    }

    /** Taps the list row; the home screen goes to the background as the conversation opens. */
    public static ActivityController<NewMessageDetailActivity> open(ActivityController<HomeActivity> controller, int position) {
        ListView list = list(controller.get());
        AppRun.idle(1600);
        list.performItemClick(list.getChildAt(position), position, position);
        controller.pause().stop();
        return AppRun.next(controller.get(), NewMessageDetailActivity.class);
    }

    /** The "+" of the messages tab; the home screen goes to the background. */
    public static NewMessageDetailActivity newMessage(ActivityController<HomeActivity> controller) {
        AppRun.click(fragment(controller.get()).getView().findViewById(R.id.message_option).findViewById(R.id.right_parent));
        controller.pause().stop();
        return AppRun.next(controller.get(), NewMessageDetailActivity.class).get();
    }

    public static ListView conversation(NewMessageDetailActivity screen) {
        return screen.findViewById(R.id.message_listview_detail_entity_context);
    }

    public static MessageFragment fragment(HomeActivity home) {
        return (MessageFragment) home.getFragmentManager().findFragmentByTag("message");
    }

    public static ListView list(HomeActivity home) {
        return fragment(home).getListView();
    }

    /** The rows as the user reads them: "title (unread/total) content". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add((text(row, R.id.message_textview_contacts) + " " + text(row, R.id.message_count) + " "
                    + text(row, R.id.message_textview_content)).trim());
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** message_detail rows "group|account|content|state|type", oldest first. */
    public static List<String> stored() {
        SQLiteDatabase db = new MessageDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT group_number, account_index, content, msg_state, msg_type FROM message_detail ORDER BY _id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
            }
        }
        db.close();
        return rows;
    }

    private static Notification shown(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** "title: text" of the notification the app shows under that id, or null. */
    public static String notification(int id) {
        Notification shown = shown(id);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** What a tap on that notification starts. */
    public static Intent tap(int id) {
        return shadowOf(shown(id).contentIntent).getSavedIntent();
    }

    public static String clip() {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Picks the entry with that text from the dialog on screen (a context menu or a choice list). */
    public static void choose(String label) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                AppRun.idle(100);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Long-presses the row, then the finger lifts. */
    public static void longPress(ListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.idle(100);
    }

    /** Confirms the dialog on screen. */
    public static void yes() {
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Lets the app's worker threads finish and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            AppRun.idle(20);
        }
    }

    /** Waits until the app has told the engine send_msg exactly that many times more. */
    public static void sent(int count) throws InterruptedException {
        int[] seen = {0};
        until(() -> (seen[0] += Engine.told().split("send_msg\n", -1).length - 1) >= count);
        if (seen[0] != count) {
            throw new AssertionError("send_msg told " + seen[0] + " times, expected " + count);
        }
    }

    /** Waits until the condition holds, failing after 20 s of real time (the app's workers and its 1.5 s debounce run on real threads). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppRun.idle(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("still not so after 20 s");
        }
    }
}
