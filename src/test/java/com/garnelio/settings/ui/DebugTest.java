package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.preference.TwoStatePreference;

import com.garnelio.AppRun;
import com.garnelio.PhoneApplication;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Debug: bug reports, the engine's SIP log and its period, and the app's own syslog. One test: the
 * syslog's folder is fixed when the process starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class DebugTest {

    private static boolean reporting(Activity home) throws Exception {
        java.lang.reflect.Field enabled = PhoneApplication.class.getDeclaredField("mExportBugEnabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(home.getApplication());
    }

    private static boolean on(DebugFragment debug, String key) {
        return ((TwoStatePreference) debug.findPreference(key)).isChecked();
    }

    /** Provisioning from the settings tab against a server that isn't there: the syslog's writer. */
    private static String provisionAndReadSyslog(Activity home, File log) throws Exception {
        NvramJNI.nvramSet("212", "1");
        NvramJNI.nvramSet("237", "127.0.0.1:1/cfg.xml");
        ProvisionFragment provision = SettingsScreens.open(SettingsScreens.shown(home, NewSettingsFragment.class), "provision_settings", ProvisionFragment.class);
        SettingsScreens.tap(provision, "start_provision");
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Thread.sleep(1500);
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void reportsAndLogsFollowTheirSwitches() throws Exception {
        NewSettingsFragment settings = SettingsScreens.settingsTab();
        Activity home = settings.getActivity();
        DebugFragment debug = SettingsScreens.open(settings, "debug", DebugFragment.class);
        assertTrue(on(debug, "report_bugs"));
        assertTrue(reporting(home));
        SettingsScreens.tap(debug, "report_bugs");
        assertFalse(on(debug, "report_bugs"));
        assertFalse(reporting(home));
        assertFalse(SharePreferenceUtil.isReportBugs(home));
        SettingsScreens.tap(debug, "report_bugs");
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(on(debug, "report_bugs"));
        assertFalse(reporting(home));
        SettingsScreens.tap(debug, "report_bugs");
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(on(debug, "report_bugs"));
        assertTrue(reporting(home));
        assertTrue(SharePreferenceUtil.isReportBugs(home));

        assertFalse(on(debug, "sip_log"));
        SettingsScreens.tap(debug, "sip_log");
        assertEquals("1", NvramJNI.nvramGet("1387"));
        assertEquals("cfupdated\n", Engine.told());
        SettingsScreens.tap(debug, "sip_log");
        assertEquals("0", NvramJNI.nvramGet("1387"));

        NvramJNI.nvramSet("sip_log_retention_period", null);
        SiplogPeriodFragment period = SettingsScreens.open(debug, "sip_log_save_period", SiplogPeriodFragment.class);
        assertEquals("7", NvramJNI.nvramGet("sip_log_retention_period"));
        Engine.told();
        SettingsScreens.tap(period, "mode3");
        SettingsScreens.back(home);
        assertEquals("30", NvramJNI.nvramGet("sip_log_retention_period"));
        assertEquals("cfupdated\n", Engine.told());
        debug = SettingsScreens.shown(home, DebugFragment.class);
        assertEquals("1 month", debug.findPreference("sip_log_save_period").getSummary());

        File log = new File(Environment.getExternalStorageDirectory(), "GSWave/Logs/gswave.log");
        SettingsScreens.tap(debug, "sys_log");
        assertTrue(SharePreferenceUtil.getBoolean(home, "enable_syslog", false));
        SettingsScreens.back(home);
        String written = provisionAndReadSyslog(home, log);
        assertTrue(written, written.contains(" Provision http_host:127.0.0.1\n"));

        debug = SettingsScreens.open(SettingsScreens.shown(home, NewSettingsFragment.class), "debug", DebugFragment.class);
        SettingsScreens.tap(debug, "sys_log");
        SettingsScreens.back(home);
        assertEquals(written, provisionAndReadSyslog(home, log));
    }
}
