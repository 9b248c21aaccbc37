package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.EditTextPreference;

import com.garnelio.RealBack;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Layer-3 QoS of SIP and audio: 0..63 into nvram, the engine told once on leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class QosTest {

    @Test
    public void qosValuesAreKeptWithinSixBits() throws Exception {
        NewSettingsFragment settings = SettingsScreens.settingsTab();
        Activity home = settings.getActivity();
        NvramJNI.nvramSet("1558", "26");
        NvramJNI.nvramSet("1559", "46");
        NewQosSettingFragment qos = SettingsScreens.open(settings, "qos_settings", NewQosSettingFragment.class);
        assertEquals("26", qos.findPreference("layer_3_qos_for_sip").getSummary());

        SettingsScreens.type(qos, "layer_3_qos_for_sip", "40");
        assertEquals("40", NvramJNI.nvramGet("1558"));
        assertEquals("40", qos.findPreference("layer_3_qos_for_sip").getSummary());
        SettingsScreens.type(qos, "layer_3_qos_for_audio", "99");
        assertEquals("63", NvramJNI.nvramGet("1559"));
        assertEquals("63", ((EditTextPreference) qos.findPreference("layer_3_qos_for_audio")).getText());
        assertEquals("63", qos.findPreference("layer_3_qos_for_audio").getSummary());
        SettingsScreens.type(qos, "layer_3_qos_for_audio", "");
        assertEquals("63", NvramJNI.nvramGet("1559"));
        assertEquals("", Engine.told());

        SettingsScreens.back(home);
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());
        qos = SettingsScreens.open(SettingsScreens.shown(home, NewSettingsFragment.class), "qos_settings", NewQosSettingFragment.class);
        assertEquals("40", qos.findPreference("layer_3_qos_for_sip").getSummary());
        SettingsScreens.back(home);
        assertEquals("", Engine.told());
    }
}
