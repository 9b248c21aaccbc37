/*
 * Pops up a radial menu of up to three image buttons around a tapped MemberView inside a
 * full-window overlay. showMenu reads the member's tag to pick the centre background, photo, mute
 * icon and which buttons appear, then records the member. startAnim then moves the circle
 * background to the member's window position and lays each visible button out on an arc, sliding
 * it out from the centre. A button tap hands the current member and the tapped button to the
 * listener before hiding. A touch-down on the root or a tap on the centre only hides the menu, and
 * isMenuShow blocks a second showMenu until hideMenuView clears it.
 */
package com.garnelio.phone.conference.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.wave.R;
import com.garnelio.common.Utils;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.conference.ConferenceManager;

import java.lang.reflect.Field;

public class CircleMenuView extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {
	/** menu's ID **/
	private int[] MENU_IDS = { R.id.redial, R.id.mute, R.id.trash };
	/** menu views **/
	private ImageView[] mMenuImages;
	/** 整个view的布局 **/
	private RelativeLayout mRootLayout;
	/** 圆层背景布局 **/
	private RelativeLayout mBgLayout;
	/** 圆层背景 **/
	private ImageView mBgView;
	/** 静音按钮 **/
	private ImageView mMuteView;
	/** 静音背景 **/
	private ImageView mMuteViewBg;
	/** 联系人头像 **/
	private ImageView mPhotoView;
	/** 圆半径 **/
	private int mRadius;
	/** 菜单打开的时候旋转的角度 **/
	private double mDegree;
	/** 当前选中的member **/
	private MemberView mCurrentMember;

	/**
	 * Subtracted from window y coordinates in startAnim; stays 0 when the activity window is full
	 * screen.
	 */
	private int mStatusBarHeight = 0;

	/**
	 * constructed method
	 * 
	 * @param context
	 */
	public CircleMenuView(Context context) {
		super(context);
		initRes(context);
	}

