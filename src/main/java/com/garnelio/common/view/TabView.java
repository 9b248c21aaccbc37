/*
 * A strip of two or three TextView tabs inflated from tab_layout, with one tab selected at a time
 * and an OnTabClickListener told of changes, plus an optional badge counting unread missed calls.
 * Construction inflates the layout, sets backgrounds for the two- or three-tab shape and selects
 * the left tab. The tab* methods move the selection, and onClick passes only real changes on to
 * the listener. With unread tracking on, attaching to a window refreshes the badge and registers a
 * receiver for the broadcast that notifyMisscallUnread sends, and detaching unregisters it.
 */
package com.garnelio.common.view;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.phone.manager.PhoneService;
import com.garnelio.settings.uicontroller.ColorsController;

public class TabView extends LinearLayout implements View.OnClickListener {

	/**
	 * Read by initView to choose the two- or three-tab shape. Only the int constructor sets it,
	 * and it does so before initView runs.
	 */
	private boolean mShowThreeTab = false;

	private TextView mLeftTab;
	private TextView mRightTab;
	private TextView mMiddleTab;

	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * True only while the right tab is selected. tabLeft and tabMiddle both clear it, so it cannot
	 * tell left from middle.
	 */
	private boolean mCurrentTabRight;

	private OnTabClickListener mOnTabClickListener;

	private TextView mUnreadView;

	/**
	 * Gates the badge, the receiver and the marking of calls as read. It must not change between
	 * attach and detach, because registering and unregistering both test it.
	 */
	private boolean mUnreadEnabled;

	private static final String MISSCALL_UNREAD_ACTION = "com.app.softphone.callhistory_misscall_unread";

	public TabView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Only a value of 1 turns on the three-tab shape. The flag is set before initView because
	 * initView reads it to show the middle tab and pick its backgrounds.
	 */
	public TabView(Context context, int showThreeTab) {
		super(context);
		mShowThreeTab = showThreeTab == 1;
		initView(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	/**
	 * Setting the flag after initView is fine because initView never reads it. It first takes
	 * effect in onAttachedToWindow.
	 */
	public TabView(Context context, boolean hasUnread) {
		super(context);
		initView(context);
		mUnreadEnabled = hasUnread;
	}

	public boolean isCurrentRigit() {
		return mCurrentTabRight;
	}

	public void setFragment(Fragment fragment) {
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated children to this layout, so the findViewById calls
		// below find them.
		inflater.inflate(R.layout.tab_layout, this, true);

		mLeftTab = (TextView) findViewById(R.id.tab_left);
		mRightTab = (TextView) findViewById(R.id.tab_right);
		mMiddleTab = (TextView) findViewById(R.id.tab_middle);
		mUnreadView = (TextView) findViewById(R.id.unread_tag);

		// In the two-tab shape the middle tab gets no click listener, and its visibility stays as
		// the layout sets it.
		if (mShowThreeTab) {
			mMiddleTab.setVisibility(VISIBLE);
			colorThreeTabBg(context);
			mMiddleTab.setSelected(false);
			mMiddleTab.setOnClickListener(this);
		} else {
			colorTwoTabBg(context);
		}

		mLeftTab.setSelected(true);
		mRightTab.setSelected(false);

		mLeftTab.setOnClickListener(this);
		mRightTab.setOnClickListener(this);

		// Created for every instance but registered only when tracking is on. Each broadcast
		// recounts the unread calls.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUnreadMisscallView();
			}
		};
	}

	/**
	 * Gives the left and right tabs state-list backgrounds built from normal, pressed and selected
	 * drawables plus ColorsController's default colour.
	 */
	public void colorTwoTabBg(Context context) {
		Drawable leftbg = ColorDrawableUtils.getTabViewStateListDrawable(
				context, R.drawable.tab_left_normal,
				R.drawable.tab_left_normal_pressed,
				R.drawable.tab_left_selected,
				ColorsController.getDefaultColor(context));
		SDKVersionWrapper.instance().setBackgroundDrawable(mLeftTab, leftbg);

		Drawable rightbg = ColorDrawableUtils.getTabViewStateListDrawable(
				context, R.drawable.tab_right_normal,
				R.drawable.tab_right_normal_pressed,
				R.drawable.tab_right_selected,
				ColorsController.getDefaultColor(context));
		SDKVersionWrapper.instance().setBackgroundDrawable(mRightTab, rightbg);
	}

	/**
	 * Same as colorTwoTabBg, but with the _3 drawables and a background for the middle tab as
	 * well.
	 */
	public void colorThreeTabBg(Context context) {
		Drawable leftbg = ColorDrawableUtils.getTabViewStateListDrawable(
				context, R.drawable.tab_left_normal_3,
				R.drawable.tab_left_normal_pressed_3,
				R.drawable.tab_left_selected_3,
				ColorsController.getDefaultColor(context));
		SDKVersionWrapper.instance().setBackgroundDrawable(mLeftTab, leftbg);

		Drawable middleBg = ColorDrawableUtils.getTabViewStateListDrawable(
				context, R.drawable.tab_mid_normal_3,
				R.drawable.tab_mid_normal_pressed_3,
				R.drawable.tab_mid_selected_3,
				ColorsController.getDefaultColor(context));
		SDKVersionWrapper.instance().setBackgroundDrawable(mMiddleTab,
		        middleBg);

		 Drawable rightBg =
		 ColorDrawableUtils.getTabViewStateListDrawable(
		 context, R.drawable.tab_right_normal_3,
		 R.drawable.tab_right_normal_pressed_3,
		 R.drawable.tab_right_selected_3,
		 ColorsController.getDefaultColor(context));
		 SDKVersionWrapper.instance().setBackgroundDrawable(mRightTab,
				 rightBg);
	}

