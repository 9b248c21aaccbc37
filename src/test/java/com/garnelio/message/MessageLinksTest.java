/*
 * Checks what tapping each kind of link in a received message offers: a phone number, an e-mail
 * address and a web address. setUp delivers one message through the engine and opens its
 * conversation. tap turns a link's character offset into screen coordinates through the text
 * layout and sends a down and an up event there. choose then picks a numbered entry from the
 * dialog that opens and returns the activity the app started. The tests match the dialog's entries
 * by position, so the order of the choices matters.
 */
package com.garnelio.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.ui.NewMessageDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Links in a received message: a number, an e-mail and a web address, each with its own choices. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageLinksTest {

    private NewMessageDetailActivity screen;
    private TextView message;

    @Before
    public void setUp() throws Exception {
        // Started without Bob, so 1002 has no contact and the number appears as a link with its
        // add-contact choice.
        ActivityController<HomeActivity> controller = Messages.start(false);
        ListView list = Messages.list(Messages.messagesTab(controller));
        AppRun.engine("msg", 0, "1002", "call 5551234, mail bob@example.com or see www.example.com");
        // Waits for the message to reach the list before the row is opened.
        Messages.until(() -> list.getAdapter().getCount() == 1);
        screen = Messages.open(controller, 0).get();
        ListView conversation = Messages.conversation(screen);
        // Waits until the conversation has drawn its single message, so child 0 exists and has a
        // layout.
        Messages.until(() -> conversation.getChildCount() == 1);
        message = conversation.getChildAt(0).findViewById(R.id.message_textview_detail_content);
    }

    /** Touches the text where it shows that link, as a finger would. */
    private void tap(String link) {
        // One character past the link's start lands inside the link rather than on its edge; a
        // missing link gives index -1 and offset 0.
        int offset = message.getText().toString().indexOf(link) + 1;
        Layout layout = message.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + message.getTotalPaddingLeft();
        // The touch height is the middle of the link's line, and both coordinates add the view's
        // padding because layout positions exclude it.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + message.getTotalPaddingTop();
        message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down at time 0 and an up 10 ms later at the same point make a tap, not a long press.
        message.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handler run and show its dialog before the caller reads it.
        AppRun.idle(100);
    }

    /** Taps the link and picks that entry of the dialog it shows; returns what the app started, if anything. */
    private Intent choose(String link, int item) {
        tap(link);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The entry index is passed as both position and id.
        items.performItemClick(items.getChildAt(item), item, item);
        AppRun.idle(100);
        // Returns null when the choice starts nothing, as with the copy entries.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aNumberOffersCallCopyMessageAndAddContact() throws Exception {
        // Entry 0 of the number's dialog opens the home screen's dialer with the number and
        // account 0.
        Intent call = choose("5551234", 0);
        assertEquals(HomeActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5551234", call.getStringExtra("dialnumber"));
        assertEquals(0, call.getIntExtra("accountid", -1));

        // Entry 1 copies the number, so the clipboard is checked instead of an intent.
        choose("5551234", 1);
        assertEquals("5551234", Messages.clip());

        Intent write = choose("5551234", 2);
        assertEquals(NewMessageDetailActivity.class.getName(), write.getComponent().getClassName());
        // Entry 2 opens a conversation whose group is the bare number.
        assertEquals("5551234", ((MessagePair) write.getSerializableExtra("key_group")).getGroup());

        Intent add = choose("5551234", 3);
        assertEquals(ContactsEditActivity.class.getName(), add.getComponent().getClassName());
        // Entry 3 opens the contact editor with the number as its only number.
        assertEquals(Collections.singletonList("5551234"), add.getStringArrayListExtra("number"));
    }

    @Test
    public void anEmailAndAWebAddressOfferTheirOwnChoices() throws Exception {
        Intent mail = choose("bob@example.com", 0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // An e-mail address becomes a mailto: URI for ACTION_SENDTO.
        assertEquals("mailto:bob@example.com", mail.getDataString());
        choose("bob@example.com", 1);
        assertEquals("bob@example.com", Messages.clip());

        Intent web = choose("www.example.com", 0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.example.com", web.getDataString());
        choose("www.example.com", 1);
        assertEquals("http://www.example.com", Messages.clip());
    }
}
