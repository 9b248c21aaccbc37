/*
 * Renders one conference seat as a tile whose look and single action button are rebuilt from its
 * tag and mode. setTag(tag, mode) stores the tag and then calls setMode, which picks one of three
 * layouts: a MemberViewTag for a participant, the string "monitor" for the local side, or a null
 * tag for an empty add-member slot. Taps on the background or the operator button return through
 * onClick, which routes them to the OnMemberViewClickListener according to the mode stored last.
 * Contact photos load on a ThreadManager worker and are posted back through the view's Handler.
 */
package com.garnelio.phone.conference.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.entity.MemberEntity;

public class MemberView extends LinearLayout implements View.OnClickListener {
	private ImageView mBgView;
	private ImageView mPhotoView, mMuteViewBg;
	private RelativeLayout mBglayout;
	private TextView mNameView;
	private TextView mStatusView;
	private OnMemberViewClickListener mOnMemberViewClickListener;
	private ImageView mMediaView;
	/**
	 * Read by onClick to choose which callback the operator button fires, so it must match the
	 * mode last passed to setMode.
	 */
	private Mode mMode = Mode.NORMAL;
	private MenuDirection mMenuDirection;
	/**
	 * A Handler built with no argument binds to the looper of the constructing thread, so photo
	 * results land on the thread that created the view.
	 */
	private Handler mHandler = new Handler();
	private ImageView mOperatorView;
	private int mSeatId;

	public MemberView(Context context) {
		super(context);
		initView(context);
	}

	public MemberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MemberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public int getSeatId() {
		return mSeatId;
	}

	public void setSeatId(int mSeatId) {
		this.mSeatId = mSeatId;
	}

	public void setMenuDirection(MenuDirection direction) {
		mMenuDirection = direction;
	}

	public MenuDirection getMenuDirection() {
		return mMenuDirection;
	}

	/**
	 * The tag is set before the mode because setMode reads the new tag; a plain setTag alone
	 * leaves the tile showing its old content until setMode runs.
	 */
	public void setTag(Object tag, Mode mode) {
		super.setTag(tag);
		setMode(mode);
	}

