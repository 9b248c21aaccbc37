/*
 * Registers a guest VoIP account with a remote HTTP service and writes the returned SIP
 * credentials into the first unwritten local account slot. The public doConfigCheckDownload keeps
 * the caller's context, handler, email and name in fields, shows a progress dialog and checks that
 * a slot is free. It then builds a signed query URL and fetches it on a ThreadManager worker. The
 * reply goes to parseSuccessJson, which saves through doSaveAction, or to parseErrorJson, which
 * may retry. Failures post codes to mHandler, which closes the dialog and shows a toast, but only
 * when isNetChange is false. Success reaches the caller's handler as MSG_ADD_IPV_SUCCESS.
 */
package com.garnelio.settings.provision;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cynonex.wave.R;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.Base64Util;
import com.garnelio.common.HttpNetUtils;
import com.garnelio.common.Log;
import com.garnelio.common.MD5;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Utils;
import com.garnelio.settings.AudioCodecManager;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IPVideoTalkHelper {

    private static final String TAG = "IPVideoTalkHelper";

    /**
     * Sent only to the caller's handler, never to mHandler, so sharing the value 0 with
     * REGISTER_FAILED does not collide.
     */
    public static final int MSG_ADD_IPV_SUCCESS = 0;
    /**
     * Failure codes posted to mHandler; each one selects the toast that mHandler shows.
     */
    private static final int REGISTER_FAILED = 0;
    private static final int ADD_ACCOUNT_NULL = 1;
    private static final int SIP_SERVER_NULL = 2;
    private static final int NO_MORE_ACCOUNT = 3;
    private static final int ACCOUNT_EXIST = 4;
    private static final int NO_NETWORK = 5;

    /**
     * Lazily creates one shared instance on the first call and returns it afterwards, so the
     * fields always hold the state of the latest request.
     */
    public static IPVideoTalkHelper instance() {
        if (mIpVideoTalkHelper == null) {
            mIpVideoTalkHelper = new IPVideoTalkHelper();
        }
        return mIpVideoTalkHelper;
    }

    private IPVideoTalkHelper() {

    }

    /**
     * Moves the local time back by the zone and daylight offsets so the formatted wall time is
     * UTC; at UTC+8, for example, a local 20:00 prints as 12:00. Returns null if formatting
     * throws.
     */
    private String getUTCTimeStr() {
        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

        String date = null;
        try {
            date = mDateFormat.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    /**
     * Runs the HTTP request on a ThreadManager worker only when the network is up and a URL could
     * be built; otherwise it reports NO_NETWORK or REGISTER_FAILED, and stays silent on a
     * network-change run.
     */
    private void doConfigCheckDownload(boolean isNetChange, String time) {
        if (!NetWorkStatusHelper.isNetAvailable(mContext)) {
            Log.d(TAG, "doConfigCheckDownload no net !");
            if (!isNetChange) {
                mHandler.sendEmptyMessage(NO_NETWORK);
            }
            return;
        }
        // getConfigUrl returns null when the name or email is empty, and that case ends below as
        // REGISTER_FAILED.
        final String configPath = getConfigUrl(time);

        if (!TextUtils.isEmpty(configPath)) {
            ThreadManager.execute(new Runnable() {
                @Override
                public void run() {
                    getIPVideoTalkAccount(configPath, isNetChange);
                }
            });
        } else if (!isNetChange) {
            mHandler.sendEmptyMessage(REGISTER_FAILED);
        }

    }

    /**
     * Called on the worker thread, and again on the same thread by parseErrorJson when it retries.
     * It reads the whole body, then routes it by whether the text contains the substring data.
     */
    private void getIPVideoTalkAccount(String uri, boolean isNetChange) {
        InputStream istream = null;
        try {
            // the full uri carries the app secret, so only the base address is logged
            Log.i(TAG, "uri:" + IPVIDEOTALK_URI);
            Map<String, String> map = new HashMap<String, String>();
            HttpNetUtils.ResposeInfo response = HttpNetUtils.requestServer(uri, map);

            int reponseCode = response.getResponseCode();
            Log.i(TAG, "reponseCode---" + reponseCode);
            if (response != null) {
                istream = response.getInputStream();
                int responseCode = response.getResponseCode();
                // Any status other than 200 ends the attempt before the body is read.
                if (responseCode != 200) {
                    Log.i(TAG, "getResponseCode :" + responseCode);
                    if (!isNetChange) {
                        mHandler.sendEmptyMessage(REGISTER_FAILED);
                    }
                    return;
                }
            }
            String result = convertStreamToString(istream);
            // the response holds the SIP password, so only its length is logged
            Log.i(TAG, "result length:" + result.length());
            // This is a plain substring test, so a body containing data anywhere goes to the
            // success parser; that parser turns its JSON errors into REGISTER_FAILED.
            if (result.contains("data")) {
                parseSuccessJson(result, isNetChange);
            } else {
                parseErrorJson(result, isNetChange);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception:" + e.toString());
            if (!isNetChange) {
                mHandler.sendEmptyMessage(REGISTER_FAILED);
            }
            e.printStackTrace();
        } finally {
            // convertStreamToString already closes the stream after reading, so this close matters
            // for the non-200 return and for exceptions.
            try {
                if (istream != null)
                    istream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared instance returned by instance().
     */
    private static IPVideoTalkHelper mIpVideoTalkHelper;

    /**
     * Compact 14-digit pattern used for the time stamp that is both sent and signed; the time part
     * of 12:00:05 becomes 120005.
     */
    private static DateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Base request address; the query parameters are appended directly after its trailing question
     * mark.
     */
    public static String IPVIDEOTALK_URI = "http://api.meetings.example/xmeeting/user/voip_tourist?";
    /**
     * Rebuilt on every public call. It is shown only for user-started requests and closed by
     * dissmissProgress on every reported outcome and on success.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Application context, so the helper does not keep the caller's activity alive.
     */
    private Context mContext;

    /**
     * Email and name of the latest request; they are used in the signed URL and saved to
     * preferences after a successful save.
     */
    private String mEmail;
    private String mName;

    /**
     * Caller's handler; it only ever receives MSG_ADD_IPV_SUCCESS.
     */
    private Handler mSucceedHandler;

    /**
     * Entry point. Each call overwrites the shared fields, so overlapping calls share one email,
     * name, dialog and handler. A network-change run (isNetChange true) shows no dialog and
     * reports no failures.
     */
    public void doConfigCheckDownload(Context context, boolean isNetChange, Handler handler,
            String email,
            String name) {
        mSucceedHandler = handler;
        mProgressDialog = new ProgressDialog(context);

        mContext = context.getApplicationContext();

        mProgressDialog.setMessage(context.getResources().getString(R.string.loading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        if (!isNetChange) {
            mProgressDialog.show();
        }
        mEmail = email;
        mName = name;
        Log.i("isNetChange:" + isNetChange);
        // With no provisioned slot recorded yet (-1), the code checks before any network call that
        // some slot is unwritten, so the user sees NO_MORE_ACCOUNT at once. With a recorded slot
        // the request goes ahead, and doSaveAction removes that account before it picks a slot.
        if (SharePreferenceUtil.getIPTalkAccount(mContext) == -1) {
            AccountManager am = AccountManager.instance();
            int accountIndex = -1;
            Account[] accounts = am.getAccounts();
            // Picks the lowest unwritten index; if slots 0 and 1 are written and 2 is not,
            // accountIndex becomes 2.
            for (int j = 0; j < accounts.length; j++) {
                if (!accounts[j].getAccountWritten()) {
                    accountIndex = j;
                    break;
                }
            }
            if (accountIndex == -1) {
                if (!isNetChange) {
                    mHandler.sendEmptyMessage(NO_MORE_ACCOUNT);
                }
                return;
            }
        }
        doConfigCheckDownload(isNetChange, getUTCTimeStr());
    }

    /**
     * Static flag that is set while an account is being written. A save that arrives in that time
     * is only logged and dropped.
     */
    private static boolean mLock = false;

    /**
     * Checks the server's values, removes any earlier provisioned account, then writes the new
     * account and its per-slot call and codec settings into the first unwritten slot. It records
     * the slot, email and name, broadcasts, and notifies the caller.
     */
    private void doSaveAction(String sipUserId, String password,
                              String sipServer, boolean isNetChange) {
        if (!mLock) {
            // Slot index recorded by an earlier save, or -1 if there is none.
            int accountId = SharePreferenceUtil.getIPTalkAccount(mContext);
            if (sipUserId == null || sipUserId.trim().length() == 0) {
                Log.i(TAG, "Exception  add_account_null---");
                if (!isNetChange) {
                    mHandler.sendEmptyMessage(ADD_ACCOUNT_NULL);
                }
                return;
            }
            if (sipServer == null || sipServer.trim().length() == 0) {
                Log.i(TAG, "Exception  sip_server_null---");
                if (!isNetChange) {
                    mHandler.sendEmptyMessage(SIP_SERVER_NULL);
                }
                return;
            }
            if (accountId != -1) {
                Log.i(TAG, "doSaveAction account not -1 !");
                NetWorkStatusHelper.removeAccount(mContext, accountId);
            }
            mLock = true;
            // The on switch is forced only for user-started requests. On a network-change run the
            // stored switch value is kept and becomes the account's active flag below.
            if (!isNetChange) {
                SharePreferenceUtil.setIPTalkSwitch(mContext, true);
            }
            AccountManager am = AccountManager.instance();
            int accountIndex = -1;
            Account[] accounts = am.getAccounts();
            for (int j = 0; j < accounts.length; j++) {
                if (!accounts[j].getAccountWritten()) {
                    accountIndex = j;
                    break;
                }
            }
            Log.i(TAG, "doSaveAction account :" + accountIndex);
            // The index is stored even when it is -1, which clears the record when no slot is
            // free.
            SharePreferenceUtil.setIPTalkAccount(mContext, accountIndex);
            if (accountIndex == -1) {
                // The lock is released on this early return so that a later attempt can still
                // save.
                mLock = false;
                if (!isNetChange) {
                    mHandler.sendEmptyMessage(NO_MORE_ACCOUNT);
                }
                Log.i(TAG, "Exception  no_more_account---");
                return;
            }
            Account account = new Account(accountIndex, mName);
            account.setSipUserID(sipUserId);
            account.setSipAuthID(sipUserId);
            account.setSipServer(sipServer);
            account.setSipAuthPassword(password);
            account.setActive(SharePreferenceUtil.iSIPTalkSwitch(mContext));
            account.setDisplayName(mName);

            // Each per-slot key comes from AccountManager.getKey with accountIndex, so these
            // values apply only to the chosen slot.
            Settings.setNvram(am.getKey("transport_protocol", accountIndex), "1");
            Settings.setNvram(am.getKey("encryptioin_settings", accountIndex), "2");
            CallSettings.instance().setEnablePoundDial(accountIndex, false);
            CallSettings.instance().setEnabledDialPlan(accountIndex, true);
            Settings.setNvram(AccountService.SIP_CALLER_REQUEST[accountIndex], "1");
            String wifi_codec_key[] = AudioCodecManager
                    .getKeys("wifi_audio_codec", accountIndex);
            String mobile_codec_key[] = AudioCodecManager
                    .getKeys("3g_audio_codec", accountIndex);
            // This key must be a numeric string, because codec position i is written at key plus
            // i; a key of 100 with three codecs gives 100, 101 and 102. Position 0 lands on the
            // key itself.
            String key = AccountManager.instance().getKey("audio_settings", accountIndex);
            Settings.setNvram(key, "9");
            // Only the first codec position is set to 9, in the Wi-Fi and mobile preferences and
            // in nvram. Every other position is cleared to an empty string in preferences and to
            // -1 in nvram.
            for (int i = 0, len = wifi_codec_key.length; i < len; i++) {
                String codecKey = String.valueOf(Integer.parseInt(key) + i);
                if (i == 0) {
                    SharePreferenceUtil.setString(mContext, wifi_codec_key[i], "9");
                    SharePreferenceUtil.setString(mContext, mobile_codec_key[i], "9");
                    Settings.setNvram(codecKey, "9");
                } else {
                    SharePreferenceUtil.setString(mContext, wifi_codec_key[i], "");
                    SharePreferenceUtil.setString(mContext, mobile_codec_key[i], "");
                    Settings.setNvram(codecKey, "-1");
                }
            }

            CallSettings.instance().setDialRule(accountIndex, "{ [*#x]+ }");

            // The account is written only after all of its slot settings above are in place; the
            // preferences, broadcast and success message follow it.
            am.updateAccount(accountIndex, account, true, mContext);

            SharePreferenceUtil.setIPTalkEmail(mContext, mEmail);
            SharePreferenceUtil.setIPTalkName(mContext, mName);

            // Final order: notify listeners, release the lock, close the dialog, then tell the
            // caller.
            sendBroadcast();
            mLock = false;
            dissmissProgress();
            // Sent from the worker thread; the caller's handler delivers it on its own looper.
            mSucceedHandler.sendEmptyMessage(MSG_ADD_IPV_SUCCESS);
        } else {
            Log.i(TAG, "doSaveAction lock !");
        }
    }

    /**
     * Builds the signed request URL for the given time stamp. Returns null when the decoded key or
     * secret is null, or when the name or email is empty.
     */
    private String getConfigUrl(String time) {

        String app_secret = Base64Util.decryptBASE64("RkFzVGS6NNasZwVYVYWuJta4H8LZEVRdD5GDZNGeEBa=");

        String app_key = Base64Util.decryptBASE64("MTAwMDU=");

        // string the MD5 signature is computed over
        String strTest = "appID=" + app_key + "&charset=UTF-8&email=" + mEmail + "&firstName="
                + mName
                + "&format=JSON&source=ANDROID&timeStamp=" + time + "&version=1.0&"
                + app_secret
                + "&";
        // The signature covers the raw email and name in the same parameter order as the URL, plus
        // the secret, with an & added in front. The URL below carries URL-encoded values and never
        // includes the secret.
        String signature = MD5.getMD5Code("&" + strTest);

        String uri = null;
        if (app_secret != null && app_key != null && !TextUtils.isEmpty(mName)
                && !TextUtils.isEmpty(mEmail)) {
            String email = mEmail;
            String name = mName;
            try {
                email = email == null ? "" : email;
                // If encoding threw, the raw value would be sent unencoded.
                email = URLEncoder.encode(email, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                name = name == null ? "" : name;
                name = URLEncoder.encode(name, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder sbStringBuilder = new StringBuilder();
            // Parameters follow the same order as the signed string, and the signature comes last.
            sbStringBuilder.append(IPVIDEOTALK_URI).append("appID=").append(app_key)
                    .append("&charset=UTF-8").append("&email=").append(email).append("&firstName=")
                    .append(name).append("&format=JSON").append("&source=ANDROID")
                    .append("&timeStamp=").append(time).append("&version=1.0")
                    .append("&signature=").append(signature);
            uri = sbStringBuilder.toString();
        } else {
            Log.d(TAG, "doConfigCheckDownload: empty !");
        }
        return uri;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first calls instance(), so
     * codes posted from the worker run their dialog and toast work there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case REGISTER_FAILED:
                    dissmissProgress();
                    Utils.showToast(mContext, R.string.ipvideo_registered_failed);
                    break;
                case ADD_ACCOUNT_NULL:
                    dissmissProgress();
                    Utils.showToast(mContext, R.string.add_account_null);
                    break;
                case SIP_SERVER_NULL:
                    dissmissProgress();
                    Utils.showToast(mContext, R.string.sip_server_null);
                    break;
                case NO_MORE_ACCOUNT:
                    dissmissProgress();
                    Utils.showToast(mContext, R.string.no_more_account);
                    break;
                case ACCOUNT_EXIST:
                    dissmissProgress();
                    Utils.showToast(mContext, R.string.mail_has_register);
                    break;
                case NO_NETWORK:
                    dissmissProgress();
                    Utils.showToast(mContext, R.string.no_network_connection_toast);
                    break;
                // Any unknown code falls back to the registration-failed toast.
                default:
                    dissmissProgress();
                    Utils.showToast(mContext, R.string.ipvideo_registered_failed);
                    break;
            }
        }
    };

    /**
     * Reads the stream in 1024-byte chunks into memory, decodes it with the platform default
     * charset, and closes the stream. On an IOException it returns an empty string.
     */
    private String convertStreamToString(InputStream is) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        String json_data = "";
        try {
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            json_data = new String(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json_data;
    }

    /**
     * Expects a data object holding voipNum, password and sipDomain. A missing field throws
     * JSONException, which is reported as REGISTER_FAILED.
     */
    private void parseSuccessJson(String strResult, boolean isNetChange) {
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            jsonObj = jsonObj.getJSONObject("data");
            String voipNum = jsonObj.getString("voipNum");
            String password = jsonObj.getString("password");
            String sipDomain = jsonObj.getString("sipDomain");
            doSaveAction(voipNum, password, sipDomain, isNetChange);
        } catch (JSONException e) {
            Log.d(TAG, "JSONException:" + e.toString());
            e.printStackTrace();
            if (!isNetChange) {
                mHandler.sendEmptyMessage(REGISTER_FAILED);
            }
        }
    }

    /**
     * retCode 40005 maps to ACCOUNT_EXIST. Any other code, or a body that is not JSON or lacks
     * retCode, maps to REGISTER_FAILED; 10007 is the one exception when the body also has a
     * timeStamp.
     */
    private void parseErrorJson(String strResult, boolean isNetChange) {
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            int retCode = jsonObj.getInt("retCode");
            Log.i(TAG, "parseErrorJson  retCode:" + retCode);
            if (retCode == 10007 && strResult.contains("timeStamp")) {
                // retry with the server's time stamp
                String time = jsonObj.getString("timeStamp");
                // The retry rebuilds the URL and signature from the stored email and name, using
                // the server-supplied time.
                String configPath = getConfigUrl(time);
                getIPVideoTalkAccount(configPath, isNetChange);
            } else {
                if (retCode == 40005) {
                    if (!isNetChange) {
                        mHandler.sendEmptyMessage(ACCOUNT_EXIST);
                    }
                } else if (!isNetChange) {
                    mHandler.sendEmptyMessage(REGISTER_FAILED);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "parseErrorJson JSONException:" + e.toString());
            e.printStackTrace();
            if (!isNetChange) {
                mHandler.sendEmptyMessage(REGISTER_FAILED);
            }
        }
    }

    /**
     * Tells other components that the account list changed; nothing is sent if no context has been
     * set yet.
     */
    private void sendBroadcast() {
        if (mContext != null) {
            Intent intent = new Intent("com.garnelio.acccount_changed");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so every outcome path can call
     * it.
     */
    private void dissmissProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
