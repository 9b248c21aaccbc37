package com.garnelio.message.recipient.recipientchip;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Interface for RecipientChip objects that are drawn.
 */
public interface DrawableRecipientChip extends BaseRecipientChip {
    /**
     * Paints the chip onto the given canvas.
     */
    void draw(Canvas canvas);

    /**
     * Area the drawn chip occupies.
     */
    Rect getBounds();
}
