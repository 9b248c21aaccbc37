/*
 * Shows one message conversation, or a compose screen when the launching intent carries no
 * "key_group" pair, and sends typed text through MessageService. loadData picks the mode and fills
 * mMessagePair, which holds the recipient numbers and their account ids and is read by sending,
 * drafts and the call button. History is read from MessageDao on worker threads in pages of
 * LOAD_COUNT and handed to mHandler, which prepends each page on the UI thread. Unsent text is
 * stored as a draft row in onPause and restored, then deleted, when the conversation opens;
 * mTempTash bridges the gap between those two steps. A long press enters a select mode for copy,
 * forward and delete, and two broadcast receivers keep the account chip and the message list
 * current while the screen is registered.
 */
package com.garnelio.message.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.BaseActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.contacts.SelectResultsCache;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.contacts.ui.ContactsSelectActivity;
import com.garnelio.message.MessageModule;
import com.garnelio.message.MessageService;
import com.garnelio.message.db.MessageDBHelper;
import com.garnelio.message.db.MessageDao;
import com.garnelio.message.entity.MessageDetailEntity;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.recipient.BaseRecipientAdapter;
import com.garnelio.message.recipient.MyAutoCompleteTextView;
import com.garnelio.message.recipient.RecipientEditTextView;
import com.garnelio.message.recipient.RecipientEntry;
import com.garnelio.message.recipient.recipientchip.DrawableRecipientChip;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity and the click handler for the send, contacts, copy and forward buttons; mType decides
 * whether onClick and sendMessage treat the screen as a new message or as an existing
 * conversation.
 */
