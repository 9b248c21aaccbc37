package com.garnelio.upgrade;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cynonex.wave.R;
import com.garnelio.common.HttpNetUtils;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Checks the update server for a newer version and offers it. The server answers with key=value
 * lines (java.util.Properties): versionCode, versionName, updateUrl, googleplayUrl, description.
 */
public class VersionManager {
    private static final String TAG = "VersionManager";

    /**
     * Where the newest version's info is fetched; a run may point it at its own server.
     */
    public static String UPDATE_INFO_URL = "http://update.softphone-config.example/android/version.cfg";

    private static VersionManager mInstance;

    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private AlertDialog mDialog;
    /**
     * Raised by each check and by onStop; a result is shown only if no other raise came after it.
     */
    private int mCheckSerial;

    /**
     * The last Context passed is the one the dialog and toasts use.
     */
    public static VersionManager instance(Context context) {
        if (mInstance == null) {
            mInstance = new VersionManager();
        }
        mInstance.mContext = context;
        return mInstance;
    }

    /**
     * Runs the check in the background. Without userInitiated only a newer version is reported;
     * with it, "already the newest" and "server can't be reached" are told too.
     */
    public void checkUpdateVersion(final boolean userInitiated) {
        final Context context = mContext;
        final int serial = ++mCheckSerial;
        final String currentVersion = UpdateHelper.getVersionName(context);
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                final UpdateInfo info = getUpdateInfo();
                final boolean newer = info != null
                        && compareVersion(info.getVersionName(), currentVersion) > 0;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serial != mCheckSerial) {
                            return;
                        }
                        if (info == null) {
                            if (userInitiated) {
                                Toast.makeText(context, R.string.getupdateserverinfofail, Toast.LENGTH_SHORT).show();
                            }
                        } else if (newer) {
                            showUpdateDialog(context, info);
                        } else if (userInitiated) {
                            Toast.makeText(context, R.string.already_newversion, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    public void onStop() {
        mCheckSerial++;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Null when the server can't be reached, doesn't answer 200 or names no version.
     */
    private static UpdateInfo getUpdateInfo() {
        try {
            HttpNetUtils.ResposeInfo response = HttpNetUtils.requestServer(UPDATE_INFO_URL);
            if (response.getResponseCode() != 200) {
                return null;
            }
            Properties properties = new Properties();
            InputStream in = response.getInputStream();
            try {
                properties.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
            UpdateInfo info = new UpdateInfo();
            info.setVersionCode(Integer.parseInt(properties.getProperty("versionCode", "0").trim()));
            info.setVersionName(properties.getProperty("versionName"));
            info.setUpdateUrl(properties.getProperty("updateUrl"));
            info.setGoogleplayUrl(properties.getProperty("googleplayUrl"));
            info.setDescription(properties.getProperty("description"));
            Log.i(TAG, "server version: " + info.getVersionName());
            return TextUtils.isEmpty(info.getVersionName()) ? null : info;
        } catch (Exception e) {
            Log.e(TAG, "getUpdateInfo", e);
            return null;
        }
    }

    /**
     * Compares dot-separated versions part by part by their digits, a missing part counting 0:
     * "1.10" > "1.9", "2.0" == "2".
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? versionPart(x[i]) : 0;
            long q = i < y.length ? versionPart(y[i]) : 0;
            if (p != q) {
                return p > q ? 1 : -1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.length() == 0 ? 0 : Long.parseLong(digits);
    }

    private void showUpdateDialog(final Context context, final UpdateInfo info) {
        String message = context.getString(R.string.upgrademessage);
        if (!TextUtils.isEmpty(info.getDescription())) {
            message += "\n\n" + context.getString(R.string.upgradedescription) + "\n"
                    + info.getDescription();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.upgradetitle)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openDownload(context, info);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
        mDialog.show();
    }

    /**
     * Opens the download address, else the store page, in a viewer.
     */
    private static void openDownload(Context context, UpdateInfo info) {
        String url = TextUtils.isEmpty(info.getUpdateUrl()) ? info.getGoogleplayUrl() : info.getUpdateUrl();
        if (!TextUtils.isEmpty(url)) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "openDownload " + url, e);
            }
        }
        Toast.makeText(context, R.string.downloadnewversionfail, Toast.LENGTH_SHORT).show();
    }
}
