/*
 * Walks the start as a user sees it and writes a PNG at each step through AppRun.shot: the welcome
 * screen, home after the handover, each tab in turn and the account panel.
 */
package com.garnelio;

import static org.junit.Assert.assertTrue;

import com.cynonex.wave.R;
import com.garnelio.common.view.SimpleSlidingPaneLayout;
import com.garnelio.host.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the app from its manifest to the home screen, with a PNG of each screen. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startsToHome() throws Exception {
        Hosts.contacts();
        AppRun.grantAll();
        WelcomeActivity welcome = AppRun.welcome().get();
        AppRun.shot(welcome, "welcome");
        // Two seconds of looper time let the welcome screen start HomeActivity.
        AppRun.idle(2000);
        HomeActivity home = AppRun.next(welcome, HomeActivity.class).get();
        assertTrue(home.findViewById(R.id.fragment_content).isShown());
        // tabs and names are parallel; each PNG is named home- plus the tab's name.
        int[] tabs = {R.id.contacts_layout, R.id.conference_layout, R.id.keyboard_layout, R.id.message_layout, R.id.settings_layout};
        String[] names = {"contacts", "conference", "keypad", "messages", "settings"};
        for (int i = 0; i < tabs.length; i++) {
            AppRun.click(home.findViewById(tabs[i]));
            AppRun.shot(home, "home-" + names[i]);
        }
        // Back on the keypad, openPane must report true before the panel shot.
        AppRun.click(home.findViewById(R.id.keyboard_layout));
        SimpleSlidingPaneLayout pane = home.findViewById(R.id.app_sliding_pane_layout);
        assertTrue(pane.openPane());
        AppRun.idle(1000);
        AppRun.shot(home, "account-panel");
    }
}
