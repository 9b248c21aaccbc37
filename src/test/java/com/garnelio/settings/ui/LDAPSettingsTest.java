/*
 * Checks the manual LDAP settings screen against an in-memory UnboundID directory started for each
 * test by Directory.start. The first test types every field, saves and checks the nvram keys
 * written. It then resets nvram with AccountRun.freshNvram, re-reads LDAPManager from it and
 * reopens the screen to see the values come back, and at the end lists the directory from the
 * contacts tab. The second test covers the security choice, the clamping of max hits and port, and
 * the defaults that replace empty filters.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.connect.NvramJNI;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.ldap.Directory;
import com.garnelio.ldap.LDAPManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The LDAP settings screens: what the user enters is saved through LDAPManager into nvram, read back and used. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class LDAPSettingsTest {

    /**
     * A new in-memory directory per test. shutDown(true) also closes connections that are still
     * open.
     */
    private InMemoryDirectoryServer server;

    @Before
    public void setUp() throws Exception {
        server = Directory.start();
    }

    @After
    public void tearDown() {
        server.shutDown(true);
    }

    private static NewLDAPSettingFragment ldapSettings() throws Exception {
        // Two screens deep: open taps the LDAP entry in settings, then "manually_settings" in the
        // LDAP menu, and returns the fragment shown after each tap.
        return open(open(settingsTab(), "ldap_settings", LDAPFragment.class), "manually_settings", NewLDAPSettingFragment.class);
    }

    @Test
    public void settingsEnteredAreSavedReadBackAndUsed() throws Exception {
        NewLDAPSettingFragment screen = ldapSettings();
        Activity home = screen.getActivity();
        // Before any typing, the screen shows the default port 389 and the default name filter.
        assertEquals("389", screen.findPreference("port").getSummary());
        assertEquals("(CallerIDName=%)", screen.findPreference("name_filter").getSummary());
        type(screen, "server_address", "127.0.0.1");
        // The port is the one the in-memory server bound, so the later contacts search reaches
        // that directory.
        type(screen, "port", String.valueOf(server.getListenPort()));
        type(screen, "base_dn", Directory.BASE);
        type(screen, "binding_dn", Directory.ADMIN);
        type(screen, "ldap_password", "secret");
        type(screen, "number_attributes", "AccountNumber MobileNumber");
        type(screen, "display_name_attributes", "%CallerIDName");
        type(screen, "max_hits", "50");
        type(screen, "search_timeout", "5");
        tap(screen, "incoming_switch");
        // The password summary is masked, so the stored password is checked in nvram below.
        assertEquals("******", screen.findPreference("ldap_password").getSummary());
        ok(screen);

        assertEquals("127.0.0.1", NvramJNI.nvramGet("8020"));
        assertEquals(String.valueOf(server.getListenPort()), NvramJNI.nvramGet("8021"));
        assertEquals(Directory.BASE, NvramJNI.nvramGet("8022"));
        assertEquals(Directory.ADMIN, NvramJNI.nvramGet("8023"));
        assertEquals("secret", NvramJNI.nvramGet("8024"));
        // The filters were not typed, so 8025, 8026 and 8028 hold the defaults shown earlier.
        assertEquals("(CallerIDName=%)", NvramJNI.nvramGet("8025"));
        assertEquals("(AccountNumber=%)", NvramJNI.nvramGet("8026"));
        assertEquals("CallerIDName", NvramJNI.nvramGet("8028"));
        assertEquals("AccountNumber MobileNumber", NvramJNI.nvramGet("8029"));
        assertEquals("%CallerIDName", NvramJNI.nvramGet("8030"));
        assertEquals("5", NvramJNI.nvramGet("8031"));
        assertEquals("50", NvramJNI.nvramGet("8032"));
        assertEquals("1", NvramJNI.nvramGet("8034"));
        assertEquals("0", NvramJNI.nvramGet("8035"));
        assertEquals("0", NvramJNI.nvramGet("8037"));

        AccountRun.freshNvram();
        LDAPManager.instance(home).initFromNvram();
        // After OK the LDAP menu is on top again, so the manual screen is reopened from it.
        screen = open(shown(home, LDAPFragment.class), "manually_settings", NewLDAPSettingFragment.class);
        assertEquals("127.0.0.1", screen.findPreference("server_address").getSummary());
        assertEquals("%CallerIDName", screen.findPreference("display_name_attributes").getSummary());
        assertFalse(checked(screen, "incoming_switch"));
        // Three backs leave the settings screens, so the home activity's contacts tab can be
        // clicked.
        back(home);
        back(home);
        back(home);

        AppRun.click(home.findViewById(R.id.contacts_layout));
        View contacts = home.getFragmentManager().findFragmentByTag("contacts").getView();
        AppRun.click(contacts.findViewById(R.id.tab_right));
        ListView list = contacts.findViewById(R.id.expandlist);
        // The directory list fills asynchronously. waitFor polls until it has two rows, and row 1
        // must show the entry found through the saved settings.
        ContactsRun.waitFor("the directory", () -> list.getAdapter().getCount() == 2);
        assertEquals("Carol (Sales)  1002", ContactsRun.row(list, 1, R.id.name, R.id.snippet));
    }

    @Test
    public void securityChoiceLimitsAndEmptyFilters() throws Exception {
        NewLDAPSettingFragment screen = ldapSettings();
        Activity home = screen.getActivity();
        LDAPSecurityFragment security = open(screen, "security_setting", LDAPSecurityFragment.class);
        // Choosing SSL then None and going back leaves None in the summary; the second visit picks
        // SSL.
        tap(security, "ssl");
        tap(security, "none");
        back(home);
        assertEquals("None", screen.findPreference("security_setting").getSummary());
        tap(open(screen, "security_setting", LDAPSecurityFragment.class), "ssl");
        back(home);
        assertEquals("SSL", screen.findPreference("security_setting").getSummary());

        // Values out of range are clamped as typed: 500 max hits becomes 100 and port 3 becomes 5.
        // The clamped values are the ones saved.
        type(screen, "max_hits", "500");
        assertEquals("100", screen.findPreference("max_hits").getSummary());
        type(screen, "port", "3");
        assertEquals("5", screen.findPreference("port").getSummary());
        // An empty name filter and a blank number filter are both replaced by the defaults when
        // the screen is reopened.
        type(screen, "name_filter", "");
        type(screen, "number_filter", " ");
        ok(screen);
        // The SSL choice stores 1 in 8037, where the None default gave 0 in the first test.
        assertEquals("1", NvramJNI.nvramGet("8037"));
        assertEquals("100", NvramJNI.nvramGet("8032"));
        assertEquals("5", NvramJNI.nvramGet("8021"));

        screen = open(shown(home, LDAPFragment.class), "manually_settings", NewLDAPSettingFragment.class);
        assertEquals("SSL", screen.findPreference("security_setting").getSummary());
        assertEquals("(CallerIDName=%)", screen.findPreference("name_filter").getSummary());
        assertEquals("(AccountNumber=%)", screen.findPreference("number_filter").getSummary());
    }
}
