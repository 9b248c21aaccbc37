/*
 * Drives the dial screen: a number entry field with a numpad, and a list that merges call history,
 * contact phone numbers and, when LDAP lookup dialing is on, directory results. loadMatchData
 * reads history and contacts off the UI thread and posts them to mHandler. mHandler keeps the full
 * list and reapplies the current filter. Every unlocked text change filters that list and runs a
 * dial plan check. The dialIndirect variants set mInputLock so the text watcher ignores edits
 * during a dial attempt, and mDisableDialPlanCheck lets one edit skip the check. Broadcasts and a
 * contacts observer, registered across the view lifecycle, trigger reloads and refresh the default
 * account badge.
 */
package com.garnelio.phone.ui;

import android.animation.Animator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.SlidingBaseActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.callhistory.db.CallHistoryDBHelper;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.callhistory.entity.CallHistoryEntity;
import com.garnelio.callhistory.ui.CallHistoryDetailFragment;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.PhoneNumberUtils;
import com.garnelio.common.PrefixHighlighter;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.TimeUtils;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.MoveListerner;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.common.view.TabView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.contacts.ui.ContactDetailFragment;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.ldap.LDAPSearchUtil;
import com.garnelio.message.ContactsEditActivity;
import com.garnelio.phone.base.DialPlan;
import com.garnelio.phone.base.DialPlanStateValue;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.phone.manager.PhoneService;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hosting activity must implement CallBack; onCreate casts getActivity() to it, so any other
 * host fails with a ClassCastException.
 */
public class DialerFragment extends Fragment implements AdapterView.OnItemClickListener, TabView.OnTabClickListener, ISettingsUiObserver {

	/**
	 * Action sent by notifyCallHistoryChange; mBroadcastReceiver reloads the list when it arrives.
	 */
	public static final String CALLHISTORY_DATA_CHANGE_ACTION = "com.app.softphone.callhistory_change";
	private final static String TAG = "DialerFragment";

	private ListView mListView;
	private SimpleMatchAdapter mAdapter;
	/**
	 * Rows shown before the LDAP rows; replaced by each load and again by each filter result, so
	 * it can be a filtered subset of mUnfilteredData.
	 */
	private List<Map<String, Object>> mMatchDataList;
	/**
	 * Directory results, listed after the local rows; each LDAP search replaces them as a whole
	 * and they are not filtered locally.
	 */
	private List<Map<String, Object>> mLDAPMatchDataList;
	/**
	 * Full result of the last load; every filter pass starts from this list, never from
	 * mMatchDataList.
	 */
	private ArrayList<Map<String, ?>> mUnfilteredData;
	/**
	 * Last text filtered on; reapplied after every reload so new data still matches what was
	 * typed, and used by getView to highlight numbers.
	 */
	private CharSequence mCurrentFilterStr;
	/**
	 * Set while a load runs; read and written under the fragment's lock in loadMatchData and in
	 * the worker's finally block.
	 */
	private boolean mIsLoaddingData;
	/**
	 * Record that loads were requested during a running load, and whether any of those asked for a
	 * contact refresh; they collapse into one follow-up load.
	 */
	private boolean mPreIsLoaddingData, mPreIsLoaddingDataContactChanged;
	private LinearLayout mKeyboardLayout;
	private AddressText mAddress;
	private TextView mEmptyView;
	private LinearLayout mProgressContainer;

	private Numpad mNumpad;

	/**
	 * Message codes handled by mHandler for local data and for LDAP search results.
	 */
	private final int GET_DATA_FINISH = 1333;
	private final int GET_DATA_FROM_LDAP_FINISH = 1334;

	/**
	 * True shows only missed calls; set by the tabs and by the activity intent's "readMisscall"
	 * extra.
	 */
	boolean mShowMissed = false;
	/**
	 * Lets the first onViewCreated skip its reload, because onCreate has already started one.
	 */
	private boolean onCreat = true;

	private View mView;

	private TabView mTabView;
	private TextView mAccountNameView;
	private ImageView mAccountRegisterStatusView;
	private View mAccountStatusView;
	private SimpleOptionView mSimpleOptionView;

	private CallBack mCallBack;

	/**
	 * Animation state; isKeyBoardShow reports the keypad hidden as soon as a hide animation
	 * starts.
	 */
	private boolean isKeypadShowAnimation = false;
	private boolean isKeypadHideAnimation = false;

	/**
	 * Implemented by the host activity so the fragment can report keypad visibility and input, and
	 * open other fragments.
	 */
	public static interface CallBack {
		public void OnKeyBoardShow();

		public void OnKeyBoardHide();

		public void startFragment(Fragment fragment, boolean addToStack);

		public void showFragment(Fragment fragment);

		/**
		 * 进入页面判断是否未读misscall数并刷新
		 * 
		 */
		public void checkReadMisscall();

		/**
		 * fragment被隐藏的事件
		 */
		public void onHidden();

		/**
		 * Called with the current text on each unlocked edit, and with empty text and visible
		 * false after a call was started.
		 */
		public void OnDialInputChange(CharSequence s, boolean visible);
	}

