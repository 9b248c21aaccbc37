/*
 * Base for screens split into a left and a right pane inside a SimpleSlidingPaneLayout. onCreate
 * sets the shared base layout; after that, setContentView and setLeftPanel inflate into the right
 * and left panes, so subclasses must call them after super.onCreate. Slide, open and close events
 * from the layout come here and are passed on to listeners added with addPanelSlideListener. The
 * menu key toggles the pane, and back closes an open pane before doing normal back handling.
 */
package com.garnelio;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cynonex.wave.R;
import com.garnelio.common.view.SimpleSlidingPaneLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * SlidingBaseActivity
 * Basic sliding activity with a left and a right pane.
 */
public abstract class SlidingBaseActivity extends BaseActivity implements SimpleSlidingPaneLayout.PanelSlideListener {

	private SimpleSlidingPaneLayout mSlidingLayout;

	private LinearLayout mLeftPane;
	private LinearLayout mRightPane;

	private List<SimpleSlidingPaneLayout.PanelSlideListener> mPanelSlideListenerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super directly because this class's own setContentView inflates into the right
		// pane, which does not exist yet.
		super.setContentView(R.layout.base_layout);
		mLeftPane = (LinearLayout)findViewById(R.id.app_linearlayout_left_pane);
		mRightPane = (LinearLayout)findViewById(R.id.app_linearlayout_right_pane);
		mSlidingLayout = (SimpleSlidingPaneLayout) findViewById(R.id.app_sliding_pane_layout);
		// A colour of 0 is fully transparent, so neither pane gets tinted while sliding.
		mSlidingLayout.setSliderFadeColor(0);
		mSlidingLayout.setCoveredFadeColor(0);
		mPanelSlideListenerList = new ArrayList<SimpleSlidingPaneLayout.PanelSlideListener>();
		mSlidingLayout.setPanelSlideListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates into the right pane, adding to whatever is already there instead of replacing
		// the window content.
		getLayoutInflater().inflate(layoutResID,mRightPane);
	}

	public void setLeftPanel(int layoutResID) {
		getLayoutInflater().inflate(layoutResID,mLeftPane);
	}

	@Override
	public void onPanelSlide(View view, float v) {
		if (mPanelSlideListenerList != null) {
			for (SimpleSlidingPaneLayout.PanelSlideListener listner : mPanelSlideListenerList) {
				listner.onPanelSlide(view, v);
			}
		}
	}


	public void setCanSlide(boolean canSlide) {
		// Closes the pane before turning sliding off, so it cannot be left open with no way to
		// slide it shut.
		if (!canSlide) {
			closePane();
		}
		mSlidingLayout.setSlideable(canSlide);
	}

	@Override
	public void onPanelOpened(View view) {
		// Hides the soft keyboard whenever the pane opens, before the listeners are told.
		hideInputMethod();
		if (mPanelSlideListenerList != null) {
			for (SimpleSlidingPaneLayout.PanelSlideListener listner:mPanelSlideListenerList) {
				listner.onPanelOpened(view);
			}
		}
	}

	@Override
	public void onPanelClosed(View view) {
		for (SimpleSlidingPaneLayout.PanelSlideListener listner : mPanelSlideListenerList) {
			listner.onPanelClosed(view);
		}
	}

	public boolean openPane() {
		return mSlidingLayout.openPane();
	}

	public boolean closePane() {
		return mSlidingLayout.closePane();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open pane; only a closed pane lets the activity handle back.
		if (mSlidingLayout != null && mSlidingLayout.isOpen()) {
			closePane();
		} else {
			// Exceptions from the default back handling are caught and printed instead of crashing
			// the screen.
			try {
				super.onBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addPanelSlideListener(SimpleSlidingPaneLayout.PanelSlideListener panelSlideListener) {
		mPanelSlideListenerList.add(panelSlideListener);
	}

	public void rmPanelSlideListener(SimpleSlidingPaneLayout.PanelSlideListener panelSlideListener) {
		mPanelSlideListenerList.remove(panelSlideListener);
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mSlidingLayout.isOpen()) {
				closePane();
			} else {
				openPane();
			}
			// Returning true consumes the menu key, so it only toggles the pane.
			return true;
		} else {
			ret = super.onKeyDown(keyCode,event);
		}
		return ret;
	}
}
