/*
 * Shows one saved conference from the launching intent as six seats. Seat 0 is a fixed monitor
 * seat, and seats 1 to 5 hold members, each seat's MemberViewTag linking it to a MemberEntity.
 * Members come from NewAddMemberActivity, either spread over the first free seats or placed in one
 * tapped seat, and the results go into both the seats and the entity. Delete removes the
 * conference from storage on a worker thread and finishes through mHandler. Start records each
 * member's seat, then adds the members to the running conference or starts a new one. mLock stops
 * repeated launches and is cleared in onResume or when a start attempt is refused.
 */
package com.garnelio.phone.conference.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cynonex.wave.R;
import com.garnelio.BaseActivity;
import com.garnelio.account.AccountManager;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.db.ConferenceDao;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.manager.DialUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ConferenceDetailActivity</br>
 * every conference have a member maybe 0...n
 * </br>
 * 
 */
public class ConferenceDetailActivity extends BaseActivity implements
		View.OnClickListener, MemberView.OnMemberViewClickListener {

	private static final String TAG = "ConferenceDetailActivity";

	/**
	 * Request code for adding members into whichever seats are free; the results are spread over
	 * empty seats in order.
	 */
	private static final int REQUEST_CODE_NO_SEAT = 1;

	/**
	 * Request code for filling one tapped seat; the seat index travels in the intent as SEAT_ID.
	 */
	private static final int REQUEST_CODE_SEAT = 2;

	private static final String CONFERENCE_NAME = "conference_name";

	public static final String MEMBER_LIMIT = "member_limit";

	public static final String EXCEPT_NUMBERS = "except_number";

	/** 存放所有MemberView资源 **/
	private int[] MEMBERVIEW_ID = { R.id.memberView0, R.id.memberView1,
			R.id.memberView2, R.id.memberView3, R.id.memberView4,
			R.id.memberView5 };

	/**
	 * Parallel to MEMBERVIEW_ID: index i is also the seat id given to that view in onCreate.
	 */
	private MemberView[] mMemberViews = new MemberView[MEMBERVIEW_ID.length];

	/** 増加topbar属性 **/
	private SimpleOptionView mSimpleOptionView;

	/** 删除按钮 **/
	private Button mDelete;

	/** 加入会议按钮 **/
	private Button mStartConf;

	/** 是否上锁，防止多次点击 **/
	private boolean mLock = false;

	/** 保存当前会议的对象 **/
	private ConferenceEntity mConferenceEntity;

	private static final String EXTRA_KEY_CONF = "conference";

	private static final String SEAT_ID = "seat_id";

	/**
	 * Sent from the worker thread once deletion is done so finish() runs on the handler's thread.
	 */
	private static final int DELETE_COMPLETELY = 1001;

	private void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	private void setTitle() {
		mSimpleOptionView.setTitle(mConferenceEntity.getConferenceName());
		Drawable d = getResources().getDrawable(R.drawable.edit);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mSimpleOptionView.setTitleCompoundDrawables(null, null, d, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** 获取 conference ConferenceEntity **/
		mConferenceEntity = (ConferenceEntity) getIntent().getSerializableExtra(
				EXTRA_KEY_CONF);

		// Without an entity there is nothing to show, so the activity closes before setting its
		// content view.
		if (mConferenceEntity == null) {
			finish();
			return;
		}

		setContentView(R.layout.conference_detail_view);
		/** 设置title **/
		mSimpleOptionView = (SimpleOptionView) findViewById(R.id.simple_option);

		this.setTitle();
		mSimpleOptionView.setTitleTextColor(Color.WHITE);
		LinearLayout topbar = (LinearLayout) mSimpleOptionView
				.findViewById(R.id.top_bar);
		topbar.setBackgroundColor(getResources().getColor(
				ColorDrawableUtils.getThemeAttrResourceId(this,
						R.attr.conference_bar_bg)));
		mSimpleOptionView
				.setBarDivider(getResources().getColor(
						ColorDrawableUtils.getThemeAttrResourceId(this,
								R.attr.conferenceview_divider)));
		/** END **/

		mSimpleOptionView.setBackOption(true);
		mSimpleOptionView.setRightOptionEnabled(true);
		mSimpleOptionView.setModifyTitle(true);
		mSimpleOptionView
				.setOnTitleChangeListener(new SimpleOptionView.OnTitleChangeListener() {

					@Override
					public void onChange(String newTitle) {
						// Only the in-memory entity is renamed; that name is what goes to member
						// selection and to startConference.
						mConferenceEntity.setConferenceName(newTitle);
					}

				});

		/**
		 * 判断是否存在空余值位，如果有，则添加view，否则进行提示
		 */
		mSimpleOptionView.setRightOption(R.drawable.tab_add,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!Utils.isFastDoubleClick(1000)) {
							// Fullness is judged by the entity's member count, and MEMBER_LIMIT
							// below passes the remaining seat count from ConferenceManager.
							if (ConferenceManager.instance().isConfrenceFull(
									mConferenceEntity.getMembers().size())) {
								showToast(R.string.confrence_full);
							} else {
								Log.i(TAG, "click add member");
								if (mLock) {
									Log.i(TAG, "lock Click");
								} else {
									// Stays locked until onResume, so further taps while the
									// picker is opening only log.
									mLock = true;
									Intent mIntent = new Intent(
											ConferenceDetailActivity.this,
											NewAddMemberActivity.class);
									String conName = mConferenceEntity
											.getConferenceName();
									// A null name becomes the default new-conference string;
									// otherwise surrounding spaces are trimmed.
									if (conName == null) {
										conName = getString(R.string.new_conf);
									} else {
										conName = conName.trim();
									}
									mIntent.putExtra(CONFERENCE_NAME,
											conName);
									mIntent.putExtra(
											MEMBER_LIMIT,
											ConferenceManager
													.instance()
													.getAvailableSeat(
															mConferenceEntity
																	.getMembers()
																	.size()));
									startActivityForResult(mIntent,
											REQUEST_CODE_NO_SEAT);
								}
							}
						} else {
							Log.i(TAG, "fast click add member");
						}
					}
				});

		/**
		 * 6 个 MemberView 注册监听，第0个特殊处理为monitor </br>
		 */
		for (int i = 0; i < MEMBERVIEW_ID.length; i++) {
			mMemberViews[i] = (MemberView) findViewById(MEMBERVIEW_ID[i]);
			// Seat id equals array index, which OnClickMember sends out and the REQUEST_CODE_SEAT
			// result uses to find the view again.
			mMemberViews[i].setSeatId(i);
			mMemberViews[i].setMemberViewClick(this);
		}

		mDelete = (Button) findViewById(R.id.del_conf);
		mStartConf = (Button) findViewById(R.id.start_conf);

		mDelete.setOnClickListener(this);
		mStartConf.setOnClickListener(this);

		/**
		 * monitor
		 */
		mMemberViews[0].setTag("monitor", null);

		this.initOtherView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_NO_SEAT) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				@SuppressWarnings("unchecked")
				List<MemberEntity> ret = (ArrayList<MemberEntity>) data
						.getSerializableExtra("result");
				if (ret != null) {
					// Members are seated in result order; once no seat is free the rest are
					// dropped and not added to the entity, e.g. 4 results with 2 free seats keep
					// the first 2.
					for (MemberEntity e : ret) {
						MemberView v = this.getEmptySeat();
						if (v != null) {
							this.initMemberView(v, e);
							mConferenceEntity.addMember(e);
						} else {
							break;
						}
					}
				}
				break;
			default:
				break;
			}
		}

		if (requestCode == REQUEST_CODE_SEAT) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				@SuppressWarnings("unchecked")
				List<MemberEntity> ret = (ArrayList<MemberEntity>) data
						.getSerializableExtra("result");
				int seatId = data.getIntExtra(SEAT_ID, -1);
				// Accepts only exactly one member plus a seat id carried back in the result; -1
				// means no seat id was returned.
				if (ret != null && ret.size() == 1 && seatId != -1) {
					this.initMemberView(mMemberViews[seatId], ret.get(0));
					mConferenceEntity.addMember(ret.get(0));
				}
				break;
			default:
				break;
			}
		}
	}

	private void initOtherView() {
		List<MemberEntity> members = mConferenceEntity.getMembers();
		// Members beyond the five member seats stay in the entity but get no view.
		for (MemberEntity e : members) {
			MemberView v = this.getEmptySeat();
			if (v != null) {
				this.initMemberView(v, e);
			} else {
				break;
			}
		}
	}

	private void initMemberView(MemberView view, MemberEntity e) {
		MemberView.MemberViewTag tag = new MemberView.MemberViewTag();
		tag.mNumber = e.getNumber();
		tag.mAccount = e.getAccountId();
		tag.memberEntity = e;
		Map<String, Object> map = ContactsDao.getContactsPhoneMap(this,
				e.getNumber());
		String name = (String) map.get("contacts_name");
		String photo_uri = (String) map.get("photo_uri");
		Long photo_id = (Long) map.get("photo_id");
		// A contact name that is missing or blank falls back to the raw number, and a missing
		// photo id becomes -1.
		if (name == null || name.trim().equals("")) {
			name = e.getNumber();
		}
		tag.mName = name;
		tag.mPhotoId = photo_id == null ? -1 : photo_id.longValue();
		tag.mPhotoUri = photo_uri;
		view.setTag(tag, MemberView.Mode.DELETE);
	}

	/**
	 * 获取第一个可用的坐标
	 * 
	 * @return
	 */
	private MemberView getEmptySeat() {
		// Starts at 1 to skip the monitor seat; a seat is free when its tag is null.
		for (int i = 1; i < MEMBERVIEW_ID.length; i++) {
			if (mMemberViews[i].getTag() == null) {
				return mMemberViews[i];
			}
		}
		return null;
	}

	@Override
	public void OnClickMember(MemberView view) {
		/** current view is empty **/
		if (view.getTag() == null) {
			if (!Utils.isFastDoubleClick(1000)) {
				if (mLock) {
					Log.i(TAG, "lock Click");
				} else {
					mLock = true;
					Intent mIntent = new Intent(ConferenceDetailActivity.this,
							NewAddMemberActivity.class);
					mIntent.putExtra(SEAT_ID, view.getSeatId());
					String cName = mConferenceEntity.getConferenceName();
					if (cName == null) {
						cName = getString(R.string.new_conf);
					} else {
						cName = cName.trim();
					}
					mIntent.putExtra(CONFERENCE_NAME, cName);
					startActivityForResult(mIntent, REQUEST_CODE_SEAT);
				}
			}
		}
	}

	@Override
	public void OnClickMute(MemberView view) {
	}

	@Override
	public void OnClickDelete(MemberView view) {
		MemberView.MemberViewTag tag = (MemberView.MemberViewTag) view.getTag();
		// Removing the entity and clearing the tag frees the seat for getEmptySeat and keeps it
		// out of the seat loop when starting.
		mConferenceEntity.removeMember(tag.memberEntity);
		view.setTag(null, MemberView.Mode.DELETE);
	}

	@Override
	public void OnClickRedial(MemberView view) {
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_COMPLETELY:
				ConferenceDetailActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		Log.i(TAG, "click v");
		if (mLock) {
			Log.i(TAG, "Lock click");
		} else {
			mLock = true;
			// The lock stays set on the delete path because the activity finishes afterwards.
			if (v == mDelete) {
				ThreadManager.execute(new Runnable() {
					@Override
					public void run() {
						ConferenceDao.deleteConference(
								ConferenceDetailActivity.this,
								mConferenceEntity);
						mHandler.sendEmptyMessage(DELETE_COMPLETELY);
					}
				});
			}

			if (v == mStartConf) {
				Log.i(TAG, " click startConf");
				if (AccountManager.instance().getDefaultAccountID(this, -1) == -1) {
					showToast(R.string.check_account_toast);

					// Unlocked so the user can try again after setting an account.
					mLock = false;
				} else {
					List<MemberEntity> members = mConferenceEntity.getMembers();
					if (members != null && members.size() > 0) {
						// Seats are recorded from the views rather than the entity list, so each
						// member keeps the seat index it was shown in.
						for (int i = 1; i < MEMBERVIEW_ID.length; i++) {
							MemberView view = mMemberViews[i];
							MemberView.MemberViewTag tag = (MemberView.MemberViewTag) view.getTag();
							if (tag != null) {
								ConferenceManager.instance().putSeat(
										tag.memberEntity,
										mMemberViews[i].getSeatId());
							}
						}
						mConferenceEntity.setId(-1);
						Log.i(TAG, " add member Conf");
						// If a conference is already running the members join it; otherwise a new
						// conference starts under this name.
						if (ConferenceManager.instance()
								.getCurrentConference() != null) {
							DialUtils.addConf(this,
									mConferenceEntity.getMembers(), -1, true,
									false, false);
						} else {
							DialUtils.startConference(this,
									mConferenceEntity.getMembers(),
									mConferenceEntity.getConferenceName(),
									false);
						}
						finish();
					} else {
						showToast(R.string.conference_member_null_toast);

						mLock = false;
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the lock on every resume, including the return from NewAddMemberActivity,
		// re-enabling the add, seat and start taps.
		mLock = false;
	}
}
