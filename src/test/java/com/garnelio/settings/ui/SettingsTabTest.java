/*
 * Drives the settings tab through the shared SettingsScreens helpers. The tests cover opening each
 * entry and coming back, clearing call history behind a confirm dialog, and exiting behind a
 * confirm dialog. Each test starts from settingsTab(). Outcomes are checked in the app's own state
 * (the call history store, SystemManager's exit flag, the activity) as well as on screen.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.callhistory.entity.CallHistoryEntity;
import com.garnelio.phone.manager.SystemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings tab: each entry opens its screen, delete all call history, exit. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class SettingsTabTest {

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        NewSettingsFragment tab = SettingsScreens.settingsTab();
        // keys and screens are parallel arrays: the row at index i must open the fragment class at
        // index i. Adding an entry means adding to both at the same position.
        String[] keys = {"account_settings", "advanced_settings", "custom_settings", "ldap_settings", "gds_settings",
                "provision_settings", "qos_settings", "debug", "about"};
        Class<?>[] screens = {AccountFragment.class, AdvanceSettingsFragment.class, CustomerSettingsFragment.class,
                LDAPFragment.class, GDSFragment.class, ProvisionFragment.class, NewQosSettingFragment.class,
                DebugFragment.class, AbountVersionFragment.class};
        for (int i = 0; i < keys.length; i++) {
            SettingsScreens.open(tab, keys[i], screens[i].asSubclass(Fragment.class));
            SettingsScreens.back(tab.getActivity());
            // Back must bring the tab itself into view each time, or the next iteration would tap
            // rows of a hidden tab.
            assertTrue(tab.isVisible());
        }
    }

    @Test
    public void deleteAllHistoryEmptiesTheLogAfterConfirming() throws Exception {
        NewSettingsFragment tab = SettingsScreens.settingsTab();
        CallHistoryEntity missed = new CallHistoryEntity();
        missed.setNumber("1002");
        // The count of 1 asserted below shows that this call type counts as an unread missed call,
        // so the entry is visible to the check after each dialog choice.
        missed.setCalll_type(3);
        missed.setDate(System.currentTimeMillis());
        CallHistoryDao.addNewHistory(tab.getActivity(), missed);
        assertEquals(1, CallHistoryDao.getUnreadMisscallCount(tab.getActivity()));

        SettingsScreens.tap(tab, "delete_all_history");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so the entry must still be counted afterwards.
        AppRun.click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(1, CallHistoryDao.getUnreadMisscallCount(tab.getActivity()));

        SettingsScreens.tap(tab, "delete_all_history");
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Polls at most 50 times, sleeping and idling 100 ms each (about 5 s in all), until a
        // toast shows. The count and toast text are checked only after that.
        for (int i = 0; i < 50 && SettingsScreens.toast(tab.getActivity()) == null; i++) {
            Thread.sleep(100);
            AppRun.idle(100);
        }
        assertEquals(0, CallHistoryDao.getUnreadMisscallCount(tab.getActivity()));
        assertEquals(tab.getString(R.string.delete_successfully), SettingsScreens.toast(tab.getActivity()));
    }

    @Test
    public void exitAsksFirstThenLeavesTheApp() throws Exception {
        NewSettingsFragment tab = SettingsScreens.settingsTab();
        SettingsScreens.tap(tab, "exit");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Cancelling the dialog must leave the exit flag unset.
        assertTrue(!SystemManager.instance().isExitSystem());
        SettingsScreens.tap(tab, "exit");
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(SystemManager.instance().isExitSystem());
        // Confirming both sets SystemManager's exit flag and finishes the home activity.
        assertTrue(tab.getActivity().isFinishing());
    }
}
