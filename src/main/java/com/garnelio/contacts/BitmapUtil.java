/*
 * Cuts a bitmap to a round avatar. The output is a square as wide as the input's shorter side,
 * with the input's centre drawn into a circle.
 */
package com.garnelio.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * The middle square of the bitmap cut to a circle, transparent outside; null for null.
     */
    public static Bitmap getRoundedBitmap(Bitmap input) {
        if (input == null) {
            return null;
        }
        int size = Math.min(input.getWidth(), input.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shader is shifted so the middle square lines up with the output. For example, a
        // 200x100 input gives size 100 and a shift of -50,0, so columns 50 to 149 are drawn.
        matrix.setTranslate(-(input.getWidth() - size) / 2f, -(input.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
