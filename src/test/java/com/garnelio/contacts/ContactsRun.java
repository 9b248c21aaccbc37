package com.garnelio.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.callhistory.entity.CallHistoryEntity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the contacts tests share: the address book as the host holds it, the screens, waiting for the app's workers. */
public final class ContactsRun {

    private ContactsRun() {
    }

    /** Starts the app (after Hosts.contacts()) and opens the contacts tab. */
    public static HomeActivity contactsTab() throws Exception {
        HomeActivity home = AppRun.home().get();
        AppRun.click(home.findViewById(R.id.contacts_layout));
        AppRun.idle(600);
        return home;
    }

    /** The screen HomeActivity shows over its tabs (a detail, the editor). */
    public static Fragment shown(HomeActivity home) {
        return home.getFragmentManager().findFragmentByTag("other");
    }

    /** Taps the row of the contacts list that shows the name; returns the detail list it opens. */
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

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact as another app stored it, numbers may be null; returns its contact id. */
    public static long add(String given, String family, String sip, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
                .withValue(StructuredName.FAMILY_NAME, family).build());
        if (sip != null) {
            ops.add(data(SipAddress.CONTENT_ITEM_TYPE).withValue(SipAddress.SIP_ADDRESS, sip).build());
        }
        if (phone != null) {
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        String raw = resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment();
        return Long.parseLong(query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID}, "_id=?", raw).get(0));
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }

    /** A group another app made; returns its id. */
    public static long group(String title) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title);
        return Long.parseLong(resolver().insert(Groups.CONTENT_URI, values).getLastPathSegment());
    }

    public static void member(long contact, long group) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=?", "" + contact).get(0));
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, group);
        resolver().insert(Data.CONTENT_URI, values);
    }

    /** A call as LineStatusBinder logs it when the call ends. */
    public static void history(String number, int callType, long seconds, int account) {
        CallHistoryEntity call = new CallHistoryEntity();
        call.setNumber(number);
        call.setCalll_type(callType);
        call.setDuration(seconds);
        call.setDate(System.currentTimeMillis());
        call.setAccount_index(account);
        CallHistoryDao.addNewHistory(RuntimeEnvironment.getApplication(), call);
    }

    /** The rows of a query, oldest first, each row's columns joined by "|". */
    public static List<String> query(Uri uri, String[] columns, String selection, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver().query(uri, columns, selection, args, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                for (int i = 1; i < columns.length; i++) {
                    row.append('|').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Runs the main looper while the app's worker threads finish, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            AppRun.idle(50);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the workers finish and the looper run for a user's pause (over the app's 500 ms double-click guard). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(25);
            AppRun.idle(50);
        }
    }

    /** The shown texts of the views with those ids in the row as the list draws it, joined by " ". */
    public static String row(ListView list, int position, int... ids) {
        View view = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            View v = view.findViewById(id);
            boolean shown = v instanceof TextView;
            for (View up = v; shown && up != view; up = (View) up.getParent()) {
                shown = up.getVisibility() == View.VISIBLE;
            }
            if (shown) {
                text.append(text.length() > 0 ? " " : "").append(((TextView) v).getText());
            }
        }
        return text.toString();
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
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = popup.findViewById(R.id.menu_listview_popup);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppRun.idle(100);
    }

    /** Long-presses a row of the list as laid out and picks the context menu entry with that title. */
    public static void contextMenu(ListView list, int position, int title) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (list.getContext().getString(title).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                AppRun.idle(100);
                return;
            }
        }
        throw new AssertionError("no menu entry " + list.getContext().getString(title));
    }

    /** Confirms the dialog on screen. */
    public static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
    }

    /** The text of the app's own toast, which it draws inside the activity. */
    public static String toast(Activity activity) {
        TextView text = activity.findViewById(R.id.mbMessage);
        return text == null ? null : text.getText().toString();
    }
}
