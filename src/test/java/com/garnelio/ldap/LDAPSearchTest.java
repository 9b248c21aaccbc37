/*
 * Drives the directory search through every screen that uses it, against an in-memory server with
 * entries for 1001 Bob Stone and 1002 Carol (Sales). Covered are the contacts tab's LDAP list and
 * its search box, the dialer and transfer screens' as-you-type lists, an entry's detail with its
 * call, video, message and add actions, and direct calls to LDAPSearchUtil. Each test points the
 * app at the server through Directory.pointAt, sometimes with extra settings as key-value pairs,
 * before the screen under test queries it. The rows are compared as joined text of the named
 * views, so the expected strings carry the name's trailing space.
 */
package com.garnelio.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Hosts;
import com.garnelio.message.ContactsEditActivity;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.Calls;
import com.garnelio.phone.ui.TransferActivity;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Searching the directory: the contacts tab's LDAP part, the dialer and transfer lookups, an entry's detail. */
@RunWith(AppTestRunner.class)
public class LDAPSearchTest {

    private InMemoryDirectoryServer server;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = Directory.start();
        ShadowChoreographer.setPaused(true);
        Hosts.contacts();
        Calls.account();
        // The home screen opens here, before any test points the app at the directory.
        home = AppRun.home().get();
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
        server.shutDown(true);
    }

    /** Opens the contacts tab's LDAP part and returns its list once it shows that many entries. */
    private ListView ldapTab(int entries) throws Exception {
        AppRun.click(home.findViewById(R.id.contacts_layout));
        // The fragment is looked up by its tag after the click, because the click is what shows
        // it.
        View contacts = home.getFragmentManager().findFragmentByTag("contacts").getView();
        AppRun.click(contacts.findViewById(R.id.tab_right));
        ListView list = contacts.findViewById(R.id.expandlist);
        // Waits for an exact count, so a list that is still loading, or one that shows extra rows,
        // fails the wait.
        ContactsRun.waitFor(entries + " entries", () -> list.getAdapter().getCount() == entries);
        return list;
    }

    @Test
    public void contactsTabListsAndSearchesTheDirectory() throws Exception {
        Directory.pointAt(server);
        ListView all = ldapTab(2);
        // Each row joins name and snippet with a space, and the name already ends in a space,
        // hence the double space.
        assertEquals(Arrays.asList("1001 Bob Stone  1001", "1002 Carol (Sales)  1002"), ContactsRun.rows(all, R.id.name, R.id.snippet));

        View contacts = home.getFragmentManager().findFragmentByTag("contacts").getView();
        EditText search = contacts.findViewById(R.id.search);
        search.requestFocus();
        // The query holds a literal parenthesis and lower case, so this expects the search to
        // match "(Sales)" with the bracket taken as text and case ignored.
        search.setText("(sal");
        ListView found = contacts.findViewById(R.id.list);
        // Checks the adapter's type as well as its count, because the result list can hold another
        // adapter, with rows, before the directory search answers.
        ContactsRun.waitFor("Carol found", () -> found.getAdapter() instanceof com.garnelio.contacts.ui.LDAPSearchAdapter
                && found.getAdapter().getCount() > 0);
        assertEquals(Collections.singletonList("1002 Carol (Sales)  1002"), ContactsRun.rows(found, R.id.name, R.id.snippet));
    }

    @Test
    public void dialerShowsTheMatchingNumberWhileTyping() throws Exception {
        // Number attributes and a filter with % placeholders replace the defaults, so typing "555"
        // can match Carol's MobileNumber 5551002.
        Directory.pointAt(server, LDAPManager.NVRAM_LDAP_NUMBER_ATTRS, "AccountNumber MobileNumber",
                LDAPManager.NVRAM_LDAP_NUMBER_FILTER, "(|(AccountNumber=%)(MobileNumber=%))");
        Calls.type(home.findViewById(R.id.numpad), "555");
        ListView list = home.findViewById(R.id.listView);
        ContactsRun.waitFor("Carol listed", () -> list.getAdapter().getCount() > 0);
        // The row shows the attribute value that matched, 5551002, and not her account number
        // 1002.
        assertEquals(Collections.singletonList("1002 Carol (Sales)  5551002"), ContactsRun.rows(list, R.id.contact_name, R.id.contact_number));
    }

    @Test
    public void transferScreenLooksUpWhileTyping() throws Exception {
        Directory.pointAt(server);
        // Dialling 2000 only serves to open a call screen whose transfer button can be pressed.
        Calls.type(home.findViewById(R.id.numpad), "2000");
        AppRun.click(home.findViewById(R.id.dial_btn_layout));
        CallActivity call = Calls.screen(home).get();
        AppRun.click(call.findViewById(R.id.transfer_layout));
        // Robolectric only records the started activity, so the transfer screen is built by hand
        // from the captured intent.
        Intent intent = shadowOf(call).getNextStartedActivityForResult().intent;
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        ((EditText) transfer.findViewById(R.id.Adress)).setText("100");
        ListView list = transfer.findViewById(R.id.listView);
        // The prefix "100" matches both 1001 and 1002, so the list must hold exactly two rows.
        ContactsRun.waitFor("directory rows", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("1001 Bob Stone  1001", "1002 Carol (Sales)  1002"),
                ContactsRun.rows(list, R.id.contact_name, R.id.contact_number));
    }

    @Test
    public void entryDetailCallsMessagesAndAddsToContacts() throws Exception {
        // commit writes the setting synchronously, so it is stored before the detail screen reads
        // preferences.
        SharePreferenceUtil.getSettingsSharePreference(home).edit().putBoolean("dial_edit_settings", false).commit();
        Directory.pointAt(server);
        ldapTab(2);
        // Opens the entry by its list text, trailing space included.
        ListView detail = ContactsRun.open(home, "1002 Carol (Sales) ");
        assertEquals(Arrays.asList("1002 Carol (Sales) ", "CallerIDName Carol (Sales)", "AccountNumber 1002"),
                ContactsRun.rows(detail, R.id.nameView, R.id.number_type, R.id.number));
        // Row 2 is the AccountNumber row, the one whose buttons act on 1002.
        View number = detail.getAdapter().getView(2, null, detail);

        AppRun.click(number.findViewById(R.id.callbtn));
        // The two dial_full signals differ only in the third field, false for a voice call here
        // and true for the video call below.
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 1002 false false"));
        Calls.hangUpAll();
        AppRun.click(number.findViewById(R.id.videocallbtn));
        assertTrue(Calls.signals().toString(), Calls.signals().contains("dial_full 0 1002 true false"));
        Calls.hangUpAll();
        // The message button starts a new-message screen titled with the number, not the name.
        AppRun.click(number.findViewById(R.id.messagebtn));
        Intent message = shadowOf(home).getNextStartedActivity();
        assertEquals(NewMessageDetailActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("1002", message.getStringExtra("key_title"));

        // Entry 0 of the top bar's menu adds the directory entry to the local contacts.
        ContactsRun.menu(ContactsRun.shown(home).getView().findViewById(R.id.topbar), 0);
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactsEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(Collections.singletonList("1002"), add.getStringArrayListExtra("number"));
        // The name handed to the contact editor has no trailing space, unlike the list and detail
        // text.
        assertEquals("1002 Carol (Sales)", add.getStringExtra("name"));
    }

    @Test
    public void sizeLimitKeepsThePartialResultAndAFailedBindShowsNothing() throws Exception {
        // With the size limit set to 2, the search for "*" still returns what arrived, here only
        // 1001.
        Directory.pointAt(server, LDAPManager.NVRAM_LDAP_SEARCH_SIZELIMIT, "2");
        List<LDAPContact> partial = LDAPSearchUtil.searchByNameOrNumber(home, "*");
        assertEquals(Collections.singletonList("1001"), partial.stream().map(LDAPContact::getContactNumber).collect(Collectors.toList()));

        Directory.pointAt(server, LDAPManager.NVRAM_LDAP_PASSWD, "wrong");
        // A failed bind yields null rather than an empty list, which keeps "could not search"
        // apart from "nothing found".
        assertNull(LDAPSearchUtil.searchByNameOrNumber(home, "*"));
    }
}
