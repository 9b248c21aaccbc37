package com.garnelio.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.common.Utils;
import com.garnelio.host.Engine;
import com.garnelio.host.Hosts;
import com.garnelio.settings.preference.AppCheckBoxPreference;
import com.garnelio.settings.preference.RadioPreference;

import java.util.function.BooleanSupplier;

/**
 * What the settings tests share: the settings tab and a user's taps on its rows. Use with
 * @Config(shadows = RealBack.class), so that Back and the screens' own "done" pop the back stack.
 */
final class SettingsScreens {

    private SettingsScreens() {
    }

    /** Starts the app and opens the settings tab. */
    static NewSettingsFragment settingsTab() throws Exception {
        Utils.resetLastTime();
        Hosts.contacts();
        HomeActivity home = AppRun.home().get();
        AppRun.click(home.findViewById(R.id.settings_layout));
        Engine.told();
        return shown(home, NewSettingsFragment.class);
    }

    /** Starts the app and opens Settings → Advanced settings. */
    static AdvanceSettingsFragment advanced() throws Exception {
        return open(settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
    }

    /** Whether the row's switch, box or radio shows as checked. */
    static boolean checked(PreferenceFragment screen, String key) {
        Preference row = screen.findPreference(key);
        if (row instanceof RadioPreference) {
            return ((RadioPreference) row).isChecked();
        }
        return row instanceof AppCheckBoxPreference ? ((AppCheckBoxPreference) row).isChecked() : ((TwoStatePreference) row).isChecked();
    }

    /** Runs the main looper while the app's workers finish, until done holds (or 10 s pass). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppRun.idle(10);
        }
    }

    /** The fragment of that type the home screen shows now. */
    static <T extends Fragment> T shown(Activity home, Class<T> type) {
        for (Fragment fragment : home.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** Taps the row of the preference with that key. */
    static void tap(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                AppRun.idle(1000);
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppRun.idle(100);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Follows the row's link to its sub-screen. */
    static <T extends Fragment> T open(PreferenceFragment screen, String key, Class<T> type) {
        Activity home = screen.getActivity();
        tap(screen, key);
        return shown(home, type);
    }

    /** Types text into the row's edit dialog and presses OK. */
    static void type(PreferenceFragment screen, String key, String text) {
        tap(screen, key);
        EditTextPreference row = (EditTextPreference) screen.findPreference(key);
        row.getEditText().setText(text);
        ((AlertDialog) row.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(400);
    }

    /** The top bar's OK of the screen shown. */
    static void ok(Fragment screen) {
        AppRun.click(screen.getView().findViewById(R.id.settings_option).findViewById(R.id.right_parent));
    }

    /** The title the top bar shows. */
    static String title(Fragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.settings_option).findViewById(R.id.option_textview_title)).getText().toString();
    }

    static void back(Activity home) {
        home.onBackPressed();
        AppRun.idle(100);
    }

    /** The text of the app's toast shown last. */
    static String toast(Activity home) {
        TextView toast = home.findViewById(R.id.mbMessage);
        return toast == null ? null : toast.getText().toString();
    }
}
