package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.common.Utils;
import com.garnelio.host.Engine;
import com.garnelio.host.Hosts;
import com.garnelio.message.Messages;
import com.garnelio.message.recipient.RecipientEditTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ConversationTest {

    @Before
    public void setUp() {
        Utils.resetLastTime();
        Hosts.contacts();
    }

    @Test
    public void explore() throws Exception {
        HomeActivity home = Messages.messagesTab();
        AppRun.click(Messages.fragment(home).getView().findViewById(R.id.message_option).findViewById(R.id.right_parent));
        NewMessageDetailActivity nmda = AppRun.next(home, NewMessageDetailActivity.class).get();
        RecipientEditTextView to = nmda.findViewById(R.id.message_recipient_edittext);
        to.setText("1002,");
        System.out.println("CHIPS " + to.getAllChips().length + " text=" + to.getText());
        ((EditText) nmda.findViewById(R.id.message_edittext_trash)).setText("hello bob");
        Engine.told();
        AppRun.click(nmda.findViewById(R.id.message_imageview_send));
        Messages.settle();
        Messages.settle();
        System.out.println("TOLD " + Engine.told());
        System.out.println("STORED " + Messages.stored());
        ListView lv = nmda.findViewById(R.id.message_listview_detail_entity_context);
        System.out.println("LIST " + lv.getAdapter().getCount() + " title=" + ((com.garnelio.common.view.SimpleOptionView) nmda.findViewById(R.id.message_option)).getTitle());
    }
}
