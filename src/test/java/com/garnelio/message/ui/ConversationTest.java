/*
 * Exercises a conversation screen end to end against the fake engine: sending and the answers that
 * set a message's state, recipients and the account, the draft, copy, delete and forward on
 * selected messages, read marking and paging. The tests inspect three views: the engine's send_msg
 * calls through Messages.sent, the message_detail rows through Messages.stored as
 * group|account|content|state|type, and the adapters on screen. Each newMessage after the first
 * restarts the home screen, because opening a conversation stops it. received delivers messages
 * from 1002, who is the contact Bob Stone from setUp, and opens their conversation from the list.
 */
package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.contacts.ui.ContactsSelectActivity;
import com.garnelio.message.MessageService;
import com.garnelio.message.Messages;
import com.garnelio.message.entity.MessageDetailEntity;
import com.garnelio.message.recipient.RecipientEditTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

/** A conversation: sending through the engine, recipients, the account, drafts, copy/forward/delete, read marks, pages. */
@RunWith(AppTestRunner.class)
public class ConversationTest {

    private ActivityController<HomeActivity> controller;
    /**
     * Counts the newMessage calls, which decides when the home screen must be restarted.
     */
    private int screens;

    @Before
    public void setUp() throws Exception {
        controller = Messages.start(true);
    }

    private NewMessageDetailActivity newMessage(String to) throws Exception {
        // Only from the second call on has Messages.newMessage already paused and stopped the home
        // screen.
        if (screens++ > 0) {
            controller.start().resume();
        }
        Messages.messagesTab(controller);
        NewMessageDetailActivity screen = Messages.newMessage(controller);
        // The trailing comma closes the entry, which turns "1002," into one chip and "1003, 1004,"
        // into two.
        to(screen).setText(to);
        return screen;
    }

    /** A conversation with messages from 1002, opened from the list. */
    private ActivityController<NewMessageDetailActivity> received(String... texts) throws Exception {
        ListView list = Messages.list(Messages.messagesTab(controller));
        for (String text : texts) {
            AppRun.engine("msg", 0, "1002", text);
        }
        // Row text is "title (unread/total) content", so "/n)" shows that all n messages have
        // arrived.
        Messages.until(() -> Messages.rows(list).toString().contains("/" + texts.length + ")"));
        return Messages.open(controller, 0);
    }

    private static RecipientEditTextView to(Activity screen) {
        return screen.findViewById(R.id.message_recipient_edittext);
    }

    private static EditText input(Activity screen) {
        return screen.findViewById(R.id.message_edittext_trash);
    }

    private static void send(Activity screen, String text) {
        input(screen).setText(text);
        AppRun.click(screen.findViewById(R.id.message_imageview_send));
    }

    private static String title(Activity screen) {
        return ((SimpleOptionView) screen.findViewById(R.id.message_option)).getTitle().toString();
    }

    private static MessageDetailEntity item(ListView list, int position) {
        return (MessageDetailEntity) list.getAdapter().getItem(position);
    }

    @Test
    public void messagesGoToTheEngineAndItsAnswerMarksThemSent() throws Exception {
        NewMessageDetailActivity screen = newMessage("1002,");
        assertEquals(1, to(screen).getAllChips().length);
        send(screen, "hello bob");
        // Messages.sent fails on a count other than one, so the send also must not be repeated.
        Messages.sent(1);
        // The row reads group 1002, account 0, state 4, type 2, which the engine's answer sets for
        // a sent message.
        Messages.until(() -> Messages.stored().contains("1002|0|hello bob|4|2"));
        // The title shows the contact's name for 1002.
        assertEquals("Bob Stone", title(screen));
        ListView shown = Messages.conversation(screen);
        Messages.until(() -> shown.getAdapter().getCount() == 1);
        assertEquals(4, item(shown, 0).getMsgState());

        screen = newMessage("1003, 1004,");
        assertEquals(2, to(screen).getAllChips().length);
        send(screen, "meeting at 3");
        // Two recipients make two send_msg calls.
        Messages.sent(2);
        Messages.until(() -> Messages.stored().size() == 2);
        // One stored row covers both recipients, with the groups and the account per recipient
        // joined by commas.
        assertEquals("1003,1004|0,0|meeting at 3|4|2", Messages.stored().get(1));
    }

