package com.garnelio.phone.ui;

/**
 * an interface to set the associated address widget.
 */
public interface AddressAware {
    /**
     * to set the AddressText widget to complete the editing view address.
     * @param address the AddressText associated with.
     */
    public void setAddressWidget(AddressText address);
}
