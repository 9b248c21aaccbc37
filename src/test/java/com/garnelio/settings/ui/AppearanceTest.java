/*
 * Walks the custom settings screens reached from the settings list. The theme grid and the
 * language list each store a choice and finish the home activity, and the result is checked on the
 * relaunched activity; the colour pickers instead repaint live views in place. custom() starts
 * from the currently shown settings list, so the theme loop ends each round by clicking the new
 * activity's settings tab. Native graphics mode lets the icon test read a real pixel.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Custom settings: the three themes, the language, and the colour pickers repainting the app. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearanceTest {

    /**
     * Opens custom settings from the settings list currently shown, then the row with that key,
     * and expects a fragment of that type.
     */
    private static <T extends android.app.Fragment> T custom(Activity home, String key, Class<T> type) {
        return open(open(shown(home, NewSettingsFragment.class), "custom_settings", CustomerSettingsFragment.class), key, type);
    }

    /** Picks a colour as a user does: types its hex into the picker, then takes the new colour. */
    private static void pick(ColorSettingsFragment colors, String row, int color) {
        tap(colors, row);
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = picker.findViewById(R.id.hex_val);
        // Eight uppercase hex digits including alpha; for example 0xFF336699 becomes "FF336699".
        hex.setText(String.format("%08X", color));
        // Done on the hex field applies the typed value to the picker; clicking the new-colour
        // panel then takes it.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.click(picker.findViewById(R.id.new_color_panel));
    }

    private static int background(View view) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void eachThemeIsAppliedToTheRelaunchedScreens() throws Exception {
        Activity home = settingsTab().getActivity();
        int[] themes = {R.style.Theme_Black, R.style.Theme_Blue, R.style.Theme_White};
        for (int i = 0; i < themes.length; i++) {
            // pick runs 1, 2, 0 while themes[i] runs Black, Blue, White, so grid item 1 is
            // expected to give Theme_Black, item 2 Theme_Blue, and item 0 Theme_White.
            int pick = (i + 1) % 3;
            GridView grid = custom(home, "change_theme", ChangeThemeFragment.class).getView().findViewById(R.id.theme_gridview);
            assertEquals(3, grid.getCount());
            grid.performItemClick(grid.getAdapter().getView(pick, null, grid), pick, pick);
            // The saved value is the grid position that was picked.
            assertEquals(pick, SharePreferenceUtil.getInt(home, ChangeThemeFragment.SHAREDPREFERENCE_KEY, -1));
            assertTrue(home.isFinishing());
            home = AppRun.next(home, HomeActivity.class).get();
            assertEquals((Integer) themes[i], shadowOf(home).callGetThemeResId());
            // Clicks the settings tab of the new activity so that the next round's custom() finds
            // the settings list.
            AppRun.click(home.findViewById(R.id.settings_layout));
        }
    }

    @Test
    public void chosenLanguageIsAppliedToTheRelaunchedScreens() throws Exception {
        Activity home = settingsTab().getActivity();
        ListView list = custom(home, "choose_language", ChooseLanguageFragment.class).getView().findViewById(android.R.id.list);
        // Fourteen entries with "Automatic" first; position 2 stores "fr".
        assertEquals(14, list.getCount());
        assertEquals("Automatic", list.getAdapter().getItem(0));
        AppRun.shot(home, "language-list");
        // The colour bus reaches every live screen, this list too (MyPreferenceFragment:75).
        SettingUiObserverController.onColorSettingsChanged(SettingUiObserverController.TYPE_DEFAULT_COLOR);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("fr", SharePreferenceUtil.getString(home, ChooseLanguageFragment.SHAREDPREFERENCE_KEY, null));
        assertTrue(home.isFinishing());
        home = AppRun.next(home, HomeActivity.class).get();
        // The relaunched activity uses French resources, which the settings tab label confirms.
        assertEquals(Locale.FRENCH, home.getResources().getConfiguration().locale);
        assertEquals("Param\u00e8tres", ((TextView) home.findViewById(R.id.settings_text)).getText().toString());
        AppRun.shot(home, "language-fr");
    }

    @Test
    public void colourPickersRepaintBarsIconsAndTabs() throws Exception {
        Activity home = settingsTab().getActivity();
        ColorSettingsFragment colors = custom(home, "color_settings", ColorSettingsFragment.class);
        View bar = colors.getView().findViewById(R.id.settings_option);
        // The preview bar starts out with the default top bar colour from ColorsController.
        assertEquals(ColorsController.getDefaultTopBarBgColor(home), background(bar.findViewById(R.id.top_bar)));
        pick(colors, "title_bar_color", 0xFF336699);
        assertEquals(0xFF336699, background(bar.findViewById(R.id.top_bar)));
        pick(colors, "navigation_bar_color", 0xFF224400);
        // The navigation colour repaints the home activity's tab bar, which lies outside the
        // settings fragment.
        assertEquals(0xFF224400, background(home.findViewById(R.id.table_bar)));
        pick(colors, "default_color", 0xFFAA0033);
        TextView tab = home.findViewById(R.id.contacts_text);
        // The default colour becomes the tab's text colour in the selected state, read through its
        // colour state list.
        assertEquals(0xFFAA0033, tab.getTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        pick(colors, "icon_color", 0xFF00AA55);
        Bitmap icon = ((BitmapDrawable) ((ImageView) bar.findViewById(R.id.option_imageview_left)).getDrawable().getCurrent()).getBitmap();
        // The icon colour tints the left option icon; its centre pixel has to match exactly, so
        // the icon must be opaque at that point.
        assertEquals(0xFF00AA55, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }
}
