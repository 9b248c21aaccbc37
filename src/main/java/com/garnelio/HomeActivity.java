package com.garnelio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.contacts.ui.ContactsListFragment;
import com.garnelio.message.ui.MessageFragment;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.ui.ConferenceFragment;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.phone.ui.DialerFragment;
import com.garnelio.recorder.ui.NewRecordListFragment;
import com.garnelio.settings.ui.AddAccountTypeFragment;
import com.garnelio.settings.ui.NewSettingsFragment;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;
import com.garnelio.upgrade.VersionManager;

public class HomeActivity extends SlidingAccountActivity implements View.OnClickListener, PreferenceFragment.OnPreferenceStartFragmentCallback, ISettingsUiObserver, DialerFragment.CallBack {
    private static final String TAG = "HomeActivity";
    private final String CONTACTS_TAG = "contacts";
    private final String CONFERENCE_TAG = "confernces";
    private final String DIAL_TAG = "dial";	
    private final String MESSAGE_TAG = "message";
    private final String SETTINGS_TAG = "settings";
    private final String OTHER_TAG = "other";
    
    private ContactsListFragment mContactsListFragment;
    private ConferenceFragment mConferenceFragment;
    private MessageFragment mMessageFragment;
    private NewSettingsFragment mSettingsFragment;
    private DialerFragment mDialerFragment;
    
    private CharSequence mInputText;
    
    private RelativeLayout mContactsLayout;
    private RelativeLayout mConferenceLayout;
    private RelativeLayout mMessageLayout;
    private RelativeLayout mSettingLayout;
    private RelativeLayout mKeyBoardLayout;
    private MyBroadcastReceiver mUnreadMessageReceive;
    private ImageView mContactsView;
    private ImageView mConferenceView;
    private ImageView mMessageView;
    private ImageView mKeyBoardView;
    private ImageView mSettingView;
    private TextView mUnreadCount;
    private LinearLayout mLeftLinearLayout;
    private LinearLayout mLeftBtnLinearLayout;
    private LinearLayout mDialLinearLayout;
    // dial button
    private LinearLayout mDialBtnLinearLayout;
    
    private TextView mContactsText;
    private TextView mConferenceText;
    private TextView mKeyBoardText;
    private TextView mMessageText;
    private TextView mSettingText;
    
    public boolean mOnCreate = false;
    
    private boolean mIsExit = false;
    private boolean mIsMoveToBack = false;
    private LinearLayout mTableBar;
    
    private VersionManager mVersionManager;
       
    public static boolean ISBACKFORSAVE = false;

