/*
 * Restarts the current activity to apply a theme or language change, applies the saved language
 * choice to the app's resource configuration, and offers device and fragment checks. Both restart
 * paths require the activity to be a HomeActivity. Each relaunches the activity's own class with a
 * boolean extra so the new instance knows why it started.
 */
package com.garnelio.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garnelio.HomeActivity;
import com.garnelio.PhoneApplication;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.Locale;

public class CommonUtils {

    private static final String LANGUAGE_SHAREDPREFERENCE_KEY = "language_value";

    public static void changeToTheme(Activity mContext, int theme) {
        // Cached colours are cleared before the restart so the relaunched activity reads the
        // colours of the new theme.
        ColorsController.clearColorSetting(mContext);

        Intent intent = null;
        ((HomeActivity) mContext).finishDirect();

        // Relaunches the same activity class with the "changetheme" extra; the cast above throws
        // ClassCastException for any activity that is not a HomeActivity.
        intent = new Intent(mContext, mContext.getClass());
        intent.putExtra("changetheme", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void changeLanguage(Activity mContext) {

        // Unlike changeToTheme, this also calls finish() on the activity after finishDirect and
        // before starting the replacement.
        Intent intent = new Intent(mContext, mContext.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("changelanguage", true);

        ((HomeActivity) mContext).finishDirect();
        mContext.finish();
        mContext.startActivity(intent);
    }

    /**
     * Treats the device as a tablet whenever no device id comes back. A null id gives true, as
     * does a null TelephonyManager or any exception from getDeviceId, such as a SecurityException
     * without phone-state permission.
     */
    public static boolean isPad(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CommonUtils", "Exception e ：" + e);
        }
        if (deviceId != null) {
            return false;
        }
        return true;
    }

    public static void updateLanguage(Context mContext) {

        // If the stored value is not a String, getString throws ClassCastException, the key is
        // removed, and language stays "auto".
        String language = "auto";
        try{
            language = SharePreferenceUtil.getString(mContext, LANGUAGE_SHAREDPREFERENCE_KEY,
                    "auto");
        }catch (ClassCastException e){
            e.printStackTrace();
            SharePreferenceUtil.removeInt(mContext,LANGUAGE_SHAREDPREFERENCE_KEY);
        }

        final Resources resources = mContext.getResources();
        final Configuration config = resources.getConfiguration();
        boolean isNeedUpdate = false;

        // Stays at Locale.getDefault() when the application context is not a PhoneApplication,
        // because the failed cast is caught.
        Locale systemLocale = Locale.getDefault();

        try {
            PhoneApplication mApplication = (PhoneApplication) mContext.getApplicationContext();
            systemLocale = mApplication.getLocale();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Two comparison styles are used. us, fr, it, tw and zh compare by object identity, so an
        // equal but distinct Locale is reassigned. The other codes compare only the language, so
        // choosing "ar" while the locale is ar-EG changes nothing.
        if("auto".equals(language)){
            if(config.locale!=systemLocale){
                config.locale = systemLocale;
                isNeedUpdate = true;
            }
        }else if ("us".equals(language)) {
            if (!(config.locale == Locale.US)) {
                config.locale = Locale.US;
                isNeedUpdate = true;
            }
        } else if ("fr".equals(language)) {
            if (!(config.locale == Locale.FRENCH)) {
                config.locale = Locale.FRENCH;
                isNeedUpdate = true;
            }
        } else if ("ar".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "ar")) {
                config.locale = new Locale("ar");
                isNeedUpdate = true;
            }
        } else if("it".equals(language)){
            if (!(config.locale == Locale.ITALIAN)) {
                config.locale = Locale.ITALIAN;
                isNeedUpdate = true;
            }
        } else if("pl".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "pl")) {
                config.locale = new Locale("pl");
                isNeedUpdate = true;
            }
        } else if ("de".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "de")) {
                config.locale = new Locale("de");
                isNeedUpdate = true;
            }
        } else if ("ru".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "ru")) {
                config.locale = new Locale("ru");
                isNeedUpdate = true;
            }
        } else if ("es".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "es")) {
                config.locale = new Locale("es");
                isNeedUpdate = true;
            }
        } else if ("pt".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "pt")) {
                config.locale = new Locale("pt");
                isNeedUpdate = true;
            }
        } else if ("tw".equals(language)) {
            if (!(config.locale == Locale.TAIWAN)) {
                config.locale = Locale.TAIWAN;
                isNeedUpdate = true;
            }
        } else if ("zh".equals(language)) {
            if (!(config.locale == Locale.CHINA)) {
                config.locale = Locale.CHINA;
                isNeedUpdate = true;
            }
        } else if ("tr".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "tr")) {
                config.locale = new Locale("tr");
                isNeedUpdate = true;
            }
        } else if("uk".equals(language)) {
            if (!TextUtils.equals(config.locale.getLanguage(), "uk")) {
                config.locale = new Locale("uk");
                isNeedUpdate = true;
            }
        } else {
            // Any unrecognised stored code behaves like "auto" and uses the system locale.
            if(config.locale!=systemLocale){
                config.locale = systemLocale;
                isNeedUpdate = true;
            }
        }

        // The Configuration from getConfiguration was mutated in place above; updateConfiguration
        // runs only when a branch changed it.
        if(isNeedUpdate){
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

    }

    /**
     * Above API 24 the caller's flag is replaced by the fragment's current visibility; on API 24
     * and below, the passed value is returned unchanged.
     */
    public static boolean isHiddenFragment(Fragment fragment, boolean isHidden) {
        if (Build.VERSION.SDK_INT > 24)
            isHidden = !fragment.isVisible();
        return isHidden;
    }

}
