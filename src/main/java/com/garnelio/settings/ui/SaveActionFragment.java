/*
 * Base for preference screens that save through an OK button in the title bar. onViewCreated
 * installs that button, whose click hides the keyboard and calls doSaveAction. Calling
 * setRightOptionVisible(false) instead wires the first preference, when it is a
 * RadioGroupPreference, to call radioChange on each radio change. Both hooks do nothing unless a
 * subclass overrides them.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.settings.preference.RadioGroupPreference;

public abstract class SaveActionFragment extends MyPreferenceFragment {
    private boolean mDisablePreferenceClickSave;
    private View.OnClickListener mRightOption = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideInputMethod();
            doSaveAction();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightOption(R.drawable.tab_ok, mRightOption);
    }

    @Override
    public void setRightOptionVisible(boolean visible) {
        super.setRightOptionVisible(visible);

        if (!visible && !mDisablePreferenceClickSave) {
            // The first preference on the screen must be a PreferenceGroup, otherwise this cast
            // throws.
            PreferenceGroup p = (PreferenceGroup) getPreferenceScreen().getPreference(0);
            if (p instanceof RadioGroupPreference) {
                ((RadioGroupPreference) p).setOnRadioChangeListener(new RadioGroupPreference.OnRadioChangeListener() {
                    @Override
                    public void onRadioChange() {
                        radioChange();
                    }
                });
            }
        }
    }

    /**
     * Only affects calls to setRightOptionVisible(false) made after it.
     */
    protected void setDisablePreferenceClickSave(boolean disable) {
        mDisablePreferenceClickSave = disable;
    }

    protected void doSaveAction() {
    }
    
    public void radioChange(){
    	
    }
}
