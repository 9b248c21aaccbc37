/*
 * Checks that the call screen's name field takes the caller's name from an in-memory directory for
 * a ringing number and for a dialled number. It also checks that a local contact's name, or the
 * incoming-call lookup switched to "0", keeps the directory's name off the screen. Each test
 * starts the directory server in setUp and points the app at it only after the home screen is up.
 * tearDown hangs up every call before it shuts the server down.
 */
package com.garnelio.ldap;

import static org.junit.Assert.assertEquals;

import com.cynonex.wave.R;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.contacts.ContactsRun;
import com.garnelio.host.Hosts;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.Calls;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;

/** The caller's name of a ringing or dialled number, looked up in the directory and shown on the call screen. */
@RunWith(AppTestRunner.class)
public class LDAPCallerLookupTest {

    private InMemoryDirectoryServer server;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = Directory.start();
        // Pauses Robolectric's frame callbacks, so screens draw only when the tests idle the
        // looper.
        ShadowChoreographer.setPaused(true);
        Hosts.contacts();
        Calls.account();
    }

    @After
    public void tearDown() {
        Calls.hangUpAll();
        // The true argument also closes connections the app still holds open, so no lookup
        // outlives the test.
        server.shutDown(true);
    }

    private static void nameShown(CallActivity call, String name) throws Exception {
        // Polls rather than reading the field once, so a name that arrives after the call screen
        // opens still passes.
        ContactsRun.waitFor(name, () -> name.equals(Calls.text(call, R.id.name)));
    }

    @Test
    public void ringingCallerNamedFromDirectory() throws Exception {
        home = AppRun.home().get();
        Directory.pointAt(server);
        // The engine's call signal carries 1002 with an empty name, so any name on screen must
        // come from the directory.
        AppRun.engine("call", 2, 0, 0, 0, "1002", "");
        CallActivity call = Calls.screen(home).get();
        // The expected text is the number followed by the directory's name, trailing space
        // included.
        nameShown(call, "1002 Carol (Sales) ");
        // The number field keeps the bare number while the name field carries the directory text.
        assertEquals("1002", Calls.text(call, R.id.number));
    }

    @Test
    public void dialledNumberNamedFromDirectory() throws Exception {
        home = AppRun.home().get();
        Directory.pointAt(server);
        Calls.type(home.findViewById(R.id.numpad), "1001");
        AppRun.click(home.findViewById(R.id.dial_btn_layout));
        nameShown(Calls.screen(home).get(), "1001 Bob Stone ");
    }

    @Test
    public void contactNameOrSwitchedOffLookupKeepsTheDirectoryOut() throws Exception {
        ContactsRun.add("Ann", "Lee", null, "1001");
        home = AppRun.home().get();
        // The incoming-call lookup is set to "0" here, unlike in the other tests.
        Directory.pointAt(server, LDAPManager.NVRAM_LDAP_LOOKUP_FOR_INCOMING_CALL, "0");
        AppRun.engine("call", 2, 0, 0, 0, "1001", "");
        // Ann Lee is a local contact for 1001, and her name is what the screen shows.
        nameShown(Calls.screen(home).get(), "Ann Lee");
        // Hanging up first makes the next call open a fresh call screen.
        Calls.hangUpAll();

        AppRun.engine("call", 2, 0, 0, 0, "1002", "Caller");
        CallActivity call = Calls.screen(home).get();
        // This checks that the name stays unchanged, which cannot be polled for, so the app is
        // left to settle before a single read.
        ContactsRun.settle();
        assertEquals("Caller", Calls.text(call, R.id.name));
    }
}
