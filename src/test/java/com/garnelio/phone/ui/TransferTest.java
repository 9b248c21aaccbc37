/*
 * Covers transfer of the talking line through the separate transfer screen. openTransfer and back
 * act out the system round trip: the call screen's result request is caught and the transfer
 * screen is built from its intent. The transfer screen's result code and intent are then handed
 * back to the call screen, which answers with an alert dialog whose message back returns. The
 * tests then send engine events with Calls.engine and check the dialog, toasts and command
 * strings. The request field carries the caught request from openTransfer to back, so each back
 * must follow an openTransfer.
 */
package com.garnelio.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.phone.base.LineStatusBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Transferring the talking line: the transfer screen's choices, the engine's transfer signals, the follow-up dialogs. */
@RunWith(AppTestRunner.class)
public class TransferTest {

    private ActivityController<HomeActivity> home;
    /**
     * Replaced by endAndDial and by the tests whenever a new call is dialed.
     */
    private ActivityController<CallActivity> call;
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        home = Calls.home(true);
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
    }

    /** Presses transfer on the talking screen; the transfer screen opens over it. */
    private TransferActivity openTransfer() {
        // The transfer control sits behind the more bar.
        AppRun.click(call.get().findViewById(R.id.more_layout));
        AppRun.click(call.get().findViewById(R.id.transfer_layout));
        request = shadowOf(call.get()).getNextStartedActivityForResult();
        // Paused by hand, as it would be when the transfer screen covers it.
        call.pause();
        return Robolectric.buildActivity(TransferActivity.class, request.intent).setup().get();
    }

    /** The transfer screen closes and the system hands its result to the call screen. */
    private String back(TransferActivity transfer) {
        // The transfer screen must have finished itself before its result is delivered.
        assertTrue(transfer.isFinishing());
        shadowOf(call.get()).receiveResult(request.intent, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        call.resume();
        AppRun.idle(100);
        // Returns the message of the newest alert dialog, which is the one the call screen raised
        // for the result.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Ends the current call, closes its screen, brings the home screen back and dials number on a
     * new call screen.
     */
    private void endAndDial(String number) throws Exception {
        call.get().findViewById(R.id.endcall_btn).performClick();
        Calls.idle(600);
        Calls.close(call);
        home.pause().resume();
        call = Calls.dial(home.get(), number);
    }

    private static String number(ListView list, int row) {
        return Calls.text(list.getAdapter().getView(row, null, list), R.id.contact_number);
    }

    @Test
    public void blindTransferToAContactFoundByNameAndItsFailure() throws Exception {
        Calls.contact("Dave", "1004");
        call = Calls.dial(home.get(), "1003");
        // Dialing 1003 first and ending it before dialing 1002 gives the transfer list a row for
        // 1003 at position 0.
        endAndDial("1002");
        TransferActivity transfer = openTransfer();
        // Opening the transfer screen has already put the talking line on hold.
        assertEquals(LineStatusBase.STATUS_ONHOLD, LineStatusBase.instance().getLineObj(0).getState());
        Calls.settle();
        ListView list = transfer.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1003", number(list, 0));
        ((TextView) transfer.findViewById(R.id.Adress)).setText("dav");
        Calls.settle();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("1004", Calls.text(transfer, R.id.Adress));
        transfer.findViewById(R.id.transfer_blind).performClick();
        assertEquals(call.get().getString(R.string.transferring), back(transfer));
        Calls.sent("transferline 0 1004");

        // This engine event closes the transferring dialog and shows the transfer-failed toast.
        Calls.engine("call", 6, 0, 0, 2, "", "");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(call.get().getString(R.string.transfer_failed), Calls.toast(call.get()));
    }

    @Test
    public void attendedTransferAsksToTransferOrSplit() throws Exception {
        call = Calls.dial(home.get(), "1002");
        TransferActivity transfer = openTransfer();
        // A number typed on the transfer numpad is used here instead of a list row.
        Calls.type(transfer.findViewById(R.id.numpad), "2000");
        transfer.findViewById(R.id.transfer_attended).performClick();
        assertEquals(call.get().getString(R.string.auto_attended_transfer_msg), back(transfer));
        Calls.sent("auto_attended_trnf 0 2000");

        // The last of these three events raises the dialog asking to split, and the call screen
        // then shows 2000.
        Calls.engine("call", 3, 1, 0, 0, "2000", "");
        Calls.engine("call", 3, 1, 0, 0, "2000", "");
        Calls.engine("call", 4, 1, 0, 251, "0", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.get().getString(R.string.spilt_attended_transfer_msg), shadowOf(dialog).getMessage().toString());
        assertEquals("2000", Calls.text(call.get(), R.id.number));
        // The positive button sends "trnf_split" and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        Calls.sent("trnf_split");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void transferToAnotherLine() throws Exception {
        call = Calls.dial(home.get(), "1002");
        // Finishing only the screen leaves 1002 on its line, so the transfer list of the later
        // 1003 call offers it at row 0.
        call.get().finish();
        Calls.close(call);
        home.pause().resume();
        call = Calls.dial(home.get(), "1003");
        TransferActivity transfer = openTransfer();
        ListView list = transfer.findViewById(R.id.listView);
        assertEquals("1002", number(list, 0));
        list.performItemClick(null, 0, 0);
        assertEquals(call.get().getString(R.string.transferring), back(transfer));
        Calls.sent("transferline2 0 1");

        Calls.engine("call", 7, 1, 0, 0, "", "");
        Calls.engine("call", 0, 1, 0, 0, "", "");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
