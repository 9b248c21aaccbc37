/*
 * Process-wide singleton that owns the app's status-bar notifications for calls, missed calls,
 * messages and voicemail, plus a draggable floating overlay that reopens CallActivity. Creating it
 * through instance(Context) or initStart cancels any showing in-call notification, prepares the
 * overlay, and posts or clears the missed-call notification from the call-history unread count.
 * Each notification kind reuses one lazily built Notification.Builder and one fixed ID, so
 * repeated posts replace rather than stack. The overlay is attached only while LineStatusBase
 * reports active lines, and mIsShowStatusBarinfo keeps add and remove paired. stop clears the
 * notifications and the singleton.
 */
package com.garnelio.phone.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.common.Log;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.ui.CallActivity;

import java.lang.reflect.Field;

public class PhoneService {

    /**
     * Set by the constructor and cleared by stop; isReady and instance() only read it.
     */
    private static PhoneService mInstance;

    /**
     * Each notification kind is posted and cancelled under its own fixed ID, so a new post
     * replaces the previous one of that kind.
     */
    private static final int INCALL_NOTIF_ID = 10011;
    private static final int MESSAGE_NOTIF_ID = 10012;
    private static final int MISSCALL_NOTIF_ID = 10013;
    private static final int VOICEMAIL_NOTIF_ID = 10014;
    private Notification.Builder mMsgNotif;
    private Notification.Builder mIncallNotif;
    private Notification.Builder mMisscallNotif;
    private Notification.Builder mVoiceMailNotif;
    private Notification.Builder mNormalAccountNotif;

    private Context mContext;


    public Handler mHandler = new Handler();

    /**
     * True only while the overlay view is attached to the window manager; guards addView and
     * removeView so neither runs twice.
     */
    private boolean mIsShowStatusBarinfo;

    /**
     * Shared between the overlay's touch listener and updatePosition. x and y hold the latest raw
     * touch point, with y reduced by the status bar height, and mStartX/mStartY hold the touch
     * offset inside the view.
     */
    float y, x, mStartY, mStartX;

    private LinearLayout mNotificationLinearLayout;

    private LayoutParams mLp;

    private WindowManager mWindowManager;

    private NotificationManager mNotificationManager;

    /**
     * Registers itself as the singleton before building the overlay and posting the missed-call
     * notification.
     */
    private PhoneService(Context context) {
        Log.i("PhoneService", "init");
        mContext = context;
        mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(INCALL_NOTIF_ID);
        mInstance = this;
        initStatusBarReturnToPhone();
        showMisscallUnreadNotification();
    }

    public static boolean isReady() {
        boolean ready = mInstance != null;
        return ready;
    }

    /**
     * Never creates the service: it throws RuntimeException until instance(Context) or initStart
     * has run, and again after stop.
     */
    public static PhoneService instance() {
        if (!isReady()) {
            throw new RuntimeException("PhoneService not instantiated yet");
        }
        return mInstance;
    }

    /**
     * Creates lazily with the given context on the first call; later calls ignore the context and
     * return the existing instance.
     */
    public static PhoneService instance(Context context) {

        if (mInstance == null) {
            mInstance = new PhoneService(context);
        }
        return mInstance;
    }

    /**
     * Starts the foreground service first, then always builds a new PhoneService, replacing any
     * instance already set.
     */
    public static void initStart(Context context, boolean isInit) {
        ForegroundService.initStart(context, isInit);
        mInstance = new PhoneService(context);
    }

    /**
     * True after the missed-call notification is posted, and false after
     * cancelMisscallNotifcation.
     */
    boolean mMisscallNotificationShow = false;

    /**
     * 退出
     */
    public void stop(Context context) {
        // Cancels all four notification kinds and clears the singleton, so the next
        // instance(Context) builds a new one. Removing the overlay is left to
        // removeCallLineFromWindow.
        ForegroundService.stop(context);
        mNotificationManager.cancel(INCALL_NOTIF_ID);
        mNotificationManager.cancel(MESSAGE_NOTIF_ID);
        mNotificationManager.cancel(MISSCALL_NOTIF_ID);
        mNotificationManager.cancel(VOICEMAIL_NOTIF_ID);


        mInstance = null;
    }

