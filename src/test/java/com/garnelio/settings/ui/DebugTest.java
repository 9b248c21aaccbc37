/*
 * One test walks the Debug screen's switches in turn. The bug-report switch is checked against
 * PhoneApplication's private mExportBugEnabled field and the stored preference. The SIP log switch
 * and its retention period are checked in nvram and in what the engine is told. The syslog switch
 * is checked by running provisioning, whose failure writes lines into GSWave/Logs/gswave.log while
 * the syslog is on; with it off, a second run must leave the file as it was.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.PhoneApplication;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Debug: bug reports, the engine's SIP log and its period, and the app's own syslog. One test: the
 * app fixes the syslog's folder on external storage once per process.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class DebugTest {

    private static boolean reporting(Activity home) throws Exception {
        // Reflection reads the application's own flag, which can differ from the preference.
        java.lang.reflect.Field enabled = PhoneApplication.class.getDeclaredField("mExportBugEnabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(home.getApplication());
    }

    private static void answer(int button) {
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /** Provisioning from the settings tab against a server that isn't there: a writer of the syslog. */
    private static void provision(Activity home) {
        NvramJNI.nvramSet("212", "1");
        NvramJNI.nvramSet("237", "127.0.0.1:1/cfg.xml");
        tap(open(shown(home, NewSettingsFragment.class), "provision_settings", ProvisionFragment.class), "start_provision");
        // Confirms the start of provisioning.
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private static String read(File log) {
        try {
            // A missing file reads as "", so waitFor can poll before the log exists.
            return new String(Files.readAllBytes(log.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void reportsAndLogsFollowTheirSwitches() throws Exception {
        NewSettingsFragment settings = settingsTab();
        Activity home = settings.getActivity();
        DebugFragment debug = open(settings, "debug", DebugFragment.class);
        assertTrue(checked(debug, "report_bugs") && reporting(home));
        tap(debug, "report_bugs");
        // Turning reports off asks nothing; turning them on asks first, and the negative button
        // leaves them off.
        assertFalse(checked(debug, "report_bugs") || reporting(home) || SharePreferenceUtil.isReportBugs(home));
        tap(debug, "report_bugs");
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checked(debug, "report_bugs") || reporting(home));
        tap(debug, "report_bugs");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(checked(debug, "report_bugs") && reporting(home) && SharePreferenceUtil.isReportBugs(home));

        tap(debug, "sip_log");
        // Each tap of the SIP log switch writes nvram key "1387" and tells the engine cfupdated.
        assertEquals("1", NvramJNI.nvramGet("1387"));
        assertEquals("cfupdated\n", Engine.told());
        tap(debug, "sip_log");
        assertEquals("0", NvramJNI.nvramGet("1387"));

        SiplogPeriodFragment period = open(debug, "sip_log_save_period", SiplogPeriodFragment.class);
        // The default retention is 7; mode3 gives 30, written on back and shown as "1 month".
        assertEquals("7", NvramJNI.nvramGet("sip_log_retention_period"));
        Engine.told();
        tap(period, "mode3");
        back(home);
        assertEquals("30", NvramJNI.nvramGet("sip_log_retention_period"));
        assertEquals("cfupdated\n", Engine.told());
        assertEquals("1 month", shown(home, DebugFragment.class).findPreference("sip_log_save_period").getSummary());
        // The stored period is still 30 after AccountRun.freshNvram.
        AccountRun.freshNvram();
        assertEquals("30", NvramJNI.nvramGet("sip_log_retention_period"));

        File log = new File(Environment.getExternalStorageDirectory(), "GSWave/Logs/gswave.log");
        // Turns the syslog on before the first provisioning run.
        tap(shown(home, DebugFragment.class), "sys_log");
        back(home);
        provision(home);
        waitFor(() -> read(log).contains(" Provision doConfigCheckDownload Exception:"));
        String written = read(log);
        assertTrue(written, written.contains(" Provision http_host:127.0.0.1\n"));
        tap(open(shown(home, NewSettingsFragment.class), "debug", DebugFragment.class), "sys_log");
        back(home);
        provision(home);
        // The second run gets 1.5 s to write anything before the log is compared with what the
        // first run left.
        Thread.sleep(1500);
        assertEquals(written, read(log));
    }
}
