/*
 * Top-level settings screen with an exit entry and a delete-all-call-history entry, each of which
 * asks for confirmation in an AlertDialog. Both click handlers skip opening a dialog that is
 * already showing and ignore fast double clicks. Deletion runs on a ThreadManager worker and
 * reports its outcome through mHandler, which shows a toast and refreshes the missed-call badge,
 * the notification and the dialer history. Confirming exit calls SystemManager.exitSystem, and
 * hiding the fragment dismisses an open exit dialog.
 */
package com.garnelio.settings.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.view.TabView;
import com.garnelio.phone.manager.PhoneService;
import com.garnelio.phone.manager.SystemManager;
import com.garnelio.phone.ui.DialerFragment;
import com.garnelio.settings.preference.BasePreference;

public class NewSettingsFragment extends MyPreferenceFragment {
    private static final String TAG = "NewSettingsFragment";
    private Preference mExitPreference;
    private BasePreference mDeleteHistoryPreference;
    /**
     * The dialogs are kept in fields so a repeat click can check isShowing and onHiddenChanged can
     * dismiss the exit dialog.
     */
    private AlertDialog mExitAlertDialog;
    private AlertDialog mRemoveDialog;

    /**
     * Message code shared by the delete worker and mHandler; arg1 carries 1 for success and 0 for
     * failure.
     */
    private static final int DELETE_CALLHISTORY_COMPLETELY = 0x142;

    /**
     * The no-argument Handler constructor binds messages to the looper of the thread that creates
     * the fragment, so toasts and view refreshes do not run on the delete worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case DELETE_CALLHISTORY_COMPLETELY:
                    if (msg.arg1 == 1) {
                        Toast.makeText(getActivity(), R.string.delete_successfully, 0).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.delete_failed, 0).show();

                    }
                    // The badge, notification and dialer refreshes run for both outcomes, not only
                    // after a successful delete.
                    TabView.notifyMisscallUnread(getActivity());
                    if (PhoneService.isReady()) {
                        PhoneService.instance().showMisscallUnreadNotification(true);
                    }
                    DialerFragment.notifyCallHistoryChange(getActivity());
                    break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.new_settings_fragment);
        mExitPreference = findPreference("exit");
        mExitPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                Log.i(TAG, "click exit");
                // A new dialog is built only when none exists or the previous one is closed, and
                // Utils.isFastDoubleClick filters out a rapid second tap.
                if (mExitAlertDialog == null || !mExitAlertDialog.isShowing()) {
                    if (!Utils.isFastDoubleClick()) {
                        showQuitDialog();
                    }
                }
                return true;
            }
        });
        mDeleteHistoryPreference = (BasePreference) findPreference("delete_all_history");
        mDeleteHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                if (mRemoveDialog == null || !mRemoveDialog.isShowing()) {
                    if (!Utils.isFastDoubleClick()) {
                        deleteCallHistory();
                    }
                }

                return true;
            }
        });
    }

    private void deleteCallHistory() {
        mRemoveDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_callhistory)
                .setMessage(R.string.delete_callhistory_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface arg0, final int arg1) {
                        // CallHistoryDao.deleteAllCallHistory runs off the UI thread; its boolean
                        // result becomes arg1 and is handed back through mHandler.
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = DELETE_CALLHISTORY_COMPLETELY;
                                msg.arg1 = CallHistoryDao.deleteAllCallHistory(getActivity()) ? 1 : 0;
                                mHandler.sendMessage(msg);
                            }
                        });
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface arg0, final int arg1) {
                    }
                }).create();
        mRemoveDialog.show();
    }

    private void showQuitDialog() {
        mExitAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(mExitPreference.getTitle())
                .setMessage(R.string.quit_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface arg0, final int arg1) {
                        Log.i("click exit system");
                        // exitSystem is called directly from the dialog callback.
                        SystemManager.instance(getActivity()).exitSystem();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface arg0, final int arg1) {
                    }
                }).create();
        mExitAlertDialog.show();
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the exit dialog is dismissed when the fragment is hidden; an open delete dialog
        // stays up.
        if (hidden) {
            if (mExitAlertDialog != null && mExitAlertDialog.isShowing()) {
                mExitAlertDialog.dismiss();
            }
        }

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setBackOption(false);
        // The delete entry's title is drawn in red ("#ff0000").
        mDeleteHistoryPreference.setTitleViewTextColor("#ff0000");
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.settings);
    }
}
