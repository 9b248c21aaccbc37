package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.RealBack;
import com.garnelio.connect.NvramJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Advanced settings' export of the configuration into GSWave on external storage. A class of its
 * own: the app fixes that folder once per process, and each Robolectric test has its own storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class ExportConfigTest {

    private static String export(AdvanceSettingsFragment advanced) throws Exception {
        Activity home = advanced.getActivity();
        SettingsScreens.tap(advanced, "export_current_config");
        String before = SettingsScreens.toast(home);
        for (int i = 0; i < 200 && SettingsScreens.toast(home) == before; i++) {
            Thread.sleep(10);
            AppRun.idle(10);
        }
        AppRun.idle(3000);
        return SettingsScreens.toast(home);
    }

    @Test
    public void exportWritesTheConfigurationIntoGSWave() throws Exception {
        AdvanceSettingsFragment advanced = SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
        Activity home = advanced.getActivity();
        assertEquals(home.getString(R.string.export_path) + ":/sdcard/GSWave/config", advanced.findPreference("export_current_config").getSummary());
        File config = new File(Environment.getExternalStorageDirectory(), "GSWave/config");
        assertTrue(config.mkdirs());
        assertEquals(home.getString(R.string.export_fail), export(advanced));

        assertTrue(config.delete());
        NvramJNI.nvramSet("76", "stun.lan");
        assertEquals(home.getString(R.string.export_successfully), export(advanced));
        assertTrue(Files.readAllLines(config.toPath()).contains("76=stun.lan"));
    }
}
