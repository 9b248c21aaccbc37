/*
 * Runs whole provisioning passes against local HTTP, HTTPS and TFTP servers and checks what was
 * fetched, what nvram holds afterwards and what the engine was told. Each test loads files and
 * credentials into the shared ProvisionServers, starts one server, and calls provision, which
 * writes the path, transport, user and password into nvram before starting the download. The test
 * key is trusted once before any test, and the servers are stopped after each test. Engine's
 * record is read and discarded just before the run, so told() afterwards sees only that run's
 * messages.
 */
package com.garnelio.settings.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.host.Hosts;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.settings.Settings;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A configuration fetched over HTTP, HTTPS and TFTP from servers on this machine, applied to nvram. */
@RunWith(AppTestRunner.class)
public class ProvisionTest {

    /**
     * A new instance per test, because JUnit builds a fresh test object each time; stopServers
     * closes it afterwards.
     */
    private final ProvisionServers servers = new ProvisionServers();
    private HomeActivity home;

    @BeforeClass
    public static void trustTheTestKey() throws Exception {
        // Static as @BeforeClass requires, and runs before any test so the HTTPS test can connect
        // to the local server.
        ProvisionServers.trustTestKey();
    }

    @After
    public void stopServers() {
        // Runs after every test, including failing ones, so the next test starts its own servers.
        servers.stop();
    }

    /** Starts the app, then provisioning from that path and transport, as "start provisioning" does. */
    private void provision(String path, String via, String user, String password) throws Exception {
        Hosts.contacts();
        home = AppRun.home().get();
        // Keys 237, 212, 1360 and 1361 take the path, transport, user and password; the tests pass
        // "0" with the TFTP server, "1" with plain HTTP and "2" with HTTPS.
        Settings.setNvram("237", path);
        Settings.setNvram("212", via);
        Settings.setNvram("1360", user);
        Settings.setNvram("1361", password);
        // The result is dropped on purpose: reading it here keeps earlier messages out of the list
        // that told() checks after the run.
        Engine.told();
        ProvisionHelper.doConfigCheckDownload(home);
        // Provisioning finishes on another thread, so the assertions wait for it and then let
        // queued main-thread work run briefly.
        ProvisionServers.awaitProvisioning();
        AppRun.idle(100);
    }

