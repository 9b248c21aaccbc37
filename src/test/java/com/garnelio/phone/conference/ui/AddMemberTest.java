package com.garnelio.phone.conference.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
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

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Adding members: from contacts, the LDAP directory, a typed number or an active line, on the chosen account. */
@RunWith(AppTestRunner.class)
public class AddMemberTest {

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

    /** The rows of the add screen's list as "name number". */
    private static List<String> rows(NewAddMemberActivity add) {
        ListView list = add.findViewById(R.id.listView);
        return ContactsRun.rows(list, R.id.contact_name, R.id.contact_number);
    }

    /** Taps the first row that shows the text, once the list has it. */
    private static void tapRow(NewAddMemberActivity add, String text) throws Exception {
        ContactsRun.waitFor(text, () -> rows(add).toString().contains(text));
        int position = 0;
        while (!rows(add).get(position).contains(text)) {
            position++;
        }
        ((ListView) add.findViewById(R.id.listView)).performItemClick(null, position, position);
        AppRun.idle(100);
    }

    /** The chosen members as the strip above the list shows them. */
    private static List<String> chosen(NewAddMemberActivity add) {
        LinearLayout strip = add.findViewById(R.id.selected_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            View chip = strip.getChildAt(i);
            names.add(chip.findViewById(R.id.name_view) != null ? Conferences.text(chip, R.id.name_view) : "tip " + ((android.widget.TextView) chip).getText());
        }
        return names;
    }

    @Test
    public void contactFoundByTypedNameFillsTheNextSeat() throws Exception {
        ConferenceDetailActivity detail = Conferences.detail("1003");
        AppRun.click(detail.findViewById(R.id.right_parent));
        NewAddMemberActivity add = Conferences.addScreen();
        assertEquals("[tip " + add.getString(R.string.conf_top_text_tip, 4) + "]", chosen(add).toString());
        ((android.widget.EditText) add.findViewById(R.id.Adress)).setText("ann");
        tapRow(add, "Ann Lee 1002");
        assertEquals("[Ann Lee]", chosen(add).toString());
        AppRun.click(add.findViewById(R.id.addmemberbtn));
        assertTrue(add.isFinishing());
        Conferences.returnFrom(add);
        assertTrue(Conferences.seat(detail, R.id.memberView2).startsWith("Ann Lee|"));
    }

    @Test
    public void typedNumberGoesToTheTappedSeatAlone() throws Exception {
        ConferenceDetailActivity detail = Conferences.detail("1003");
        AppRun.click(detail.findViewById(R.id.memberView4).findViewById(R.id.bgview));
        NewAddMemberActivity add = Conferences.addScreen();
        assertEquals("[tip " + add.getString(R.string.conf_add_seat_tip) + "]", chosen(add).toString());
        AppRun.click(add.findViewById(R.id.Adress));
        Conferences.type(add.findViewById(R.id.numpad), "1005");
        tapRow(add, "1005 1005");
        Conferences.type(add.findViewById(R.id.numpad), "1006");
        tapRow(add, "1006 1006");
        assertEquals(add.getString(R.string.conf_add_seat_tip), ContactsRun.toast(add));
        assertEquals("[1005]", chosen(add).toString());
        AppRun.click(add.findViewById(R.id.addmemberbtn));
        Conferences.returnFrom(add);
        assertEquals("|", Conferences.seat(detail, R.id.memberView2));
        assertTrue(Conferences.seat(detail, R.id.memberView4).startsWith("1005|"));
    }

    @Test
    public void chosenAccountCarriesTheMember() throws Exception {
        Conferences.account(1, "Home", "2001");
        ConferenceDetailActivity detail = Conferences.detail("1003");
        AppRun.click(detail.findViewById(R.id.right_parent));
        NewAddMemberActivity add = Conferences.addScreen();
        assertEquals("Office", Conferences.text(add.findViewById(R.id.simple_option), R.id.defaultaccountname));
        AppRun.click((View) add.findViewById(R.id.defaultaccountname).getParent());
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, accounts.getListView().getAdapter().getCount());
        accounts.getListView().performItemClick(null, 1, 1);
        AppRun.idle(100);
        assertEquals("Home", Conferences.text(add.findViewById(R.id.simple_option), R.id.defaultaccountname));
        ((android.widget.EditText) add.findViewById(R.id.Adress)).setText("1005");
        tapRow(add, "1005 1005");
        AppRun.click(add.findViewById(R.id.addmemberbtn));
        Conferences.returnFrom(add);
        AppRun.click(detail.findViewById(R.id.start_conf));
        assertEquals("conf_add_user\nconf_add_user\n", Conferences.told());
        assertEquals("Weekly 1003,1005 0,1", Conferences.stored().get(0));
    }

    @Test
    public void directoryEntryIsFoundWhileTyping() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: cn=Carol,dc=example,dc=com", "objectClass: person", "CallerIDName: Carol Stone", "AccountNumber: 2001");
        server.startListening();
        try {
            ConferenceDetailActivity detail = Conferences.detail("1003");
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_SERVER_ADDRESS, "127.0.0.1");
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_PORT, String.valueOf(server.getListenPort()));
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_BASE, "dc=example,dc=com");
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_USER, "cn=admin,dc=example,dc=com");
            NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_PASSWD, "secret");
            LDAPManager.instance(detail).initFromNvram();
            AppRun.click(detail.findViewById(R.id.right_parent));
            NewAddMemberActivity add = Conferences.addScreen();
            ((android.widget.EditText) add.findViewById(R.id.Adress)).setText("Carol");
            tapRow(add, "Carol Stone");
            AppRun.click(add.findViewById(R.id.addmemberbtn));
            Conferences.returnFrom(add);
            assertTrue(Conferences.seat(detail, R.id.memberView2).startsWith("2001|"));
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void activeLineJoinsTheRunningConference() throws Exception {
        com.garnelio.HomeActivity home = AppRun.home().get();
        Conferences.type(home.findViewById(R.id.numpad), "1002");
        AppRun.click(home.findViewById(R.id.dial_btn_layout));
        CallActivity call = AppRun.next(home, CallActivity.class).get();
        AppRun.engine("call", 2, 1, 0, 0, "1003", "Carol");
        AppRun.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.accept_audio));
        Conferences.told();
        AppRun.click(call.findViewById(R.id.conf_layout));
        assertEquals("conf_add_line\n", Conferences.told());
        AppRun.engine("call", 4, 1, 0, 251, "0", "");
        assertEquals("Carol|" + call.getString(R.string.talking), Conferences.seat(call, R.id.memberView1));

        AppRun.click(call.findViewById(R.id.right_parent));
        NewAddMemberActivity add = AppRun.next(call, NewAddMemberActivity.class).get();
        tapRow(add, "Ann Lee 1002");
        assertEquals("[Ann Lee]", chosen(add).toString());
        AppRun.click(add.findViewById(R.id.addmemberbtn));
        assertEquals("conf_add_line\n", Conferences.told());
        AppRun.engine("call", 4, 0, 0, 251, "0", "");
        assertEquals("Ann Lee|" + call.getString(R.string.talking), Conferences.seat(call, R.id.memberView2));
    }
}
