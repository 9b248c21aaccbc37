/*
 * Drives the door-station list and detail screens under Robolectric, checks the nvram entries they
 * write, and then checks how an incoming call from a saved station is shown. stations opens the
 * list, open taps a row to reach the detail screen, save fills that screen's fields and presses
 * OK, and rows and slot read back what the list shows and what nvram holds. The list shows ten
 * slots, and slot n keeps name, user id and password under three nvram keys that are five apart
 * per slot. The call test writes slot 0 straight into nvram and drives the call engine through
 * Calls before it checks the door view.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.connect.NvramJNI;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.Calls;
import com.garnelio.phone.ui.EarlyMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** GDS door stations: kept in nvram from their screens, and a call from one showing the door view that opens the door. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealBack.class)
public class GDSTest {

    /** Settings → Door system. */
    private static GDSFragment stations() throws Exception {
        return SettingsScreens.open(SettingsScreens.settingsTab(), "gds_settings", GDSFragment.class);
    }

    /** Each slot as its row shows it: "+" for a free slot, else name and user id. */
    private static List<String> rows(GDSFragment screen) {
        // Each row is built anew through the adapter's getView with no recycled view, so the
        // result follows the adapter's current data and not what happens to be laid out. A free
        // slot is recognised by its add icon being visible, not by empty text.
        ListView list = screen.getView().findViewById(R.id.gds_fragment_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row.findViewById(R.id.gds_item_add).getVisibility() == View.VISIBLE ? "+"
                    : ((TextView) row.findViewById(R.id.gds_item_name)).getText() + " " + ((TextView) row.findViewById(R.id.gds_item_sip)).getText());
        }
        return rows;
    }

    /** Taps the slot's row and returns the station screen it opens. */
    private static GDSDetailFragment open(GDSFragment screen, int slot) {
        ListView list = screen.getView().findViewById(R.id.gds_fragment_listview);
        // The idle before the click lets pending main-looper work run, so the click acts on the
        // list as it stands after earlier saves or deletes.
        AppRun.idle(1000);
        // The freshly built row is passed as the clicked view, with slot as both position and id.
        list.performItemClick(list.getAdapter().getView(slot, null, list), slot, slot);
        AppRun.idle(100);
        return SettingsScreens.shown(screen.getActivity(), GDSDetailFragment.class);
    }

    /** Types the fields (null leaves one as it is) and presses OK. */
    private static void save(GDSDetailFragment detail, String name, String number, String password) {
        // ids and texts are parallel arrays. A null text leaves that field untouched, so an edit
        // can keep the stored value, as the second edit below does with the user id.
        int[] ids = {R.id.gds_detail_name, R.id.gds_detail_number, R.id.gds_detail_password};
        String[] texts = {name, number, password};
        for (int i = 0; i < ids.length; i++) {
            if (texts[i] != null) {
                ((EditText) detail.getView().findViewById(ids[i])).setText(texts[i]);
            }
        }
        SettingsScreens.ok(detail);
    }

    private static String slot(int slot) {
        // Slot n uses keys 32002 + 5n, 32003 + 5n and 32004 + 5n, so slot 1 reads 32007, 32008 and
        // 32009. The assertions read the result as the three values joined by single spaces, so a
        // cleared slot gives two spaces.
        return AccountRun.nv(String.valueOf(32002 + 5 * slot), String.valueOf(32003 + 5 * slot), String.valueOf(32004 + 5 * slot));
    }

    @Test
    public void stationsAreAddedEditedAndDeleted() throws Exception {
        GDSFragment screen = stations();
        Activity home = screen.getActivity();
        // Slot 1 starts free. The detail screen opened from a free slot hides the delete button
        // because there is nothing to delete yet.
        assertEquals(10, rows(screen).size());
        assertEquals("+", rows(screen).get(1));
        GDSDetailFragment detail = open(screen, 1);
        assertEquals(View.GONE, detail.getView().findViewById(R.id.gds_detail_delete).getVisibility());
        save(detail, "Gate", "5000", "1234");
        assertEquals("Gate 5000 1234", slot(1));
        // After OK the list screen is shown again, and the row shows name and user id but not the
        // password.
        assertTrue(screen.isVisible());
        assertEquals("Gate 5000", rows(screen).get(1));
        AppRun.shot(home, "gds");

        detail = open(screen, 1);
        assertEquals("5000", ((EditText) detail.getView().findViewById(R.id.gds_detail_number)).getText().toString());
        // Passing null for the user id keeps 5000 in place, so only the name and the password
        // change.
        save(detail, "Main gate", null, "4321");
        assertEquals("Main gate 5000 4321", slot(1));
        assertEquals("Main gate 5000", rows(screen).get(1));

        detail = open(screen, 1);
        // Delete asks first. The positive button of the latest dialog confirms, and afterwards all
        // three of the slot's keys read empty.
        AppRun.click(detail.getView().findViewById(R.id.gds_detail_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertEquals("  ", slot(1));
        assertEquals("+", rows(screen).get(1));
        // nvram is initialised again from the package and the slot read once more, so the check
        // covers a reload and not only the values read just after the delete.
        NvramJNI.init(home.getPackageName());
        assertEquals("  ", slot(1));
    }

    @Test
    public void stationNeedsAllFieldsAValidAndUniqueUserId() throws Exception {
        GDSFragment screen = stations();
        Activity home = screen.getActivity();
        // Slot 0 gets user id 5000 first, so that the last try below can hit the duplicate check.
        save(open(screen, 0), "Gate", "5000", "1234");
        GDSDetailFragment detail = open(screen, 2);
        // Each try is name, user id, password and the string resource name of the toast expected.
        // An empty field gives its own message, an inner space in the id ("50 01") gives
        // gds_name_error, and reusing 5000 gives gds_exist.
        String[][] tries = {{"", "5001", "pw", "gds_name_empty"}, {"Back", "", "pw", "gds_number_empty"},
                {"Back", "5001", "", "gds_password_empty"}, {"Back", "50 01", "pw", "gds_name_error"},
                {"Back", "5000", "pw", "gds_exist"}};
        for (String[] t : tries) {
            save(detail, t[0], t[1], t[2]);
            // The first argument only labels a failure. The comparison is the latest toast against
            // the string found by resource name, and the detail screen must stay open after each
            // rejection.
            assertEquals(t[3], home.getString(home.getResources().getIdentifier(t[3], "string", home.getPackageName())), SettingsScreens.toast(home));
            assertTrue(detail.isVisible());
        }
        // 32013 is slot 2's user-id key (32003 + 5 × 2), so null shows that no rejected try wrote
        // anything.
        assertEquals(null, NvramJNI.nvramGet("32013"));
        // Letters, hyphen and underscore are accepted in the user id, and the password is stored
        // with its surrounding spaces.
        save(detail, "Back", "back-door_1", " pw ");
        assertEquals("Back back-door_1  pw ", slot(2));
    }

    @Test
    public void callFromAStationShowsTheDoorViewThatOpensTheDoor() throws Exception {
        // Writing slot 0's three keys directly, without the screens, makes user id 5000 a known
        // station.
        NvramJNI.nvramSet("32002", "Gate");
        NvramJNI.nvramSet("32003", "5000");
        NvramJNI.nvramSet("32004", "1234");
        HomeActivity home = Calls.home(true).get();
        try {
            // Two engine call events for user id 5000. Between them the app must have sent
            // "preview 0", and only after the second one does the call screen show.
            Calls.engine("call", 2, 0, 0, 0, "5000", "");
            Calls.sent("preview 0");
            Calls.engine("call", 14, 0, 0, 0, "5000", "");
            CallActivity call = Calls.screen(home).get();
            // The message argument names the view actually shown, so a failure tells which view
            // came up instead of EarlyMediaView.
            assertTrue(String.valueOf(Calls.shown(call)), Calls.shown(call) instanceof EarlyMediaView);
            assertTrue(call.findViewById(R.id.early_media_layout_gds).isShown());
            assertEquals("Gate", Calls.text(call, R.id.early_media_gds_name));

            // Tapping the door area sends the station's saved password in an
            // external_service_control command. The two notify events then produce the success
            // toast, and a failure carrying 403 produces the fail toast followed by that code's
            // text.
            AppRun.click(call.findViewById(R.id.early_media_layout_gds));
            Calls.sent("external_service_control 0 0 1234");
            Calls.engine("external_service_notify", 0, 0, 0, 0, 0);
            assertEquals(call.getString(R.string.gds_open_success), Calls.toast(call));
            Calls.engine("external_service_notify", 0, 0, 1, 0, 403);
            assertEquals(call.getString(R.string.gds_open_fail_toast) + call.getString(R.string.gds_error_code_403), Calls.toast(call));
        } finally {
            // Hanging up in finally keeps a failed assertion from leaving a call open for later
            // tests.
            Calls.hangUpAll();
        }
    }
}
