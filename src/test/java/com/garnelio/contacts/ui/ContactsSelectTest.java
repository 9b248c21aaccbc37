/*
 * Robolectric tests for ContactsSelectActivity, started from two settings screens. From the BLF
 * member setting it works as a multi-select with a Done(n) counter and a limit. From the
 * call-forward number field it works as a one-tap picker that fills the field. `settings` and
 * `row` walk preference screens by key or title. `picker` builds the expandable list's group and
 * child views directly and turns them into strings. In both tests, the picker's result is passed
 * back to the home activity by hand, which is what finally applies it.
 */
package com.garnelio.contacts.ui;

import static com.garnelio.contacts.ContactsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.host.Hosts;
import com.garnelio.settings.ui.CallForwardSettings;
import com.garnelio.settings.ui.BLFFragment;
import com.garnelio.phone.ui.Calls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class ContactsSelectTest {

    @Before
    public void host() {
        Hosts.contacts();
        // Both tests expect an account titled "Office": the picker shows it, and the call-forward
        // path opens it by title.
        Calls.account();
    }

    /** Opens the settings tab and follows the rows with those keys or titles, one screen after another. */
    private static PreferenceFragment settings(HomeActivity home, String... keys) {
        AppRun.click(home.findViewById(R.id.settings_layout));
        PreferenceFragment screen = (PreferenceFragment) home.getFragmentManager().findFragmentByTag("settings");
        for (String key : keys) {
            row(screen, key);
            // After each tap, the fragment now shown becomes the screen that the next key is
            // looked up in.
            screen = (PreferenceFragment) shown(home);
        }
        return screen;
    }

    /** Taps the settings row of the preference with that key or title. */
    private static void row(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A row can be found by its preference key or by its title. This is how the account
            // row "Office" is reached.
            if (item instanceof Preference && (key.equals(((Preference) item).getKey()) || key.equals(String.valueOf(((Preference) item).getTitle())))) {
                AppRun.idle(600);
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppRun.idle(100);
                return;
            }
        }
        // A key that is missing on the current screen fails the test, instead of leaving the walk
        // on the wrong screen.
        throw new AssertionError("no row " + key);
    }

    /** The group rows and the rows of the expanded groups as the picker draws them, checked rows marked "+". */
    private static List<String> picker(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // The views are built fresh from the adapter with a null convertView, so the list's
            // scroll position does not matter. Children are only listed for groups that are
            // expanded.
            View group = adapter.getGroupView(g, list.isGroupExpanded(g), null, list);
            rows.add(text(group, R.id.group_name) + " " + text(group, R.id.member_count));
            for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                // A selected checkbox is shown as "+" and an unselected one as "-". With the name
                // hidden, Carl's second number reads "- 555-0111".
                rows.add((child.findViewById(R.id.ct_checkbox).isSelected() ? "+" : "-") + text(child, R.id.name) + " " + text(child, R.id.number));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView text = row.findViewById(id);
        // A hidden TextView counts as empty, so only the labels the user can see end up in the row
        // strings.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Taps the row at that position of the list as laid out. */
    private static void pick(ExpandableListView list, int flat) {
        AppRun.idle(100);
        // `getChildAt` counts only the rows that are laid out, so the flat position is shifted by
        // the first visible position to find the right child view.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        AppRun.idle(100);
    }

    @Test
    public void blfMembersArePickedByGroupAndSearchWithinTheLimit() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Bob is already a BLF member, so the picker opens with him selected and shows Done(1).
        SharePreferenceUtil.setBlfMembers(app, new LinkedHashSet<>(Collections.singleton(new BLFFragment.BlfInfo(0, "Bob", "1002"))));
        long family = group("Family");
        long work = group("Work");
        member(add("Bob", "Stone", "1002", null), family);
        member(add("Carl", "Ames", "1003", "555-0111"), family);
        add("Dan", "Fox", "1004", null);
        for (int i = 0; i < 24; i++) {
            // The Work group gets 24 members with numbers 2010 to 2033. Together with the three
            // other contacts, ticking the whole group goes over the limit of 24.
            member(add("Team", "T" + i, "20" + (10 + i), null), work);
        }
        HomeActivity home = AppRun.home().get();
        AppRun.click(settings(home, "advanced_settings", "blf_member").getView().findViewById(R.id.settings_option).findViewById(R.id.right_parent));
        ContactsSelectActivity screen = AppRun.next(home, ContactsSelectActivity.class).get();
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        ExpandableListView groups = screen.findViewById(R.id.expandlist);
        waitFor("the groups", () -> groups.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("Office", ((TextView) screen.findViewById(R.id.defaultaccountname)).getText().toString());
        // Dan is in no group, so a third "Not in a group" entry is added after Family and Work.
        assertEquals(Arrays.asList("Family 2 members", "Work 24 members", "Not in a group 1 members"), picker(groups));
        Button done = screen.findViewById(R.id.done);
        assertEquals("Done(1)", done.getText().toString());

        groups.expandGroup(0);
        // With Family expanded, flat position 0 is its header, 1 is Bob and 2 is Carl, so this
        // selects Carl.
        pick(groups, 2);
        assertEquals(Arrays.asList("Family 2 members", "+Bob Stone 1002", "+Carl Ames 1003"), picker(groups).subList(0, 3));
        assertEquals("Done(2)", done.getText().toString());

        EditText search = screen.findViewById(R.id.search);
        search.requestFocus();
        search.setText("fox");
        ListView found = screen.findViewById(R.id.searchlist);
        waitFor("Dan found", () -> found.getAdapter().getCount() == 1);
        View dan = found.getAdapter().getView(0, null, found);
        assertEquals("Dan Fox 1004", text(dan, R.id.name) + " " + text(dan, R.id.snippet));
        // Choosing Dan in the search results counts toward the same selection as the group list.
        found.performItemClick(dan, 0, found.getAdapter().getItemId(0));
        assertEquals("Done(3)", done.getText().toString());
        AppRun.click(screen.findViewById(R.id.btn_search_cancel));

        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        View team = adapter.getGroupView(1, false, null, groups);
        team.findViewById(R.id.group_ct_checkbox).performClick();
        // The group checkbox selects all 24 Work members, so 3 + 24 = 27.
        assertEquals("Done(27)", done.getText().toString());
        AppRun.click(done);
        // With 27 selected, Done is refused with a toast and the screen stays open.
        assertEquals("You can select up to 24", toast(screen));
        assertFalse(screen.isFinishing());
        adapter.getGroupView(1, false, null, groups).findViewById(R.id.group_ct_checkbox).performClick();
        // Unticking Work brings the count back to 3. Tapping flat position 1 (Bob, with Family
        // still expanded) deselects him, leaving 2.
        pick(groups, 1);
        assertEquals("Done(2)", done.getText().toString());

        AppRun.click(done);
        assertTrue(screen.isFinishing());
        // The test delivers the finished screen's result code and intent to the home activity
        // itself. Only after that are the chosen numbers saved as BLF members.
        shadowOf(home).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.idle(100);
        // Bob's 1002 was deselected, so only Carl's and Dan's numbers are stored.
        assertEquals(new LinkedHashSet<>(Arrays.asList("1003", "1004")), SharePreferenceUtil.getBLFMembers(app, null));
    }

    @Test
    public void callForwardPicksOneNumberFromTheAllOrSipTab() throws Exception {
        add("Bob", "Stone", "1002", null);
        add("Carl", "Ames", "1003", "555-0111");
        HomeActivity home = AppRun.home().get();
        PreferenceFragment account = settings(home, "account_settings", "Office");
        row(account, "call_forward_switch_0");
        row(account, "call_forward");
        PreferenceFragment forward = (PreferenceFragment) shown(home);
        assertTrue(forward instanceof CallForwardSettings);
        row(forward, "unconditional_0");
        row(forward, "all_to_0");
        // The latest dialog is the number field for the forwarding target. Its contacts button
        // opens the picker.
        Dialog field = ShadowDialog.getLatestDialog();
        AppRun.click(field.findViewById(R.id.contacts_pick));
        ContactsSelectActivity screen = AppRun.next(home, ContactsSelectActivity.class).get();
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        ExpandableListView groups = screen.findViewById(R.id.expandlist);
        waitFor("the contacts", () -> groups.getExpandableListAdapter().getGroupCount() == 1);
        // The Done button bar is hidden in this mode, because one tap picks the number and closes
        // the screen.
        assertEquals(View.GONE, screen.findViewById(R.id.buttonlayout).getVisibility());
        // There is one child per number, so Carl's two numbers plus Bob's make 3 members. The
        // right tab counts only the two SIP numbers.
        assertEquals(Collections.singletonList("Not in a group 3 members"), picker(groups));
        AppRun.click(screen.findViewById(R.id.tab_right));
        assertEquals(Collections.singletonList("Not in a group 2 members"), picker(groups));
        AppRun.click(screen.findViewById(R.id.tab_left));
        groups.expandGroup(0);
        assertEquals(Arrays.asList("Not in a group 3 members", "-Bob Stone 1002", "-Carl Ames 1003", "- 555-0111"), picker(groups));

        // Flat position 3 is Carl's 555-0111 row: header, Bob, Carl, then the extra number.
        // Tapping it finishes the picker right away.
        pick(groups, 3);
        assertTrue(screen.isFinishing());
        shadowOf(home).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.idle(100);
        assertEquals("555-0111", ((EditText) field.findViewById(R.id.number)).getText().toString());
    }
}
