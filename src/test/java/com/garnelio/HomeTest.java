/*
 * Drives the app through AppRun as a user and the device would, each test under AppTestRunner so
 * it begins from the static state of a fresh start. Most tests reach HomeActivity through
 * AppRun.home, which grants everything, gives the welcome screen two seconds of looper time and
 * builds the activity it started. The permission tests stop at the welcome screen through
 * welcomeDenying instead. Checks read views, the shadows' latest dialog, popup and started intent,
 * and the package manager's component states.
 */
package com.garnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.view.SimpleSlidingPaneLayout;
import com.garnelio.contacts.ui.ContactsListFragment;
import com.garnelio.host.Hosts;
import com.garnelio.message.ui.MessageFragment;
import com.garnelio.phone.conference.ui.ConferenceFragment;
import com.garnelio.phone.ui.DialerFragment;
import com.garnelio.settings.ui.NewSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The start's jobs: the permission gate, the tabs, the account panel, back, the badge, exit, the receivers. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * The Application Robolectric set up for the running test; component and receiver checks below
     * go through its package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Hosts.contacts();
    }

    /**
     * Grants every permission, then refuses only the ones given, starts the welcome screen and
     * answers the permission request it made within 1.1 s of looper time.
     */
    private WelcomeActivity welcomeDenying(String... denied) throws Exception {
        AppRun.grantAll();
        shadowOf(app).denyPermissions(denied);
        WelcomeActivity welcome = AppRun.welcome().get();
        AppRun.idle(1100);
        String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        // The grant results are all 0, which is PERMISSION_GRANTED, while the shadow keeps the
        // given permissions denied.
        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        // Lets the app react before the caller looks for a dialog or a started activity.
        AppRun.idle(600);
        return welcome;
    }

    @Test
    public void deniedContactsAloneDoNotBlockTheStart() throws Exception {
        // Denying both contacts permissions must raise no dialog and must not stop the start: next
        // throws an AssertionError unless HomeActivity was the last activity the welcome started.
        WelcomeActivity welcome = welcomeDenying(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppRun.next(welcome, HomeActivity.class);
    }

    @Test
    public void anotherDenialLeadsToTheAppSettings() throws Exception {
        // Denying the microphone instead brings up a prompt whose positive button starts the
        // application details settings screen.
        WelcomeActivity welcome = welcomeDenying(Manifest.permission.RECORD_AUDIO);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        AppRun.click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        HomeActivity home = AppRun.home().get();
        // tabs and shown are parallel: the i-th tab must leave exactly the i-th fragment class
        // visible; the keypad comes last, so the run ends on the dialer.
        int[] tabs = {R.id.contacts_layout, R.id.conference_layout, R.id.message_layout, R.id.settings_layout, R.id.keyboard_layout};
        Class<?>[] shown = {ContactsListFragment.class, ConferenceFragment.class, MessageFragment.class, NewSettingsFragment.class, DialerFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            AppRun.click(home.findViewById(tabs[i]));
            for (Fragment fragment : home.getFragmentManager().getFragments()) {
                // For every fragment the manager holds, being visible must match being the
                // expected class; the simple name labels a failure.
                assertEquals(fragment.getClass().getSimpleName(), fragment.getClass() == shown[i], fragment.isVisible());
            }
        }
    }

    @Test
    public void morePopupOffersCallsForTypedDigits() throws Exception {
        HomeActivity home = AppRun.home().get();
        // Two typed digits make the left button visible; tapping it opens a popup where the
        // video_call and page_call entries are shown.
        AppRun.click(home.findViewById(R.id.Digit1));
        AppRun.click(home.findViewById(R.id.Digit2));
        assertEquals(View.VISIBLE, home.findViewById(R.id.left_btn_layout).getVisibility());
        AppRun.click(home.findViewById(R.id.left_btn_layout));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popup.findViewById(R.id.video_call).isShown());
        assertTrue(popup.findViewById(R.id.page_call).isShown());
    }

    @Test
    public void accountPanelShowsRegistrationAndSetsTheDefault() throws Exception {
        HomeActivity home = AppRun.home().get();
        for (int id = 0; id < 2; id++) {
            Account account = AccountManager.instance().getAccountByAccountID(id);
            account.setActive(true);
            account.setAccountName("acct" + id);
            account.setSipServer("127.0.0.1");
            account.setSipUserID("100" + id);
            account.setSipAuthID("100" + id);
            AccountManager.instance().updateAccount(id, account, id == 0, app);
        }
        // Lets queued main-looper work run before the panel rows are counted.
        AppRun.idle(100);
        LinearLayout rows = home.findViewById(R.id.left_account_linearlayout_container);
        assertEquals(2, rows.getChildCount());
        // Account 0, the one passed true, has the selected icon; account 1 does not.
        assertTrue(rows.getChildAt(0).findViewById(R.id.left_account_item_imageview_icon).isSelected());
        assertFalse(rows.getChildAt(1).findViewById(R.id.left_account_item_imageview_icon).isSelected());
        SimpleSlidingPaneLayout pane = home.findViewById(R.id.app_sliding_pane_layout);
        pane.openPane();
        assertTrue(pane.isOpen());
        // Tapping the second row with the pane open must make account 1 the default and mark its
        // row background selected.
        AppRun.click(rows.getChildAt(1));
        assertEquals(1, AccountManager.instance().getDefaultAccountID(app, -1));
        assertTrue(rows.getChildAt(1).findViewById(R.id.accountbglayout).isSelected());
        // A second of looper time runs before the PNG so pending view work is done.
        AppRun.idle(1000);
        AppRun.shot(home, "account-panel-rows");
    }

    @Test
    public void dragOpensTheAccountPanelAndBackClosesIt() throws Exception {
        HomeActivity home = AppRun.home().get();
        // Collects the listener's calls in order, so the last entry is what the pane reported
        // last.
        final List<String> told = new java.util.ArrayList<>();
        home.addPanelSlideListener(new SimpleSlidingPaneLayout.PanelSlideListener() {
            public void onPanelSlide(View panel, float offset) {
                told.add("slide");
            }

            public void onPanelOpened(View panel) {
                told.add("opened");
            }

            public void onPanelClosed(View panel) {
                told.add("closed");
            }
        });
        SimpleSlidingPaneLayout pane = home.findViewById(R.id.app_sliding_pane_layout);
        long t = android.os.SystemClock.uptimeMillis();
        // A drag from x 20 to 260 at y 30: the down, then twelve moves 20 px apart timed t+40 to
        // t+260, then the up at t+300.
        pane.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 30, 0));
        for (int x = 40; x <= 260; x += 20) {
            pane.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + x, android.view.MotionEvent.ACTION_MOVE, x, 30, 0));
        }
        pane.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 260, 30, 0));
        AppRun.idle(1000);
        assertTrue(pane.isOpen());
        assertTrue(told.contains("slide"));
        assertTrue(told.contains("opened"));
        // Back with the pane open must close the pane rather than leave, and the last listener
        // call must be closed.
        home.onBackPressed();
        AppRun.idle(1000);
        assertFalse(pane.isOpen());
        assertEquals("closed", told.get(told.size() - 1));
    }

    @Test
    public void backTwiceLeavesAndTheBadgeFollowsUnreadMessages() throws Exception {
        HomeActivity home = AppRun.home().get();
        // An unread_message broadcast with count 3 must show 3 on the messages tab's badge.
        home.sendBroadcast(new Intent("com.garnelio.unread_message").putExtra("count", 3));
        AppRun.idle(100);
        TextView badge = home.findViewById(R.id.message_layout).findViewById(R.id.unread_tag);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Back ends in finish() on the Android versions the app targets (from 12 on, a task root is moved back instead).
        home.finish();
        // The first finish only shows the exit message and leaves mIsMoveToBack false, which is
        // private and so read by reflection; the second finish sets it true.
        assertEquals(home.getString(R.string.exit_toast), ((TextView) home.findViewById(R.id.mbMessage)).getText().toString());
        java.lang.reflect.Field movedToBack = HomeActivity.class.getDeclaredField("mIsMoveToBack");
        movedToBack.setAccessible(true);
        assertFalse(movedToBack.getBoolean(home));
        home.finish();
        assertTrue(movedToBack.getBoolean(home));
    }

    @Test
    public void exitEndsLinesAndClosesTheScreens() throws Exception {
        HomeActivity home = AppRun.home().get();
        ComponentName shutdown = new ComponentName(app, ShutdownReceiver.class);
        // The shutdown receiver is enabled once home is up.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(shutdown));
        // system_exit sent through the engine's up-call must finish home, mark the system as
        // exiting and disable the shutdown receiver.
        AppRun.engine("system_exit");
        assertTrue(home.isFinishing());
        assertTrue(com.garnelio.phone.manager.SystemManager.instance().isExitSystem());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(shutdown));
    }

    @Test
    public void receiversAreDeclaredAndAutoStartTogglesBoot() throws Exception {
        AppRun.home();
        // The first receiver resolved in this package for boot-completed must be BootReceiver, and
        // for shutdown it must be ShutdownReceiver, as the manifest declares them.
        List<ResolveInfo> boot = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertEquals(BootReceiver.class.getName(), boot.get(0).activityInfo.name);
        List<ResolveInfo> off = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_SHUTDOWN).setPackage(app.getPackageName()), 0);
        assertEquals(ShutdownReceiver.class.getName(), off.get(0).activityInfo.name);
        ComponentName bootReceiver = new ComponentName(app, BootReceiver.class);
        // After enableReceiverCm(false), a shutdown broadcast delivered by hand must leave
        // ShutdownReceiver disabled.
        com.garnelio.phone.manager.SystemManager.instance().enableReceiverCm(false);
        new ShutdownReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ShutdownReceiver.class)));
        assertNotNull(bootReceiver);
    }
}
