package com.garnelio.message.recipient;

import android.accounts.Account;

/**
 * Interface that an Activity can implement to show it can handle a general purpose account
 * change.
 */
public interface AccountSpecifier {

    /**
     * Called with the account the implementer should switch to.
     */
    void setAccount(Account account);
}
