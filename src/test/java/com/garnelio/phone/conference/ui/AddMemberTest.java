/*
 * Checks the ways of adding a conference member on the add screen: a contact found by its name, a
 * number typed on the keypad, an entry from an in-memory LDAP directory, and members added from a
 * call. Setup stores a contact for 1002 and registers account 0, then drains the engine signals so
 * that later told() checks see only new ones; tearDown ends any line still up. addFrom opens a
 * stored conference's detail and then the add screen, from the plus or from a seat. done() taps
 * the add button and hands the result back to the detail.
 */
package com.garnelio.phone.conference.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.connect.NvramJNI;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Hosts;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.phone.conference.Conferences;
import com.garnelio.phone.ui.CallActivity;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.List;

/** Adding members: from contacts, the LDAP directory, a typed number or an active line, on the chosen account. */
@RunWith(AppTestRunner.class)
public class AddMemberTest {

    /**
     * Shared by the helpers below. It is set by addFrom, or directly in the call test, and must be
     * set before rows, tapRow, chosen or done run.
     */
    private NewAddMemberActivity add;

    @Before
    public void setUp() throws Exception {
        Hosts.contacts();
        ContactsRun.add("Ann", "Lee", null, "1002");
        Conferences.account(0, "Office", "1001");
        Conferences.told();
    }

    @After
    public void tearDown() {
        Conferences.hangUp();
    }

    /** Opens the detail of a stored conference holding 1003 and, from the view tapped there, the add screen. */
    private ConferenceDetailActivity addFrom(int seatOrPlus) throws Exception {
        ConferenceDetailActivity detail = Conferences.detail("1003");
        // The plus (right_parent) is clicked directly; a seat id is clicked through its bgview
        // child.
        AppRun.click(seatOrPlus == R.id.right_parent ? detail.findViewById(seatOrPlus)
                : detail.findViewById(seatOrPlus).findViewById(R.id.bgview));
        // addScreen pauses the detail, so done() has to follow to resume it with the result.
        add = Conferences.addScreen();
        return detail;
    }

    private List<String> rows() {
        return ContactsRun.rows((ListView) add.findViewById(R.id.listView), R.id.contact_name, R.id.contact_number);
    }

    /** Taps the first row that shows the text, once the list has it. */
    private void tapRow(String text) throws Exception {
        ContactsRun.waitFor(text, () -> rows().toString().contains(text));
        int position = 0;
        // The wait above has already seen the text, so this scan stops on the first matching row.
        while (!rows().get(position).contains(text)) {
            position++;
        }
        ((ListView) add.findViewById(R.id.listView)).performItemClick(null, position, position);
        AppRun.idle(100);
    }

    /** The strip above the list: the limit tip, or the chosen members' names. */
    private String chosen() {
        LinearLayout strip = add.findViewById(R.id.selected_layout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            View chip = strip.getChildAt(i);
            // A plain TextView child is the tip; any other child is a member chip whose name_view
            // text is read. Each entry ends with ';'.
            text.append(chip instanceof TextView ? ((TextView) chip).getText() : Conferences.text(chip, R.id.name_view)).append(';');
        }
        return text.toString();
    }

    private void done() {
        AppRun.click(add.findViewById(R.id.addmemberbtn));
        // The click sets the add screen's result and finishes it, and returnFrom then delivers
        // that result to the paused detail.
        Conferences.returnFrom(add);
    }

    @Test
    public void contactFoundByTypedNameFillsTheNextSeat() throws Exception {
        ConferenceDetailActivity detail = addFrom(R.id.right_parent);
        // Opened from the plus, the strip shows the limit tip formatted with 4.
        assertEquals(add.getString(R.string.conf_top_text_tip, 4) + ";", chosen());
        ((EditText) add.findViewById(R.id.Adress)).setText("ann");
        tapRow("Ann Lee 1002");
        assertEquals("Ann Lee;", chosen());
        done();
        assertTrue(add.isFinishing());
        // Back on the detail, memberView2 shows the chosen contact's name before the '|'.
        assertTrue(Conferences.seat(detail, R.id.memberView2).startsWith("Ann Lee|"));
    }

    @Test
    public void typedNumberGoesToTheTappedSeatAlone() throws Exception {
        ConferenceDetailActivity detail = addFrom(R.id.memberView4);
        // Opened from a seat, the strip shows the single-seat tip instead.
        assertEquals(add.getString(R.string.conf_add_seat_tip) + ";", chosen());
        AppRun.click(add.findViewById(R.id.Adress));
        Conferences.type(add.findViewById(R.id.numpad), "1005");
        tapRow("1005 1005");
        Conferences.type(add.findViewById(R.id.numpad), "1006");
        tapRow("1006 1006");
        // The second pick is refused with the seat tip as a toast, so only 1005 stays chosen.
        assertEquals(add.getString(R.string.conf_add_seat_tip), ContactsRun.toast(add));
        assertEquals("1005;", chosen());
        done();
        // Only the tapped seat, memberView4, is filled; memberView2 stays blank on both sides of
        // '|'.
        assertEquals("|", Conferences.seat(detail, R.id.memberView2));
        assertTrue(Conferences.seat(detail, R.id.memberView4).startsWith("1005|"));
    }