    /** What the engine was told, in a fixed order (modules restart in no set order). */
    private static List<String> told() {
        // String.split drops trailing empty strings, but an empty record still splits to one "",
        // which remove takes out; sorting keeps the two restart_stack entries next to each other.
        List<String> lines = new ArrayList<>(Arrays.asList(Engine.told().split("\n")));
        lines.remove("");
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void httpTriesCfgMacThenCfgXmlAndRestartsTheChangedModules() throws Exception {
        servers.credentials = "prov:s3cret";
        // The body adds a blank line, a lower-case key with spaces around it, a braced value and a
        // value holding more "=" signs; the asserts show keys matched without regard to case,
        // spaces trimmed, and only the first "=" splitting.
        servers.files.put("/cfg/cfg.xml", "P401=1\nP417=Office\nP402=pbx.lan\nP404=1001\nP405=1001\nP406=secret\n\n"
                + " p407 = Alice \nP459={ 1xxx }\nP2318=sip:conf@pbx.lan;key=a=b\nP76=stun.lan\nP601=1\n");
        int port = servers.http(false);
        Context app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network with a MAC makes the first request name the device file:
        // 00:0B:82:12:34:56 becomes cfg000b82123456.xml, lower case and without colons.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("00:0B:82:12:34:56");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        provision("127.0.0.1:" + port + "/cfg", "1", "prov", "s3cret");
        // That device file is not served, so a second request falls back to cfg.xml; each recorded
        // entry starts with the path followed by the auth header.
        assertEquals(2, servers.asked.size());
        assertTrue(servers.asked.get(0).startsWith("/cfg/cfg000b82123456.xml Basic cHJvdjpzM2NyZXQ= Cynonex Model HW GS Wave SW "));
        assertTrue(servers.asked.get(0).endsWith(" DevId 000b82123456"));
        assertTrue(servers.asked.get(1).startsWith("/cfg/cfg.xml Basic cHJvdjpzM2NyZXQ= "));
        assertEquals("1", NvramJNI.nvramGet("401"));
        assertEquals("Office", NvramJNI.nvramGet("417"));
        assertEquals("1001", NvramJNI.nvramGet("404"));
        assertEquals("Alice", NvramJNI.nvramGet("407"));
        assertEquals("sip:conf@pbx.lan;key=a=b", NvramJNI.nvramGet("2318"));
        assertEquals("stun.lan", NvramJNI.nvramGet("76"));
        // account 4 was switched on without a server or user: it stays off
        assertEquals("0", NvramJNI.nvramGet("601"));
        // Sorted, so only the counts matter: one restartPhoneService and two restart_stack besides
        // cfupdated.
        assertEquals(Arrays.asList("cfupdated", "restartPhoneService", "restart_stack", "restart_stack"), told());
        assertEquals("Registered", NvramJNI.nvramGet(":4922"));
        assertEquals("Registered", NvramJNI.nvramGet(":4924"));
        assertNull(NvramJNI.nvramGet(":4921"));

        // Reloading nvram for the package shows key 459 still holds the braced value with its
        // inner spaces.
        NvramJNI.init(home.getPackageName());
        assertEquals("{ 1xxx }", NvramJNI.nvramGet("459"));
    }

    @Test
    public void httpsAnswersADigestChallengeOnceAndAppliesTheXmlForm() throws Exception {
        servers.credentials = "prov:s3cret";
        servers.digest = true;
        // The XML form must be unescaped ("&amp;" to "&") and have the whitespace and newlines
        // around an element's text trimmed.
        servers.files.put("/secure/cfg.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gs_provision version=\"1\">\n"
                + "  <mac>000b82123456</mac>\n  <config version=\"1\">\n    <P270>Front desk &amp; lobby</P270>\n"
                + "    <P8020>\n      ldap.pbx.lan\n    </P8020>\n  </config>\n</gs_provision>\n");
        int port = servers.http(true);

        // typed with http:// while HTTPS is chosen
        provision("http://127.0.0.1:" + port + "/secure", "2", "prov", "s3cret");
        // Basic is sent first; after the challenge one Digest retry carries the user and the
        // server's realm "cfg".
        assertEquals(2, servers.asked.size());
        assertTrue(servers.asked.get(0).startsWith("/secure/cfg.xml Basic "));
        assertTrue(servers.asked.get(1).startsWith("/secure/cfg.xml Digest username=\"prov\", realm=\"cfg\""));
        assertEquals("Front desk & lobby", NvramJNI.nvramGet("270"));
        assertEquals("ldap.pbx.lan", NvramJNI.nvramGet("8020"));
        assertEquals("ldap.pbx.lan", LDAPManager.instance(home).getLDAPHost());
        assertEquals(Arrays.asList("cfupdated", "restart_stack"), told());
        assertEquals("Registered", NvramJNI.nvramGet(":4921"));
    }

    @Test
    public void aSecondRefusalEndsTheRunWithNothingApplied() throws Exception {
        servers.credentials = "prov:s3cret";
        servers.digest = true;
        servers.files.put("/cfg/cfg.xml", "P270=Office\n");
        int port = servers.http(false);

        // The path ends with "/", yet the request is /cfg/cfg.xml, so no doubled slash is added;
        // with the wrong password both the Basic and the Digest attempt are refused.
        provision("127.0.0.1:" + port + "/cfg/", "1", "prov", "wrong");
        assertEquals(2, servers.asked.size());
        assertTrue(servers.asked.get(1).startsWith("/cfg/cfg.xml Digest "));
        assertNull(NvramJNI.nvramGet("270"));
        assertEquals(Collections.emptyList(), told());
    }

    @Test
    public void tftpFetchesTheFileThePathNames() throws Exception {
        // Builds a 600-character URI by cycling a to z, so the assert checks that a long value
        // reaches nvram whole.
        StringBuilder uri = new StringBuilder("sip:conf@pbx.lan;room=");
        for (int i = 0; i < 600; i++) {
            uri.append((char) ('a' + i % 26));
        }
        servers.files.put("account.xml", "P271=1\nP270=Office\nP47=pbx.lan\nP35=1001\nP36=1001\nP34=secret\nP3=Alice\n"
                + "P2318=" + uri + "\n");
        int port = servers.tftp();

        provision("127.0.0.1:" + port + "/account.xml", "0", "", "");
        // Over TFTP the file is asked for by the bare name after the host and port, without a
        // leading slash, and only once.
        assertEquals(Collections.singletonList("account.xml"), servers.asked);
        assertEquals("1", NvramJNI.nvramGet("271"));
        assertEquals("pbx.lan", NvramJNI.nvramGet("47"));
        assertEquals("Alice", NvramJNI.nvramGet("3"));
        assertEquals(uri.toString(), NvramJNI.nvramGet("2318"));
        assertEquals(Arrays.asList("cfupdated", "restart_stack"), told());
    }
}
