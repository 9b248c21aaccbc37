package com.garnelio.ldap;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.host.Hosts;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.Calls;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LDAPCallerLookupTest {

    private InMemoryDirectoryServer server;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = Directory.start();
        Hosts.contacts();
        Calls.account();
        home = AppRun.home().get();
        Directory.pointAt(server);
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
        server.shutDown(true);
    }

    @Test
    public void dialledNumberNamedFromDirectory() throws Exception {
        Calls.type(home.findViewById(R.id.numpad), "1001");
        AppRun.click(home.findViewById(R.id.dial_btn_layout));
        CallActivity call = Calls.screen(home).get();
        final TextView name = (TextView) call.findViewById(R.id.name);
        Directory.await(() -> name.getText().toString().contains("Bob"));
        System.out.println("NAME [" + name.getText() + "] " + ((TextView) call.findViewById(R.id.number)).getText());
    }

    @Test
    public void ringingCallerNamedFromDirectory() throws Exception {
        System.out.println("SCALE " + android.animation.ValueAnimator.getDurationScale());
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        AppRun.engine("call", 2, 0, 0, 0, "1002", "");
        CallActivity call = Calls.screen(home).get();
        final TextView name = (TextView) call.findViewById(R.id.name);
        Directory.await(() -> name.getText().toString().contains("Carol"));
        System.out.println("NAME [" + name.getText() + "] " + ((TextView) call.findViewById(R.id.number)).getText());
    }
}
