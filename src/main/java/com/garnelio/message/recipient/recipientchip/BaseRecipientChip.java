package com.garnelio.message.recipient.recipientchip;

import com.garnelio.message.recipient.RecipientEntry;

/**
 * Interface required for the base RecipientChip objects.
 */
interface BaseRecipientChip  {
    boolean isGalContact();

    CharSequence getDisplay();

    CharSequence getValue();

    /**
     * Id of the contact backing this chip.
     */
    long getContactId();

    /**
     * Id of the contact data row backing this chip.
     */
    long getDataId();

    RecipientEntry getEntry();

    /**
     * Returns the character sequence that the chip should show when it is unselected.
     */
    CharSequence getOriginalText();

    /**
     * Sets the character sequence that the chip should show when it is unselected.
     */
    void setOriginalText(String text);

    /**
     * Selection state is held by the chip and read back with isSelected.
     */
    void setSelected(boolean selected);

    boolean isSelected();
}