    @SuppressLint({"NewApi", "LocalSuppress"})
    public void showCallLineNotification(String notice) {
        // The fixed parts are set once, on first use; later calls only change the title, time and
        // text and repost under INCALL_NOTIF_ID.
        if (mIncallNotif == null) {
            Intent intent = new Intent(mContext, CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pt = PendingIntent.getActivity(mContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 26 a channel is required. The package name serves as both channel ID and
            // name, and every notification kind here shares this one low-importance channel;
            // creating it again with the same ID leaves it in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = mContext.getPackageName();
                NotificationChannel mChannel = new NotificationChannel(channelID, channelID,
                        NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(mChannel);
                mIncallNotif = new Notification.Builder(mContext, channelID);
            } else {
                mIncallNotif = new Notification.Builder(mContext.getApplicationContext());
            }
            // Ongoing stops the user from swiping it away, so it stays until
            // cancelCallLineNotifcation or stop. Alert-once keeps each text update from sounding
            // again.
            mIncallNotif.setContentIntent(pt)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gsphone_logo))
                    .setSmallIcon(R.drawable.trac_talking_icon)
                    .setOnlyAlertOnce(true).setOngoing(true)
            ;
        }
        mIncallNotif.setContentTitle(mContext.getString(R.string.call_status));
        mIncallNotif.setWhen(System.currentTimeMillis());
        mIncallNotif.setContentText(notice);
        Notification notification = mIncallNotif.build();
        mNotificationManager.notify(INCALL_NOTIF_ID, notification);
    }

    /**
     * Posts the count under MISSCALL_NOTIF_ID. A tap opens HomeActivity with the extra
     * readMisscall set to true, and auto-cancel removes the notification after that tap.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    public void showMisscallUnreadNotification(int unreadCount, boolean selfChange) {
        Log.i("showMisscallUnreadNotification-unreadCount " + unreadCount);
        if (mMisscallNotif == null) {
            if (Build.VERSION.SDK_INT >= 26) {
                String channelID = mContext.getPackageName();
                NotificationChannel mChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(mChannel);
                mMisscallNotif = new Notification.Builder(mContext, channelID);
            } else {
                mMisscallNotif = new Notification.Builder(mContext.getApplicationContext());
            }

            //统一跳转到主界面
            Intent intent = new Intent(mContext, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("readMisscall", true);
            PendingIntent pt = PendingIntent.getActivity(mContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            mMisscallNotif.setContentIntent(pt)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gsphone_logo))
                    .setSmallIcon(R.drawable.miss_call)
                    .setDefaults(-1).setAutoCancel(true);
        }
        mMisscallNotif.setContentTitle(mContext.getString(R.string.unread_misscall_status));
        mMisscallNotif.setWhen(System.currentTimeMillis());
        // When selfChange is true, the defaults are cleared so the refresh is silent. When it is
        // false, -1, the all-defaults mask, brings back sound, vibration and lights. This
        // overrides the value set at creation on every call.
        if (selfChange) {
            mMisscallNotif.setDefaults(0);
        } else {
            mMisscallNotif.setDefaults(-1);
        }
        // The count fills the format argument of the detail string; for example, 3 unread calls
        // gives that string with 3 inserted.
        mMisscallNotif.setContentText(mContext.getString(R.string.unread_misscall_status_detail, unreadCount));
        Notification notification = mMisscallNotif.build();
        mNotificationManager.notify(MISSCALL_NOTIF_ID, notification);
        mMisscallNotificationShow = true;
    }

    public void showMisscallUnreadNotification() {
        showMisscallUnreadNotification(false);
    }

    /**
     * Reads the unread count from call history. A count of 0 or less cancels the notification
     * instead, so it never shows a zero count.
     */
    public void showMisscallUnreadNotification(boolean selfChange) {
        int unreadCount = CallHistoryDao.getUnreadMisscallCount(mContext);
        Log.i("showMisscallUnreadNotification unreadCount " + unreadCount);
        if (unreadCount > 0)
            showMisscallUnreadNotification(unreadCount, selfChange);
        else
            cancelMisscallNotifcation();
    }