	public void setMode(Mode mode) {

		mMode = mode;
		final Object o = getTag();
		// The operator button is reset first so each branch below only turns it on when it has an
		// action; a String tag other than "monitor" therefore leaves it hidden and unclickable.
		mOperatorView.setVisibility(View.INVISIBLE);
		mOperatorView.setImageBitmap(null);
		mOperatorView.setOnClickListener(null);
		mOperatorView.setOnClickListener(null);

		if (o != null) { // Вроде не пустой
			if (o instanceof MemberViewTag) {// Это вьюха мембера
				MemberViewTag tag = (MemberViewTag) getTag();
				loadPhoto(tag);
				setName(tag.mName);

				if (tag.lineobj != null) {
					tag.lineobj.setCallerPhoto(null);
					// The mute toggle appears only in MUTE mode for lines whose state equals 4;
					// its icon shows the action a tap would take, so a muted line shows unmute.
					if (mode == Mode.MUTE
							&& tag.lineobj.getState() == 4) {
						// Если мы под конфой, надо учесть Mute
						mOperatorView.setVisibility(View.VISIBLE);
						if (tag.lineobj.isOnMute()) {
							mOperatorView.setImageResource(R.drawable.conf_btn_unmute);
							setMuteView(true);
						} else {
							mOperatorView.setImageResource(R.drawable.conf_btn_mute);
							setMuteView(false);
						}
						mOperatorView.setOnClickListener(this);
					}

					// The mute badge follows the line's mute flag in every mode, not only in MUTE.
					if (tag.lineobj.isOnMute())
						setMuteView(true);
					else
						setMuteView(false);

					if (tag.lineobj.isVideo()) {
						setBackground(R.drawable.conf_video_call_user);
						setMediaTypeView(R.drawable.conf_video_call_icon);
					} else {
						setBackground(R.drawable.conf_audio_call_user);
						setMediaTypeView(R.drawable.conf_audio_call_icon);
					}

				} else {

					// With no line object the tile shows the end-call text in gray and falls back
					// to the audio look.
					setStatus(R.string.endcall, Color.GRAY);
					setMuteView(false);
					setBackground(R.drawable.conf_audio_call_user);
					setMediaTypeView(R.drawable.conf_audio_call_icon);
				}

				if (mode == Mode.DELETE) {
					mOperatorView.setVisibility(View.VISIBLE);
					mOperatorView.setImageResource(R.drawable.conf_btn_delete);
					mOperatorView.setOnClickListener(this);
				} else if (mode == Mode.NORMAL) {
					// && binds tighter than ||, so redial is offered when there is no line at all
					// or when the line's state equals 8.
					if (tag.lineobj == null || tag.lineobj != null
							&& tag.lineobj.getState() == 8) {
						mOperatorView.setVisibility(View.VISIBLE);
						mOperatorView.setImageResource(R.drawable.conf_menu_redial);
						mOperatorView.setOnClickListener(this);
					}
				}
				// Member tiles ignore background taps; only the empty add slot re-enables them.
				mBgView.setOnClickListener(null);

			} else if (o instanceof String) {
				if ("monitor".equals(o)) {
					setBackground(R.drawable.conf_audio_call_user);
					setPhoto(null);
					// null can only match the Bitmap overload, which hides the media icon.
					setMediaTypeView(null);
					mBgView.setOnClickListener(null);
					// The monitor tile takes its mute state from ConferenceManager rather than
					// from a line.
					setMuteView(ConferenceManager.instance().isMute());
					setName(R.string.monitor);
					if (mode == Mode.MUTE) {
						mOperatorView.setVisibility(View.VISIBLE);
						if (ConferenceManager.instance().isMute()) {
							mOperatorView
									.setImageResource(R.drawable.conf_btn_unmute);
						} else {
							mOperatorView
									.setImageResource(R.drawable.conf_btn_mute);
						}
						mOperatorView.setOnClickListener(this);
					} else {
						mOperatorView.setVisibility(View.INVISIBLE);
						mOperatorView.setOnClickListener(null);
					}
				}
			}

		} else {// Вьюха добавления нового юзера
			// A color of -1 keeps the current text color, so only the text is cleared.
			setStatus("", -1);
			setName("");
			setPhoto(null);
			setBackground(R.drawable.conf_add_user);
			setMediaTypeView(null);
			setMuteView(false);
			mBgView.setOnClickListener(this);

		}
	}

