/*
 * Shows the call history for one number as a single list: a name header, a number row with call,
 * message and video buttons, a label row, then the call entries. Entries are loaded off the main
 * thread by CallHistoryLoader and handed to DataListAdapter, which builds all rows. Loading starts
 * on each resume and, while resumed, on each call-history-change broadcast through fresh(), which
 * batches bursts of notifications. The top bar menu adds or edits a contact, asking for contacts
 * permission first, or deletes the number's history after a confirmation. The delete runs on a
 * ThreadManager worker and reports back to mHandler, which refreshes missed-call indicators and
 * leaves the screen on success.
 */
package com.garnelio.callhistory.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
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
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.TimeUtils;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.common.view.SimpleSlidingPaneLayout;
import com.garnelio.common.view.TabView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.contacts.ui.ContactDetailFragment;
import com.garnelio.contacts.ui.ContactsEditFragment;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.phone.manager.PhoneService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Of the PanelSlideListener callbacks, only onPanelOpened acts, by closing the top bar popup; the
 * listener is added in onCreateView and removed in onDestroyView.
 */
public class CallHistoryDetailFragment extends Fragment implements SimpleSlidingPaneLayout.PanelSlideListener{
    
    private static final String TAG = "CallHistoryDetailFragment";
    /**
     * Message code the delete worker sends to mHandler; arg1 carries 1 when
     * CallHistoryDao.deleteHistory returned true and 0 otherwise.
     */
    private static final int DELETE_CALLHISTORY_COMPLETELY = 1;
    
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private DataListAdapter mDataListAdapter;
    private SimpleOptionView mTopbar;
    private ListView mListView;
    private String mNumber;
    private String mName;
    /**
     * Values above 0 switch the menu's first item and its click handler from add-to-contact to
     * edit-contact; -1 means no contact.
     */
    private long mContactId = -1;
    /**
     * Starts from the "account" argument (default -1), then onPostExecute replaces it with the
     * first loaded entry's account index; dialing and messaging use it.
     */
    private int mAccountId;
    /**
     * When true, the number row shows only the call button and hides message and video.
     */
    private boolean mIsfromlocalhistory;
    /**
     * True from onCreate until the first onResume clears it, so the contact lookup in onResume
     * runs only on later resumes.
     */
    private boolean mCreate;
    /**
     * Change notifications counted since the last reload; reset to 0 when the 20th arrives or when
     * the delayed reload runs.
     */
    private int mCount = 0;
    
    private IntentFilter mIntentFilter;
    /**
     * Lets onPause unregister only after onResume actually registered.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Runs fresh() for the history-change action that mIntentFilter (built in onCreate) selects;
     * it is registered only between onResume and onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.app.softphone.callhistory_change".equals(action)) {
            	fresh();
            }
        }
    };
    
    private Handler mObserverHandler = new Handler();
    /**
     * Its onChange also goes through fresh(), so it follows the same batching as the broadcast
     * receiver.
     */
    private ContentObserver mCallLogObserver = new ContentObserver(mObserverHandler) {
        @Override
        public void onChange(boolean selfChange) {
        	fresh();
        }
    };
    
    private void showToast(int id){
        Toast.makeText(getActivity(), id, 0).show();
    }
    
