/*
 * Lays out a twelve-key numpad from R.layout.numpad and gives each Digit a key code based on its
 * view id. retrieveChildren walks the view tree depth-first and collects the leaf views of a given
 * type; it is used to pass a key listener or an address widget to every matching leaf. Each
 * digit's pressed-state background is built on ThreadManager's single thread and then applied on
 * the view's own thread through mHandler.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.Collection;

public class Numpad extends LinearLayout implements AddressAware {

  private Handler mHandler;

  public Numpad(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Bound to the constructing thread so that background drawables built elsewhere are applied on
    // this thread.
    mHandler = new Handler();
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.numpad, this);
    setLongClickable(true);

  }

  public Numpad(Context context,boolean bool) {
    super(context);
    mHandler = new Handler();
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.numpad, this);
    setLongClickable(true);

    // This view is built in code rather than from XML, so onFinishInflate is called here to assign
    // key codes and backgrounds.
    this.onFinishInflate();

  }

  public void setOnkeyCodeInputListener(Digit.OnkeyCodeInputListener onKeyCodeInputListener) {
    // Reaches Digits nested at any depth; a later call replaces the listener on each one.
    for (Digit v : retrieveChildren(this, Digit.class)) {
      v.setOnkeyCodeInputListener(onKeyCodeInputListener);
    }
  }

  @Override
  protected final void onFinishInflate() {
    for (Digit v : retrieveChildren(this, Digit.class)) {
      switch(v.getId()) {
      case R.id.Digit1:
        v.setKeyCode("1");
        break;
      case R.id.Digit2:
        v.setKeyCode("2");
        break;
      case R.id.Digit3:
        v.setKeyCode("3");
        break;
      case R.id.Digit4:
        v.setKeyCode("4");
        break;
      case R.id.Digit5:
        v.setKeyCode("5");
        break;
      case R.id.Digit6:
        v.setKeyCode("6");
        break;
      case R.id.Digit7:
        v.setKeyCode("7");
        break;
      case R.id.Digit8:
        v.setKeyCode("8");
        break;
      case R.id.Digit9:
        v.setKeyCode("9");
        break;
      case R.id.DigitStar:
        v.setKeyCode("*");
        break;
      case R.id.Digit0:
        v.setKeyCode("0+");
        break;
      case R.id.DigitSharp:
        v.setKeyCode("#");
        break;
      }
      // The drawable is built off the UI thread, and setting it is posted back through mHandler,
      // because views must be changed on their own thread. There is one task per Digit.
      ThreadManager.executeSingleThread(new Runnable() {

        @Override
        public void run() {
          final Drawable bg = ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), ColorsController.getDefaultColor(getContext()));
          mHandler.post(new Runnable() {
            
            @Override
            public void run() {
              Log.d("sss", "setBackgroundDrawable");
              SDKVersionWrapper.instance().setBackgroundDrawable(v, bg);
            }
          });
         

        }
      });

    }
    // The base call comes after all key codes are set.
    super.onFinishInflate();
  }

  @Override
  public void setAddressWidget(AddressText addressWidget) {
    for (AddressAware v : retrieveChildren(this, AddressAware.class)) {
      v.setAddressWidget(addressWidget);
    }
  }

  @SuppressWarnings("unchecked")
  private final <T> Collection<T> retrieveChildren(ViewGroup vg, Class<T> clazz) {
    Collection<T> views = new ArrayList<T>();
    for (int i = 0; i < vg.getChildCount(); i++) {
      View v = vg.getChildAt(i);
      if (v instanceof ViewGroup) {
        views.addAll((Collection<? extends T>)retrieveChildren((ViewGroup)v, clazz));
      } else if (clazz.isInstance(v)) {
        views.add(clazz.cast(v));
      }
    }

    return views;
  }


}
