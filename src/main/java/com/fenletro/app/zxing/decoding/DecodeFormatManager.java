/*
 * Each set wraps an EnumSet in unmodifiableSet, so it can be shared as a constant; an add or
 * remove on it throws UnsupportedOperationException.
 */
package com.fenletro.app.zxing.decoding;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Barcode formats by family, for DecodeHintType.POSSIBLE_FORMATS.
 */
public final class DecodeFormatManager {

    /**
     * Eleven linear barcode kinds; the two 2D kinds each have a set of their own.
     */
    public static final Collection<BarcodeFormat> ONE_D_FORMATS = Collections.unmodifiableSet(
            EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF, BarcodeFormat.CODABAR));

    public static final Collection<BarcodeFormat> QR_CODE_FORMATS = Collections.unmodifiableSet(
            EnumSet.of(BarcodeFormat.QR_CODE));

    public static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS = Collections.unmodifiableSet(
            EnumSet.of(BarcodeFormat.DATA_MATRIX));

    /**
     * No instances; only the static sets are used.
     */
    private DecodeFormatManager() {
    }
}