	/**
	 * Registered in onViewCreated and unregistered in onDestroyView, so it works only while the
	 * view exists.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CALLHISTORY_DATA_CHANGE_ACTION.equals(action)) {
				loadMatchData(mShowMissed);
			} else if ("com.garnelio.set_defaultaccount".equals(action)) {
				// 刷新默认账号显示状态
				int defaultAccountId = intent.getIntExtra(
						"account_id", -1);
				// An id of -1 from a missing extra goes to initDefaultAccountStatus, which hides
				// the badge if no account is found.
				initDefaultAccountStatus(defaultAccountId);
			}
		}
	};
	/**
	 * Registered in onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mAccountStatusChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garnelio.acccount_changed".equals(action)) {
				int accountId = intent.getIntExtra(
						"account_id", -1);
				int defaultAccountId = AccountManager.instance()
						.getDefaultAccountID(getActivity(), -1);
				// Only a change of the default account refreshes the badge; changes to other
				// accounts are ignored.
				if (accountId != -1 && accountId == defaultAccountId) {
					initDefaultAccountStatus(defaultAccountId);
				}
			}
		}
	};

	private IntentFilter mIntentFilter;

	private void showTost(int resId) {
		Toast.makeText(getActivity(), resId, 0).show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		mCallBack = (CallBack) getActivity();
		// Starts the first load with a contact refresh; onViewCreated then skips its own reload
		// because onCreat is still true.
		loadMatchData(mShowMissed, true);
		// Kept for registering mBroadcastReceiver in onViewCreated.
		mIntentFilter = new IntentFilter(CALLHISTORY_DATA_CHANGE_ACTION);
		mIntentFilter.addAction("com.garnelio.set_defaultaccount");
		// onCreateView reads this to ask the host to check unread missed calls.
		mShowMissed = getActivity().getIntent().getBooleanExtra("readMisscall",
				false);
	}



	@Override
	public void onResume() {
		super.onResume();
		Log.i("onResume");
		// After a call starts, the lock stays set and edits are ignored; returning to the screen
		// releases it and clears the field so typing works again.
		if (mInputLock) {
			Log.i("set InputLock false ");
			mInputLock = false;
			mAddress.setText("");
		}
		// Account status is only tracked while resumed; onPause unregisters this receiver.
		IntentFilter filter = new IntentFilter("com.garnelio.acccount_changed");
		getActivity().registerReceiver(mAccountStatusChangedBroadcastReceiver,
				filter);
		int defaultAccountId = AccountManager.instance().getDefaultAccountID(
				getActivity(), -1);
		initDefaultAccountStatus(defaultAccountId);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mAccountStatusChangedBroadcastReceiver);
	}

	/**
	 * Consumes back by clearing the field when it has text and the fragment is visible; returns
	 * false otherwise so the host handles it.
	 */
	public boolean onBackPressed() {
		if (!TextUtils.isEmpty(mAddress.getText()) && isVisible()) {
			mAddress.setText("");
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Any component can call this to make a live dialer reload its list.
	 */
	public static void notifyCallHistoryChange(Context context) {
		context.sendBroadcast(new Intent(CALLHISTORY_DATA_CHANGE_ACTION));
	}

	/**
	 * Shows the badge only for an account that exists, is written and is active, with the icon
	 * chosen by registration state; a null lookup or an inactive account hides it.
	 */
	private void initDefaultAccountStatus(int defaultAccountId) {

		Account account = AccountManager.instance()
				.getAccountByAccountID(defaultAccountId);
		if (account != null && account.getAccountWritten()
				&& account.getActive()) {
			mAccountStatusView.setVisibility(View.VISIBLE);
			mAccountNameView.setText(account.getAccountName());
			mAccountRegisterStatusView
					.setImageResource(account.getRegistered() ? R.drawable.tab_account_online
							: R.drawable.tab_account_fail_line);
		} else {
			mAccountStatusView.setVisibility(View.GONE);
		}
	}

	/**
	 * Calls the contacts observer directly to force a reload with a contact refresh.
	 */
	public void reloadContactInfo() {
		mContactsObserver.onChange(true);
	}
	
	/**
	 * Left tab lists all history, right tab only missed calls; each switch reloads from the
	 * database rather than filtering in memory.
	 */
	@Override
	public void onTabLeft() {
		mShowMissed = false;
		Log.i(TAG, "onTabLeft");
		loadMatchData(mShowMissed);
	}

	@Override
	public void onTabRight() {
		mShowMissed = true;
		Log.i(TAG, "onTabRight");
		loadMatchData(mShowMissed);
	}

	@Override
	public void onTableMiddle() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		mView = inflater.inflate(R.layout.dialer_fragment, null);
		mSimpleOptionView = (SimpleOptionView) mView
				.findViewById(R.id.simple_option);
		mSimpleOptionView.setRightOptionEnabled(false);
		mSimpleOptionView.setLeftOption(R.drawable.account_switch_icon,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Guards against a double tap opening the pane twice, and ignores taps
						// while the fragment is hidden.
						if (Utils.isFastDoubleClick()) {
							return;
						}
						if (isHidden()) {
							return;
						}
						if (getActivity() instanceof SlidingBaseActivity) {
							((SlidingBaseActivity) getActivity()).openPane();
						}

					}
				});

		// The tab strip sits in the middle of the option bar and the account badge on its right.
		mTabView = new TabView(getActivity(), true);
		mTabView.setFragment(this);
		mTabView.setLeftText(R.string.callhistory);
		mTabView.setRightText(R.string.missed);
		mTabView.setOnTabClickListener(this);
		mSimpleOptionView.setCustomeView(mTabView);
		mAccountStatusView = inflater
				.inflate(R.layout.account_register_status, null);
		mAccountNameView = (TextView) mAccountStatusView
				.findViewById(R.id.defaultaccountname);
		mAccountRegisterStatusView = (ImageView) mAccountStatusView
				.findViewById(R.id.registerstatusicon);
		mSimpleOptionView.setRightCustomeView(mAccountStatusView);
		mAdapter = new SimpleMatchAdapter();
		mListView = (ListView) mView.findViewById(R.id.listView);

		mEmptyView = (TextView) mView.findViewById(R.id.empty);
		// Left blank while loading; GET_DATA_FINISH sets the real empty text.
		mEmptyView.setText(""); // loading.
		mProgressContainer = (LinearLayout) mView
				.findViewById(R.id.progressContainer);
		mProgressContainer.setVisibility(View.VISIBLE);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		// Any vertical drag on the list hides the soft keyboard and slides the keypad away, and
		// tells the host.
		mListView.setOnTouchListener(new MoveListerner(getActivity()) {
			@Override
			public void moveUpAndDownDistance(MotionEvent event, int distance,
					int distanceY) {
				hideSoft();
				if (isKeyBoardShow()) {
					hideKeypad();
					mCallBack.OnKeyBoardHide();
				}
			}

			@Override
			public void moveOver() {
			}

			@Override
			public void moveDirection(View v, int direction) {
			}
		});
		mKeyboardLayout = (LinearLayout) mView
				.findViewById(R.id.keyboardLayout);
		mNumpad = (Numpad) mKeyboardLayout.findViewById(R.id.numpad);
		mAddress = (AddressText) mView.findViewById(R.id.Adress);
		mAddress.setDialerFragment(this);
		// Returning false while mInputLock is set refuses the key, so nothing can be typed during
		// a dial attempt.
		mNumpad.setOnkeyCodeInputListener(new Digit.OnkeyCodeInputListener() {

			@Override
			public boolean onKeyCodeInput(boolean longClick, CharSequence keyCode,
					CharSequence text) {
				boolean result = false;
				Log.i(TAG, "onKeyCodeInput keyCode:" + keyCode + "  text:" + text);
				if (mInputLock) {
					Log.i("onKeyCodeInput: inputLock");
				} else {
					result = true;
				}
				return result;
			}
		});