	public void setLeftText(CharSequence text) {
		mLeftTab.setText(text);
	}

	public void setLeftText(int resid) {
		mLeftTab.setText(resid);
	}

	public void setRightText(CharSequence text) {
		mRightTab.setText(text);
	}

	public void setRightText(int resid) {
		mRightTab.setText(resid);
	}

	public void setMiddleText(CharSequence text) {
		mMiddleTab.setText(text);
	}

	public void setMiddleText(int resid) {
		mMiddleTab.setText(resid);
	}

	/**
	 * Moves the selection only when left is unselected and another tab is selected. Tapping left
	 * twice returns true and then false, and onClick uses that result to skip the listener.
	 */
	public boolean tabLeft() {
		if (!mLeftTab.isSelected()
				&& (mRightTab.isSelected() || mMiddleTab.isSelected())) {
			mRightTab.setSelected(false);
			mMiddleTab.setSelected(false);
			mLeftTab.setSelected(true);
			mCurrentTabRight = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mirror of tabLeft for the right tab. This is the only method that sets mCurrentTabRight.
	 */
	public boolean tabRight() {
		if (!mRightTab.isSelected()
				&& (mLeftTab.isSelected() || mMiddleTab.isSelected())) {
			mLeftTab.setSelected(false);
			mMiddleTab.setSelected(false);
			mRightTab.setSelected(true);
			mCurrentTabRight = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mirror of tabLeft for the middle tab. It clears mCurrentTabRight.
	 */
	public boolean tabMiddle() {
		if (!mMiddleTab.isSelected()
				&& (mLeftTab.isSelected() || mRightTab.isSelected())) {
			mLeftTab.setSelected(false);
			mRightTab.setSelected(false);
			mMiddleTab.setSelected(true);
			mCurrentTabRight = false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tab_left:
			// With tracking on, the left tab marks calls read on every click, even when it is
			// already selected, before the selection check.
			if (mUnreadEnabled) {
				updateMisscallToRead();
			}
			if (tabLeft() && mOnTabClickListener != null) {
				mOnTabClickListener.onTabLeft();
			}
			break;

		case R.id.tab_middle:
			if (tabMiddle() && mOnTabClickListener != null) {
				mOnTabClickListener.onTableMiddle();
			}
			break;

		case R.id.tab_right:
			// The right tab marks calls read only when the selection actually moves to it, and
			// only then tells the listener.
			if (tabRight()) {
				if (mUnreadEnabled) {
					updateMisscallToRead();
				}
				if (mOnTabClickListener != null) {
					mOnTabClickListener.onTabRight();
				}
			}
			break;
		}
	}

	/**
	 * performClick goes through onClick, so switching to the right tab also notifies the listener
	 * and, with tracking on, marks calls read. If the right tab is already current, calls are
	 * marked read directly, whatever the tracking flag is.
	 */
	public void showMisscall() {
		if (!mCurrentTabRight) {
			mRightTab.performClick();
		} else {
			updateMisscallToRead();
		}

	}

	public void setOnTabClickListener(OnTabClickListener l) {
		mOnTabClickListener = l;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The badge is refreshed before registering, so it is correct even if no broadcast ever
		// arrives.
		if (mUnreadEnabled) {
			updateUnreadMisscallView();
			getContext().registerReceiver(
					mBroadcastReceiver,
					new IntentFilter(
							MISSCALL_UNREAD_ACTION));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mUnreadEnabled) {
			// Must mirror the registration in onAttachedToWindow. Unregistering a receiver that
			// was never registered makes Android throw IllegalArgumentException.
			getContext().unregisterReceiver(mBroadcastReceiver);
		}
	}

	private void updateUnreadMisscallView() {
		int misscallCount = CallHistoryDao.getUnreadMisscallCount(getContext());
		// A count of 3 shows the badge with "3". A count of zero or less hides it and cancels the
		// missed-call notification, but only when PhoneService reports ready.
		if (misscallCount > 0) {
			mUnreadView.setVisibility(View.VISIBLE);
			mUnreadView.setText(String.valueOf(misscallCount));
		} else {
			if (PhoneService.isReady()) {
				PhoneService.instance().cancelMisscallNotifcation();
			}
			mUnreadView.setVisibility(View.GONE);
		}
	}

	private void updateMisscallToRead() {
		// The read state is written first, so the recount that follows sees it.
		CallHistoryDao.updateMisscallRead(getContext());
		updateUnreadMisscallView();
	}

	/**
	 * A null context is ignored. Every attached TabView with tracking on refreshes its badge.
	 */
	public static void notifyMisscallUnread(Context context) {
		if (context != null) {
			context.sendBroadcast(new Intent(MISSCALL_UNREAD_ACTION));
		}
	}

	/**
	 * Called only on selection changes. onTableMiddle can fire only in the three-tab shape,
	 * because only there does the middle tab get a click listener.
	 */
	public interface OnTabClickListener {
		public void onTabLeft();

		public void onTabRight();

		public void onTableMiddle();
	}
}
