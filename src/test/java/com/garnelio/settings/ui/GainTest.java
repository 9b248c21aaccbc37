package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.settings.preference.RadioPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Denoise, input gain and output gain, from Advanced. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class GainTest {

    @Test
    public void gainsReachTheEngineAndStayForTheNextStart() throws Exception {
        AdvanceSettingsFragment advanced = SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
        Activity home = advanced.getActivity();

        InputGainFragment input = SettingsScreens.open(advanced, "input_gain", InputGainFragment.class);
        assertEquals("Input gain", SettingsScreens.title(input));
        assertTrue(((RadioPreference) input.findPreference("output_gain_level_2")).isChecked());
        SettingsScreens.tap(input, "output_gain_level_1");
        assertEquals("setOutputGain 0 6\n", Engine.told());
        assertEquals(6, SharePreferenceUtil.getSettingInt(home, SharePreferenceUtil.PREFERENCE_KEY_INPUT_GAIN, 0));
        SettingsScreens.back(home);
        advanced = SettingsScreens.shown(home, AdvanceSettingsFragment.class);
        assertEquals("+6 dB", advanced.findPreference("input_gain").getSummary());

        OutputGainFragment output = SettingsScreens.open(advanced, "output_gain", OutputGainFragment.class);
        assertEquals("Output gain", SettingsScreens.title(output));
        SettingsScreens.tap(output, "output_gain_level_3");
        assertEquals("setOutputGain 1 -6\n", Engine.told());
        assertEquals(-6, SharePreferenceUtil.getSettingInt(home, SharePreferenceUtil.PREFERENCE_KEY_OUTPUT_GAIN, 0));
        SettingsScreens.back(home);
        advanced = SettingsScreens.shown(home, AdvanceSettingsFragment.class);
        assertEquals("-6 dB", advanced.findPreference("output_gain").getSummary());
        assertEquals("+6 dB", advanced.findPreference("input_gain").getSummary());

        NvramJNI.nvramSet("2358", null);
        DenoiseFragment denoise = SettingsScreens.open(advanced, "denoise", DenoiseFragment.class);
        assertEquals("1", NvramJNI.nvramGet("2358"));
        assertTrue(((RadioPreference) denoise.findPreference("denoise_level_1")).isChecked());
        Engine.told();
        SettingsScreens.tap(denoise, "denoise_level_0");
        SettingsScreens.tap(denoise, "denoise_level_2");
        assertEquals("", Engine.told());
        SettingsScreens.back(home);
        assertEquals("2", NvramJNI.nvramGet("2358"));
        assertEquals("cfupdated\n", Engine.told());
        assertEquals("High", SettingsScreens.shown(home, AdvanceSettingsFragment.class).findPreference("denoise").getSummary());
    }

    @Test
    public void leavingDenoiseUnchangedTellsTheEngineNothing() throws Exception {
        AdvanceSettingsFragment advanced = SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
        NvramJNI.nvramSet("2358", "0");
        DenoiseFragment denoise = SettingsScreens.open(advanced, "denoise", DenoiseFragment.class);
        assertTrue(((RadioPreference) denoise.findPreference("denoise_level_0")).isChecked());
        SettingsScreens.tap(denoise, "denoise_level_2");
        SettingsScreens.tap(denoise, "denoise_level_0");
        SettingsScreens.back(advanced.getActivity());
        assertEquals("0", NvramJNI.nvramGet("2358"));
        assertEquals("", Engine.told());
    }
}
