package com.garnelio.phone.conference.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Hosts;
import com.garnelio.phone.conference.Conferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class ConferenceListTest {

    @Before
    public void setUp() {
        Hosts.contacts();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Test
    public void tabListsStoredConferencesNewestFirst() throws Exception {
        ContactsRun.add("Ann", "Lee", null, "1002");
        Conferences.store("Weekly", 1700000000000L, "1002", "1003");
        Conferences.store("Daily", 1710000000000L, "1004");
        HomeActivity home = Conferences.tab();
        AppRun.idle(500); System.out.println("COUNT " + ((ListView) home.findViewById(android.R.id.list)).getAdapter().getCount()+" "+com.garnelio.phone.conference.db.ConferenceDao.queryConference(home).size());
        ContactsRun.waitFor("list", () -> ((ListView) home.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Daily 1004", "Weekly Ann Lee,1003"), ContactsRun.rows(list, R.id.title, R.id.members));
    }
}
