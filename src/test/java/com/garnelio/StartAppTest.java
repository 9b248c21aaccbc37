package com.garnelio;

import static org.junit.Assert.assertTrue;

import com.garnelio.host.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the app from its manifest to the home screen, with a PNG of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startsToHome() throws Exception {
        Hosts.contacts();
        AppRun.grantAll();
        WelcomeActivity welcome = AppRun.welcome().get();
        AppRun.shot(welcome, "welcome");
        AppRun.idle(2000);
        HomeActivity home = AppRun.next(welcome, HomeActivity.class).get();
        AppRun.shot(home, "home");
        assertTrue(home.findViewById(com.cynonex.wave.R.id.fragment_content).isShown());
    }
}