    /**
     * The caller supplies the title, text, badge number and tap intent on every call, and each
     * repost under MESSAGE_NOTIF_ID replaces the previous one. getNotification builds it just as
     * build would.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    public void showMessageNotification(String title, String content, PendingIntent pendingIntent, int number) {
        if (mMsgNotif == null) {
            if (Build.VERSION.SDK_INT >= 26) {
                String channelID = mContext.getPackageName();
                NotificationChannel mChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(mChannel);
                mMsgNotif = new Notification.Builder(mContext, channelID);
            } else {
                mMsgNotif = new Notification.Builder(mContext.getApplicationContext());
            }
            mMsgNotif.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gsphone_logo))
                    .setSmallIcon(R.drawable.panel_new_message)
                    .setDefaults(-1).setAutoCancel(true);
        }
        mMsgNotif.setWhen(System.currentTimeMillis());
        mMsgNotif.setContentTitle(title);
        mMsgNotif.setContentText(content);
        mMsgNotif.setNumber(number);
        mMsgNotif.setContentIntent(pendingIntent);
        Notification notification = mMsgNotif.getNotification();
        mNotificationManager.notify(MESSAGE_NOTIF_ID, notification);
        Log.i("Notification is showing");
    }

    /**
     * Same pattern as the message notification, without a badge number, posted under
     * VOICEMAIL_NOTIF_ID.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    public void showVoiceMailNotification(String title, String content, PendingIntent pendingIntent, int number) {
        if (mVoiceMailNotif == null) {
            if (Build.VERSION.SDK_INT >= 26) {
                String channelID = mContext.getPackageName();
                NotificationChannel mChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(mChannel);
                mVoiceMailNotif = new Notification.Builder(mContext, channelID);
            } else {
                mVoiceMailNotif = new Notification.Builder(mContext.getApplicationContext());
            }
            mVoiceMailNotif.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gsphone_logo))
                    .setSmallIcon(R.drawable.ab_messages_normal)
                    .setDefaults(-1).setAutoCancel(true);
        }
        mVoiceMailNotif.setWhen(System.currentTimeMillis());
        mVoiceMailNotif.setContentTitle(title);
        mVoiceMailNotif.setContentText(content);
        mVoiceMailNotif.setContentIntent(pendingIntent);
        Notification notification = mVoiceMailNotif.getNotification();
        mNotificationManager.notify(VOICEMAIL_NOTIF_ID, notification);
    }

    public void cancelMessageNotifcation() {
        mNotificationManager.cancel(MESSAGE_NOTIF_ID);
    }

    public void cancelVoiceMailNotifcation() {
        mNotificationManager.cancel(VOICEMAIL_NOTIF_ID);
    }

    /**
     * Also resets mMisscallNotificationShow so the flag matches what is on screen.
     */
    public void cancelMisscallNotifcation() {
        mNotificationManager.cancel(MISSCALL_NOTIF_ID);
        mMisscallNotificationShow = false;
    }

    public void cancelCallLineNotifcation() {
        mNotificationManager.cancel(INCALL_NOTIF_ID);
    }

