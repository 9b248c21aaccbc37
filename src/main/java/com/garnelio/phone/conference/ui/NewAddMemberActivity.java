/*
 * Lets the user build a list of conference members from four sources shown in one list: active
 * calls not yet in a conference (direct-add mode only), a number typed on the numpad, device
 * contacts, and LDAP search results. Contacts load on a background thread and reach the UI through
 * mHandler. Every edit of the address field re-runs the local filter and may start an LDAP search,
 * and both results land in lists that SimpleMatchAdapter joins into one scroll. Row taps add or
 * remove entries in mMemberList, which the chip strip and the checkboxes both read. The add button
 * either returns the members to the caller or dials them straight into the current conference.
 * Broadcasts about line status and accounts keep the members and the account badge current while
 * the screen is open.
 */
package com.garnelio.phone.conference.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.BaseActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.PhoneNumberUtils;
import com.garnelio.common.PrefixHighlighter;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.MoveListerner;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.ldap.LDAPSearchUtil;
import com.garnelio.phone.base.DialPlan;
import com.garnelio.phone.base.DialPlanStateValue;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.phone.ui.AddressText;
import com.garnelio.phone.ui.Numpad;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.uicontroller.ColorsController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that serves both the add button and list-row taps. mMemberList is the single record of
 * what is selected. The chip strip, the row checkboxes and the final action all read from it, so
 * any change to it is followed by initSelectedMemberView and freshOtherActiveLines to keep the
 * views in step.
 */
