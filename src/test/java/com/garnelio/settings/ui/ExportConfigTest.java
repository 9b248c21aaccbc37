/*
 * Checks the configuration export from Advanced settings to GSWave/config on external storage. A
 * folder in the way at that path gives the failure toast; with the path free, it gives the success
 * toast and a file holding the line "76=stun.lan".
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.connect.NvramJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Advanced settings' export of the configuration into GSWave on external storage. A class of its
 * own: the app fixes that folder once per process, and each test has its own external storage.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class ExportConfigTest {

    private static String export(AdvanceSettingsFragment advanced) throws Exception {
        Activity home = advanced.getActivity();
        String before = toast(home);
        tap(advanced, "export_current_config");
        // The wait ends once toast returns an object other than the earlier one; the idle then
        // lets the final toast settle before it is read.
        waitFor(() -> toast(home) != before);
        AppRun.idle(3000);
        return toast(home);
    }

    @Test
    public void exportWritesTheConfigurationIntoGSWave() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        assertEquals(home.getString(R.string.export_path) + ":/sdcard/GSWave/config", advanced.findPreference("export_current_config").getSummary());
        File config = new File(Environment.getExternalStorageDirectory(), "GSWave/config");
        // A directory at the file's path makes the export fail.
        assertTrue(config.mkdirs());
        assertEquals(home.getString(R.string.export_fail), export(advanced));

        assertTrue(config.delete());
        NvramJNI.nvramSet("76", "stun.lan");
        assertEquals(home.getString(R.string.export_successfully), export(advanced));
        // The configuration is written one "key=value" line per nvram entry.
        assertTrue(Files.readAllLines(config.toPath()).contains("76=stun.lan"));
    }
}
