/*
 * Drives the messages tab of a started home screen that has received three messages from two
 * senders, then checks what the tab shows and what its long-press menu does. The shared setup
 * leaves two rows on screen. Each test reads rows and stored records through the Messages helpers,
 * and waits with Messages.until where the list updates asynchronously.
 */
package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.message.ContactsEditActivity;
import com.garnelio.message.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

/** The messages tab (its row taps and "+" open the conversations of the other tests): the rows, the voicemail row, the badge, deleting, contacts. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageListTest {

    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        home = Messages.messagesTab(Messages.start(true));
        list = Messages.list(home);
        AppRun.engine("msg", 0, "1002", "hi");
        AppRun.engine("msg", 0, "1002", "are you there");
        AppRun.engine("msg", 0, "1003", "ping");
        // Three messages from two senders fold into two conversation rows; waiting for that count
        // keeps a test from reading a half-filled list.
        Messages.until(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void listsConversationsWithUnreadCountsTheVoicemailRowAndTheBadge() throws Exception {
        // The newer conversation comes first, 1002 is shown under its contact name with (2/2) for
        // its two messages, and while the tab is open no message notification exists.
        assertEquals(Arrays.asList("1003 (1/1) ping", "Bob Stone (2/2) are you there"), Messages.rows(list));
        assertNull(Messages.notification(Messages.MESSAGE_NOTIFICATION));
        AppRun.engine("mwi", 0, 1, 3, 0, 0);
        Messages.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("Voicemail (1/3) New voicemail", Messages.rows(list).get(0));
        TextView badge = home.findViewById(R.id.message_layout).findViewById(R.id.unread_tag);
        // The expected 4 is the sum of the first counts of the three rows: 1 from voicemail, 1
        // from 1003 and 2 from 1002.
        assertEquals("4", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        AppRun.shot(home, "messages-badge");
    }

    @Test
    public void theContextMenuDeletesOneAndThenSeveral() throws Exception {
        // Row 0 is the 1003 conversation, so after it is deleted only the two 1002 records remain
        // stored.
        Messages.longPress(list, 0);
        Messages.choose(home.getString(R.string.delete));
        Messages.yes();
        Messages.until(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("1002|0|hi|257|1", "1002|0|are you there|257|1"), Messages.stored());

        AppRun.engine("msg", 0, "1004", "third");
        Messages.until(() -> list.getAdapter().getCount() == 2);
        Messages.longPress(list, 0);
        Messages.choose(home.getString(R.string.multy_delete));
        // Only row 1 is ticked, yet the store must end empty, so the long-pressed row is deleted
        // as well.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRun.click(Messages.fragment(home).getView().findViewById(R.id.right_select_parent));
        Messages.yes();
        Messages.until(() -> Messages.stored().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theContextMenuAddsOrEditsTheSenderAsAContact() throws Exception {
        Messages.longPress(list, 0);
        Messages.choose(home.getString(R.string.newcontact));
        // 1003 has no contact, so the menu starts the contact editor with the number in a list
        // extra.
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactsEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(Collections.singletonList("1003"), add.getStringArrayListExtra("number"));

        Messages.longPress(list, 1);
        Messages.choose(home.getString(R.string.editorviewcontact));
        // Row 1 (1002) already has a contact, and the editor receives that contact's id; -1 only
        // marks a missing extra.
        assertEquals(Messages.bob, shadowOf(home).getNextStartedActivity().getLongExtra("contact_id", -1));
    }
}
