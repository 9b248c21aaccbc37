/*
 * Drives the add-account flow from the account list's "+" through the type chooser to the form,
 * then checks what saving writes to nvram, shared preferences and the engine. Each test starts
 * from an empty nvram and a local HTTP server on a free port. The app's template URL is pointed at
 * that server, so choosing a provider downloads TEMPLATES from it and then the icon from the URL
 * inside the template. mAsked records each requested path so the tests can check what was fetched
 * and when, and tearDown stops the server.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.settings.AudioCodecManager;
import com.garnelio.voip.entity.VoipAccountHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Adding an account: a plain SIP account saved and registered, its checks, and a provider's template. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class AddAccountTest {

    /**
     * One provider template. %s is replaced by the server's base URL, so iconUrl points back to
     * this server. The mobile codec list is 18, 0, -1 and the wifi list is 9; regRefresh 1800,
     * sipTransport 1, dnsMode 2 and singleRegister true are checked in nvram after saving.
     */
    private static final String TEMPLATES = "<voipData version=\"1\"><voipAccounts><voipAccount>"
            + "<enabled>true</enabled><providerName>Lantel</providerName><iconUrl>%s/logo.png</iconUrl>"
            + "<domain>sip.lantel.lan</domain><outboundProxy>proxy.lantel.lan</outboundProxy><voiceMail>*97</voiceMail>"
            + "<voipCodecList><voipCodec><type>mobile</type><codecList><string>18</string><string>0</string><string>-1</string></codecList></voipCodec>"
            + "<voipCodec><type>wifi</type><codecList><string>9</string></codecList></voipCodec></voipCodecList>"
            + "<dtmfType>1</dtmfType><stunServer>stun.lantel.lan</stunServer><regRefresh>1800</regRefresh>"
            + "<sipTransport>1</sipTransport><dnsMode>2</dnsMode><singleRegister>true</singleRegister>"
            + "<defaultColor>#336699</defaultColor><iconColor>#112233</iconColor>"
            + "<navigationBarColor>#445566</navigationBarColor><tabBarColor>#778899</tabBarColor>"
            + "</voipAccount></voipAccounts></voipData>";

    private HttpServer mServer;
    /**
     * Paths requested so far, in the order the server received them.
     */
    private final List<String> mAsked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AccountRun.freshNvram();
        // Port 0 lets the system pick a free port; base is built from the port the server actually
        // bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", exchange -> {
            mAsked.add(exchange.getRequestURI().getPath());
            // A path ending in .xml gets the template; every other path, such as the logo, gets a
            // short four-byte body.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".xml")
                    ? String.format(TEMPLATES, base).getBytes(StandardCharsets.UTF_8) : new byte[] {(byte) 0x89, 'P', 'N', 'G'};
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        // The static URL is overwritten in every setUp, so each test talks to its own server.
        VoipAccountHelper.VOIP_ACCOUNTS_URL = base + "/templates/voip_accounts.xml";
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** Account list → "+" → the chooser. */
    private static NewAddAccountTypeFragment chooser() throws Exception {
        AccountFragment list = AccountRun.accountList();
        // On the list, ok is the "+" action that opens the chooser.
        SettingsScreens.ok(list);
        return SettingsScreens.shown(list.getActivity(), NewAddAccountTypeFragment.class);
    }

    @Test
    public void plainSipAccountIsSavedAndShowsRegistered() throws Exception {
        // Slot 0 is taken, so the new account lands in slot 1 and shows as the second row.
        AccountRun.saved(0, "Office", true, true);
        NewAddAccountTypeFragment chooser = chooser();
        Activity home = chooser.getActivity();
        AccountRun.pick(chooser, home.getString(R.string.normal_sip_account));
        NewAddAccountFragment form = SettingsScreens.shown(home, NewAddAccountFragment.class);
        SettingsScreens.type(form, "account_name", "Lab");
        SettingsScreens.type(form, "sip_server", "pbx.lab.lan");
        SettingsScreens.type(form, "sip_user_id", "2001");
        SettingsScreens.type(form, "password", "secret");
        // Drops earlier engine output so the exact comparison below sees only what saving sent.
        Engine.told();
        SettingsScreens.ok(form);

        String[] keys = AccountService.ACCOUNT_NVRAM[1];
        // Slot 1's keys 0, 1, 2, 4, 5 and 6 read: enabled "1", the name, the server, the user id
        // in both keys[4] and keys[5], then the password.
        assertEquals("1 Lab pbx.lab.lan 2001 2001 secret", AccountRun.nv(keys[0], keys[1], keys[2], keys[4], keys[5], keys[6]));
        assertEquals("1", NvramJNI.nvramGet(AccountService.RFC_SUPPORT[1]));
        assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString(), NvramJNI.nvramGet(AccountService.RINGTONE_NVRAM[1]));
        assertEquals("cfupdated\nrestart_stack\n", Engine.told());

        AccountFragment list = SettingsScreens.shown(home, AccountFragment.class);
        assertEquals("Lab", list.getPreferenceScreen().getPreference(1).getTitle());
        assertEquals(View.GONE, AccountRun.row(list, list.getPreferenceScreen().getPreference(1)).findViewById(R.id.account_item_auto_anw).getVisibility());
        // The side panel has one entry per account; the new one is second, selected, titled Lab,
        // and without the auto-answer mark.
        LinearLayout panel = home.findViewById(R.id.left_account_linearlayout_container);
        assertEquals(2, panel.getChildCount());
        assertTrue(panel.getChildAt(1).findViewById(R.id.left_account_item_imageview_icon).isSelected());
        assertEquals("Lab", ((TextView) panel.getChildAt(1).findViewById(R.id.left_account_item_textview_title)).getText().toString());
        assertEquals(View.GONE, panel.getChildAt(1).findViewById(R.id.account_auto_anw).getVisibility());
    }

    @Test
    public void userIdAndServerAreRequired() throws Exception {
        NewAddAccountTypeFragment chooser = chooser();
        Activity home = chooser.getActivity();
        AccountRun.pick(chooser, home.getString(R.string.normal_sip_account));
        NewAddAccountFragment form = SettingsScreens.shown(home, NewAddAccountFragment.class);
        SettingsScreens.type(form, "account_name", "Lab");
        // With only a name filled in, the user id is checked first and gets its toast; once the id
        // is typed, the missing server gives the second toast.
        SettingsScreens.ok(form);
        assertEquals(home.getString(R.string.add_account_null), SettingsScreens.toast(home));
        SettingsScreens.type(form, "sip_user_id", "2001");
        SettingsScreens.ok(form);
        assertEquals(home.getString(R.string.sip_server_null), SettingsScreens.toast(home));
        assertTrue(form.isVisible());
        // Slot 0 is the first free slot and stays unwritten, so a rejected form saves nothing.
        assertFalse(AccountManager.instance().getAccountByAccountID(0).getAccountWritten());
    }

    @Test
    public void providerTemplateFillsTheFormAndAppliesItsSettings() throws Exception {
        NewAddAccountTypeFragment chooser = chooser();
        Activity home = chooser.getActivity();
        // The provider row only exists after the template XML has been fetched from the local
        // server, which the next line confirms.
        AccountRun.pick(chooser, "Lantel");
        assertTrue(mAsked.toString(), mAsked.contains("/templates/voip_accounts.xml"));
        NewAddAccountFragment form = SettingsScreens.shown(home, NewAddAccountFragment.class);
        assertEquals("sip.lantel.lan", form.findPreference("sip_server").getSummary());
        // The template's default colour is already applied when the provider is chosen, before the
        // form is saved.
        assertEquals(Color.parseColor("#336699"), SharePreferenceUtil.getSettingInt(home, "default_color", 0));
        SettingsScreens.type(form, "account_name", "Lantel");
        SettingsScreens.type(form, "sip_user_id", "77001");
        Engine.told();
        SettingsScreens.ok(form);

        // The logo is requested only once the form is saved.
        assertTrue(mAsked.toString(), mAsked.contains("/logo.png"));
        // Traced for slot 0: domain goes to the server key, voiceMail to keys[7], then
        // outboundProxy, stunServer into key "76", regRefresh 1800 stored as 30 (a sixtieth of
        // it), sipTransport 1, dnsMode 2, and singleRegister true as "1" in UNREGISTER_MODE.
        assertEquals("sip.lantel.lan *97 proxy.lantel.lan stun.lantel.lan 30 1 2 1", AccountRun.nv(AccountService.ACCOUNT_NVRAM[0][2],
                AccountService.ACCOUNT_NVRAM[0][7], AccountService.OUTBOUND_PROXY[0], "76", AccountService.REGISTER_EXPITATION[0],
                AccountService.TRANSPORT_PROTOCOL_NVRAM[0], AccountService.DNS_MODE[0], AccountService.UNREGISTER_MODE[0]));
        // dtmfType 1 is expected as 0, 0 and 1 in keys 2302, 2301 and 2303.
        assertEquals("DTMF by SIP INFO only", "0 0 1", AccountRun.nv("2302", "2301", "2303"));
        String[] mobile = AudioCodecManager.getKeys("3g_audio_codec", 0);
        String[] wifi = AudioCodecManager.getKeys("wifi_audio_codec", 0);
        // The -1 entry of the mobile codec list is expected to be empty in preferences, while
        // nvram keys 57 to 59 keep all three values as "18 0 -1".
        assertEquals("18 0 ", SharePreferenceUtil.getString(home, mobile[0], null) + " "
                + SharePreferenceUtil.getString(home, mobile[1], null) + " " + SharePreferenceUtil.getString(home, mobile[2], null));
        assertEquals("9", SharePreferenceUtil.getString(home, wifi[0], null));
        assertEquals("18 0 -1", AccountRun.nv("57", "58", "59"));
        // Compared with the plain SIP account, a provider save also sends restartPhoneService.
        assertEquals("cfupdated\nrestart_stack\nrestartPhoneService\n", Engine.told());
        assertEquals(Color.parseColor("#336699"), SharePreferenceUtil.getSettingInt(home, "default_color", 0));
        // The template's navigationBarColor is expected under title_bar_color, and its tabBarColor
        // under navigation_bar_color.
        assertEquals(Color.parseColor("#445566"), SharePreferenceUtil.getSettingInt(home, "title_bar_color", 0));
        assertEquals(Color.parseColor("#778899"), SharePreferenceUtil.getSettingInt(home, "navigation_bar_color", 0));
        assertTrue(SettingsScreens.shown(home, AccountFragment.class).isVisible());
    }
}
