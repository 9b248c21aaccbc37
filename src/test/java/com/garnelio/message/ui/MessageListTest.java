package com.garnelio.message.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.host.Hosts;
import com.garnelio.message.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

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
        AppRun.engine("msg", 0, "1003", "second");
        ListView list = Messages.list(home);
        Messages.until(() -> list.getAdapter().getCount() > 1);
        System.out.println("ROWS " + Messages.rows(list) + " children=" + list.getChildCount());
        AppRun.idle(100);
        System.out.println("children=" + list.getChildCount());
        boolean r = list.getChildAt(0).performLongClick();
        AppRun.idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("LONG " + r + " dialog=" + d);
        if (d != null) {
            ListView items = d.findViewById(android.R.id.list);
            System.out.println("DLG " + d.getClass() + " " + (items == null ? null : items.getAdapter().getCount()));
            android.view.View v = d.getWindow().getDecorView();
            dump(v, "");
        }
    }

    static void dump(android.view.View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " " + (v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() : ""));
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + "  ");
        }
    }
}
