/*
 * Sets voicemail counts for each account slot through the engine's mwi event, then checks the
 * notification, the messages-tab row and badge, and the screen with one box per slot. Each test
 * starts a fresh home screen in setUp. boxes() reaches the boxes screen by tapping row 0 of the
 * messages tab, where the voicemail row sits, and tap() taps that screen's first box. Dialing is
 * checked from PhoneJNI log lines, and the account editor is driven through its preference list to
 * remove an account.
 */
package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.account.AccountManager;
import com.garnelio.message.Messages;
import com.garnelio.settings.activity.AccountEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** Voicemail: the engine's mwi per account slot, its notification, the list row, the boxes screen and its taps. */
@RunWith(AppTestRunner.class)
public class VoiceMailTest {

    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        controller = Messages.start(false);
    }

    /** Taps the voicemail row of the messages tab: the boxes screen. */
    private VoiceMailDetailActivity boxes() throws Exception {
        ListView list = Messages.list(Messages.messagesTab(controller));
        list.performItemClick(list.getChildAt(0), 0, 0);
        return AppRun.next(controller.get(), VoiceMailDetailActivity.class).get();
    }

    private static List<String> rows(VoiceMailDetailActivity screen) {
        return Messages.rows(screen.findViewById(R.id.voicemail_listview));
    }

    private static void tap(VoiceMailDetailActivity screen) {
        ListView list = screen.findViewById(R.id.voicemail_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Idles 100 ms so that whatever the tap starts has run before the caller checks it.
        AppRun.idle(100);
    }

    @Test
    public void mwiNotifiesCountsAndListsTheBoxes() throws Exception {
        AppRun.engine("mwi", 0, 2, 5, 0, 0);
        // The notification exists right after the event, with no wait, while the messages tab is
        // still closed.
        assertEquals("Voicemail: New voicemail", Messages.notification(Messages.VOICEMAIL_NOTIFICATION));

        ListView list = Messages.list(Messages.messagesTab(controller));
        // Opening the tab clears the notification, and the row shows the event's second and third
        // values as (2/5).
        assertNull(Messages.notification(Messages.VOICEMAIL_NOTIFICATION));
        assertEquals(Arrays.asList("Voicemail (2/5) New voicemail"), Messages.rows(list));
        TextView badge = controller.get().findViewById(R.id.message_layout).findViewById(R.id.unread_tag);
        // With no messages stored, the badge holds only the voicemail count, 2.
        assertEquals("2", badge.getText().toString());

        AppRun.engine("mwi", 0, 0, 5, 0, 0);
        // Setting the second value to 0 hides the badge, but the row stays and keeps its text.
        Messages.until(() -> !badge.isShown());
        assertEquals(Arrays.asList("Voicemail (0/5) New voicemail"), Messages.rows(list));
        // The boxes screen labels the slot 0 box with its account's name.
        assertEquals(Arrays.asList("Office (0/5)"), rows(boxes()));
    }

    @Test
    public void aTapCallsTheAccountsVoicemailNumber() throws Exception {
        Messages.account(0, "Office", "*97");
        AppRun.engine("mwi", 0, 1, 1, 0, 0);
        tap(boxes());
        int dialed = 0;
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("PhoneJNI")) {
            // Counts the PhoneJNI log lines that sent dial_full with first argument 0 and second
            // argument *97; exactly one must match.
            dialed += sent.msg.matches(".*signal\\[dial_full\\].*args\\[0\\]=0 +args\\[1\\]=\\*97 .*") ? 1 : 0;
        }
        assertEquals(1, dialed);
    }

    @Test
    public void withoutAVoicemailNumberTheAccountEditorOpensAndRemovingTheAccountDropsItsBox() throws Exception {
        AppRun.engine("mwi", 0, 1, 2, 0, 0);
        AppRun.engine("mwi", 1, 0, 1, 0, 0);
        VoiceMailDetailActivity screen = boxes();
        // Only slot 0 has an active account, so the slot 1 box shows its counts with no name.
        assertEquals(Arrays.asList("Office (1/2)", "(0/1)"), rows(screen));

        tap(screen);
        // The first box has no voicemail number, so the screen shows the vmail_id_null message and
        // starts the account editor.
        assertEquals(screen.getString(R.string.vmail_id_null), ((TextView) screen.findViewById(R.id.mbMessage)).getText().toString());
        remove(AppRun.next(screen, AccountEditActivity.class).get());
        assertEquals(0, AccountManager.instance().getActiveAccounts().length);
        // Removing the slot 0 account drops its box from the open screen, while the slot 1 box
        // stays.
        assertEquals(Arrays.asList("(0/1)"), rows(screen));

        AppRun.engine("mwi", 1, 1, 2, 0, 0);
        assertEquals(Arrays.asList("(1/2)"), rows(screen));
        // The messages-tab row now follows slot 1 and shows (1/2).
        Messages.until(() -> Messages.rows(Messages.list(controller.get())).equals(Arrays.asList("Voicemail (1/2) New voicemail")));
    }

    /** The editor's "remove account" row, confirmed. */
    private static void remove(AccountEditActivity editor) {
        for (Fragment fragment : editor.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment && fragment.isVisible()) {
                ListView rows = fragment.getView().findViewById(android.R.id.list);
                for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                    if ("remove_account".equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
                        AppRun.idle(1000);
                        // getView builds a row view just for this click, and Messages.yes confirms
                        // the dialog that follows.
                        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                        Messages.yes();
                        return;
                    }
                }
            }
        }
        // Fails the test when no visible preference fragment holds the remove_account row.
        throw new AssertionError("no remove row");
    }
}
