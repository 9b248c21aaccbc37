package com.garnelio.ldap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.HomeActivity;
import com.garnelio.host.Hosts;
import com.garnelio.phone.ui.CallActivity;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LDAPCallerLookupTest {

    private InMemoryDirectoryServer server;

    @Before
    public void setUp() throws Exception {
        server = Directory.start();
    }

    @After
    public void tearDown() {
        server.shutDown(true);
    }

    @Test
    public void ringingCallerNamedFromDirectory() throws Exception {
        Hosts.contacts();
        HomeActivity home = AppRun.home().get();
        Directory.pointAt(server);
        AppRun.engine("call", 2, 0, 0, 0, "1001", "");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("INTENT " + intent);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        final TextView name = (TextView) call.findViewById(R.id.name);
        Directory.await(() -> name.getText().toString().contains("Bob"));
        System.out.println("NAME [" + name.getText() + "] " + ((TextView) call.findViewById(R.id.number)).getText());
    }
}