public class NewMessageDetailActivity extends BaseActivity implements
		OnClickListener {

	private SimpleOptionView mSimpleOptionView;
	private ListView mListView;
	private TextView mNewTextToast;
	private MessageDetailAdapter mMessageDetailAdapter;
	/**
	 * Text input for the message body; its content is what gets sent, what saveTrash stores as a
	 * draft, and what mTextWatcher uses to enable the send button.
	 */
	private EditText mTrash;
	private ImageView mContactsSelect;
	private ImageView mCopyView;
	private ImageView mForwardView;

	private LinearLayout mShowContainer;
	private RecipientEditTextView mRecipientView;
	private RelativeLayout mNewMessageBar;
	private TextView mMessageAccount;
	private ProgressDialog mDeleteProgressDialog;

	/**
	 * Recipients of the current screen: mGroups holds numbers and mAccountIDs holds account ids
	 * read by the same index in sendMessageBase. loadData replaces it, and getNumbers rebuilds it
	 * from chips in compose mode.
	 */
	private MessagePair mMessagePair;
	/**
	 * Draft text read by setTrash that has not reached mTrash yet; saveTrash prefers it over the
	 * field, so a pause before handler case 1 runs still keeps the draft. Case 1 sets it back to
	 * null.
	 */
	private String mTempTash = null;
	/**
	 * False until the first onResume and while the contacts picker is open, so an onPause in those
	 * windows stores no draft.
	 */
	private boolean isSaveTrash = false;

	/**
	 * mType is TYPE_NEW or TYPE_NORMAL. mAccountId matters only in compose mode: it is the default
	 * account from setNewMode, or the one picked in the account dialog, with -1 meaning none. It
	 * is stamped on every new recipient entry.
	 */
	private int mType, mAccountId;
	/**
	 * Set when a page returns fewer than LOAD_COUNT rows, which stops further scroll-triggered
	 * loads until loadData resets it.
	 */
	private boolean allAdded = false;
	/**
	 * True while a page load is in flight, so scroll events do not start a second one; handler
	 * case 0 clears it.
	 */
	private boolean isAdding = false;

	private static final int TYPE_NEW = 0;
	private static final int TYPE_NORMAL = 1;
	private ImageView mSendButton;
	private Toast mToast;
	/**
	 * Page size for history loads; any page shorter than this marks the history as fully loaded.
	 */
	private static final int LOAD_COUNT = 50;
	private MessageDetailReceiver mMessageDetailReceiver = new MessageDetailReceiver();

	/**
	 * Receives results from worker threads on the UI thread: what 0 prepends a page of older
	 * messages, what 1 fills a restored draft into the field, and what 2 follows a finished
	 * deletion.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Keeps the same row on screen after prepending. For example, with 50 rows and row
				// 3 at the top, offset is 47; after 50 older rows arrive the count is 100, and
				// setSelection(53) shows the same message again.
				int firstVisibleItem = mListView.getFirstVisiblePosition();
				int offset = mMessageDetailAdapter.getCount()
						- firstVisibleItem;
				List<MessageDetailEntity> tempEntitys = (List<MessageDetailEntity>) msg.obj;
				mMessageDetailAdapter.addAll(0, tempEntitys);
				mListView.setSelection(mMessageDetailAdapter.getCount()
						- offset);
				isAdding = false;
				// The row count changed, so the select-all or unselect-all menu label is rebuilt.
				mSimpleOptionView.freshMenuItem(getMenuItemList(),
						mMessageDetailAdapter.getSelectCount());
				break;

			case 1:
				tempEntitys = (List<MessageDetailEntity>) msg.obj;
				mTrash.setText(tempEntitys.get(0).getContent());
				mTempTash = null;
				// Places the cursor at the end of the restored text. Clearing mTempTash before
				// this means saveTrash reads the field from here on.
				mTrash.setSelection(tempEntitys.get(0).getContent().length());
				break;
			case 2:
				// After a deletion leaves fewer than a page of rows, the next older page is loaded
				// so the list does not look nearly empty. isAdding is set to block scroll loads
				// meanwhile.
				if (mMessageDetailAdapter.getCount() < LOAD_COUNT) {
					isAdding = true;
					addContent();
				}
				if (mDeleteProgressDialog != null
						&& mDeleteProgressDialog.isShowing()) {
					mDeleteProgressDialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Reuses the single mToast created in onCreate and changes only its text.
	 */
	private void showToast(int resId) {
		mToast.setText(resId);
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the message notification each time the screen is created.
		MessageService.instance().clearNotification();
		setContentView(R.layout.new_message_detail_activity);
		// One shared toast, later filled by showToast.
		mToast = Toast.makeText(NewMessageDetailActivity.this, "", 0);
		mSimpleOptionView = (SimpleOptionView) findViewById(R.id.message_option);

		LinearLayout mBottomBar = (LinearLayout) findViewById(R.id.linearlayout1);
		mNewMessageBar = (RelativeLayout) findViewById(R.id.new_message_bar);
		mShowContainer = (LinearLayout) findViewById(R.id.message_linearlayout_show_container);
		mRecipientView = (RecipientEditTextView) findViewById(R.id.message_recipient_edittext);

		mCopyView = (ImageView) findViewById(R.id.copy);
		mForwardView = (ImageView) findViewById(R.id.forward);
		mBottomBar.setBackgroundColor(ColorsController.getBottomBgColor(NewMessageDetailActivity.this));
		SDKVersionWrapper.instance().setBackgroundDrawable(mCopyView,
				ColorHelper.getIconDrawable(NewMessageDetailActivity.this, R.drawable.copy_icon_unpressed));
		SDKVersionWrapper.instance().setBackgroundDrawable(mForwardView,
				ColorHelper.getIconDrawable(NewMessageDetailActivity.this, R.drawable.forward_icon_unpressed));
		mCopyView.setOnClickListener(this);
		mForwardView.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.message_listview_detail_entity_context);
		mMessageDetailAdapter = new MessageDetailAdapter(this);
		mListView.setAdapter(mMessageDetailAdapter);
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load older messages when scrolled near the top
				if (view.getFirstVisiblePosition() < 5
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// allAdded stops loading once the history is exhausted, and isAdding prevents
					// overlapping loads until handler case 0 clears it.
					if (!allAdded) {
						if(!isAdding){
							isAdding = true;
							addContent();
						}
					}
				}
				// Reaching the last row hides the new-message banner that MessageDetailReceiver
				// shows for incoming text.
				if (view.getLastVisiblePosition() == mListView.getCount() - 1) {
					mNewTextToast.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swallow the release that ends a long click
				if(event.getAction() == MotionEvent.ACTION_UP && mLongClickConsumed){
					mLongClickConsumed = false;
					return true;
				}
				// A new press resets the flag, so a value left from an earlier gesture never
				// swallows a normal tap.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mLongClickConsumed = false;
				}
				return false;
			}
		});
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Mode 2 is the select mode set by enterSelectMode. A long press while
						// already selecting returns false, leaving the press unhandled.
						if (mMessageDetailAdapter.getMode() != 2) {
							// Makes the touch listener swallow the matching release and the item
							// click listener ignore it, so the row just selected by
							// enterSelectMode is not toggled off again.
							mLongClickConsumed = true;
							hideInputMethod();
							enterSelectMode(position);
							// Switches the title bar to selection: the first listener cancels
							// selection, the second deletes after a count check, and the menu
							// offers select all or unselect all.
							mSimpleOptionView
									.setSelectedMode(true,
											new OnClickListener() {

												@Override
												public void onClick(View v) {
													quitSelectMode();
												}
											}, new OnClickListener() {

												@Override
												public void onClick(View v) {
													if (!Utils.isFastDoubleClick()) {
														if (mMessageDetailAdapter
																.getSelectCount() == 0) {
															showToast(R.string.noitem_selected);
														} else {
															showRemoveDialog();
														}
													}
												}
											}, getMenuItemList(),
											new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(
														AdapterView<?> arg0,
														View view,
														int position, long id) {
													mSimpleOptionView
															.hidePopupWindow();
													// Copy and forward act only on the first selected
													// item, so their buttons stay visible only when
													// select all leaves exactly one item selected.
													if (SELECT_ALL == id) {
														mMessageDetailAdapter
																.selectAll();
														if (mMessageDetailAdapter
																.getSelectCount() > 1) {
															mForwardView
																	.setVisibility(View.GONE);
															mCopyView
																	.setVisibility(View.GONE);
														} else {
															mForwardView
																	.setVisibility(View.VISIBLE);
															mCopyView
																	.setVisibility(View.VISIBLE);
														}
													} else if (UNSELECT_ALL == id) {
														mMessageDetailAdapter
																.unselectAll();
														mForwardView
																.setVisibility(View.GONE);
														mCopyView
																.setVisibility(View.GONE);
													}
													mSimpleOptionView
															.freshMenuItem(
																	getMenuItemList(),
																	mMessageDetailAdapter
																			.getSelectCount());
												}
											},
											mMessageDetailAdapter
													.getSelectCount());

						} else {
							return false;
						}
						return true;
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In select mode a tap toggles the row. Copy and forward are shown only for
				// exactly one selected item, since both use getFirstSelectItem.
				if (mMessageDetailAdapter.getMode() == 2 && !mLongClickConsumed) {
					mMessageDetailAdapter.clickItem(position);
					mSimpleOptionView.freshMenuItem(getMenuItemList(),
							mMessageDetailAdapter.getSelectCount());
					if (mMessageDetailAdapter.getSelectCount() != 1) {
						mForwardView.setVisibility(View.GONE);
						mCopyView.setVisibility(View.GONE);
					} else {
						mForwardView.setVisibility(View.VISIBLE);
						mCopyView.setVisibility(View.VISIBLE);
					}
					mMessageDetailAdapter.notifyDataSetChanged();
				}else{
					// Outside select mode, or right after a long press, the tap only clears the
					// flag.
					mLongClickConsumed = false;
				}
			}
		});
		mNewTextToast = (TextView) findViewById(R.id.new_messge_toast);

		// The account chip is inflated once here and placed in the title bar by setNewMode;
		// initAccountStatus fills and shows it.
		mAccountStatusView = getLayoutInflater().inflate(
				R.layout.account_register_status, null);
		mAccountNameView = (TextView) mAccountStatusView
				.findViewById(R.id.defaultaccountname);
		mAccountRegisterStatusView = (ImageView) mAccountStatusView
				.findViewById(R.id.registerstatusicon);

		mContactsSelect = (ImageView) findViewById(R.id.contacts_select);

		mSendButton = (ImageView) findViewById(R.id.message_imageview_send);
		mSendButton.setContentDescription("send Icon");
		StateListDrawable sendButtonDrawable = (StateListDrawable)ColorHelper.getIconDrawable(
				NewMessageDetailActivity.this, R.drawable.message_send,  getResources()
				.getDrawable(R.drawable.message_send_default));
		SDKVersionWrapper.instance().setBackgroundDrawable(mSendButton,sendButtonDrawable);
		mSendButton.setOnClickListener(this);
		// Starts disabled; mTextWatcher enables it as soon as the field holds any text.
		mSendButton.setEnabled(false);
		mMessageAccount = (TextView) findViewById(R.id.message_account);
		mTrash = (EditText) findViewById(R.id.message_edittext_trash);
		mTrash.addTextChangedListener(mTextWatcher);

		// loadData uses the list, the recipient view, mTrash and the account chip views, so it
		// must run after all the lookups above.
		loadData(getIntent());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garnelio.acccount_changed");
		// Both receivers are registered here and unregistered in onDestroy, so they are active for
		// the whole life of the activity.
		registerReceiver(mBroadcastReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("action.messagedetail.change");
		registerReceiver(mMessageDetailReceiver, filter2);

	}

	@Override
    public void onBackPressed() {
		// Back leaves select mode first, and closes the screen only when no selection is active.
		if (mMessageDetailAdapter.getMode() == 2) {
			quitSelectMode();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only launches flagged as coming from a notification clear it again; onCreate clears it
		// unconditionally.
		if (intent.getBooleanExtra("key_notification", false)) {
			MessageService.instance().clearNotification();
		}
		// Android pauses an activity before delivering a new intent, so onPause has already stored
		// the draft of the previous conversation before the field is cleared here.
		mTrash.setText("");
		loadData(intent);
	}

	@Override
    protected void onResume() {
		super.onResume();
		// Publishes that a detail screen is visible and which group and accounts it shows. onPause
		// clears the flag, and onStop clears the group and account values.
		MessageModule.isDetailShowing = true;
		MessageModule.mDetailGroupNumber = mMessagePair.getGroup();
		MessageModule.mDetailGroupAccount = mMessagePair.getAccounts();
		// Re-enables the call option, which the call button leaves disabled after a call has been
		// started.
		mSimpleOptionView.setRightOptionEnabled(true);
		// Turns draft saving back on after the initial creation or a return from the contacts
		// picker.
		isSaveTrash = true;
		if (mRecipientView.getVisibility() == View.VISIBLE) {
			mRecipientView.requestFocus();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MessageModule.mDetailGroupNumber = "";
		MessageModule.mDetailGroupAccount = "";
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mMessageDetailReceiver);
		unregisterReceiver(mBroadcastReceiver);

	}

	@Override
    protected void onPause() {
		super.onPause();
		MessageModule.isDetailShowing = false;
		// Hides the keyboard, then stores the draft of this conversation.
		hideSoft();
		saveTrash();
	}

	private void hideSoft() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// If no view has focus, getCurrentFocus returns null and the resulting exception is
		// swallowed, so pausing never fails here.
		try {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	// Replaces the stored draft of this conversation with the unsent input
	private void saveTrash() {
		// Skipped while saving is off, or on a compose screen that has no recipients yet.
		if (!isSaveTrash || mMessagePair.mGroups.size() == 0) {
			return;
		}
		// The text, group, account and recipient count are read on the UI thread before the work
		// moves to a background thread.
		final String text = mTrash.getText().toString().trim();
		final String group = mMessagePair.getGroup();
		final String account = mMessagePair.getAccounts();
		final int groupCount = mMessagePair.mGroups.size();
		ThreadManager.executeSingleThread(new Runnable() {

			@Override
			public void run() {
				// Runs only when there is text or a pending restored draft; when the field is
				// empty and no restore is pending, nothing is written.
				if (!text.equals("")
						|| mTempTash != null) {
					String content;
					if (mTempTash != null) {
						content = mTempTash;
					} else {
						content = text;
					}
					MessageDBHelper dbhelp = new MessageDBHelper(
							NewMessageDetailActivity.this);
					try {
						MessageDao dao = new MessageDao(
								dbhelp.getWritableDatabase());
						List<MessageDetailEntity> trashs = dao
								.queryTrashDetail(group, account);
						// Removes every existing draft of this group and account first, so at most
						// one draft row remains.
						for (MessageDetailEntity trash : trashs) {
							dao.deleteDetail(trash);
						}

						// An empty draft means deleting the old rows was the whole job.
						if (content.equals("")) {
							return;
						}
						long time = System.currentTimeMillis();

						// Both branches store one entity whose contact number is the group key,
						// with state 6, and the insert is made with the false flag.
						if (groupCount == 1) {
							MessageDetailEntity mMessageDetailEntity = makeTextMessageDetailEntity(
									time, group, group, content, account);
							mMessageDetailEntity
									.setMsgState(6);
							dao.insertDetail(NewMessageDetailActivity.this,
									mMessageDetailEntity,false);

						} else {
							MessageDetailEntity entity = makeTextMessageDetailEntity(
									time, group, group, content, account);
							entity.setMsgState(6);
							dao.insertDetail(NewMessageDetailActivity.this,
									entity,false);
						}
					} catch (Exception e) {
					} finally {
						if (dbhelp != null) {
							dbhelp.close();
						}
					}
				}
			}
		});
	}

	private void loadData(Intent intent) {
		// Resets paging, so a reused activity starts the new conversation from its newest page.
		mMessageDetailAdapter.clear();
		allAdded = false;
		mMessagePair = (MessagePair) intent.getSerializableExtra("key_group");

		// A missing pair means a new message: an empty MessagePair is created, and recipients come
		// from chips.
		if (mMessagePair == null) {
			mType = TYPE_NEW;
			mSimpleOptionView.setTitle(R.string.new_message);
			mMessagePair = new MessagePair(this);
			String messageContent = intent.getStringExtra("message_content");
			if (messageContent != null) {
				// Text passed by the forward button becomes the initial body.
				mTrash.setText(messageContent);
			}
			setNewMode();
			mShowContainer.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mRecipientView.setText("");
			mRecipientView
					.setHint(getString(R.string.recipient));
			mRecipientView.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					((View) v.getParent()).setSelected(hasFocus);
				}
			});
			mRecipientView.setShowView(mShowContainer);
			// Recipients in the field are separated by commas.
			mRecipientView
					.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			mRecipientView
					.setAdapter(new BaseRecipientAdapter(
							2,
							NewMessageDetailActivity.this) {
					});
			mRecipientView
					.setOnUpdateListener(new RecipientEditTextView.OnUpdateListener() {
						@Override
						public boolean onUpdate(List<RecipientEntry> Entries) {
							Log.i("sss", "Entries  size:" + Entries.size());
							// Entries are refused when no account is selected. Otherwise
							// mMessagePair is rebuilt from the chips, and each entry gets
							// mAccountId before its number is added.
							if (mAccountId != -1) {
								getNumbers();
								for (int i = 0, j = 0; i < Entries.size(); i++, j++) {
									RecipientEntry entry = Entries.get(j);
									com.garnelio.common.Log.i("Destination:"
											+ entry.getDestination());
									entry.mAccountId = mAccountId;
									boolean isExist = false;
									for (String group : mMessagePair.mGroups) {
										if (group.equals(entry
												.getDestination())) {
											isExist = true;
											Entries.remove(j);
											j--;
											break;
										}
									}
									// The update is refused with false as soon as an entry's
									// number is already a recipient.
									if (isExist) {
										return false;
									}
									mMessagePair.add(
											NewMessageDetailActivity.this,
											entry.getDestination(), mAccountId);
								}
							} else {
								showToast(R.string.check_account_toast);
								return false;
							}
							return true;
						}
					});

			mRecipientView
					.setOnEmptyListener(new MyAutoCompleteTextView.OnEmptyListener() {
						@Override
						public void onNotEmpty(String filter) {
							if (filter.endsWith(", ")) {
								mShowContainer.setVisibility(View.GONE);
							}
							mShowContainer.setVisibility(View.VISIBLE);

						}

						@Override
						public void onEmpty() {
							// Hides the suggestion container when the recipient field is emptied.
							mShowContainer.setVisibility(View.GONE);
						}
					});
			mContactsSelect.setImageDrawable(ColorHelper.getIconDrawable(NewMessageDetailActivity.this, R.drawable.tab_contact));
			mContactsSelect.setContentDescription("contacts Icon");
			mContactsSelect.setOnClickListener(this);
		} else {
			// For an existing conversation, the screen is set up first; then any draft is
			// restored, unread rows are marked, and the first page is loaded.
			mType = TYPE_NORMAL;
			mSimpleOptionView.setTitle(intent.getStringExtra("key_title"));
			setNormalMode();
			setTrash();
			updateUnRead();
			addContent();
		}
	}

	private boolean mLongClickConsumed = false;
	/**
	 * Loads the next older page, starting from the number of rows already shown. For example, with
	 * 120 stored messages the pages hold 50, 50 and 20 rows, and the third page sets allAdded.
	 */
	private void addContent() {
		mShowContainer.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		ThreadManager.execute(new Runnable() {

			@Override
			public void run() {
				// Sets the same static group and account values that onResume sets, from the
				// worker thread, before the query runs.
				MessageModule.mDetailGroupNumber = mMessagePair.getGroup();
				MessageModule.mDetailGroupAccount = mMessagePair.getAccounts();
				int offset = mMessageDetailAdapter.getCount();
				List<MessageDetailEntity> tempEntitys = getMessageDetailEntities(
						offset, LOAD_COUNT);
				if (tempEntitys.size() < LOAD_COUNT) {
					allAdded = true;
				}
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = tempEntitys;
				mHandler.sendMessage(msg);
			}
		}, true);
	}

	/**
	 * Returns an empty list if the query fails. addContent then sees fewer than LOAD_COUNT rows
	 * and stops paging.
	 */
	private List<MessageDetailEntity> getMessageDetailEntities(int mOffset,
			int mLimit) {
		List<MessageDetailEntity> mMessageDetailEntities = 
				new ArrayList<MessageDetailEntity>();
		MessageDBHelper db_help = new MessageDBHelper(
				NewMessageDetailActivity.this);
		try {
			MessageDao message_dao = new MessageDao(db_help.getReadableDatabase());
			mMessageDetailEntities = message_dao.queryDetailByTime(mMessagePair.getGroup(), mMessagePair.getAccounts(),
					mOffset, mLimit);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db_help != null) {
				db_help.close();
			}
		}
		return mMessageDetailEntities;
	}

	/**
	 * Marks this conversation's rows as read on a worker thread, and broadcasts
	 * "message.unreadcount.change" only when the DAO reports that something changed.
	 */
	private void updateUnRead() {
		ThreadManager.executeSingleThread(new Runnable() {
			@Override
			public void run() {
				MessageDBHelper db_help = new MessageDBHelper(
						NewMessageDetailActivity.this);
				boolean updated = false;
				try {
					MessageDao message_dao = new MessageDao(
							db_help.getWritableDatabase());
					updated = message_dao.updateDetailUnRead(
							NewMessageDetailActivity.this,
							mMessagePair.getGroup(), mMessagePair.getAccounts());
				} catch (Exception e) {

				} finally {
					if (db_help != null) {
						db_help.close();
					}
				}
				if (updated) {
					Intent intent = new Intent(
							"message.unreadcount.change");
					sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * Clears mMessagePair and re-adds one entry per chip with that chip's account id, so
	 * recipients whose chips were removed drop out.
	 */
	private void getNumbers() {
		DrawableRecipientChip[] chips = mRecipientView.getAllChips();
		mMessagePair.clear();
		if (chips != null) {
			for (DrawableRecipientChip chip : chips) {
				mMessagePair.add(this, chip.getEntry().getDestination(), chip
						.getEntry().mAccountId);
			}
		}
	}

	private void setNewMode() {
		mNewMessageBar.setVisibility(View.VISIBLE);
		mSimpleOptionView.setBackOption(true);
		// Uses the default account, or -1 when there is none; onUpdate then refuses recipients.
		mAccountId = AccountManager.instance().getDefaultAccountID(this,
				-1);
		initAccountStatus(mAccountId);
		mSimpleOptionView.setRightCustomeView(mAccountStatusView);
		mMessageAccount.setVisibility(View.GONE);
	}

	private void setNormalMode() {
		mNewMessageBar.setVisibility(View.GONE);
		mMessageAccount.setVisibility(View.VISIBLE);
		mSimpleOptionView.setBackOption(true);
		// The account name label is shown only when at least one account is active and the
		// conversation uses exactly one account id.
		if (AccountManager.instance().getActiveAccounts().length == 0 || mMessagePair.mAccountIDs.size() != 1) {
			mMessageAccount.setVisibility(View.GONE);
		} else {
			StringBuffer sb = new StringBuffer();
			for (Integer accountId : mMessagePair.mAccountIDs) {
				Account account = AccountManager.instance()
						.getAccountByAccountID(accountId);
				if (account != null) {
					sb.append(account.getAccountName());
					mMessageAccount.setText(sb.toString());
				} else {
					mMessageAccount.setVisibility(View.GONE);
				}
			}
		}
		// The call option exists only for a single recipient; group conversations hide and disable
		// it.
		if (mMessagePair.mGroups.size() == 1) {
			setRightOption();
		} else {
			mAccountStatusView.setVisibility(View.INVISIBLE);
			mSimpleOptionView.setRightOptionEnabled(false);
			mSimpleOptionView.setRightOptionVisible(false);
		}
	}

	private void setRightOption() {
		mSimpleOptionView.setRightOption(R.drawable.call,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Disabled at once to block repeated taps. It is re-enabled when the call
						// fails or no line is idle; after a successful call it stays off until
						// onResume.
						mSimpleOptionView.setRightOptionEnabled(false);
						if (LineStatusBase.instance().getIdleLineCount() > 0) {
							if (mMessagePair.mAccountIDs.size() != 0) {
								// Calls the first recipient with the first account id of the pair.
								int accountId = mMessagePair.mAccountIDs.get(0);
								if (!DialUtils
										.call(NewMessageDetailActivity.this,
												mMessagePair.mGroups.get(0),
												accountId, true, true, true)) {
									mSimpleOptionView
											.setRightOptionEnabled(true);
								}
							}
						} else {
							Toast.makeText(NewMessageDetailActivity.this,
									R.string.all_lines_busy, 0)
									.show();
							mSimpleOptionView.setRightOptionEnabled(true);
						}
					}
				});
		mSimpleOptionView.setRightOptionEnabled(true);
	}

	@Override
	public void onClick(View v) {
		if (v == mSendButton) {
			if (!Utils.isFastDoubleClick()) {
				// A new message first rebuilds the recipients from the chips and refuses to send
				// with none.
				if (mType == TYPE_NEW) {
					getNumbers();
					if (mMessagePair.mGroups.isEmpty()) {
						showToast(R.string.recipient_empty);
					} else {
						sendMessage();
					}
				} else {
					sendMessage();
				}
			}
		} else if (v == mContactsSelect) {
			// Opening the picker pauses this activity, so draft saving is turned off; onResume
			// turns it back on.
			isSaveTrash = false;
			mRecipientView.defualtChip();
			// Blocks taps for one second so the picker is not launched twice.
			mContactsSelect.setClickable(false);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mContactsSelect.setClickable(true);

				}
			}, 1000);
			if (!mRecipientView.hasFocus()) {
				mRecipientView.requestFocus();
			}
			// Syncs the pair with the chips, so the picker receives the numbers that are currently
			// chosen.
			getNumbers();
			Intent intent = new Intent(this, ContactsSelectActivity.class);
			intent.putExtra("sip_phone_only", true);
			intent.putExtra("selected_numbers",
					(ArrayList<String>) mMessagePair.mGroups);
			startActivityForResult(intent, SELECT_CONTACTS_REQUESTCODE);
		} else if (v == mCopyView) {
			// Copies the first selected message's text to the clipboard as plain text, labelled
			// with this class name, and then leaves select mode.
			MessageDetailEntity entity = mMessageDetailAdapter
					.getFirstSelectItem();
			if (entity != null) {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData data = ClipData.newPlainText(
						NewMessageDetailActivity.class.getName(),
						entity.getContent());
				clip.setPrimaryClip(data);
				showToast(R.string.copy_success);
				quitSelectMode();
			}
		} else if (v == mForwardView) {
			if(!Utils.isFastDoubleClick()){
				MessageDetailEntity entity = mMessageDetailAdapter
						.getFirstSelectItem();
				if (entity != null) {
					quitSelectMode();
					Intent intent = new Intent(this, NewMessageDetailActivity.class);
					intent.putExtra("message_content", entity.getContent());
					// Closes this conversation and opens a fresh compose screen. loadData sees no
					// "key_group" and prefills the body from "message_content".
					finish();
					startActivity(intent);
				}
			}
		}
	}

	// Restores the stored draft into the input field and removes it from the database
	private void setTrash() {
		// Reads the stored draft on a worker thread and deletes that row after handing it over.
		// mTempTash is set before the message is sent, so saveTrash in the meantime writes the
		// text back rather than losing it.
		ThreadManager.executeSingleThread(new Runnable() {

			@Override
			public void run() {
				MessageDBHelper db_help = new MessageDBHelper(
						NewMessageDetailActivity.this);
				try {
					MessageDao message_dao = new MessageDao(
							db_help.getReadableDatabase());

					List<MessageDetailEntity> tempEntitys = message_dao
							.queryTrashDetail(mMessagePair.getGroup(),
									mMessagePair.getAccounts());
					if (tempEntitys != null && tempEntitys.size() > 0) {
						mTempTash = tempEntitys.get(0).getContent();
						Log.d("sss", "mTempTash=" + mTempTash);
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						msg.obj = tempEntitys;
						msg.sendToTarget();
						message_dao.deleteDetail(tempEntitys.get(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db_help != null) {
						db_help.close();
					}

				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on the contacts request that returned RESULT_OK (-1). The picker's results
		// come from SelectResultsCache, not from the returned intent.
		if (SELECT_CONTACTS_REQUESTCODE == requestCode
				&& resultCode == -1) {
			List<ContactsSelectActivity.PhoneInfo> phoneInfos = SelectResultsCache.getResults();
			List<ContactsSelectActivity.PhoneInfo> removePhoneInfos = SelectResultsCache
					.getRemoveResults();
			for (com.garnelio.contacts.ui.ContactsSelectActivity.PhoneInfo info : phoneInfos) {
				String number = info.getPhoneNumber();
				Log.d("sss", "first: " + number);
				// Numbers that are already recipients are skipped, so no duplicate chips are
				// created.
				if (!mMessagePair.mGroups.contains(number)) {
					mRecipientView.append(number);
				}
			}

			DrawableRecipientChip[] chips = mRecipientView
					.getText().getSpans(0,
							mRecipientView.getText().toString().length() - 1,
							DrawableRecipientChip.class);
			// Each number the picker reports as removed loses its chip and its place in
			// mMessagePair.
			for (com.garnelio.contacts.ui.ContactsSelectActivity.PhoneInfo info : removePhoneInfos) {
				String number = info.getPhoneNumber();
				for (DrawableRecipientChip chip : chips) {
					if (chip.getEntry().getDestination().equals(number)) {
						mRecipientView.removeChip(chip);
						mMessagePair.remove(number);
					}
				}
			}
		}

	}

	/**
	 * The draft rows are deleted before sending. The true or false flag passed on tells
	 * sendMessageBase whether the screen was already a conversation.
	 */
	private void sendMessage() {
		if (mType == TYPE_NEW) {
			String content = mTrash.getText().toString().trim();
			deleteTrash();
			sendMessageBase(content, false);
		} else {
			String content = mTrash.getText().toString().trim();
			deleteTrash();
			sendMessageBase(content, true);
		}
	}

	private void sendMessageBase(final String content,
			final boolean isNormal) {
		// Returns without clearing the field when there are no recipients.
		if (mMessagePair.mGroups.size() == 0) {
			return;
		}
		// The field is cleared before the empty check, so blank input is also wiped.
		mTrash.setText("");
		if (isEmpty(content)) {
			showToast(R.string.message_content_empty);
		} else {
			ThreadManager.execute(new Runnable() {
				@Override
				public void run() {
					MessageDBHelper dbhelp = new MessageDBHelper(
							NewMessageDetailActivity.this);
					try {
						MessageDao dao = new MessageDao(
								dbhelp.getWritableDatabase());
						long time = System.currentTimeMillis();

						// One recipient: the stored entity is the one passed to sendSms.
						if (mMessagePair.mGroups.size() == 1) {
							MessageDetailEntity mMessageDetailEntity = makeTextMessageDetailEntity(
									time, mMessagePair.getGroup(),
									mMessagePair.mGroups.get(0), content,
									mMessagePair.getAccounts());
							dao.insertDetail(NewMessageDetailActivity.this,
									mMessageDetailEntity,isNormal);
							MessageService.instance()
									.sendSms(mMessageDetailEntity);
						} else {
							// One stored group entry, then a separate send per recipient
							MessageDetailEntity entity = makeTextMessageDetailEntity(
									time, mMessagePair.getGroup(),
									mMessagePair.getGroup(), content,
									mMessagePair.getAccounts());
							// The stored group entry gets state 4. Each per-recipient entity keeps
							// state 1 and id -1 and is only passed to sendSms, never inserted.
							entity.setMsgState(4);
							dao.insertDetail(NewMessageDetailActivity.this,
									entity,isNormal);
							Log.d("sss",
									mMessagePair.mGroups.size() + "    size ="
											+ "");
							for (int i = 0; i < mMessagePair.mGroups.size(); i++) {
								String str = mMessagePair.mGroups.get(i);
								MessageDetailEntity mMessageDetailEntity = makeTextMessageDetailEntity(
										time, mMessagePair.getGroup(), str,
										content,
										String.valueOf(mMessagePair.mAccountIDs
												.get(i)));
								mMessageDetailEntity.setId(-1l);
								MessageService.instance().sendSms(
										mMessageDetailEntity);
							}
						}
					} catch (Exception e) {
					} finally {
						if (dbhelp != null) {
							dbhelp.close();
						}
					}
					// After a send from the compose screen, the screen turns into the conversation
					// view: title from the recipient names, conversation mode, draft, unread
					// marking and a fresh first page.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!isNormal) {
								mType = TYPE_NORMAL;
								mSimpleOptionView.setTitle(getTitle(mMessagePair.mGroups));
								setNormalMode();
								setTrash();
								updateUnRead();
								mMessageDetailAdapter.clear();
								addContent();
							}

						}
					});

				}
			}, true);
		}
	}

	/**
	 * Joins a display name per number, or the number itself when none is found, with commas, then
	 * drops the trailing comma. For example, two numbers where only the first has a name "A" give
	 * "A,200". It is called only after sendMessageBase has checked that recipients exist.
	 */
	private String getTitle(List<String> array) {
		if (array != null) {
			StringBuffer title = new StringBuffer();
			for (String str : array) {
				String name = ContactsDao.getDisplayNameBySipNumber(this, str);
				if (name == null) {
					name = str;
				}
				title.append(name + ",");
			}
			title.deleteCharAt(title.lastIndexOf(","));
			return title.toString();
		}
		return null;
	}

	/**
	 * Builds an outgoing text entity with fixed defaults: content type 1, message type 2, state 1,
	 * unlocked, and create and update time equal. Callers adjust the state or id afterwards where
	 * they need to.
	 */
	private MessageDetailEntity makeTextMessageDetailEntity(long createtime,
			String group, String contactNumber, String content,
			String accountNumber) {
		MessageDetailEntity mMessageDetailEntity = new MessageDetailEntity();
		mMessageDetailEntity.setContactNumber(contactNumber);
		mMessageDetailEntity.setContent(content);
		mMessageDetailEntity.setContentType(1);
		mMessageDetailEntity.setAccountNumber(accountNumber);
		mMessageDetailEntity.setCreateTime(createtime);
		mMessageDetailEntity.setGroup(group);
		mMessageDetailEntity.setLocked(false);
		mMessageDetailEntity.setMsgState(1);
		mMessageDetailEntity.setMsgType(2);
		mMessageDetailEntity.setUpdateTime(createtime);
		return mMessageDetailEntity;
	}

	/**
	 * Deletes every draft row of the current group and account on a worker thread.
	 */
	private void deleteTrash() {
		ThreadManager.executeSingleThread(new Runnable() {

			@Override
			public void run() {
				MessageDBHelper dbhelp = new MessageDBHelper(
						NewMessageDetailActivity.this);
				try {
					MessageDao dao = new MessageDao(dbhelp.getWritableDatabase());
					List<MessageDetailEntity> trashs = dao.queryTrashDetail(
							mMessagePair.getGroup(), mMessagePair.getAccounts());
					Log.d("message", "delete tash");
					for (MessageDetailEntity trash : trashs) {
						dao.deleteDetail(trash);
					}
				} catch (Exception e) {
				} finally {
					if (dbhelp != null) {
						dbhelp.close();
					}

				}
			}
		});
	}

	/**
	 * Receives content that sendMessage has already trimmed.
	 */
	private boolean isEmpty(String content) {
		return content.equals("")
				|| content.replace("\\n", " ").trim().equals("");
	}

	/**
	 * On an account change, the open account dialog's list is refreshed and the account chip is
	 * redrawn for mAccountId.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.garnelio.acccount_changed".equals(intent.getAction())) {
				if (mAccountAdapter != null && mAccountDialog != null
						&& mAccountDialog.isShowing()) {
					mAccountAdapter.notifyDataSetChanged();
				}
				initAccountStatus(mAccountId);
			}
		}

	};
	private View mAccountStatusView;
	private ImageView mAccountRegisterStatusView;
	private TextView mAccountNameView;
	private AlertDialog mAccountDialog = null;
	private static final int SELECT_CONTACTS_REQUESTCODE = 1;
	private static final int SELECT_ALL = 1234;
	private static final int UNSELECT_ALL = 1235;
	private AccountAdapter mAccountAdapter;
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The send button is enabled for any non-empty text, including whitespace only;
			// sendMessageBase rejects blank content afterwards.
			if (!TextUtils.isEmpty(s)) {
				mSendButton.setEnabled(true);
			} else {
				mSendButton.setEnabled(false);
			}
		}
	};

	/**
	 * The chip is shown only for an existing account that is both written and active, with an icon
	 * for its registration state; otherwise it is hidden and its click handler removed.
	 */
	private void initAccountStatus(int accountId) {
		Account account = AccountManager.instance().getAccountByAccountID(
				accountId);
		if (account != null && account.getAccountWritten()
				&& account.getActive()) {
			mAccountStatusView.setVisibility(View.VISIBLE);
			mAccountNameView.setText(account.getAccountName());
			mAccountRegisterStatusView
					.setImageResource(account.getRegistered() ? R.drawable.account_line_icon
							: R.drawable.account_busy_icon);
			mAccountStatusView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					// At most one account dialog is open at a time; a new adapter snapshot is
					// built for each opening.
					if (mAccountDialog != null
							&& mAccountDialog.isShowing()) {
						return;
					}
					mAccountAdapter = new AccountAdapter(
							NewMessageDetailActivity.this);
					mAccountDialog = new AlertDialog.Builder(
							NewMessageDetailActivity.this)
							.setTitle(R.string.select_account)
							.setAdapter(
									mAccountAdapter,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Picking a different account replaces mAccountId and
											// redraws the chip; this account is stamped on
											// recipients added afterwards.
											if (which >= 0
													&& mAccountAdapter != null) {
												Account account = mAccountAdapter
														.getItem(which);
												if (account != null
														&& mAccountId != account
																.getAccountID()) {
													mAccountId = account
															.getAccountID();
													initAccountStatus(mAccountId);
												}
											}
										}
									}).create();
					mAccountDialog.show();
				}
			});
		} else {
			mAccountStatusView.setVisibility(View.GONE);
			mAccountStatusView.setOnClickListener(null);
		}
	}

	/**
	 * List of active accounts for the account dialog. The array is a snapshot taken at
	 * construction and refreshed only in notifyDataSetChanged.
	 */
	private class AccountAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Account[] mActiveAccounts = getActiveAccounts();

		AccountAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		private Account[] getActiveAccounts() {
			return AccountManager.instance().getActiveAccounts();
		}

		public void notifyDataSetChanged() {
			// Re-reads the active accounts before notifying, so the dialog reflects the change
			// that triggered mBroadcastReceiver.
			mActiveAccounts = getActiveAccounts();
			super.notifyDataSetChanged();
		}

		public View getView(int position, View view, ViewGroup parent) {
			// The themed pressed-state background is set only when a row is inflated; reused rows
			// keep it.
			if (view == null) {
				view = mInflater
						.inflate(R.layout.alert_dialog_account_item, null);
				SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils
						.getPressedStateListColorDrawable(
								NewMessageDetailActivity.this,
								ColorsController
										.getDefaultColor(NewMessageDetailActivity.this)));
			}
			ImageView statusView = (ImageView) view.findViewById(R.id.status);
			TextView accountNameView = (TextView) view
					.findViewById(R.id.account_tv);
			Account account = getItem(position);
			accountNameView.setText(account.getAccountName());
			statusView
					.setImageResource(account.getRegistered() ? R.drawable.online
							: R.drawable.error_line);
			return view;
		}

		public long getItemId(int position) {
			return position;
		}

		public Account getItem(int position) {
			return mActiveAccounts[position];
		}

		public int getCount() {
			return mActiveAccounts == null ? 0 : mActiveAccounts.length;
		}
	}

	/**
	 * Confirms deletion of the selected messages. On yes, a progress dialog is shown and the rows
	 * leave the list at once; the database delete runs on a worker thread, and handler case 2
	 * closes the dialog.
	 */
	private void showRemoveDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete)
				.setMessage(R.string.delete_sms_message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mDeleteProgressDialog = new ProgressDialog(
										NewMessageDetailActivity.this);
								mDeleteProgressDialog.setMessage(getString(R.string.whiledelete));
								mDeleteProgressDialog.show();
								List<MessageDetailEntity> tempMessageDetailEntities = mMessageDetailAdapter
										.getSelectItems();
								if (tempMessageDetailEntities.size() != 0) {
									// Comma-separated ids of the messages to delete
									StringBuffer sb = new StringBuffer();
									for (int i = 0; i < tempMessageDetailEntities
											.size(); i++) {
										MessageDetailEntity mde = tempMessageDetailEntities
												.get(i);
										// Example: selected ids 5 and 9 give "5,9" once the
										// trailing comma is removed below.
										sb.append(mde.getId());
										sb.append(",");
									}
									// The adapter is updated before the database, so the list
									// changes immediately and select mode can end.
									mMessageDetailAdapter
											.removeAll(tempMessageDetailEntities);
									quitSelectMode();
									sb.deleteCharAt(sb.length() - 1);
									final String tempString = sb.toString();
									ThreadManager.executeSingleThread(new Runnable(){

										@Override
										public void run() {
											MessageDBHelper db_help = new MessageDBHelper(NewMessageDetailActivity.this);
											try{
												MessageDao message_dao = new MessageDao(db_help.getWritableDatabase());
												message_dao.deleteDetail(tempString);
											}catch(Exception e){
											}finally{
												if(db_help != null){
													db_help.close();
												}
											}
											// Sent even if the delete threw, so the progress
											// dialog is always dismissed.
											mHandler.sendEmptyMessage(2);
											
										}
										
									});
									return;
								}
								// With nothing selected, the progress dialog is closed straight
								// away.
								mDeleteProgressDialog.dismiss();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Returns the adapter to mode 1 with no anchor row, and restores the input and send button in
	 * place of copy and forward.
	 */
	private void quitSelectMode() {
		mMessageDetailAdapter.setMode(1, -1);
		mSimpleOptionView.setSelectedMode(false);
		mCopyView.setVisibility(View.GONE);
		mSendButton.setVisibility(View.VISIBLE);
		mForwardView.setVisibility(View.GONE);
		mTrash.setVisibility(View.VISIBLE);
	}

	/**
	 * Mode 2 with the long-pressed row as the first selection; the input is made invisible rather
	 * than gone, so the bottom bar keeps its layout.
	 */
	private void enterSelectMode(int position) {
		mMessageDetailAdapter.setMode(2,
				position);
		mSimpleOptionView.setSelectedCount(mMessageDetailAdapter
				.getSelectCount());
		mCopyView.setVisibility(View.VISIBLE);
		mSendButton.setVisibility(View.GONE);
		mForwardView.setVisibility(View.VISIBLE);
		mTrash.setVisibility(View.INVISIBLE);
	}

	private List<SimpleOptionView.MenuItem> getMenuItemList() {
		List<SimpleOptionView.MenuItem> menuList = new ArrayList<SimpleOptionView.MenuItem>();
		// Offers unselect all when every row is selected, which includes an empty list with zero
		// selected, and select all otherwise.
		if (mMessageDetailAdapter.getCount() == mMessageDetailAdapter
				.getSelectCount()) {
			menuList.add(new SimpleOptionView.MenuItem(UNSELECT_ALL, 
					getResources().getString(R.string.unselect_all)));
		} else {
			menuList.add(new SimpleOptionView.MenuItem(SELECT_ALL, 
					getResources().getString(R.string.select_all)));
		}
		return menuList;
	}

	/**
	 * Applies message changes broadcast as "action.messagedetail.change" to the open list, but
	 * only for items whose group and account number both match mMessagePair.
	 */
	private class MessageDetailReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String changeType = intent
					.getStringExtra("key_change_type");
			if ("key_insert".equals(changeType)) {
				final MessageDetailEntity mde = (MessageDetailEntity) intent
						.getSerializableExtra("key_data_item");
				if (mde != null && mde.getGroup() != null
						&& mde.getGroup().equals(mMessagePair.getGroup())
						&& mde.getAccountNumber().equals(mMessagePair.getAccounts())) {
					mMessageDetailAdapter.add(-1, mde);
					int last_pos = mListView.getLastVisiblePosition();
					// Type 2 is the type makeTextMessageDetailEntity gives outgoing messages;
					// these always scroll the list to the newest row.
					if (mde.getMsgType() == 2) {
						Log.d("sss", "the count is "+mMessageDetailAdapter.getCount());
						mListView.setSelection(mMessageDetailAdapter.getCount() - 1);
					}
					// An incoming type 1 message arriving while the last row is out of view shows
					// a banner with its text, and tapping the banner scrolls to the end.
					if (last_pos < mMessageDetailAdapter.getCount() - 1
							&& mde.getMsgType() == 1) {
						mNewTextToast.setVisibility(View.VISIBLE);
						String tit = getString(R.string.new_message);
						mNewTextToast.setText(tit + " :  " + mde.getContent());
						mNewTextToast.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								mListView.smoothScrollToPosition(mMessageDetailAdapter
										.getCount() - 1);

							}
						});

					}

					// Mark an unread incoming message as read while it is shown
					if (mde.getMsgState() == 257) {
						mde.setMsgState(258);
						ThreadManager.execute(new Runnable() {
							
							@Override
							public void run() {
								MessageDBHelper dbhelp = new MessageDBHelper(
										NewMessageDetailActivity.this);
								try {
									MessageDao dao = new MessageDao(
											dbhelp.getWritableDatabase());
									dao.updateDetail(
											NewMessageDetailActivity.this, mde,
											false);
								} catch (Exception e) {
								} finally {
									if (dbhelp != null) {
										dbhelp.close();
									}

								}
							}
						}, true);
					}
				}
			}
			if ("key_update".equals(changeType)) {
				MessageDetailEntity mde = (MessageDetailEntity) intent
						.getSerializableExtra("key_data_item");
				if (mde != null && mde.getGroup() != null
						&& mde.getGroup().equals(mMessagePair.getGroup())
						&& mde.getAccountNumber().equals(mMessagePair.getAccounts())) {
					// Updates only the state of the matching row already in the adapter, for
					// example after a send completes.
					mMessageDetailAdapter.updateMessageState(mde);
				}
			}
		}
	}
}
