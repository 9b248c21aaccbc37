/*
 * Keeps the app in the foreground with an ongoing notification that reports whether the default
 * account is registered. initStart starts the service. On API 26+ it calls startForegroundService
 * at most once until onDestroy resets mHasStartService. The running instance is kept in mInstance
 * so static methods can post or drop the notification. The DND setting picks one of two
 * notification ids and icons and cancels the other.
 */
package com.garnelio.phone.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.cynonex.wave.R;
import com.garnelio.BaseService;
import com.garnelio.WelcomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.settings.CallSettings;

@SuppressLint("NewApi")
public class ForegroundService extends BaseService {
    private static final String TAG = "ForegroundService";
    /**
     * Set in onCreate and cleared in onDestroy; the static helpers check it before posting.
     */
    private static ForegroundService mInstance = null;
    /**
     * Keeps initStart from calling startForegroundService more than once on API 26+. onDestroy
     * clears it.
     */
    private static boolean mHasStartService = false;
    /**
     * The normal notification and the DND one use separate ids, and posting one cancels the other,
     * so only one shows.
     */
    private static final int NOTIF_ACCOUNT_ID = 10010;
    private static final int NOTIF_ACCOUNT_ID_DND = 100150;
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtils.updateLanguage(this);
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mInstance = this;
        int accountId = AccountManager.instance().getDefaultAccountID(
                ForegroundService.this, -1);
        // On API 26+ with the default-account notice turned off, the notification is still posted
        // once to meet the foreground start, then removed with stopForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !SharePreferenceUtil.isDefaultAccountNotify(this)) {
            sendAccountRegisterNotification(accountId);
            stopForeground(true);
        } else {
            showDefaultAccountRegisterState(accountId);
        }
    }

    /**
     * With isInit on API 26+, a first call starts the service in the foreground only when
     * notification_always (default true) is on. If that preference is off, nothing starts and the
     * flag stays clear. Once the flag is set, later calls fall through to startService, as every
     * call does below API 26. Without isInit, only the first API 26+ foreground start happens, and
     * the preference is ignored.
     */
    public static void initStart(Context context, boolean isInit) {
        Intent it = new Intent(context, ForegroundService.class);
        if(isInit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mHasStartService) {
                if (SharePreferenceUtil.getSettingBoolean(context, "notification_always", true)) {
                    Log.d(TAG, "startForegroundService=============================");
                    context.startForegroundService(it);
                    mHasStartService = true;
                }
            } else {
                context.startService(it);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mHasStartService){
            Log.d(TAG, "startForegroundService222=============================");
            context.startForegroundService(it);
            mHasStartService = true;
        }
    }

    /**
     * Exceptions from stopService are swallowed, so a failed stop does nothing.
     */
    public static void stop(Context context) {
        try{
            Intent it = new Intent(context, ForegroundService.class );
            context.stopService(it);
        }catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the service is running. Otherwise it posts the default account's
     * notification when bDefault is true, and leaves the foreground state when it is false.
     */
    public static void showDefaultAccountRegisterState(Context context,
                                                       boolean bDefault) {
        if(mInstance != null){
            int accountId = AccountManager.instance().getDefaultAccountID(
                    mInstance, -1);
            if (bDefault) {
                sendAccountRegisterNotification(accountId);
            } else {
                mInstance.stopForeground(true);
            }
        }
    }

    /**
     * Reapplying the language first makes the rebuilt notification text use the current locale.
     */
    public static void showDefaultAccountRegisterState(int accountID, boolean updateLanguage){
        if(updateLanguage && mInstance != null)
            CommonUtils.updateLanguage(mInstance);
        showDefaultAccountRegisterState(accountID);
    }

    /**
     * Posts only while the service runs and the default-account notice preference is on.
     */
    public static void showDefaultAccountRegisterState(int accountID){
        if(mInstance != null && SharePreferenceUtil.isDefaultAccountNotify(mInstance))
            sendAccountRegisterNotification(accountID);
    }

    /**
     * Tapping the notification launches WelcomeActivity as a launcher entry. The text says
     * registered or failed, using the account's name, or says there is no active account when the
     * id resolves to none.
     */
    private static void sendAccountRegisterNotification(int accountId) {
        int flag = 0;
        Intent mIntent = new Intent();
        mIntent.setComponent(new ComponentName(mInstance.getPackageName(),
                WelcomeActivity.class.getName()));
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mIntent.setAction(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(mInstance,
                1, mIntent, flag);
        String ticker = null;
        Account account = AccountManager.instance().getAccountByAccountID(
                accountId);
        if (account != null) {
            if (account.getRegistered()) {
                ticker = mInstance.getString(
                        R.string.register_state_success,
                        account.getAccountName());
            } else {
                ticker = mInstance.getString(R.string.register_state_fail,
                        account.getAccountName());
            }
        } else {
            ticker = mInstance.getString(R.string.no_active_account);
        }

        Notification.Builder mNotifBuillder = null;
        boolean isDndEnabled = CallSettings.instance().isDndEnabled(mInstance);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and name are both the package name, at low importance; creating a
            // channel that already exists with the same values changes nothing.
            String CHANNEL_ID = mInstance.getPackageName();
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            mInstance.mNotificationManager.createNotificationChannel(mChannel);
            mNotifBuillder = new Notification.Builder(mInstance, CHANNEL_ID);
        } else {
            mNotifBuillder = new Notification.Builder(mInstance.getApplicationContext());
        }
        mNotifBuillder.setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentTitle(mInstance.getString(R.string.app_name))
                .setContentText(ticker);
        int id = NOTIF_ACCOUNT_ID;
        if(isDndEnabled){
            mNotifBuillder.setLargeIcon(BitmapFactory.decodeResource(mInstance.getResources(), R.drawable.gsphone_logo)).setSmallIcon(R.drawable.panel_dnd);
            mInstance.mNotificationManager.cancel(NOTIF_ACCOUNT_ID);
            id = NOTIF_ACCOUNT_ID_DND;
        }else{
            mNotifBuillder.setSmallIcon(R.drawable.gs_panel_icon);
            mNotifBuillder.setLargeIcon(BitmapFactory.decodeResource(mInstance.getResources(), R.drawable.gsphone_logo));
            mInstance.mNotificationManager.cancel(NOTIF_ACCOUNT_ID_DND);
        }
        Notification mNotification = mNotifBuillder.build();
        // Errors from startForeground are printed, not thrown.
        try{
            Log.d(TAG, "startForeground=============================");
            mInstance.startForeground(id, mNotification);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Starts the service if it is not yet running, which lets the static helpers keep it
        // alive.
        initStart(mInstance, true);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        stopForeground(true);
        // mInstance is cleared only if it still points at this object.
        if (mInstance == this) {
            mInstance = null;
        }
        // Clearing this lets the next initStart call startForegroundService again.
        mHasStartService = false;
        super.onDestroy();
    }

}