    @Test
    public void chosenAccountCarriesTheMember() throws Exception {
        Conferences.account(1, "Home", "2001");
        ConferenceDetailActivity detail = addFrom(R.id.right_parent);
        View account = add.findViewById(R.id.defaultaccountname);
        assertEquals("Office", ((TextView) account).getText().toString());
        AppRun.click((View) account.getParent());
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        // With accounts 0 and 1 active, the chooser opened by tapping the account name's parent
        // lists two entries.
        assertEquals(2, accounts.getListView().getAdapter().getCount());
        accounts.getListView().performItemClick(null, 1, 1);
        AppRun.idle(100);
        assertEquals("Home", ((TextView) account).getText().toString());
        ((EditText) add.findViewById(R.id.Adress)).setText("1005");
        tapRow("1005 1005");
        done();
        AppRun.click(detail.findViewById(R.id.start_conf));
        assertEquals("conf_add_user\nconf_add_user\n", Conferences.told());
        // Starting the conference sends one conf_add_user per member. The newest stored record
        // pairs the group 1003,1005 with the accounts 0,1, because 1003 was stored on account 0
        // and 1005 was picked on Home, which is account 1.
        assertEquals("Weekly 1003,1005 0,1", Conferences.stored().get(0));
    }

    @Test
    public void directoryEntryIsFoundWhileTyping() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so the person entry may carry the CallerIDName
        // and AccountNumber attributes.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        // Port 0 lets the server take a free port, which is read back below for the LDAP port
        // setting.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: cn=Carol,dc=example,dc=com", "objectClass: person", "CallerIDName: Carol Stone", "AccountNumber: 2001");
        server.startListening();
        try {
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_SERVER_ADDRESS, "127.0.0.1");
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_PORT, String.valueOf(server.getListenPort()));
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_BASE, "dc=example,dc=com");
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_USER, "cn=admin,dc=example,dc=com");
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_PASSWD, "secret");
            ConferenceDetailActivity detail = addFrom(R.id.right_parent);
            // Reloads the LDAP settings just written, before the typed text starts a search.
            LDAPManager.instance(detail).initFromNvram();
            ((EditText) add.findViewById(R.id.Adress)).setText("Carol");
            tapRow("Carol Stone");
            done();
            // The seat shows the entry's AccountNumber, 2001, in its name field.
            assertTrue(Conferences.seat(detail, R.id.memberView2).startsWith("2001|"));
        } finally {
            NvramJNI.nvramUnset(LDAPManager.NVRAM_LDAP_SERVER_ADDRESS);
            // shutDown(true) also closes open connections, so the listener does not outlive the
            // test.
            server.shutDown(true);
        }
    }

    @Test
    public void activeLineJoinsTheRunningConference() throws Exception {
        HomeActivity home = AppRun.home().get();
        Conferences.type(home.findViewById(R.id.numpad), "1002");
        AppRun.click(home.findViewById(R.id.dial_btn_layout));
        CallActivity call = AppRun.next(home, CallActivity.class).get();
        AppRun.engine("call", 2, 1, 0, 0, "1003", "Carol");
        // An incoming call event arrives, and the audio accept button of its dialog answers it.
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.accept_audio));
        // Drains the signals from dialing and answering, so the next check sees only the
        // conference request.
        Conferences.told();
        AppRun.click(call.findViewById(R.id.conf_layout));
        assertEquals("conf_add_line\n", Conferences.told());
        AppRun.engine("call", 4, 1, 0, 251, "0", "");
        // After the engine's next call event, seat 1 shows the caller's display name with the
        // talking status.
        assertEquals("Carol|" + call.getString(R.string.talking), Conferences.seat(call, R.id.memberView1));

        AppRun.click(call.findViewById(R.id.right_parent));
        // From the call screen the add screen starts as a plain next activity, not through the
        // detail's result path, so add is set here.
        add = AppRun.next(call, NewAddMemberActivity.class).get();
        tapRow("Ann Lee 1002");
        assertEquals("Ann Lee;", chosen());
        AppRun.click(add.findViewById(R.id.addmemberbtn));
        // Adding a member during a call sends conf_add_line, not conf_add_user.
        assertEquals("conf_add_line\n", Conferences.told());
        AppRun.engine("call", 4, 0, 0, 251, "0", "");
        assertEquals("Ann Lee|" + call.getString(R.string.talking), Conferences.seat(call, R.id.memberView2));
    }
}
