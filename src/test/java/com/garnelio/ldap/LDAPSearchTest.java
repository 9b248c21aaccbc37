package com.garnelio.ldap;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.host.Hosts;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LDAPSearchTest {

    private InMemoryDirectoryServer server;

    @Before
    public void setUp() throws Exception {
        server = Directory.start();
    }

    @After
    public void tearDown() {
        server.shutDown(true);
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void contactsTabListsAndSearchesTheDirectory() throws Exception {
        Hosts.contacts();
        HomeActivity home = AppRun.home().get();
        Directory.pointAt(server);
        AppRun.idle(1000);
        home.findViewById(R.id.contacts_layout).performClick();
        AppRun.idle(500);
        View contacts = home.getFragmentManager().findFragmentByTag("contacts").getView();
        contacts.findViewById(R.id.tab_right).performClick();
        final ListView all = (ListView) contacts.findViewById(R.id.expandlist);
        Directory.await(() -> all.getAdapter().getCount() > 0);
        assertEquals(2, all.getAdapter().getCount());
        System.out.println("ROW " + row(all, 0, R.id.name) + "|" + row(all, 0, R.id.snippet) + "|" + row(all, 1, R.id.name) + "|" + row(all, 1, R.id.snippet));

        EditText search = (EditText) contacts.findViewById(R.id.search);
        search.requestFocus();
        search.setText("(sal");
        final ListView found = (ListView) contacts.findViewById(R.id.list);
        Directory.await(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        System.out.println("FOUND " + found.getAdapter().getCount() + " " + row(found, 0, R.id.name) + "|" + row(found, 0, R.id.snippet));
    }

    @Test
    public void dialerLooksUpWhileTyping() throws Exception {
        Hosts.contacts();
        HomeActivity home = AppRun.home().get();
        Directory.pointAt(server);
        EditText address = (EditText) home.findViewById(R.id.Adress);
        address.setText("100");
        final ListView list = (ListView) home.findViewById(R.id.listView);
        Directory.await(() -> list.getAdapter().getCount() > 1);
        System.out.println("DIAL " + list.getAdapter().getCount() + " " + row(list, 0, R.id.contact_name) + "|" + row(list, 0, R.id.contact_number)+ "|" + row(list, 1, R.id.contact_name));
    }
}