    /**
     * Handler created with the fragment; it both handles delete results and runs the delayed
     * reload posted by fresh(), which lets fresh() cancel a pending reload with removeCallbacks.
     */
    private android.os.Handler mHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DELETE_CALLHISTORY_COMPLETELY:
                Log.i(TAG, "delete finish");
                // The missed-call tab badge and the PhoneService notification are refreshed
                // whether the delete succeeded or failed.
                TabView.notifyMisscallUnread(getActivity());
                if(PhoneService.isReady()){
                    PhoneService.instance().showMisscallUnreadNotification(true);
                }
                // On success the screen leaves through onBackPressed; the null check covers a
                // fragment detached before the worker finished.
                if (msg.arg1 == 1) {
                    showToast(R.string.delete_successfully);
                    if(getActivity() != null){
                        getActivity().onBackPressed();
                    }
                }else {
                    showToast(R.string.delete_failed);
                }
                break;
            }
        }
    };
    
    /**
     * The reload posted by fresh() that has not run yet, or null when none is pending.
     */
    private Runnable mRunnable;
    
    // Coalesces change notifications: reloads after a short delay, or at once after 20 pending changes
    private void fresh(){
    	// Each call cancels the pending reload before deciding. Example: notifications at 0, 500
    	// and 1000 ms leave mCount at 3 and give one load at 2500 ms, after which the runnable
    	// resets mCount to 0.
    	mCount++;
		if(mRunnable != null){
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
		}
		// A steady stream would keep pushing the delay back, so the 20th pending notification
		// loads at once instead of waiting.
		if(mCount == 20){
			ThreadManager.execute(new Runnable() {
				
				@Override
				public void run() {
					// Skips the load when the fragment is no longer added, since the loader's
					// result goes to this fragment's adapter.
					if(CallHistoryDetailFragment.this.isAdded()){
						new CallHistoryLoader().execute(mNumber);
					}
				}
			});
			mCount = 0;
		}else{
			mRunnable = new Runnable() {
				@Override
				public void run() {
					mCount = 0;
					// Any exception from starting the loader is printed and dropped, so the
					// handler goes on processing messages.
					try{
						if(CallHistoryDetailFragment.this.isAdded()){
							new CallHistoryLoader().execute(mNumber);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			};
			mHandler.postDelayed(mRunnable, 1500);
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        mCreate = true;
        mContext = this.getActivity();
        // This inflater builds the number row in getNumberView; the adapter keeps its own.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(getArguments() != null){
            mNumber = getArguments().getString("number");
            mName = getArguments().getString("name");
            // -1 is kept until a loaded entry supplies an account index.
            mAccountId = getArguments().getInt("account", -1);
            mIsfromlocalhistory = getArguments().getBoolean("isfromlocalhistory", false);
        }
        // A number is required; a missing or empty "number" argument stops creation with a
        // RuntimeException.
        if(TextUtils.isEmpty(mNumber)){
            throw new RuntimeException("Callhistory number not found");
        }
        // One action filter shared by each register and unregister of mBroadcastReceiver.
        mIntentFilter = new IntentFilter("com.app.softphone.callhistory_change");
    }
    
    /**
     * Pairs three menu texts with three icons, the last being cancel; positions 0 and 1 are
     * handled in initTopbar, position 2 does nothing. When the text array does not have exactly as
     * many entries as icons, an empty menu is returned instead.
     */
    private List<SimpleOptionView.MenuItem> getMenuItemList(){
        List<SimpleOptionView.MenuItem> menuList = new ArrayList<SimpleOptionView.MenuItem> ();
        CharSequence[] item = mContext.getResources().getTextArray(R.array.callhistory_detail_menu_addtocontact);
        int [] menuIcon = {R.drawable.contacts_detail_add_to_contacts, 
        		R.drawable.contacts_detail_more_trash, R.drawable.contacts_detail_more_cancel};
        if(mContactId > 0){
            item = mContext.getResources().getTextArray(R.array.callhistory_detail_menu_editcontact);
            menuIcon = new int[]{R.drawable.contacts_detail_more_edit,
            				R.drawable.contacts_detail_more_trash, R.drawable.contacts_detail_more_cancel};
        }
        if(item == null || item.length != menuIcon.length){
            return menuList;
        }
        for(int i = 0; i < item.length; i++){
            SimpleOptionView.MenuItem menuItem = new SimpleOptionView.MenuItem(-1, menuIcon[i], item[i]);
            menuList.add(menuItem);
        }
        return menuList;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Number and name are read again here; an empty name falls back to the number, so the
        // header shows the number when no name was given.
        if(getArguments() != null){
            mNumber = getArguments().getString("number");
            mName = getArguments().getString("name");
        }
        if(TextUtils.isEmpty(mNumber)){
            throw new RuntimeException("Callhistory number not found");
        }
        if(TextUtils.isEmpty(mName)){
        	mName = mNumber;
        }
        // Inflates the contact detail layout, which supplies the top bar and list this screen
        // needs.
        mView = inflater.inflate(R.layout.contact_detail_fragment, null);
        mTopbar = (SimpleOptionView) mView.findViewById(R.id.topbar);
        mTopbar.setTitle(R.string.detail);
        mTopbar.setBackOption(true);
        initTopbar();
        mListView = (ListView) mView.findViewById(R.id.listview);
        mDataListAdapter = new DataListAdapter(mContext);
        mListView.setAdapter(mDataListAdapter);
        if(this.getActivity() instanceof SlidingBaseActivity){
            ((SlidingBaseActivity) getActivity()).addPanelSlideListener(this);
        }
        return mView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(this.getActivity() instanceof SlidingBaseActivity){
            ((SlidingBaseActivity) getActivity()).rmPanelSlideListener(this);
        }
    }
    
	/**
	 * Needs mView, so it has effect only after onCreateView has inflated the layout.
	 */
	private void initTopbar(){
        if(mView != null){
            mTopbar.setMoreOption(true, getMenuItemList(), new AdapterView.OnItemClickListener() {
                @SuppressLint("NewApi")
    			@Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                	// The popup is closed before any action, including the cancel item, which has
                	// no case below.
                	mTopbar.hidePopupWindow();
                    switch(position){
                    case 0:
                    	if(mContactId > 0){//edit contact
                    		if(getActivity() instanceof HomeActivity){
                                // Without contacts permission the action is not run; the request
                                // codes 1000004 (edit) and 1000003 (add) let
                                // onRequestPermissionsResult resume the right action once granted.
                                if (!PermissionUtil.hasContactPermission(getActivity())) {
                                    requestPermissions(PermissionUtil.PERMISSION_CONTACTS, 1000004);
                                    return;
                                }
                                editContact();
                    		}
                    	}else{// add to contact
                    		if(getActivity() instanceof HomeActivity){
                                if (!PermissionUtil.hasContactPermission(getActivity())) {
                                    requestPermissions(PermissionUtil.PERMISSION_CONTACTS, 1000003);
                                    return;
                                }
                                addToNewContact();
                    		}
                    	}
                        break;
                    // Deletes only after the user confirms in the dialog opened by
                    // deleteCallHistory.
                    case 1:
                        deleteCallHistory(mNumber);
                        break;
                    }
                }
            });
        }
    }
    
    
	@SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The action runs only when PermissionUtil reports the returned permissions as granted;
        // other request codes are ignored.
        if (PermissionUtil.checkSelfPermission(permissions, getActivity())) {
            if (requestCode == 1000003) {
                addToNewContact();
            } else if (requestCode == 1000004) {
               editContact();
            }
        }
    }
    
    /**
     * Feeds setEnabled on the number row's buttons each time that row is built; onResume and
     * onHiddenChanged set it back to true.
     */
    private boolean mEnabled = true;
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When CommonUtils judges the fragment hidden the popup is closed; when shown with
        // mEnabled false, it is set true and the rows are rebuilt so the buttons pick it up.
        if(CommonUtils.isHiddenFragment(this, hidden)){
        	mTopbar.hidePopupWindow();
		}else{
		    if(!mEnabled){
		        mEnabled = true;
		        mDataListAdapter.notifyDataSetChanged();
		    }
		}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Utils.resetLastTime();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        // Closes an open delete confirmation when the screen stops; a deletion starts only from
        // its positive button.
        if(mRemoveDialog != null && mRemoveDialog.isShowing()){
            mRemoveDialog.dismiss();
        }
        Utils.resetLastTime();
    }
    
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        mEnabled = true;
        // On later resumes of a known number (the "-1" and "-2" values are shown as unknown
        // elsewhere), looks the number up in contacts. If it now belongs to a contact, for example
        // after Add to contact, this screen is swapped for ContactDetailFragment with that
        // contactId and number.
        if(!mCreate && !"-1".equals(mNumber) && !"-2".equals(mNumber)){
            Map<String, Object> info = ContactsDao.getContactsPhoneMap(getActivity(), mNumber);
            if(info!=null){
                final Long contactId = (Long)info.get("contact_id");
                if(contactId!=null && contactId > 0){
                    final Fragment fragment = new ContactDetailFragment();
                    Bundle b = new Bundle();
                    b.putLong("contactId", contactId);
                    b.putString("number", mNumber);
                    fragment.setArguments(b);
                    // On O and above the swap is posted to run after onResume returns, so this
                    // call still starts the loader and registers the receiver; below O a
                    // successful replaceFragment returns at once and skips both.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                        new Handler().post(new Runnable() {           
                            @Override
                            public void run() {
                                ((HomeActivity)getActivity()).replaceFragment(CallHistoryDetailFragment.this, fragment);
                            }
                        });
                    }else{
                        if(((HomeActivity)getActivity()).replaceFragment(this, fragment)){
                            return;
                        }
                    }
                }
            }
        }else{
        	mCreate = false;
        }
        Log.i(TAG, "CallHistoryLoader");
        // Reloads on every resume because history changes while paused are not received.
        new CallHistoryLoader().execute(mNumber);
        getActivity().registerReceiver(mBroadcastReceiver, mIntentFilter);
        mReceiverRegistered = true;
    }
    
    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Below O, an onResume that replaced this screen returned before registering.
        if (mReceiverRegistered) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mReceiverRegistered = false;
        }
    }
    
    /**
     * Opens the contact editor with the number as the only entry of the "NewSipAdress" list and
     * "isDialContact" set; nothing happens outside HomeActivity.
     */
    private void addToNewContact(){
        if(getActivity() instanceof HomeActivity){
            ContactsEditFragment contactsEditFragment = new ContactsEditFragment();
            Bundle b = new Bundle();
            ArrayList<String> numberlist = new ArrayList<String>();
            numberlist.add(mNumber);
            b.putStringArrayList("NewSipAdress", numberlist);
            b.putBoolean("isDialContact", true);
            contactsEditFragment.setArguments(b);
            ((HomeActivity)getActivity()).startFragment(contactsEditFragment, true);
        }
    }
    
    
    /**
     * Kept so onStop can close the confirmation if it is still showing.
     */
    private AlertDialog mRemoveDialog;
    /**
     * Confirmation dialog; Yes deletes the number's history on a ThreadManager worker. The finally
     * block makes sure mHandler always gets a message: if deleteHistory throws, arg1 is still 0,
     * so the failure toast shows before the exception leaves the worker.
     */
    private void deleteCallHistory(final String number){
        mRemoveDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_callhistory)
                .setMessage(R.string.delete_callhistory_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = DELETE_CALLHISTORY_COMPLETELY;
                                try{
                                    boolean result = CallHistoryDao.deleteHistory(mContext, number);
                                    msg.arg1 = result ? 1 : 0;
                                }finally{
                                	mHandler.sendMessage(msg);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    
                    }
                }).create();
        mRemoveDialog.show();
    }
    
    /**
     * Opens the contact editor for mContactId, only inside HomeActivity.
     */
    private void editContact(){
        if(getActivity() instanceof HomeActivity){
            ContactsEditFragment contactsEditFragment = new ContactsEditFragment();
            Bundle b = new Bundle();
            b.putLong("contactId", mContactId);
            contactsEditFragment.setArguments(b);
            ((HomeActivity)getActivity()).startFragment(contactsEditFragment, true);
        }
    }
    
    private void disableButton(){
    }
    
    /**
     * Builds a new number row on each call. "-1" and "-2" show the unknown-number text and
     * "anonymous" shows itself; these three get no buttons. Other numbers always get the call
     * button, plus message and video unless opened from local history; each listener uses the
     * number given here.
     */
    private View getNumberView(final String number){
        android.util.Log.d("sss", "getNumberView");
        View view = mLayoutInflater.inflate(R.layout.callhistory_detail_number_item, null);
        TextView numberTv = (TextView) view.findViewById(R.id.number);
        final ImageView callBtn = (ImageView) view.findViewById(R.id.callbtn);
        SDKVersionWrapper.instance().setBackgroundDrawable(callBtn, ColorHelper.getIconDrawable(mContext, R.drawable.tab_call));
        final ImageView messageBtn = (ImageView) view.findViewById(R.id.messagebtn);
        final ImageView videoCallBtn = (ImageView) view.findViewById(R.id.videocallbtn);
        SDKVersionWrapper.instance().setBackgroundDrawable(videoCallBtn, ColorHelper.getIconDrawable(mContext, R.drawable.detail_video_call));
        if("anonymous".equals(number) || "-1".equals(number)|| "-2".equals(number)){
            if("-1".equals(number)|| "-2".equals(number)){
                numberTv.setText(R.string.unknown_number);
            }else{
                numberTv.setText(number);
            }
            callBtn.setVisibility(View.GONE);
            messageBtn.setVisibility(View.GONE);
            videoCallBtn.setVisibility(View.GONE);
        }else{
            numberTv.setText(number);
            if(mIsfromlocalhistory){
                messageBtn.setVisibility(View.GONE);
                videoCallBtn.setVisibility(View.GONE);
            }else{
                messageBtn.setVisibility(View.VISIBLE);
                videoCallBtn.setVisibility(View.VISIBLE);
                SDKVersionWrapper.instance().setBackgroundDrawable(messageBtn, ColorHelper.getIconDrawable(mContext, R.drawable.detail_messages));
                SDKVersionWrapper.instance().setBackgroundDrawable(videoCallBtn, ColorHelper.getIconDrawable(mContext, R.drawable.detail_video_call));
                messageBtn.setEnabled(mEnabled);
                messageBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "message:"+number);
                        // Each button needs at least one active account and otherwise shows the
                        // check-account toast.
                        if(AccountManager.instance().getActiveAccounts().length > 0){
                            disableButton();
                            // Stops here when Utils.isFastDoubleClick, given a 5000 ms window,
                            // returns true.
                            if(Utils.isFastDoubleClick(5 * 1000L)){
                                return;
                            }
                            Intent intent = new Intent(getActivity(), NewMessageDetailActivity.class);
                            MessagePair messagePair = new MessagePair(getActivity());
                            // The conversation is built from this number and mAccountId and opened
                            // with the number as title.
                            messagePair.add(getActivity(), number, mAccountId);
                            intent.putExtra("key_group", messagePair);
                            intent.putExtra("key_title", number);
                            getActivity().startActivity(intent);
                        }else{
                            showToast(R.string.check_account_toast);
                        }
                    }
                });
                videoCallBtn.setEnabled(mEnabled);
                videoCallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "videocall:"+number);
                        if(AccountManager.instance().getActiveAccounts().length > 0){
                            disableButton();
                            // After dialing, call and video are disabled so repeat taps do
                            // nothing; they come back enabled (per mEnabled) when the adapter next
                            // builds the number row.
                            callBtn.setEnabled(false);
                            videoCallBtn.setEnabled(false);
                            // Same call as the audio button except the fifth argument, which is
                            // true here and false there.
                            DialUtils.call(mContext, number, mAccountId, true, true, true);
                        }else{
                            showToast(R.string.check_account_toast);
                        }
                    }
                });
            }
            callBtn.setEnabled(mEnabled);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "call:"+number);
                    if(AccountManager.instance().getActiveAccounts().length > 0){
                        disableButton();
                        callBtn.setEnabled(false);
                        videoCallBtn.setEnabled(false);
                        DialUtils.call(mContext, number, mAccountId, true, false, true);
                    }else{
                        showToast(R.string.check_account_toast);
                    }
                }
            });
        }
        // Divider hidden on the number row.
        view.findViewById(R.id.dividerline).setVisibility(View.GONE);
        return view;
    }
    
    /**
     * Fills a recycled or new entry row; a null entry leaves the view untouched. The media icon is
     * hidden for entries where isFromOriginal is true, otherwise media type 0 shows audio and any
     * other value video. A zero duration shows "00:00". Call types other than incoming and missed,
     * outgoing included, use the outgoing icon.
     */
    private void initCallHistoryView(View view, CallHistoryEntity ch, boolean divider){
        if(ch != null){
            TextView timeTv = (TextView) view.findViewById(R.id.time);
            TextView durationTv = (TextView) view.findViewById(R.id.duration_time);
            ImageView typeImage = (ImageView) view.findViewById(R.id.call_type);
            ImageView mediaType = (ImageView) view.findViewById(R.id.media_type);

            TextView numberTv = (TextView) view.findViewById(R.id.number);
            
            String dateText = TimeUtils.formatDate(mContext, ch.getDate());
            timeTv.setText(dateText);
            String number = ch.getNumber();
            if("-1".equals(number) || "-2".equals(number)){
                numberTv.setText(R.string.unknown_number);
            }else{
                numberTv.setText(ch.getNumber());
            }
            if(ch.isFromOriginal()){
            	mediaType.setVisibility(View.GONE);
            }else{
            	mediaType.setVisibility(View.VISIBLE);
            	int type = ch.getMedia_type();
            	if(type == 0){
            		mediaType.setImageResource(R.drawable.audio);
            	}else{
            		mediaType.setImageResource(R.drawable.video);
            	}
            }
            String durationText = "00:00";
            if(ch.getDuration() != 0){
                durationText = TimeUtils.convertDuration(ch.getDuration());
            }
            durationTv.setText(durationText);
            int type = ch.getCall_type();
            if(type == CallLog.Calls.OUTGOING_TYPE){
                typeImage.setImageResource(R.drawable.calling);
            }else if(type == CallLog.Calls.INCOMING_TYPE){
                typeImage.setImageResource(R.drawable.ringing);
            }else if(type == CallLog.Calls.MISSED_TYPE){
                typeImage.setImageResource(R.drawable.miss_call);
            }else{
                typeImage.setImageResource(R.drawable.calling);
            }
            view.findViewById(R.id.dividerline).setVisibility(divider ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    /**
     * Closes the top bar popup when the sliding panel opens.
     */
    @Override
    public void onPanelOpened(View panel) {
        mTopbar.hidePopupWindow();
    }

    @Override
    public void onPanelClosed(View panel) {
    }
    
    /**
     * Set in onCreateView; initTopbar does nothing while it is null.
     */
    private View mView;
    
    /**
     * Rows 0 to 2 are fixed headers and later rows are call entries; all rows read the fragment's
     * mNumber, mName and settings.
     */
    private  class DataListAdapter extends BaseAdapter{
        
        LayoutInflater mLayoutInflater;
        
        List<CallHistoryEntity> mCallHistoryList;
        
        public DataListAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }
        
        /**
         * Swaps in the loaded list, which may be null, and then triggers a redraw.
         */
        public void notifyDataSetChanged(List<CallHistoryEntity> list){
            mCallHistoryList = list;
            super.notifyDataSetChanged();
        }
        
        // Three header rows (name, number, history label) precede the call history entries
        @Override
        public int getCount() {
            // With a null list only the three headers remain. Example: 5 entries give 8 rows, with
            // entries at positions 3 to 7.
            return (mCallHistoryList == null ? 0 : mCallHistoryList.size())  + 3;
        }

        @Override
        public CallHistoryEntity getItem(int position) {
            // Header positions return null; position 3 maps to list index 0.
            return position > 2 ? mCallHistoryList.get(position - 3) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Header rows are inflated fresh and left without a tag, so the tag check below never
            // reuses a header view as an entry row.
            if(position == 0){
                view = mLayoutInflater.inflate(R.layout.contact_detail_item_photo, null);
                TextView mNameView = (TextView) view.findViewById(R.id.nameView);
                if("-1".equals(mNumber)|| "-2".equals(mNumber)){
                    mNameView.setText(R.string.unknown_caller);
                }else{
                    mNameView.setText(mName);
                }
            }else if(position == 1){
                view = getNumberView(mNumber);
            }else if(position == 2){
                view = mLayoutInflater.inflate(R.layout.contact_detail_item_historylabel, null);
            }else{
                CallHistoryEntity ch = getItem(position);
                // Only the last row hides its divider; with 8 rows, position 7 gets divider false.
                boolean divider = position != getCount() -1;
                // A convertView is reused only when its tag is the entry layout id set just below.
                if(convertView == null || convertView.getTag() == null || ((Integer) convertView.getTag() != R.layout.contacts_detail_callhistory_item)){
                    view = mLayoutInflater.inflate(R.layout.contacts_detail_callhistory_item, null);
                    view.setTag(R.layout.contacts_detail_callhistory_item);
                }else{
                    view = convertView;
                }
                initCallHistoryView(view, ch, divider);
            }
            return view;
        }
    }
    
    /**
     * Queries the entries for a single number on a background thread and hands them to the adapter
     * on the main thread.
     */
    private class CallHistoryLoader extends AsyncTask<String, Void, List<CallHistoryEntity>> {
        @Override
        protected List<CallHistoryEntity> doInBackground(String... value) {
            List<CallHistoryEntity> list = null;
            // An empty or missing number skips the query and yields null.
            if(value != null && value.length > 0 && !TextUtils.isEmpty(value[0])){
                CallHistoryDBHelper helper = new CallHistoryDBHelper(mContext);
                try{
                    CallHistoryDao dao = new CallHistoryDao(helper.open());
                    String[] numbers = { value[0] };
                    list = dao.queryList(mContext, numbers);
                }catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    helper.close();
                }
            }
            return list;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(List<CallHistoryEntity> result) {
            // Takes the account index from the first entry only, and only when the list is not
            // empty.
            if(result != null && result.size() > 0){
                mAccountId = result.get(0).getAccount_index();
            }
            // A null result leaves just the three header rows.
            mDataListAdapter.notifyDataSetChanged(result);
        }
    }
}
