package com.garnelio.contacts.ui;

import static com.garnelio.contacts.ContactsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.host.Hosts;
import com.garnelio.message.ContactsEditActivity;
import com.garnelio.phone.ui.Calls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(AppTestRunner.class)
public class ContactEditTest {

    private static final String[] NUMBER = {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3};

    private long family;

    @Before
    public void host() {
        Hosts.contacts();
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "Family");
        family = Long.parseLong(resolver().insert(Groups.CONTENT_URI, group).getLastPathSegment());
        group.put(Groups.TITLE, "Work");
        resolver().insert(Groups.CONTENT_URI, group);
    }

    private static void type(View row, String text) {
        ((EditText) row.findViewById(R.id.number_edit)).setText(text);
    }

    /** The activity result the fragment asked for with that action, as the other app sends it back. */
    private static Intent answer(Activity activity, String action, Intent result) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
        AppRun.idle(100);
        return asked;
    }

    private static void save(View editor) throws Exception {
        editor.findViewById(R.id.topbar).findViewById(R.id.right_parent).performClick();
    }

    @Test
    @Config(shadows = RealBack.class)
    public void newContactWithNumbersGroupRingtoneAndPickedPhotoIsSavedAtOnce() throws Exception {
        HomeActivity home = contactsTab();
        home.getFragmentManager().findFragmentByTag("contacts").getView().findViewById(R.id.right_parent).performClick();
        AppRun.idle(100);
        Fragment editor = shown(home);
        assertTrue(editor instanceof ContactsEditFragment);
        View view = editor.getView();
        settle();

        ((EditText) view.findViewById(R.id.firstname)).setText("Ann");
        ((EditText) view.findViewById(R.id.lastname)).setText("Lee");
        ViewGroup sips = view.findViewById(R.id.sip_kind_editors);
        ViewGroup phones = view.findViewById(R.id.phone_kind_editors);
        type(sips.getChildAt(0), "1005");
        type(phones.getChildAt(0), "555-0123");
        view.findViewById(R.id.add_phone_layout).performClick();
        AppRun.idle(100);
        type(phones.getChildAt(1), "555-0124");

        tap(view.findViewById(R.id.select_group_button));
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        groups.getListView().performItemClick(null, 0, 0);
        yes();
        assertEquals("Family", ((Button) view.findViewById(R.id.select_group_button)).getText().toString());

        tap(view.findViewById(R.id.select_ringtone_button));
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        answer(home, "android.intent.action.RINGTONE_PICKER", new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));

        tap(view.findViewById(R.id.imageView));
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals("Choose photo", popup.getListView().getAdapter().getItem(1).toString());
        popup.performItemClick(1);
        answer(home, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content://media/external/images/media/7", crop.getData().toString());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
        settle();

        save(view);
        waitFor("the editor closed", () -> !(shown(home) instanceof ContactsEditFragment));
        assertEquals("Added", toast(home));

        assertEquals(Collections.singletonList("Ann Lee|" + ringtone),
                query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE}, null));
        assertEquals(Arrays.asList(
                StructuredName.CONTENT_ITEM_TYPE + "|Ann Lee|Ann|Lee",
                GroupMembership.CONTENT_ITEM_TYPE + "|" + family + "|null|null",
                Photo.CONTENT_ITEM_TYPE + "|null|null|null",
                SipAddress.CONTENT_ITEM_TYPE + "|1005|0|G-Phone",
                Phone.CONTENT_ITEM_TYPE + "|555-0123|2|null",
                Phone.CONTENT_ITEM_TYPE + "|555-0124|1|null"), query(Data.CONTENT_URI, NUMBER, null));
        byte[] photo = null;
        try (android.database.Cursor c = resolver().query(Data.CONTENT_URI, new String[]{Photo.PHOTO}, Data.MIMETYPE + "=?",
                new String[]{Photo.CONTENT_ITEM_TYPE}, null)) {
            c.moveToFirst();
            photo = c.getBlob(0);
        }
        Bitmap stored = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(720, stored.getWidth());
        assertEquals(720, stored.getHeight());
        assertEquals(Color.RED, stored.getPixel(360, 360));
    }

    @Test
    @Config(shadows = RealBack.class)
    public void editFromTheListLoadsTheContactAndSavesTheChanges() throws Exception {
        long bob = add("Bob", "Stone", "1002", "555-0100");
        String raw = query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=?", "" + bob).get(0);
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, raw);
        row.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        row.put(GroupMembership.GROUP_ROW_ID, family);
        resolver().insert(Data.CONTENT_URI, row);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, raw);
        row.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        row.put(Photo.PHOTO, png.toByteArray());
        resolver().insert(Data.CONTENT_URI, row);
        ContentValues ringtone = new ContentValues();
        ringtone.put(Contacts.CUSTOM_RINGTONE, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        resolver().update(Contacts.CONTENT_URI, ringtone, null, null);

        HomeActivity home = contactsTab();
        ListView list = home.findViewById(R.id.expandlist);
        waitFor("Bob listed", () -> list.getAdapter().getCount() == 1);
        contextMenu(list, 0, R.string.edit);
        View view = shown(home).getView();
        ViewGroup sips = view.findViewById(R.id.sip_kind_editors);
        ViewGroup phones = view.findViewById(R.id.phone_kind_editors);
        waitFor("Bob loaded", () -> view.getVisibility() == View.VISIBLE);
        assertEquals("Bob", ((EditText) view.findViewById(R.id.firstname)).getText().toString());
        assertEquals("Stone", ((EditText) view.findViewById(R.id.lastname)).getText().toString());
        assertEquals("1002", ((EditText) sips.getChildAt(0).findViewById(R.id.number_edit)).getText().toString());
        assertEquals("555-0100", ((EditText) phones.getChildAt(0).findViewById(R.id.number_edit)).getText().toString());
        assertEquals("Family", ((Button) view.findViewById(R.id.select_group_button)).getText().toString());

        ((EditText) view.findViewById(R.id.firstname)).setText("Robert");
        type(sips.getChildAt(0), "1012");
        tap(phones.getChildAt(0).findViewById(R.id.delete_button));
        tap(view.findViewById(R.id.select_group_button));
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        groups.getListView().performItemClick(null, 0, 0);
        groups.getListView().performItemClick(null, 1, 1);
        yes();
        assertEquals("Work", ((Button) view.findViewById(R.id.select_group_button)).getText().toString());
        tap(view.findViewById(R.id.clear_ringtone));
        tap(view.findViewById(R.id.imageView));
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals("Remove photo", popup.getListView().getAdapter().getItem(0).toString());
        popup.performItemClick(0);

        save(view);
        waitFor("the editor closed", () -> !(shown(home) instanceof ContactsEditFragment));
        assertEquals("Saved", toast(home));
        waitFor("the list updated", () -> row(list, 0, R.id.name).equals("Robert Stone"));
        assertEquals(Collections.singletonList("Robert Stone|null|null"),
                query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE, Contacts.PHOTO_ID}, null));
        assertEquals(Arrays.asList(
                StructuredName.CONTENT_ITEM_TYPE + "|Robert Stone|Robert|Stone",
                SipAddress.CONTENT_ITEM_TYPE + "|1012|null|null",
                GroupMembership.CONTENT_ITEM_TYPE + "|" + (family + 1) + "|null|null"), query(Data.CONTENT_URI, NUMBER, null));
    }

    @Test
    public void newContactFromTheKeypadOpensTheEditorWithTheNumber() throws Exception {
        HomeActivity home = contactsTab();
        tap(home.findViewById(R.id.keyboard_layout));
        Calls.type(home.findViewById(R.id.numpad), "1007");
        tap(home.findViewById(R.id.left_btn_layout));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(popup.getContentView().findViewById(R.id.new_contact));
        ContactsEditActivity screen = AppRun.next(home, ContactsEditActivity.class).get();
        ViewGroup sips = screen.findViewById(R.id.sip_kind_editors);
        assertEquals("1007", ((EditText) sips.getChildAt(0).findViewById(R.id.number_edit)).getText().toString());

        ((EditText) screen.findViewById(R.id.firstname)).setText("Eve");
        tap(screen.findViewById(R.id.topbar).findViewById(R.id.right_parent));
        waitFor("the editor closed", screen::isFinishing);
        assertEquals("Added", toast(screen));
        assertEquals(Collections.singletonList(SipAddress.CONTENT_ITEM_TYPE + "|1007|0|G-Phone"),
                query(Data.CONTENT_URI, NUMBER, Data.MIMETYPE + "=?", SipAddress.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("Eve"), query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME}, null));
    }
}