    /**
     * Builds the overlay once per service instance but does not attach it; addCallLineToWindow
     * attaches it using the mLp prepared at the end of this method.
     */
    @SuppressLint("InflateParams")
    private void initStatusBarReturnToPhone() {
        final int barHeight = getStatusBarHeight();
        mNotificationLinearLayout = (LinearLayout) ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.statusbar_notification, null);
        // A tap sends a PendingIntent for CallActivity from the service context; a cancelled
        // intent is only logged.
        mNotificationLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                PendingIntent pt = PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pt.send(mContext, 0, null);
                } catch (CanceledException e) {
                    e.printStackTrace();
                    Log.i("CallActivity", "" + e.getMessage());
                }
            }
        });
        mNotificationLinearLayout.setOnTouchListener(new OnTouchListener() {
            int mLpX;
            int mLpY;
            boolean mReturn = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                x = event.getRawX();
                y = event.getRawY() - barHeight;
                switch (event.getAction()) {
                    // Records where in the view the finger landed and where the window was. The
                    // drag keeps that offset, and UP can measure how far the window moved.
                    case MotionEvent.ACTION_DOWN:
                        mReturn = false;
                        mStartX = event.getX();
                        mStartY = event.getY();
                        mLpX = mLp.x;
                        mLpY = mLp.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updatePosition();
                        break;

                    case MotionEvent.ACTION_UP:
                        mStartY = 0;
                        mStartX = 0;
                        // a drag of more than a few pixels consumes the event so no click fires
                        if (Math.abs(mLpX - mLp.x) > 5 || Math.abs(mLpY - mLp.y) > 5) {
                            mReturn = true;
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the view's own click handling run, so only a real drag
                // suppresses the click.
                return mReturn;
            }
        });
        mLp = new LayoutParams();
        // From API 26, overlays must use TYPE_APPLICATION_OVERLAY; below that, the phone-priority
        // type is used. Either one needs the draw-over-other-apps permission when added.
        if (Build.VERSION.SDK_INT >= 26) {
            mLp.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLp.type = LayoutParams.TYPE_PRIORITY_PHONE;
        }
        // Not-focusable leaves key input with the app below, and not-touch-modal passes touches
        // outside the small overlay on to other windows.
        mLp.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLp.format = PixelFormat.TRANSLUCENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Sizes are raw pixels, not scaled for density: 130 square from API 23, and 100 below.
            mLp.width = 130;
            mLp.height = 130;
        } else {
            mLp.width = 100;
            mLp.height = 100;
        }

        mLp.x = 0;
        mLp.y = 0;
        // Top-left gravity makes mLp.x and mLp.y plain offsets from the top-left corner, which
        // matches how updatePosition computes them; the overlay starts at 0,0.
        mLp.gravity = Gravity.TOP | Gravity.LEFT;
    }

    private void updatePosition() {
        // The window origin is the touch point minus the touch offset inside the view, so the view
        // stays under the finger. For example, a press at 20,30 inside the view and a raw point of
        // 300,524 with a 24-pixel bar give x 280 and y 470.
        mLp.x = (int) (x - mStartX);
        mLp.y = (int) (y - mStartY);
        // Any failure, for instance when the view is not attached, is swallowed, and only mLp
        // keeps the new position.
        try {
            mWindowManager.updateViewLayout(mNotificationLinearLayout, mLp);
        } catch (Exception e) {

        }
    }

    public void removeCallLineFromWindow() {

        // The flag prevents removeView on a view that was never added, which the window manager
        // would reject with an exception.
        if (mIsShowStatusBarinfo) {
            mWindowManager.removeView(mNotificationLinearLayout);
            mIsShowStatusBarinfo = false;
        }
    }

    /**
     * Checks only the active lines and attachment state. Unlike addCallLineToWindow, it does not
     * consult StateCache.ISCALLSHOW.
     */
    public boolean isNeedAddCallLineToWindow() {
        int actCount = LineStatusBase.instance().getActiveLineCount();
        if (actCount > 0 && !mIsShowStatusBarinfo) {
            return true;
        }
        return false;
    }

    // 添加窗口
    public void addCallLineToWindow() {
        int actCount = LineStatusBase.instance().getActiveLineCount();
        // The overlay is added only with at least one active line, when it is not already
        // attached, and while the call screen is not flagged as showing.
        if (actCount > 0 && !mIsShowStatusBarinfo && !StateCache.ISCALLSHOW) {
            mWindowManager.addView(mNotificationLinearLayout, mLp);
            mIsShowStatusBarinfo = true;
        }
    }

    // 获取系统状态栏高度
    private int getStatusBarHeight() {
        // Reads the platform's internal status_bar_height dimension by reflection and converts it
        // to pixels. Any failure prints the trace and returns 0, so the drag math then applies no
        // offset.
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int statusBarHeightResId = Integer.parseInt(field.get(o).toString());
            statusBarHeight = mContext.getResources().getDimensionPixelSize(statusBarHeightResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }
}