public class NewAddMemberActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    
    private static final String TAG = "AddMemberActivity";
    
    /**
     * Intent extra key for a seat index. When it is present (not -1), the member limit drops to
     * one and the same key is copied back into the result intent.
     */
    private static final String SEAT_ID = "seat_id";
    
    /**
     * Intent extra key. True means the chosen members are dialed into the conference by this
     * screen and active lines are offered as rows. False means the members are only returned to
     * the caller through setResult.
     */
    private static final String DIRECT_ADD = "direct_add";
    
    private SimpleOptionView mSimpleOptionView;
    private View mAccountStatusView;
    private TextView mAccountNameView;
    private ImageView mAccountRegisterStatusView;
    private Button mAddMemberBtn;
    
    private SimpleMatchAdapter mAdapter;
    /**
     * Full contact list that AutoCompleteFilter filters from. It is replaced with a fresh copy on
     * each GET_DATA_FINISH, and it stays null until the first load completes.
     */
    private ArrayList<Map<String, ?>> mUnfilteredData;
    /**
     * Latest text typed in the address field. afterTextChanged and performFiltering write it. The
     * adapter reads it to decide whether to show the typed-number row, and the LDAP worker reads
     * it to drop stale results.
     */
    private CharSequence mCurrentFilterStr;
    private ListView mListView;
    
    /**
     * Normalized contact numbers longer than this are cut to their first 32 characters both when
     * stored and when looked up, so a 40-digit entry is kept and matched as its first 32 digits.
     */
    private final int NUMBER_MAX_LENGTH = 32;
    
    /**模糊匹配搜索结果 */
    private List<Map<String, Object>> mMatchDataList; //未从LDAP服务器搜索到的结果
    /**
     * Holds only the latest LDAP answer. filter() clears it when a new search starts, and
     * GET_DATA_FROM_LDAP_FINISH replaces its whole content.
     */
    private List<Map<String, Object>> mLDAPMatchDataList; //从LDAP服务器搜索到的结果
    
    private AddressText mAddress;
    private Numpad mNumpad;
    
    /**
     * Message codes that mHandler uses to tell a finished contact load apart from a finished LDAP
     * search.
     */
    private final int GET_DATA_FINISH = 1333;
    private final int GET_DATA_FROM_LDAP_FINISH = 1334;
    
    private LinearLayout mSelecedMemberLayout;
    private List<MemberEntity> mMemberList = new ArrayList<MemberEntity>();
    /**
     * Upper bound on mMemberList.size() that onItemClick enforces before adding. onCreate sets it
     * once from the seat, direct-add or caller-supplied rules.
     */
    private int mMemberLimit;
    private TextView mLimitTextView;
    
    /**
     * Account used for dial-plan checks and for new typed or contact members. While it is -1,
     * onItemClick refuses every row and shows the check-account toast.
     */
    private int mAccountId = -1;
    
    private int mSeatId = -1;
    
    private boolean mDirectAdd = false;
    
    /**
     * Set by the caller through an extra. When true, onResume and onPause raise and lower the
     * shared StateCache flag for as long as this screen is in front.
     */
    private boolean mChangeTempShowState = false;
    
    /**
     * Guards onClick against repeated taps. It is set on the first click and cleared again in
     * onResume, or when the idle-line check fails so the user can retry.
     */
    private boolean mLock = false;
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // A line-status change drops every member whose line exists but is no longer in state
            // 4 or 5. Typed and contact members have no line and are kept. The surviving
            // line-based members then take the line's current caller name and number.
            if ("action_linestatus_change".equals(intent.getAction())) {
                List<MemberEntity> temp = new ArrayList<MemberEntity>();
                for (MemberEntity me : mMemberList) {
                    LineObj lineObj = me.getLineObj();
                    if (lineObj != null && lineObj.getState() != 4 
                            && lineObj.getState() != 5) {
                        temp.add(me);
                    }
                }
                // Removal is done through a separate list because removing from mMemberList while
                // the loop above iterates it would throw ConcurrentModificationException.
                if(!temp.isEmpty()) {
                    for (MemberEntity me : temp) {
                        mMemberList.remove(me);
                    }
                }
                for (MemberEntity me : mMemberList) {
                    LineObj lineObj = me.getLineObj();
                    if (lineObj != null) {
                        me.setName(lineObj.mCallerName);
                        me.setNumber(lineObj.mCallerNumber);
                    }
                }
                // Rebuilds the chips and the row list so that removed members disappear and
                // renamed members show their new caller data.
                initSelectedMemberView();
                if (mAdapter != null) {
                    mAdapter.freshOtherActiveLines();
                }
            } else if ("com.garnelio.acccount_changed".equals(intent.getAction())) {
                if (mAccountAdapter != null && mAccountDialog!= null && mAccountDialog.isShowing()) {
                    mAccountAdapter.notifyDataSetChanged();
                }
                initAccountStatus(mAccountId);
            }
        }
    };
    
    private void showToast(int strId) {
        Toast.makeText(this, strId, 0).show();
    };
    
    
    /**
     * Clearing mLock here re-enables the add button when the user returns to this screen after an
     * earlier click.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mLock = false;
        if (mChangeTempShowState) {
            StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW = true;
        }
    };
    
    /**
     * Resets the shared flag set in onResume and closes the soft keyboard so it does not remain
     * open over the next screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mChangeTempShowState) {
            StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW = false;
        }
        hideSoft();
    };
    
    /**
     * Order matters here. The intent extras are read first because the member limit and the list
     * contents depend on them. The strip views are created before initSelectedMemberView runs. The
     * contact load is started last, after the observer and receiver are registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mDirectAdd = intent.getBooleanExtra(DIRECT_ADD, false);
        mSeatId = intent.getIntExtra(SEAT_ID, -1);
        mChangeTempShowState = intent.getBooleanExtra("change_temp_activity_show_state", false);
        setContentView(R.layout.new_add_conference_member);
        mSimpleOptionView = (SimpleOptionView) findViewById(R.id.simple_option);
        mSimpleOptionView.setTitle(R.string.add_conference_member);
        mSimpleOptionView.setBackOption(true);
        
        //account status
        mAccountStatusView = getLayoutInflater().inflate(R.layout.account_register_status, null);
        mAccountNameView = (TextView)mAccountStatusView.findViewById(R.id.defaultaccountname);
        mAccountRegisterStatusView = (ImageView)mAccountStatusView.findViewById(R.id.registerstatusicon);
        mSimpleOptionView.setRightCustomeView(mAccountStatusView);
        
        mAddMemberBtn = (Button) findViewById(R.id.addmemberbtn);
        mAddMemberBtn.setOnClickListener(this);
        
        // Starts from the default account, or -1 when none is configured. A -1 hides the account
        // badge and blocks row selection until an account is picked.
        mAccountId = AccountManager.instance().getDefaultAccountID(this, -1);
        initAccountStatus(mAccountId);
        
        mAdapter = new SimpleMatchAdapter();
        mListView = (ListView)findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        int color = ColorsController.getDefaultColor(this);
        mListView.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(this, color));
        // Any vertical drag on the list hides the numpad (and the soft keyboard) so that more rows
        // are visible.
        mListView.setOnTouchListener(new MoveListerner(this) {
            
            @Override
            public void moveUpAndDownDistance(MotionEvent event, int distance, int distanceY) {
                showNumpad(false);
            }
            
            @Override
            public void moveOver() {
                
            }
            
            @Override
            public void moveDirection(View v, int direction) {
            }
        });
        
        mSelecedMemberLayout = (LinearLayout)findViewById(R.id.selected_layout);
        // Inflated once and re-added to the strip each time the selection becomes empty, so it
        // acts as a placeholder showing the limit or seat hint.
        mLimitTextView = (TextView) getLayoutInflater().inflate(R.layout.conference_limit_text, null);
        initSelectedMemberView();
        // Limit rules: a seat request allows exactly one member. Direct add uses the seats the
        // conference manager reports as free. Otherwise the caller's member_limit extra applies,
        // defaulting to 6. For example, no seat, not direct and no extra gives "6" in the tip
        // text.
        if (mSeatId == -1) {
            if (mDirectAdd) {
                mMemberLimit = ConferenceManager.instance().getAvailableSeat();
            } else {
                mMemberLimit = intent.getIntExtra("member_limit", 6);
            }
            mLimitTextView.setText(getString(R.string.conf_top_text_tip, mMemberLimit));
        } else {
            mMemberLimit = 1;
            mLimitTextView.setText(R.string.conf_add_seat_tip);
        }
        mAddress = (AddressText) findViewById(R.id.Adress);
        
        mAddress.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Log.i("mAddress: onclick");
                showNumpad(true);
            }
        });
        // Each edit stores the text, refreshes the active-line rows, and starts filtering.
        // filter() also clears old LDAP rows and may launch a new LDAP lookup for the same text.
        mAddress.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if(mAdapter != null){
                    mCurrentFilterStr = s;
                    mAdapter.freshOtherActiveLines();
                    mAdapter.filter(s);
                }
            }
        });
        
        // 获取删除按钮
        final ImageView erase = (ImageView) findViewById(R.id.Erase);
        // 点击事件不只局限于按钮上，还有按钮布局
        LinearLayout deletelayout = (LinearLayout) findViewById(R.id.deleteLayout);
        // Makes the whole delete area tappable by forwarding its clicks to the erase icon, so both
        // share one delete behavior.
        deletelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                erase.performClick(); // 调用imageView的点击事件
            }
        });
        erase.setImageDrawable(ColorDrawableUtils.getPressedStateListDrawableOriginFromAttr(this, 
                R.attr.dial_input_delete_default, R.drawable.delete_pressed, color));
        // Deletes the selected range if there is one. Otherwise it deletes the single character
        // before the cursor. For example, "1234" with the cursor at 4 becomes "123". A missing
        // cursor (-1) is treated as the end of the text.
        erase.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mAddress.getText().length() > 0) {
                    int lBegin = mAddress.getSelectionStart();
                    int lEnd = mAddress.getSelectionEnd();
                    if (lEnd > lBegin && lBegin != -1) {
                        // 有选中内容
                        mAddress.getEditableText().delete(lBegin, lEnd);
                    } else {// 没有选中
                        // 没有光标位置时从末尾删除
                        if (lBegin == -1) {
                            lBegin = mAddress.getEditableText().length();
                        }

                        if (lBegin > 0) {
                            mAddress.getEditableText().delete(lBegin - 1,
                                    lBegin);
                        }
                    }
                }
            }
        });
        
        // A long press deletes a selection, or else everything before the cursor. For example,
        // "12345" with the cursor at 2 becomes "345". Returning true consumes the event so the
        // short-click delete does not also run.
        erase.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int length = mAddress.getEditableText().length();
                if (length > 0) {
                    int lBegin = mAddress.getSelectionStart();
                    int lEnd = mAddress.getSelectionEnd();
                    if (lEnd > lBegin && lBegin != -1) {
                        // 有选中内容
                        mAddress.getEditableText().delete(lBegin, lEnd);
                    } else {// 没有选中
                        // 没有光标位置时从末尾删除
                        if (lBegin == -1) {
                            lBegin = mAddress.getEditableText().length();
                        }

                        if (lBegin > 0) {
                            mAddress.getEditableText().delete(0, lBegin);
                        }
                    }
                }

                return true;
            }
        });
        
        // The numpad writes its key presses directly into mAddress, which then drives filtering
        // through the TextWatcher above.
        mNumpad = (Numpad) findViewById(R.id.numpad);
        if (mNumpad != null) {
            mNumpad.setAddressWidget(mAddress);
        }
        // The contacts observer is registered only with contact permission, and onDestroy checks
        // the same permission before unregistering, so both sides make the same choice.
        if(PermissionUtil.hasContactPermission(this)){
            ContentResolver cr = getContentResolver();
            cr.registerContentObserver (ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
        }
        
        // One receiver listens for three actions. onReceive acts on line-status and account
        // changes.
        IntentFilter filter = new IntentFilter("com.app.softphone.callhistory_change");
        filter.addAction("action_linestatus_change");
        filter.addAction("com.garnelio.acccount_changed");
        registerReceiver(mBroadcastReceiver, filter);
        
        loadContactsData();
    }
    
    /**
     * TYPE_NULL stops the system keyboard from appearing when the numpad is in use. On API 11 and
     * above, setShowSoftInputOnFocus is also called by reflection, and any failure is printed and
     * ignored.
     */
    private void setShowSoftInputOnfucus(EditText editText, boolean b) {
        editText.setInputType(b ? InputType.TYPE_CLASS_TEXT
                : InputType.TYPE_NULL);
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion > 10) {
            try {
                Class<EditText> cls = EditText.class;
                Method setShowSoftInputOnFocus;
                setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus",
                        boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(PermissionUtil.hasContactPermission(this)){
            ContentResolver cr = getContentResolver();
            cr.unregisterContentObserver(mContactsObserver);
        }
        unregisterReceiver(mBroadcastReceiver);
    };
    
    /**
     * Showing or hiding the numpad also switches whether the address field may raise the soft
     * keyboard, so the two inputs are never offered at once.
     */
    private void showNumpad(boolean b) {
        if(!b){
            hideSoft();
        }
        mNumpad.setVisibility(b ? View.VISIBLE : View.GONE);
        setShowSoftInputOnfucus(mAddress,b);
    }
    
    /**
     * getCurrentFocus may return null when no view has focus. The empty catch covers that and any
     * other failure of the hide call.
     */
    private void hideSoft() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }
    
    /**
     * Rebuilds the strip from mMemberList. With no members it shows the limit text and disables
     * the add button. One member gets a fixed-width chip, and several share the width equally with
     * side margins. Tapping a chip removes that member and refreshes the list checkboxes.
     */
    private void initSelectedMemberView() {
        mSelecedMemberLayout.removeAllViewsInLayout();
        if (mMemberList.isEmpty()) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mSelecedMemberLayout.addView(mLimitTextView, p);
            
            mAddMemberBtn.setEnabled(false);
        } else {
            mAddMemberBtn.setEnabled(true);
            for (final MemberEntity me : mMemberList) {
                View view = getLayoutInflater().inflate(R.layout.new_conf_member_view, null);
                TextView v = (TextView) view.findViewById(R.id.name_view);
                v.setText(me.getName());
                LinearLayout.LayoutParams p;
                if (mMemberList.size() == 1) {
                    p = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.del_conf_member_max_width), ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    int margin = getResources().getDimensionPixelSize(R.dimen.del_conf_member_margin);
                    p.setMargins(margin, 0, margin, 0);
                }
                mSelecedMemberLayout.addView(view, p);
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        mMemberList.remove(me);
                        initSelectedMemberView();
                        if (mAdapter != null) {
                            mAdapter.freshOtherActiveLines();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Account picker dialog and its adapter. They are kept in fields so the account-changed
     * broadcast can refresh the dialog while it is showing.
     */
    private AlertDialog mAccountDialog = null;
    private AccountAdapter mAccountAdapter;
    /**
     * The badge is shown only for an account that exists, is written and is active, with an icon
     * chosen by registration state. In any other case the badge is hidden and its click listener
     * is removed, so no picker can be opened.
     */
    private void initAccountStatus(int accountId) {
        Log.i("initAccountStatus:" + accountId);
        Account account = AccountManager.instance().getAccountByAccountID(accountId);
        if (account != null && account.getAccountWritten() && account.getActive()) {
            mAccountStatusView.setVisibility(View.VISIBLE);
            mAccountNameView.setText(account.getAccountName());
            mAccountRegisterStatusView.setImageResource(account.getRegistered() ? R.drawable.account_line_icon : R.drawable.account_busy_icon);
            mAccountStatusView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Ignores fast double taps and opens a new picker only if none is already
                    // showing, which prevents stacked dialogs.
                    if (!Utils.isFastDoubleClick() 
                            && (mAccountDialog == null || !mAccountDialog.isShowing())) {
                        mAccountAdapter = new AccountAdapter(NewAddMemberActivity.this);
                        mAccountDialog = new AlertDialog.Builder(NewAddMemberActivity.this)
                            .setTitle(R.string.select_account)
                            .setAdapter(mAccountAdapter, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A negative index or a cleared adapter is ignored. The badge
                                    // is redrawn only when a different account is chosen.
                                    if (which >= 0 && mAccountAdapter != null) {
                                        Account account = mAccountAdapter.getItem(which);
                                        if (account != null) {
                                            if (mAccountId != account.getAccountID()) {
                                                mAccountId = account.getAccountID();
                                                initAccountStatus(mAccountId);
                                            }
                                        }
                                    }
                                }
                            }).create();
                        mAccountDialog.show();
                    }
                }
            });
        } else {
            mAccountStatusView.setVisibility(View.GONE);
            mAccountStatusView.setOnClickListener(null);
        }
    }
    
    /**
     * Lists the active accounts in the picker. It works on an array snapshot that is refreshed
     * only in the constructor and in notifyDataSetChanged.
     */
    private class AccountAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private Account[] mActiveAccounts;
        AccountAdapter(Context context) {
            mActiveAccounts = getActiveAccounts();
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }
        
        private Account[] getActiveAccounts() {
            return AccountManager.instance().getActiveAccounts();
        }
        
        /**
         * Fetches the accounts again before notifying, so rebuilt rows read the current accounts
         * instead of the old snapshot.
         */
        @Override
        public void notifyDataSetChanged() {
            mActiveAccounts = getActiveAccounts();
            super.notifyDataSetChanged();
        }
        
        /**
         * Recycled views keep the pressed-state background set at inflation time. Only the account
         * name and the registered or error icon are set on each call.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (null == view) {
                view = mInflater.inflate(R.layout.alert_dialog_account_item, null);
                int color = ColorsController.getDefaultColor(mContext);
                SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(mContext, color));
            }
            ImageView statusView = (ImageView) view.findViewById(R.id.status);
            TextView accountNameView = (TextView) view.findViewById(R.id.account_tv);
            Account account = getItem(position);
            accountNameView.setText(account.getAccountName());
            statusView.setImageResource(account.getRegistered() ? R.drawable.online : R.drawable.error_line);
            return view;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Account getItem(int position) {
            return mActiveAccounts[position];
        }

        @Override
        public int getCount() {
            // A null account array is counted as an empty list.
            return mActiveAccounts == null ? 0 : mActiveAccounts.length;
        }
        
    }
    
    /**
     * Both fields are created with the activity on the main thread, so onChange runs there. Any
     * change to the contacts triggers a full reload.
     */
    private Handler mObserverHandler = new Handler();
    private ContentObserver mContactsObserver = new ContentObserver(mObserverHandler) {
        @Override
        public void onChange(boolean selfChange) {
            loadContactsData();
        }
    };
    
    /**
     * Receives background results on the main thread, where the lists the adapter reads can be
     * replaced without racing against list drawing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DATA_FINISH:
                    if (msg.obj != null) {
                        // Clones the list from the worker, then copies it again into
                        // mUnfilteredData, so filtering later narrows mMatchDataList without
                        // losing the full set.
                        mMatchDataList = (List<Map<String, Object>>)((ArrayList<Map<String, Object>>)msg.obj).clone();
                        mUnfilteredData = new ArrayList<Map<String, ?>>(mMatchDataList);
                    }
                    if (mAdapter != null) {
                        // If the user typed before the load finished, the current text is filtered
                        // again against the new data. Otherwise the full list is shown as loaded.
                        if(!TextUtils.isEmpty(mCurrentFilterStr)) {
                            mAdapter.filter(mCurrentFilterStr);
                        } else {
                            mAdapter.freshOtherActiveLines();
                        }
                    }
                    break;
                case GET_DATA_FROM_LDAP_FINISH: {
                    Log.i(TAG, "GET_DATA_FROM_LDAP_FINISH");
                    // LDAP results replace any earlier ones instead of being added to them, so
                    // only the most recent search is shown.
                    List<Map<String, Object>> result = (List<Map<String, Object>>)msg.obj;
                    if (mLDAPMatchDataList == null) {
                        mLDAPMatchDataList = new ArrayList<Map<String,Object>>();
                    } else {
                        mLDAPMatchDataList.clear();
                    }
                    mLDAPMatchDataList.addAll(result);
                    if (mAdapter != null) {
                        mAdapter.freshOtherActiveLines();
                    }
                } break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Filters mUnfilteredData by substring. Android runs performFiltering off the main thread and
     * publishResults on it.
     */
    private class AutoCompleteFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // Records the constraint so that the adapter's typed-number row and the LDAP stale
            // check see the same text that was filtered.
            mCurrentFilterStr = prefix;
            if (mUnfilteredData != null) {
                if (!TextUtils.isEmpty(prefix)) {

                    // Only the prefix is lowercased. Name is compared case-insensitively, while
                    // the number, normalized number, T9 key and T9 first-letter fields are
                    // compared as stored. For example, "ab" matches the name "Abby". Each entry is
                    // tested in that order and added on its first hit, so it appears at most once.
                    String prefixString = prefix.toString().toLowerCase();

                    final ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
                    int count = unfilteredValues.size();

                    final ArrayList<Map<String, ?>> newValues = new
                        ArrayList<Map<String, ?>>();

                    for (int i = 0; i < count; i++) {
                        final Map<String, ?> entry = unfilteredValues.get(i);
                        if (entry != null) {
                            String name = (String)entry.get("contacts_name");
                            if (name != null && name.toLowerCase().contains(prefixString)) {
                                newValues.add(entry);
                                continue;
                            }
                            String number = (String)entry.get("contacts_number");
                            if (number != null && number.contains(prefixString)) {
                                newValues.add(entry);
                                continue;
                            } 
                            String nomalnumber = (String)entry.get("normalize_number");
                            if (nomalnumber != null && nomalnumber.contains(
                                    prefixString)) {
                                newValues.add(entry);
                                continue;
                            }
                            String t9 = (String)entry.get("t9key");
                            if (t9 != null
                                    && t9.contains(prefixString)) {
                                newValues.add(entry);
                                continue;
                            }
                            String t9FirstLetter = (String)entry.get("t9keyfl");
                            if (t9FirstLetter != null
                                    && t9FirstLetter.contains(prefixString)) {
                                newValues.add(entry);
                            }
                        }

                    }
                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    ArrayList<Map<String, ?>> list = new ArrayList<Map<String, ?>>(
                            mUnfilteredData);
                    results.values = list;
                    results.count = list.size();
                }
            }
            // With no contacts loaded yet, the results keep a null value, so publishResults sets
            // the match list to null.
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null or empty results clear mMatchDataList, which getCount then counts as zero
            // contact rows.
            if(results != null && results.values != null) {
                mMatchDataList = (List<Map<String, Object>>)((ArrayList<Map<String, ?>>)results.values).clone();
            } else {
                mMatchDataList = null;
            }
            mAdapter.freshOtherActiveLines();
        }
    }
    /**
     * Row order is: active lines not in a conference, then the typed-number row if shown, then
     * contact matches, then LDAP matches. getCount and getItem must agree on this order.
     */
    private class SimpleMatchAdapter extends BaseAdapter implements Filterable {
        private boolean mShowInputNumber = false;
        private AutoCompleteFilter mFilter;
        private List<LineObj> mOtherActiveLines;
        public SimpleMatchAdapter() {
            mFilter = new AutoCompleteFilter();
            mOtherActiveLines = new ArrayList<LineObj>();
            freshOtherActiveLines();
        }
        
        /**
         * Returns 1 only when the trimmed text is non-empty and equals no active-line, contact or
         * LDAP number. It also sets mShowInputNumber, which getItem reads, so getItem relies on
         * getCount having run. For example, typing "100" while a contact number is "100" gives 0
         * and no typed row.
         */
        private int getInputNumberSize() {
            mShowInputNumber = false;
            if (mCurrentFilterStr != null && !TextUtils
                    .isEmpty(mCurrentFilterStr.toString().trim())) {
                // 已经在普通活动通话中
                if (mOtherActiveLines != null) {
                    for (LineObj line : mOtherActiveLines) {
                        if (TextUtils.equals(mCurrentFilterStr.toString().trim(), line.getCallerNumber())) {
                            return 0;
                        }
                    }
                }
                // 已经在联系人搜索中
                if (mMatchDataList != null) {
                    for (Map<String, Object> m : mMatchDataList) {
                        String number = String.valueOf(m.get("contacts_number"));
                        if (TextUtils.equals(mCurrentFilterStr.toString().trim(), number)) {
                            return 0;
                        }
                    }
                }
                // 已经在LDAP搜索联系人中
                if (mLDAPMatchDataList != null) {
                    for (Map<String, Object> m : mLDAPMatchDataList) {
                        String number = String.valueOf(m.get("contacts_number"));
                        if (TextUtils.equals(mCurrentFilterStr.toString().trim(), number)) {
                            return 0;
                        }
                    }
                }
                mShowInputNumber = true;
                return 1;
            }
            return 0;
        }
        
        /**
         * Sum of the four sections. For example, 2 lines, 3 contacts, a typed row and 1 LDAP hit
         * give 7.
         */
        @Override
        public int getCount() {
            int size = mOtherActiveLines.size();
            
            return size
                    + (mMatchDataList == null ? 0 : mMatchDataList.size())
                    + getInputNumberSize()
                    + (mLDAPMatchDataList == null ? 0 : mLDAPMatchDataList.size())
                    ;
        }
        
        /**
         * Reloads the active-line rows. In non-direct mode the list stays empty, so only typed,
         * contact and LDAP rows appear. The first notify shows the cleared state even when nothing
         * is added back.
         */
        public void freshOtherActiveLines() {
            mOtherActiveLines.clear();
            notifyDataSetChanged();
            if (mDirectAdd) {
                mOtherActiveLines.addAll(LineStatusBase.instance().getActiveLineNotInConfrence());
                notifyDataSetChanged();
            }
        }
        
        /**
         * Maps a position back to its section. For example, with a typed row and 2 lines: 0 and 1
         * are lines, 2 is the typed text, 3 onward are contacts at position minus 3, and then LDAP
         * entries follow. Positions past the end return null.
         */
        @Override
        public Object getItem(int position) {
            int matchIndex;
            if (mShowInputNumber) {
                if (position < mOtherActiveLines.size()) {
                    return mOtherActiveLines.get(position);
                }
                matchIndex = position - mOtherActiveLines.size();
                if (matchIndex == 0) {
                    return mCurrentFilterStr;
                } else {
                    matchIndex--;
                    if (matchIndex < (mMatchDataList == null ? 0 : mMatchDataList.size())) {
                        return mMatchDataList.get(matchIndex);
                    } else {
                        int ldapIndex = matchIndex - (mMatchDataList == null ? 0 : mMatchDataList.size());
                        return (mLDAPMatchDataList != null && ldapIndex < mLDAPMatchDataList.size()) ? mLDAPMatchDataList.get(ldapIndex) : null;
                    }
                }
            } else {
                if (position < mOtherActiveLines.size()) {
                    return mOtherActiveLines.get(position);
                }
                int count = mOtherActiveLines.size();
                matchIndex = position - count;
                if (matchIndex < (mMatchDataList == null ? 0 : mMatchDataList.size())) {
                    return mMatchDataList.get(matchIndex);
                } else {
                    int ldapIndex = matchIndex - (mMatchDataList == null ? 0 : mMatchDataList.size());
                    return (mLDAPMatchDataList != null && ldapIndex < mLDAPMatchDataList.size()) ? mLDAPMatchDataList.get(ldapIndex) : null;
                }
            }
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Recycled rows keep their checkbox background. Date, detail and icon views are reset on
         * every call, so no state from a previous row leaks through.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(NewAddMemberActivity.this).inflate(R.layout.call_match_list_item, null);
                int color = ColorsController.getIconColor(NewAddMemberActivity.this);
                SDKVersionWrapper.instance().setBackgroundDrawable(
                        view.findViewById(R.id.ct_checkbox),
                        ColorDrawableUtils.getSelectedStateListDrawableWithColorOriginal(NewAddMemberActivity.this,
                                R.drawable.check_box_normal, R.drawable.check_box_selected, color));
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
            ImageView cb = (ImageView) view.findViewById(R.id.ct_checkbox);
            cb.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.GONE);
            dateview.setVisibility(View.GONE);
            dateview2.setVisibility(View.GONE);
            
            Object item = getItem(position);
            if (item != null) {
                // The typed row shows the raw text as both name and number. It counts as selected
                // when a member without a contact id has that number.
                if (item instanceof CharSequence) {
                    callLineIcon.setVisibility(View.GONE);
                    icon.setVisibility(View.GONE);
                    String number = mCurrentFilterStr.toString();
                    nameview.setText(number);
                    numberview.setText(number);
                    cb.setSelected(getItemSelected(number) != null);
                } else if (item instanceof LineObj){
                    LineObj data = (LineObj) item;
                    callLineIcon.setVisibility(View.VISIBLE);
                    icon.setVisibility(View.GONE);
                    // State 5 shows the hold icon, and every other state shows the talking icon.
                    // Selection is matched by the identity of the line object.
                    if (data.getState() == 5) {
                        callLineIcon.setImageResource(R.drawable.hold_talking_icon);
                    } else {
                        callLineIcon.setImageResource(R.drawable.trac_talking_icon);
                    }
                    nameview.setText(data.getCallerName());
                    numberview.setText(data.getCallerNumber());
                    cb.setSelected(getItemSelected(data) != null);
                } else {
                    callLineIcon.setVisibility(View.GONE);
                    icon.setVisibility(View.GONE);
                    // A contact row falls back to its number when the name is empty. Rows with a
                    // contact id are matched by id. LDAP rows have no id and are matched by their
                    // normalized, truncated number, as onItemClick stores them.
                    Map<String, Object> data = (Map<String, Object>)item;
                    String number = (String)data.get("contacts_number");
                    String name = (String)data.get("contacts_name");
                    if (TextUtils.isEmpty(name)) {
                        name = number;
                    }
                    Long id = (Long) data.get("id");
                    if (id != null) {
                        cb.setSelected(getItemSelected(id.longValue()) != null);
                    } else {
                        cb.setSelected(getItemSelected(toMemberNumber(number)) != null);
                    }
                    nameview.setText(name);
                   PrefixHighlighter.setViewTextByFilterColor(numberview, number, mCurrentFilterStr);
                }
            }
            return view;
        }
        
        /**
         * Clears old LDAP rows, then runs the local filter. An LDAP lookup is started only for
         * non-empty text and only when the LDAP manager reports lookup dialing as on. The lookup
         * runs on a single background thread.
         */
        public void filter(final CharSequence constraint) {
            if (mLDAPMatchDataList != null) {
                mLDAPMatchDataList.clear();
            }
            getFilter().filter(constraint);
            if (!TextUtils.isEmpty(constraint) && LDAPManager.instance(NewAddMemberActivity.this).isLookupDialing()) {
                ThreadManager.executeSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        String filterString = constraint.toString().trim();
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        List<LDAPContact> listResult = LDAPSearchUtil.searchByNameOrNumber(NewAddMemberActivity.this, filterString);
                        if (listResult != null) {
                            for (LDAPContact lc : listResult) {
                                // LDAP contacts without a number are skipped, because a member
                                // needs a number to be dialed.
                                if (!TextUtils.isEmpty(lc.getContactNumber())) {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("contacts_name", lc.getContactName());
                                    map.put("contacts_number", lc.getContactNumber());
                                    list.add(map);
                                }
                            }
                        }
                        // Posts results only if there are any and the field still holds the text
                        // that was searched. For example, a slow search for "12" finishing after
                        // the user typed "123" is dropped.
                        if (list != null && !list.isEmpty() && mCurrentFilterStr != null
                                && TextUtils.equals(filterString, mCurrentFilterStr.toString().trim())) {
                            Message msg = new Message();
                            msg.what = GET_DATA_FROM_LDAP_FINISH;
                            msg.obj = list;
                            mHandler.sendMessage(msg);
                        }
                    }
                });
            }
        }
        
        @Override
        public Filter getFilter() {
            return mFilter;
        }
    }
    
    /**
     * Handles only the add button. In direct-add mode it dials the members, and otherwise it hands
     * them back to the caller.
     */
    @Override
    public void onClick(View v) {
        if (mLock) {
            Log.i("lock click");
            return;
        }
        mLock = true;
        if (v == mAddMemberBtn) {
            // In caller mode, each number is rewritten by the dial plan, and then a copy of the
            // list plus any seat id is returned with RESULT_OK.
            if (!mDirectAdd) {
                Log.i("add member to conference recorder");
                for (MemberEntity ie : mMemberList) {
                    ie.setNumber(getDialPlanNum(ie));
                }
                Intent data = new Intent();
                data.putExtra("result", new ArrayList<MemberEntity>(mMemberList));
                if (mSeatId != -1) {
                    data.putExtra(SEAT_ID, mSeatId);
                }
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            Log.i("add member to conference started");
            {
                // Makes sure a current conference exists before dialing, creating one with the
                // default conference name if needed.
                ConferenceEntity conferenceEntity = ConferenceManager.instance().getCurrentConference();
                if (conferenceEntity == null) {
                    Log.i(TAG," DirectAdd member but CurrentConference null then add new entity");
                    conferenceEntity = new ConferenceEntity();
                    conferenceEntity.setConferenceName(getResources().getString(R.string.new_conf));
                    ConferenceManager.instance().setCurrentConference(conferenceEntity);
                }
            }
            if(!mMemberList.isEmpty()){
                // Members without a LineObj need an idle line to be dialed, and members taken from
                // an active line do not. Example: 2 idle lines with 3 typed numbers shows the busy
                // toast and unlocks. The numbers are rewritten by the dial plan only after this
                // check passes.
                int idleLineCount = LineStatusBase.instance().getIdleLineCount();
                int phoneMemberNum = 0;
                for(MemberEntity ie : mMemberList) {
                    if (ie.getLineObj() == null) {
                        phoneMemberNum++;
                    }
                }
                if (idleLineCount < phoneMemberNum) { //空闲线路不足
                    
                    showToast(R.string.all_lines_busy);
                    
                    mLock = false;
                    return;
                }
                // Dial-plan rewriting changes the MemberEntity objects in place before addConf
                // receives the list.
                for(MemberEntity ie : mMemberList) {
                    ie.setNumber(getDialPlanNum(ie));
                }
                // Hands the rewritten members and the seat id to the dialing utility.
                DialUtils.addConf(this, mMemberList, mSeatId, true, false, false);
            } else {
                Log.i(TAG, "mMemberList empty");
            }
            // The screen closes after a direct add even when no members were chosen.
            finish();
        }
    }

    /**
     * Members tied to a line keep their number. Other members are checked against their own
     * account's dial plan, and the number is replaced by the trimmed mDtmfReplaced text only when
     * the result state is 1 or 2 and that text is not blank.
     */
    public String getDialPlanNum(MemberEntity ie) {
        String realnum = ie.getNumber();
        //仅对号码生效
        if (ie.getLineObj() == null) { //号码
            int accountId = ie.getAccountId();
            DialPlanStateValue stateValue = DialPlan.instance().dialPlanCheck(accountId, realnum, realnum.length(),
                    CallSettings.instance().isEnablePoundDial(accountId));
            if (stateValue != null && (stateValue.mState == 2 || stateValue.mState == 1)){
                if (stateValue.mDtmfReplaced != null && !TextUtils.isEmpty(stateValue.mDtmfReplaced.trim())) {
                    realnum = stateValue.mDtmfReplaced.trim();
                }
            }
        }
        return realnum;
    }
    
    /**
     * Rejects the number when it is empty or no account is set. Otherwise it accepts only
     * dial-plan states 1 or 2, using the current account's pound-dial setting.
     */
    private boolean dialPlanCheck(String number) {
        if (!TextUtils.isEmpty(number) && mAccountId != -1) {
            DialPlanStateValue stateValue = DialPlan.instance().dialPlanCheck(mAccountId, number, number.length(),
                    CallSettings.instance().isEnablePoundDial(mAccountId));
            if (stateValue != null && (stateValue.mState == 2 || stateValue.mState == 1)){
                    return true;
            }
        }
        return false;
    }

    /**
     * Every branch toggles: a row that is already selected is removed, and an unselected one is
     * added if the limit allows. Typed and contact numbers must pass dialPlanCheck first. The
     * full-conference toast is replaced by the seat hint when a seat was requested.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAccountId != -1 && mAdapter != null) {
            Object item = mAdapter.getItem(position);
            if (item instanceof CharSequence) {
                String number = item.toString();
                MemberEntity ie = getItemSelected(number);
                if (ie == null) { //非移除操作
                    if (mMemberLimit > mMemberList.size()) { //还有空余位；
                        if (dialPlanCheck(number)) { //号码合法
                            mMemberList.add(new MemberEntity(number, number, mAccountId));
                            initSelectedMemberView();
                            mAddress.setText("");
                            mAdapter.freshOtherActiveLines();
                        } else {
                            showToast(R.string.dialplan_notmatch);
                        }
                    } else { //会议已满
                        if (mSeatId == -1) {
                            showToast(R.string.confrence_full);
                        } else {
                            showToast(R.string.conf_add_seat_tip);
                        }
                    }
                } else { //移除
                    mMemberList.remove(ie);
                    initSelectedMemberView();
                    mAdapter.freshOtherActiveLines();
                }
            } else if (item instanceof LineObj) {
                LineObj lineObj = (LineObj) item;
                MemberEntity ie = getItemSelected(lineObj);
                if (ie == null) {
                    if (mMemberLimit > mMemberList.size()) { 
                        mMemberList.add(new MemberEntity(lineObj));
                        initSelectedMemberView();
                        mAddress.setText("");
                        mAdapter.freshOtherActiveLines();
                    } else {
                        if (mSeatId == -1) {
                            showToast(R.string.confrence_full);
                        } else {
                            showToast(R.string.conf_add_seat_tip);
                        }
                    }
                } else { //移除
                    mMemberList.remove(ie);
                    initSelectedMemberView();
                    mAdapter.freshOtherActiveLines();
                }
            } else {
                // Contact and LDAP rows are normalized and cut to NUMBER_MAX_LENGTH before the
                // dial-plan check. Rows without an id become members by number only, and rows with
                // one keep their contact id.
                Map<String, Object> data = (Map<String, Object>)item;
                Long phoneId = (Long) data.get("id");
                MemberEntity ie;
                if (phoneId == null) {
                    ie = getItemSelected(toMemberNumber(String.valueOf(data.get("contacts_number"))));
                } else {
                    ie = getItemSelected(phoneId.longValue());
                }
                if (ie == null) { //非移除操作
                    if (mMemberLimit > mMemberList.size()) { //还有空余位；
                        String number = (String)data.get("contacts_number");
                        number = PhoneNumberUtils.normalizeNumberF(number);
                        if (!TextUtils.isEmpty(number) && number.length() > NUMBER_MAX_LENGTH) {
                            number = number.substring(0, NUMBER_MAX_LENGTH);
                        }
                        String name = (String)data.get("contacts_name");
                        
                        if (dialPlanCheck(number)) { //号码合法
                            MemberEntity member = null;
                            if (phoneId == null) { //此号码为手输号码
                                member = new MemberEntity(name, number, mAccountId);
                            } else {
                                member = new MemberEntity(phoneId.longValue(), name, number, mAccountId);
                            }
                            mMemberList.add(member);
                            initSelectedMemberView();
                            mAddress.setText("");
                            mAdapter.freshOtherActiveLines();
                        } else {
                            showToast(R.string.dialplan_notmatch);
                        }
                    } else { //会议已满
                        if (mSeatId == -1) {
                            showToast(R.string.confrence_full);
                        } else {
                            showToast(R.string.conf_add_seat_tip);
                        }
                    }
                } else { //移除
                    mMemberList.remove(ie);
                    initSelectedMemberView();
                    mAdapter.freshOtherActiveLines();
                }
                
            }
        } else {
            showToast(R.string.check_account_toast);
        }
    }
    
    /**
     * Runs the contacts query on a pool thread and posts the list to mHandler. On an exception the
     * failure is printed, no message is sent, and the previous list stays.
     */
    private void loadContactsData() {
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map<String, Object>> data =
                        ContactsDao.getContactsPhoneMap(NewAddMemberActivity.this,
                                null, true);
                    mHandler.obtainMessage(GET_DATA_FINISH, data).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Compares by object identity, so only the same line instance counts as already selected.
     */
    private MemberEntity getItemSelected(LineObj lineObj) {
        if (lineObj != null) {
            for(MemberEntity ie : mMemberList) {
                if (ie.getLineObj() == lineObj) {
                    return ie;
                }
            }
        }
        return null;
    }
    
    /**
     * Ids of zero or below never match, so entries without a real contact id are not found here.
     */
    private MemberEntity getItemSelected(long id) {
        if (id > 0) {
            for(MemberEntity ie : mMemberList) {
                if (ie.getId() == id) {
                    return ie;
                }
            }
        }
        return null;
    }
    
    /**
     * Applies the same normalization and 32-character cut that onItemClick uses when storing, so
     * lookups compare like with like. Empty input is returned unchanged.
     */
    private String toMemberNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String n = PhoneNumberUtils.normalizeNumberF(number);
        if (!TextUtils.isEmpty(n) && n.length() > NUMBER_MAX_LENGTH) {
            n = n.substring(0, NUMBER_MAX_LENGTH);
        }
        return n;
    }
    
    /**
     * Only members whose id is -1 are considered, so a typed number never matches a member that
     * came from a contact id.
     */
    private MemberEntity getItemSelected(String number) {
        if (!TextUtils.isEmpty(number)) {
            for(MemberEntity ie : mMemberList) {
                if (ie.getId() == -1 && TextUtils.equals(number, ie.getNumber())) {
                    return ie;
                }
            }
        }
        return null;
    }
}
