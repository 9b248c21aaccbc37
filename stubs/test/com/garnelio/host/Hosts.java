package com.garnelio.host;

import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Registers the stand-ins for other apps' content providers with Robolectric.
 */
public class Hosts {

    public static void contacts() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }
}
