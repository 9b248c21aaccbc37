/*
 * Lists the written account slots as preference rows in a drag-sort list and supports swipe
 * removal that takes effect later. A swiped row is hidden at once and its slot is kept in
 * mDelAccountId; the account is removed from AccountManager only when another row is swiped, when
 * setDelButtonBarGone(false) runs (also from onDetach and the add button), and then a broadcast is
 * sent. doDelBarClick instead clears the pending slot and rebuilds, which brings the row back.
 * initPreferences rebuilds the screen from mPreferenceList, which getAccountPreferences fills from
 * slots 0 to MAX-1, skipping the pending slot. AccountChangedReceiver, registered in onCreate and
 * unregistered in onDestroy, rebuilds the list on ACCOUNT_CHANGED_ACTION.
 */
package com.garnelio.settings.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.Toast;
import com.garnelio.connect.NvramJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.BasePreference;

import java.util.ArrayList;

public class AccountFragment extends MyPreferenceFragment {

	private static final String TAG = "SettingsFragment";

	/**
	 * Broadcast action that makes AccountChangedReceiver rebuild the list.
	 */
	public static final String ACCOUNT_CHANGED_ACTION = "com.garnelio.acccount_changed";

	public static final String ACCOUNT_ID = "accound_id";

	/**
	 * Number of account slots scanned by getAccountPreferences, ids 0 to 5.
	 */
	private static int MAX = 6;

	ActionBar mActionBar;

	BroadcastReceiver mAccountChangedReceiver;

	Preference mAddAccountPreference;

	Preference[] mAccountPreferences = new Preference[MAX];

    /**
     * Rows currently shown, in slot order; the preference screen is always cleared and refilled
     * from this list.
     */
    ArrayList<Preference> mPreferenceList = new ArrayList<Preference>();

    /**
     * Slot of the account whose row has been swiped away but not yet removed from AccountManager;
     * -1 means nothing is pending.
     */
    private int mDelAccountId = -1;

