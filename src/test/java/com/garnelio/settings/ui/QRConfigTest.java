/*
 * Checks configuration by QR code, using ZXing to encode the codes. pick renders text as a QR
 * image into a cache file and hands it to QRCodeActivity as the gallery's result; the last two
 * tests instead write the code into a camera preview frame for MipcaCaptureActivity. The QR screen
 * decodes the text and either shows a dialog or shows the raw text; on success it finishes with a
 * result, which returned passes to the screen that started it. chooser or fromLdapScreen sets
 * home, qrScreen then captures qr and both pending requests, and pick, again and returned rely on
 * those fields.
 */
package com.garnelio.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.fenletro.app.zxing.ui.MipcaCaptureActivity;
import com.fenletro.app.zxing.ui.QRCodeActivity;
import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.RealBack;
import com.garnelio.account.AccountService;
import com.garnelio.connect.NvramJNI;
import com.garnelio.host.Engine;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Configuration from a QR code: a picture from the gallery or a camera frame, decoded and applied as an account or LDAP settings. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealBack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRConfigTest {

    /**
     * One account in the XML form the QR screen reads. Tests derive variants from it by string
     * replacement: another name, no Voicemail, no RegisterServer.
     */
    private static final String LAB = "<AccountConfig version=\"1\"><Account><AccountName>Lab</AccountName>"
            + "<DisplayName>Ann</DisplayName><RegisterServer>pbx.lab.lan</RegisterServer><OutboundServer>out.lab.lan</OutboundServer>"
            + "<UserID>2001</UserID><AuthID>a2001</AuthID><AuthPass>secret</AuthPass><Voicemail>*97</Voicemail>"
            + "<Dialplan>{ x+ }</Dialplan></Account></AccountConfig>";

    /** The screen that asked for a QR code, the QR screen, its request to the gallery and the request that started it. */
    private Activity home;
    private QRCodeActivity qr;
    private IntentForResult gallery;
    private IntentForResult asked;

    @Before
    public void setUp() throws Exception {
        AccountRun.freshNvram();
        // Camera info is cleared so no camera exists unless a test adds one, which the camera-less
        // scan test relies on.
        ShadowCamera.clearCameraInfo();
    }

    /** Account list → "+" → the chooser → its row with that title. */
    private NewAddAccountTypeFragment chooser(int row) throws Exception {
        // row is the string resource id of the chooser entry's title. home is taken from the
        // chooser, so later lookups and results use that activity.
        AccountFragment list = AccountRun.accountList();
        SettingsScreens.ok(list);
        NewAddAccountTypeFragment chooser = SettingsScreens.shown(list.getActivity(), NewAddAccountTypeFragment.class);
        home = chooser.getActivity();
        AccountRun.pick(chooser, home.getString(row));
        return chooser;
    }

    /** Settings → LDAP → "from a picture". */
    private void fromLdapScreen() throws Exception {
        LDAPFragment ldap = SettingsScreens.open(SettingsScreens.settingsTab(), "ldap_settings", LDAPFragment.class);
        home = ldap.getActivity();
        SettingsScreens.tap(ldap, "qr_code_picture");
        qrScreen();
    }

    /** The QR screen's button, which asks the gallery again. */
    private void again() {
        AppRun.click(qr.findViewById(R.id.start_scan));
        // A new gallery request replaces the one that pick already answered.
        gallery = shadowOf(qr).getNextStartedActivityForResult();
    }

    /** The QR screen the home screen started last; it asks the gallery for a picture at once. */
    private void qrScreen() {
        qr = AppRun.next(home, QRCodeActivity.class).get();
        // gallery is the QR screen's own request for a picture. asked is home's request that
        // started the QR screen, kept so that returned can answer it.
        gallery = shadowOf(qr).getNextStartedActivityForResult();
        asked = shadowOf(home).getNextStartedActivityForResult();
    }

    /** The gallery hands back a picture holding the text as a QR code. */
    private void pick(String text) throws Exception {
        // The QR screen must ask for image content of any image type.
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.intent.getAction() + " " + gallery.intent.getType());
        BitMatrix matrix = code(text);
        // code asks for size 0, so the matrix is the smallest that holds the text, quiet zone
        // included, and each module becomes a 4 × 4 pixel block. A 29-module matrix gives a 116 ×
        // 116 image.
        int side = matrix.getWidth() * 4;
        int[] pixels = new int[side * side];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i lies at column i % side and row i / side, and dividing each by 4 picks the
            // module: with side 116, i = 116 × 9 + 13 is row 9, column 13, which is module (3, 2).
            pixels[i] = matrix.get(i % side / 4, i / side / 4) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("qrcode", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Snapshots of the dialog and the modules text let waitFor end on either change, since
        // some results bring a new dialog and others only new text.
        String before = text(R.id.modules);
        android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
        shadowOf(qr).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        SettingsScreens.waitFor(() -> ShadowAlertDialog.getLatestDialog() != shown || !text(R.id.modules).equals(before));
    }

    private static BitMatrix code(String text) throws Exception {
        // Width and height 0 ask for the minimum size, and the UTF-8 hint fixes how the text is
        // encoded.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "utf-8"));
    }

    private String text(int id) {
        return ((TextView) qr.findViewById(id)).getText().toString();
    }

    /** Waits for the QR screen to finish and hands its result to the screen that asked for it. */
    private void returned() throws Exception {
        SettingsScreens.waitFor(() -> qr.isFinishing());
        // The QR screen's result code and intent are passed by hand to home as the answer to
        // asked, and idle lets home act on them.
        shadowOf(home).receiveResult(asked.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        AppRun.idle(100);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static List<String> rows(AlertDialog dialog) {
        // The dialog's list items are TextViews, built one by one through the adapter.
        ListView list = dialog.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    @Test
    public void pictureFromTheChooserAddsTheAccountItCarries() throws Exception {
        chooser(R.string.ucm_account_qr_code_picture);
        qrScreen();
        pick(LAB);
        assertEquals(home.getString(R.string.qr_code_result_label), text(R.id.result));
        assertEquals(home.getString(R.string.account_settings), text(R.id.modules));
        // With no account written, the dialog offers only to add, naming the account from the
        // code.
        assertEquals(home.getString(R.string.add_new_account) + " Lab", shadowOf(dialog()).getMessage().toString());
        // This call empties the recorded engine commands, so the later check sees only those sent
        // while applying.
        Engine.told();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returned();

        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals(home.getString(R.string.account_apply_succefully), SettingsScreens.toast(qr));
        String[] keys = AccountService.ACCOUNT_NVRAM[0];
        // Slot 0's keys 0, 1, 2, 4, 5, 6, 7 and 8 match LAB's fields in that order, key 0 ends as
        // 1, and the ringtone is set to the system default ringtone URI.
        assertEquals("1 Lab pbx.lab.lan 2001 a2001 secret *97 Ann", AccountRun.nv(keys[0], keys[1], keys[2], keys[4], keys[5], keys[6], keys[7], keys[8]));
        assertEquals("out.lab.lan", NvramJNI.nvramGet(AccountService.OUTBOUND_PROXY[0]));
        assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString(), NvramJNI.nvramGet(AccountService.RINGTONE_NVRAM[0]));
        assertEquals("{ x+ }", com.garnelio.settings.CallSettings.instance().getDialRule(0));
        // Applying the account sends two cfupdated commands and then restart_stack.
        assertEquals("cfupdated\ncfupdated\nrestart_stack\n", Engine.told());
        AccountFragment list = SettingsScreens.shown(home, AccountFragment.class);
        assertEquals("Lab", list.getPreferenceScreen().getPreference(0).getTitle());
    }

    @Test
    public void writtenAccountsAreOverwrittenOrJoinedInTheFirstFreeSlot() throws Exception {
        // Slots 0 and 2 are written, and slot 2 also gets *98 under key 7.
        AccountRun.saved(0, "Office", true, true);
        AccountRun.saved(2, "Home", true, true);
        NvramJNI.nvramSet(AccountService.ACCOUNT_NVRAM[2][7], "*98");
        chooser(R.string.ucm_account_qr_code_picture);
        qrScreen();
        pick(LAB);
        // The dialog lists one overwrite row per written account in slot order, then the add row.
        // Row 2 is add, which fills slot 1, the first free slot.
        assertEquals(List.of(home.getString(R.string.overwrite_account, "Office"), home.getString(R.string.overwrite_account, "Home"),
                home.getString(R.string.add_new_account)), rows(dialog()));
        dialog().getListView().performItemClick(null, 2, 2);
        returned();
        String[] keys = AccountService.ACCOUNT_NVRAM[1];
        assertEquals("1 Lab pbx.lab.lan 2001", AccountRun.nv(keys[0], keys[1], keys[2], keys[4]));

        chooser(R.string.ucm_account_qr_code_picture);
        qrScreen();
        pick(LAB.replace("Lab", "Lab2").replace("<Voicemail>*97</Voicemail>", ""));
        // Slots 0, 1 and 2 are now written, so there are four rows and row 2 overwrites Home in
        // slot 2. The code carries no Voicemail, and the check below shows that key 7 no longer
        // holds *98.
        assertEquals(4, rows(dialog()).size());
        dialog().getListView().performItemClick(null, 2, 2);
        returned();
        keys = AccountService.ACCOUNT_NVRAM[2];
        assertEquals("1 Lab2 pbx.lab.lan 2001", AccountRun.nv(keys[0], keys[1], keys[2], keys[4]));
        assertFalse("*98".equals(NvramJNI.nvramGet(keys[7])));
    }

    @Test
    public void ldapScreenAppliesTheLdapSettingsOfAPicture() throws Exception {
        fromLdapScreen();
        // Port "none" is stored as 389 in 8021, and Secret 1 is stored in 8037. The dialog's
        // message joins the LDAP title, "overwrite", " , " and "if continue".
        pick("<LdapConfig version=\"1\"><Name>cn=admin</Name><DisplayName>%cn</DisplayName><Secret>1</Secret>"
                + "<Server>ldap.lab.lan</Server><Port>none</Port><Password>pw</Password><Version>3</Version>"
                + "<FilterName>(cn=%)</FilterName><FilterNum>(tel=%)</FilterNum><NamePro>cn</NamePro><NumPro>tel</NumPro>"
                + "<Path>dc=lab</Path></LdapConfig>");
        assertEquals(home.getString(R.string.ldap_settings), text(R.id.modules));
        assertEquals(home.getString(R.string.ldap_settings) + " " + home.getString(R.string.overwrite) + " , " + home.getString(R.string.if_continue),
                shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returned();

        assertEquals(home.getString(R.string.ldap_apply_succefully), SettingsScreens.toast(qr));
        assertEquals("ldap.lab.lan 389 dc=lab cn=admin pw (cn=%) (tel=%) cn tel %cn 1",
                AccountRun.nv("8020", "8021", "8022", "8023", "8024", "8025", "8026", "8028", "8029", "8030", "8037"));
        // After applying, home shows the manual LDAP screen with the new values.
        NewLDAPSettingFragment settings = SettingsScreens.shown(home, NewLDAPSettingFragment.class);
        assertEquals("ldap.lab.lan", settings.findPreference("server_address").getSummary());
        assertEquals("dc=lab", settings.findPreference("base_dn").getSummary());
    }

    @Test
    public void textThatIsNoConfigurationForThisScreenIsShownAsItIs() throws Exception {
        fromLdapScreen();
        // Text that is not LDAP configuration is shown as it is under the qrcode_info label, and
        // the screen stays open.
        pick("Gate code 4711");
        assertEquals(home.getString(R.string.qrcode_info), text(R.id.result));
        assertEquals("Gate code 4711", text(R.id.modules));
        assertFalse(qr.isFinishing());

        again();
        // On the LDAP screen even a valid account configuration counts as plain text.
        pick(LAB);
        assertEquals(home.getString(R.string.qrcode_info), text(R.id.result));
        assertEquals(LAB, text(R.id.modules));

        again();
        // Web link text opens an ACTION_VIEW intent for the link instead of only being shown.
        pick("https://wiki.lab.lan/phones");
        Intent opened = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://wiki.lab.lan/phones", opened.getAction() + " " + opened.getDataString());
    }

    @Test
    public void accountConfigWithoutAUsableAccountFailsAndShowsItsText() throws Exception {
        chooser(R.string.ucm_account_qr_code_picture);
        qrScreen();
        // An AccountConfig with no Account still offers to add. Confirming fails, and the screen
        // switches to the scan-result label with the raw XML, which waitFor detects by the leading
        // "<".
        pick("<AccountConfig version=\"1\"></AccountConfig>");
        assertEquals(home.getString(R.string.add_new_account), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsScreens.waitFor(() -> text(R.id.modules).startsWith("<"));
        assertEquals(home.getString(R.string.account_apply_failed), SettingsScreens.toast(qr));
        assertEquals(home.getString(R.string.qr_code_scan_result), text(R.id.result));
        assertEquals("<AccountConfig version=\"1\"></AccountConfig>", text(R.id.modules));
        assertFalse(qr.isFinishing());

        again();
        // Without RegisterServer the add fails too, and slot 0 never gets user id 2001.
        String noServer = LAB.replace("<RegisterServer>pbx.lab.lan</RegisterServer>", "");
        pick(noServer);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsScreens.waitFor(() -> text(R.id.modules).equals(noServer));
        assertEquals(home.getString(R.string.qr_code_scan_result), text(R.id.result));
        assertEquals(home.getString(R.string.account_apply_failed), SettingsScreens.toast(qr));
        assertFalse(AccountRun.nv(AccountService.ACCOUNT_NVRAM[0][4]).contains("2001"));
    }

    @Test
    public void overwritingAnAccountWithAConfigThatFailsKeepsThatAccount() throws Exception {
        AccountRun.saved(0, "Office", true, true);
        chooser(R.string.ucm_account_qr_code_picture);
        qrScreen();
        String noServer = LAB.replace("<RegisterServer>pbx.lab.lan</RegisterServer>", "");
        pick(noServer);
        // Row 0 overwrites Office. The failed apply leaves the values AccountRun.saved wrote for
        // it in place.
        dialog().getListView().performItemClick(null, 0, 0);
        SettingsScreens.waitFor(() -> text(R.id.modules).equals(noServer));
        assertEquals(home.getString(R.string.account_apply_failed), SettingsScreens.toast(qr));
        String[] keys = AccountService.ACCOUNT_NVRAM[0];
        assertEquals("1 Office 127.0.0.1 1000", AccountRun.nv(keys[0], keys[1], keys[2], keys[4]));
    }

    @Test
    public void cameraScanWithoutACameraReturnsToTheChooser() throws Exception {
        // With no camera the capture screen finishes at once as cancelled. Passing that cancel to
        // the QR screen finishes it as well, and the chooser is visible again.
        NewAddAccountTypeFragment chooser = chooser(R.string.ucm_qr_code_scan);
        QRCodeActivity qr = AppRun.next(home, QRCodeActivity.class).get();
        MipcaCaptureActivity capture = AppRun.next(qr, MipcaCaptureActivity.class).get();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertTrue(qr.isFinishing());
        assertTrue(chooser.isVisible());
    }

    @Test
    public void cameraFrameWithACodeIsReadAndApplied() throws Exception {
        // One camera is registered, at index 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        chooser(R.string.ucm_qr_code_scan);
        qr = AppRun.next(home, QRCodeActivity.class).get();
        MipcaCaptureActivity capture = AppRun.next(qr, MipcaCaptureActivity.class).get();
        IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        asked = shadowOf(home).getNextStartedActivityForResult();
        // surfaceCreated with the preview view's holder makes the capture screen open its camera.
        // Reflection reads that camera from mCamera to get its preview size and its shadow.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
        AppRun.idle(100);
        java.lang.reflect.Field held = MipcaCaptureActivity.class.getDeclaredField("mCamera");
        held.setAccessible(true);
        Camera camera = (Camera) held.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The frame is sized for YUV 4:2:0: width × height luma bytes plus half as many chroma
        // bytes, so 640 × 480 gives 460800. Filling it with 0xff starts it all white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        BitMatrix matrix = code(LAB);
        for (int y = 0; y < matrix.getHeight() * 3; y++) {
            for (int x = 0; x < matrix.getWidth() * 3; x++) {
                // Each module becomes 3 × 3 luma pixels, offset 20 pixels from the top left, with
                // the row stride equal to the preview width; the code must fit inside the frame.
                frame[(y + 20) * size.width + x + 20] = matrix.get(x / 3, y / 3) ? 0 : (byte) 0xff;
            }
        }
        // The frame goes to the registered preview callback. The capture screen finishes with
        // RESULT_OK and the decoded text in the "result" extra.
        shadowOf(camera).invokePreviewCallback(frame);
        SettingsScreens.waitFor(() -> capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(LAB, shadowOf(capture).getResultIntent().getStringExtra("result"));

        // The capture result is passed by hand to the QR screen, which shows the add dialog;
        // confirming stores the account in slot 0.
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        SettingsScreens.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returned();
        assertEquals("Lab", NvramJNI.nvramGet(AccountService.ACCOUNT_NVRAM[0][1]));
    }
}
