/*
 * Lays out a dial pad from the callview_numpad layout and prepares every Digit found anywhere
 * under it. After inflation, onFinishInflate walks the view tree. It gives each Digit its DTMF
 * flag and a key code chosen by its view id. It then builds the key background on a worker thread
 * and posts it back through mHandler to the thread that created the view. setPlayDtmf,
 * setOnkeyCodeInputListener and setAddressWidget each pass their setting to every matching leaf
 * child, so they reach only keys already present in the layout.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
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

public class CallViewNumpad extends LinearLayout implements AddressAware {

    private boolean mPlayDtmf;
    /**
     * Created with the constructing thread's Looper, so posted runnables run on that thread; the
     * background work needs it to set drawables outside the worker thread.
     */
    private Handler mHandler = new Handler();
    private boolean isVideo = false;

    public CallViewNumpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Numpad);
        // Reads attribute index 0 of the Numpad styleable, defaulting to 1; only the value 1 turns
        // DTMF on, so 0 or any other number leaves it off. Views inflated from XML get
        // onFinishInflate from the framework, so this constructor does not call it.
        mPlayDtmf = 1 == typedArray.getInt(0, 1);
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.callview_numpad, this);

        setLongClickable(true);
    }
    
    public CallViewNumpad(Context context, boolean isPlayDtmf) {
        super(context);
        mPlayDtmf = isPlayDtmf;

        LayoutInflater.from(context).inflate(R.layout.callview_numpad, this);

        setLongClickable(true);
        
        // A view built in code never gets onFinishInflate from the framework, so it is called
        // here; without it no key would get a code, listener or background.
        onFinishInflate();
        
    }
    
    public CallViewNumpad(Context context, boolean isPlayDtmf,boolean isVideo) {
        super(context);
        mPlayDtmf = isPlayDtmf;

        LayoutInflater.from(context).inflate(R.layout.callview_numpad, this);

        setLongClickable(true);
        // Set before onFinishInflate because the background runnables read isVideo to choose the
        // drawable.
        this.isVideo = isVideo;
        onFinishInflate();
        
    }
    
    
    public void setPlayDtmf(boolean isPlayDtmf){
        mPlayDtmf = isPlayDtmf;
        
        for (Digit digit : this.<Digit> retrieveChildren(this, Digit.class)) {
            // Passes false for local tone playback, so when DTMF is off here each key plays no
            // tone at all.
            digit.setPlayDtmf(mPlayDtmf,false);
        }
    }
    
    public void setOnkeyCodeInputListener(Digit.OnkeyCodeInputListener keyCodeInputListener){
        for (Digit digit : this.<Digit> retrieveChildren(this, Digit.class)) {
            digit.setOnkeyCodeInputListener(keyCodeInputListener);
        }
    }

    @Override
    protected final void onFinishInflate() {
        for (Digit digit : this.<Digit> retrieveChildren(this, Digit.class)) {
        	
            digit.setPlayDtmf(mPlayDtmf,false);
            // A Digit whose id matches none of these cases gets no key code, so setKeyCode never
            // installs its touch listener and the key does nothing when pressed.
            switch (digit.getId()) {
            case R.id.Digit1:
                digit.setKeyCode("1");
                break;
            case R.id.Digit2:
                digit.setKeyCode("2");
                break;
            case R.id.Digit3:
                digit.setKeyCode("3");
                break;
            case R.id.Digit4:
                digit.setKeyCode("4");
                break;
            case R.id.Digit5:
                digit.setKeyCode("5");
                break;
            case R.id.Digit6:
                digit.setKeyCode("6");
                break;
            case R.id.Digit7:
                digit.setKeyCode("7");
                break;
            case R.id.Digit8:
                digit.setKeyCode("8");
                break;
            case R.id.Digit9:
                digit.setKeyCode("9");
                break;
            case R.id.DigitStar:
                digit.setKeyCode("*");
                break;
            case R.id.Digit0:
                // long press on 0 enters "+"
                digit.setKeyCode("0+");
                break;
            case R.id.DigitSharp:
                digit.setKeyCode("#");
                break;
            }
            
              // build the key background off the UI thread, then apply it on the UI thread
              ThreadManager.executeSingleThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				final Drawable drawable;
    				// Video calls use the variant without the white base colour; both variants
    				// take the pressed colour from ColorsController.
    				if(!isVideo)
    				drawable = ColorDrawableUtils.getPressedStateListDrawable(getContext(), Color.WHITE, R.drawable.audio_call_keypad_bg, ColorsController.getDefaultColor(getContext()));
    				
    				else
    				drawable = ColorDrawableUtils.getPressedStateListDrawable2(getContext(), R.drawable.audio_call_keypad_bg, ColorsController.getDefaultColor(getContext()));	

    				mHandler.post(new Runnable() {
    					
    					@Override
    					public void run() {
    						SDKVersionWrapper.instance().setBackgroundDrawable(digit, drawable);
    					}
    				});
    			}
    		    });
            
        }

        super.onFinishInflate();
    }

    @Override
    public void setAddressWidget(AddressText addressTxt) {
        for (AddressAware aware : this.<AddressAware> retrieveChildren(this, AddressAware.class)) {
            aware.setAddressWidget(addressTxt);
        }
    }

    /**
     * Searches depth first: every ViewGroup is descended into but never tested itself, so only
     * leaf views of the requested type are returned, in layout order. A container that itself
     * implements AddressAware would therefore not receive the address widget.
     */
    private final <T> Collection<T> retrieveChildren(ViewGroup v, Class<T> clazz) {
        Collection<T> children = new ArrayList<T>();

        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);

            if (child instanceof ViewGroup) {
                children.addAll(retrieveChildren((ViewGroup) child, clazz));
            } else {
                if (clazz.isInstance(child)) {
                    children.add(clazz.cast(child));
                }
            }
        }

        return children;
    }
    
    
}
