/*
 * Edits the two layer-3 QoS values for SIP and audio, which are kept in nvram under QosForSipKey
 * and QosForAudioKey. onCreate reads both into the fields and into the saved old values.
 * onPreferenceChange clamps each entry to 0..63 and writes it to nvram at once. onDestroy compares
 * nvram with the old values to decide whether the phone service has to be notified and restarted.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.SimpleEditTextPreference;

public class NewQosSettingFragment extends MyPreferenceFragment implements Preference.OnPreferenceChangeListener {
    private String QosForSipKey = "1558";
    private String QosForAudioKey = "1559";
    private SimpleEditTextPreference mQosForSipEditText;
    private SimpleEditTextPreference mQosForAudioEditText;

    /**
     * These hold the values read in onCreate and are not updated on edit, so isDataChanged catches
     * any change made during the visit.
     */
    private String mQosForSipOldValue = "";
    private String mQosForAudioOldValue = "";

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.qos_settings);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_qos_setting);
        getXmlPreference();
        // 第三层的服务质量Sip
        mQosForSipOldValue = Settings.getNvram(QosForSipKey);
        mQosForSipEditText.setSummary(mQosForSipOldValue);
        mQosForSipEditText.setText(mQosForSipOldValue);
        // 第三层的服务质量音频
        mQosForAudioOldValue = Settings.getNvram(QosForAudioKey);
        mQosForAudioEditText.setSummary(mQosForAudioOldValue);
        mQosForAudioEditText.setText(mQosForAudioOldValue);
    }

    private void setEditText(final EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The number class plus a two-character limit caps typed entries at 99, which
        // onPreferenceChange then clamps to 63.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        editText.setHint("0~63");
    }

    private void getXmlPreference() {
        mQosForSipEditText = (SimpleEditTextPreference) findPreference("layer_3_qos_for_sip");
        mQosForAudioEditText = (SimpleEditTextPreference) findPreference("layer_3_qos_for_audio");
        setEditText(mQosForAudioEditText.getEditText());
        setEditText(mQosForSipEditText.getEditText());
        mQosForSipEditText.setOnPreferenceChangeListener(this);
        mQosForAudioEditText.setOnPreferenceChangeListener(this);
    }

    private boolean isDataChanged() {
        String qosForSipNewValue = Settings.getNvram(QosForSipKey);
        String qosForAudioNewValue = Settings.getNvram(QosForAudioKey);
        // TextUtils.equals treats two nulls as equal, so a key that is missing both before and
        // after counts as unchanged.
        return !TextUtils.equals(qosForSipNewValue, mQosForSipOldValue)
                || !TextUtils.equals(qosForAudioNewValue, mQosForAudioOldValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When either value differs from the one read in onCreate, the phone layer receives
        // "cfupdated" and the phone service is restarted; when nothing changed, neither call is
        // made.
        if (isDataChanged()) {
            PhoneJNI.instance().handleGuiEvent("cfupdated");
            PhoneJNI.instance().restartPhoneService();
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object value) {
        boolean result = true;
        String newValue = String.valueOf(value);
        if (preference == mQosForSipEditText) {
            try {
                // Out-of-range values are clamped, and the clamped value is still stored: 80
                // becomes "63" in text, summary and nvram while returning false. A non-number
                // stores nothing and returns false.
                int qosForSip = Integer.parseInt(newValue);
                if (qosForSip < 0) {
                    qosForSip = 0;
                    mQosForSipEditText.setText("0");
                    result = false;
                } else if (qosForSip > 63) {
                    qosForSip = 63;
                    mQosForSipEditText.setText("63");
                    result = false;
                }
                mQosForSipEditText.setSummary(String.valueOf(qosForSip));
                Settings.setNvram(QosForSipKey, String.valueOf(qosForSip));
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        } else if (preference == mQosForAudioEditText) {
            try {
                // The audio entry follows the same clamp-and-store steps under QosForAudioKey.
                int qosForAudio = Integer.parseInt(newValue);
                if (qosForAudio < 0) {
                    qosForAudio = 0;
                    mQosForAudioEditText.setText("0");
                    result = false;
                } else if (qosForAudio > 63) {
                    qosForAudio = 63;
                    mQosForAudioEditText.setText("63");
                    result = false;
                }
                mQosForAudioEditText.setSummary(String.valueOf(qosForAudio));
                Settings.setNvram(QosForAudioKey, String.valueOf(qosForAudio));
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

}
