package com.garnelio.settings.ui;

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
import com.garnelio.HomeActivity;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Custom settings: the three themes, the language, and the colour pickers repainting the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearanceTest {

    private static CustomerSettingsFragment custom(NewSettingsFragment settings) {
        return SettingsScreens.open(settings, "custom_settings", CustomerSettingsFragment.class);
    }

    /** Picks a colour in the row's picker as a user does: types its hex, then takes the new colour. */
    private static void pick(ColorSettingsFragment colors, String row, int color) {
        SettingsScreens.tap(colors, row);
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = picker.findViewById(R.id.hex_val);
        hex.setText(String.format("%08X", color));
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.click(picker.findViewById(R.id.new_color_panel));
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void eachThemeIsAppliedToTheRelaunchedScreens() throws Exception {
        HomeActivity home = (HomeActivity) SettingsScreens.settingsTab().getActivity();
        int[] themes = {R.style.Theme_Black, R.style.Theme_Blue, R.style.Theme_White};
        int[] picks = {1, 2, 0};
        for (int i = 0; i < picks.length; i++) {
            AppRun.click(home.findViewById(R.id.settings_layout));
            ChangeThemeFragment chooser = SettingsScreens.open(custom(SettingsScreens.shown(home, NewSettingsFragment.class)), "change_theme", ChangeThemeFragment.class);
            GridView grid = chooser.getView().findViewById(R.id.theme_gridview);
            assertEquals(3, grid.getCount());
            View item = grid.getAdapter().getView(picks[i], null, grid);
            grid.performItemClick(item, picks[i], picks[i]);
            assertEquals(picks[i], SharePreferenceUtil.getInt(home, ChangeThemeFragment.SHAREDPREFERENCE_KEY, -1));
            assertTrue(home.isFinishing());
            home = AppRun.next(home, HomeActivity.class).get();
            assertEquals((Integer) themes[i], shadowOf(home).callGetThemeResId());
        }
        AppRun.click(home.findViewById(R.id.settings_layout));
        ChangeThemeFragment chooser = SettingsScreens.open(custom(SettingsScreens.shown(home, NewSettingsFragment.class)), "change_theme", ChangeThemeFragment.class);
        GridView grid = chooser.getView().findViewById(R.id.theme_gridview);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected_image).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.selected_image).getVisibility());
    }

    @Test
    public void chosenLanguageIsAppliedToTheRelaunchedScreens() throws Exception {
        NewSettingsFragment settings = SettingsScreens.settingsTab();
        Activity home = settings.getActivity();
        ChooseLanguageFragment languages = SettingsScreens.open(custom(settings), "choose_language", ChooseLanguageFragment.class);
        ListView list = languages.getView().findViewById(android.R.id.list);
        assertEquals(14, list.getCount());
        assertEquals("Automatic", list.getAdapter().getItem(0));
        SettingUiObserverController.onColorSettingsChanged(SettingUiObserverController.TYPE_DEFAULT_COLOR);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("fr", SharePreferenceUtil.getString(home, ChooseLanguageFragment.SHAREDPREFERENCE_KEY, null));
        assertTrue(home.isFinishing());
        HomeActivity relaunched = AppRun.next(home, HomeActivity.class).get();
        assertEquals(Locale.FRENCH, relaunched.getResources().getConfiguration().locale);
    }

    @Test
    public void colourPickersRepaintBarsIconsAndTabs() throws Exception {
        NewSettingsFragment settings = SettingsScreens.settingsTab();
        Activity home = settings.getActivity();
        ColorSettingsFragment colors = SettingsScreens.open(custom(settings), "color_settings", ColorSettingsFragment.class);
        View bar = colors.getView().findViewById(R.id.settings_option);
        assertEquals(ColorsController.getDefaultTopBarBgColor(home), background(bar.findViewById(R.id.top_bar)));

        pick(colors, "title_bar_color", 0xFF336699);
        assertEquals(0xFF336699, background(bar.findViewById(R.id.top_bar)));

        pick(colors, "navigation_bar_color", 0xFF224400);
        assertEquals(0xFF224400, background(home.findViewById(R.id.table_bar)));

        pick(colors, "default_color", 0xFFAA0033);
        TextView tab = home.findViewById(R.id.contacts_text);
        assertEquals(0xFFAA0033, tab.getTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));

        pick(colors, "icon_color", 0xFF00AA55);
        ImageView back = bar.findViewById(R.id.option_imageview_left);
        Bitmap icon = ((BitmapDrawable) back.getDrawable().getCurrent()).getBitmap();
        assertEquals(0xFF00AA55, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        AppRun.shot(home, "i12_colours");
    }
}