	/**
	 * constructed method
	 * 
	 * @param context
	 * @param attrs
	 */
	public CircleMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRes(context);
	}

	/**
	 * constructed method
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CircleMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initRes(context);
	}

	/**
	 * 初始化资源
	 * 
	 * @param context
	 */
	private void initRes(Context context) {
		/***------------- init common value begin ------------***/
		mMenuImages = new ImageView[MENU_IDS.length];
		/** 初始化radius */
		mRadius = Utils.dip2px(context, 90);
		/** 设置3个item的夹角 **/
		mDegree = 45;
		/** 获取当前的window属性 **/
		WindowManager.LayoutParams attrs = ((Activity) getContext()).getWindow().getAttributes();
		// The context must be an Activity because the window flags are read through that cast; the
		// mask test is true only when the full-screen bit is set.
		if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			/** 全屏 **/
			mStatusBarHeight = 0;
		} else {
			/** 非全屏，菜单y轴减去状态栏的高度 **/
			mStatusBarHeight = getStatusBarHeight();
		}
		/***------------- init common value end ------------***/

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the layout's views become children of this view and
		// the findViewById calls below find them.
		inflater.inflate(R.layout.circlemenuview, this, true);

		mRootLayout = (RelativeLayout) this.findViewById(R.id.rootlayout);
		// The root listener consumes every touch, so a touch-down anywhere not taken by a button
		// or the centre closes the menu.
		mRootLayout.setOnTouchListener(this);
		mBgLayout = (RelativeLayout) findViewById(R.id.bglayout);
		mBgView = (ImageView) this.findViewById(R.id.bgview);
		mPhotoView = (ImageView) this.findViewById(R.id.photoview);
		mBgView.setOnClickListener(this);
		for (int i = 0; i < MENU_IDS.length; i++) {
			mMenuImages[i] = (ImageView) this.findViewById(MENU_IDS[i]);
			mMenuImages[i].setOnClickListener(this);
		}
		// mMuteView is the same view as mMenuImages[1], both found by R.id.mute, so setting its
		// image changes the mute menu button.
		mMuteView = (ImageView) findViewById(R.id.mute);
		mMuteViewBg = (ImageView) findViewById(R.id.muteview);
	}

	public void setBlurbg(int id) {
		if (mRootLayout != null) {
			mRootLayout.setBackgroundResource(id);
		}
	}

	/**
	 * 主要用于menu动画的处理
	 * 
	 * @param memberView
	 *            菜单显示的中心点
	 * @param bRedail
	 *            是否显示redail
	 * @param bMute
	 *            是否显示mute
	 * @param bTrash
	 *            是否显示trash
	 */
	private void startAnim(MemberView memberView, boolean bRedail,
			boolean bMute, boolean bTrash) {
		// getLocationInWindow gives window coordinates while the margins are relative to the
		// parent layout, hence the status bar correction on y.
		int[] location = new int[2];
		memberView.getLocationInWindow(location);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBgLayout.getLayoutParams();
		layoutParams.leftMargin = location[0];
		layoutParams.topMargin = location[1] - mStatusBarHeight;
		mBgLayout.setLayoutParams(layoutParams);
		mBgLayout.setVisibility(View.VISIBLE);

		/** 获取圆心坐标 **/
		final int center_x = layoutParams.leftMargin + mBgLayout.getWidth() / 2;
		// The centre uses the background layout's current size, which is 0 until it has been laid
		// out; then the centre falls on the member's top-left corner.
		final int center_y = layoutParams.topMargin + mBgLayout.getHeight() / 2;

		// Hidden buttons keep their angle slot, so in the monitor case, where only mute shows,
		// that button still sits at 90 degrees.
		for (int i = 0; i < mMenuImages.length; i++) {

			/**
			 * 通过 bRedail、bMute 和 bTrash 决定是否显示对应的菜单
			 */
			if ((i == 0 && !bRedail) || (i == 1 && !bMute) || (i == 2 && !bTrash))
				continue;

			final int index = i;
			/** 计算角度基数 **/
			int r = i + 1;
			/** 计算出每个角度 **/
			double rotate = mDegree * r;
			// Angles are 45, 90 and 135 degrees for i = 0, 1, 2. With the default direction sin is
			// positive and buttons go left of the centre; RIGHT negates the angle to mirror them
			// right. cos puts i = 0 above, i = 1 level and i = 2 below; e.g. i = 1 gives offseX =
			// mRadius (90 dp) and offseY about 0, so that button centres 90 dp beside the circle
			// centre.
			if (memberView.getMenuDirection() == MemberView.MenuDirection.RIGHT) {
				/** 确定直角坐标系的 x 轴 **/
				rotate = -rotate;
			}
			/** MATH 计算 . . . **/
			final double offseX = Math.sin(Math.toRadians(rotate)) * mRadius;
			final double offseY = Math.cos(Math.toRadians(rotate)) * mRadius;

			final int left = (int) (center_x - offseX - mMenuImages[i]
					.getWidth() / 2);
			final int top = (int) (center_y - offseY - mMenuImages[i]
					.getHeight() / 2);

			// The final position is centre minus offset, so starting at plus offset makes each
			// button slide out from the circle centre; the start offset staggers buttons by 100 ms
			// each.
			final TranslateAnimation anim = new TranslateAnimation((int) offseX, 0,
					(int) offseY, 0);
			anim.setStartOffset(i * 100);
			anim.setDuration(300);
			// Posted so layout and animation run after the current message with the button's size
			// read then; layout() sets bounds directly instead of through layout params.
			mMenuImages[i].post(new Runnable() {
				@Override
				public void run() {
					mMenuImages[index].setVisibility(View.VISIBLE);
					mMenuImages[index].layout(left, top, left
							+ mMenuImages[index].getWidth(), top
							+ mMenuImages[index].getHeight());
					mMenuImages[index].setAnimation(anim);
				}
			});
		}
	}

	boolean isMenuShow = false;

	/**
	 * 根据member的状态，决定显示什么样的菜单
	 * 
	 * @param memberView
	 */
	public void showMenu(MemberView memberView) {
		if (isMenuShow)
			return;

		Object tagObj = memberView.getTag();

		if (tagObj == null)
			return;

		if (tagObj instanceof MemberView.MemberViewTag) {
			MemberView.MemberViewTag tag = (MemberView.MemberViewTag) tagObj;
			// 通话中
			if (tag.lineobj != null) {
				// call in call
				LineObj lineobj = tag.lineobj;

				for (ImageView i : mMenuImages) {
					if (i == null) {
						return;
					}
				}

				if (lineobj.isVideo()) {
					mBgView.setBackgroundResource(R.drawable.conf_video_call_user);
				} else {
					mBgView.setBackgroundResource(R.drawable.conf_audio_call_user);
				}

				if (lineobj.isOnMute()) {
					mMuteView.setImageResource(R.drawable.conf_unmute);
					mMuteViewBg.setVisibility(VISIBLE);
				} else {
					mMuteView.setImageResource(R.drawable.conf_mute);
					mMuteViewBg.setVisibility(GONE);
				}

				mPhotoView.setImageBitmap(ContactsDao.getRoundBitmpIfnull(
						getContext(), lineobj.getCallerPhotoUri(),
						lineobj.getCallerPhotoId()));

				/**
				 * 判断state，决定是否显示redail
				 */
				boolean bRedail = false;
				boolean bTrash = true;
				boolean bMute = false;
				// Redial shows only when the line state is 8 and mute only when it is 4; trash
				// shows for every live call.
				if (lineobj.getState() == 8) {
					bRedail = true;
				}
				/** state 为 4 时显示mute **/
				if (lineobj.getState() == 4) {
					bMute = true;
				}

				isMenuShow = true;
				setCurrentMember(memberView);
				startAnim(memberView, bRedail, bMute, bTrash);
			} else {
				// no call in this number
				/**
				 * 设置背景和头像
				 */
				mBgView.setBackgroundResource(R.drawable.conf_audio_call_user);
				mPhotoView.setImageBitmap(ContactsDao.getRoundBitmpIfnull(
						getContext(), tag.mPhotoUri, tag.mPhotoId));
				mMuteViewBg.setVisibility(GONE);
				/** 由tag决定是否显示redial **/
				boolean bRedail = tag.isShowRedail;
				boolean bMute = false;
				boolean bTrash = true;

				isMenuShow = true;
				setCurrentMember(memberView);
				startAnim(memberView, bRedail, bMute, bTrash);
			}
		} else if (tagObj instanceof String) {
			String tag = (String) tagObj;
			// The monitor seat shows only mute, with the icon taken from the conference-wide mute
			// state; any other string tag shows no menu.
			if ("monitor".equals(tag)) {
				// 判断当前的会议是否静音
				boolean mute = ConferenceManager.instance().isMute();
				if (mute) {
					mMuteView.setImageResource(R.drawable.conf_unmute);
					mMuteViewBg.setVisibility(VISIBLE);
				} else {
					mMuteView.setImageResource(R.drawable.conf_mute);
					mMuteViewBg.setVisibility(GONE);
				}

				mPhotoView.setImageBitmap(null);
			} else {
				return;
			}

			boolean bMute = true;
			boolean bRedail = false;
			boolean bTrash = false;
			isMenuShow = true;
			setCurrentMember(memberView);
			startAnim(memberView, bRedail, bMute, bTrash);
		}

	}

	/**
	 * menu Item click
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.redial:
		case R.id.mute:
		case R.id.trash:
			// The listener runs before hideMenuView because hiding sets the current member to
			// null.
			if (mOnMenuItemClickListener != null)
				mOnMenuItemClickListener.onMenuItemClick(mCurrentMember, v);
			hideMenuView();
			break;
		case R.id.bgview:
			hideMenuView();
			break;
		default:
			break;
		}
	}

	/**
	 * touch menu to hide
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down event hides the menu, but returning true consumes the whole gesture so it
		// does not pass on to parent views.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideMenuView();
		}
		return true;
	}

	/**
	 * hide the menu
	 */
	private void hideMenuView() {
		for (ImageView i : mMenuImages) {
			i.setVisibility(INVISIBLE);
		}
		mBgLayout.setVisibility(INVISIBLE);
		// The buttons and background become INVISIBLE and this whole view GONE; showMenu itself
		// never changes this view's visibility.
		setVisibility(GONE);
		isMenuShow = false;
		setCurrentMember(null);
	}

	/**
	 * 设置当前的member
	 * 
	 * @param m
	 */
	public void setCurrentMember(MemberView m) {
		mCurrentMember = m;
	}

	/**
	 * 如果菜单当前属于该member，则隐藏菜单
	 * 
	 * @param m
	 */
	public void hideMenuView(MemberView m) {
		// Compares by reference, so it closes only a menu opened for this exact MemberView
		// instance.
		if (mCurrentMember == m && isMenuShow) {
			hideMenuView();
		}
	}

	/**
	 * OnMenuItemClickListener
	 */
	public interface OnMenuItemClickListener {
		/**
		 * get the view which is clicked
		 * 
		 * @param v
		 * @param menuView
		 */
		void onMenuItemClick(View v, View menuView);
	};

	private OnMenuItemClickListener mOnMenuItemClickListener;

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	/**
	 * 获取状态栏高度</br>
	 * 
	 * @return
	 */
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			// The reflected field holds a resource id, which getDimensionPixelSize turns into
			// pixels for this device; any exception is printed and the height stays 0.
			int temp = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}
}
