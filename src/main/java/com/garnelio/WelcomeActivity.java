/*
 * Startup screen that makes sure runtime permissions and the draw-over-other-apps permission are
 * in place before opening HomeActivity. setPermissions requests any missing runtime permissions.
 * onRequestPermissionsResult then accepts a denial of contacts or location, and otherwise either
 * shows a dialog leading to the app settings page or moves on to the overlay check. Returns from
 * either settings screen arrive in onActivityResult, which repeats the matching check, so the flow
 * loops until everything is granted or the user exits. Once all checks pass, handleMain waits 500
 * ms and toMain opens the home screen.
 */
package com.garnelio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.cynonex.wave.R;
import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.manager.SystemManager;

import java.util.ArrayList;

/**
 * first Welcome of this application, check permissions and start main activity.
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Request code for the overlay settings screen, matched again in onActivityResult.
     */
    public static final int PERMISSION_OVERLAY_GRANTED_OK = 1000100;

    /**
     * Request code for the app details settings page; its result restarts the permission check.
     */
    private static final int CODE_REQUEST_APP_PERMISSION = 2000;
    private AlertDialog mPermissionAlertDialog;
    /**
     * Request code for the runtime permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_OK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Hides the navigation bar before the content is set up.
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // true is passed only here, which makes the wider permission list possible on the first
        // check.
        setPermissions(true);
    }

    private void handleMain() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toMain();
            }
        }, 500);
    }

    @SuppressLint("NewApi")
    private void setPermissions(boolean isOnCreate) {
        // Runtime permissions apply only above API 22; on older versions the flow goes straight to
        // the overlay check, which then also passes.
        if (Build.VERSION.SDK_INT > 22) {
            String wifiSSID = SharePreferenceUtil.getSaveWifiSSID(this);
            String[] temp = PermissionUtil.PERMISSION_ALL_23;
            // Example: on API 28, on the first check and with a saved Wi-Fi SSID,
            // PERMISSION_ALL_27 is checked; when called from onActivityResult, PERMISSION_ALL_23
            // is always used.
            if (Build.VERSION.SDK_INT >= 27 && isOnCreate && !TextUtils.isEmpty(wifiSSID)) {
                temp = PermissionUtil.PERMISSION_ALL_27;
            }
            ArrayList<String> noPermissions = new ArrayList<>();

            for (String permission : temp) {
                if (checkSelfPermission(permission) !=PackageManager.PERMISSION_GRANTED) {
                    noPermissions.add(permission);
                }
            }
            if(noPermissions.size() > 0) {
                final String[] array = new String[noPermissions.size()];
                for (int i = 0; i < noPermissions.size(); i++) {
                    array[i] = noPermissions.get(i);
                }
                Handler handler = new Handler();
                // The request fires after one second, and the return stops the overlay check until
                // the answers arrive in onRequestPermissionsResult.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Log.d("MyService kkkkkkkkkkkkkkkkkkk");
                        requestPermissions(array, PERMISSION_OK);
                    }
                }, 1000);
                return;
            }
        }
        // Reached only when no runtime permission is missing.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            showOverlayDialog();
        } else {
            handleMain();
        }
    }

    private void requestOverlayPermission(int requestCode) {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_OK) {
            ArrayList<String> noPermissions = new ArrayList<>();
            ArrayList<String> hasPermissions = new ArrayList<>();
            // Each permission is checked again with checkSelfPermission rather than read from
            // grantResults.
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    noPermissions.add(permission);
                } else {
                    hasPermissions.add(permission);
                }
            }
            // Contacts permissions are optional, so denying them never blocks startup.
            noPermissions.remove(Manifest.permission.READ_CONTACTS);
            noPermissions.remove(Manifest.permission.WRITE_CONTACTS);

            // A location denial removes the saved SSID, starts network status with false and shows
            // a notice, so it also never blocks startup. Example: denying only fine location still
            // lets startup continue.
            if (noPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                    || noPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                SharePreferenceUtil.removeString(this, "wifi_ssid");
                NetWorkStatusHelper.initNetWorkStatus(this, false);
                noPermissions.remove(Manifest.permission.ACCESS_FINE_LOCATION);
                noPermissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
                Toast.makeText(this, com.cynonex.wave.R.string.no_location , 1).show();
            } else if (hasPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                NetWorkStatusHelper.initNetWorkStatus(this);
            }

            // Any other denied permission stops the flow at the dialog, which leads to the
            // settings page.
            if (noPermissions.size() > 0 ) {
                showPermissionDialog();
                return;
            }else if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                showOverlayDialog();
            } else {
                handleMain();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CODE_REQUEST_APP_PERMISSION) {
            // false always selects the base permission list on the recheck.
            setPermissions(false);
        } else if (requestCode == PERMISSION_OVERLAY_GRANTED_OK) {
            // Until the overlay permission is granted, the dialog comes back after each return
            // from settings.
            if (Settings.canDrawOverlays(this)) {
                handleMain();
            } else {
                showOverlayDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole system instead of just closing this screen.
        SystemManager.instance(this).exitSystem();
    }

    private void showPermissionDialog() {
        mPermissionAlertDialog = new AlertDialog.Builder(this).
                setTitle(R.string.prompt).
                setMessage(getString(R.string.promt_permission)).
                setPositiveButton(R.string.open_permission, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        Log.i("dialog open permission!");
                        if(!Utils.isFastDoubleClick()){
                            dialog.dismiss();
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            // The result comes back under CODE_REQUEST_APP_PERMISSION, which
                            // reruns setPermissions.
                            startActivityForResult(intent, CODE_REQUEST_APP_PERMISSION);
                        }
                    }
                }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        SystemManager.instance(WelcomeActivity.this).exitSystem();
                    }
                }).create();
        mPermissionAlertDialog.show();
    }

    private void showOverlayDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).
                setTitle(R.string.prompt).
                setMessage(getString(R.string.promt_overlay_permission)).
                setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        requestOverlayPermission(PERMISSION_OVERLAY_GRANTED_OK);
                    }
                }).create();
        // The dialog cannot be cancelled, so the settings button is the only way forward.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * to main activity.
     */
    private void toMain() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Tells the home screen through the "linebusy" extra when any line is busy at launch.
        if (LineStatusBase.instance().isAnyLineBusy()) {
            homeIntent.putExtra("linebusy", true);
        }
        startActivity(homeIntent);
        // Finishing before the transition keeps this screen out of the back stack, so back from
        // home cannot return here.
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
