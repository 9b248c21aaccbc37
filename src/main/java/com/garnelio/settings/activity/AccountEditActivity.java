package com.garnelio.settings.activity;

import android.os.Bundle;

import com.garnelio.HomeActivity;
import com.garnelio.settings.ui.AccountEditFragment;

/**
 * Opens the account editor for the int extra "accountId". AccountEditFragment starts its
 * sub-screens through HomeActivity, so this is a HomeActivity showing the editor in place of the
 * home tabs.
 */
public class AccountEditActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startFragment(AccountEditFragment.newInstantce(getIntent().getIntExtra("accountId", 0)), false);
    }

    /**
     * Back from the editor closes this screen, without HomeActivity's "press again to exit".
     */
    @Override
    public void finish() {
        finishDirect();
    }
}
