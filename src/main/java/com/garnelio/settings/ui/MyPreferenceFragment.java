/*
 * Base preference fragment for settings screens whose layout holds a DragSortListView as
 * android.R.id.list, a delete bar and a SimpleOptionView title bar. It subscribes to settings
 * colour changes in onCreateView and unsubscribes in onDestroyView, redrawing the preference rows
 * on a type 0 change. The delete bar starts hidden. setDelButtonBarVisible shows it and starts a
 * 30 second timer. The timer, any scroll state change, hiding the fragment or a tap on the bar
 * hides it again.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.cynonex.wave.R;
import com.mobeta.android.dslv.DragSortListView;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

public abstract class MyPreferenceFragment extends PreferenceFragment implements ISettingsUiObserver {

	public DragSortListView mListView;
	private RelativeLayout mDelButtonBar;
	private SimpleOptionView mSimpleOptionView;

	private static final int MSG_TIME_UP = 0;

	/**
	 * Bound to the Looper of the thread that builds the fragment; its only message hides the
	 * delete bar when the timer runs out.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_TIME_UP:
				if (isDelButtonBarVisible()) {
					setDelButtonBarGone(false);
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_preference_list_fragment, container, false);
		mListView = (DragSortListView) view.findViewById(android.R.id.list);
		mDelButtonBar = (RelativeLayout) view.findViewById(R.id.del_account);
		// Each attach here is paired with the detach in onDestroyView, so every newly created view
		// registers once.
		SettingUiObserverController.attachObserver(this);
		mSimpleOptionView = (SimpleOptionView) view.findViewById(R.id.settings_option);
		// The layout must contain settings_option, because this call has no null check.
		mSimpleOptionView.attachColorObserver();
		return view;
	}

	public void onDestroyView() {
		super.onDestroyView();
		mSimpleOptionView.detachColorObserver();
		SettingUiObserverController.detachObserver(this);
	}

	@Override
	public void onSettingsColorChanged(int type) {
		// Only type 0 redraws the preference rows; a screen built without preferences has none.
		if (type == 0 && getPreferenceScreen() != null) {
			((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		}
	}

	public void setBackOption(boolean backOption) {
		if (mSimpleOptionView != null) {
			mSimpleOptionView.setBackOption(backOption);
		}
	}

	public void setRightOptionVisible(boolean visible) {
		if (mSimpleOptionView != null) {
			mSimpleOptionView.setRightOptionVisible(visible);
		}
	}

	public void setRightOption(int resId, View.OnClickListener listener) {
		if (mSimpleOptionView != null) {
			mSimpleOptionView.setRightOption(resId, listener);
		}
	}

	public void setRightOption(int resId, String description, View.OnClickListener listener) {
		if (mSimpleOptionView != null) {
			mSimpleOptionView.setRightOption(resId, description, listener);
		}
	}

	public void setLeftOption(int resId, View.OnClickListener listener) {
		if (mSimpleOptionView != null) {
			mSimpleOptionView.setLeftOption(resId, listener);
		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getTitleText is read once for each created view; setTitleText can replace the title
		// later.
		setTitleText(getTitleText());
		setBackOption(true);
		mDelButtonBar.setVisibility(View.GONE);
		mDelButtonBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doDelBarClick();
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				// Any change of scroll state, including the start of a drag, dismisses the delete
				// bar.
				if (isDelButtonBarVisible()) {
					setDelButtonBarGone(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i2, int i3) {

			}
		});

	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			if (isDelButtonBarVisible()) {
				setDelButtonBarGone(false);
			}
			hideInputMethod();
		}
	}

	/**
	 * Subclasses override this to act on a delete tap; the base version only hides the bar.
	 */
	public void doDelBarClick() {
		setDelButtonBarGone(true);
	}

	public boolean isDelButtonBarVisible() {
		return mDelButtonBar != null && mDelButtonBar.getVisibility() == View.VISIBLE;
	}

	public void setDelButtonBarVisible() {
		if (mDelButtonBar != null && !isDelButtonBarVisible()) {
			mDelButtonBar.setVisibility(View.VISIBLE);
		}

		// Removing the pending message first restarts the 30 second timer on each call instead of
		// stacking timeouts.
		mHandler.removeMessages(MSG_TIME_UP);
		mHandler.sendEmptyMessageDelayed(MSG_TIME_UP, 30 * 1000);
	}

	public void setDelButtonBarGone(boolean isDoClick) {
		// Cancels the pending timeout so it cannot fire after the bar is already gone.
		mHandler.removeMessages(MSG_TIME_UP);
		if (mDelButtonBar != null) {
			mDelButtonBar.setVisibility(View.GONE);
		}
	}

	protected void setTitleText(String text) {
		if (mSimpleOptionView != null) {
			mSimpleOptionView.setTitle(text);
		}
	}

	protected abstract String getTitleText();

	protected int getAccountId() {
		Bundle bundle = getArguments();
		// Returns -1 when there are no arguments or no accountId entry.
		return bundle != null ? bundle.getInt("accountId", -1) : -1;
	}

	protected void hideInputMethod() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {

		}
	}
	
	protected void sendBroadcast() {
		// Unlike the MyFragment version, this broadcast carries no account id, and nothing is sent
		// while the fragment has no activity.
		if(getActivity() != null) {
			getActivity().sendBroadcast(new Intent("com.garnelio.acccount_changed"));
		}
	}

}
