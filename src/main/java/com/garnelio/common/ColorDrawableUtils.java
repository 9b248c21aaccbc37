package com.garnelio.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

/**
 * State-list drawables and colour lists tinted with theme colours, built on ColorHelper's tinting.
 *
 * Where a "normal" argument may be either a drawable id or a colour (callers pass Color.WHITE or
 * -1), a drawable id is shown as it is and a colour tints the second drawable for the normal state.
 */
public class ColorDrawableUtils {

    /** Alpha (0..255) of the pressed look of the ...Alpha variants. */
    private static final int PRESSED_ALPHA = 0x80;

    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
    private static final int[] STATE_SELECTED = new int[] { android.R.attr.state_selected };
    private static final int[] STATE_DISABLED = new int[] { -android.R.attr.state_enabled };
    private static final int[] STATE_ANY = new int[] {};

    /**
     * The resource id a theme attribute points to, e.g. a colour or drawable of the current theme;
     * 0 when the theme does not set it.
     */
    public static int getThemeAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static Drawable getPressedStateListColorDrawable(Context context, int pressedColor) {
        return getPressedStateListColorDrawable(context, pressedColor, Color.TRANSPARENT);
    }

    public static Drawable getPressedStateListColorDrawable(Context context, int pressedColor,
            int normalColor) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_PRESSED, new ColorDrawable(pressedColor));
        d.addState(STATE_ANY, new ColorDrawable(normalColor));
        return d;
    }

    /**
     * Pressed shows pressedRes tinted with color. Otherwise normal is shown: a drawable id as it
     * is, or a colour tinting pressedRes.
     */
    public static Drawable getPressedStateListDrawable(Context context, int normal, int pressedRes,
            int color) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_PRESSED, tint(context, pressedRes, color));
        d.addState(STATE_ANY, normalDrawable(context, normal, pressedRes));
        return d;
    }

    /**
     * Video-screen variant: res as it is, tinted with color when pressed.
     */
    public static Drawable getPressedStateListDrawable2(Context context, int res, int color) {
        return getPressedStateListDrawable(context, res, res, color);
    }

    /**
     * res as it is, and at reduced alpha when pressed.
     */
    public static Drawable getPressedStateListDrawableChangeAlpha(Context context, int res) {
        Resources resources = context.getResources();
        Drawable pressed = resources.getDrawable(res).mutate();
        pressed.setAlpha(PRESSED_ALPHA);
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_PRESSED, pressed);
        d.addState(STATE_ANY, resources.getDrawable(res));
        return d;
    }

    /**
     * The drawable the theme attribute names as it is, and pressedRes tinted with color when
     * pressed.
     */
    public static Drawable getPressedStateListDrawableOriginFromAttr(Context context, int attr,
            int pressedRes, int color) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_PRESSED, tint(context, pressedRes, color));
        d.addState(STATE_ANY, context.getResources().getDrawable(getThemeAttrResourceId(context, attr)));
        return d;
    }

    /**
     * Selected or pressed shows selectedRes tinted with color. Otherwise normal is shown, as in
     * getPressedStateListDrawable.
     */
    public static Drawable getSelectedStateListDrawable(Context context, int normal, int selectedRes,
            int color) {
        Drawable selected = tint(context, selectedRes, color);
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_SELECTED, selected);
        d.addState(STATE_PRESSED, selected);
        d.addState(STATE_ANY, normalDrawable(context, normal, selectedRes));
        return d;
    }

    /**
     * As the four-argument form, with disabledRes shown as it is for a disabled view.
     */
    public static Drawable getSelectedStateListDrawable(Context context, int normalRes,
            int selectedRes, int disabledRes, int color) {
        Drawable selected = tint(context, selectedRes, color);
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_DISABLED, context.getResources().getDrawable(disabledRes));
        d.addState(STATE_SELECTED, selected);
        d.addState(STATE_PRESSED, selected);
        d.addState(STATE_ANY, context.getResources().getDrawable(normalRes));
        return d;
    }

    /**
     * Video-screen variant: res as it is, tinted with color when selected or pressed.
     */
    public static Drawable getSelectedStateListDrawable2(Context context, int res, int color) {
        return getSelectedStateListDrawable(context, res, res, color);
    }

    /**
     * For check marks: selectedRes tinted with color when selected, normalRes in its original
     * colours otherwise. Pressing changes nothing.
     */
    public static Drawable getSelectedStateListDrawableWithColorOriginal(Context context,
            int normalRes, int selectedRes, int color) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_SELECTED, tint(context, selectedRes, color));
        d.addState(STATE_ANY, context.getResources().getDrawable(normalRes));
        return d;
    }

    /**
     * Tab backgrounds: each of the three images tinted with color.
     */
    public static Drawable getTabViewStateListDrawable(Context context, int normalRes,
            int pressedRes, int selectedRes, int color) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_SELECTED, tint(context, selectedRes, color));
        d.addState(STATE_PRESSED, tint(context, pressedRes, color));
        d.addState(STATE_ANY, tint(context, normalRes, color));
        return d;
    }

    public static ColorStateList getSelectedColorStateList(Context context, int selectedColor,
            int normalColor) {
        return new ColorStateList(new int[][] { STATE_SELECTED, STATE_PRESSED, STATE_ANY },
                new int[] { selectedColor, selectedColor, normalColor });
    }

    /**
     * color, and color at reduced alpha when pressed.
     */
    public static ColorStateList getPressededColorStateListAlpha(Context context, int color) {
        int pressed = Color.argb(Color.alpha(color) * PRESSED_ALPHA / 255, Color.red(color),
                Color.green(color), Color.blue(color));
        return new ColorStateList(new int[][] { STATE_PRESSED, STATE_ANY },
                new int[] { pressed, color });
    }

    private static Drawable tint(Context context, int res, int color) {
        return ColorHelper.getColoredResBitmapDrawable(context, res, color);
    }

    private static Drawable normalDrawable(Context context, int normal, int res) {
        if (isDrawableId(context, normal)) {
            return context.getResources().getDrawable(normal);
        }
        return tint(context, res, normal);
    }

    private static boolean isDrawableId(Context context, int value) {
        try {
            return "drawable".equals(context.getResources().getResourceTypeName(value));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
