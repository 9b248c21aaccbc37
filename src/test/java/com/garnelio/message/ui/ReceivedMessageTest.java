/*
 * Feeds incoming messages to the app and checks the stored record, the message notification and
 * the screens it leads to. The first test opens the conversation from the notification's tap
 * intent. The second keeps the list and then a conversation on screen, so that only another sender
 * is notified. The third checks that two senders collapse into one summary notification whose tap
 * opens the home screen.
 */
package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.message.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** A message from the far end: stored unread, notified unless its conversation or the list is on screen. */
@RunWith(AppTestRunner.class)
public class ReceivedMessageTest {

    private static final int ID = Messages.MESSAGE_NOTIFICATION;

    @Test
    public void itIsStoredUnreadAndItsNotificationOpensTheConversation() throws Exception {
        Messages.start(false);
        AppRun.engine("msg", 0, "1002", "hello");
        // Storing and notifying happen asynchronously, so the test polls instead of reading at
        // once.
        Messages.until(() -> Messages.notification(ID) != null);
        assertEquals(Arrays.asList("1002|0|hello|257|1"), Messages.stored());
        assertEquals("1002: hello", Messages.notification(ID));

        NewMessageDetailActivity screen = Robolectric.buildActivity(NewMessageDetailActivity.class, Messages.tap(ID)).setup().get();
        Messages.until(() -> Messages.conversation(screen).getAdapter().getCount() == 1);
        // Opening the conversation changes the record's fourth field from 257 to 258 and cancels
        // the notification.
        Messages.until(() -> Messages.stored().contains("1002|0|hello|258|1"));
        assertNull(Messages.notification(ID));
    }

    @Test
    public void theOpenConversationShowsItAtOnceAndOnlyOthersAreNotified() throws Exception {
        ActivityController<HomeActivity> controller = Messages.start(false);
        ListView list = Messages.list(Messages.messagesTab(controller));
        AppRun.engine("msg", 0, "1002", "first");
        Messages.until(() -> list.getAdapter().getCount() == 1);
        // While the list is on screen, the first message raises no notification.
        assertNull(Messages.notification(ID));
        ListView conversation = Messages.conversation(Messages.open(controller, 0).get());
        Messages.until(() -> conversation.getAdapter().getCount() == 1);

        AppRun.engine("msg", 0, "1002", "second");
        Messages.until(() -> conversation.getAdapter().getCount() == 2);
        // A message for the open conversation is appended there and stored with 258 straight away,
        // the same value that opening the conversation produced in the first test.
        Messages.until(() -> Messages.stored().contains("1002|0|second|258|1"));
        assertNull(Messages.notification(ID));

        AppRun.engine("msg", 0, "1003", "other");
        Messages.until(() -> Messages.notification(ID) != null);
        assertEquals("1003: other", Messages.notification(ID));
        // The 1003 message is notified but leaves the 1002 conversation at two rows.
        assertEquals(2, conversation.getAdapter().getCount());
    }

    @Test
    public void messagesFromSeveralSendersAreCountedAndOpenTheList() throws Exception {
        Messages.start(false);
        AppRun.engine("msg", 0, "1002", "a");
        AppRun.engine("msg", 0, "1003", "b");
        Messages.until(() -> "New message: 2 new messages".equals(Messages.notification(ID)));

        Intent tap = Messages.tap(ID);
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        // Gives the home screen time to switch to the messages tab before its visibility and the
        // cleared notification are checked.
        AppRun.idle(600);
        assertTrue(Messages.fragment(home).isVisible());
        assertNull(Messages.notification(ID));
    }
}