	private void loadPhoto(final MemberViewTag tag) {
		// Photo is loaded in the background and applied on the UI thread
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				// This runs on a worker thread, so the view is only touched inside the posted
				// runnable.
				final Bitmap photoBp = ContactsDao.getRoundBitmpIfnull(getContext(), tag.mPhotoUri, tag.mPhotoId);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may be rebound to another member before the photo arrives; the
						// identity check against the current tag drops a stale bitmap.
						if (getTag() == tag) {
							setPhoto(photoBp);
						}
					}
				});
			}

		});
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout lets findViewById find the children; the view starts in the
		// add-user state, matching a null tag.
		inflater.inflate(R.layout.conference_memberview, this, true);
		mBgView = (ImageView) findViewById(R.id.bgview);
		mPhotoView = (ImageView) findViewById(R.id.photoview);
		mMuteViewBg = (ImageView) findViewById(R.id.muteview);
		mNameView = (TextView) findViewById(R.id.nameview);
		mStatusView = (TextView) findViewById(R.id.statusview);

		mMediaView = (ImageView) findViewById(R.id.media_view);
		mBglayout = (RelativeLayout)findViewById(R.id.bglayout);

		mOperatorView = (ImageView) findViewById(R.id.operator_view);

		setBackground(R.drawable.conf_add_user);
		mBgView.setOnClickListener(this);
	}

	public void setPhoto(Bitmap bm) {
		mPhotoView.setImageBitmap(bm);
	}

	public void setPhoto(int resId) {
		mPhotoView.setImageResource(resId);
	}

	public void setMuteView(boolean b) {
		if (b) {
			mMuteViewBg.setVisibility(View.VISIBLE);
		} else {
			mMuteViewBg.setVisibility(View.GONE);
		}
	}

	public ImageView getPhotoView() {
		return mPhotoView;
	}

	public ImageView getBgView() {
		return mBgView;
	}
	
	public RelativeLayout getBglayout(){
		return mBglayout;
	}

	@Override
	public void setBackground(Drawable background) {
		// Overrides View.setBackground to paint the inner background image instead of this layout.
		SDKVersionWrapper.instance().setBackgroundDrawable(mBgView, background);
	}

	public void setBackground(int resId) {
		mBgView.setBackgroundResource(resId);
	}

	public void setStatus(int resId, int color) {
		// -1 means keep the current color; since opaque white is also -1 as an int, it cannot be
		// set through this method.
		if (color != -1) {
			mStatusView.setTextColor(color);
		}
		mStatusView.setText(resId);
	}

	public void setStatus(CharSequence s, int color) {
		if (color != -1) {
			mStatusView.setTextColor(color);
		}
		mStatusView.setText(s);
	}

	public void setName(CharSequence s) {
		mNameView.setText(s);
	}

	public void setName(int resId) {
		mNameView.setText(resId);
	}

	public void setMediaTypeView(int resId) {
		// Unlike the Bitmap overload, this always makes the icon visible.
		mMediaView.setVisibility(View.VISIBLE);
		mMediaView.setImageResource(resId);
	}

	public void setMediaTypeView(Bitmap bm) {
		if (bm == null) {
			mMediaView.setVisibility(View.INVISIBLE);
		} else {
			mMediaView.setVisibility(View.VISIBLE);
			mMediaView.setImageBitmap(bm);
		}
	}

	public void setMemberViewClick(OnMemberViewClickListener l) {
		mOnMemberViewClickListener = l;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bgview:
			if (mOnMemberViewClickListener != null)
				mOnMemberViewClickListener.OnClickMember(this);
			break;
		// The operator button maps to delete, mute or redial from the stored mode; nothing fires
		// without a listener.
		case R.id.operator_view:
			if (mOnMemberViewClickListener != null) {
				if (mMode == Mode.DELETE) {
					mOnMemberViewClickListener.OnClickDelete(this);
				} else if (mMode == Mode.MUTE) {
					mOnMemberViewClickListener.OnClickMute(this);
				} else if (mMode == Mode.NORMAL) {
					mOnMemberViewClickListener.OnClickRedial(this);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Selects what the operator button does: NORMAL may offer redial, MUTE a mute toggle, DELETE
	 * removal.
	 */
	public enum Mode {
		NORMAL, MUTE, DELETE
	};

	public enum MenuDirection {
		LEFT, RIGHT
	}

	/**
	 * Each callback receives the tapped view itself, so the receiver can read its tag and seat id.
	 */
	public static interface OnMemberViewClickListener {
		public void OnClickMember(MemberView memberView);

		public void OnClickMute(MemberView memberView);

		public void OnClickDelete(MemberView memberView);
		
		public void OnClickRedial(MemberView memberView);
	}

	/**
	 * Data a member tile is bound to; setMode reads mName, mPhotoUri, mPhotoId and lineobj, and
	 * loadPhoto compares this object by identity to detect rebinding.
	 */
	public static class MemberViewTag {
		public boolean isShowRedail = false;
		public String mName;
		public long mPhotoId;
		public String mPhotoUri;
		public int mAccount;
		public String mNumber;
		public LineObj lineobj;
		public boolean mIsVideo;
		public int seatId;
		public MemberEntity memberEntity;

	}

}
