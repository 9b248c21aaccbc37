/*
 * Checks the QoS settings screen against nvram keys 1558 (SIP) and 1559 (audio). Each OK lands in
 * nvram and in the row's summary at once, but the engine is told nothing until the screen is left.
 * A second visit with no edits is expected to tell it nothing.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.EditTextPreference;

import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Layer-3 QoS of SIP and audio: 0..63 into nvram, the engine told once on leaving. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class QosTest {

    @Test
    public void qosValuesAreKeptWithinSixBits() throws Exception {
        NewSettingsFragment settings = settingsTab();
        Activity home = settings.getActivity();
        // The value is seeded before the screen opens, so the summary asserted next can only come
        // from nvram.
        NvramJNI.nvramSet("1558", "26");
        NewQosSettingFragment qos = open(settings, "qos_settings", NewQosSettingFragment.class);
        assertEquals("26", qos.findPreference("layer_3_qos_for_sip").getSummary());
        type(qos, "layer_3_qos_for_sip", "40");
        assertEquals("40", NvramJNI.nvramGet("1558"));
        assertEquals("40", qos.findPreference("layer_3_qos_for_sip").getSummary());
        // 99 lies above the six-bit range and an empty entry follows it. After both, nvram, the
        // edit text and the summary are all expected to read 63.
        type(qos, "layer_3_qos_for_audio", "99");
        type(qos, "layer_3_qos_for_audio", "");
        assertEquals("63", NvramJNI.nvramGet("1559"));
        assertEquals("63", ((EditTextPreference) qos.findPreference("layer_3_qos_for_audio")).getText());
        assertEquals("63", qos.findPreference("layer_3_qos_for_audio").getSummary());
        assertEquals("", Engine.told());

        back(home);
        assertEquals("cfupdated\nrestartPhoneService\n", Engine.told());
        // Opening and leaving again without an edit must leave the engine untold.
        open(shown(home, NewSettingsFragment.class), "qos_settings", NewQosSettingFragment.class);
        back(home);
        assertEquals("", Engine.told());
    }
}
