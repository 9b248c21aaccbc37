/*
 * Fills the left panel of a sliding screen with one row per account returned by
 * getActiveWithAccountWritten, showing which account is the default, whether it is registered, and
 * whether call forwarding or auto-answer is on. Each rebuild reads the accounts from the
 * AccountManager singleton and the forward and auto-answer values from nvram. If the stored
 * default account is not in that active, written set, the rebuild replaces it with the first
 * listed account. The list is rebuilt on resume, when a row is tapped, and when one of three
 * broadcasts arrives while the receiver is registered.
 */
package com.garnelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.Utils;
import com.garnelio.connect.NvramJNI;
import com.garnelio.settings.Settings;

/**
 * Sliding activity with account information on left panel.
 */
public abstract class SlidingAccountActivity extends SlidingBaseActivity {
    /** when account changed,broadcast.*/
    public static final String ACCOUNT_CHANGED_ACTION = "com.garnelio.acccount_changed";
    /** account container.*/
    private LinearLayout mAccountContainer;
    /** account changed receiver.*/
    BroadcastReceiver mAccountChangedReceiver;
    /** layout inflater.*/
    private LayoutInflater mLayoutInflater;

    /**
     * Sent when call forwarding changes; the receiver treats it like an account change and
     * rebuilds the whole list.
     */
    public static final String CALLFORWARD_CHANGED_ACTION = "com.garnelio.call_forward_changed";

    /**
     * Sent when auto-answer changes; it triggers the same full rebuild.
     */
    public static final String AUTO_ANSWER_CHANGED_ACTION = "com.garnelio.auto_answer_changed";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLeftPanel(R.layout.slide_left_panel);
        // Looked up only after setLeftPanel has inflated the panel layout, since the container
        // lives inside that layout.
        mAccountContainer = (LinearLayout)findViewById(R.id.left_account_linearlayout_container);
        mAccountChangedReceiver = new AccountChangedReceiver();
        registerAccountChangedReceiver();
        mLayoutInflater = LayoutInflater.from(this);
    }

    /**
     * register account changed receiver.
     * */
    private void registerAccountChangedReceiver() {
        IntentFilter accountFilter = new IntentFilter(ACCOUNT_CHANGED_ACTION);
        accountFilter.addAction(CALLFORWARD_CHANGED_ACTION);
        accountFilter.addAction(AUTO_ANSWER_CHANGED_ACTION);
        registerReceiver(mAccountChangedReceiver, accountFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts refresh the list only while the
        // screen is in front; the refresh that follows catches any change that happened while
        // paused.
        registerAccountChangedReceiver();
        refreshAccountLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister Account changed receiver
        unregisterReceiver(mAccountChangedReceiver);
    }

    /**
     * refresh account layout.
     * */
    private void refreshAccountLayout() {
        // Every refresh rebuilds the rows from scratch, so old rows and their listeners are
        // dropped first.
        mAccountContainer.removeAllViews();
        boolean defaultAccountExist = false;
        AccountManager accountManager = AccountManager.instance();
        Account[] accounts = accountManager.getActiveWithAccountWritten();
        // -1 is returned when no default is stored and means no default account.
        int accountID = accountManager.getDefaultAccountID(this, -1);
        // The stored default is kept only if that account is both active and written. Example: the
        // stored ID is 3 but account 3 is inactive, so the default is replaced below.
        if (accountID != -1) {
                Account defaultAccount = accountManager.getAccountByAccountID(accountID);
                if (defaultAccount.getActive() && defaultAccount.getAccountWritten()) {
                    defaultAccountExist = true;
                } else {
                    defaultAccountExist = false;
                }
        }
        if (defaultAccountExist == false) {
            // if default account is not exist, set first account as default.
            if (accounts.length > 0) {
                accountID = accounts[0].getAccountID();
            } else {
            	accountID = -1;
            }
            accountManager.setDefaultAccount(this, accountID);
        }
        for (int i = 0; i < accounts.length; i++) {
            View view = mLayoutInflater.inflate(R.layout.left_account_item, null);
            LinearLayout backGroundLinearLayout = (LinearLayout)view.findViewById(R.id.accountbglayout);
            ImageView imageViewICO = (ImageView)view.findViewById(R.id.left_account_item_imageview_icon);
            TextView textViewTitle = (TextView)view.findViewById(R.id.left_account_item_textview_title);
            ImageView tracImage = (ImageView) view.findViewById(R.id.account_trac);
            ImageView autoAnwImage = (ImageView) view.findViewById(R.id.account_auto_anw);
            Account acc = accounts[i];
            // The forward icon shows if any one of the three keys holds a value. Example: for
            // account 2, only "delayedForward_2" being set is enough to show it.
            String forward = NvramJNI.nvramGet("forward_" + acc.getAccountID());
            String busyforward = NvramJNI.nvramGet("busyForward_" + acc.getAccountID());
            String delayedForward = NvramJNI.nvramGet("delayedForward_" + acc.getAccountID());
            if (TextUtils.isEmpty(forward) && TextUtils.isEmpty(busyforward) && TextUtils.isEmpty(delayedForward)) {
                tracImage.setVisibility(View.GONE);
            } else {

                tracImage.setVisibility(View.VISIBLE);
            }
            // The account ID indexes AUTO_ANSWER_MODE directly, so it must lie within that array's
            // bounds.
            String autoAnswer = Settings.getSafeNvram(AccountService.AUTO_ANSWER_MODE[acc.getAccountID()]);
            // Only the exact string "0" hides the icon; any other value shows it, including empty
            // text or null.
            if ("0".equals(autoAnswer)) {
                autoAnwImage.setVisibility(View.GONE);
            } else {
                autoAnwImage.setVisibility(View.VISIBLE);
            }
            textViewTitle.setText(acc.getAccountName());
            // The selected background marks the default, using the repaired ID from above rather
            // than the one first read.
            if (acc.getAccountID() == accountID) {
                backGroundLinearLayout.setSelected(true);
            } else {
                backGroundLinearLayout.setSelected(false);
            }
            // modify image according to account registered status.
            if (acc.getRegistered()) {
                // Registration drives the selected state of the icon, the title and both
                // indicators, so their drawables can show a registered look.
                imageViewICO.setSelected(true);
                textViewTitle.setSelected(true);
                tracImage.setSelected(true);
                autoAnwImage.setSelected(true);
            } else if (!acc.getRegistered()) {
                imageViewICO.setSelected(false);
                textViewTitle.setSelected(false);
                tracImage.setSelected(false);
                autoAnwImage.setSelected(false);
            }
            // The account travels in the row's tag, so the click listener reads it from the
            // clicked view instead of capturing the loop variable.
            view.setTag(acc);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps that arrive too soon after the previous one are ignored.
                    if (!Utils.isFastDoubleClick()) {
                        Account clickedAccount = (Account)view.getTag();
                        int accountID = -1;
                        if (clickedAccount != null) {
                            accountID = clickedAccount.getAccountID();
                        }
                        // Saving the tapped account as default and then rebuilding moves the
                        // highlight to the new row.
                        AccountManager.instance().setDefaultAccount(SlidingAccountActivity.this, accountID);
                        refreshAccountLayout();
                        Utils.resetLastTime();
                    }
                }
            });
            mAccountContainer.addView(view);
        }
    }
    /** account changed receiver.*/
    class AccountChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action in the filter leads to the same full rebuild, whatever the intent
            // carries.
            refreshAccountLayout();
        }
    }
}
