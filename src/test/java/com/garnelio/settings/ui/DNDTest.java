package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.TwoStatePreference;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.phone.manager.DNDManager;
import com.garnelio.phone.manager.ForegroundService;
import com.garnelio.settings.preference.RadioPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.util.Calendar;
import java.util.List;

/**
 * DND from Advanced: all day or a daily window, its alarms and their broadcasts, the engine's
 * ringtone question and the register-state notification. One test: DNDManager lives for the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBack.class)
public class DNDTest {

    private static void pick(DNDSettingsFragment dnd, String row, Calendar time) {
        SettingsScreens.tap(dnd, row);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
    }

    private static String hhmm(Calendar time) {
        return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    @Test
    public void dndSilencesRingingAllDayOrInItsWindow() throws Exception {
        AdvanceSettingsFragment advanced = SettingsScreens.open(SettingsScreens.settingsTab(), "advanced_settings", AdvanceSettingsFragment.class);
        Activity home = advanced.getActivity();
        ShadowService service = shadowOf(Robolectric.buildService(ForegroundService.class).create().get());
        assertEquals(10010, service.getLastForegroundNotificationId());
        assertFalse(advanced.findPreference("dnd_setting").isEnabled());
        assertEquals(0, AppRun.engine("get_ringtone"));

        SettingsScreens.tap(advanced, "dnd");
        assertEquals("cfupdated\n", Engine.told());
        assertTrue(advanced.findPreference("dnd_setting").isEnabled());
        assertEquals(1, AppRun.engine("get_ringtone"));
        assertEquals(100150, service.getLastForegroundNotificationId());
        assertEquals(R.drawable.panel_dnd, service.getLastForegroundNotification().getSmallIcon().getResId());

        DNDSettingsFragment dnd = SettingsScreens.open(advanced, "dnd_setting", DNDSettingsFragment.class);
        assertTrue(((RadioPreference) dnd.findPreference("all_day")).isChecked());
        assertEquals(null, dnd.findPreference("start_time"));
        SettingsScreens.tap(dnd, "intermittent");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 2);
        pick(dnd, "start_time", start);
        pick(dnd, "end_time", end);
        SettingsScreens.ok(dnd);
        SettingsScreens.shown(home, AdvanceSettingsFragment.class);
        assertEquals(2, SharePreferenceUtil.getDNDMode(home));
        assertEquals(hhmm(start), SharePreferenceUtil.getDNDStartTime(home));
        assertEquals(hhmm(end), SharePreferenceUtil.getDNDEndTime(home));

        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            Calendar at = DNDManager.ACTION_DND_STATE_START_CHANGE.equals(action) ? start : end;
            assertEquals(action, at.getTimeInMillis(), alarm.triggerAtTime);
        }
        assertEquals(0, AppRun.engine("get_ringtone"));
        assertEquals(10010, service.getLastForegroundNotificationId());

        // The app reads the wall clock, which a test can't move: the window moves over "now" instead.
        start.setTimeInMillis(System.currentTimeMillis() - 3600000);
        end.setTimeInMillis(System.currentTimeMillis() + 3600000);
        SharePreferenceUtil.setDNDStartTime(home, hhmm(start));
        SharePreferenceUtil.setDNDEndTime(home, hhmm(end));
        for (ScheduledAlarm alarm : alarms) {
            if (DNDManager.ACTION_DND_STATE_START_CHANGE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
            }
        }
        AppRun.idle(100);
        assertEquals(1, AppRun.engine("get_ringtone"));
        assertEquals(100150, service.getLastForegroundNotificationId());

        SettingsScreens.tap(advanced, "dnd");
        assertFalse(((TwoStatePreference) advanced.findPreference("dnd")).isChecked());
        assertEquals("0", NvramJNI.nvramGet("dnd"));
        assertEquals(0, AppRun.engine("get_ringtone"));
        assertEquals(10010, service.getLastForegroundNotificationId());
        assertTrue(shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
