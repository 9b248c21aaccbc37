/*
 * Robolectric tests that drive the contact editor from the contacts list, the list's context menu
 * and the keypad, then check what was written to the contacts provider through the ContactsRun
 * query helpers. The setup creates Family and then Work, and keeps Family's id in a field. The
 * edit test relies on Work getting the next id. The private helpers stand in for the other apps
 * the editor calls: `answer` hands back a result for the last request, `groups` ticks rows in the
 * group dialog and confirms it, and `photoMenu` opens the photo popup. Every test ends by saving
 * through the top bar and comparing provider rows as "|"-joined strings.
 */
package com.garnelio.contacts.ui;

import static com.garnelio.contacts.ContactsRun.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.List;

@RunWith(AppTestRunner.class)
public class ContactEditTest {

    /**
     * The new-contact test answers the ringtone picker with this URI and expects it back as the
     * contact's custom ringtone. The edit test stores it beforehand and expects it to be cleared.
     */
    private static final Uri RINGTONE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

    /**
     * This is the id of the Family group. Work is created right after it, and the edit test
     * expects Work's membership row to hold family + 1.
     */
    private long family;

    @Before
    public void host() {
        Hosts.contacts();
        family = group("Family");
        // Family is created first and Work second, which puts Family at position 0 and Work at
        // position 1 in the group dialog that `groups` taps.
        group("Work");
    }

