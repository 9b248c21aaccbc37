/*
 * Shows the saved conferences in a list, lets the user delete several at once, and opens one of
 * them in the conference detail screen. initData queries ConferenceDao on a ThreadManager worker,
 * fills in member names from a cache and ContactsDao, and posts INIT_DATA_FINISH messages to
 * mHandler. The handler swaps in a copy of the list and refreshes DataAdapter. A receiver
 * registered in onCreate reloads on either data-changed action; mLoadData and mUpdateData keep one
 * load running at a time and rerun a reload that was asked for during a load. A long press enters
 * select mode, which drives the SimpleOptionView menu and a background delete whose result returns
 * through the same handler.
 */
package com.garnelio.phone.conference.ui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.TimeUtils;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.db.ConferenceDao;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceFragment extends ListFragment implements
		ISettingsUiObserver {

	private static final String TAG = "ConferenceFragment";

	private SimpleOptionView mSimpleOptionView;

	/**
	 * Message code for load results; SELECT_ALL and UNSELECT_ALL are menu item ids, compared
	 * against the id handed to the option menu's item-click listener.
	 */
	private static final int INIT_DATA_FINISH = 1002;
	private static final int SELECT_ALL = 1234;
	private static final int UNSELECT_ALL = 1235;

	/**
	 * Action sent by notifyDataChanged and listened for by mBroadcastReceiver.
	 */
	private static final String CONFERENCE_DATA_CHANGED = "com.garnelio.phone.conference_data_changed";
	/**
	 * Key under which gotoConferenceDetail passes the chosen ConferenceEntity to
	 * ConferenceDetailActivity.
	 */
	private static final String EXTRA_KEY_CONF = "conference";
	private static final int DELETE_CONFERNCES_FINISH = 1026;

	private DataAdapter mDataAdapter;

	/**
	 * Null until a load finishes (or after a failed query); getCount treats null as an empty list.
	 */
	private List<ConferenceEntity> mConferenceEntities;

	private TextView mEmptyView;
	private LinearLayout mProgressContainer;

	/**
	 * mLoadData is true while a background load is running; mUpdateData records a reload request
	 * that arrived during that load.
	 */
	private boolean mLoadData;
	private boolean mUpdateData;

	/**
	 * Cache from phone number to display name, filled on the loader thread and cleared at the
	 * start of each load.
	 */
	private Map<String, String> mNameNumberMap = new HashMap<String, String>();

	private boolean mSelectMode = false;

	/**
	 * Conference ids (adapter item ids) ticked in select mode; changeSelectMode clears it whenever
	 * the mode flips.
	 */
	private List<Long> mSelectedIds = new ArrayList<Long>();
	private ProgressDialog mProgressDialog;
	/**
	 * Kept in a field so onHiddenChanged can dismiss the confirmation when the fragment is hidden.
	 */
	private AlertDialog mRemoveDialog;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(ConferenceFragment.CONFERENCE_DATA_CHANGED.equals( intent.getAction() )
					|| "com.garnelio.contacts_data_changed".equals( intent.getAction() )){
				initData();
			}
		}
	};

	/**
	 * Created with no looper argument, so messages run on the thread that constructs the fragment;
	 * every view update from the background work goes through here.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_DATA_FINISH:
				// arg1 is 1 only on the early message sent after the tenth conference; the final
				// message leaves arg1 at 0, which marks the load as finished.
				mLoadData = msg.arg1 == 1;
				// A reload requested during the load runs now; initData sees mLoadData false and
				// starts a fresh query.
				if (!mLoadData && mUpdateData) {
					mUpdateData = false;
					initData();
				}
				mProgressContainer.setVisibility(View.GONE);
				if (msg.obj != null) {
					// Shallow clone, so the adapter holds its own list object while the
					// ConferenceEntity objects stay shared with the loader.
					mConferenceEntities = ((List<ConferenceEntity>) ((ArrayList<ConferenceEntity>) msg.obj)
							.clone());
				} else {
					mConferenceEntities = null;
				}

				if (mDataAdapter != null) {
					mDataAdapter.notifyDataSetChanged();
				}
				// Replaces the prompt set in initRes; from now on an empty list means there really
				// are no conferences.
				mEmptyView.setText(R.string.no_conference_show);
				break;
			case DELETE_CONFERNCES_FINISH:
				dimissProgressDialog();
				// On success select mode is left, which also clears mSelectedIds; on failure the
				// mode and selection stay so the user can retry.
				if (msg.arg1 == 1) {
					showToast(R.string.delete_successfully);
					changeSelectMode(false);
				} else {
					showToast(R.string.delete_failed);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns a non-cancelable dialog without showing it; the caller calls show().
	 */
	public ProgressDialog getProgressDialog(String title, String message) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		return dialog;
	}

	private void dimissProgressDialog() {
		Log.i(TAG, "dimissProgressDialog");
		// Exceptions from dismiss are swallowed, so a dialog whose window is already gone does not
		// crash the fragment.
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	private void showToast(int resid) {
		Toast.makeText(getActivity(), resid, 0).show();
	}

	private void changeSelectMode(boolean selectMode) {
		changeSelectMode(selectMode, -1);
	}

	/**
	 * Does nothing if the mode does not change. A selectId of -1 means enter or leave with nothing
	 * preselected; any other id becomes the first selection. Entering wires the option view's back
	 * button to onBackPressed, its action to doMultyDelete, and a one-item select-all/unselect-all
	 * menu.
	 */
	private void changeSelectMode(boolean selectMode, long selectId) {
		if (selectMode != mSelectMode) {
			mSelectedIds.clear(); // whether selectMode=true or selectMode=false
									// I should clear mSelectedIds
			if ((selectId != -1)) {
				mSelectedIds.add(selectId);
			}
			mSelectMode = selectMode;

			if (mDataAdapter != null) {
				mDataAdapter.notifyDataSetChanged();
			}

			if (selectMode) {
				mSimpleOptionView.setSelectedMode(selectMode,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onBackPressed();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								doMultyDelete();
							}
						}, getMenuItemList(), new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								mSimpleOptionView.hidePopupWindow();
								// Select all rebuilds the list from every adapter position, so ids
								// are not duplicated when some were already ticked.
								if (SELECT_ALL == id) {
									mSelectedIds.clear();
									for (int i = 0; i < mDataAdapter
											.getCount(); i++) {
										mSelectedIds.add(mDataAdapter
												.getItemId(i));
									}
								} else if (UNSELECT_ALL == id) {
									mSelectedIds.clear();
								}
								// Rebuilds the menu so its single item flips between select all
								// and unselect all to match the new count.
								mSimpleOptionView.freshMenuItem(
										getMenuItemList(),
										mSelectedIds.size());
								if (mDataAdapter != null) {
									mDataAdapter.notifyDataSetChanged();
								}

							}

						}, mSelectedIds.size());

			} else {
				mSimpleOptionView.setSelectedMode(selectMode);
			}
		}

	}

	/**
	 * Offers unselect all only when every row is selected. Example: 3 rows with 3 ticked gives
	 * UNSELECT_ALL; 3 rows with 2 ticked gives SELECT_ALL. With no rows and nothing ticked the
	 * counts match, so unselect all is shown.
	 */
	private List<SimpleOptionView.MenuItem> getMenuItemList() {
		List<SimpleOptionView.MenuItem> menuList = new ArrayList<SimpleOptionView.MenuItem>();
		if (mDataAdapter.getCount() == mSelectedIds.size()) {
			menuList.add(new SimpleOptionView.MenuItem(UNSELECT_ALL,
					getResources().getString(R.string.unselect_all)));
		} else {
			menuList.add(new SimpleOptionView.MenuItem(SELECT_ALL,
					getResources().getString(R.string.select_all)));
		}

		return menuList;
	}

	/**
	 * Remove all the conferences selected
	 */
	private void doMultyDelete() {
		// With nothing ticked only a toast is shown and no dialog opens.
		if (mSelectedIds.size() > 0) {
			mRemoveDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.delete)
					.setMessage(R.string.delete_conferences_message)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mProgressDialog = getProgressDialog(
											getString(R.string.delete),
											getString(R.string.whiledelete));
									mProgressDialog.show();
									// The delete runs off the UI thread; the progress dialog stays
									// up until the handler receives DELETE_CONFERNCES_FINISH.
									ThreadManager.execute(new Runnable() {
										public void run() {
											Message msg = new Message();
											msg.what = DELETE_CONFERNCES_FINISH;
											try {
												boolean res = ConferenceDao
														.deleteConference(
																getActivity(),
																mSelectedIds,
																true);
												msg.arg1 = res ? 1 : 0;
											} catch (Exception e) {
												msg.arg1 = 0;

											}
											mHandler.sendMessage(msg);
										}
									});
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			mRemoveDialog.show();
		} else
			showToast(R.string.noitem_selected);
	}

	/**
	 * Returns true only when it consumed the back press by leaving select mode.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (mSelectMode) {
			changeSelectMode(false);
			handled = true;
		}
		return handled;
	}

	/**
	 * Empty and without a super call, so nothing is written into outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listens for both the conference and the contacts change action; onDestroy unregisters
		// the same receiver.
		IntentFilter intentFilter = new IntentFilter(CONFERENCE_DATA_CHANGED);
		intentFilter.addAction( "com.garnelio.contacts_data_changed" );
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Static, so any code with a Context can trigger a reload in every registered instance.
	 */
	public static void notifyDataChanged(Context _context) {
		Intent intent = new Intent(CONFERENCE_DATA_CHANGED);
		_context.sendBroadcast(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conference_fragment, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initRes(view);
		attachColorObsever();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		detachColorObserver();
	}

	/**
	 * Loads conferences and member names on a worker thread and reports through mHandler. If a
	 * load is already running, it only sets mUpdateData, and the handler starts one more load
	 * after the current one ends.
	 */
	private void initData() {
		if (mLoadData) {
			Log.i("alredy load conference data");
			mUpdateData = true;
			return;
		}
		mLoadData = true;
		ThreadManager.execute(new Runnable() {

			@Override
			public void run() {
				// Clearing the cache makes each load look names up again in contacts, so a
				// contacts change broadcast shows edited names.
				mNameNumberMap.clear();
				List<ConferenceEntity> conferenceEntities = ConferenceDao
						.queryConference(getActivity());
				try {
					for (int i = 0; i < conferenceEntities.size(); i++) {
						ConferenceEntity conf = conferenceEntities.get(i);
						intMemberName(conf);
						// After the entry at index 9, a message is sent early so the list can
						// appear before all names are resolved. Example: 25 conferences send an
						// arg1=1 message after the tenth and an arg1=0 message at the end; 6
						// conferences send only the final one.
						if (i == 9) {
							Message msg = new Message();
							msg.what = INIT_DATA_FINISH;
							msg.arg1 = 1;
							msg.obj = conferenceEntities;
							mHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = INIT_DATA_FINISH;
				msg.obj = conferenceEntities;
				mHandler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initRes(View view) {
		mEmptyView = (TextView) view.findViewById(R.id.empty);
		// Loading-time text; the handler replaces it once data arrives.
		mEmptyView.setText(R.string.select_conference_members);
		mProgressContainer = (LinearLayout) view
				.findViewById(R.id.progressContainer);
		// The progress container stays visible until the first INIT_DATA_FINISH hides it.
		mProgressContainer.setVisibility(View.VISIBLE);
		getListView().setEmptyView(mEmptyView);

		mSimpleOptionView = (SimpleOptionView) view
				.findViewById(R.id.simple_option);
		mSimpleOptionView.setBackOption(false);
		mSimpleOptionView.setRightOption(R.drawable.tab_add,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!Utils.isFastDoubleClick()) {
							try {
								Intent intent = new Intent(getActivity(),
										CallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Opens CallActivity with the start_empty_conf flag set, in a new
								// task.
								intent.putExtra("start_empty_conf",
										true);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});

		mDataAdapter = new DataAdapter();

		setListAdapter(mDataAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In select mode a tap only toggles the row's id and refreshes the count, the menu
				// and the checkboxes; it never opens a conference.
				if (mSelectMode) {
					if (mSelectedIds.contains(id)) {
						// id is a long, so it boxes to Long and remove(Object) is chosen, which
						// removes the value rather than an index.
						mSelectedIds.remove(id);
					} else {
						mSelectedIds.add(id);
					}
					if (mSimpleOptionView != null) {
						mSimpleOptionView.setSelectedCount(mSelectedIds.size());
						mSimpleOptionView.freshMenuItem(getMenuItemList(),
								mSelectedIds.size());
					}

					if (mDataAdapter != null) {
						mDataAdapter.notifyDataSetChanged();
					}
					return;
				}
				if (!Utils.isFastDoubleClick()) {
					// A conference can be opened only when ConferenceManager reports isNoLine;
					// otherwise a toast is shown.
					if (ConferenceManager.instance().isNoLine()) {

						final ConferenceEntity ce = mDataAdapter
								.getItem(position);
						// A conference with more than five members first asks which members to
						// use, and at most five may be picked.
						if (ce.getMembersCount() > 5) {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
									getActivity());
							alertBuilder
									.setTitle(R.string.select_conference_members);
							final List<MemberEntity> list = ce.getMembers(); // members
																				// in
																				// the
																				// conference
							final List<String> memberlist = new ArrayList<String>();
							for (MemberEntity me : list) {
								memberlist.add(me.getName());
							}
							// The dialog writes tick states into this array as boxes are checked,
							// so the empty listener is enough and the Done handler reads this
							// array.
							final boolean[] selectStatus = new boolean[memberlist
									.size()];
							alertBuilder.setMultiChoiceItems(memberlist
									.toArray(new String[memberlist.size()]),
									selectStatus,
									new DialogInterface.OnMultiChoiceClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which, boolean isChecked) {

										}
									});
							alertBuilder.setPositiveButton(R.string.done,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											int i = 0;
											List<MemberEntity> templist = new ArrayList<MemberEntity>();
											for (boolean flag : selectStatus) {
												if (flag) {
													if (i < list.size()) {
														templist.add(list.get(i));
													}
												}
												i++;
											}
											// Too many picks keep the dialog open; any count up to
											// five, including zero, opens a copy of the
											// conference. Example: 8 members with 6 ticked shows
											// the tip; with 4 ticked, those 4 become the copy's
											// members.
											if (templist.size() > 5) {
												showToast(R.string.conf_top_text_tip_f);
												setDialogShow(dialog, false);
											} else {
												setDialogShow(dialog, true);
												// A copy is built so the entity held in the list
												// keeps its full member list.
												ConferenceEntity ce_temp = new ConferenceEntity();
												ce_temp.setAccounts(ce
														.getAccounts());
												ce_temp.setConferenceName(ce
														.getConferenceName());
												ce_temp.setGroup(ce.getGroup());
												ce_temp.setId(ce.getId());
												ce_temp.setMemberName(ce
														.getMemberName());
												ce_temp.setStartTime(ce
														.getStartTime());
												ce_temp.setMembers(templist);
												gotoConferenceDetail(ce_temp);
											}
										}

									});
							alertBuilder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											setDialogShow(dialog, true);
										}
									});
							alertBuilder.show();
							return;
						}
						gotoConferenceDetail(ce);
					} else {
						showToast(R.string.conference_already_exit);
						Log.i("conference already is going");
					}
				}
			}
		});

		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press enters select mode with the pressed row preselected, and
						// returning true consumes the event so no click follows. If select mode is
						// already on, changeSelectMode does nothing.
						changeSelectMode(true, id);
						return true;
					}
				});

	}

	/**
	 * Sets the private mShowing field declared on the superclass of the dialog's class (Dialog,
	 * for an AlertDialog). The dismiss that follows a button click does nothing while mShowing is
	 * false, so false keeps the dialog on screen and true lets it close. Reflection failures are
	 * only printed.
	 */
	private void setDialogShow(DialogInterface dialog, boolean isShow) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, isShow);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private void gotoConferenceDetail(ConferenceEntity ce) {
		Intent intent = new Intent(getActivity(), ConferenceDetailActivity.class);
		intent.putExtra(EXTRA_KEY_CONF, ce);
		getActivity().startActivity(intent);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment drops the pending delete confirmation and leaves select mode.
		if (hidden) {
			if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
				mRemoveDialog.dismiss();
			}
			if (mSelectMode) {
				changeSelectMode(false);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Resolves each member's name (cached value, else contact name, else the number itself),
	 * stores it on the member, and joins them with commas into the conference's member name.
	 * Example: 555 is a contact "Ann" and 777 is not, giving "Ann,777".
	 */
	private void intMemberName(ConferenceEntity conf) {
		List<MemberEntity> members = conf.getMembers();
		if (members == null || members.isEmpty()) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (MemberEntity me : members) {
			// find from cache
			String name = mNameNumberMap.get(me.getNumber());
			if (TextUtils.isEmpty(name)) {
				// find from db
				name = ContactsDao.getContactNameByPhoneNumber(getActivity(),
						me.getNumber());
				if (TextUtils.isEmpty(name)) {
					name = me.getNumber();
				}
				me.setName(name);
				mNameNumberMap.put(me.getNumber(), name);
			}
			me.setName(name);
			sb.append(name + ",");
		}
		// Safe from an empty buffer because empty member lists returned early, so this always
		// strips the trailing comma.
		sb.deleteCharAt(sb.length() - 1);
		conf.setMemberName(sb.toString());
	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView mTime;
		TextView mDate;
		TextView mMonth;
		TextView mTitle;
		TextView mMembers;
		ImageView mIconView;
		ImageView mCheckBox;
	}

	/**
	 * Rebuilds the month and time formats on every notifyDataSetChanged, so locale and time-format
	 * changes show up on refresh. It uses the resources' locale when attached and the default
	 * locale otherwise.
	 */
	private class DataAdapter extends BaseAdapter {

		DateFormat timeFormat;
		DateFormat dateFormat;

		@Override
		public void notifyDataSetChanged() {
			if (isAdded()) {
				Configuration config = getResources().getConfiguration();
				dateFormat = new SimpleDateFormat("MMM", config.locale);
			} else {
				dateFormat = new SimpleDateFormat("MMM");
			}

			timeFormat = TimeUtils.getTimeFormat(getActivity());

			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View contentview, ViewGroup parent) {
			// Covers rows drawn before any notifyDataSetChanged call has built the formats.
			if (dateFormat == null) {
				if (isAdded()) {
					Configuration config = getResources().getConfiguration();
					dateFormat = new SimpleDateFormat("MMM", config.locale);
				} else {
					dateFormat = new SimpleDateFormat("MMM");
				}
				timeFormat = TimeUtils.getTimeFormat(getActivity());
			}

			ViewHolder viewholder = null;
			if (contentview == null) {
				contentview = getActivity().getLayoutInflater().inflate(
						R.layout.conference_item, null);
				viewholder = new ViewHolder();
				viewholder.mTime = (TextView) contentview
						.findViewById(R.id.time);
				viewholder.mDate = (TextView) contentview
						.findViewById(R.id.date);
				viewholder.mMonth = (TextView) contentview
						.findViewById(R.id.month);
				viewholder.mTitle = (TextView) contentview
						.findViewById(R.id.title);
				viewholder.mMembers = (TextView) contentview
						.findViewById(R.id.members);
				viewholder.mCheckBox = (ImageView) contentview
						.findViewById(R.id.ct_checkbox);
				viewholder.mIconView = (ImageView) contentview
						.findViewById(R.id.icon);
				contentview.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) contentview.getTag();
			}

			// In select mode the checkbox replaces the icon, tinted with the current icon color
			// and checked when the row's id is in mSelectedIds.
			if (mSelectMode) {
				viewholder.mCheckBox.setVisibility(View.VISIBLE);
				SDKVersionWrapper
						.instance()
						.setBackgroundDrawable(
								viewholder.mCheckBox,
								ColorDrawableUtils
										.getSelectedStateListDrawableWithColorOriginal(
												getActivity(),
												R.drawable.check_box_normal,
												R.drawable.check_box_selected,
												ColorsController
														.getIconColor(getActivity())));
				viewholder.mCheckBox.setSelected(mSelectedIds
						.contains(getItemId(position)));
				viewholder.mIconView.setVisibility(View.GONE);
			} else {
				viewholder.mCheckBox.setVisibility(View.GONE);
				viewholder.mIconView.setVisibility(View.VISIBLE);
			}

			// The background is reapplied on every bind so a color change reaches rows that were
			// recycled.
			View itemBg = contentview.findViewById(R.id.conf_item_bg);
			SDKVersionWrapper
					.instance()
					.setBackgroundDrawable(
							itemBg,
							ColorHelper.getDefaultStateListDrawable(
									getActivity(), R.attr.conf_item_bg));

			// One start time fills three fields. Example: a start on the 5th of March gives date
			// "5" and month "Mar" in an English locale, with the time from TimeUtils' format.
			ConferenceEntity conf = getItem(position);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(conf.getStartTime());

			viewholder.mTime.setText(timeFormat.format(calendar.getTime()));
			viewholder.mDate.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
			viewholder.mMonth.setText(dateFormat.format(calendar.getTime()));
			viewholder.mTitle.setText(conf.getConferenceName());
			viewholder.mMembers.setText(conf.getMemberName());
			return contentview;
		}

		@Override
		public long getItemId(int position) {
			// The conference's own id, not the position, is what selection and deletion work with.
			return getItem(position).getId();
		}

		@Override
		public ConferenceEntity getItem(int position) {
			// Assumes a non-null list; when it is null getCount is 0, so the list does not ask for
			// items.
			return mConferenceEntities.get(position);
		}

		@Override
		public int getCount() {
			return mConferenceEntities == null ? 0 : mConferenceEntities.size();
		}
	}

	/**
	 * Paired with detachColorObserver in onDestroyView, so the observer lives only as long as the
	 * view.
	 */
	private void attachColorObsever() {
		SettingUiObserverController.attachObserver(this);
		if (mSimpleOptionView != null) {
			mSimpleOptionView.attachColorObserver();
		}
	}

	private void detachColorObserver() {
		SettingUiObserverController.detachObserver(this);
		if (mSimpleOptionView != null) {
			mSimpleOptionView.detachColorObserver();
		}
	}

	@Override
	public void onSettingsColorChanged(int colorType) {
		// Only color type 0 triggers a rebind, which reapplies the checkbox tint and row
		// background.
		if (colorType == 0) {
			mDataAdapter.notifyDataSetChanged();
		}
	}
}
