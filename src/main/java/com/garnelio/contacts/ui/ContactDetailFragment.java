/*
 * Shows one contact's detail screen: a header with photo and name, the contact's phone and SIP
 * numbers, and the call history for those numbers, with a popup menu to edit, delete, star or
 * clear history. A CursorLoader reads the contact's Data rows, and onLoadFinished hands the cursor
 * to CallHistoryLoader. That task builds NumberEntity rows and a number set on a background
 * thread, queries the call history and passes both lists to DataListAdapter on the main thread.
 * Deletes and starring run on worker threads and report back through mHandler with the message
 * codes declared below, while call history change broadcasts feed fresh(), which debounces reloads
 * of the loader. The contactId argument must be present and non-negative, and the receiver
 * registered in onResume is removed in onPause.
 */
package com.garnelio.contacts.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.SlidingBaseActivity;
import com.garnelio.account.AccountManager;
import com.garnelio.callhistory.db.CallHistoryDBHelper;
import com.garnelio.callhistory.db.CallHistoryDao;
import com.garnelio.callhistory.entity.CallHistoryEntity;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.Log;
import com.garnelio.common.PhoneNumberUtils;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.TimeUtils;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.common.view.SimpleSlidingPaneLayout;
import com.garnelio.common.view.TabView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.phone.manager.PhoneService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also listens for sliding pane movement, registered in onCreateView, only to close the popup menu
 * when the pane opens.
 */
public class ContactDetailFragment extends Fragment implements SimpleSlidingPaneLayout.PanelSlideListener {
    
    private static final String TAG = "ContactDetailFragment";
    private SimpleOptionView mTopbar;
    private View mView;
    private ListView mListView;
    /**
     * Contact whose rows are shown; -1 until read from the arguments, and both onCreate and
     * onCreateView throw if it stays negative.
     */
    private long mContactId = -1;
    private Context mContext;
    private DataListAdapter mDataListAdapter;
    private AlertDialog mRemoveDialog;
    private IntentFilter mIntentFilter;
    /**
     * Loader id shared by loadData, which inits or restarts it, and onDestroyView, which destroys
     * it.
     */
    private static final int PHONES_LOADER_ID = 1025698;
    private String mName;
    private String mPhotoUri;
    /**
     * Whether the contact is a favourite; it picks which of the two favourite menu entries is
     * shown and which value changeFavouriteContact writes.
     */
    private boolean mStarred = false;
    /**
     * List handed to the top bar's more option; kept so the starred lookup in onCreate can refill
     * it in place.
     */
    private List<SimpleOptionView.MenuItem> mMenuItems;
    /**
     * Number of fresh() calls since the last load; reset to 0 whenever a load is triggered.
     */
    private int mCount = 0;
    /**
     * Pending delayed load posted by fresh(), or null when none is waiting.
     */
    private Runnable mRunnable;
    /**
     * Message codes for mHandler; for the three completion codes, background tasks put a success
     * flag in arg1, 1 for success and 0 for failure.
     */
    private static final int FRESH_NUMBER_LIST = 0;
    private static final int DELETE_CONTACT_COMPLETELY = 1;
    private static final int CHANGE_FAVOURITE_CONTACT_COMPLETELY = 2;
    private static final int DELETE_CALLHISTORY_COMPLETELY = 3;
    private static final int FINISH_FORCONTACT_NOTFOUND = 4;
    private long mPhotoId;
    private String mNumber;
    /**
     * Debounce window in milliseconds: a load runs this long after the last change seen by
     * fresh().
     */
    private static final int DELAY_TIMMER = 1500;
    /**
     * Milliseconds the call and message buttons stay disabled after a tap, see disableButton().
     */
    private static final int DURATION_TIME = 5000;
    /**
     * After this many back-to-back fresh() calls the load runs at once instead of being pushed
     * back again.
     */
    private static final int CHANGE_REFRESH_COUNT = 20;
    /**
     * Account index used when dialing mNumber; -1 when none is known. Taken from the arguments,
     * then from the first matching call history entry.
     */
    private int mAccountId = -1;

    private void showToast(int resId){
        Toast.makeText(mContext, resId, 0).show();
    }
    /**
     * Listens for the call history change action set up in onCreate; registered in onResume and
     * unregistered in onPause, so changes arrive only while the fragment is resumed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.app.softphone.callhistory_change".equals(action)) {
                fresh();
            }
        }
    };

    /**
     * Handler for the content observer below, bound to the looper of the thread that creates the
     * fragment.
     */
    private Handler mObserverHandler = new Handler();

    // 用于监听callhistory databse 发生变化时
    private ContentObserver mCallLogObserver = new ContentObserver(
            mObserverHandler) {

        // Any change delivered here takes the same debounced path as the broadcast.
        @Override
        public void onChange(boolean selfChange) {
            fresh();
        }

    };

