/*
 * Copies a Bitmap's pixels, runs zxing's RGB luminance computation on them and hands the resulting
 * byte matrix to the parent constructor, so the conversion happens once, at construction.
 */
package com.fenletro.app.zxing.camera;

import android.graphics.Bitmap;

import com.google.zxing.GrayscaleLuminanceSource;

/**
 * The luminance of a Bitmap's pixels, as zxing's RGBLuminanceSource computes it.
 */
public class RGBLuminanceSource extends GrayscaleLuminanceSource {

    public RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight(), luminance(bitmap));
    }

    private static byte[] luminance(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The row stride equals the width, so pixels fills row after row with no gaps.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new com.google.zxing.RGBLuminanceSource(width, height, pixels).getMatrix();
    }
}
