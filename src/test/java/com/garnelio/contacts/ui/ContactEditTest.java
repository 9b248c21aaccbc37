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
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.host.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

        view.findViewById(R.id.select_group_button).performClick();
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        groups.getListView().performItemClick(groups.getListView().getChildAt(0), 0, 0);
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Family", ((Button) view.findViewById(R.id.select_group_button)).getText().toString());

        view.findViewById(R.id.select_ringtone_button).performClick();
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        answer(home, "android.intent.action.RINGTONE_PICKER", new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));

        view.findViewById(R.id.imageView).performClick();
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
}
