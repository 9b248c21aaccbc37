package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.TwoStatePreference;

import com.garnelio.RealBack;
import com.garnelio.blf.BLFNvram;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * Advanced settings' BLF switch, applied when the screen is left. A class of its own: BLFManager
 * keeps the context of the process's first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class BlfSwitchTest {

    @Test
    public void blfSwitchAppliesTheMembersOnLeaving() throws Exception {
        AdvanceSettingsFragment advanced = SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
        Activity home = advanced.getActivity();
        String slot1 = String.valueOf(BLFNvram.class.getField("P_VALUE_MULTI_KEY_1_ID").get(null));
        String slot2 = String.valueOf(BLFNvram.class.getField("P_VALUE_MULTI_KEY_2_ID").get(null));
        SharePreferenceUtil.setString(home, "blf_numbers", "1002@#&$%0@#$%1003@#&$%1");
        assertFalse(((TwoStatePreference) advanced.findPreference("blf_switch")).isChecked());
        SettingsScreens.tap(advanced, "blf_switch");
        assertEquals("", Engine.told());
        SettingsScreens.back(home);
        waitFor(() -> "1003".equals(NvramJNI.nvramGet(slot2)));
        assertEquals("1002", NvramJNI.nvramGet(slot1));
        assertTrue(Engine.told().startsWith("blfupdated\nblfupdated\n"));

        advanced = SettingsScreens.open(SettingsScreens.shown(home, NewSettingsFragment.class), "advanced_settings", AdvanceSettingsFragment.class);
        SettingsScreens.tap(advanced, "blf_switch");
        SettingsScreens.back(home);
        waitFor(() -> "".equals(NvramJNI.nvramGet(slot1)) && "".equals(NvramJNI.nvramGet(slot2)));
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
