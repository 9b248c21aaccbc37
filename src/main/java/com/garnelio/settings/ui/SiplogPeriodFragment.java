/*
 * Lets the user choose how long SIP logs are kept, from four radio choices stored as "1", "3", "7"
 * or "30" under one global NVRAM key. When the view is created, a blank or unknown stored value is
 * replaced by "7" in NVRAM with a "cfupdated" event, and the matching radio is checked. The value
 * after this repair is kept in mOldState. In onDestroy the checked radio is read back and written,
 * with the event, only if it differs. The static getPeriodString builds the localized label for a
 * stored value and also supplies the radio titles.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.common.Log;
import com.garnelio.common.Utils;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.preference.RadioPreference;

public class SiplogPeriodFragment extends SaveActionFragment {

    private static final String TAG = "SiplogPeriodFragment";

    /**
     * Stored values; getPeriodString labels them as 1 day, 3 days, 1 week and 1 month.
     */
    private static final String PERIOD_MODE0 = "1";
    private static final String PERIOD_MODE1 = "3";
    private static final String PERIOD_MODE2 = "7";
    private static final String PERIOD_MODE3 = "30";

    private static final String SIP_LOG_SAVE_PERIOD_NVRAM = "sip_log_retention_period";
    private static final String SIP_LOG_SAVE_PERIOD_CHANGE_SIGNAME = "cfupdated";
    private RadioPreference mMode0Preference;
    private RadioPreference mMode1Preference;
    private RadioPreference mMode2Preference;
    private RadioPreference mMode3Preference;

    private String mCheckedNvramValue;
    private String mOldState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_siplog_period);
        this.mMode0Preference = (RadioPreference) findPreference("mode0");
        this.mMode1Preference = (RadioPreference) findPreference("mode1");
        this.mMode2Preference = (RadioPreference) findPreference("mode2");
        this.mMode3Preference = (RadioPreference) findPreference("mode3");
        this.mMode0Preference.setTitle(getPeriodString(getActivity(), PERIOD_MODE0));
        this.mMode1Preference.setTitle(getPeriodString(getActivity(), PERIOD_MODE1));
        this.mMode2Preference.setTitle(getPeriodString(getActivity(), PERIOD_MODE2));
        this.mMode3Preference.setTitle(getPeriodString(getActivity(), PERIOD_MODE3));
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mCheckedNvramValue = NvramJNI.nvramGet(SIP_LOG_SAVE_PERIOD_NVRAM);
        // A missing, blank or unrecognized stored value is written back as "7" right away, so
        // NVRAM always holds one of the four values once this screen has been opened.
        if (this.mCheckedNvramValue == null ||
                TextUtils.isEmpty(this.mCheckedNvramValue.trim())) {
            this.mCheckedNvramValue = PERIOD_MODE2;
            NvramJNI.nvramSet(SIP_LOG_SAVE_PERIOD_NVRAM, PERIOD_MODE2);
            PhoneJNI.instance().handleGuiEvent(SIP_LOG_SAVE_PERIOD_CHANGE_SIGNAME);
        } else if (!(TextUtils.equals(mCheckedNvramValue, PERIOD_MODE0) ||
                TextUtils.equals(mCheckedNvramValue, PERIOD_MODE1) ||
                TextUtils.equals(mCheckedNvramValue, PERIOD_MODE2) ||
                TextUtils.equals(mCheckedNvramValue, PERIOD_MODE3))) {
            this.mCheckedNvramValue = PERIOD_MODE2;
            NvramJNI.nvramSet(SIP_LOG_SAVE_PERIOD_NVRAM, PERIOD_MODE2);
            PhoneJNI.instance().handleGuiEvent(SIP_LOG_SAVE_PERIOD_CHANGE_SIGNAME);
        }
        // Taken after the repair, so a default written here does not count as a user change in
        // onDestroy.
        this.mOldState = this.mCheckedNvramValue;
        if (PERIOD_MODE0.equals(this.mCheckedNvramValue)) {
            this.mMode0Preference.setChecked(true);
        } else if (PERIOD_MODE1.equals(this.mCheckedNvramValue)) {
            this.mMode1Preference.setChecked(true);
        } else if (PERIOD_MODE2.equals(this.mCheckedNvramValue)) {
            this.mMode2Preference.setChecked(true);
        } else if (PERIOD_MODE3.equals(this.mCheckedNvramValue)) {
            this.mMode3Preference.setChecked(true);
        }
        // The right option is hidden because the choice is saved in onDestroy instead of through a
        // save action.
        setRightOptionVisible(false);
    }

    public void onDestroy() {
        super.onDestroy();
        // Falls back to "7" if no radio is checked.
        this.mCheckedNvramValue = PERIOD_MODE2;
        if (this.mMode0Preference.isChecked()) {
            this.mCheckedNvramValue = PERIOD_MODE0;
        } else if (this.mMode1Preference.isChecked()) {
            this.mCheckedNvramValue = PERIOD_MODE1;
        } else if (this.mMode2Preference.isChecked()) {
            this.mCheckedNvramValue = PERIOD_MODE2;
        } else if (this.mMode3Preference.isChecked()) {
            this.mCheckedNvramValue = PERIOD_MODE3;
        }
        Log.i(TAG, "save Retention Period mode:" + this.mCheckedNvramValue);
        // For example, the screen opens with "7" and the user picks the 3-day radio. "3" differs
        // from mOldState, so NVRAM is written and "cfupdated" sent. Reselecting 1 week writes
        // nothing.
        if (!this.mCheckedNvramValue.equals(this.mOldState)) {
            NvramJNI.nvramSet(SIP_LOG_SAVE_PERIOD_NVRAM, this.mCheckedNvramValue);
            PhoneJNI.instance().handleGuiEvent(SIP_LOG_SAVE_PERIOD_CHANGE_SIGNAME);
        }
    }

    protected String getTitleText() {
        return getString(R.string.sip_log_save_period);
    }

    public static String getPeriodString(Context context) {
        // Labels the value currently in NVRAM, for callers that show the period outside this
        // screen.
        return getPeriodString(context, NvramJNI.nvramGet(SIP_LOG_SAVE_PERIOD_NVRAM));
    }

    public static String getPeriodString(Context context, String nvramValue) {
        // A null context gives "". A blank or null value is read as "7" (1 week). Any other
        // unknown value matches no branch and gives "".
        String periodString = "";
        if (context != null) {
            if (nvramValue == null ||
                    TextUtils.isEmpty(nvramValue.trim())) {
                nvramValue = PERIOD_MODE2;
            }
            if (PERIOD_MODE0.equals(nvramValue)) {
                periodString = "1" + Utils.getSpace(context) + context.getString(R.string.day);
            } else if (PERIOD_MODE1.equals(nvramValue)) {
                periodString = "3" + Utils.getSpace(context) + context.getString(R.string.days);
            } else if (PERIOD_MODE2.equals(nvramValue)) {
                periodString = "1" + Utils.getSpace(context) + context.getString(R.string.week);
            } else if (PERIOD_MODE3.equals(nvramValue)) {
                periodString = "1" + Utils.getSpace(context) + context.getString(R.string.month);
            }
        }
        return periodString;
    }
}
