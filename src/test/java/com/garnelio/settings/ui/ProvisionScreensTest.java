/*
 * Checks the provisioning settings against servers from ProvisionServers, which serve files by
 * path and record each request in asked. The first test types server path, user and password,
 * which are saved to nvram with no request made. It switches the transport, then confirms start
 * and waits for the run to fetch cfg.xml and apply its P270 line. The second test opens the
 * server-path screen directly: OK with an unchanged path starts no run, while a changed path is
 * saved trimmed and then provisioned.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.connect.NvramJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.provision.ProvisionServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The provisioning screens: server path, transport, user and password; starting a run. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class ProvisionScreensTest {

    /**
     * A new instance per test, and stopServers shuts down whatever it started even when an
     * assertion fails.
     */
    private final ProvisionServers servers = new ProvisionServers();

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void settingsAreKeptAndYesStartsProvisioning() throws Exception {
        // The server requires credentials in user:password form, matching the user and password
        // typed below.
        servers.credentials = "prov:s3cret";
        servers.files.put("/cfg/cfg.xml", "P270=Office\n");
        String path = "127.0.0.1:" + servers.http(false) + "/cfg";
        // 212 starts at 1. On the via screen level_3 stores 2 and level_2 stores 1, and 1 is shown
        // with the HTTP label.
        Settings.setNvram("212", "1");
        ProvisionFragment screen = open(settingsTab(), "provision_settings", ProvisionFragment.class);
        Activity home = screen.getActivity();
        // The spaces around the typed path are trimmed both in nvram and in the summary.
        type(screen, "config_server_path", " " + path + " ");
        type(screen, "provision_name", "prov");
        type(screen, "provision_password", "s3cret");
        assertEquals(path, NvramJNI.nvramGet("237"));
        assertEquals(path, screen.findPreference("config_server_path").getSummary());
        assertEquals("prov", NvramJNI.nvramGet("1360"));
        assertEquals("s3cret", NvramJNI.nvramGet("1361"));
        assertEquals("******", screen.findPreference("provision_password").getSummary().toString());
        // Typing the settings fetches nothing by itself.
        assertTrue(servers.asked.isEmpty());

        ProvisionViaFragment via = open(screen, "provision_via", ProvisionViaFragment.class);
        tap(via, "provision_via_level_3");
        assertEquals("2", NvramJNI.nvramGet("212"));
        tap(via, "provision_via_level_2");
        assertEquals("1", NvramJNI.nvramGet("212"));
        back(home);
        assertEquals(home.getString(R.string.provision_http), screen.findPreference("provision_via").getSummary());

        tap(screen, "start_provision");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Start asks first. The positive button starts the run, and awaitProvisioning waits for it
        // to end; afterwards 270 holds the P270 value, one request was made, and the settings
        // screen is shown.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        ProvisionServers.awaitProvisioning();
        assertEquals("Office", NvramJNI.nvramGet("270"));
        assertEquals(1, servers.asked.size());
        shown(home, NewSettingsFragment.class);
    }

    @Test
    public void savingAChangedServerPathStartsProvisioning() throws Exception {
        servers.files.put("/new/cfg.xml", "P270=Office\n");
        String old = "127.0.0.1:" + servers.http(false) + "/old";
        Settings.setNvram("237", old);
        HomeActivity home = (HomeActivity) settingsTab().getActivity();

        // no screen links to it: started as a screen's link would start it
        home.startFragment(new ConfigServerPathFragment(), true);
        ConfigServerPathFragment screen = shown(home, ConfigServerPathFragment.class);
        EditText field = screen.getView().findViewById(R.id.config_server_path);
        // The field starts with the path already stored in 237.
        assertEquals(old, field.getText().toString());
        ok(screen);
        ProvisionServers.awaitProvisioning();
        // OK on an unchanged path starts no run, so the server saw no request.
        assertTrue(servers.asked.isEmpty());

        home.startFragment(new ConfigServerPathFragment(), true);
        screen = shown(home, ConfigServerPathFragment.class);
        field = screen.getView().findViewById(R.id.config_server_path);
        // The new path differs only in its directory, /new, where cfg.xml is served, and is padded
        // with spaces to check trimming.
        field.setText(" " + old.replace("/old", "/new") + " ");
        ok(screen);
        ProvisionServers.awaitProvisioning();
        assertEquals(old.replace("/old", "/new"), NvramJNI.nvramGet("237"));
        assertEquals("Office", NvramJNI.nvramGet("270"));
        shown(home, NewSettingsFragment.class);
    }
}
