/*
 * Runs the screen for transferring an active call line: the user types or picks a target, and the
 * choice goes back to the caller as the activity result. A background load merges call history and
 * contact phone entries into one list. A Filter narrows that list as the typed text changes, and
 * when LDAP lookup dialing is on, matching directory entries are added. Other active lines on the
 * same server are listed ahead of the matches and can be picked directly as the target line. Dial
 * plan checks run on each edit and before a transfer, and may rewrite the typed number; line
 * status broadcasts close the screen once the transferred line is no longer active.
 */
package com.garnelio.phone.ui;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.BaseActivity;
import com.garnelio.callhistory.db.CallHistoryDBHelper;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.PrefixHighlighter;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.TimeUtils;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.contacts.SelectResultsCache;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.contacts.ui.ContactsSelectActivity;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.ldap.LDAPSearchUtil;
import com.garnelio.phone.base.DialPlan;
import com.garnelio.phone.base.DialPlanStateValue;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "TransferActivity";
	/**
	 * Intent extra keys: TRANSFER_LINE is read as the id of the line being transferred, and the
	 * other three are written into the launching intent, which is returned as the result.
	 */
	public static final String TRANSFER_LINE = "transferline";
	public static final String TRANSFERTO_LINE = "transfertoline";
	public static final String TRANSFER_NUMBER = "transfernumber";
	public static final String TRANSFER_TYPE = "transfertype";
	private static final int SELECT_CONTACTS_REQUESTCODE = 1001;
	private ListView mListView;
	private SimpleMatchAdapter mAdapter;
	/**
	 * Full list from the last load; every filter pass starts from this snapshot, while
	 * mMatchDataList is what the adapter actually shows.
	 */
	private ArrayList<Map<String, ?>> mUnfilteredData;
	private List<Map<String, Object>> mMatchDataList;
	private AddressText mAddress;
	/**
	 * Last filter text, set both from afterTextChanged and inside performFiltering; it drives
	 * re-filtering after a reload, highlighting in rows and discarding of stale LDAP answers.
	 */
	private CharSequence mCurrentFilterStr;
	private LineObj mTransferLine;
	/**
	 * Blocks a second transfer press; it is cleared only on paths where the screen does not close.
	 */
	private boolean mLock;
	private SimpleOptionView mSimpleOptionView;

	private final int GET_DATA_FINISH = 1333;
	private final int GET_DATA_FROM_LDAP_FINISH = 1334;
	private final int CALL_FINISH = 1314;

	/**
	 * Set whenever a result is stored explicitly, so finish() does not overwrite it with the
	 * default result code.
	 */
	private boolean hasResult = false;
	/**
	 * One-shot flag set right before a programmatic text change, so the next afterTextChanged
	 * skips dialPlanCheck once and clears it again.
	 */
	boolean mDisableDialPlanCheck = false;

	private void showTost(int resId) {
		Toast.makeText(this, resId, 0).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate " + this);
		setContentView(R.layout.transferkeypad);
		// The receiver is registered before the line check because onDestroy unregisters it
		// unconditionally, and unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		IntentFilter filter = new IntentFilter("com.app.softphone.callhistory_change");
		filter.addAction("action_linestatus_change");
		filter.addAction("com.base.module.phone.ui.CallActivity.resume");
		registerReceiver(mBroadcastReceiver, filter);
		// A missing extra gives -1; if no active line is found, the screen closes at once and
		// finish() stores the default result code.
		int lineId = getIntent().getIntExtra(TRANSFER_LINE, -1);
		mTransferLine = LineStatusBase.instance().getLineObj(lineId);
		if (mTransferLine == null || !mTransferLine.isActive()) {
			finish();
			return;
		}

		mSimpleOptionView = (SimpleOptionView) findViewById(R.id.simple_option);
		mSimpleOptionView.setBackOption(true);
		// Opens the contact picker in single-select, SIP-only mode; the chosen number comes back
		// through onActivityResult.
		mSimpleOptionView.setRightOption(R.drawable.tab_contact, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TransferActivity.this, ContactsSelectActivity.class);
				intent.putExtra("change_temp_activity_show_state", true);
				intent.putExtra("sip_phone_only", true);
				intent.putExtra("istransfer", true);
				intent.putExtra("single_select_mode", true);
				intent.putExtra(TRANSFER_LINE, lineId);
				startActivityForResult(intent, SELECT_CONTACTS_REQUESTCODE);
			}
		});
		mAdapter = new SimpleMatchAdapter();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);

		int color = ColorsController.getDefaultColor(this);
		mListView.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(this, color));

		mAddress = (AddressText) findViewById(R.id.Adress);
		mAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-filters the list; the dial plan check then runs unless a
				// programmatic change has set the skip flag, which is cleared after one skip.
				if (mAdapter != null) {
					mCurrentFilterStr = s;
					mAdapter.filter(mCurrentFilterStr);
				}

				if (!mDisableDialPlanCheck) {
					dialPlanCheck();
				} else {
					mDisableDialPlanCheck = false;
				}
			}
		});
		final ImageView erase = (ImageView) findViewById(R.id.Erase);
		LinearLayout deletelayout = (LinearLayout) findViewById(R.id.deleteLayout);
		// Clicks on the surrounding layout are forwarded, so the whole area acts as the erase key.
		deletelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				erase.performClick();
			}
		});

		erase.setImageDrawable(ColorDrawableUtils.getPressedStateListDrawableOriginFromAttr(this,
				R.attr.dial_input_delete_default, R.drawable.delete_pressed, color));
		erase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAddress.getText().length() > 0) {
					int lBegin = mAddress.getSelectionStart();
					int lEnd = mAddress.getSelectionEnd();
					// With a selected range, only that range is deleted, and the dial plan check
					// still runs for this edit.
					if (lEnd > lBegin && lBegin != -1) {
						mAddress.getEditableText().delete(lBegin, lEnd);
					} else {
						// With no selection, the character before the cursor is removed; a cursor
						// of -1 counts as the end of the text. Example: "1234" with the cursor at
						// 2 becomes "134".
						lBegin = (lBegin == -1) ? mAddress.getEditableText().length() : lBegin;
						if (lBegin > 0) {
							mDisableDialPlanCheck = true;
							mAddress.getEditableText().delete(lBegin - 1, lBegin);
						}
					}
				}
			}
		});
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
						lBegin = (lBegin == -1) ? mAddress.getEditableText().length() : lBegin;
						if (lBegin > 0) {
							mDisableDialPlanCheck = true;
							// A long press clears everything before the cursor; "1234" with the
							// cursor at 3 becomes "4".
							mAddress.getEditableText().delete(0, lBegin);
						}
					}
				}
				return true;
			}
		});

		Numpad numpad = (Numpad) findViewById(R.id.numpad);
		// The layout may have no numpad, so the key widget is wired only when one is found.
		if (numpad != null)
			numpad.setAddressWidget(mAddress);

		LinearLayout btn_Layout = (LinearLayout) findViewById(R.id.btnlayout);
		btn_Layout.setBackgroundColor(ColorsController.getBottomBgColor(this));
		Button mBlindTransferBtn = (Button) btn_Layout.findViewById(R.id.transfer_blind);
		Button mAttendedTransferBtn = (Button) btn_Layout.findViewById(R.id.transfer_attended);
		mBlindTransferBtn.setOnClickListener(this);
		mAttendedTransferBtn.setOnClickListener(this);

		ContentResolver cr = getContentResolver();
		// The observer is registered only with contact permission; onDestroy checks the same
		// permission before unregistering.
		if (PermissionUtil.hasContactPermission(this)) {
			cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
		}
		// The first load also refreshes contact data.
		loadMatchData(true);
	}

	/**
	 * Final check before a transfer: states 1 and 2 accept the number and may replace the field
	 * text with mDtmfReplaced, setting the skip flag so the rewrite does not trigger another
	 * check. State -1 and state 0 each show a toast and return false; empty text or a null state
	 * also gives false.
	 */
	private boolean isDialPlanCanDialout() {
		boolean result = false;
		String numberText = mAddress.getText().toString();
		if (!TextUtils.isEmpty(numberText)) {
			int accountId = mTransferLine.mAccount;
			DialPlanStateValue stateValue = DialPlan.instance().dialPlanCheck(accountId, numberText,
					numberText.length(), CallSettings.instance().isEnablePoundDial(accountId));
			if (stateValue != null) {
				if ((stateValue.mState == 1 || stateValue.mState == 2)) {
					if (!TextUtils.isEmpty(stateValue.mDtmfReplaced)) {
						if (!stateValue.mDtmfReplaced.equals(numberText)) {
							mDisableDialPlanCheck = true;
							mAddress.setText(stateValue.mDtmfReplaced);
							mAddress.setSelection(mAddress.getText().length());
							Log.d("CallLog", "--------DialPlan replace-string-->>" + stateValue.mDtmfReplaced);
						}
					}
					result = true;
				} else if (stateValue.mState == -1) {
					showTost(R.string.dialplan_notmatch);
				} else if (stateValue.mState == 0) {
					showTost(R.string.dialplan_neadmore);
				}
			}
		}
		return result;
	}

	/**
	 * Per-edit check: states 0 and 1 stay quiet while typing continues, state 2 may rewrite the
	 * text the same way as isDialPlanCanDialout, and state -1 shows the no-match toast. It returns
	 * true only for states 2 and -1.
	 */
	private boolean dialPlanCheck() {
		boolean result = false;
		String numberText = mAddress.getText().toString();
		if (!TextUtils.isEmpty(numberText)) {
			int accountId = mTransferLine.mAccount;
			DialPlanStateValue stateValue = DialPlan.instance().dialPlanCheck(accountId, numberText,
					numberText.length(), CallSettings.instance().isEnablePoundDial(accountId));
			if (stateValue != null) {
				if (stateValue.mState == 1 || stateValue.mState == 0) {
					// number not complete yet, nothing to do
				} else if (stateValue.mState == 2) {
					if (!TextUtils.isEmpty(stateValue.mDtmfReplaced)) {
						if (!stateValue.mDtmfReplaced.equals(numberText)) {
							mDisableDialPlanCheck = true;
							mAddress.setText(stateValue.mDtmfReplaced);
							mAddress.setSelection(mAddress.getText().length());
						}
					}
					result = true;
				} else if (stateValue.mState == -1) {
					showTost(R.string.dialplan_notmatch);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Shared flag that is true only while this screen is in the foreground; onPause clears it.
		StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW = true;
		Log.d(TAG, "onResume===========");

		Utils.resetLastTime();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW = false;
		Log.d(TAG, "onPause===========");
	}

	@Override
	protected void onDestroy() {
		ContentResolver cr = getContentResolver();
		if (PermissionUtil.hasContactPermission(TransferActivity.this)) {
			cr.unregisterContentObserver(mContactsObserver);
		}
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
		Log.i("TAG", "onDestroy " + this);
	}

	/**
	 * A call history change reloads without a contact refresh; a line status change closes the
	 * screen if the transferred line went inactive, and refreshes the other-lines rows; a call
	 * screen resume always closes this screen.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.app.softphone.callhistory_change".equals(action)) {
				/**
				 * 监听通话记录变化，当有新的通话变化的时候，丛数据库拿新的数据
				 */
				loadMatchData(false);
			} else if ("action_linestatus_change".equals(action)) {
				if (mTransferLine != null && !mTransferLine.isActive()) {
					// Posted to mHandler, so the cancel result and finish() run as a separate
					// main-thread message.
					mHandler.sendEmptyMessage(CALL_FINISH);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else if ("com.base.module.phone.ui.CallActivity.resume".equals(action)) {
				mHandler.sendEmptyMessage(CALL_FINISH);
			}
		}
	};

	private Handler mObserverHandler = new Handler();

	private ContentObserver mCallLogObserver = new ContentObserver(mObserverHandler) {

		@Override
		public void onChange(boolean selfChange) {
			loadMatchData(false);
		}
	};

	private ContentObserver mContactsObserver = new ContentObserver(mObserverHandler) {

		@Override
		public void onChange(boolean selfChange) {
			loadMatchData(true);
		}
	};
	private boolean mIsLoaddingData;
	private boolean mPreIsLoaddingData;
	private boolean mPreIsLoaddingDataContactChanged;

	/**
	 * Runs at most one load at a time. A request made during a load only marks a follow-up and ORs
	 * in its contact flag, so any number of requests made during one load lead to a single
	 * follow-up. Example: requests (false) and then (true) during a load give one follow-up load
	 * with true.
	 */
	private synchronized void loadMatchData(final boolean contactDataChanged) {
		if (mIsLoaddingData) {
			Log.i(TAG, "loadMatchData already");
			mPreIsLoaddingData = true;
			if (contactDataChanged) {
				mPreIsLoaddingDataContactChanged = true;
			}
		} else {
			mIsLoaddingData = true;
			ThreadManager.execute(new Runnable() {
				@Override
				public void run() {
					// Runs on a worker thread: call history rows come first, contact phone rows
					// are appended, and the merged list goes to the main thread as
					// GET_DATA_FINISH.
					CallHistoryDBHelper callHistoryDBHelper = new CallHistoryDBHelper(TransferActivity.this);
					try {
						List<Map<String, Object>> data = new CallHistoryDao(callHistoryDBHelper.open())
								.getCallHistoryMap(TransferActivity.this, false);
						data.addAll(ContactsDao.getContactsPhoneMap(TransferActivity.this, data, contactDataChanged));
						mHandler.obtainMessage(GET_DATA_FINISH, data).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (callHistoryDBHelper != null) {
							callHistoryDBHelper.close();
						}
						// Uses the same monitor as the synchronized method, so clearing the busy
						// flag and reading the pending flags cannot interleave with a new request.
						// The follow-up call only schedules work and captures its argument, which
						// is why the contact flag can be reset right after it.
						synchronized (TransferActivity.this) {
							mIsLoaddingData = false;
							if (mPreIsLoaddingData) {
								mPreIsLoaddingData = false;
								loadMatchData(mPreIsLoaddingDataContactChanged);
								mPreIsLoaddingDataContactChanged = false;
							}
						}
					}
				}
			});
		}
	}

	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Replaces both the shown list and the snapshot, then re-applies any typed text so the
			// visible rows still match it.
			case GET_DATA_FINISH:
				mMatchDataList = (List<Map<String, Object>>) msg.obj;
				mUnfilteredData = new ArrayList<Map<String, ?>>(mMatchDataList);
				if (mAdapter != null) {
					if (!TextUtils.isEmpty(mCurrentFilterStr)) {
						mAdapter.filter(mCurrentFilterStr);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			// LDAP hits are appended only to the shown list, not to the snapshot, so the next
			// filter pass or reload drops them.
			case GET_DATA_FROM_LDAP_FINISH:
				List<Map<String, Object>> result = (List<Map<String, Object>>) msg.obj;
				if (mMatchDataList == null) {
					mMatchDataList = new ArrayList<Map<String, Object>>();
				}
				mMatchDataList.addAll(result);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// Marks the result as set so finish() keeps RESULT_CANCELED.
			case CALL_FINISH:
				setResult(RESULT_CANCELED, getIntent());
				hasResult = true;
				finish();
				break;
			}
		};
	};

	/**
	 * Positions 0 to k-1 hold the other active lines and later positions hold match rows. Example:
	 * 2 lines and 5 matches give a count of 7, and position 3 maps to mMatchDataList.get(1).
	 */
	private class SimpleMatchAdapter extends BaseAdapter implements Filterable {
		private AutoCompleteFilter mFilter = new AutoCompleteFilter();
		private List<LineObj> mOtherActiveLines = new ArrayList<LineObj>();

		public SimpleMatchAdapter() {
			freshOtherActiveLines();
		}

		@Override
		public int getCount() {
			int size = mOtherActiveLines.size();
			return (mMatchDataList == null ? 0 : mMatchDataList.size()) + size;
		}

		 private void freshOtherActiveLines(){
            	mOtherActiveLines.clear();
            	mOtherActiveLines.addAll(LineStatusBase.instance().getOtherActiveLinesWithSameServer(mTransferLine));
            } 
		
		/**
		 * Every refresh, including each filter publish, re-reads the other active lines, so those
		 * rows follow line changes.
		 */
		@Override
		public void notifyDataSetChanged(){
			freshOtherActiveLines();
			super.notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int position) {
            return position < mOtherActiveLines.size() ? mOtherActiveLines.get(position) : mMatchDataList.get(position - mOtherActiveLines.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both row kinds share one recycled layout, so each branch sets every view's
			// visibility itself instead of relying on the recycled state.
			View view = null;
			if (convertView == null) {
				view = LayoutInflater.from(TransferActivity.this).inflate(R.layout.call_match_list_item, null);
			} else {
				view = convertView;
			}
			
			ImageView callLineIcon = (ImageView) view.findViewById(R.id.callline_icon);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			TextView nameview = (TextView) view.findViewById(R.id.contact_name);
			TextView numberview = (TextView) view.findViewById(R.id.contact_number);
			TextView dateview = (TextView) view.findViewById(R.id.call_date);
			TextView dateview2 = (TextView) view.findViewById(R.id.call_date_secondly);
			ImageView detailView = (ImageView) view.findViewById(R.id.history_detail);
			detailView.setVisibility(View.GONE);
			dateview.setVisibility(View.GONE);
            if(position < mOtherActiveLines.size()){
            	callLineIcon.setVisibility(View.VISIBLE);
            	dateview.setVisibility(View.GONE);
            	dateview2.setVisibility(View.GONE);
            	icon.setVisibility(View.GONE);
            	LineObj data = (LineObj) getItem(position);
            	// state 5: call on hold
            	if(data.getState() == 5){
            		callLineIcon.setImageResource(R.drawable.hold_talking_icon);
            	}else{
            		callLineIcon.setImageResource(R.drawable.trac_talking_icon);
            	}
            	nameview.setText(data.getCallerName());
            	numberview.setText(data.getCallerNumber());
            }else{
            	callLineIcon.setVisibility(View.GONE);
            	Map<String, Object> data = (Map<String, Object>) getItem(position);
				Boolean fromHistory = (Boolean) data.get("is_from_history");
				// Every match map must carry contacts_number, because toString is called on it
				// directly.
				String number = data.get("contacts_number").toString();

				String name = (String) data.get("contacts_name");
				if (TextUtils.isEmpty(name)) {
					name = number;
				}
				// History rows also carry an icon resource id and a Long date; contact and LDAP
				// rows have neither, so those views are hidden.
				if (fromHistory != null && fromHistory == true) {
					icon.setVisibility(View.VISIBLE);
					icon.setImageResource((Integer) data.get("icon"));
					String dataText = TimeUtils.formatDate(TransferActivity.this, (Long) data.get("date"));
					dateview2.setText(dataText);
					dateview2.setVisibility(View.VISIBLE);
				} else {
					dateview2.setVisibility(View.GONE);
					icon.setVisibility(View.GONE);
				}
				nameview.setText(name);
				// Marks the typed filter text inside the displayed number.
				PrefixHighlighter.setViewTextByFilterColor(numberview, number, mCurrentFilterStr);
            }
			return view;
		}

		/**
		 * Local filtering runs through the asynchronous Filter. With non-empty text and LDAP
		 * lookup dialing enabled, a directory search also runs on a worker thread. Entries without
		 * a number are dropped, and the hits are posted only if the trimmed search text still
		 * equals the current filter text, so answers for older input are discarded.
		 */
		public void filter(CharSequence constraint) {
			getFilter().filter(constraint);
			if (!TextUtils.isEmpty(constraint)) {
				if (LDAPManager.instance(TransferActivity.this).isLookupDialing()) {
					ThreadManager.execute(new Runnable() {

						@Override
						public void run() {
							Log.i(TAG, "search LDAPContact");
							String filterString = constraint.toString().trim();
							List<LDAPContact> listResult = LDAPSearchUtil.searchByNameOrNumber(TransferActivity.this,
									filterString);
							if (listResult != null) {
								List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
								for (LDAPContact lc : listResult) {
									if (!TextUtils.isEmpty(lc.getContactNumber())) {
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("contacts_name", lc.getContactName());
										map.put("contacts_number", lc.getContactNumber());
										list.add(map);
									}
								}
								if (list != null && !list.isEmpty() && mCurrentFilterStr != null && TextUtils.equals(
										filterString, mCurrentFilterStr.toString().trim())) {
									Message msg = new Message();
									msg.what = GET_DATA_FROM_LDAP_FINISH;
									msg.obj = list;
									mHandler.sendMessage(msg);
								}
							}
						}
					});
				}
			}
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}
	}

	private class AutoCompleteFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Runs on the Filter worker thread. If no data has loaded yet, values stay null and
			// publishResults clears the shown list, leaving only line rows.
			FilterResults results = new FilterResults();
			mCurrentFilterStr = prefix;
			if (mUnfilteredData != null) {
				if (!TextUtils.isEmpty(prefix)) {
					// The name test is case-insensitive, but the number-like keys are compared
					// with the lowercased prefix as is. An entry is added at most once, on its
					// first hit in the order name, number, normalize_number, t9key, t9keyfl.
					// Example: "Jo" becomes "jo" and matches the name "John".
					String prefixString = prefix.toString().toLowerCase();
					ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
					int count = unfilteredValues.size();
					ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>();
					for (int i = 0; i < count; i++) {
						Map<String, ?> h = unfilteredValues.get(i);
						if (h != null) {
							String name = (String) h.get("contacts_name");
							if (name != null && name.toLowerCase().contains(prefixString)) {
								newValues.add(h);
								continue;
							}
							String number = (String) h.get("contacts_number");
							if (number != null && number.contains(prefixString)) {
								newValues.add(h);
								continue;
							}
							String nomalnumber = (String) h.get("normalize_number");
							if (nomalnumber != null && nomalnumber.contains(prefixString)) {
								newValues.add(h);
								continue;
							}
							String t9 = (String) h.get("t9key");
							if (t9 != null && t9.contains(prefixString)) {
								newValues.add(h);
								continue;
							}
							String t9FirstLetter = (String) h.get("t9keyfl");
							if (t9FirstLetter != null && t9FirstLetter.contains(prefixString)) {
								newValues.add(h);
								continue;
							}
						}
					}
					results.values = newValues;
					results.count = newValues.size();
				} else {
					// Empty text shows a copy of every loaded entry.
					ArrayList<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
					results.values = list;
					list.addAll(mUnfilteredData);
					results.count = list.size();
				}
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results != null && results.values != null) {
				// Shallow copy of the result list; the maps themselves are still shared with the
				// snapshot.
				mMatchDataList = (List<Map<String, Object>>) ((ArrayList<Map<String, ?>>) results.values).clone();
			} else {
				mMatchDataList = null;
			}
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.transfer_blind:
		case R.id.transfer_attended:
			if (!mLock) {
				Log.i(TAG, "---mLock----");
				mLock = true;
				// Only an attended transfer needs a free line, so it is refused when no idle line
				// remains.
				if (v.getId() == R.id.transfer_attended
						&& LineStatusBase.instance().getIdleLineCount() == 0) {
					showTost(R.string.transfer_fail_limit_lines);
					mLock = false;
					break;
				}
				// The dial plan check may rewrite the field first, so the number read next is the
				// rewritten one.
				if (isDialPlanCanDialout()) {
					String number = mAddress.getText().toString();
					getIntent().putExtra(TRANSFER_NUMBER, number);
					// The type is the id of the pressed button, so the caller compares it against
					// R.id.transfer_blind or R.id.transfer_attended.
					getIntent().putExtra(TRANSFER_TYPE, v.getId());
					setResult(RESULT_OK, getIntent());
					hasResult = true;
					finish();
				} else
					mLock = false;
			}
			break;
		}
	}

	@Override
	public void finish() {
		if (!hasResult) {
			// Any close without an explicit result, such as back navigation or an invalid line,
			// reports this custom code.
			setResult(100010, getIntent());
		}
		super.finish();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object data = mAdapter.getItem(position);
		// Picking another active line returns its id at once as the transfer target.
		if(data != null && data instanceof LineObj){
			LineObj line = (LineObj) data;
			getIntent().putExtra(TRANSFERTO_LINE, line.getLineId());
			setResult(RESULT_OK, getIntent());
			hasResult = true;
			finish();
			return;
		}
		// Picking a match row only fills the field, and the user still has to press a transfer
		// button; numbers that DialUtils treats as unknown are not copied.
		if(data != null){
			Map<String, Object> map = (Map<String, Object>) data;
			String number = map.get("contacts_number").toString();
			if (!DialUtils.isUnknownNumber(number)) {
				Boolean fromHistory = (Boolean) map.get("is_from_history");
				if (fromHistory != null && fromHistory == true) {
				}
				mAddress.setText(number);
				mAddress.setSelection(mAddress.getText().length());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_CONTACTS_REQUESTCODE && resultCode == RESULT_OK) {
			// The picked entries are read from SelectResultsCache, not from the returned intent,
			// and only the first one is used.
			List<ContactsSelectActivity.PhoneInfo> result = SelectResultsCache.getResults();
			if (result != null && result.size() > 0) {
				ContactsSelectActivity.PhoneInfo info = result.get(0);
				mAddress.setText(info.getPhoneNumber());
				mAddress.setSelection(mAddress.getText().length());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
