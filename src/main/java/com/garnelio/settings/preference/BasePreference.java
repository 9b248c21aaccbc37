/*
 * A general preference row with an app-styled background and title, plus optional account icons in
 * its widget frame and a string that can be held in memory and written on demand. The setters
 * store their values in fields and apply them at once if the row is bound; onBindView finds the
 * title and widget frame again and reapplies every stored setting, so the values survive
 * rebinding. storeString keeps a pending string that getStoredString returns ahead of the
 * persisted value, and persist writes it under the preference key.
 */
package com.garnelio.settings.preference;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.uicontroller.ColorsController;

public class BasePreference extends Preference {

	private View mWidget;
	private TextView mTitleView;
	private boolean mTitleSingline = false;
	private String mTitleColor = null;
	private String mStoreStr = null;
	
	/**
	 * The three account fields use -1 for unset, and only other values are applied; the last two
	 * hold View visibility constants such as View.VISIBLE or View.GONE.
	 */
	private int mAccountStatusRes = -1;
	private int mAcountTracVisible = -1;
	private int mAcountAutoVisible = -1;

	public BasePreference(Context context) {
		super(context);
	}

	public BasePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		int defaultColor = ColorsController.getDefaultColor(getContext());
		int normalColor = getContext().getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(getContext(), R.attr.list_item_bg));
		SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), defaultColor, normalColor));
		
		mTitleView = (TextView)view.findViewById(android.R.id.title);
		mWidget = view.findViewById(android.R.id.widget_frame);
		
		if(mTitleView != null) {
			// mTitleColor is parsed by Color.parseColor, for example "#FF0000"; a string it cannot
			// parse throws IllegalArgumentException.
			mTitleView.setSingleLine(mTitleSingline);
			mTitleView.setGravity(Gravity.LEFT);
			if(mTitleColor != null) {
				mTitleView.setTextColor(Color.parseColor(mTitleColor));
			}
		}
		
		
		setAccountList();
		
	}
	
	/**
	 * Looks the icons up inside the widget frame, so the widget layout must contain the matching
	 * id whenever one of these fields is set.
	 */
	private void setAccountList() {
		if(mWidget != null) {
			if(mAccountStatusRes != -1) {
				ImageView imageView = (ImageView) mWidget.findViewById(R.id.account_item_status);
				imageView.setImageResource(mAccountStatusRes);
			}
			
			if(mAcountTracVisible != -1) {
				ImageView imageView = (ImageView) mWidget.findViewById(R.id.account_item_trac);
				imageView.setVisibility(mAcountTracVisible);
			}
			
			if(mAcountAutoVisible != -1) {
				ImageView imageView = (ImageView) mWidget.findViewById(R.id.account_item_auto_anw);
				imageView.setVisibility(mAcountAutoVisible);
			}
		}
	}
	
	/**
	 * Applied at once when the row is bound; otherwise onBindView applies it on the next bind.
	 */
	public void setAccountStatusIcons(int resId) {
		mAccountStatusRes = resId;
		if(mAccountStatusRes != -1 && mWidget != null) {
			ImageView imageView = (ImageView) mWidget.findViewById(R.id.account_item_status);
			imageView.setImageResource(mAccountStatusRes);
		}
	}
	
	public void setAccountTracVisible(int visible) {
		mAcountTracVisible = visible;
		if(mAcountTracVisible != -1 && mWidget != null) {
			ImageView imageView = (ImageView) mWidget.findViewById(R.id.account_item_trac);
			imageView.setVisibility(mAcountTracVisible);
		}
	}
	
	public void setAccountAutoVisible(int visible) {
		mAcountAutoVisible = visible;
		if(mAcountAutoVisible != -1 && mWidget != null) {
			ImageView imageView = (ImageView) mWidget.findViewById(R.id.account_item_auto_anw);
			imageView.setVisibility(mAcountAutoVisible);
		}
	}

	public void setTitleViewSingleLine(boolean b) {
		mTitleSingline = b;
		if(mTitleView != null) {
			mTitleView.setSingleLine(mTitleSingline);
		}
	}
	
	public void setTitleViewTextColor(String color) {
		mTitleColor = color;
		if(mTitleView != null) {
			mTitleView.setTextColor(Color.parseColor(mTitleColor));
		}
	}
	
	@Override
	public View onCreateView(ViewGroup parent) {
		Log.d("sss", "onCreateView");
	
		return super.onCreateView(parent);
	}
	
	public void storeString(String str) {
		mStoreStr = str;
	}
	
	/**
	 * Does nothing without a key or without a stored string. A non-persistent preference is
	 * switched to persistent just for this write and then back, so the value is saved without
	 * changing the preference's own setting. mStoreStr is kept after writing.
	 */
	public void persist() {
		if (mStoreStr != null && hasKey()) {
			if (isPersistent()) {
				persistString(mStoreStr);
			} else {
				setPersistent(true);
				persistString(mStoreStr);
				setPersistent(false);
			}
		}
	}
	
	/**
	 * Order of precedence is the in-memory string, then the persisted value, then defaultStr.
	 * Persistence is switched on just for the read, because getPersistedString returns the default
	 * while a preference is not persistent.
	 */
	public String getStoredString(String defaultStr) {
		String str = defaultStr;
		if (mStoreStr != null) {
			str = mStoreStr;
		} else if (hasKey()) {
			if (isPersistent()) {
				str = getPersistedString(defaultStr);
			} else {
				setPersistent(true);
				str = getPersistedString(defaultStr);
				setPersistent(false);
			}
		}
		
		return str;
	}
	
}