    private void showToast(int idResource) {
        Toast.makeText(this, idResource, 0).show();
    }
   
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG + "  onCreate");

        mOnCreate = true;
        checkRingingLine();
        mVersionManager = VersionManager.instance(this);
        mVersionManager.checkUpdateVersion(false);
        
        setContentView(R.layout.call_main_layout);
        initRes();
        
        initTableBar();
        
        mUnreadMessageReceive = new MyBroadcastReceiver(); 
        IntentFilter filter = new IntentFilter("com.garnelio.unread_message");
        registerReceiver(mUnreadMessageReceive, filter);
        
        createViewsAndFragments();
        SettingUiObserverController.attachObserver(this); 
        checkDial();
        
        checkItem(getIntent());
    }
    
    private void checkItem(Intent intent) {
    	String item = intent.getStringExtra("item");
    	if(item!=null&&item.equals(MESSAGE_TAG)) {
    		mMessageLayout.performClick();
    	}
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState");
	}
    private void checkRingingLine(){
        if(getIntent().getBooleanExtra("linebusy", false)){
            getIntent().putExtra("linebusy", false);
            Intent intent = new Intent(this,CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else if(getIntent().getBooleanExtra("changelanguage", false)||getIntent().getBooleanExtra("changetheme", false)){
            LineObj ringLine = LineStatusBase.instance().getRingingLine();
            if(ringLine!=null){
                Intent intent = new Intent(this,CallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private void checkDial() {
        Intent intent = getIntent();
        boolean dial= intent.getBooleanExtra("dial", false); 
        if(dial) {
        	intent.removeExtra("dial");
        	if(mDialerFragment!=null&&mDialerFragment.isHidden())
        		doKeyPadClick();
        	if(mDialerFragment!=null&&!mDialerFragment.isKeyBoardShow()) 
                doKeyPadClick();
        }
        String number=intent.getStringExtra("dialnumber"); 
        boolean needdialplan=intent.getBooleanExtra("needdialplan", false);
        boolean isVideo=intent.getBooleanExtra("isVideo", false);
        int accountId=intent.getIntExtra("accountid", -1);
        if(!TextUtils.isEmpty(number)&&mDialerFragment!=null) {
            Log.i(TAG + "  checkDial number:" + number);
            mDialerFragment.dialIndirect(number,accountId, needdialplan, isVideo);
        }
    }

    @Override
    public void checkReadMisscall(){
        boolean readMisscall=getIntent().getBooleanExtra("readMisscall", false);
        if(readMisscall) {
        	getIntent().putExtra("readMisscall", false);
        	closePane();
        	if(mDialerFragment.isHidden()) {
        	    unSelectedAllBtn();
        	    showFragment(mDialerFragment);
        	}
        	showMisscall();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        unregisterReceiver(mUnreadMessageReceive);
        SettingUiObserverController.detachObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
    	Log.i(TAG + "  onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        checkReadMisscall();
        checkItem(intent);
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                checkDial();
            }
    	}, 500);
        
    }
    
    private void createViewsAndFragments() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        mContactsListFragment = (ContactsListFragment)fm.findFragmentByTag(CONTACTS_TAG);
        mMessageFragment = (MessageFragment)fm.findFragmentByTag(MESSAGE_TAG);
        mSettingsFragment = (NewSettingsFragment)fm.findFragmentByTag(SETTINGS_TAG);
        mDialerFragment = (DialerFragment)fm.findFragmentByTag(DIAL_TAG);
        mConferenceFragment = (ConferenceFragment)fm.findFragmentByTag(CONFERENCE_TAG);
        if(mContactsListFragment == null) {
            Log.i(TAG, "createViewsAndFragments");
            mContactsListFragment = new ContactsListFragment();
            mMessageFragment = new MessageFragment();
            mSettingsFragment = new NewSettingsFragment();
            mConferenceFragment = new ConferenceFragment();
            mDialerFragment = new DialerFragment();
            transaction.add(R.id.fragment_content, mContactsListFragment, CONTACTS_TAG);
            transaction.add(R.id.fragment_content, mMessageFragment, MESSAGE_TAG);
            transaction.add(R.id.fragment_content, mSettingsFragment, SETTINGS_TAG);
            transaction.add(R.id.fragment_content, mConferenceFragment, CONFERENCE_TAG);
            transaction.add(R.id.fragment_content, mDialerFragment, DIAL_TAG);
        }
        
        transaction.hide(mContactsListFragment);
        transaction.hide(mMessageFragment);
        transaction.hide(mSettingsFragment);
        transaction.hide(mConferenceFragment);
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
    
    
    @Override
    public void onBackPressed() {
    	if(mContactsListFragment!=null&&mContactsListFragment.onBackPressed()) return;
    	if(mConferenceFragment!=null&&mConferenceFragment.onBackPressed()) return;
    	if(mMessageFragment!=null&&mMessageFragment.onBackPressed()) return;
    	if(mDialerFragment!=null&&mDialerFragment.onBackPressed()) return;
    	Fragment fragment = getFragmentManager().findFragmentByTag(OTHER_TAG);
        if(fragment instanceof NewRecordListFragment) {
        	NewRecordListFragment nrFragment = (NewRecordListFragment)getFragmentManager().findFragmentByTag(OTHER_TAG);
        	if(nrFragment.onBackPressed()) return;
        }
        hideSoft();
    	super.onBackPressed();
    }
    
    private void hideSoft() {
    	InputMethodManager imm =(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
    	try {
   		 imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		} catch (Exception e) {
		}
    }
    public void finishDirect() {
    	mIsExit = true;
    	super.finish();
    }
    @Override
    public void finish() {
        if (!mIsExit) {
            mIsExit = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(2000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mIsExit = false;
                }
            }.start();
            showToast(R.string.exit_toast);
        }
        else {
            moveTaskToBack(true);
            mIsMoveToBack = true;
        }
    }
    
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        if(mIsMoveToBack) {
            mIsMoveToBack = false;
            if(mContactsListFragment != null){
                mContactsListFragment.reloadContactInfo(); 
            }
            if(mDialerFragment != null){
                mDialerFragment.reloadContactInfo();
            }
        }
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        mVersionManager.onStop();
    }

    private void initTableBar() {
    	mTableBar = (LinearLayout) findViewById(R.id.table_bar);
		mTableBar.setBackgroundColor(ColorsController.getBottomBgColor(this));
	}

	private void initRes(){
        // Main navigation
        mContactsLayout = (RelativeLayout)findViewById(R.id.contacts_layout);
        mContactsView = (ImageView)findViewById(R.id.contacts_view);
        int selectColor = ColorsController.getDefaultColor(this);
        int unSelectColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(this, R.attr.tab_icon_unselected_color));
        SDKVersionWrapper.instance().setBackgroundDrawable(mContactsView, ColorHelper.getDefaultStateListDrawable(this, 
        		R.attr.ab_contacts_selected, R.attr.ab_contacts_normal, unSelectColor));
        mContactsText = (TextView)findViewById(R.id.contacts_text);
        mContactsText.setTextColor(ColorHelper.getColorStateList(this, selectColor, unSelectColor));
        mConferenceLayout = (RelativeLayout)findViewById(R.id.conference_layout);
        mConferenceView = (ImageView)findViewById(R.id.conference_view);
        SDKVersionWrapper.instance().setBackgroundDrawable(mConferenceView, ColorHelper.getDefaultStateListDrawable(this, 
        		R.attr.ab_conference_selected, R.attr.ab_conference_normal, unSelectColor));
        mConferenceText = (TextView)findViewById(R.id.conference_text);
        mConferenceText.setTextColor(ColorHelper.getColorStateList(this, selectColor, unSelectColor));
        mLeftLinearLayout = (LinearLayout)findViewById(R.id.left_layout);
        mLeftBtnLinearLayout = (LinearLayout)findViewById(R.id.left_btn_layout);
        mKeyBoardLayout = (RelativeLayout)findViewById(R.id.keyboard_layout);
        mKeyBoardView = (ImageView) findViewById(R.id.keyboard_view);
        SDKVersionWrapper.instance().setBackgroundDrawable(mKeyBoardView, ColorHelper.getDefaultStateListDrawable(this, 
        		R.attr.ab_keypad_selected_down, R.attr.ab_keypad_selected_up, R.attr.ab_keypad_unselected_up, unSelectColor));
        mKeyBoardView.setSelected(true);
        mKeyBoardText = (TextView)findViewById(R.id.keyboard_text);
        mKeyBoardText.setTextColor(ColorHelper.getColorStateList(this, selectColor, unSelectColor));
        mKeyBoardText.setSelected(true);
        mDialLinearLayout = (LinearLayout)findViewById(R.id.dial_layout);
        mDialBtnLinearLayout = (LinearLayout)findViewById(R.id.dial_btn_layout);
        mMessageLayout = (RelativeLayout)findViewById(R.id.message_layout);
        mMessageView = (ImageView)findViewById(R.id.message_view);
        SDKVersionWrapper.instance().setBackgroundDrawable(mMessageView, ColorHelper.getDefaultStateListDrawable(this, 
        		R.attr.ab_message_selected, R.attr.ab_message_normal, unSelectColor));
        mMessageText = (TextView)findViewById(R.id.message_text);
        mMessageText.setTextColor(ColorHelper.getColorStateList(this, selectColor, unSelectColor));
        mUnreadCount = (TextView)findViewById(R.id.unread_tag);        
        mSettingLayout = (RelativeLayout)findViewById(R.id.settings_layout);
        mSettingView = (ImageView)findViewById(R.id.settings_view);
        SDKVersionWrapper.instance().setBackgroundDrawable(mSettingView, ColorHelper.getDefaultStateListDrawable(this, 
        		R.attr.ab_settings_selected, R.attr.ab_settings_normal, unSelectColor));
        mSettingText = (TextView)findViewById(R.id.settings_text);
        mSettingText.setTextColor(ColorHelper.getColorStateList(this, selectColor, unSelectColor));

        mContactsLayout.setOnClickListener(this);
        mConferenceLayout.setOnClickListener(this);
        mLeftBtnLinearLayout.setOnClickListener(this);
        mKeyBoardLayout.setOnClickListener(this);
        mDialBtnLinearLayout.setOnClickListener(this);
        mMessageLayout.setOnClickListener(this);
        mSettingLayout.setOnClickListener(this); 
    }
    
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
    	if(!Utils.isFastDoubleClick()) {
    		if(caller instanceof AddAccountTypeFragment) {
    			replaceFragment(caller, Fragment.instantiate(this, pref.getFragment(), pref.getExtras()));
    		} else {
    			startFragment(Fragment.instantiate(this, pref.getFragment(), pref.getExtras()), true);
    		}
    	}
        return false;
    }
    private void unSelectedAllBtn() {
    	mContactsText.setSelected(false);
    	mContactsView.setSelected(false);
    	mConferenceText.setSelected(false);
    	mConferenceView.setSelected(false);
    	mKeyBoardText.setSelected(false);
    	mKeyBoardView.setSelected(false);
    	mKeyBoardView.setEnabled(false);
    	mMessageText.setSelected(false);
    	mMessageView.setSelected(false);
    	mSettingText.setSelected(false); 
    	mSettingView.setSelected(false);
    }
    @Override
    public void onClick(View v) {
    	if(!Utils.isFastDoubleClick()) {
    		hideSoft();
    	switch (v.getId()) {
        case R.id.contacts_layout:
        	unSelectedAllBtn();
        	mContactsText.setSelected(true);
        	mContactsView.setSelected(true);
            showFragment(mContactsListFragment);
            break;
        case R.id.conference_layout:
        	unSelectedAllBtn();
        	mConferenceText.setSelected(true);
        	mConferenceView.setSelected(true);
            showFragment(mConferenceFragment);
            break;
        case R.id.left_btn_layout:
        	if(mCallPopupWindow == null) {
                mCallPopupWindow = createPopupWindow(this, R.layout.call_more_popup);
            }
            mCallPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            return;
        case R.id.keyboard_layout:
        	doKeyPadClick();
            break;
        case R.id.dial_btn_layout:
            mDialerFragment.dialIndirect(true, false, -1, false);
            return;
        case R.id.message_layout:
        	unSelectedAllBtn();
        	mMessageText.setSelected(true);
        	mMessageView.setSelected(true);
            showFragment(mMessageFragment);
            break;
        case R.id.settings_layout:
        	unSelectedAllBtn();
        	mSettingText.setSelected(true); 
        	mSettingView.setSelected(true);
            showFragment(mSettingsFragment);
            break;
        default:
            break;
        }
    	    if(v.getId() != R.id.keyboard_layout) {
    	    	mDialerFragment.resetStatus();
    	    }
        }
    }
    
    private PopupWindow mCallPopupWindow;
    public PopupWindow createPopupWindow(Context context, int layout){
        LayoutInflater layoutInflate = LayoutInflater.from(context);
        View popupWindowView = layoutInflate.inflate(layout, null);
        PopupWindow popupWindow = new PopupWindow(popupWindowView, 
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(153, 0, 0, 0)));
        
        popupWindowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(mCallPopupWindow != null)
                        mCallPopupWindow.dismiss();
                }
                return true;
            }
        });
        TextView cancel = (TextView)popupWindowView.findViewById(R.id.cancel);
        setBackgroundPopupItem(cancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mCallPopupWindow != null)
                    mCallPopupWindow.dismiss();                
            }
        });
        TextView localPhone = (TextView)popupWindowView.findViewById(R.id.local_phone);
        setBackgroundPopupItem(localPhone);
        localPhone.setOnClickListener(new View.OnClickListener(){
            @SuppressLint("NewApi") 
            @Override
            public void onClick(View v) {
                if (!PermissionUtil.hasPhonePermission(HomeActivity.this)){
                    HomeActivity.this.requestPermissions(PermissionUtil.PERMISSION_PHONE, 1000200);
                }else{
                    mDialerFragment.localPhone();
                }
                if(mCallPopupWindow != null)
                    mCallPopupWindow.dismiss();
            }
        });
        TextView videoCall = (TextView)popupWindowView.findViewById(R.id.video_call);
        setBackgroundPopupItem(videoCall);
        videoCall.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mDialerFragment.dialIndirect(true, true, -1,false); 
                if(mCallPopupWindow != null)
                    mCallPopupWindow.dismiss();
            }
        });
        
        TextView newContactView = (TextView)popupWindowView.findViewById(R.id.new_contact);
        setBackgroundPopupItem(newContactView);
        newContactView.setOnClickListener(new View.OnClickListener(){
            @SuppressLint("NewApi")  
            @Override
            public void onClick(View v) {
                if (!PermissionUtil.hasContactPermission(HomeActivity.this)){
                    HomeActivity.this.requestPermissions(PermissionUtil.PERMISSION_CONTACTS, 1000001);
                }else{
                    mDialerFragment.addNewContact();
                    if(mCallPopupWindow != null)
                        mCallPopupWindow.dismiss();
                }

            }
        });
        
        TextView pageCallView = (TextView)popupWindowView.findViewById(R.id.page_call);
        setBackgroundPopupItem(pageCallView);
        pageCallView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mDialerFragment.dialIndirect(true, false, -1, true);
                if(mCallPopupWindow != null)
                    mCallPopupWindow.dismiss();
            }
        });
        
        LinearLayout ll2 = (LinearLayout)popupWindowView.findViewById(R.id.ll2);
        GradientDrawable unpressed = new GradientDrawable();
        unpressed.setCornerRadius(5.0F);
        unpressed.setColor(getResources().getColor(
                ColorDrawableUtils.getThemeAttrResourceId(this, R.attr.list_item_bg)));
       
        SDKVersionWrapper.instance().setBackgroundDrawable(ll2, unpressed);
        
        return popupWindow;
    }
    
    @SuppressLint("NewApi") 
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtil.checkSelfPermission(permissions,this)){
            if (requestCode == 1000200){
                mDialerFragment.localPhone();
            }else if (requestCode == 1000001){
                mDialerFragment.addNewContact();
                if(mCallPopupWindow != null)
                    mCallPopupWindow.dismiss();
            }
        }
    }
    
    private void setBackgroundPopupItem(View view){
        int selectColor = ColorsController.getDefaultColor(this);
        GradientDrawable unpressed = new GradientDrawable();
        unpressed.setCornerRadius(5.0F);
        unpressed.setColor(getResources().getColor(
                ColorDrawableUtils.getThemeAttrResourceId(this, R.attr.list_item_bg)));
        
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(5.0F);
        pressed.setColor(selectColor);
        
        StateListDrawable stateListDrawable = new StateListDrawable();  
        stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, unpressed); 
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed }, pressed);   
        
        SDKVersionWrapper.instance().setBackgroundDrawable(view, stateListDrawable);
    }
    public void doKeyPadClick() {
    	unSelectedAllBtn();
    	mDialerFragment.doKeyPadClick();
    }
    
    @Override
    public void OnKeyBoardShow() {
        Log.i(TAG, "OnKeyBoardShow");
        mKeyBoardText.setSelected(true); 
        mKeyBoardView.setSelected(true);
        mKeyBoardView.setEnabled(true);
        OnDialInputChange(mInputText, false);
    }

    @Override
    public void OnKeyBoardHide() {
        Log.i(TAG, "OnKeyBoardHide");
        mKeyBoardText.setSelected(true); 
        mKeyBoardView.setSelected(false);
        mKeyBoardView.setEnabled(true);
        OnDialInputChange("", false);
    }

	@Override
	public void onHidden() {
		if(mSettingText.isSelected()||mConferenceText.isSelected()||mMessageText.isSelected()||mContactsText.isSelected()) {
	       mKeyBoardText.setSelected(false); 
	       mKeyBoardView.setSelected(false);
	       mKeyBoardView.setEnabled(false);
		}
	    OnDialInputChange("", false);
	}

	@Override
	public void OnDialInputChange(CharSequence s, boolean isDial) {
		if(isDial) mInputText = s;
        if (TextUtils.isEmpty(s)){    
            Log.i(TAG, "OnDialInputChange empty s");
            mLeftLinearLayout.setVisibility(View.GONE);
            mDialLinearLayout.setVisibility(View.GONE);
            mContactsLayout.setVisibility(View.VISIBLE);
            mKeyBoardLayout.setVisibility(View.VISIBLE);
            mConferenceLayout.setVisibility(View.VISIBLE);
            mMessageLayout.setVisibility(View.VISIBLE);
            mSettingLayout.setVisibility(View.VISIBLE);
        } else {
			Log.i(TAG, "OnDialInputChange s:" + s);
			mLeftLinearLayout.setVisibility(View.VISIBLE);
			mDialLinearLayout.setVisibility(View.VISIBLE);
			mContactsLayout.setVisibility(View.GONE);
			mKeyBoardLayout.setVisibility(View.VISIBLE);
			mConferenceLayout.setVisibility(View.GONE);
			mMessageLayout.setVisibility(View.GONE);
			mSettingLayout.setVisibility(View.GONE);
		}		
	}
    
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.garnelio.unread_message")) {
                int count = intent.getIntExtra("count", -1);
                if (mUnreadCount != null) {
                    if (count == -1) {
                        mUnreadCount.setVisibility(View.INVISIBLE);
                    } else {
                        mUnreadCount.setText(count + "");
                        mUnreadCount.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    
    private void showMisscall(){
        if(mDialerFragment!=null)mDialerFragment.showMisscall();
    }
    
    private void hideFragment(FragmentManager fm, FragmentTransaction transaction) {
        Fragment otherFragment = fm.findFragmentByTag(OTHER_TAG);
        if(otherFragment != null) {
        	transaction.hide(otherFragment);
        	transaction.remove(otherFragment);
        }
        if(mContactsListFragment!=null&&!mContactsListFragment.isHidden()) transaction.hide(mContactsListFragment);
        if(mMessageFragment!=null&&!mMessageFragment.isHidden()) transaction.hide(mMessageFragment);
        if(mSettingsFragment!=null&&!mSettingsFragment.isHidden()) transaction.hide(mSettingsFragment);
        if(mDialerFragment!=null&&!mDialerFragment.isHidden()) transaction.hide(mDialerFragment);
        if(mConferenceFragment!=null&&!mConferenceFragment.isHidden()) transaction.hide(mConferenceFragment);
    }
    
    @Override
    public void showFragment(Fragment fragment) {
    	FragmentManager fm = getFragmentManager();
    	int count = fm.getBackStackEntryCount();
    	try {
	    	for (int i = 0; i < count; ++i) {
	    		fm.popBackStackImmediate();
	    	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
        try {
            FragmentTransaction transaction = fm.beginTransaction();
            hideFragment(fm, transaction);
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        } catch (Exception e) {
        e.printStackTrace();
        }
    }
    
    public void startFragment(Fragment fragment) {
    	startFragment(fragment, false);
    }
    
    @Override
    public void startFragment(Fragment fragment, boolean addToBack) {
        startFragment(fragment, addToBack, false);
    }

    public boolean replaceFragment(Fragment caller, Fragment fragment) {
        return startFragment(fragment, true, true);
    }

    public boolean startFragment(Fragment fragment, boolean addToBack, boolean replace) {
        boolean bRet = true;
        try {
            FragmentManager fm = getFragmentManager();
            if(replace) {
                fm.popBackStackImmediate();
            }
            FragmentTransaction transaction = fm.beginTransaction(); 
            if(addToBack) {
                transaction.addToBackStack(null);
            }
            hideFragment(fm, transaction);
            if(!fragment.isAdded()) {
                transaction.add(R.id.fragment_content, fragment, OTHER_TAG);
            }
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d("HomeActivity", "startFragment IllegalStateException : " + e);
            bRet = false;
        }
        return bRet;
    }

	@Override
    public void onSettingsColorChanged(int flag) {
    	if(flag==0) {
    		initRes(); 
    		mKeyBoardView.setSelected(false);
    		mKeyBoardText.setSelected(false);
    	}
    	
        if(flag==5) {
    		initTableBar();
    	}
    }
    
    @Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

}
