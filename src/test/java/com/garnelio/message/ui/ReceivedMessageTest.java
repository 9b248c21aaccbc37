package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.common.Utils;
import com.garnelio.host.Hosts;
import com.garnelio.message.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** A message from the far end: stored unread, notified unless its conversation or the list is on screen. */
@RunWith(AppTestRunner.class)
public class ReceivedMessageTest {

    @Before
    public void setUp() {
        Utils.resetLastTime();
        Hosts.contacts();
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void itIsStoredUnreadAndItsNotificationOpensTheConversation() throws Exception {
        Messages.start();
        AppRun.engine("msg", 0, "1002", "hello");
        Messages.until(() -> Messages.notification(Messages.MESSAGE_NOTIFICATION) != null);
        assertEquals(Arrays.asList("1002|0|hello|257|1"), Messages.stored());
        Notification shown = Messages.notification(Messages.MESSAGE_NOTIFICATION);
        assertEquals("1002: hello", text(shown));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        NewMessageDetailActivity screen = Robolectric.buildActivity(NewMessageDetailActivity.class, tap).setup().get();
        ListView conversation = Messages.conversation(screen);
        Messages.until(() -> conversation.getAdapter().getCount() == 1);
        Messages.until(() -> Messages.stored().contains("1002|0|hello|258|1"));
        assertNull(Messages.notification(Messages.MESSAGE_NOTIFICATION));
    }

    @Test
    public void theOpenConversationShowsItAtOnceAndOnlyOthersAreNotified() throws Exception {
        ActivityController<HomeActivity> controller = Messages.start();
        ListView list = Messages.list(Messages.messagesTab(controller));
        AppRun.engine("msg", 0, "1002", "first");
        Messages.until(() -> list.getAdapter().getCount() == 1);
        assertNull(Messages.notification(Messages.MESSAGE_NOTIFICATION));
        NewMessageDetailActivity screen = Messages.open(controller, 0).get();
        ListView conversation = Messages.conversation(screen);
        Messages.until(() -> conversation.getAdapter().getCount() == 1);

        AppRun.engine("msg", 0, "1002", "second");
        Messages.until(() -> conversation.getAdapter().getCount() == 2);
        Messages.until(() -> Messages.stored().contains("1002|0|second|258|1"));
        assertNull(Messages.notification(Messages.MESSAGE_NOTIFICATION));

        AppRun.engine("msg", 0, "1003", "other");
        Messages.until(() -> Messages.notification(Messages.MESSAGE_NOTIFICATION) != null);
        assertEquals("1003: other", text(Messages.notification(Messages.MESSAGE_NOTIFICATION)));
        assertEquals(2, conversation.getAdapter().getCount());
    }

    @Test
    public void messagesFromSeveralSendersAreCountedAndOpenTheList() throws Exception {
        Messages.start();
        AppRun.engine("msg", 0, "1002", "a");
        AppRun.engine("msg", 0, "1003", "b");
        Messages.until(() -> Messages.stored().size() == 2);
        Messages.settle();
        Notification shown = Messages.notification(Messages.MESSAGE_NOTIFICATION);
        assertEquals("New message: 2 new messages", text(shown));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        AppRun.idle(600);
        assertTrue(Messages.fragment(home).isVisible());
        assertNull(Messages.notification(Messages.MESSAGE_NOTIFICATION));
    }
}
