/*
 * Hosts the colour-picker preferences from settings_color_fragment, gives each one a default
 * colour from ColorsController, and reports every change to SettingUiObserverController with a
 * numeric slot. The incoming and outgoing message pickers are set up with defaults and listeners,
 * then removed from the screen. Their fields stay set, so onStop can still hide their dialogs.
 * Repeated taps within a short interval are filtered out before the framework handles a preference
 * click.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.cynonex.wave.R;
import com.garnelio.common.Utils;
import com.garnelio.settings.ui.colorpicker.ColorPickerPreference;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

public class ColorSettingsFragment extends MyPreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String KEY_DEFAULT_COLOR = "default_color";
    public static final String KEY_ICON_COLOR = "icon_color";
    private static final String KEY_IN_MESSAGE_COLOR = "in_message_color";
    private static final String KEY_OUT_MESSAGE_COLOR = "out_message_color";
    public static final String KEY_TITLE_BAR_COLOR = "title_bar_color";
    public static final String KEY_NAVIGATION_BAR_COLOR = "navigation_bar_color";

    private ColorPickerPreference mDefaultColor;
    private ColorPickerPreference mIconColor;
    private ColorPickerPreference mInMessageColor;
    private ColorPickerPreference mOutMessageColor;
    private ColorPickerPreference mTitleBarColor;
    private ColorPickerPreference mNavigationBarColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call. The casts assume these
        // keys are declared as ColorPickerPreference in that XML.
        addPreferencesFromResource(R.xml.settings_color_fragment);

        mDefaultColor = (ColorPickerPreference) findPreference(KEY_DEFAULT_COLOR);
        mDefaultColor.setDefaultValue(ColorsController.getDefaultDefaultColor(getActivity()));
        mDefaultColor.setOnPreferenceChangeListener(this);
        
        mIconColor = (ColorPickerPreference) findPreference(KEY_ICON_COLOR);
        mIconColor.setDefaultValue(ColorsController.getDefaultIconColor(getActivity()));
        mIconColor.setOnPreferenceChangeListener(this);
        
        mInMessageColor = (ColorPickerPreference) findPreference(KEY_IN_MESSAGE_COLOR);
        mInMessageColor.setDefaultValue(ColorsController.getDefaultMessageRecieveBgColor(getActivity()));
        mInMessageColor.setOnPreferenceChangeListener(this);
        mOutMessageColor = (ColorPickerPreference) findPreference(KEY_OUT_MESSAGE_COLOR);
        mOutMessageColor.setDefaultValue(ColorsController.getDefaultMessageSendBgColor(getActivity()));
        mOutMessageColor.setOnPreferenceChangeListener(this);
        // They are removed only after they are configured, so these fields are non-null and the
        // hideDialog calls in onStop do not fail on them.
        getPreferenceScreen().removePreference(mInMessageColor);
        getPreferenceScreen().removePreference(mOutMessageColor);
        
        mTitleBarColor = (ColorPickerPreference) findPreference(KEY_TITLE_BAR_COLOR);
        mTitleBarColor.setDefaultValue(ColorsController.getDefaultTopBarBgColor(getActivity()));
        mTitleBarColor.setOnPreferenceChangeListener(this);
        
        mNavigationBarColor = (ColorPickerPreference) findPreference(KEY_NAVIGATION_BAR_COLOR);
        mNavigationBarColor.setDefaultValue(ColorsController.getDefaultBottomBarBgColor(getActivity()));
        mNavigationBarColor.setOnPreferenceChangeListener(this);
    }

    @Override
    protected String getTitleText() {
        return (String) getActivity().getText(R.string.color_settings);
    }

    /**
     * Each field maps to one slot number, 0 to 5 in declaration order; for example, a title bar
     * change sends 4. A given preference matches at most one branch.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {          
        if (preference == mDefaultColor) {
            SettingUiObserverController.onColorSettingsChanged(0);       
        }
        if (preference == mIconColor) {
            SettingUiObserverController.onColorSettingsChanged(1);         
        } 
        if (preference == mInMessageColor) {
            SettingUiObserverController.onColorSettingsChanged(2);  
        }
        if (preference == mOutMessageColor) {
            SettingUiObserverController.onColorSettingsChanged(3);
        }        
        if (preference == mTitleBarColor) {
            SettingUiObserverController.onColorSettingsChanged(4);
        }
        if (preference == mNavigationBarColor) {
            SettingUiObserverController.onColorSettingsChanged(5);
        }
        // Returning false tells the preference framework not to apply newValue to the preference
        // itself; the controller is only notified.
        return false;
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // A second tap that Utils judges too fast returns false without dispatching, which stops a
        // picker from being opened twice.
        if (Utils.isFastDoubleClick()) {
            return false;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Every picker's dialog is hidden when the fragment stops, including the two removed from the
     * screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        mDefaultColor.hideDialog();
        mIconColor.hideDialog();
        mInMessageColor.hideDialog();
        mOutMessageColor.hideDialog();
        mTitleBarColor.hideDialog();
        mNavigationBarColor.hideDialog();
    }
}