    /**
     * Coalesces bursts of change notifications into one reload. Each call cancels the pending load
     * and schedules a new one DELAY_TIMMER ms out, so three changes 0.5 s apart cause a single
     * load 1.5 s after the third. A steady stream would keep postponing it, so the 20th call in a
     * row loads immediately and resets the counter.
     */
    private void fresh(){
        mCount +=1;
        // Drop any load still waiting so only the newest schedule survives.
        if(mRunnable!=null){
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        if(mCount==CHANGE_REFRESH_COUNT){
            loadData();
            mCount = 0;
        }else{
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    mCount = 0;
                    loadData();
                }
            };
            mHandler.postDelayed(mRunnable, DELAY_TIMMER);
        }
    }
    
    /**
     * Reloads the contact's numbers. When the loader already exists restartLoader is needed,
     * because initLoader would reuse its current data; the first time, initLoader creates it.
     * Skipped while the fragment is not added, since getLoaderManager needs an attached activity.
     */
    private void loadData(){
        if (isAdded()) {
            Loader loader = getLoaderManager().getLoader(PHONES_LOADER_ID);
            if(loader != null) {
                Log.i(TAG, "restartLoader");
                getLoaderManager().restartLoader(PHONES_LOADER_ID, null, mNumberLoader);
            }else{
                Log.i(TAG, "initLoader");
                getLoaderManager().initLoader(PHONES_LOADER_ID, null, mNumberLoader);
            }
            
        }
    }
    
    /**
     * Opens the edit screen for the contact, passing its id under the contactId key; nothing
     * happens when the host is not a HomeActivity.
     */
    private void editContact(long contactId){
        if(getActivity() instanceof HomeActivity){
            ContactsEditFragment contactsEditFragment = new ContactsEditFragment();
            Bundle b = new Bundle();
            b.putLong("contactId", contactId);
            contactsEditFragment.setArguments(b);
            ((HomeActivity)getActivity()).startFragment(contactsEditFragment,true);
        }
    }

    /**
     * Asks for confirmation, then deletes the contact on a ThreadManager worker. The result
     * reaches mHandler as DELETE_CONTACT_COMPLETELY; on success the handler shows a toast and pops
     * this fragment. The dialog is kept in mRemoveDialog so onStop can dismiss it.
     */
    private void deleteContact(final long contactId) {
        mRemoveDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_contact).setMessage(R.string.delete_contact_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i(TAG, "click yes delete conatct id :" + contactId);
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = DELETE_CONTACT_COMPLETELY;
                                // Assume success; cleared only when the DAO returns false.
                                msg.arg1 = 1;
                                try {
                                    boolean result = ContactsDao.deleteContact(mContext, contactId);
                                    if (!result) {
                                        msg.arg1 = 0;
                                    }
                                } finally {
                                    // Sent from finally so the main thread hears back even if the
                                    // delete throws.
                                    mHandler.sendMessage(msg);
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();

        mRemoveDialog.show();

    }
    
    /**
     * Confirms, then deletes call history for every number in mNumberList, the raw and normalized
     * forms gathered by the last CallHistoryLoader run. Before any load has finished the set is
     * empty.
     */
    private void deleteCallHistory() {
        mRemoveDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_callhistory).setMessage(R.string.delete_callhistory_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = DELETE_CALLHISTORY_COMPLETELY;
                                try {
                                    boolean result = CallHistoryDao.deleteHistory(mContext,mNumberList);
                                    // A new Message has arg1 0, so if deleteHistory throws the
                                    // handler reports failure.
                                    msg.arg1 = result?1:0;
                                } finally {
                                    mHandler.sendMessage(msg);
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
        mRemoveDialog.show();
    }
    
    /**
     * Writes the opposite of mStarred in the background; mStarred itself is flipped only by
     * mHandler after the DAO reports success, so a failed write leaves the flag and menu
     * unchanged.
     */
    private void changeFavouriteContact(final long contactid){
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = CHANGE_FAVOURITE_CONTACT_COMPLETELY;
                try {
                    boolean result = ContactsDao.changeFavouriteContact(mContext, contactid,mStarred?0:1);
                    msg.arg1 = result?1:0;
                }  finally{
                        mHandler.sendMessage(msg);
                }
            }
          });
    }

    /**
     * Re-enables the buttons, reloads data and starts listening for call history broadcasts each
     * time the fragment returns to the foreground; onPause unregisters the receiver to keep the
     * pair balanced.
     */
    @Override
    public void onResume() {
        Log.i(TAG,"onResume");
        super.onResume();
        mEnabled = true;
        loadData();
        getActivity().registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Reads the required contactId and the optional starred and fromdialview flags. When
     * fromdialview is set, the starred flag is looked up in the database on a worker and then
     * applied on the main thread through mHandler, refreshing the menu if the view already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            mContactId = getArguments().getLong("contactId", -1);
        }
        // A missing or negative id is fatal here, before any view or loader is built.
        if (mContactId < 0)
            throw new RuntimeException("ContactId not found");
        mStarred = getArguments().getBoolean("starred",false);
        boolean fromdialview = getArguments().getBoolean("fromdialview",false);
        if(fromdialview){
            ThreadManager.execute(new Runnable(){
                @Override
                public void run() {
                    final boolean starred = ContactsDao.isStarred(mContext, mContactId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mStarred = starred;
                            // The more option keeps the list it was given, so that list is
                            // refilled.
                            if (mMenuItems != null) {
                                mMenuItems.clear();
                                mMenuItems.addAll(getMenuItemList());
                                mTopbar.freshMenuItem(mMenuItems);
                            }
                        }
                    });
                }
            });
        
        }
        // Used by onResume to register mBroadcastReceiver.
        mIntentFilter = new IntentFilter("com.app.softphone.callhistory_change");
    }
    
    /**
     * Builds the popup menu from the contacts_detail_menu text array and a parallel icon array.
     * Entries 3 and 4 are alternatives: 3 is dropped when starred and 4 when not, so five items
     * are returned and popup position 3 always means the favourite toggle. If the array length
     * differs from the six icons, an empty list is returned.
     */
    private List<SimpleOptionView.MenuItem> getMenuItemList(){
        List<SimpleOptionView.MenuItem> menuList = new ArrayList<SimpleOptionView.MenuItem>();
        CharSequence[] menuTexts = mContext.getResources().getTextArray(
               R.array.contacts_detail_menu);
        int[] iconIds ={R.drawable.contacts_detail_more_edit,R.drawable.contacts_detail_more_trash,R.drawable.contacts_detail_more_trash,R.drawable.contacts_detail_more_star,R.drawable.contacts_detail_more_star,R.drawable.contacts_detail_more_cancel};
        if (menuTexts != null && menuTexts.length == iconIds.length) {
            for (int i = 0; i < menuTexts.length; i++) {
                if((mStarred &&i==3) ||(!mStarred&&i==4 )){
                    continue;
                }
                SimpleOptionView.MenuItem item = new SimpleOptionView.MenuItem(
                        -1, iconIds[i], menuTexts[i]);
                menuList.add(item);
            }
        }
        return menuList;
    }

    /**
     * Builds the top bar with its more menu and the list. It rereads contactId, then takes the
     * optional number to highlight and the account index. The adapter starts empty and is filled
     * once the loader started in onResume delivers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mContactId = getArguments().getLong("contactId", -1);
        }
        if (mContactId < 0)
            throw new RuntimeException("ContactId not found");
        // Number this screen was opened for, highlighted in the list and used to choose the
        // account when dialing; may be absent.
        mNumber = getArguments().getString("number");
        mAccountId = getArguments().getInt("account",-1);
        mView = inflater.inflate(R.layout.contact_detail_fragment, null);
        mTopbar = (SimpleOptionView) mView.findViewById(R.id.topbar);
        mTopbar.setTitle(R.string.detail);
        mTopbar.setBackOption(true);
        mMenuItems = getMenuItemList();
        mTopbar.setMoreOption(true, mMenuItems,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                             View view, int position, long id) {
                        mTopbar.hidePopupWindow();
                        // Positions follow getMenuItemList after one favourite entry is dropped: 0
                        // edit, 1 delete contact, 2 delete call history, 3 favourite toggle;
                        // position 4 only closes the popup.
                        switch (position) {
                        case 0:
                            editContact(mContactId);
                            break;
                        case 1:
                            Log.i(TAG, "click delete contact id:" + mContactId);
                            deleteContact(mContactId);
                            break;
                        case 2:
                            deleteCallHistory();
                            break;
                        case 3:
                            changeFavouriteContact(mContactId);
                            break;
                        default:
                            break;
                        }
                    }
                });
        mListView = (ListView) mView.findViewById(R.id.listview);
        mDataListAdapter = new DataListAdapter(mContext);
        mListView.setAdapter(mDataListAdapter);
        // Registers for pane slide callbacks; onDestroyView removes the same listener.
        if (getActivity() instanceof SlidingBaseActivity) {
            ((SlidingBaseActivity) getActivity()).addPanelSlideListener(this);
        }
        return mView;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG,"onStop:");
        // Dismisses a confirmation dialog left open when the fragment stops.
        if(mRemoveDialog!=null){
            if(mRemoveDialog.isShowing()){
                mRemoveDialog.dismiss();
            }
        }
        
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG,"onPause:");
        // Pairs with registerReceiver in onResume.
        getActivity().unregisterReceiver(mBroadcastReceiver);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy:");
        // Closes the more menu popup if it is still open.
        mTopbar.hidePopupWindow();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG,"onDestroyView:");
        if (getActivity() instanceof SlidingBaseActivity) {
            ((SlidingBaseActivity) getActivity()).rmPanelSlideListener(this);
        }
        // Destroying the loader means the next loadData after a new view calls initLoader again.
        getLoaderManager().destroyLoader(PHONES_LOADER_ID);
    }

    /**
     * Leaves the screen by popping the back stack immediately. popBackStackImmediate throws
     * IllegalStateException once state has been saved; the catch prints it and the fragment stays.
     */
    private void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        if (isAdded()) {
           try {
               FragmentManager fragmentManager = getFragmentManager();
               fragmentManager.popBackStackImmediate();
            } catch (Exception e) {
               e.printStackTrace();
            }
        } else {
            Log.i(TAG, "onBackPressed isAdded = false");
        }
    }

    /**
     * Gates the call, video and message buttons; cleared by disableButton for DURATION_TIME and
     * set again in onResume.
     */
    private boolean mEnabled = true;
    /**
     * Main handler for results from worker threads and for the delayed runnables posted by fresh()
     * and disableButton(); created with no Looper argument, so it uses the looper of the thread
     * constructing the fragment.
     */
    private android.os.Handler mHandler = new android.os.Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // Only redraws: the header fields were set on the worker before this message was sent.
            case FRESH_NUMBER_LIST:
                Log.i(TAG, "swapCursor");
                if(mDataListAdapter!=null){
                    mDataListAdapter.notifyDataSetChanged();
                }
                break;
            case DELETE_CONTACT_COMPLETELY:
                Log.i(TAG,"delete finish result :"+(msg.arg1==1?"successfully":"failed"));
                if(msg.arg1==1){
                    showToast(R.string.delete_successfully);
                    onBackPressed();
                }else{
                    showToast(R.string.delete_failed);
                }
                break;
            case CHANGE_FAVOURITE_CONTACT_COMPLETELY:
                Log.i(TAG,"favourite finish result :"+(msg.arg1==1?"successfully":"failed"));
                if(msg.arg1==1){
                    // arg1 == 1 means the DAO wrote the new state, so the flag flips and the menu
                    // is rebuilt to show the other favourite entry.
                    mStarred = !mStarred;
                    mTopbar.freshMenuItem(getMenuItemList());
                    if(mStarred){
                        showToast(R.string.add_successfully);
                    }else{
                        showToast(R.string.remove_successfully);
                    }
                }else{
                    // On failure mStarred still holds the old state, so not starred means an add
                    // was attempted.
                    if(!mStarred){
                        showToast(R.string.add_failed);
                    }else{
                        showToast(R.string.remove_failed);
                    }
                }
                break;
            case DELETE_CALLHISTORY_COMPLETELY:
                if(msg.arg1==1){
                    showToast(R.string.delete_successfully);
                }else{
                    showToast(R.string.delete_failed);
                }
                // Deleting history can change missed call counts, so the tab badge and, when the
                // phone service is ready, the notification are refreshed whatever the result.
                TabView.notifyMisscallUnread(getActivity());
                if (PhoneService.isReady()) {
                    PhoneService phoneService = PhoneService.instance();
                    phoneService.showMisscallUnreadNotification(true);
                }
                if(mDataListAdapter!=null){
                    // Clears only the history rows; the number rows stay until the next load.
                    mDataListAdapter.notifyDataSetChanged(null);
                }
                break;
            // Sent when the contact row no longer exists, so the screen closes.
            case FINISH_FORCONTACT_NOTFOUND:
                onBackPressed();
                break;
            default:
                break;
            }
        };
    };
    
    /**
     * Blocks repeated taps: buttons are redrawn disabled and re-enabled DURATION_TIME ms later.
     * Each call posts its own re-enable, so taps at 0 s and 2 s both end at 5 s, when the first
     * runnable runs.
     */
    private void disableButton(){
        mEnabled = false;
        mDataListAdapter.notifyDataSetChanged();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEnabled = true;
                mDataListAdapter.notifyDataSetChanged();
            }
        }, DURATION_TIME);
    }
    
    /**
     * Raw and normalized numbers of the contact from the last load. Volatile because the AsyncTask
     * swaps it on a background thread and deleteCallHistory reads it on a worker; each load
     * replaces the reference rather than editing the set.
     */
    private volatile Set<String> mNumberList = new HashSet<String>();
    
    /**
     * Binds one number row. The number is shown trimmed and in red when it matches mNumber either
     * exactly or after normalizeNumberF. Phone rows show only the call button with a type label;
     * SIP rows also get message and video buttons when the number is not empty. Every button
     * checks for an active account and calls disableButton before acting.
     */
    private void intiNumberView(View view, NumberEntity numberEntity, boolean showDividerLine) {
        TextView numberType = (TextView) view.findViewById(R.id.number_type);
        TextView numberTv = (TextView) view.findViewById(R.id.number);
        ImageView callBtn = (ImageView) view.findViewById(R.id.callbtn);
        SDKVersionWrapper.instance().setBackgroundDrawable(callBtn, ColorHelper.getIconDrawable(mContext, R.drawable.tab_call));
        ImageView messageBtn = (ImageView) view.findViewById(R.id.messagebtn);
        ImageView videoCallBtn = (ImageView) view.findViewById(R.id.videocallbtn);
        String mimeType = numberEntity.getMimeType();
        // A null number becomes empty, which hides the call button below.
        String number = numberEntity.getPhoneNumber()==null?"":numberEntity.getPhoneNumber().trim();
        numberTv.setText(number);
        String normalizeNumber = PhoneNumberUtils.normalizeNumberF(number);
        String normalizeNumberF = PhoneNumberUtils.normalizeNumberF(mNumber);
        if (number.equals(mNumber) || normalizeNumber.equals(normalizeNumberF)) {
            numberTv.setTextColor(Color.RED);
        }
        if("vnd.android.cursor.item/phone_v2".equals(mimeType)){
            messageBtn.setVisibility(View.GONE);
            videoCallBtn.setVisibility(View.GONE);
            String type;
            int phoneTypeInt = numberEntity.getPhoneType();
            // Custom types carry their own label in the row; other types map to a built-in label.
            if (phoneTypeInt == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                type = numberEntity.getLabel();
            } else {
                ContactsDao.EditType phoneType = ContactsDao.getPhoneEditType(phoneTypeInt);
                type = phoneType.getLabel(mContext);
            }
            numberType.setText(type);
        }else if("vnd.android.cursor.item/sip_address".equals(mimeType)){
            numberType.setText(R.string.sip);
            if(!TextUtils.isEmpty(number)){
                messageBtn.setVisibility(View.VISIBLE);
                videoCallBtn.setVisibility(View.VISIBLE);
                SDKVersionWrapper.instance().setBackgroundDrawable(messageBtn, ColorHelper.getIconDrawable(mContext, R.drawable.detail_messages));
                SDKVersionWrapper.instance().setBackgroundDrawable(videoCallBtn, ColorHelper.getIconDrawable(mContext, R.drawable.detail_video_call));
                // The message button is disabled while mEnabled is false; its click handler does
                // not check the flag itself.
                messageBtn.setEnabled(mEnabled);
                final String dialNumber = number;
                messageBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG,"message:" + dialNumber);
                        // Numbers containing a comma are refused with a toast, see
                        // hasSpecialCharacters.
                        if(dialNumber == null || hasSpecialCharacters(dialNumber)) {
                            return;
                        }
                        if(AccountManager.instance().getActiveAccounts().length > 0){
                            disableButton();
                            // disableButton has already run, so even a tap that isFastDoubleClick
                            // filters out still starts the lockout.
                            if (!Utils.isFastDoubleClick()) {
                                Intent intent = new Intent(getActivity(), NewMessageDetailActivity.class);
                                // The conversation is keyed on this number and mAccountId; the
                                // title falls back to the number when no contact name is found for
                                // it.
                                MessagePair messagePair = new MessagePair(getActivity());
                                messagePair.add(getActivity(), dialNumber, mAccountId);
                                intent.putExtra("key_group", messagePair);
                                String title = ContactsDao.getDisplayNameBySipNumber(
                                        getActivity(), dialNumber);
                                if(TextUtils.isEmpty(title)) {
                                    title = dialNumber;
                                }
                                intent.putExtra("key_title", title);
                                getActivity().startActivity(intent);
                            }
                             
                        }else{
                            showToast(R.string.check_account_toast);
                        }
                    }
                });
                videoCallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG,"call:" + dialNumber);
                        if(!mEnabled){
                            Log.i(TAG,"call: disabled");
                            return;
                        }
                        if(AccountManager.instance().getActiveAccounts().length > 0){
                            disableButton();
                            if (!Utils.isFastDoubleClick()) {
                                int accountId = -1;
                                // Only the number this screen was opened for reuses mAccountId;
                                // any other number dials with -1.
                                if (!TextUtils.isEmpty(dialNumber) && dialNumber.equals(mNumber)) {
                                    accountId = mAccountId;
                                }
                                // Differs from the call button's DialUtils.call only in the fifth
                                // argument, true here.
                                DialUtils.call(mContext, dialNumber, accountId, true, true, true);
                            }
                        }else{
                            showToast(R.string.check_account_toast);
                        }
                    }
                });
            }else{
                messageBtn.setVisibility(View.GONE);
                videoCallBtn.setVisibility(View.GONE);
            }
            
        }
        // The call button appears for either mime type whenever there is a number.
        if(!TextUtils.isEmpty(number)){
            callBtn.setVisibility(View.VISIBLE);
            callBtn.setEnabled(mEnabled);
            final String dialNumber = number;
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"call:" + dialNumber);
                    if(!mEnabled){
                        Log.i(TAG,"call: disabled");
                        return;
                    }
                    if(AccountManager.instance().getActiveAccounts().length > 0){
                        disableButton();
                        if (!Utils.isFastDoubleClick()) {
                            int accountId = -1;
                            if (!TextUtils.isEmpty(dialNumber) && dialNumber.equals(mNumber)) {
                                accountId = mAccountId;
                            }
                            DialUtils.call(mContext, dialNumber, accountId, true, false, true);
                        }
                    }else{
                        showToast(R.string.check_account_toast);
                    }
                }
            });
        }else{
            callBtn.setVisibility(View.GONE);
        }
        // The caller passes false for the last row of the section.
        view.findViewById(R.id.dividerline).setVisibility(showDividerLine ? View.VISIBLE
                : View.GONE);
    }
    
    /**
     * True, after showing a toast, when the trimmed number contains a comma; empty or null input
     * returns false.
     */
    private boolean hasSpecialCharacters(String number) {
        if (!TextUtils.isEmpty(number) && number.trim().contains(",")) {
            showToast(R.string.special_characters);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Binds one call history row: date, number, media icon, duration and direction icon.
     */
    private void initCallHistoryView(View view, CallHistoryEntity ch,boolean showDividerLine) {
        TextView timeTv = (TextView) view.findViewById(R.id.time);
        TextView durationTv = (TextView) view.findViewById(R.id.duration_time);
        ImageView typeImage = (ImageView) view.findViewById(R.id.call_type);
        TextView numberTv = (TextView) view.findViewById(R.id.number);
        ImageView mediaType = (ImageView) view.findViewById(R.id.media_type);
        String dateText = TimeUtils.formatDate(mContext, ch.getDate());
        timeTv.setText(dateText);
        numberTv.setText(ch.getNumber());
        // When isFromOriginal is true the media icon is hidden; otherwise media type 0 shows audio
        // and any other value video.
        if(ch.isFromOriginal()){
            mediaType.setVisibility(View.GONE);
        }else{
            mediaType.setVisibility(View.VISIBLE);
            int type = ch.getMedia_type();
            if (type == 0) {
                mediaType.setImageResource(R.drawable.audio);
            } else {
                mediaType.setImageResource(R.drawable.video);
            }
        }
        String durationText;
        // A zero duration is shown as 00:00 without calling convertDuration.
        if (ch.getDuration() != 0) {
            durationText = TimeUtils.convertDuration(ch.getDuration());
        } else {
            durationText = "00:00";
        }
        durationTv.setText(durationText);
        int type = ch.getCall_type();
        if(type==CallLog.Calls.OUTGOING_TYPE){
            typeImage.setImageResource(R.drawable.calling);
        }else if(type==CallLog.Calls.INCOMING_TYPE){
            typeImage.setImageResource(R.drawable.ringing);
        }else if(type==CallLog.Calls.MISSED_TYPE){
            typeImage.setImageResource(R.drawable.miss_call);
        }else{
            typeImage.setImageResource(R.drawable.calling);
        }
        view.findViewById(R.id.dividerline).setVisibility(showDividerLine ? View.VISIBLE
                : View.GONE);
    }
    
    
    /**
     * Loader callbacks for the contact's Data rows. The query keeps only phone and SIP rows of
     * mContactId, sorted by sort_key ignoring case.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mNumberLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cursorLoader = new CursorLoader(
                    mContext,
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    "contact_id=? AND (mimetype =? OR mimetype =? )",
                    new String[] { mContactId+ "", "vnd.android.cursor.item/phone_v2","vnd.android.cursor.item/sip_address"},
                    "sort_key COLLATE NOCASE ");
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // No rows means the contact has no numbers or no longer exists. The list is cleared to
            // the header only, and a worker checks the Contacts table: if the row exists its name
            // and photo fill the header, otherwise the screen is closed.
            if (data == null||!data.moveToFirst()) {
                mNumberList = new HashSet<String>();
                if (mDataListAdapter != null) {
                    mDataListAdapter.notifyDataSetChanged(null, null);
                }
                ThreadManager.execute(new Runnable(){
                    @Override
                    public void run() {
                        // The fragment may have been detached before this worker runs.
                        if (getActivity() == null) {
                            return;
                        }
                        // We check if a main contact row for this contact
                        // exists. If not, we go back
                        Cursor cursor = getActivity().getContentResolver().query(
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                        mContactId), null, null, null, null);
                        try {
                            if(cursor!=null&&cursor.moveToFirst()){
                                mName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                mPhotoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                                mPhotoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                                mHandler.sendEmptyMessage(FRESH_NUMBER_LIST);
                            }else{
                                mHandler.sendEmptyMessage(FINISH_FORCONTACT_NOTFOUND);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                });
               return;
            }
            
            Log.i(TAG, "data:"+data.getCount());
            // Data rows expose the contact's name and photo columns, so the first row fills the
            // header.
            mName = data.getString(data.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            mPhotoUri = data.getString(data.getColumnIndex(ContactsContract.Data.PHOTO_URI));
            mPhotoId = data.getInt(data.getColumnIndex(ContactsContract.Data.PHOTO_ID));
            // The cursor is read on a background thread by CallHistoryLoader while the loader
            // still owns it and may close it mid-read.
            new CallHistoryLoader().execute(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };
    
    /**
     * Copy of one Data row, holding mime type, number, type code and custom label, so the adapter
     * does not depend on the cursor after loading.
     */
    private static class NumberEntity {
        private String mimeType;
        private String phoneNumber;
        private String label;
        private int phoneType;
        
        public NumberEntity(String mimeType,String phoneNumber,String label,int phoneType){
            this.mimeType =mimeType;   
            this.phoneNumber =phoneNumber; 
            this.label = label;    
            this.phoneType = phoneType;
        }

        /**
         * @return The mimeType.
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * @return The phoneNumber.
         */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * @return The label.
         */
        public String getLabel() {
            return label;
        }

        /**
         * @return The phoneType.
         */
        public int getPhoneType() {
            return phoneType;
        }
        
        
    }
    
    /**
     * Turns the loader's cursor into number rows and a call history list off the main thread, then
     * hands both to the adapter. A null result, from a closed cursor or any exception, clears both
     * lists.
     */
    private class CallHistoryLoader extends AsyncTask<Cursor, Void, Map<String,Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String,Object> doInBackground(Cursor... params) {
            CallHistoryDBHelper callHistoryDBHelper = null;
            Map<String,Object> map;
            try {
                if (params != null && params.length > 0) {
                    List<NumberEntity> numberEntityList =new ArrayList<NumberEntity>();
                    // A new set replaces mNumberList on each load. deleteCallHistory uses whatever
                    // set the last load left.
                    Set<String> numberSet = new HashSet<String>();
                    Cursor c = params[0];
                    // A closed or empty cursor skips the loop, leaving an empty number list and an
                    // empty number set.
                    if(!c.isClosed()&&c.moveToFirst()){
                        do {
                            String phoneNumber = c.getString(c
                                    .getColumnIndex("data1"));
                            String mimeType = c.getString(c
                                    .getColumnIndex("mimetype"));
                            int phoneType = c.getInt(c
                                    .getColumnIndex("data2"));
                            // For phone rows data1, data2 and data3 hold the number, type and
                            // label.
                            String label = c.getString(c.getColumnIndex("data3"));
                            NumberEntity entity = new NumberEntity(mimeType,phoneNumber,label,phoneType);
                            numberEntityList.add(entity);
                            // Both forms go into the set so history stored either way is found: a
                            // number whose normalized form differs adds two entries, an unchanged
                            // one adds one.
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                numberSet.add(phoneNumber);
                                String normalNumber = PhoneNumberUtils
                                        .normalizeNumberF(phoneNumber);
                                if (!TextUtils.equals(normalNumber, phoneNumber)) {
                                    numberSet.add(normalNumber);
                                }
                            }
                            // The loader may close the cursor while it is being read
                            if (c.isClosed()) {
                                // Abandons the load; onPostExecute then clears the adapter.
                                return null;
                            }
                        } while (c.moveToNext());
                    }
                    // Published before the history query so deleteCallHistory uses the same
                    // numbers the list shows.
                    mNumberList = numberSet;
                    callHistoryDBHelper = new CallHistoryDBHelper(mContext);
                    CallHistoryDao callHistoryDao = new CallHistoryDao(callHistoryDBHelper.open());
                    // History is looked up for every raw and normalized number at once.
                    List<CallHistoryEntity> callList = callHistoryDao.queryList(
                    		mContext,mNumberList.toArray(new String[mNumberList.size()]));
                    map = new HashMap<String,Object>();
                    map.put("callhistorylist", callList);
                    map.put("numberlist", numberEntityList);
                    return map;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The helper is closed on every path, including exceptions.
                if (callHistoryDBHelper != null) {
                    callHistoryDBHelper.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Map<String,Object> result) {
            List<CallHistoryEntity> callhistorylist = null;
            List<NumberEntity> numberlist = null;
            if(result !=null){
                callhistorylist = (List<CallHistoryEntity>) result.get("callhistorylist");
                numberlist = (List<NumberEntity>) result.get("numberlist");
            }
            // The first history entry whose number equals mNumber sets the account used when
            // dialing that number; with none, mAccountId keeps its previous value.
            if(callhistorylist!=null&&callhistorylist.size()>0){
                for (CallHistoryEntity ce : callhistorylist) {
                    if (!TextUtils.isEmpty(mNumber)
                            && mNumber.equals(ce.getNumber())) {
                        mAccountId = ce.getAccount_index();
                        break;
                    }
                }
            }
            if(mDataListAdapter!=null){
                mDataListAdapter.notifyDataSetChanged(numberlist,callhistorylist);
            }
        }
    }

    /**
     * Flat list of one header row, the number rows and, when there is history, a label row
     * followed by the history rows. With 2 numbers and 3 calls the count is 7: position 0 header,
     * 1 and 2 numbers, 3 label, 4 to 6 calls.
     */
    private class DataListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<NumberEntity> mNumberList;
        private List<CallHistoryEntity> mCallHistoryList;

        public DataListAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Replaces both lists; passing nulls leaves just the header.
         */
        public void notifyDataSetChanged(List<NumberEntity> numberlist,List<CallHistoryEntity> callHistoryList) {
            mNumberList = numberlist;
            mCallHistoryList = callHistoryList;
            super.notifyDataSetChanged();
        }
        
        /**
         * Replaces only the history list; null or empty removes the label and history rows.
         */
        public void notifyDataSetChanged(List<CallHistoryEntity> callHistoryList) {
            mCallHistoryList = callHistoryList;
            super.notifyDataSetChanged();
        }

        /**
         * Numbers and history count only when mNumberList is set, so before the first load or
         * after an empty load the list is just the header.
         */
        @Override
        public int getCount() {
            int size = 1;// Photo
            if (mNumberList != null) {
                size += mNumberList.size();
                if (mCallHistoryList != null && !mCallHistoryList.isEmpty()) {
                    size += 1;// HistoryLabel
                    size += mCallHistoryList.size();
                }
            }
            return size;
        }

        /**
         * Position 0 is the header and returns null. Positions 1 to n map to numbers; past that,
         * one more is skipped for the label. With 2 numbers, position 5 becomes 4, then 3, then 3
         * minus 2 = 1, the second call. The label position resolves to -1 and returns null.
         */
        @Override
        public Object getItem(int position) {
            if (position <= 0) {
                return null;
            } else {
                position -= 1;
                if (position >= 0 && mNumberList.size() > position) {
                    return mNumberList.get(position);
                } else {
                    position -= 1;
                    position = position - mNumberList.size();
                    if (position >= 0 && position < mCallHistoryList.size()) {
                        return mCallHistoryList.get(position);
                    }
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Header and label rows are inflated each time; number and history rows reuse convertView
         * only when its tag holds the matching layout id, as set on inflation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (position == 0) {
                view = mLayoutInflater.inflate(R.layout.contact_detail_item_photo, null);
                ImageView photoView = (ImageView) view.findViewById(R.id.imageView);
                TextView nameView = (TextView) view.findViewById(R.id.nameView);
                photoView.setImageBitmap(ContactsDao.getRoundBitmp(mContext,
                								mPhotoUri, mPhotoId, R.drawable.contacts_detail_user));
                nameView.setText(mName);
            } else if (position == mNumberList.size()+1) {
                view = mLayoutInflater.inflate(R.layout.contact_detail_item_historylabel, null);
            } else {
                Object item = getItem(position);
                if (item instanceof NumberEntity) {
                    NumberEntity numberEntity = (NumberEntity) item;
                    if(convertView!=null&&convertView.getTag()!=null
                            &&(Integer)convertView.getTag()==R.layout.contacts_detail_number_item){
                        view= convertView;
                    }else{
                        view= mLayoutInflater.inflate(R.layout.contacts_detail_number_item, null);
                        view.setTag(R.layout.contacts_detail_number_item);
                    }
                    // The last number row, at position n, hides its divider.
                    intiNumberView(view, numberEntity,position != mNumberList.size());
                } else if(item instanceof CallHistoryEntity) {
                    CallHistoryEntity entity = (CallHistoryEntity) item;
                    if(convertView!=null&&convertView.getTag()!=null
                            &&(Integer)convertView.getTag()==R.layout.contacts_detail_callhistory_item){
                        view= convertView;
                    }else{
                        view= mLayoutInflater.inflate(R.layout.contacts_detail_callhistory_item, null);
                        view.setTag(R.layout.contacts_detail_callhistory_item);
                    }
                    // The last row of the list hides its divider.
                    initCallHistoryView(view,entity,position != getCount()-1);
                }
            }
            return view;
        }

    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    /**
     * Closes the more menu when the sliding pane opens.
     */
    @Override
    public void onPanelOpened(View panel) {
        mTopbar.hidePopupWindow();
    }

    @Override
    public void onPanelClosed(View panel) {

    }

}
