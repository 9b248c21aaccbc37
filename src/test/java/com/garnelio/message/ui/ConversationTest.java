package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.common.Utils;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.contacts.ui.ContactsSelectActivity;
import com.garnelio.host.Engine;
import com.garnelio.host.Hosts;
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

    @Before
    public void setUp() {
        Utils.resetLastTime();
        Hosts.contacts();
    }

    private ActivityController<HomeActivity> controller;

    private NewMessageDetailActivity newMessage() throws Exception {
        controller = Messages.start();
        Messages.messagesTab(controller);
        return Messages.newMessage(controller);
    }

    private static RecipientEditTextView to(Activity screen) {
        return screen.findViewById(R.id.message_recipient_edittext);
    }

    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.message_edittext_trash)).setText(text);
        AppRun.click(screen.findViewById(R.id.message_imageview_send));
    }

    private static String title(Activity screen) {
        return ((SimpleOptionView) screen.findViewById(R.id.message_option)).getTitle().toString();
    }

    @Test
    public void aMessageGoesToTheEngineAndItsAnswerMarksItSent() throws Exception {
        NewMessageDetailActivity screen = newMessage();
        to(screen).setText("1002,");
        assertEquals(1, to(screen).getAllChips().length);
        Engine.told();
        send(screen, "hello bob");
        Messages.sent(1);
        Messages.until(() -> Messages.stored().contains("1002|0|hello bob|4|2"));
        assertEquals("1002", title(screen));
        ListView shown = Messages.conversation(screen);
        Messages.until(() -> shown.getAdapter().getCount() == 1);
        assertEquals(4, ((MessageDetailEntity) shown.getAdapter().getItem(0)).getMsgState());
    }

    @Test
    public void severalRecipientsShareOneRowAndEachIsSentTo() throws Exception {
        NewMessageDetailActivity screen = newMessage();
        to(screen).setText("1002, 1003,");
        assertEquals(2, to(screen).getAllChips().length);
        Engine.told();
        send(screen, "meeting at 3");
        Messages.sent(2);
        assertEquals(Arrays.asList("1002,1003|0,0|meeting at 3|4|2"), Messages.stored());
        assertEquals("1002,1003", title(screen));
    }

    @Test
    public void anAnswerOutside200To299MarksItFailed() throws Exception {
        // The far end refuses: the engine's own 200 is held back and 486 comes instead.
        PhoneJNI.instance().addPhoneEventListenerBlock((sig, args) ->
                sig.equals("send_msg_rtn") && args[0].equals(200) ? new PhoneJNI.PhoneEventListener.EventResult(true) : null);
        NewMessageDetailActivity screen = newMessage();
        to(screen).setText("1002,");
        Engine.told();
        send(screen, "one");
        Messages.sent(1);
        AppRun.engine("send_msg_rtn", 486);
        Messages.settle();
        assertEquals(Arrays.asList("1002|0|one|3|2"), Messages.stored());

        // Sent to several, a refused copy comes back as a failed message of its own conversation.
        controller.start().resume();
        screen = Messages.newMessage(controller);
        to(screen).setText("1003, 1004,");
        send(screen, "two");
        Messages.sent(1);
        AppRun.engine("send_msg_rtn", 486);
        Messages.until(() -> Messages.stored().size() == 3);
        assertEquals("1003|0|two|257|2", Messages.stored().get(2));
    }

    @Test
    public void anAnswerBeforeTheSendThreadWaitsDoesNotStallTheQueue() throws Exception {
        NewMessageDetailActivity screen = newMessage();
        to(screen).setText("1002,");
        Object sendThread = field(field(MessageService.instance(), "mMessageServiceStub"), "mSendThread");
        // The main thread takes the engine's answer while the send thread is held short of its wait.
        synchronized (sendThread) {
            send(screen, "one");
            Messages.settle();
        }
        Messages.until(() -> Messages.stored().contains("1002|0|one|4|2"));
        send(screen, "two");
        Messages.until(() -> Messages.stored().contains("1002|0|two|4|2"));
        assertEquals(Arrays.asList("1002|0|one|4|2", "1002|0|two|4|2"), Messages.stored());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theContactPickerAddsChipsAndTheAccountChooserPicksTheAccount() throws Exception {
        ContactsRun.add("Bob", "Stone", "1002", null);
        controller = Messages.start();
        Messages.account(1, "Home", "");
        Messages.messagesTab(controller);
        NewMessageDetailActivity screen = Messages.newMessage(controller);

        AppRun.click(screen.findViewById(R.id.contacts_select));
        ContactsSelectActivity picker = AppRun.next(screen, ContactsSelectActivity.class).get();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(asked.getBooleanExtra("sip_phone_only", false));
        Messages.settle();
        android.widget.ExpandableListView groups = picker.findViewById(R.id.expandlist);
        groups.expandGroup(0);
        AppRun.idle(100);
        groups.performItemClick(groups.getChildAt(1), 1, groups.getItemIdAtPosition(1));
        AppRun.click(picker.findViewById(R.id.done));
        shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1002", to(screen).getAllChips()[0].getEntry().getDestination());

        AppRun.click((android.view.View) screen.findViewById(R.id.defaultaccountname).getParent());
        Messages.choose("Home");
        send(screen, "from home");
        Messages.until(() -> Messages.stored().contains("1002|1|from home|4|2"));
    }

    @Test
    public void aDraftIsKeptOnLeavingAndRestoredOnReturn() throws Exception {
        controller = Messages.start();
        ListView list = Messages.list(Messages.messagesTab(controller));
        AppRun.engine("msg", 0, "1002", "hi");
        Messages.until(() -> list.getAdapter().getCount() == 1);
        ActivityController<NewMessageDetailActivity> opened = Messages.open(controller, 0);
        NewMessageDetailActivity screen = opened.get();
        ((EditText) screen.findViewById(R.id.message_edittext_trash)).setText("see you");
        AppRun.click(screen.findViewById(R.id.left_parent));
        assertTrue(screen.isFinishing());
        opened.pause().stop().destroy();
        Messages.until(() -> Messages.stored().contains("1002|0|see you|6|2"));
        controller.start().resume();
        Messages.until(() -> Messages.rows(list).get(0).endsWith("[" + screen.getString(R.string.draft) + "]see you"));

        NewMessageDetailActivity back = Messages.open(controller, 0).get();
        Messages.settle();
        assertEquals("see you", ((EditText) back.findViewById(R.id.message_edittext_trash)).getText().toString());
        assertEquals(Arrays.asList("1002|0|hi|258|1"), Messages.stored());
    }

    @Test
    public void selectedMessagesAreCopiedDeletedAndForwarded() throws Exception {
        controller = Messages.start();
        ListView list = Messages.list(Messages.messagesTab(controller));
        AppRun.engine("msg", 0, "1002", "first");
        AppRun.engine("msg", 0, "1002", "second");
        Messages.until(() -> list.getAdapter().getCount() == 1);
        NewMessageDetailActivity screen = Messages.open(controller, 0).get();
        ListView shown = Messages.conversation(screen);
        Messages.until(() -> shown.getAdapter().getCount() == 2);

        Messages.longPress(shown, 0);
        AppRun.click(screen.findViewById(R.id.copy));
        ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clip.getPrimaryClip().getItemAt(0).getText().toString());

        Messages.longPress(shown, 1);
        AppRun.click(screen.findViewById(R.id.right_select_parent));
        Messages.yes();
        Messages.until(() -> Messages.stored().size() == 1);
        assertEquals(Arrays.asList("1002|0|first|258|1"), Messages.stored());
        assertEquals(1, shown.getAdapter().getCount());

        Messages.longPress(shown, 0);
        AppRun.click(screen.findViewById(R.id.forward));
        assertTrue(screen.isFinishing());
        NewMessageDetailActivity forward = AppRun.next(screen, NewMessageDetailActivity.class).get();
        assertEquals("first", ((EditText) forward.findViewById(R.id.message_edittext_trash)).getText().toString());
        assertTrue(to(forward).isShown());
    }

    @Test
    public void openingMarksReadAndOlderMessagesLoadInPages() throws Exception {
        controller = Messages.start();
        HomeActivity home = Messages.messagesTab(controller);
        for (int i = 1; i <= 55; i++) {
            AppRun.engine("msg", 0, "1002", "m" + i);
        }
        Messages.until(() -> Messages.rows(Messages.list(home)).contains("1002 (55/55) m55"));
        NewMessageDetailActivity screen = Messages.open(controller, 0).get();
        ListView shown = Messages.conversation(screen);
        Messages.until(() -> shown.getAdapter().getCount() == 50);
        assertEquals("m6", ((MessageDetailEntity) shown.getAdapter().getItem(0)).getContent());
        Messages.until(() -> !Messages.stored().toString().contains("|257|"));

        shown.setSelection(0);
        AppRun.idle(100);
        long t = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, 150, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 150, 0));
        Messages.until(() -> shown.getAdapter().getCount() == 55);
        assertEquals("m1", ((MessageDetailEntity) shown.getAdapter().getItem(0)).getContent());

        controller.start().resume();
        Messages.until(() -> Messages.rows(Messages.list(home)).contains("1002 (0/55) m55"));
        assertFalse(home.findViewById(R.id.message_layout).findViewById(R.id.unread_tag).isShown());
        assertNotNull(screen);
    }
}
