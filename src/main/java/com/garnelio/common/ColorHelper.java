/*
 * Builds tinted icons and state-driven drawables whose colours come from ColorsController. The
 * getColoredResBitmapDrawable overloads do the recolouring, but only while
 * ColorsController.isRecoloringNeeded() is true: each copies a bitmap into a new ARGB_8888 bitmap
 * through a SRC_ATOP colour filter. The icon and state-list builders call them, directly or
 * through getDefaultDrawable, once per state. They put the results into StateListDrawable or
 * ColorStateList objects, where the first matching entry wins, so the order of the addState calls
 * decides which image shows. NinePatchChunk parses a raw nine-patch chunk so getMessageInDrawable
 * can rebuild a nine-patch over a colour-filled bitmap.
 */
package com.garnelio.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.cynonex.wave.R;
import com.garnelio.settings.uicontroller.ColorsController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ColorHelper {

  /**
   * Paint alpha on the 0–255 scale for the pressed icon state; 41 of 255 draws the tinted icon at
   * roughly 16% opacity, a faint version of the normal image.
   */
  private static int ALPHA = 41;

  /**
   * Parsed form of a bitmap's raw nine-patch chunk; only mPaddings is read outside this class,
   * where it becomes the content padding of a NinePatchDrawable.
   */
  static class NinePatchChunk {

    public static final int NO_COLOR = 0x00000001;
    public static final int TRANSPARENT_COLOR = 0x00000000;

    /**
     * Content padding from the chunk, filled in left, right, top, bottom order to follow the byte
     * layout read in deserialize rather than Rect's own field order.
     */
    public final Rect mPaddings = new Rect();

    /**
     * Stretch-region boundaries along x and y, plus the per-region colour values; each array is
     * sized from a count in the chunk header.
     */
    public int mDivX[];
    public int mDivY[];
    public int mColor[];

    /**
     * Fills data with consecutive ints from the buffer's current position, advancing 4 bytes per
     * element; a buffer that runs short throws BufferUnderflowException.
     */
    private static void readIntArray(int[] data, ByteBuffer buffer) {
      for (int i = 0, n = data.length; i < n; ++i) {
        data[i] = buffer.getInt();
      }
    }

    /**
     * Div arrays hold start/end pairs, so a count must be non-zero and even: 2 or 4 passes, while
     * 0 or 3 throws.
     */
    private static void checkDivCount(int length) {
      if (length == 0 ||(length & 0x01) != 0) {
        throw new RuntimeException("invalid nine-patch: " + length);
      }
    }

    /**
     * Reads in the device's native byte order: a one-byte flag, three one-byte counts, 8 skipped
     * bytes, four padding ints, 4 more skipped bytes, then the x-div, y-div and colour arrays. A
     * zero first byte yields null. Counts are signed bytes, so a count above 127 becomes negative
     * and the array allocation throws NegativeArraySizeException.
     */
    public static NinePatchChunk deserialize(byte[] data) {
      ByteBuffer buffer = ByteBuffer.wrap(data).order(
          ByteOrder.nativeOrder());
      if (buffer.get() == 0)
        return null;

      NinePatchChunk chunk = new NinePatchChunk();
      chunk.mDivX = new int[buffer.get()];
      chunk.mDivY = new int[buffer.get()];
      chunk.mColor = new int[buffer.get()];

      // Only the two div counts are validated; the colour count may be any non-negative value,
      // including zero.
      checkDivCount(chunk.mDivX.length);
      checkDivCount(chunk.mDivY.length);

      // skip 8 bytes
      buffer.getInt();
      buffer.getInt();

      // The padding ints sit right after the first 8 skipped bytes; reading any field out of this
      // order shifts every later value.
      chunk.mPaddings.left = buffer.getInt();
      chunk.mPaddings.right = buffer.getInt();
      chunk.mPaddings.top = buffer.getInt();
      chunk.mPaddings.bottom = buffer.getInt();

      // skip 4 bytes
      buffer.getInt();

      // The three arrays are read back to back, so the header counts must match the data exactly
      // or later values come out misaligned.
      readIntArray(chunk.mDivX, buffer);
      readIntArray(chunk.mDivY, buffer);
      readIntArray(chunk.mColor, buffer);

      return chunk;
    }
  }

  /**
   * Pressed-and-enabled shows the icon tinted at ALPHA; disabled and plain enabled both show the
   * tint at the colour's own alpha. The disabled entry comes first so a disabled view never
   * reaches the pressed entry. If the resource does not decode, both images are null.
   */
  public static Drawable getIconDrawable(Context context, int selectResid) {
    Drawable selected = null;
    selected = getColoredResBitmapDrawable(context, selectResid,
        ColorsController.getIconColor(context), ALPHA);

    Drawable unselected = null;
    unselected = getColoredResBitmapDrawable(context, selectResid,
        ColorsController.getIconColor(context));

    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { -android.R.attr.state_enabled }, unselected);
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, selected);
    drawable.addState(new int[] { android.R.attr.state_enabled }, unselected);
    return drawable;
  }

  /**
   * Same layout as the resource overload, except that a disabled view shows the caller's
   * disableDrawable instead of the tinted icon.
   */
  public static Drawable getIconDrawable(Context context, int selectResid, Drawable disableDrawable) {
    Drawable selected = null;
    selected = getColoredResBitmapDrawable(context, selectResid,
        ColorsController.getIconColor(context), ALPHA);

    Drawable unselected = null;
    unselected = getColoredResBitmapDrawable(context, selectResid,
        ColorsController.getIconColor(context));

    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { -android.R.attr.state_enabled }, disableDrawable);
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, selected);
    drawable.addState(new int[] { android.R.attr.state_enabled }, unselected);
    return drawable;
  }

  /**
   * There is no disabled or empty-state entry here, so a disabled view matches none of the entries
   * in this list.
   */
  public static Drawable getIconDrawable(Context context, Bitmap bitmap) {
    Drawable selected = null;
    selected = getColoredResBitmapDrawable(context, bitmap,
        ColorsController.getIconColor(context), ALPHA);

    Drawable unselected = null;
    unselected = getColoredResBitmapDrawable(context, bitmap,
        ColorsController.getIconColor(context));

    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, selected);
    drawable.addState(new int[] { android.R.attr.state_enabled }, unselected);
    return drawable;
  }

  /**
   * Requires icon to be a BitmapDrawable: the four-argument recolour overload casts it
   * unconditionally, so any other Drawable type throws ClassCastException.
   */
  public static Drawable getIconDrawable(Context context, Drawable icon) {
    Drawable selected = null;
    selected = getColoredResBitmapDrawable(context, icon,
        ColorsController.getIconColor(context), ALPHA);

    Drawable unselected = null;
    unselected = getColoredResBitmapDrawable(context, icon,
        ColorsController.getIconColor(context));

    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, selected);
    drawable.addState(new int[] { android.R.attr.state_enabled }, unselected);
    return drawable;
  }

  /**
   * Tints the resource with ColorsController.getDefaultColor; returns null when the resource does
   * not decode to a bitmap.
   */
  public static Drawable getDefaultDrawable(Context context, int selectResid) {
    Drawable drawable = getColoredResBitmapDrawable(context, selectResid,
        ColorsController.getDefaultColor(context));

    return drawable;
  }

  /**
   * StateListDrawable
   */
  public static Drawable getDefaultStateListDrawableByRes(Context context,
      int res_select, int res_unselect, boolean disableChecked) {
    // Entry order sets priority. With disableChecked, a disabled view shows res_select tinted with
    // the theme's setting_disabled_color, even when checked. Otherwise checked shows res_select
    // and everything else shows res_unselect, both in the default colour.
    StateListDrawable d = new StateListDrawable();

    if (disableChecked) {
      // The theme attribute is resolved to a colour resource id first, and only then to the colour
      // value.
      int color = context.getResources().getColor(
              ColorDrawableUtils.getThemeAttrResourceId(context,
                      R.attr.setting_disabled_color));
      d.addState(new int[] { -android.R.attr.state_enabled },
              getColoredResBitmapDrawable(context, res_select, color));
    }

    d.addState(new int[] { android.R.attr.state_checked },
            getDefaultDrawable(context, res_select));

    d.addState(new int[] { }, getDefaultDrawable(context, res_unselect));
    return d;
  }

  /**
   * StateListDrawable
   */
  public static Drawable getCheckBoxStateListDrawableByRes(Context context,
                                                  int res_select,
                                                  int res_unselect) {
    // Keys on state_selected rather than state_checked, so the view must toggle its selected flag
    // for res_select to appear.
    StateListDrawable d = new StateListDrawable();

    d.addState(new int[] {
            android.R.attr.state_selected }, getDefaultDrawable(context, res_select));
    d.addState(new int[] { }, getDefaultDrawable(context, res_unselect));
    return d;
  }

  /**
   * StateListDrawable
   */
  public static Drawable getDefaultStateListDrawable(Context context,
          int attr_select, int attr_unselect, int unselectColor) {
    // Both arguments are theme attributes, resolved to resource ids before decoding; the
    // unselected image uses the caller's colour instead of the default one.
    int res_select = ColorDrawableUtils.getThemeAttrResourceId(context, attr_select);
    int res_unselect = ColorDrawableUtils.getThemeAttrResourceId(context, attr_unselect);

    StateListDrawable d = new StateListDrawable();
    d.addState(new int[] { 
          android.R.attr.state_selected }, getDefaultDrawable(context, res_select));

    Drawable unSelectDrawable = getColoredResBitmapDrawable(context, res_unselect, unselectColor);
    d.addState(new int[] { }, unSelectDrawable);
    return d;
  }

  public static Drawable getDefaultStateListDrawable(Context context,
                                                     int attr_normal) {
    // Pressed shows a flat ColorDrawable in the default colour rather than a tinted bitmap; every
    // other state shows the theme drawable untouched.
    int res_unselect = ColorDrawableUtils.getThemeAttrResourceId(context, attr_normal);

    StateListDrawable d = new StateListDrawable();
    d.addState(new int[] {
            android.R.attr.state_pressed },
            new ColorDrawable(ColorsController.getDefaultColor(context)));
    d.addState(new int[]{}, context.getResources().getDrawable(res_unselect));
    return d;
  }

  public static ColorStateList getColorStateList(Context context, int selectColor, int normalColor) {
    // colors[i] pairs with states[i]. The empty state set is a wildcard and must stay last because
    // ColorStateList returns the first match: a selected view gets selectColor, anything else gets
    // normalColor.
    int[] colors = new int[] { selectColor, normalColor              };
    int[][] states = new int[][] {
            new int[] { android.R.attr.state_selected },
            new int[] { }};
    ColorStateList colorStateList = new ColorStateList(states, colors);
    return colorStateList;
  }

  /**
   * @return default setting StateListDrawable
   */

  public static Drawable getDefaultStateListDrawable(Context context,
          int attr_select_down, int attr_select_up, int attr_unselect_up, int unselectColor) {
    // Three theme attributes resolve to three images. Selected and enabled shows the down image,
    // enabled alone shows the up image, and the final wildcard, reached only when disabled, shows
    // the unselected image tinted with unselectColor.
    int res_select_down = ColorDrawableUtils.getThemeAttrResourceId(context, attr_select_down);
    int res_select_up = ColorDrawableUtils.getThemeAttrResourceId(context, attr_select_up);
    int res_unselected_up = ColorDrawableUtils.getThemeAttrResourceId(context, attr_unselect_up);

    StateListDrawable d = new StateListDrawable();
    d.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled },
            getDefaultDrawable(context, res_select_down));
    d.addState(new int[] { android.R.attr.state_enabled },
            getDefaultDrawable(context, res_select_up));
    Drawable unSelectDrawable = getColoredResBitmapDrawable(context, res_unselected_up, unselectColor);
    d.addState(new int[] { }, unSelectDrawable);
    return d;
  }

  /**
   * SRC_ATOP keeps each source pixel's alpha and swaps its colour for the tint, so the shape
   * survives in one colour. The paint alpha then scales the whole result: ALPHA 41 leaves an
   * opaque pixel about 16% opaque. When recolouring is off, the original bitmap is wrapped and
   * color and alpha are ignored.
   */
  public static Drawable getColoredResBitmapDrawable(Context context,
      Bitmap bitmap, int color, int alpha) {
    BitmapDrawable drawable = null;
    if (ColorsController.isRecoloringNeeded()) {
      Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(temp);
      Paint paint = new Paint();
      ColorFilter colorFilter = new PorterDuffColorFilter(color,
          PorterDuff.Mode.SRC_ATOP);
      paint.setColorFilter(colorFilter);
      paint.setAlpha(alpha);
      canvas.drawBitmap(bitmap, 0, 0, paint);
      drawable = new BitmapDrawable(context.getResources(), temp);

    } else {
      drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    return drawable;
  }

  /**
   * Like the four-argument version, but the opacity comes from the colour itself, so 0x80FFFFFF
   * draws the tinted bitmap at alpha 128.
   */
  public static Drawable getColoredResBitmapDrawable(Context context,
      Bitmap bitmap, int color) {

    BitmapDrawable drawable = null;
    if (ColorsController.isRecoloringNeeded()) {

      Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(temp);
      Paint paint = new Paint();
      ColorFilter colorFilter = new PorterDuffColorFilter(color,
          PorterDuff.Mode.SRC_ATOP);
      paint.setColorFilter(colorFilter);
      paint.setAlpha(Color.alpha(color));
      canvas.drawBitmap(bitmap, 0, 0, paint);
      drawable = new BitmapDrawable(context.getResources(), temp);

    } else {
      drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    return drawable;

  }

  /**
   * The cast to BitmapDrawable happens before the recolouring check, so a non-bitmap Drawable
   * throws even when no tint would be applied.
   */
  public static Drawable getColoredResBitmapDrawable(Context context,
      Drawable drawable, int color, int alpha) {
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    BitmapDrawable drawable1 = null;
    if (ColorsController.isRecoloringNeeded()) {
      Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(temp);
      Paint paint = new Paint();
      ColorFilter colorFilter = new PorterDuffColorFilter(color,
          PorterDuff.Mode.SRC_ATOP);
      paint.setColorFilter(colorFilter);
      paint.setAlpha(alpha);
      canvas.drawBitmap(bitmap, 0, 0, paint);
      drawable1 = new BitmapDrawable(context.getResources(), temp);

    } else {
      drawable1 = new BitmapDrawable(context.getResources(), bitmap);
    }

    return drawable1;
  }

  /**
   * Casts only when recolouring is on; otherwise the caller's own drawable object is returned as
   * is, not a new BitmapDrawable.
   */
  public static Drawable getColoredResBitmapDrawable(Context context,
      Drawable drawable, int color) {

    if (ColorsController.isRecoloringNeeded()) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
              Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(temp);
      Paint paint = new Paint();
      ColorFilter colorFilter = new PorterDuffColorFilter(color,
              PorterDuff.Mode.SRC_ATOP);
      paint.setColorFilter(colorFilter);
      paint.setAlpha(Color.alpha(color));
      canvas.drawBitmap(bitmap, 0, 0, paint);
      drawable = new BitmapDrawable(context.getResources(), temp);
    }
    return drawable;
  }

  /**
   * Returns null when the resource does not decode to a bitmap, which the icon builders then pass
   * straight into their state lists.
   */
  public static Drawable getColoredResBitmapDrawable(Context context,
      int resid, int color, int alpha) {

    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
    BitmapDrawable drawable = null;
    if (bitmap == null) {
      return drawable;
    }
    if (ColorsController.isRecoloringNeeded()) {

      Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(temp);
      Paint paint = new Paint();
      ColorFilter colorFilter = new PorterDuffColorFilter(color,
          PorterDuff.Mode.SRC_ATOP);
      paint.setColorFilter(colorFilter);
      paint.setAlpha(alpha);
      canvas.drawBitmap(bitmap, 0, 0, paint);
      drawable = new BitmapDrawable(context.getResources(), temp);

    } else {
      drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    return drawable;

  }

  /**
   * Same null return for an undecodable resource; the opacity comes from the colour's alpha byte.
   */
  public static Drawable getColoredResBitmapDrawable(Context context,
      int resid, int color) {

    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
    BitmapDrawable drawable = null;
    if (bitmap == null) {
      return drawable;
    }
    if (ColorsController.isRecoloringNeeded()) {

      Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(temp);
      Paint paint = new Paint();
      ColorFilter colorFilter = new PorterDuffColorFilter(color,
          PorterDuff.Mode.SRC_ATOP);
      paint.setColorFilter(colorFilter);
      paint.setAlpha(Color.alpha(color));
      canvas.drawBitmap(bitmap, 0, 0, paint);
      drawable = new BitmapDrawable(context.getResources(), temp);

    } else {
      drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    return drawable;

  }

  /**
   * The source bitmap supplies only its size and nine-patch chunk; its pixels are never drawn. A
   * blank bitmap of the same size is filled with the receive-bubble colour and wrapped with the
   * source chunk.
   */
  public static Drawable getMessageInDrawable(Context context, int selectResid) {

    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), selectResid);
    Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
            Bitmap.Config.ARGB_8888);
    int color = ColorsController.getMessageRecieveBgColor(context);
    Canvas canvas = new Canvas(temp);
    Paint paint = new Paint();
    ColorFilter colorFilter = new PorterDuffColorFilter(color,
            PorterDuff.Mode.SRC_ATOP);
    paint.setColorFilter(colorFilter);
    paint.setAlpha(Color.alpha(color));

    // Right and bottom edges are exclusive, so the 1-pixel left/top and 2-pixel right/bottom
    // margins stay transparent; for a 20×20 source, x and y 1 through 17 are filled.
    Rect rect = new Rect(1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
    // The paint's own colour does not matter here: the SRC_ATOP filter replaces it with the
    // receive colour, and the paint alpha applies that colour's alpha.
    canvas.drawRect(rect, paint);

    Drawable drawable = null;

    // Returns null when the decoded resource carries no valid nine-patch chunk.
    if(NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())){
      // the freshly created bitmap carries no chunk, so the source one is reused
      NinePatchChunk nine = NinePatchChunk.deserialize(bitmap.getNinePatchChunk());
      drawable = new NinePatchDrawable(context.getResources(), temp,
              bitmap.getNinePatchChunk(), nine.mPaddings, null);
    }

    return drawable;
  }

  /**
   * Returns the resource untinted; unlike the incoming bubble, it takes no colour from
   * ColorsController.
   */
  public static Drawable getMessageOutDrawable(Context context, int selectResid) {
    return context.getResources().getDrawable(selectResid);
  }
}
