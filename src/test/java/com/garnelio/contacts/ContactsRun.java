package com.garnelio.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the contacts tests share: the address book as the host holds it, and waiting for the app's workers. */
public final class ContactsRun {

    private ContactsRun() {
    }

    /** Starts the app (the contacts provider must be in place: Hosts.contacts()) and opens the contacts tab. */
    public static HomeActivity contactsTab() throws Exception {
        HomeActivity home = AppRun.home().get();
        home.findViewById(R.id.contacts_layout).performClick();
        AppRun.idle(600);
        return home;
    }

    /** The screen HomeActivity shows over its tabs (details, editor). */
    public static android.app.Fragment shown(HomeActivity home) {
        return home.getFragmentManager().findFragmentByTag("other");
    }

    /** A contact as another app would have stored it; numbers may be null. Returns its contact id. */
    public static long add(String given, String family, String sip, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        if (sip != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE).withValue(SipAddress.SIP_ADDRESS, sip).build());
        }
        if (phone != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        long rawId = Long.parseLong(resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
        try (Cursor c = resolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID}, "_id=?", new String[]{"" + rawId}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** A call the phone logged, as LineStatusBinder stores it when a call ends. */
    public static void history(String number, int callType, long seconds, int account) {
        com.garnelio.callhistory.entity.CallHistoryEntity call = new com.garnelio.callhistory.entity.CallHistoryEntity();
        call.setNumber(number);
        call.setCalll_type(callType);
        call.setDuration(seconds);
        call.setDate(System.currentTimeMillis());
        call.setAccount_index(account);
        com.garnelio.callhistory.db.CallHistoryDao.addNewHistory(RuntimeEnvironment.getApplication(), call);
    }

    /** Taps the row of the contacts list that shows the name and returns the detail list it opens. */
    public static ListView open(HomeActivity home, String name) throws Exception {
        ListView list = home.findViewById(R.id.expandlist);
        waitFor(name + " listed", () -> rows(list, R.id.name).contains(name));
        int position = rows(list, R.id.name).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppRun.idle(100);
        ListView detail = shown(home).getView().findViewById(R.id.listview);
        waitFor("the detail of " + name, () -> detail.getAdapter().getCount() > 1);
        return detail;
    }

    /** A group of the address book, as another app made it; returns its id. */
    public static long group(String title) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(ContactsContract.Groups.TITLE, title);
        return Long.parseLong(resolver().insert(ContactsContract.Groups.CONTENT_URI, values).getLastPathSegment());
    }

    /** Puts the contact in the group. */
    public static void member(long contact, long group) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(Data.RAW_CONTACT_ID, query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=?", "" + contact).get(0));
        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, group);
        resolver().insert(Data.CONTENT_URI, values);
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Rows of a Data query, each row's columns joined by "|". */
    public static List<String> query(android.net.Uri uri, String[] columns, String selection, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver().query(uri, columns, selection, args, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Runs the main looper while the app's worker threads finish, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            AppRun.idle(50);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** A user's tap, which comes more than the app's 500 ms double-click guard after the last one. */
    public static void tap(View view) {
        AppRun.idle(600);
        view.performClick();
        AppRun.idle(100);
    }

    /** Lets the app's worker threads finish and the main looper run what they post, for a user's pause (over 500 ms). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(25);
            AppRun.idle(50);
        }
    }

    /** The texts of a row as the list draws it, views with the given ids only, visible ones joined by " ". */
    public static String row(ListView list, int position, int... ids) {
        Adapter adapter = list.getAdapter();
        View view = adapter.getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            View v = view.findViewById(id);
            if (v instanceof TextView && shown(v, view)) {
                text.append(text.length() > 0 ? " " : "").append(((TextView) v).getText());
            }
        }
        return text.toString();
    }

    private static boolean shown(View v, View root) {
        for (; v != root; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return root.getVisibility() == View.VISIBLE;
    }

    public static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(row(list, i, ids));
        }
        return rows;
    }

    /** Opens a top bar's "more" menu and taps its entry at the position. */
    public static void menu(View topbar, int position) {
        topbar.findViewById(R.id.right_parent).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.menu_listview_popup);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppRun.idle(100);
    }

    /** Long-presses a row of the list as laid out and picks the context menu entry with that title. */
    public static void contextMenu(ListView list, int position, int title) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        String wanted = list.getContext().getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                AppRun.idle(100);
                return;
            }
        }
        throw new AssertionError("no menu entry " + wanted);
    }

    /** Confirms the dialog on screen. */
    public static void yes() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
    }

    /** The text of the app's own toast, which it draws inside the activity. */
    public static String toast(android.app.Activity activity) {
        TextView text = activity.findViewById(R.id.mbMessage);
        return text == null ? null : text.getText().toString();
    }
}