    private void showToast(int r) {
        Toast.makeText(getActivity(), r, 0).show();
    }

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.account_fragment);
		mAddAccountPreference = findPreference("add_account");
		// The receiver is registered on the activity here and must be unregistered in onDestroy,
		// or it stays attached to the activity.
		registerAccountChangedReceiver();
	}

	private void initDragListView() {
		// One controller serves as both float view manager and touch listener. The controller has
		// sorting off and removal on, so a row can only be swiped away, not reordered.
		DragSortController mController = buildController(mListView);
		mListView.setFloatViewManager(mController);
		mListView.setOnTouchListener(mController);
		mListView.setDragEnabled(false); // off
        // Ignores position and travel, so every remove gesture the list reports goes ahead.
        mListView.setOnPrepareRemoveListener(new DragSortListView.OnPrepareRemoveListener() {

            @Override
            public boolean isRemove(int from, int totalX, int totalY) {
                return true;
            }
        });

        mListView.setRemoveListener(new DragSortListView.RemoveListener() {

            @Override
            public void remove(int which) {
                // The row at the removed position is fetched before mPreferenceList changes, so
                // the position still matches the screen.
                Preference p = getPreferenceScreen().getPreference(which);

                // Only one removal is held back at a time. Example: swipe slot 2, then slot 4;
                // slot 2 is now removed from AccountManager and broadcast, and slot 4 becomes the
                // pending one.
                if (mDelAccountId != -1) {
                    removeAccount(mDelAccountId);
                    mDelAccountId = -1;
                    sendBroadcast();
                }

                // The slot id comes from the accountId extra that getAccountPreferences put on
                // each row.
                mDelAccountId = p.getExtras().getInt("accountId", -1);
                mPreferenceList.remove(p);
                // Clearing and refilling from the list makes the swiped row disappear while its
                // account still exists in AccountManager.
                getPreferenceScreen().removeAll();

                int preferenceSize = mPreferenceList.size();
                Log.i(preferenceSize);
                if (preferenceSize > 0) {
                    for (int i = 0; i < preferenceSize; i++) {
                        getPreferenceScreen().addPreference((mPreferenceList.get(i)));
                    }
                }
                setDelButtonBarVisible();
            }
        });

	}

    @Override
    public void doDelBarClick() {
        super.doDelBarClick();
        // With the pending slot cleared, the rebuild includes that account again, so its hidden
        // row comes back.
        mDelAccountId = -1;
        initPreferences();
    }

    @Override
    public void setDelButtonBarGone(boolean isDoClick) {
        super.setDelButtonBarGone(isDoClick);
        // Only a call with false commits the pending removal; a call with true leaves it pending.
        if (!isDoClick) {
            if (mDelAccountId != -1) {
                // real remove operator
                removeAccount(mDelAccountId);
                mDelAccountId = -1;
                sendBroadcast();
            }
        }
    }

	@Override
	public void onDetach() {
		super.onDetach();
		// Leaving the screen commits any pending removal so a hidden account does not come back
		// silently.
		setDelButtonBarGone(false);
	}

	protected void removeAccount(int accountId) {

		AccountManager am = AccountManager.instance();
		Account[] accounts = am.getAccounts();
		// An id of -1 gives null and returns early; any other id indexes the getAccounts array
		// directly.
		Account account = accountId == -1 ? null : accounts[accountId];
		if (account == null) {
			return;
		}

		am.removeAccount(getActivity(), accountId, account);

		// If the removed slot is the stored IP talk account, that stored account is reset to -1,
		// email and name to empty strings, and the IP talk switch to true.
		if (accountId == SharePreferenceUtil.getIPTalkAccount(getActivity())) {
			SharePreferenceUtil.setIPTalkAccount(getActivity(), -1);
			SharePreferenceUtil.setIPTalkEmail(getActivity(), "");
			SharePreferenceUtil.setIPTalkName(getActivity(), "");
			SharePreferenceUtil.setIPTalkSwitch(getActivity(), true);
		}

	}

	private DragSortController buildController(DragSortListView dslv) {
		// Removal and drag-start gestures both use mode 1, starting from the drag_handle view, and
		// the floating row is drawn over a semi-transparent black background.
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(true); // on
		controller.setSortEnabled(false); // off
		controller.setDragInitMode(1);
		controller.setRemoveMode(1);
		controller.setBackgroundColor(0x88000000);
		return controller;
	}

	private void registerAccountChangedReceiver() {

		mAccountChangedReceiver = new AccountChangedReceiver();
		IntentFilter intentFilter = new IntentFilter(ACCOUNT_CHANGED_ACTION);
		getActivity().registerReceiver(mAccountChangedReceiver, intentFilter);
	}

	class AccountChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            Log.i("onReceive is Start");
            // Each broadcast rebuilds the whole list, and getAccountPreferences still leaves out
            // the pending slot.
            initPreferences();
		}
	};

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setBackOption(true);

		// The list's drag and removal behavior is set up before the first fill.
		initDragListView();

		initPreferences();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		getActivity().unregisterReceiver(mAccountChangedReceiver);
		Log.d(TAG, "onDestroy");
	}

	private void initPreferences() {

		setRightOption(R.drawable.tab_add, "add Icon", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

                // A pending removal is committed first, so its slot counts as free in the search
                // below.
                setDelButtonBarGone(false);

				AccountManager am = AccountManager.instance();
				Account[] accounts = am.getAccounts();

				int unActiveIndex = -1;
				// found first unactive index
				for (int i = 0; i < accounts.length; ++i) {

					// A free slot is the first account whose getAccountWritten is false; if all
					// six are written, only a toast is shown.
					if (!accounts[i].getAccountWritten()) {
						unActiveIndex = i;
						break;
					}

				}

				if (unActiveIndex == -1) {
                    showToast(R.string.no_more_account);
				} else {
					 Fragment fg = new NewAddAccountTypeFragment();
					((HomeActivity) getActivity()).startFragment(fg, true);

				}
			}
		});

		// change account summarys
		getAccountPreferences();

		// Same clear-and-refill as in the remove listener, so the screen always mirrors
		// mPreferenceList.
		getPreferenceScreen().removeAll();
        int preferenceSize = mPreferenceList.size();
        Log.i(preferenceSize);
        if (preferenceSize > 0) {
            for (int i = 0; i < preferenceSize; i++) {
                getPreferenceScreen().addPreference((mPreferenceList.get(i)));

            }
        }

	}

	private void getAccountPreferences() {

        // Cleared first so repeated rebuilds do not add duplicate rows.
        mPreferenceList.clear();
		for (int i = 0; i < MAX; i++) {

            // The pending slot is skipped so its row stays hidden through rebuilds, for example
            // after a broadcast.
            if (i == mDelAccountId) {
                continue;
            }

			// initialize the account Preference
			Account account = AccountManager.instance().getAccountByAccountID(i);
			// Only written slots get a row; unwritten slots are the free ones the add flows fill.
			if (account.getAccountWritten()) {

				BasePreference preference = new BasePreference(getActivity());

                preference.setTitleViewSingleLine(true);
				preference.setTitle(account.getAccountName());

				// Order follows the slot id, so rows appear in slot order.
				preference.setOrder(i);

				// The stored IP talk account opens a different editor than the other accounts.
				if (i == SharePreferenceUtil.getIPTalkAccount(getActivity())) {
					preference.setFragment("com.garnelio.settings.ui.NewAddIPTalkFragment");
				} else {
					preference.setFragment("com.garnelio.settings.ui.AccountEditFragment");
				}

				// for replace fragment
				preference.getExtras().putInt("accountId", i);
                mPreferenceList.add(preference);

				preference.setWidgetLayoutResource(R.layout.account_item_left);

				// Status icon: inactive gives offline; active and registered gives online; active
				// but not registered gives error_line.
				if (!AccountManager.instance().getAccounts()[i].getActive()) { // offline
					preference.setAccountStatusIcons(R.drawable.offline);
				} else {

					if (account.getRegistered()) { // register
						preference.setAccountStatusIcons(R.drawable.online);
					} else { // unregister
						preference.setAccountStatusIcons(R.drawable.error_line);
					}

				}

				String forwardCurrent = NvramJNI.nvramGet("forward_" + account.getAccountID());
				String busyForward = NvramJNI.nvramGet("busyForward_" + account.getAccountID());
				String delayedForward = NvramJNI.nvramGet("delayedForward_" + account.getAccountID());

				// The forwarding mark is shown when any of the three per-account forwarding values
				// is non-empty.
				if (TextUtils.isEmpty(forwardCurrent) && TextUtils.isEmpty(busyForward)
						&& TextUtils.isEmpty(delayedForward)) {
					preference.setAccountTracVisible(View.GONE);
				} else {
					preference.setAccountTracVisible(View.VISIBLE);
				}

				String autoValue = Settings.getSafeNvram(AccountService.AUTO_ANSWER_MODE[account.getAccountID()]);
				// The auto-answer mark is hidden only when the stored value is exactly "0"; any
				// other value, including null, shows it.
				if ("0".equals(autoValue)) {
					preference.setAccountAutoVisible(View.GONE);
				} else {
					preference.setAccountAutoVisible(View.VISIBLE);
				}

			}
		}
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.account_settings);
	}

}
