/*
 * Records calls from the talking screen and checks the results in three places. These are
 * RecorderManager's recording state, rows read straight from the recordings database through
 * RecordDao, and the recordings list reached from the settings tab, where rows are played, swiped
 * away and deleted. recordedCall is the shared path that dials, records and ends a call. rows
 * re-reads the database on every call, so each check sees the current table. One test drops the
 * table to check that removeWrongFile keeps the file on disk.
 */
package com.garnelio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.Calls;
import com.garnelio.recorder.db.RecordDao;
import com.garnelio.recorder.db.RecorderDBHelper;
import com.garnelio.recorder.db.RecorderEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

/** Recording calls from the talking screen, and the recordings list of the settings tab. */
@RunWith(AppTestRunner.class)
public class RecordTest {

    /**
     * Set inside each test that needs the home screen; the table-drop test never uses it.
     */
    private ActivityController<HomeActivity> home;

    @After
    public void tearDown() {
        Calls.hangUpAll();
    }

    /**
     * Opens a helper just for this read and closes it in finally, so a failing query does not
     * leave the database open.
     */
    private static List<RecorderEntity> rows() {
        RecorderDBHelper helper = new RecorderDBHelper(RuntimeEnvironment.getApplication());
        try {
            return new RecordDao(helper.getReadableDatabase()).queryRecorder();
        } finally {
            helper.close();
        }
    }

    /** Calls the number, records the call from the "more" bar in that many parts and ends the call. */
    private void recordedCall(String number, int parts) throws Exception {
        ActivityController<CallActivity> call = Calls.dial(home.get(), number);
        AppRun.click(call.get().findViewById(R.id.more_layout));
        // Taps the record button 2 * parts - 1 times, always an odd count. For one part that is a
        // single tap, for two parts three taps, so recording is running after the loop as the next
        // assert requires.
        for (int tap = 1; tap < 2 * parts; tap++) {
            AppRun.click(call.get().findViewById(R.id.record_layout));
        }
        assertTrue(RecorderManager.getInstance().isRecording(0));
        // The timer still reads 00:00 because no clock time has been advanced.
        assertEquals("REC 00:00", Calls.text(call.get(), R.id.record_text));
        call.get().findViewById(R.id.endcall_btn).performClick();
        Calls.idle(600);
        // Ending the call stops the recording, checked here with the overload that takes no line.
        assertFalse(RecorderManager.getInstance().isRecording());
        Calls.close(call);
        home.pause().resume();
    }

    @Test
    public void callsAreRecordedListedPlayedAndDeleted() throws Exception {
        // The media framework's part: each recording plays for one minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        home = Calls.home(true);
        recordedCall("1002", 1);
        recordedCall("1003", 1);
        List<RecorderEntity> rows = rows();
        // Rows come back in call order here, so index 1 is the second call, 1003, with the 60000
        // ms duration set above.
        assertEquals("1003", rows.get(1).getmCallNumber());
        assertEquals(60000, rows.get(1).getDuration());
        File file = new File(rows.get(1).getPaths().get(0));
        assertTrue(file.exists());
        // The recording file lies directly in RecorderManager's record directory.
        assertEquals(new File(RecorderManager.getRecordDir()), file.getParentFile());

        AppRun.click(home.get().findViewById(R.id.settings_layout));
        ListView settings = home.get().getFragmentManager().findFragmentByTag("settings").getView().findViewById(android.R.id.list);
        AppRun.idle(600);
        // The settings list is searched for the preference with key "record" rather than relying
        // on a fixed position.
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            if ("record".equals(((Preference) settings.getAdapter().getItem(i)).getKey())) {
                settings.performItemClick(null, i, i);
            }
        }
        Calls.settle();
        View records = home.get().getFragmentManager().findFragmentByTag("other").getView();
        ListView list = records.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // 60000 ms is shown as "01:00".
        assertEquals("01:00", Calls.text(row, R.id.record_duration));

        list.performItemClick(row, 0, 0);
        AppRun.idle(100);
        row.findViewById(R.id.record_pause).performClick();
        // Looper time is advanced by 2 s and real time by 300 ms before the progress bar is read.
        // Its maximum must be the 60000 ms duration, and its progress must have moved above zero.
        AppRun.idle(2000);
        Thread.sleep(300);
        SeekBar progress = row.findViewById(R.id.record_progressbar);
        assertEquals(60000, progress.getMax());
        assertTrue(String.valueOf(progress.getProgress()), progress.getProgress() > 0);

        // The left swipe uncovers the row's second child, whose first child is the delete button
        // pressed next.
        swipeLeft(list, row);
        ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
        Calls.settle();
        assertEquals(1, list.getAdapter().getCount());
        // Deletion removes both the list row and the database row.
        assertEquals(1, rows().size());

        // A long click starts selection, and the right_select_parent view then asks for
        // confirmation before deleting the selected recording.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        records.findViewById(R.id.right_select_parent).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.get().getString(R.string.delete_record_confirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calls.settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, rows().size());
    }

    @Test
    public void recordingsStayWhenTheRecordListCannotBeRead() throws Exception {
        File kept = new File(RecorderManager.getRecordDir(), "1002.ogg");
        // The file must not exist yet, so createNewFile returns true.
        assertTrue(kept.createNewFile());
        RecorderDBHelper helper = new RecorderDBHelper(RuntimeEnvironment.getApplication());
        try {
            // Dropping the table makes the recordings list unreadable.
            helper.getWritableDatabase().execSQL("DROP TABLE " + RecorderEntity.DB_TABLE_CALL);
        } finally {
            helper.close();
        }
        RecorderManager.getInstance().removeWrongFile(RuntimeEnvironment.getApplication());
        // Waits a second of real time before checking that the file was left in place.
        Thread.sleep(1000);
        assertTrue(kept.exists());
    }

    @Test
    public void eachPartOfACallHasAFileOfItsOwnAndANewCallStartsAgain() throws Exception {
        home = Calls.home(true);
        recordedCall("1002", 2);
        recordedCall("1003", 1);
        // rows().get(0) is the first call, 1002, which was recorded in two parts.
        List<String> parts = rows().get(0).getPaths();
        assertEquals(2, parts.size());
        // Part files end in _0.ogg and _1.ogg by part index, and the 1003 call starts again at _0.
        assertTrue(parts.toString(), parts.get(0).endsWith("_0.ogg") && parts.get(1).endsWith("_1.ogg"));
        assertTrue(new File(parts.get(0)).exists() && new File(parts.get(1)).exists());
        assertTrue(rows().get(1).getPaths().get(0).endsWith("_0.ogg"));
    }

    private static void swipeLeft(ListView list, View row) {
        long at = SystemClock.uptimeMillis();
        float y = row.getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        for (int x = row.getWidth() - 40; x > 10; x -= 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, y, 0));
        AppRun.idle(300);
    }
}
