/*
 * Checks the account list screen against account state written straight into nvram. Each test
 * saves accounts into fixed slots with AccountRun.saved, opens the list through the settings
 * screens, drives it by taps, swipes or engine events, and then reads back both the rows and
 * nvram. setUp empties the static nvram store first, so no values carry over between tests. Rows
 * follow the order of the occupied slots, so a row's position and its account id can differ.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The account list: its rows and icons, the refresh, swipe to remove with undo, "+" and a row's editor. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class AccountListTest {

    @Before
    public void setUp() throws Exception {
        AccountRun.freshNvram();
    }

    /**
     * Rebuilds the row at index through the list's adapter and returns the drawable resource id
     * its status icon was created from, so the test compares resource ids rather than pixels.
     */
    private static int status(AccountFragment list, int index) {
        ImageView icon = AccountRun.row(list, list.getPreferenceScreen().getPreference(index)).findViewById(R.id.account_item_status);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the visibility of the view with that id inside the rebuilt row; the tests expect
     * either VISIBLE or GONE.
     */
    private static int shown(AccountFragment list, int index, int icon) {
        return AccountRun.row(list, list.getPreferenceScreen().getPreference(index)).findViewById(icon).getVisibility();
    }

    @Test
    public void rowsShowRegistrationForwardAndAutoAnswerAndFollowTheEngine() throws Exception {
        // Slot 0 is active and registered, slot 1 inactive, slot 3 active but unregistered; slot 2
        // stays empty, so Mobile becomes the third row.
        AccountRun.saved(0, "Office", true, true);
        AccountRun.saved(1, "Home", false, false);
        AccountRun.saved(3, "Mobile", true, false);
        for (int id : new int[] {0, 1, 3}) {
            // Only Office gets auto answer "1"; the other two are written "0" explicitly.
            NvramJNI.nvramSet(AccountService.AUTO_ANSWER_MODE[id], id == 0 ? "1" : "0");
        }
        // A busy-forward number on slot 3 only, so only Mobile's forward icon shows.
        NvramJNI.nvramSet("busyForward_3", "1005");
        AccountFragment list = AccountRun.accountList();

        assertEquals(3, list.getPreferenceScreen().getPreferenceCount());
        String[] titles = {"Office", "Home", "Mobile"};
        // Expected status per row: active and registered gives online, inactive gives offline,
        // active but unregistered gives error_line.
        int[] icons = {R.drawable.online, R.drawable.offline, R.drawable.error_line};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], list.getPreferenceScreen().getPreference(i).getTitle());
            assertEquals(titles[i], icons[i], status(list, i));
            assertEquals(titles[i], i == 2 ? View.VISIBLE : View.GONE, shown(list, i, R.id.account_item_trac));
            assertEquals(titles[i], i == 0 ? View.VISIBLE : View.GONE, shown(list, i, R.id.account_item_auto_anw));
        }

        // Writing the registration into nvram does not by itself change the row; the engine event
        // and the idle after it let the list refresh, after which row 2 (slot 3) shows online.
        NvramJNI.nvramSet(AccountService.REGISTER_STATUS[3], "Registered");
        AppRun.engine("status", 2, 3);
        AppRun.idle(100);
        assertEquals(R.drawable.online, status(list, 2));
    }

    @Test
    public void swipeHidesTheAccountUntilTheUndoBarGoes() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        AccountRun.saved(1, "Home", true, true);
        AccountFragment list = AccountRun.accountList();
        ListView rows = list.getView().findViewById(android.R.id.list);
        View undo = list.getView().findViewById(R.id.del_account);

        // The swipe takes row 1 off the screen at once but only shows the undo bar; tapping undo
        // brings the row back and the account stays written.
        AccountRun.swipe(rows, 1);
        assertEquals(1, list.getPreferenceScreen().getPreferenceCount());
        assertEquals(View.VISIBLE, undo.getVisibility());
        AppRun.click(undo);
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(2, list.getPreferenceScreen().getPreferenceCount());
        assertTrue(AccountManager.instance().getAccountByAccountID(1).getAccountWritten());

        // A second swipe, left alone this time. Engine.told() here drops earlier output so the
        // endsWith check sees what the delete sent. Idling 30 seconds is long enough for the undo
        // bar to go, and only then is slot 1 removed: no longer written, its name key emptied, and
        // the engine told cfupdated then restart_stack.
        AccountRun.swipe(rows, 1);
        Engine.told();
        AppRun.idle(30_000);
        assertEquals(View.GONE, undo.getVisibility());
        assertFalse(AccountManager.instance().getAccountByAccountID(1).getAccountWritten());
        assertEquals("", NvramJNI.nvramGet(AccountService.ACCOUNT_NVRAM[1][1]));
        assertTrue(Engine.told().endsWith("cfupdated\nrestart_stack\n"));
        assertEquals(1, list.getPreferenceScreen().getPreferenceCount());
        assertEquals("Office", list.getPreferenceScreen().getPreference(0).getTitle());
    }

    @Test
    public void plusOpensTheChooserUntilAllSixAreTakenAndARowItsEditor() throws Exception {
        // The only account sits in slot 2 but is row 0, so tapping row 0 opens its editor titled
        // Office.
        AccountRun.saved(2, "Office", true, true);
        AccountFragment list = AccountRun.accountList();
        AccountRun.tap(list, 0);
        AccountEditFragment editor = SettingsScreens.shown(list.getActivity(), AccountEditFragment.class);
        assertEquals("Office", SettingsScreens.title(editor));
        SettingsScreens.back(list.getActivity());

        // On the list, ok is the "+" action; while a slot is free it opens the account type
        // chooser.
        SettingsScreens.ok(list);
        SettingsScreens.shown(list.getActivity(), NewAddAccountTypeFragment.class);
        SettingsScreens.back(list.getActivity());

        // With slots 0, 1, 3, 4 and 5 filled besides 2, no slot of the six is free, so "+" only
        // shows the no_more_account toast and the list stays on screen.
        for (int id : new int[] {0, 1, 3, 4, 5}) {
            AccountRun.saved(id, "Line " + id, true, true);
        }
        SettingsScreens.ok(list);
        assertEquals(list.getString(R.string.no_more_account), SettingsScreens.toast(list.getActivity()));
        assertTrue(list.isVisible());
    }
}