    @Test
    public void anAnswerOutside200To299MarksItFailed() throws Exception {
        // The far end refuses: the engine's own 200 is held back and 486 comes instead.
        PhoneJNI.instance().addPhoneEventListenerBlock((sig, args) ->
                sig.equals("send_msg_rtn") && args[0].equals(200) ? new PhoneJNI.PhoneEventListener.EventResult(true) : null);
        // The listener installed above drops the engine's own 200 answer, so the 486 below is the
        // only answer.
        send(newMessage("1002,"), "one");
        Messages.sent(1);
        AppRun.engine("send_msg_rtn", 486);
        // A 486 answer leaves the message in state 3.
        Messages.until(() -> Messages.stored().contains("1002|0|one|3|2"));
        // The failure changes the existing row rather than adding a second one.
        assertEquals(Arrays.asList("1002|0|one|3|2"), Messages.stored());

        // Sent to several, a refused copy comes back as a failed message in its own conversation.
        send(newMessage("1003, 1004,"), "two");
        // Only one send_msg is awaited here, and the 486 below answers it.
        Messages.sent(1);
        AppRun.engine("send_msg_rtn", 486);
        Messages.until(() -> Messages.stored().size() == 3);
        // The third row is the refused copy for 1003, stored on its own with state 257.
        assertEquals("1003|0|two|257|2", Messages.stored().get(2));
    }

    @Test
    public void anAnswerBeforeTheSendThreadWaitsDoesNotStallTheQueue() throws Exception {
        NewMessageDetailActivity screen = newMessage("1002,");
        // Reads the send thread through two private fields, so renaming either one breaks this
        // test at runtime.
        Object sendThread = field(field(MessageService.instance(), "mMessageServiceStub"), "mSendThread");
        // The main thread takes the engine's answer while the send thread is held short of its wait.
        synchronized (sendThread) {
            // The lock on the send thread is held while sending, so the engine's answer reaches
            // the main thread before the send thread can wait on it.
            send(screen, "one");
            Messages.until(() -> Messages.stored().size() == 1);
            // Gives that answer time to arrive while the lock is still held.
            Messages.settle();
        }
        // Once the lock is released, the early answer still marks the first message sent.
        Messages.until(() -> Messages.stored().contains("1002|0|one|4|2"));
        send(screen, "two");
        // The second message also goes through, so the queue did not stall on the early answer.
        Messages.until(() -> Messages.stored().contains("1002|0|two|4|2"));
        assertEquals(Arrays.asList("1002|0|one|4|2", "1002|0|two|4|2"), Messages.stored());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not those
        // inherited from a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theAccountChooserAndTheContactPickerMakeTheRecipients() throws Exception {
        // Adds a second registered account, id 1, named Home, for the chooser to offer.
        Messages.account(1, "Home", "");
        NewMessageDetailActivity screen = newMessage("");
        // The account chosen applies to the recipients added after it.
        AppRun.click((View) screen.findViewById(R.id.defaultaccountname).getParent());
        // Picked before any recipient is added, so the recipient below goes out through account 1.
        Messages.choose("Home");
        AppRun.click(screen.findViewById(R.id.contacts_select));
        Intent asked = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // The picker is asked to list only SIP numbers.
        assertTrue(asked.getBooleanExtra("sip_phone_only", false));
        ContactsSelectActivity picker = AppRun.next(screen, ContactsSelectActivity.class).get();
        // Lets the picker load its contacts before a group is expanded.
        Messages.settle();
        ExpandableListView groups = picker.findViewById(R.id.expandlist);
        groups.expandGroup(0);
        AppRun.idle(100);
        // Position 0 is the group's header, so position 1 is its first contact, Bob with 1002.
        groups.performItemClick(groups.getChildAt(1), 1, groups.getItemIdAtPosition(1));
        AppRun.click(picker.findViewById(R.id.done));
        // Robolectric does not pass results between activities, so the picker's result is handed
        // back to the screen by hand.
        shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1002", to(screen).getAllChips()[0].getEntry().getDestination());
        send(screen, "from home");
        // The account index 1 in the stored row shows that the chosen account was used.
        Messages.until(() -> Messages.stored().contains("1002|1|from home|4|2"));
        assertEquals(Arrays.asList("1002|1|from home|4|2"), Messages.stored());
    }

