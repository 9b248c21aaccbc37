package com.garnelio.message.recipient;

/**
 * One recipient: a number (or SIP address) and, when it came from the contacts, the contact's
 * name and ids. mAccountId is the account the message goes out on, set by the screen.
 */
public class RecipientEntry {
    private final long mContactId;
    private final long mDataId;
    private final String mDisplayName;
    private final String mDestination;
    public int mAccountId = -1;

    RecipientEntry(long contactId, long dataId, String displayName, String destination) {
        mContactId = contactId;
        mDataId = dataId;
        mDisplayName = displayName;
        mDestination = destination;
    }

    /**
     * An entry for a number typed by hand.
     */
    RecipientEntry(String destination) {
        this(-1, -1, null, destination);
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    /**
     * The contact's name, or the destination when there is none.
     */
    public String getDisplayName() {
        return mDisplayName != null ? mDisplayName : mDestination;
    }

    public String getDestination() {
        return mDestination;
    }
}
