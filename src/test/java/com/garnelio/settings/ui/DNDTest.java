/*
 * Walks DND from Advanced settings through both modes in one test, checking the engine's ringtone
 * state, the foreground service's notification and the daily alarms. The ForegroundService is
 * built by Robolectric so its shadow can report the last foreground notification id and icon.
 * pick() sets a time row through its picker dialog and returns that moment with seconds and
 * milliseconds cut, the value each alarm's trigger time is compared with. hhmm() gives the stored
 * form of a time.
 */
package com.garnelio.settings.ui;

import static com.garnelio.settings.ui.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.garnelio.phone.manager.DNDManager;
import com.garnelio.phone.manager.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.util.Calendar;

/** DND from Advanced: all day or a daily window, its alarms and broadcasts, ringing and the notification. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
public class DNDTest {

    private static Calendar pick(DNDSettingsFragment dnd, String row, long at) {
        Calendar time = Calendar.getInstance();
        // time keeps the date of at, so only the seconds and milliseconds differ from at once they
        // are cleared below.
        time.setTimeInMillis(at);
        tap(dnd, row);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        AppRun.click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private static String hhmm(long at) {
        // "%tR" formats 24-hour "HH:MM", the form the DND start and end preferences are compared
        // in.
        return String.format("%tR", at);
    }

    @Test
    public void dndSilencesRingingAllDayOrInItsWindow() throws Exception {
        AdvanceSettingsFragment advanced = advanced();
        Activity home = advanced.getActivity();
        ShadowService service = shadowOf(Robolectric.buildService(ForegroundService.class).create().get());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        // Before DND is on, its settings row is disabled and get_ringtone returns 0.
        assertFalse(advanced.findPreference("dnd_setting").isEnabled());
        assertEquals(0, AppRun.engine("get_ringtone"));

        tap(advanced, "dnd");
        assertEquals("cfupdated\n", Engine.told());
        assertTrue(advanced.findPreference("dnd_setting").isEnabled());
        // Switching DND on starts in all-day mode, so ringing is silenced at once and get_ringtone
        // turns to 1.
        assertEquals(1, AppRun.engine("get_ringtone"));
        assertEquals(100150, service.getLastForegroundNotificationId());
        assertEquals(R.drawable.panel_dnd, service.getLastForegroundNotification().getSmallIcon().getResId());

        DNDSettingsFragment dnd = open(advanced, "dnd_setting", DNDSettingsFragment.class);
        assertTrue(checked(dnd, "all_day"));
        // All day hides the time rows; they exist only once intermittent is chosen.
        assertNull(dnd.findPreference("start_time"));
        tap(dnd, "intermittent");
        long now = System.currentTimeMillis();
        // The window runs one to two hours ahead, so now lies before it.
        Calendar start = pick(dnd, "start_time", now + 3600000);
        Calendar end = pick(dnd, "end_time", now + 7200000);
        ok(dnd);
        shown(home, AdvanceSettingsFragment.class);
        assertEquals(2, SharePreferenceUtil.getDNDMode(home));
        assertEquals(hhmm(now + 3600000), SharePreferenceUtil.getDNDStartTime(home));
        assertEquals(hhmm(now + 7200000), SharePreferenceUtil.getDNDEndTime(home));
        // Two repeating daily alarms, one for the start action and one for the end; the loop
        // matches each to its picked time and keeps the start alarm for firing later.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm startAlarm = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            boolean starts = DNDManager.ACTION_DND_STATE_START_CHANGE.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
            assertEquals((starts ? start : end).getTimeInMillis(), alarm.triggerAtTime);
            startAlarm = starts ? alarm : startAlarm;
        }
        // Now is outside the window, so ringing is back on and the service shows the other
        // notification id.
        assertEquals(0, AppRun.engine("get_ringtone"));
        assertEquals(10010, service.getLastForegroundNotificationId());

        // The app reads the wall clock, which a test can't move: the window moves over "now" instead.
        SharePreferenceUtil.setDNDStartTime(home, hhmm(now - 3600000));
        SharePreferenceUtil.setDNDEndTime(home, hhmm(now + 3600000));
        // Firing the start alarm makes the app check the window again, which now holds the current
        // time.
        alarms.fireAlarm(startAlarm);
        AppRun.idle(100);
        assertEquals(1, AppRun.engine("get_ringtone"));
        assertEquals(100150, service.getLastForegroundNotificationId());

        // Switching DND off writes "0" to the dnd key, restores ringing and cancels both alarms.
        tap(advanced, "dnd");
        assertEquals("0", NvramJNI.nvramGet("dnd"));
        assertEquals(0, AppRun.engine("get_ringtone"));
        assertEquals(10010, service.getLastForegroundNotificationId());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
