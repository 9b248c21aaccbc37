/*
 * Robolectric tests for the contacts list on the home screen: sections and favourites, presence,
 * the letter bar, search, and the delete and favourite actions from the context menu. Each test
 * seeds the provider through ContactsRun, opens the contacts tab, and waits for the list adapter
 * to reach a row count before reading the rows back as strings. The middle tab narrows the list to
 * contacts with a SIP address, meaning those added with a third argument.
 */
package com.garnelio.contacts.ui;

import static com.garnelio.contacts.ContactsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.host.Hosts;
import com.garnelio.settings.ui.BLFFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.garnelio.AppTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ContactsListTest {

    @Before
    public void host() {
        Hosts.contacts();
    }

    /**
     * `row` and `rows` read these views in this order. Judging by the expected strings, empty
     * texts are left out, so "B Bob Stone Online" is a section header, a name and a status, while
     * "Zoe Z1" has no header.
     */
    private static final int[] ROW = {R.id.sectionheader, R.id.name, R.id.status};

    @Test
    public void tabsShowFavouritesFirstThenSectionsWithPresence() throws Exception {
        long carl = add("Carl", "Ames", "1003", null);
        add("Bob", "Stone", "1002", null);
        add("alice", "Ray", null, "555-0100");
        add("4th", "Floor", null, "200");
        for (int i = 0; i < 12; i++) {
            // Together with the four contacts above, this makes 16 contacts, which is the count
            // waited for below.
            add("Zoe", "Z" + i, null, "30" + i);
        }
        ContentValues starred = new ContentValues();
        starred.put(RawContacts.STARRED, 1);
        resolver().update(RawContacts.CONTENT_URI, starred, RawContacts.CONTACT_ID + "=?", new String[]{"" + carl});
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        SharePreferenceUtil.getSettingsSharePreference(app).edit().putBoolean("blf_switch", true).commit();
        // With the BLF switch on and Bob's 1002 as the only BLF member, the presence event sent
        // later should show him as Online.
        SharePreferenceUtil.setBlfMembers(app, new LinkedHashSet<>(Collections.singleton(new BLFFragment.BlfInfo(0, "Bob", "1002"))));

        HomeActivity home = contactsTab();
        ListView list = home.findViewById(R.id.expandlist);
        waitFor("all contacts", () -> list.getAdapter().getCount() == 16);
        List<String> rows = rows(list, ROW);
        // Favourites come first. Names starting with a digit go under "#", and lowercase "alice"
        // still goes under "A". Only the first row of each section carries its header, so "Zoe Z1"
        // has none.
        assertEquals(Arrays.asList("Favourites Carl Ames", "# 4th Floor", "A alice Ray", "B Bob Stone", "Z Zoe Z0", "Zoe Z1"),
                rows.subList(0, 6));

        LettersSelectionBar letters = home.findViewById(R.id.letterListView);
        // The bar is treated as 27 equal slots, "#" plus A–Z, and 26.5/27 of its height is the
        // middle of the last slot, Z. Touching there should scroll so that position 4, "Zoe Z0",
        // is first: 0 Carl, 1 4th, 2 alice, 3 Bob, 4 Zoe.
        float z = letters.getHeight() * 26.5f / 27;
        letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, z, 0));
        AppRun.idle(100);
        assertEquals(4, list.getFirstVisiblePosition());

        home.findViewById(R.id.tab_middle).performClick();
        // Only Carl and Bob were added with a SIP address, so the SIP tab lists two rows.
        waitFor("SIP contacts", () -> list.getAdapter().getCount() == 2);
        AppRun.engine("blf", 0, "1002", "Bob", 2);
        waitFor("Bob online", () -> rows(list, ROW).equals(Arrays.asList("Favourites Carl Ames", "B Bob Stone Online")));

        add("Dan", "Fox", "1004", null);
        waitFor("the new SIP contact", () -> list.getAdapter().getCount() == 3);
        // A contact added while the list is shown is picked up without reopening the tab, and it
        // sorts into its section at position 2.
        assertEquals("D Dan Fox", row(list, 2, ROW));
    }

    @Test
    public void searchFindsByNumberOrNameAndOpensTheContact() throws Exception {
        add("Bob", "Stone", "1002", null);
        add("alice", "Ray", null, "555-0100");
        add("Carl", "Ames", "carl@pbx", "555-0111");
        HomeActivity home = contactsTab();
        ListView found = home.findViewById(R.id.list);
        EditText search = home.findViewById(R.id.search);
        search.requestFocus();
        AppRun.idle(100);
        // Focusing the search box hides the tab bar. Opening a result brings it back.
        assertEquals(View.GONE, home.findViewById(R.id.table_bar).getVisibility());

        search.setText("555");
        waitFor("numbers found", () -> found.getAdapter().getCount() == 2);
        // "555" matches phone numbers only, and the snippet shows the number that matched.
        assertEquals(Arrays.asList("alice Ray 555-0100", "Carl Ames 555-0111"), rows(found, R.id.name, R.id.snippet));
        search.setText("bob");
        waitFor("a name found", () -> found.getAdapter().getCount() == 1);
        assertEquals("Bob Stone 1002", row(found, 0, R.id.name, R.id.snippet));

        home.findViewById(R.id.btn_search_cancel).performClick();
        home.findViewById(R.id.tab_middle).performClick();
        AppRun.idle(600);
        search.requestFocus();
        // In the SIP tab, only Carl Ames with carl@pbx is expected to match "a". Bob's name and
        // 1002 contain no "a", and alice has no SIP address.
        search.setText("a");
        waitFor("SIP addresses found", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        assertEquals("Carl Ames carl@pbx", row(found, 0, R.id.name, R.id.snippet));

        found.performItemClick(found.getAdapter().getView(0, null, found), 0, found.getAdapter().getItemId(0));
        AppRun.idle(100);
        assertTrue(shown(home) instanceof ContactDetailFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.table_bar).getVisibility());
        ListView detail = shown(home).getView().findViewById(R.id.listview);
        waitFor("the detail", () -> detail.getAdapter().getCount() == 3);
        assertEquals("Carl Ames", row(detail, 0, R.id.nameView));
    }

    @Test
    public void favouriteDeleteAndMultiDeleteFromTheList() throws Exception {
        add("Bob", "Stone", "1002", null);
        add("alice", "Ray", null, "555-0100");
        long carl = add("Carl", "Ames", "1003", null);
        add("Dan", "Fox", "1004", null);
        HomeActivity home = contactsTab();
        ListView list = home.findViewById(R.id.expandlist);
        waitFor("contacts", () -> list.getAdapter().getCount() == 4);

        // Sorted rows are alice, Bob, Carl, Dan, so position 2 is Carl. Starring him moves him to
        // the Favourites row at position 0, and the total stays at 4.
        contextMenu(list, 2, R.string.favourite);
        waitFor("Carl among the favourites", () -> row(list, 0, ROW).equals("Favourites Carl Ames"));
        assertEquals("Added", toast(home));
        assertEquals(Collections.singletonList("1"),
                query(RawContacts.CONTENT_URI, new String[]{RawContacts.STARRED}, RawContacts.CONTACT_ID + "=?", "" + carl));

        // After the move, position 1 is alice.
        contextMenu(list, 1, R.string.delete);
        yes();
        waitFor("alice deleted", () -> list.getAdapter().getCount() == 3);
        assertEquals("Deleted", toast(home));

        AppRun.idle(600);
        contextMenu(list, 0, R.string.multy_delete);
        // Opening multi-delete from row 0 (Carl) should already select him. Tapping position 2
        // (Dan) adds the second row, so the confirmation deletes both and leaves only Bob.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        home.findViewById(R.id.right_select_parent).performClick();
        yes();
        waitFor("Carl and Dan deleted", () -> list.getAdapter().getCount() == 1);
        assertEquals("B Bob Stone", row(list, 0, ROW));
        assertEquals(1, query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, null).size());
    }
}
