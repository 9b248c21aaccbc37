/*
 * Checks the IP video talk sign-up. The sign-up URL is pointed at an HTTP server on loopback that
 * records each request's query and answers it. The server answers code 10007 with SERVER_TIME to
 * any request whose timeStamp differs, so the app must retry with that time; after that, an email
 * starting with "taken" gets 40005 and any other email gets an account. signUp walks the settings
 * screens to the form and waits for the outcome, and the tests then check the recorded queries,
 * nvram, shared preferences and the screens.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.provision.IPVideoTalkHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The IP video talk account. The cloud sign-up service can't be had: a plain stand-in on loopback
 * answers as the app reads it (a stale time stamp first, then the account, or "already registered").
 */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class IPVideoTalkTest {

    private static final String SERVER_TIME = "20240101120000";

    /**
     * Both are per test: setUp creates the server and tearDown stops it. Each entry in mAsked is
     * one request's decoded query parameters, in the order the requests arrived.
     */
    private HttpServer mServer;
    private final List<Map<String, String>> mAsked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AccountRun.freshNvram();
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // URL. A backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            // The raw query is split and only the values are URL-decoded, so the keys stay as
            // sent. A parameter without "=" maps to an empty string.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            mAsked.add(query);
            String body;
            // The time stamp is checked first, so even a "taken" email gets 10007 on the first
            // request and reaches the email check only on the retry.
            if (!SERVER_TIME.equals(query.get("timeStamp"))) {
                body = "{\"retCode\":10007,\"timeStamp\":\"" + SERVER_TIME + "\"}";
            } else if (query.get("email").startsWith("taken")) {
                body = "{\"retCode\":40005}";
            } else {
                body = "{\"retCode\":0,\"data\":{\"voipNum\":\"88001\",\"password\":\"pw88001\",\"sipDomain\":\"sip.talk.lan\"}}";
            }
            // The declared length is the byte count of the UTF-8 body, not the character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        // IPVIDEOTALK_URI is static, so every sign-up in this process goes to this test's server
        // until the next setUp replaces it.
        IPVideoTalkHelper.IPVIDEOTALK_URI = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/xmeeting/user/voip_tourist?";
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** Account list → "+" → IP video talk, name and email typed, OK; waits for the sign-up to end. */
    private static Activity signUp(String name, String email) throws Exception {
        AccountFragment list = AccountRun.accountList();
        SettingsScreens.ok(list);
        NewAddAccountTypeFragment chooser = SettingsScreens.shown(list.getActivity(), NewAddAccountTypeFragment.class);
        AccountRun.pick(chooser, list.getString(R.string.ipvideo_talk));
        NewAddIPTalkFragment form = SettingsScreens.shown(list.getActivity(), NewAddIPTalkFragment.class);
        SettingsScreens.type(form, "account_iptalk_name", name);
        SettingsScreens.type(form, "account_iptalk_email", email);
        SettingsScreens.ok(form);
        // The loop ends after at most 50 rounds, when the form closes or a toast appears. It ends
        // at once when the email has no "@", since no request is expected then. Sleeping gives the
        // server thread time to answer, and idle then runs the main looper.
        for (int i = 0; i < 50 && form.isVisible() && ShadowToast.getLatestToast() == null && email.contains("@"); i++) {
            Thread.sleep(100);
            AppRun.idle(100);
        }
        AppRun.idle(100);
        return list.getActivity();
    }

    @Test
    public void signUpRetriesWithTheServersTimeAndLandsInTheFirstFreeSlot() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        Activity home = signUp("Ann", "ann@example.org");

        // Two requests: the first carries the app's own time and gets 10007, and the retry carries
        // SERVER_TIME.
        assertEquals(2, mAsked.size());
        assertEquals(SERVER_TIME, mAsked.get(1).get("timeStamp"));
        assertEquals("ann@example.org", mAsked.get(1).get("email"));
        assertEquals("Ann", mAsked.get(1).get("firstName"));
        // Both sides are TreeSets, so order does not matter, and any parameter added or missing
        // fails the comparison.
        assertEquals("the request names its fields and signature, and not the signing secret",
                new TreeSet<>(Arrays.asList("appID", "charset", "email", "firstName", "format", "signature", "source", "timeStamp", "version")),
                new TreeSet<>(mAsked.get(1).keySet()));

        // Slot 0 already holds "Office", so the account lands in slot 1, the first free one, and
        // the preference records that index.
        assertEquals(1, SharePreferenceUtil.getIPTalkAccount(home));
        assertEquals("ann@example.org", SharePreferenceUtil.getIPTalkEmail(home));
        String[] keys = AccountService.ACCOUNT_NVRAM[1];
        // The keys are read in the order 1, 2, 4, 5, 6, 0. The returned voipNum fills both key 4
        // and key 5, and key 0 ends as 1.
        assertEquals("Ann sip.talk.lan 88001 88001 pw88001 1", AccountRun.nv(keys[1], keys[2], keys[4], keys[5], keys[6], keys[0]));
        assertEquals("TCP, SRTP forced, caller timer, G722 only", "1 2 1 9 -1", AccountRun.nv(AccountService.TRANSPORT_PROTOCOL_NVRAM[1],
                AccountService.ENCRYPTION_SETTINGS_NVRAM[1], AccountService.SIP_CALLER_REQUEST[1], "451", "452"));
        // Dial rule and pound dialing are kept per account index, here 1.
        assertEquals("{ [*#x]+ }", CallSettings.instance().getDialRule(1));
        assertFalse(CallSettings.instance().isEnablePoundDial(1));

        AccountFragment list = SettingsScreens.shown(home, AccountFragment.class);
        assertEquals("Ann", list.getPreferenceScreen().getPreference(1).getTitle());
        AccountRun.tap(list, 1);
        NewAddIPTalkFragment editor = SettingsScreens.shown(home, NewAddIPTalkFragment.class);
        assertEquals("ann@example.org", editor.findPreference("account_iptalk_email").getSummary());
        // Deleting from the editor sets the preference back to -1 and leaves account 1 unwritten.
        SettingsScreens.tap(editor, "delete_ipvideotalk");
        AppRun.click(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertEquals(-1, SharePreferenceUtil.getIPTalkAccount(home));
        assertFalse(AccountManager.instance().getAccountByAccountID(1).getAccountWritten());
    }

    @Test
    public void anEmailAlreadyRegisteredIsSaidSoAndNothingIsAdded() throws Exception {
        // The "taken" prefix makes the server answer 40005 after the time stamp retry. The form
        // stays open, and slot 0 stays unwritten.
        Activity home = signUp("Bob", "taken@example.org");
        assertEquals(home.getString(R.string.mail_has_register), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, SharePreferenceUtil.getIPTalkAccount(home));
        assertFalse(AccountManager.instance().getAccountByAccountID(0).getAccountWritten());
        assertTrue(SettingsScreens.shown(home, NewAddIPTalkFragment.class).isVisible());
    }

    @Test
    public void nameAndAWellFormedEmailAreRequired() throws Exception {
        // Without "@" the wait loop in signUp ends at once, and the form rejects the address
        // before any request, so mAsked stays empty.
        Activity home = signUp("Bob", "bob-at-example");
        assertEquals(home.getString(R.string.email_incorrect), SettingsScreens.toast(home));
        assertTrue(mAsked.isEmpty());
    }
}
