package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.host.Hosts;
import com.garnelio.message.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MessageListTest {

    @Before
    public void setUp() {
        Hosts.contacts();
    }

    @Test
    public void explore() throws Exception {
        HomeActivity home = Messages.messagesTab();
        AppRun.engine("msg", 0, "1002", "hello there");
        Messages.until(() -> Messages.list(home).getAdapter().getCount() > 0);
        System.out.println("ROWS " + Messages.rows(Messages.list(home)));
        System.out.println("STORED " + Messages.stored());
        Messages.settle();
        System.out.println("BADGE " + ((android.widget.TextView) home.findViewById(com.cynonex.wave.R.id.unread_tag)).getText() + " vis=" + home.findViewById(com.cynonex.wave.R.id.unread_tag).getVisibility());
    }
}