    @Test
    public void aDraftIsKeptOnLeavingAndRestoredOnReturn() throws Exception {
        ActivityController<NewMessageDetailActivity> opened = received("hi");
        NewMessageDetailActivity screen = opened.get();
        assertEquals("Bob Stone", title(screen));
        input(screen).setText("see you");
        // The back button closes the screen, and the text typed into the input is what gets kept.
        AppRun.click(screen.findViewById(R.id.left_parent));
        assertTrue(screen.isFinishing());
        // The screen is driven through to destroy, so it can store the draft.
        opened.pause().stop().destroy();
        // The draft is stored as its own row with state 6.
        Messages.until(() -> Messages.stored().contains("1002|0|see you|6|2"));
        ListView list = Messages.list(controller.get());
        controller.start().resume();
        // The list row ends with the draft label in brackets followed by the draft's text.
        Messages.until(() -> Messages.rows(list).get(0).endsWith("[" + screen.getString(R.string.draft) + "]see you"));

        NewMessageDetailActivity back = Messages.open(controller, 0).get();
        // Reopening removes the draft row and leaves only the received message.
        Messages.until(() -> Messages.stored().size() == 1);
        // The draft's text comes back into the input box.
        assertEquals("see you", input(back).getText().toString());
        assertEquals(Arrays.asList("1002|0|hi|258|1"), Messages.stored());
    }

    @Test
    public void selectedMessagesAreCopiedDeletedAndForwarded() throws Exception {
        NewMessageDetailActivity screen = received("first", "second").get();
        ListView shown = Messages.conversation(screen);
        Messages.until(() -> shown.getAdapter().getCount() == 2);

        // A long press selects row 0, and copy then acts on that selection.
        Messages.longPress(shown, 0);
        AppRun.click(screen.findViewById(R.id.copy));
        assertEquals("first", Messages.clip());
        // The copy also shows a confirmation toast.
        assertEquals(screen.getString(R.string.copy_success), com.garnelio.phone.ui.Calls.toast(screen));

        Messages.longPress(shown, 1);
        // Selects the second message and deletes it only after the dialog is confirmed.
        AppRun.click(screen.findViewById(R.id.right_select_parent));
        Messages.yes();
        Messages.until(() -> Messages.stored().size() == 1);
        // The screen's list shrinks along with the store.
        assertEquals(Arrays.asList("1002|0|first|258|1"), Messages.stored());
        assertEquals(1, shown.getAdapter().getCount());

        Messages.longPress(shown, 0);
        AppRun.click(screen.findViewById(R.id.forward));
        // Forwarding closes this screen and opens a new message with the text filled in and the
        // recipient field shown.
        assertTrue(screen.isFinishing());
        NewMessageDetailActivity forward = AppRun.next(screen, NewMessageDetailActivity.class).get();
        assertEquals("first", input(forward).getText().toString());
        assertTrue(to(forward).isShown());
    }

    @Test
    public void openingMarksReadAndOlderMessagesLoadInPages() throws Exception {
        String[] texts = new String[55];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "m" + (i + 1);
        }
        // Fifty-five messages arrive, but the screen first loads a page of fifty.
        ListView shown = Messages.conversation(received(texts).get());
        Messages.until(() -> shown.getAdapter().getCount() == 50);
        // The page holds the newest fifty, so the oldest shown is m6.
        assertEquals("m6", item(shown, 0).getContent());
        // Opening the conversation changes every row away from state 257.
        Messages.until(() -> !Messages.stored().toString().contains("|257|"));

        // The user scrolls to the top and drags a little further.
        shown.setSelection(0);
        AppRun.idle(100);
        // The list is already at its top, and this drag moves 100 px downward past it.
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, 100, 150, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 100, 150, 0));
        // The drag loads the older five, which brings the list to all fifty-five, starting at m1.
        Messages.until(() -> shown.getAdapter().getCount() == 55);
        assertEquals("m1", item(shown, 0).getContent());

        ListView list = Messages.list(controller.get());
        controller.start().resume();
        // After returning, the row shows 0 unread of 55 with the newest text, and the tab's unread
        // tag is hidden.
        Messages.until(() -> Messages.rows(list).contains("Bob Stone (0/55) m55"));
        assertFalse(controller.get().findViewById(R.id.message_layout).findViewById(R.id.unread_tag).isShown());
    }
}