		mAddress.addTextChangedListener(new TextWatcher() {
			// True while a '#' redial is pending, so following edits also take the pound branch
			// until the delayed run clears it.
			boolean flag = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i(TAG, "onTextChanged:" + s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.i(TAG, "beforeTextChanged:" + s);
			}

			@Override
			public synchronized void afterTextChanged(Editable s) {
				Log.i(TAG, "afterTextChanged:" + s);
				if (!mInputLock) {
					final String text = s.toString();
					mInputLock = true;
					// remove / query #
					if ((text.endsWith("#") || flag)
							&& CallSettings.instance()
									.isEnablePoundDial(
											AccountManager.instance()
													.getDefaultAccountID(
															getActivity(), -1))) {
						// With pound dialing on, '#' alone redials the most recent call after one
						// second, while '#' after digits is removed and the rest is dialed through
						// the dial plan.
						if (text.length() == 1) {
							final CallHistoryEntity recentEntity = CallHistoryDao
									.getRecentDial(getActivity());
							// Without a recent number the lock is released and the '#' stays in
							// the field.
							if (recentEntity == null
									|| TextUtils
											.isEmpty(recentEntity.getNumber())) {
								mInputLock = false;
								return;
							}
							flag = true;
							// If the redial fails, the field is filled with the recent number so
							// the user can edit it.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!dialIndirectWithoutDialPlan(
											recentEntity.getNumber(),
											recentEntity.getAccount_index(),
											recentEntity.isVideo())) {
										mAddress.setText(recentEntity
												.getNumber());
										mAddress.setSelection(mAddress
												.getText().length());
									}

									flag = false;
								}
							}, 1000);

						} else {
							// Example: "123#" becomes "123"; this edit is ignored because the lock
							// is held, then dialIndirect checks "123" against the dial plan and
							// releases the lock if dialing fails.
							mAddress.setText(text.substring(0, text.length() - 1));
							mAddress.setSelection(mAddress.getText().length());
							if (!dialIndirect(true, false, -1, false)) {
								mInputLock = false;
							}
						}
					} else {
						// reset input lock
						mInputLock = false;
						// Plain edits reach this branch with the lock released: notify host,
						// filter the list, then run the dial plan check.
						if (mCallBack != null) {
							mCallBack.OnDialInputChange(s, true);
						}
						// filter contacts
						if (mAdapter != null) {
							// Stored before filtering so getView highlights with the same text.
							mCurrentFilterStr = text;
							mAdapter.filter(text);
						}
						// A pending skip is used up here, so only the one edit after an erase or
						// programmatic rewrite goes unchecked.
						if (!mDisableDialPlanCheck) {
							dialPlanCheck();// dail plan check
						} else {
							mDisableDialPlanCheck = false;
						}
					}
				}
			}
		});
		final ImageView erase = (ImageView) mView.findViewById(R.id.Erase);
		LinearLayout deletelayout = (LinearLayout) mView
				.findViewById(R.id.deleteLayout);
		// The whole delete area forwards taps to the erase button.
		deletelayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				erase.performClick();
			}
		});

		initDeleteDrawable(erase);
		// Deletes the selection, or else the one character before the cursor; a start of -1 counts
		// as the end. Example: "12345" with the cursor at 5 becomes "1234". Single-character
		// deletes skip the next dial plan check, so the shortened number is not checked and
		// possibly dialed.
		erase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mAddress.getText().length() > 0) {
					int lBegin = mAddress.getSelectionStart();
					int lEnd = mAddress.getSelectionEnd();
					if (lEnd > lBegin && lBegin != -1) {
						mAddress.getEditableText().delete(lBegin, lEnd);
					} else {
						if (lBegin == -1) {
							lBegin = mAddress.getEditableText().length();
						}
						if (lBegin > 0) {
							mDisableDialPlanCheck = true;
							mAddress.getEditableText().delete(lBegin - 1,
									lBegin);
						}
					}
				}
			}
		});

		// Long press deletes everything before the cursor, or the selection. Example: "12345" with
		// the cursor at 3 leaves "45". Returns true so no click follows.
		erase.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				int length = mAddress.getEditableText().length();
				if (length > 0) {
					int lBegin = mAddress.getSelectionStart();
					int lEnd = mAddress.getSelectionEnd();
					if (lEnd > lBegin && lBegin != -1) {
						mAddress.getEditableText().delete(lBegin, lEnd);
					} else {
						if (lBegin == -1) {
							lBegin = mAddress.getEditableText().length();
						}
						if (lBegin > 0) {
							mDisableDialPlanCheck = true;
							mAddress.getEditableText().delete(0, lBegin);
						}
					}
				}
				return true;
			}
		});
		// Connects the numpad found by id to the entry field.
		Numpad numpad = (Numpad) mView.findViewById(R.id.numpad);
		if (numpad != null) {
			numpad.setAddressWidget(mAddress);
		}

		// Paired with detachColorObserver in onDestroyView.
		attachColorObsever();
		// mShowMissed was set in onCreate from the intent.
		if (mShowMissed) {
			mCallBack.checkReadMisscall();
		}
		return mView;
	}

	/**
	 * Makes the empty-list retry in GET_DATA_FINISH run at most once per fragment instance.
	 */
	private boolean mReload = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Later view creations, such as after the view was destroyed and rebuilt, reload the list.
		if (onCreat) {
			onCreat = false;
		} else {
			loadMatchData(mShowMissed);

		}

		ContentResolver cr = getActivity().getContentResolver();
		// The contacts observer is only registered when contact permission is held; onDestroyView
		// unregisters it regardless.
		if (PermissionUtil.hasContactPermission(getActivity())) {
			cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
					mContactsObserver);
		}
		getActivity().registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		((ViewGroup) getView()).removeAllViews();
		super.onDestroyView();
		detachColorObserver();
		ContentResolver cr = getActivity().getContentResolver();
		cr.unregisterContentObserver(mContactsObserver);
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	private Handler mObserverHandler = new Handler();

	/**
	 * Reload without forcing a contact refresh.
	 */
	private void loadMatchData(final boolean loadMissCallOnly) {
		loadMatchData(loadMissCallOnly, false);
	}

	/**
	 * Coalesces requests: while a load runs, calls only set the pending flags, and the worker's
	 * finally block starts one more load with the mShowMissed value current at that time. Example:
	 * three calls during one load, one of them with contactDataChanged true, produce one follow-up
	 * load with a contact refresh.
	 */
	private synchronized void loadMatchData(final boolean loadMissCallOnly,
			final boolean contactDataChanged) {
		if (mIsLoaddingData) {
			Log.i(TAG, "loadMatchData already");
			mPreIsLoaddingData = true;
			if (contactDataChanged) {
				mPreIsLoaddingDataContactChanged = true;
			}
			return;
		}
		mIsLoaddingData = true;
		ThreadManager.executeSingleThread(new Runnable() {
			@Override
			public void run() {
				CallHistoryDBHelper callHistoryDBHelper = new CallHistoryDBHelper(
						getActivity());
				try {
					CallHistoryDao callHistoryDao = new CallHistoryDao(
							callHistoryDBHelper.open());
					// Contact numbers are appended after history rows; the history list is passed
					// to the contacts query as well.
					List<Map<String, Object>> data = callHistoryDao
							.getCallHistoryMap(getActivity(), loadMissCallOnly);
					data.addAll(ContactsDao.getContactsPhoneMap(getActivity(),
							data, contactDataChanged));
					// Delivered through mHandler, whose handleMessage updates the list fields and
					// adapter.
					mHandler.obtainMessage(GET_DATA_FINISH, data).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after success or failure: clears the busy flag, closes the database and
					// starts the pending load under the same lock that loadMatchData uses.
					synchronized (DialerFragment.this) {
					mIsLoaddingData = false;
					if (callHistoryDBHelper != null) {
						callHistoryDBHelper.close();
					}

					if (mPreIsLoaddingData) {
						mPreIsLoaddingData = false;
						loadMatchData(mShowMissed,
								mPreIsLoaddingDataContactChanged);
						// Cleared only after it was passed to the follow-up load.
						mPreIsLoaddingDataContactChanged = false;
					}
					}
				}
			}
		});
	}

	/**
	 * Reloads without a contact refresh when its content changes.
	 */
	private ContentObserver mCallLogObserver = new ContentObserver(
			mObserverHandler) {
		public void onChange(boolean selfChange) {
			loadMatchData(mShowMissed);
		};
	};

	/**
	 * Forces a contact refresh; also called directly by reloadContactInfo.
	 */
	private ContentObserver mContactsObserver = new ContentObserver(
			mObserverHandler) {
		public void onChange(boolean selfChange) {
			loadMatchData(mShowMissed, true);

		};
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_FINISH:
				Log.i(TAG, "GET_DATA_FINISH");
				mProgressContainer.setVisibility(View.GONE);
				// mMatchDataList takes the new list and mUnfilteredData a copy, so later filter
				// results never shrink the source.
				mMatchDataList = (List<Map<String, Object>>) msg.obj;
				mUnfilteredData = new ArrayList<Map<String, ?>>(
						mMatchDataList);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					// Reapplies the last filter so reloaded data still matches the typed text.
					mAdapter.filter(mCurrentFilterStr);
				}
				mEmptyView.setText(R.string.no_callhistory_show);

				// Once per fragment, a second after the first non-empty load, another load starts
				// if the list still shows no rows.
				if (!mReload && mUnfilteredData.size() > 0) {
					mReload = true;
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mListView != null) {
								if (mListView.getChildCount() == 0) {
									loadMatchData(mShowMissed);
								} else {
									Log.i(TAG, "ListView ChildCount:"
											+ mListView.getChildCount());
								}
							}

						}
					}, 1000);
				}

				break;
			case GET_DATA_FROM_LDAP_FINISH:
				Log.i(TAG, "GET_DATA_FROM_LDAP_FINISH");
				List<Map<String, Object>> result = (List<Map<String, Object>>) msg.obj;
				// The new search result replaces the previous LDAP rows; an empty list clears
				// them.
				if (mLDAPMatchDataList == null) {
					mLDAPMatchDataList = new ArrayList<Map<String, Object>>();
				} else {
					mLDAPMatchDataList.clear();
				}
				mLDAPMatchDataList.addAll(result);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Clearing runs through the text watcher, which refilters and notifies the host unless the
	 * lock is held.
	 */
	public void resetStatus() {
		if (mAddress != null) {
			mAddress.setText("");
		}
	}

	/**
	 * Set during dial attempts and left set after a call starts. While it is set, the text watcher
	 * ignores edits and the numpad refuses keys. It is cleared on dial failure, in onResume, and
	 * by the watcher after each plain edit.
	 */
	private boolean mInputLock;

	/**
	 * Hidden when not VISIBLE or while the hide animation runs; a missing layout counts as shown.
	 */
	public boolean isKeyBoardShow() {
		if (mKeyboardLayout != null) {
			if (mKeyboardLayout.getVisibility() != View.VISIBLE) {
				return false;
			} else if (isKeypadHideAnimation) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Moves the layout down by its height, makes it visible and slides it up by the same amount
	 * over 250 ms. Example: height 600 gives translationY 600, then 0.
	 */
	private void showKeypad() {
		if (mKeyboardLayout != null) {
			mKeyboardLayout.setTranslationY(mKeyboardLayout.getHeight());
			mKeyboardLayout.setVisibility(View.VISIBLE);
			ViewPropertyAnimator animator = mKeyboardLayout.animate();
			animator.setDuration(250);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					isKeypadShowAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isKeypadShowAnimation = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					isKeypadShowAnimation = false;
				}
			});
			animator.translationYBy(-mKeyboardLayout.getHeight());
			animator.start();
		}
	}

	/**
	 * Slides down to translationY equal to the height and sets INVISIBLE on end or cancel, which
	 * isKeyBoardShow then reads as hidden.
	 */
	private void hideKeypad() {

		if (mKeyboardLayout != null) {

			ViewPropertyAnimator animator = mKeyboardLayout.animate();
			animator.setDuration(250);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					isKeypadHideAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isKeypadHideAnimation = false;
					mKeyboardLayout.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					isKeypadHideAnimation = false;
					mKeyboardLayout.setVisibility(View.INVISIBLE);
				}
			});
			animator.translationY(mKeyboardLayout.getHeight());
			animator.start();

		}
	}

	/**
	 * When visible, toggles the keypad; when hidden, asks the host to show this fragment and
	 * re-reports a shown keypad.
	 */
	public void doKeyPadClick() {
		if (isVisible()) {
			if (mKeyboardLayout != null) {

				if (!isKeyBoardShow()) {
					showKeypad();
					mCallBack.OnKeyBoardShow();
					mAddress.requestFocus();
				} else {
					hideKeypad();
					mCallBack.OnKeyBoardHide();
				}
			}
		} else {
			mCallBack.showFragment(this);

			if (isKeyBoardShow()) {
				mCallBack.OnKeyBoardShow();
			}
		}
	}

	/**
	 * Only opens the keypad; unlike doKeyPadClick it never hides it.
	 */
	private void showKeyboardLayout() {
		if (mKeyboardLayout != null) {
			if (!isKeyBoardShow()) {
				showKeypad();
				mCallBack.OnKeyBoardShow();
				mAddress.requestFocus();
			}
		}
	}

	/**
	 * Hiding hides the soft keyboard after 500 ms and stops the sliding pane. Showing enables it
	 * again, re-reports keypad state, and refreshes the unread missed-call badge when the missed
	 * tab is active.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

		if (hidden) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideSoft();

				}
			}, 500);
			if (mCallBack != null) {
				mCallBack.onHidden();
			}
			((SlidingBaseActivity) getActivity()).setCanSlide(false);
		} else {

			((SlidingBaseActivity) getActivity()).setCanSlide(true);
			if ((mKeyboardLayout != null) && (mCallBack != null)) {
				if (!isKeyBoardShow()) {
					mCallBack.OnKeyBoardHide();
				} else {
					mCallBack.OnKeyBoardShow();
					mAddress.requestFocus();
				}
			}
			if (mTabView != null && mTabView.isCurrentRigit()) {
				Log.i(TAG, "notifyMisscallUnread");
				TabView.notifyMisscallUnread(getActivity());
			}

		}
	}

	public void showMisscall() {
		if (mTabView != null) {
			mTabView.showMisscall();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Utils.resetLastTime();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps within 1000 ms of the previous one are ignored.
		if (Utils.isFastDoubleClick(1000)) {
			return;
		}

		final Map<String, Object> data = mAdapter.getItem(position);
		if (data == null) {
			return;
		}
		// Numbers DialUtils reports as unknown are refused with a toast.
		String dialnumber = data.get("contacts_number").toString().trim();
		if (DialUtils.isUnknownNumber(dialnumber)) {
			showTost(R.string.invalid_number);
			return;
		}
		// With dial editing enabled, a tap only fills the field; the text watcher then filters and
		// runs the dial plan check.
		if (SharePreferenceUtil.isDialEdit(getActivity())) {
			showKeyboardLayout();
			mAddress.setText(dialnumber);
		} else {
			// History rows are dialed without the dial plan, using the stored account (-1 if
			// missing) and video for any nonzero media_type; on failure the field is filled with
			// the check skipped.
			Boolean fromHistory = (Boolean) data.get("is_from_history");
			if (fromHistory != null && fromHistory) {
				if ("anonymous".equals(dialnumber)) {
					showTost(R.string.invalid_number);
					return;
				}
				Integer accountId = (Integer) data.get("account_index");
				int mediaType = (Integer) data.get("media_type");
				boolean isVideo = mediaType == 0 ? false : true;
				if (!dialIndirectWithoutDialPlan(dialnumber,
						(accountId == null ? -1 : accountId), isVideo)) {
					showKeyboardLayout();
					mDisableDialPlanCheck = true;
					mAddress.setText(dialnumber);
				}
			} else {
				// Contact and LDAP numbers are normalized, cut to 32 characters and dialed through
				// the dial plan. Example: a 40-character result keeps its first 32; on failure the
				// field is filled.
				dialnumber = PhoneNumberUtils.normalizeNumberF(dialnumber);
				if (TextUtils.isEmpty(dialnumber)) {
					showTost(R.string.invalid_number);
					return;
				}

				if (dialnumber != null && dialnumber.length() > 32) {
					dialnumber = dialnumber.substring(0, 32);
				}
				if (!dialIndirect(dialnumber, true, false, -1)) {
					showKeyboardLayout();
					mAddress.setText(dialnumber);
				}
			}

		}

		// Leaves the cursor at the end whichever branch ran.
		mAddress.requestFocus();
		mAddress.setSelection(mAddress.getText().length());
	}

	/**
	 * Passes the current text as a one-element "number" list to the contact editor.
	 */
	public void addNewContact() {
		Intent intent = new Intent(getActivity(), ContactsEditActivity.class);
		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add(mAddress.getText().toString());
		intent.putStringArrayListExtra("number",
				numbers);
		startActivity(intent);
	}

	/**
	 * Dials the field text and returns true if a call started, leaving the lock set and clearing
	 * the field after 500 ms. With dialPlan it must pass isDialPlanCanDialout, unless a pending
	 * skip exists, which it uses up; the check may rewrite the field first. An IP address tries
	 * directIPCall first, then still tries directDial if that fails.
	 */
	public boolean dialIndirect(boolean dialPlan, boolean isVideo,
			int accountId, boolean pagingCall) {

		mInputLock = true;

		boolean flag = false;

		if (dialPlan) {
			if (!mDisableDialPlanCheck) {
				if (!isDialPlanCanDialout()) {

					// A rejected number leaves the keypad open for editing and releases the lock.
					showKeyboardLayout();

					mInputLock = false;
					return flag;
				}
			} else {
				mDisableDialPlanCheck = false;
			}
		}

		// Read after the check because the check may have replaced the text.
		String dialAddress = mAddress.getText().toString();
		Log.d(TAG, "dialAddress :" + dialAddress);
		if (dialAddress != null) {
			dialAddress = DialUtils.deleteFilterChar(dialAddress);
			Log.d(TAG, "dialAddress deleteFilterChar :" + dialAddress);
		}

		if (Utils.isIP(dialAddress)) {
			if (DialUtils.directIPCall(getActivity(), dialAddress, accountId,
					isVideo)) {
				clearAddressDelay();
				if (mCallBack != null) {
					mCallBack.OnDialInputChange("", false);
				}
				return true;
			} else {
				// Falls through so directDial is tried with the same address.
				mInputLock = false;
			}
		}

		if (DialUtils.directDial(getActivity(), dialAddress, accountId,
				isVideo, pagingCall)) {
			clearAddressDelay();
			if (mCallBack != null) {
				mCallBack.OnDialInputChange("", false);
			}
			flag = true;
		} else {
			mInputLock = false;
		}
		return flag;
	}

	/**
	 * Runs 500 ms later, usually while the lock is still held, so the clear does not trigger
	 * filtering or a dial plan check.
	 */
	private void clearAddressDelay() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mAddress != null) {
					mAddress.setText("");
				}

			}
		}, 500);
	}

	/**
	 * Dials a given number. The skip flag is cleared before the check, so afterwards it shows
	 * whether isDialPlanCanDialout rewrote the field; if so, the rewritten field text is dialed
	 * instead of the argument.
	 */
	public boolean dialIndirect(String dialnumber, boolean dialPlan,
			boolean isVideo, int accountId) {
		mInputLock = true;

		boolean flag = false;
		if (dialPlan) {
			mDisableDialPlanCheck = false;
			if (!isDialPlanCanDialout(dialnumber)) {
				mInputLock = false;
				return flag;
			}
			if (mDisableDialPlanCheck) {
				dialnumber = mAddress.getText().toString();
			}
		}
		if (DialUtils.directDial(getActivity(), dialnumber, accountId, isVideo)) {
			clearAddressDelay();
			if (mCallBack != null) {
				mCallBack.OnDialInputChange("", false);
			}
			flag = true;
		} else {
			mInputLock = false;
		}
		return flag;

	}

	/**
	 * Returns true when a call starts, keeping the lock and clearing the field after 500 ms; on
	 * failure it releases the lock and returns false.
	 */
	public boolean dialIndirectWithoutDialPlan(String number, int accountId,
			boolean isVideo) {
		mInputLock = true;

		boolean flag = true;
		if (Utils.isIP(number)) {
			if (DialUtils
					.directIPCall(getActivity(), number, accountId, isVideo)) {
				clearAddressDelay();
				if (mCallBack != null) {
					mCallBack.OnDialInputChange("", false);
				}
			} else {
				mInputLock = false;
				flag = false;
			}

		} else {

			if (DialUtils.directDial(getActivity(), number, accountId, isVideo)) {
				clearAddressDelay();
				if (mCallBack != null) {
					mCallBack.OnDialInputChange("", false);
				}
			} else {
				mInputLock = false;
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * Never reports a result: with dial editing on, the number only fills the field; a number
	 * rejected by the dial plan fills the field for editing; otherwise it is dialed, and a failed
	 * dial fills the field.
	 */
	public void dialIndirect(String dialnumber, int accountId,
			boolean dialPlan, boolean isVideo) {

		if (SharePreferenceUtil.isDialEdit(getActivity())) {
			showKeyboardLayout();
			if (mAddress != null) {
				mAddress.setText(dialnumber);
				mAddress.setSelection(mAddress.getText().length());
			}
		} else if (dialPlan && !isDialPlanCanDialout(dialnumber)) {
			if (mAddress != null) {
				mAddress.setText(dialnumber);
				mAddress.setSelection(mAddress.getText().length());
			}
		} else if (!DialUtils.directDial(getActivity(), dialnumber, accountId,
				isVideo)) {
			if (mAddress != null) {
				// DialPlan
				mDisableDialPlanCheck = true;
				mAddress.setText(dialnumber);
				mAddress.setSelection(mAddress.getText().length());
			}
		}

	}

	public void localPhone() {
		// Tablet-class devices only get a toast; elsewhere the number is handed to the local phone
		// and cleared on success.
		if (DialUtils.isPad(getActivity())) {
			Toast.makeText(getActivity(), R.string.cannot_use_phone,
					1).show();
		} else if (DialUtils.callUseLocalPhone(getActivity(), mAddress.getText()
				.toString())) {
			clearAddressDelay();
		}
	}

	/**
	 * One-shot flag: the next text-watcher pass or dialIndirect skips the dial plan check and
	 * clears it. It is set before erase deletions and before programmatic setText of numbers that
	 * were already checked.
	 */
	private boolean mDisableDialPlanCheck = false;

	/**
	 * Returns false when the field or its text is missing.
	 */
	private boolean isDialPlanCanDialout() {

		boolean flag = false;

		if (mAddress != null && mAddress.getText() != null) {
			String numberText = mAddress.getText().toString();
			flag = isDialPlanCanDialout(numberText);
		}
		return flag;
	}

	/**
	 * States 1 and 2 allow dialing; a differing mDtmfReplaced first replaces the field text with
	 * the skip flag set, so the watcher does not check it again. State -1 and state 0 show their
	 * toasts and return false, as do empty text, a null result and any other state.
	 */
	private boolean isDialPlanCanDialout(String numberText) {
		/** check return flag **/
		boolean flag = false;
		if (!TextUtils.isEmpty(numberText)) {
			int accountId = AccountManager.instance().getDefaultAccountID(
					getActivity(), -1);
			DialPlanStateValue stateValue = DialPlan
					.instance()
					.dialPlanCheck(
							accountId,
							numberText,
							numberText.length(),
							CallSettings.instance()
									.isEnablePoundDial(accountId));

			if (stateValue != null) {

				if (stateValue.mState == 2
						|| stateValue.mState == 1) {
					if (!TextUtils.isEmpty(stateValue.mDtmfReplaced)
							&& !stateValue.mDtmfReplaced.equals(numberText)) {

						mDisableDialPlanCheck = true;
						mAddress.setText(stateValue.mDtmfReplaced);
						mAddress.setSelection(mAddress.getText().length());

						Log.d(TAG, "--------DialPlan replace-string-->>"
								+ stateValue.mDtmfReplaced);
					}
					flag = true;
				} else if (stateValue.mState == -1) {
					showTost(R.string.dialplan_notmatch);
				} else if (stateValue.mState == 0) {
					showTost(R.string.dialplan_neadmore);
				}
			}
		}
		return flag;
	}

	/**
	 * Runs after each checked edit. On state 2 it dials automatically after 300 ms, possibly a
	 * rewritten number, and holds the lock so typing is refused meanwhile. If that dial fails
	 * after a rewrite, the field is set to the rewritten number. State -1 only shows a toast.
	 */
	private boolean dialPlanCheck() {
		boolean flag = false;
		String numberText = mAddress.getText().toString();

		if (!TextUtils.isEmpty(numberText)) {
			int accountId = AccountManager.instance().getDefaultAccountID(
					getActivity(), -1);
			DialPlanStateValue stateValue = DialPlan
					.instance()
					.dialPlanCheck(
							accountId,
							numberText,
							numberText.length(),
							CallSettings.instance()
									.isEnablePoundDial(accountId));
			if (stateValue == null) {
				return flag;
			}

			if (stateValue.mState == 2) {
				String numberDial = numberText;
				boolean rewritten = false;
				if (!TextUtils.isEmpty(stateValue.mDtmfReplaced)
						&& !stateValue.mDtmfReplaced.equals(numberText)) {

					mDisableDialPlanCheck = true;
					mAddress.setText(stateValue.mDtmfReplaced);
					mAddress.setSelection(mAddress.getText().length());
					numberDial = stateValue.mDtmfReplaced;
					rewritten = true;
				}

				mInputLock = true;

				final String numberDialNew = numberDial;
				final boolean isRewritten = rewritten;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The automatic dial uses account -1 and audio.
						if (!dialIndirectWithoutDialPlan(numberDialNew, -1,
								false)) {
							if (isRewritten) {
								mDisableDialPlanCheck = true;
								mAddress.setText(numberDialNew);
								mAddress.setSelection(mAddress.getText()
										.length());
							}
						}
					}
				}, 300);

				flag = true;
			} else if (stateValue.mState == -1) {
				showTost(R.string.dialplan_notmatch);
				flag = true;
			}

		}

		return flag;
	}

	@Override
	public void onSettingsColorChanged(int type) {
		// Only color change type 0 is handled; it re-tints the delete icon, list rows, numpad,
		// tabs and account name.
		if (type == 0) {
			initDeleteDrawable(null);
			initListViewSelector();

			if (mNumpad != null) {
				mNumpad.onFinishInflate();
			}
			if (mTabView != null) {
				mTabView.colorTwoTabBg(getActivity());
			}
			if (mAccountNameView != null) {
				mAccountNameView.setTextColor(ColorsController
						.getDefaultColor(getActivity()));
			}
		}
	}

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

	private void initListViewSelector() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChangedColored();
		}
	}

	private void initDeleteDrawable(ImageView erase) {

		// A null argument makes it look the button up in mView, so it needs the view to exist.
		if (erase == null) {
			erase = (ImageView) mView.findViewById(R.id.Erase);
		}
		erase.setImageDrawable(ColorDrawableUtils
				.getPressedStateListDrawableOriginFromAttr(getActivity(),
						R.attr.dial_input_delete_default,
						R.drawable.delete_pressed,
						ColorsController.getDefaultColor(getActivity())));
	}

	/**
	 * Exceptions are swallowed, for example when no view has focus and getCurrentFocus returns
	 * null.
	 */
	private void hideSoft() {

		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			try {
				imm.hideSoftInputFromWindow(
						getActivity().getCurrentFocus().getWindowToken(),
						0);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Lists local rows first, then LDAP rows; positions past mMatchDataList's size index into
	 * mLDAPMatchDataList. Example: 5 local and 3 LDAP rows give a count of 8, and position 6 is
	 * LDAP row 1.
	 */
	private class SimpleMatchAdapter extends BaseAdapter implements Filterable {

		private AutoCompleteFilter mFilter = new AutoCompleteFilter();
		/**
		 * Row colors are captured once and refreshed by notifyDataSetChangedColored after a color
		 * setting change.
		 */
		private int mPressedColor = ColorsController
				.getDefaultColor(getActivity());
		private int mUnressedColor = getResources().getColor(
				ColorDrawableUtils.getThemeAttrResourceId(getActivity(),
						R.attr.list_item_bg));

		public void notifyDataSetChangedColored() {
			this.mPressedColor = ColorsController
					.getDefaultColor(getActivity());
			mUnressedColor = getResources().getColor(
					ColorDrawableUtils.getThemeAttrResourceId(getActivity(),
							R.attr.list_item_bg));
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mMatchDataList == null ? 0 : mMatchDataList.size())
					+ (mLDAPMatchDataList == null ? 0 : mLDAPMatchDataList
							.size());
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return (mMatchDataList != null && position < mMatchDataList.size()) ? mMatchDataList
					.get(position) : mLDAPMatchDataList
					.get(position
							- (mMatchDataList == null ? 0 : mMatchDataList
									.size()));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * History rows show icon, date, detail arrow and, for non-local history, an audio or video
		 * mark; contact and LDAP rows hide these. Every row needs a "contacts_number" value.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.call_match_list_item, null);
			}

			SDKVersionWrapper
					.instance()
					.setBackgroundDrawable(
							view,
							ColorDrawableUtils.getPressedStateListColorDrawable(
									getActivity(), mPressedColor,
									mUnressedColor));
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			TextView nameview = (TextView) view
					.findViewById(R.id.contact_name);
			TextView numberview = (TextView) view
					.findViewById(R.id.contact_number);
			TextView dateview = (TextView) view.findViewById(R.id.call_date);
			ImageView detailView = (ImageView) view
					.findViewById(R.id.history_detail);
			ImageView callTpye = (ImageView) view.findViewById(R.id.call_type);
			LinearLayout detailLayout = (LinearLayout) view
					.findViewById(R.id.history_detail_layout);

			final Map<String, Object> data = getItem(position);
			final Boolean fromHistory = (Boolean) data.get("is_from_history");
			final String number = data.get("contacts_number").toString();

			String name = (String) data.get("contacts_name");
			// Rows without a name show the number as the name.
			if (TextUtils.isEmpty(name)) {
				name = number;
			}

			final String namec = name;
			callTpye.setVisibility(View.GONE);
			if (fromHistory != null && fromHistory) {
				icon.setVisibility(View.VISIBLE);
				int iconId = (Integer) data.get("icon");
				icon.setImageResource(iconId);
				String dataText = TimeUtils.formatDate(getActivity(),
						(Long) data.get("date"));
				dateview.setText(dataText);
				dateview.setVisibility(View.VISIBLE);

				int detailResid = ColorDrawableUtils.getThemeAttrResourceId(
						getActivity(), R.attr.list_arrow);
				detailView.setVisibility(View.VISIBLE);
				detailView.setImageDrawable(ColorDrawableUtils
						.getPressedStateListDrawable(getActivity(),
								detailResid, detailResid,
								ColorsController.getDefaultColor(getActivity())));

				final Integer accountId = (Integer) data.get("account_index");
				final Long contactId = (Long) data.get("contact_id");
				final Boolean isfromLocalHistory = (Boolean) data
						.get("is_from_local_history");
				// 本地call history 不存在video call call type
				if (isfromLocalHistory) {
					callTpye.setVisibility(View.GONE);
				} else {
					// 设置电话类型
					callTpye.setVisibility(View.VISIBLE);
					int mediaTYpe = (Integer) data.get("media_type");
					if (mediaTYpe == 0) {
						callTpye.setImageResource(R.drawable.audio);
					} else {
						callTpye.setImageResource(R.drawable.video);
					}
				}
				// Tapping the detail area opens contact or history details without dialing.
				detailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						hideSoft();
						Log.i(TAG, "detailLayout click");
						detailHistory(
								contactId,
								namec,
								number,
								accountId == null ? -1 : accountId,
								isfromLocalHistory);
					}
				});

			} else {
				detailView.setVisibility(View.GONE);
				dateview.setVisibility(View.GONE);
				icon.setVisibility(View.GONE);
			}

			// Numbers "-1" and "-2" are shown with the unknown caller and unknown number strings
			// instead of their text.
			if ("-1".equals(number) || "-2".equals(number)) {
				nameview.setText(R.string.unknown_caller);
				numberview.setText(R.string.unknown_number);
			} else {
				nameview.setText(name);
				if (number != null
						&& mCurrentFilterStr != null
						&& !TextUtils.isEmpty(mCurrentFilterStr.toString()
								.trim())) {
					// If the number contains the trimmed, lowercased filter, that text is
					// highlighted; otherwise the normalized form of the filter is highlighted.
					if (number.contains(mCurrentFilterStr.toString().trim()
							.toLowerCase())) {
						PrefixHighlighter.setViewTextByFilterColor(numberview,
								number, mCurrentFilterStr);
					} else {
						PrefixHighlighter.setViewTextByFilterColor(
								numberview,
								number,
								PhoneNumberUtils.normalizeNumberF(mCurrentFilterStr
										.toString().trim()));
					}
				} else {
					numberview.setText(number);
				}
			}

			return view;
		}

		/**
		 * A positive contactId opens ContactDetailFragment, otherwise CallHistoryDetailFragment.
		 * Missed calls from the number are then marked read; if any were updated, the unread badge
		 * and, when PhoneService is ready, the notification are refreshed.
		 */
		private void detailHistory(final Long contactId, final String name,
				final String number, final int accountId,
				final Boolean isFromLocalHistory) {
			Fragment fragment = null;
			Bundle b = new Bundle();
			if (contactId != null && contactId > 0) {
				fragment = new ContactDetailFragment();
				b.putLong("contactId", contactId);
				b.putString("number", number);
				b.putInt("account", accountId);
				b.putBoolean("fromdialview", true);
			} else {
				fragment = new CallHistoryDetailFragment();
				b.putBoolean("action_start", true);
				b.putString("name", name);
				b.putString("number", number);
				b.putInt("account", accountId);
				b.putBoolean("isfromlocalhistory",
						isFromLocalHistory == null ? false
								: isFromLocalHistory.booleanValue());
			}
			fragment.setArguments(b);
			mCallBack.startFragment(fragment, true);
			if (CallHistoryDao.updateMisscallRead(getActivity(), number)) {
				TabView.notifyMisscallUnread(getActivity());
				if (PhoneService.isReady()) {
					PhoneService.instance().showMisscallUnreadNotification(true);
				}
			}
		}

		/**
		 * With LDAP lookup dialing on, a background search posts its rows to mHandler; an empty
		 * constraint posts an empty list, which clears old LDAP rows. The local filter always runs
		 * as well.
		 */
		public void filter(final CharSequence constraint) {
			if (LDAPManager.instance(getActivity()).isLookupDialing()) {
				ThreadManager.executeSingleThread(new Runnable() {
					@Override
					public void run() {
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						if (!TextUtils.isEmpty(constraint)) {
							List<LDAPContact> listResult = LDAPSearchUtil
									.searchByNameOrNumber(getActivity(),
											constraint.toString().trim());
							if (listResult != null) {
								for (LDAPContact lc : listResult) {
									if (!TextUtils.isEmpty(lc
											.getContactNumber())) {
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("contacts_name",
												lc.getContactName());
										map.put("contacts_number",
												lc.getContactNumber());
										list.add(map);
									}
								}
							}
						}
						Message msg = new Message();
						msg.what = GET_DATA_FROM_LDAP_FINISH;
						msg.obj = list;
						mHandler.sendMessage(msg);
					}
				});
			}

			getFilter().filter(constraint);

		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}
	}

	/**
	 * performFiltering runs on the Filter's worker thread and reads mUnfilteredData;
	 * publishResults runs on the UI thread and replaces mMatchDataList.
	 */
	private class AutoCompleteFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			final FilterResults results = new FilterResults();
			mCurrentFilterStr = prefix;
			// Before any load, results stay empty with null values, so publishResults sets
			// mMatchDataList to null and getCount treats it as 0.
			if (mMatchDataList != null) {
				// An empty prefix restores a copy of every loaded row.
				if (prefix == null || prefix.length() == 0) {
					Log.i(TAG, "performFiltering prefix NULL");
					final ArrayList<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
					list.addAll(mUnfilteredData);
					results.values = list;
					results.count = list.size();
				} else {
					// A row is added once, on its first match, trying name, then contacts_number,
					// then normalize_number with the prefix or its normalized form, then t9key and
					// t9keyfl. Example: prefix "555" matches contacts_number "0555123".
					String prefixString = prefix.toString().toLowerCase();
					Log.i(TAG, "performFiltering prefix :" + prefixString);
					final ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
					final int count = unfilteredValues.size();
					final ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(
							count);
					for (int i = 0; i < count; i++) {
						final Map<String, ?> h = unfilteredValues.get(i);
						if (h != null) {
							String name = (String) h.get("contacts_name");
							if (name != null) {
								name = name.toLowerCase();
							}
							if (name != null && name.contains(prefixString)) {
								newValues.add(h);
							} else {
								String number = (String) h
										.get("contacts_number");
								if (number != null) {
									number = number.toLowerCase();
								}
								String normalizePrefixString = PhoneNumberUtils
										.normalizeNumberF(prefixString);
								if (number != null
										&& (number.contains(prefixString) || number
												.contains(normalizePrefixString))) {
									newValues.add(h);
								} else {
									number = (String) h.get("normalize_number");
									if (number != null) {
										number = number.toLowerCase();
									}
									if (number != null
											&& (number.contains(prefixString) || number
													.contains(normalizePrefixString))) {
										newValues.add(h);
									} else {
										String t9 = (String) h.get("t9key");
										if (t9 != null) {
											t9 = t9.toLowerCase();
										}
										if (t9 != null
												&& t9.contains(prefixString)) {
											newValues.add(h);
										} else {
											t9 = (String) h.get("t9keyfl");
											if (t9 != null) {
												t9 = t9.toLowerCase();
											}
											if (t9 != null
													&& t9.contains(prefixString)) {
												newValues.add(h);
											}
										}
									}
								}

							}
						}
					}
					results.values = newValues;
					results.count = newValues.size();
				}
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			mMatchDataList = ((List<Map<String, Object>>) results.values);
			// Zero results invalidate the list instead of only notifying a change.
			if (results.count > 0) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyDataSetInvalidated();
			}
		}
	}

}