    /** The contact's data rows: kind|data1|data2|data3. */
    private static List<String> data(String selection, String... args) {
        // The query helper joins each row's columns with "|", so a phone row comes back like
        // "vnd.android.cursor.item/phone_v2|555-0123|2|null". This line removes the MIME prefix,
        // leaving "phone_v2|555-0123|2|null".
        List<String> rows = query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3}, selection, args);
        rows.replaceAll(row -> row.replace("vnd.android.cursor.item/", ""));
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The other app's answer to what the editor asked for last, checked by its action. */
    private static void answer(Activity activity, String action, Intent result) {
        // This takes the next intent started for a result and removes it from the shadow's queue.
        // Checking its action makes sure the result goes to the request the editor actually made.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
        // Idling gives the editor time to handle the result before the test continues.
        AppRun.idle(100);
    }

    private static void groups(int... positions) {
        // Each tap toggles the row at that position in the latest dialog, in the order given, and
        // `yes()` then confirms. For example, `groups(0, 1)` on a contact already in Family clears
        // Family and adds Work.
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int position : positions) {
            items.performItemClick(null, position, position);
        }
        yes();
    }

    private static ListPopupWindow photoMenu(View editor) {
        // Tapping the photo opens a ListPopupWindow, which is taken from the application shadow.
        // Its items depend on whether the contact already has a photo.
        AppRun.click(editor.findViewById(R.id.imageView));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
    }

    @Test
    @Config(shadows = RealBack.class)
    public void newContactWithNumbersGroupRingtoneAndPickedPhotoIsSavedAtOnce() throws Exception {
        HomeActivity home = contactsTab();
        // The top-bar button of the contacts fragment opens an empty editor for a new contact.
        home.getFragmentManager().findFragmentByTag("contacts").getView().findViewById(R.id.right_parent).performClick();
        View editor = shown(home).getView();
        settle();
        type(editor, R.id.firstname, "Ann");
        type(editor, R.id.lastname, "Lee");
        ViewGroup phones = editor.findViewById(R.id.phone_kind_editors);
        type(((ViewGroup) editor.findViewById(R.id.sip_kind_editors)).getChildAt(0), R.id.number_edit, "1005");
        type(phones.getChildAt(0), R.id.number_edit, "555-0123");
        // This adds a second phone editor row. The idle lets it be laid out before `getChildAt(1)`
        // reads it.
        editor.findViewById(R.id.add_phone_layout).performClick();
        AppRun.idle(100);
        type(phones.getChildAt(1), R.id.number_edit, "555-0124");
        AppRun.click(editor.findViewById(R.id.select_group_button));
        groups(0);
        // The group button takes the name of the chosen group as its label.
        assertEquals("Family", text(editor, R.id.select_group_button));
        AppRun.click(editor.findViewById(R.id.select_ringtone_button));
        answer(home, "android.intent.action.RINGTONE_PICKER", new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RINGTONE));

        ListPopupWindow photo = photoMenu(editor);
        assertEquals("Choose photo", photo.getListView().getAdapter().getItem(1).toString());
        // Item 1, "Choose photo", asks for a document. After that answer, the editor starts a crop
        // on the picked URI.
        photo.performItemClick(1);
        answer(home, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content://media/external/images/media/7", crop.getData().toString());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The test writes a 40x30 red PNG to the file named by the crop intent's EXTRA_OUTPUT. It
        // then returns OK with no data, so the editor has to read the picture from that file.
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
        settle();

        editor.findViewById(R.id.topbar).findViewById(R.id.right_parent).performClick();
        waitFor("the editor closed", () -> !(shown(home) instanceof ContactsEditFragment));
        assertEquals("Added", toast(home));
        assertEquals(Collections.singletonList("Ann Lee|" + RINGTONE),
                query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE}, null));
        // Rows are in insertion order. The photo row reads null because its bytes are in the PHOTO
        // column, not in data1–3. The phones carry types 2 and 1 (mobile, then home), and the SIP
        // row has type 0 with the label "G-Phone".
        assertEquals(Arrays.asList("name|Ann Lee|Ann|Lee", "group_membership|" + family + "|null|null", "photo|null|null|null",
                "sip_address|1005|0|G-Phone", "phone_v2|555-0123|2|null", "phone_v2|555-0124|1|null"), data(null));
        try (Cursor c = resolver().query(Data.CONTENT_URI, new String[]{Photo.PHOTO}, Data.MIMETYPE + "=?", new String[]{Photo.CONTENT_ITEM_TYPE}, null)) {
            c.moveToFirst();
            Bitmap stored = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
            // The stored photo is 720x720 and its centre pixel is red, so the 40x30 picture was
            // scaled up to a square before it was saved.
            assertEquals("720x720 " + Color.RED, stored.getWidth() + "x" + stored.getHeight() + " " + stored.getPixel(360, 360));
        }
    }

    @Test
    @Config(shadows = RealBack.class)
    public void editFromTheListLoadsTheContactAndSavesTheChanges() throws Exception {
        long bob = add("Bob", "Stone", "1002", "555-0100");
        member(bob, family);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues row = new ContentValues();
        // Only one raw contact exists, so the first raw contact id is Bob's, and the 8x8 photo row
        // is attached to him.
        row.put(Data.RAW_CONTACT_ID, query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, null).get(0));
        row.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        row.put(Photo.PHOTO, png.toByteArray());
        resolver().insert(Data.CONTENT_URI, row);
        row = new ContentValues();
        row.put(Contacts.CUSTOM_RINGTONE, RINGTONE.toString());
        // The null selection sets the ringtone on every contact, which here is only Bob.
        resolver().update(Contacts.CONTENT_URI, row, null, null);

        HomeActivity home = contactsTab();
        ListView list = home.findViewById(R.id.expandlist);
        waitFor("Bob listed", () -> list.getAdapter().getCount() == 1);
        contextMenu(list, 0, R.string.edit);
        View editor = shown(home).getView();
        ViewGroup sips = editor.findViewById(R.id.sip_kind_editors);
        ViewGroup phones = editor.findViewById(R.id.phone_kind_editors);
        // The editor fills in asynchronously. The test waits until it is visible, has SIP and
        // phone rows, and shows a first name.
        waitFor("Bob loaded", () -> editor.getVisibility() == View.VISIBLE && sips.getChildCount() > 0
                && phones.getChildCount() > 0 && !text(editor, R.id.firstname).isEmpty());
        View sip = sips.getChildAt(0);
        View phone = phones.getChildAt(0);
        assertEquals(Arrays.asList("Bob", "Stone", "1002", "555-0100", "Family"), Arrays.asList(text(editor, R.id.firstname),
                text(editor, R.id.lastname), text(sip, R.id.number_edit), text(phone, R.id.number_edit), text(editor, R.id.select_group_button)));

        type(editor, R.id.firstname, "Robert");
        type(sip, R.id.number_edit, "1012");
        // This deletes Bob's only phone, so no phone_v2 row should remain after saving.
        AppRun.click(phone.findViewById(R.id.delete_button));
        AppRun.click(editor.findViewById(R.id.select_group_button));
        groups(0, 1);
        assertEquals("Work", text(editor, R.id.select_group_button));
        AppRun.click(editor.findViewById(R.id.clear_ringtone));
        ListPopupWindow photo = photoMenu(editor);
        // When a photo is already present, item 0 is "Remove photo" instead of "Choose photo".
        assertEquals("Remove photo", photo.getListView().getAdapter().getItem(0).toString());
        photo.performItemClick(0);

        editor.findViewById(R.id.topbar).findViewById(R.id.right_parent).performClick();
        waitFor("the editor closed", () -> !(shown(home) instanceof ContactsEditFragment));
        assertEquals("Saved", toast(home));
        waitFor("the list updated", () -> row(list, 0, R.id.name).equals("Robert Stone"));
        // Clearing the ringtone and removing the photo leave both CUSTOM_RINGTONE and PHOTO_ID
        // null.
        assertEquals(Collections.singletonList("Robert Stone|null|null"),
                query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE, Contacts.PHOTO_ID}, null));
        assertEquals(Arrays.asList("name|Robert Stone|Robert|Stone", "sip_address|1012|null|null",
                "group_membership|" + (family + 1) + "|null|null"), data(null));
    }

    @Test
    public void newContactFromTheKeypadOpensTheEditorWithTheNumber() throws Exception {
        HomeActivity home = contactsTab();
        AppRun.click(home.findViewById(R.id.keyboard_layout));
        Calls.type(home.findViewById(R.id.numpad), "1007");
        AppRun.click(home.findViewById(R.id.left_btn_layout));
        // The keypad's left button opens a popup. Its new-contact entry starts a separate
        // ContactsEditActivity rather than the in-tab fragment.
        AppRun.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.new_contact));
        ContactsEditActivity screen = AppRun.next(home, ContactsEditActivity.class).get();
        // The typed keypad digits arrive already filled in as the first SIP address.
        assertEquals("1007", text(((ViewGroup) screen.findViewById(R.id.sip_kind_editors)).getChildAt(0), R.id.number_edit));

        type(screen.getWindow().getDecorView(), R.id.firstname, "Eve");
        AppRun.click(screen.findViewById(R.id.topbar).findViewById(R.id.right_parent));
        waitFor("the editor closed", screen::isFinishing);
        assertEquals("Added", toast(screen));
        // With no last name typed, the name row's family-name column is empty rather than null.
        assertEquals(Arrays.asList("name|Eve|Eve|", "sip_address|1007|0|G-Phone"), data(null));
    }
}
