/*
 * Checks the About screen against an update server started on a free local port for each test. The
 * handler serves /version.cfg from versionCfg, returning 404 while it is null, and
 * VersionManager.UPDATE_INFO_URL is pointed at that port before the screen opens. Tests open the
 * fragment from the settings tab, click its buttons, then read the toast, the latest dialog or the
 * next started activity.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.upgrade.VersionManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** About: the version, the update check against a local update server, share and the links. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class AboutTest {

    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String versionCfg;

    @Before
    public void startUpdateServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.cfg", exchange -> {
            byte[] body = versionCfg == null ? new byte[0] : versionCfg.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so a null config gives an empty
            // 404, and so would an empty string with 200.
            exchange.sendResponseHeaders(versionCfg == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A static field, so it is set again in each test to follow that test's new port.
        VersionManager.UPDATE_INFO_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.cfg";
    }

    @After
    public void stopUpdateServer() {
        server.stop(0);
    }

    /**
     * The check answers on another thread, so the latest dialog and toast are noted before the
     * click, and the wait ends once either of them has changed.
     */
    private static void tapAndWait(AbountVersionFragment about, int button) throws Exception {
        Activity home = about.getActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = toast(home);
        AppRun.click(about.getView().findViewById(button));
        waitFor(() -> dialog != ShadowAlertDialog.getLatestAlertDialog() || toast(home) != shown);
    }

    @Test
    public void updateCheckTellsWhatTheServerHas() throws Exception {
        AbountVersionFragment about = open(settingsTab(), "about", AbountVersionFragment.class);
        Activity home = about.getActivity();
        assertEquals("1.0", ((TextView) about.getView().findViewById(R.id.version_view)).getText().toString());

        // The same versionCode as the installed build (1, matching the shown version "1.0") gives
        // the "already newest" toast.
        versionCfg = "versionCode=1\nversionName=1.0\n";
        tapAndWait(about, R.id.update_version_button);
        assertEquals(home.getString(R.string.already_newversion), toast(home));

        // A higher versionCode opens an offer whose message ends with the description; its
        // positive button opens updateUrl with ACTION_VIEW.
        versionCfg = "versionCode=2\nversionName=1.10\nupdateUrl=http://127.0.0.1/wave-1.10.apk\ndescription=Faster calls\n";
        tapAndWait(about, R.id.update_version_button);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertTrue(shadowOf(offer).getMessage().toString().endsWith("\nFaster calls"));
        AppRun.click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/wave-1.10.apk", download.getDataString());

        // Null makes the server answer 404, which shows the fetch-failure toast.
        versionCfg = null;
        tapAndWait(about, R.id.update_version_button);
        assertEquals(home.getString(R.string.getupdateserverinfofail), toast(home));
    }

    @Test
    public void shareAndLinksOpenWhatTheDeviceCanShow() throws Exception {
        AbountVersionFragment about = open(settingsTab(), "about", AbountVersionFragment.class);
        Activity home = about.getActivity();
        AppRun.click(about.getView().findViewById(R.id.shareapp_button));
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
        AppRun.click(about.getView().findViewById(R.id.support_button));
        // With nothing on the device that can show a web link, the support button starts no
        // activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        // Registers a browser that takes http VIEW intents, after which the policy and support
        // links open.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);
        AppRun.click(about.getView().findViewById(R.id.update_policy));
        assertEquals("http://www.vendor-privacy.example/mobile-privacy-policy.html", shadowOf(home).getNextStartedActivity().getDataString());
        AppRun.click(about.getView().findViewById(R.id.support_button));
        assertEquals("http://www.vendor.example/support", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
