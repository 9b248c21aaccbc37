package com.garnelio.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.message.db.MessageDBHelper;
import com.garnelio.message.ui.MessageFragment;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the message tests share: a registered account, the messages tab, the store, waiting for the app's workers. */
public final class Messages {

    public static final int MESSAGE_NOTIFICATION = 10012;
    public static final int VOICEMAIL_NOTIFICATION = 10014;

    private Messages() {
    }

    /** Saves account 0 as the account screen does; the engine answers restart_stack with status 2 (registered). */
    public static void account(String voiceMailId) throws Exception {
        Account account = new Account();
        account.setActive(true);
        account.setAccountName("Office");
        account.setSipServer("sip.example.test");
        account.setSipUserID("1001");
        account.setSipAuthID("1001");
        account.setVoiceMailUserID(voiceMailId);
        AccountManager.instance().updateAccount(0, account, RuntimeEnvironment.getApplication());
        AppRun.idle(100);
    }

    /** The app from its start, with a registered account, on the messages tab. */
    public static HomeActivity messagesTab() throws Exception {
        HomeActivity home = AppRun.home().get();
        account("");
        AppRun.click(home.findViewById(R.id.message_layout));
        settle();
        return home;
    }

    public static MessageFragment fragment(HomeActivity home) {
        return (MessageFragment) home.getFragmentManager().findFragmentByTag("message");
    }

    public static ListView list(HomeActivity home) {
        return fragment(home).getListView();
    }

    /** The rows of the list as the user reads them: "title (unread/total) content". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.message_textview_contacts) + " " + text(row, R.id.message_count) + " "
                    + text(row, R.id.message_textview_content));
        }
        return rows;
    }

    public static String text(android.view.View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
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

    /** The notification the app shows under that id, or null. */
    public static android.app.Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** Lets the app's worker threads finish and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            AppRun.idle(20);
        }
    }

    /** Waits (real time: the app's workers and its 1.5 s debounce run on real threads) until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppRun.idle(20);
        }
    }
}
