/*
 * Shows one voicemail row per account that has any stored voicemail, and dials that account's
 * voicemail box when a row is tapped. initData rebuilds the list from the VoiceMailEntity
 * singleton at creation and whenever the voicemail-change broadcast arrives. The adapter renders
 * the same list object that initData clears and refills. A tap goes through the account's
 * voicemail user ID, a five-second click lock and the DialPlan check before DialUtils places the
 * call. While resumed, the activity sets flags in MessageModule, and it clears them again on
 * pause.
 */
package com.garnelio.message.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynonex.wave.R;
import com.garnelio.BaseActivity;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.message.MessageModule;
import com.garnelio.message.entity.VoiceMailDetailEntity;
import com.garnelio.message.entity.VoiceMailEntity;
import com.garnelio.phone.base.DialPlan;
import com.garnelio.phone.base.DialPlanStateValue;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.activity.AccountEditActivity;

import java.util.ArrayList;
import java.util.List;

public class VoiceMailDetailActivity extends BaseActivity{
    private final static String TAG  = "VoiceMailDetailActivity";
    /**
     * Broadcast action whose arrival makes the receiver below rebuild the list through initData.
     */
    private final static String ACTION_VOICEMAIL_CHANGE = "com.garnelio.voice_mail_change";
    private SimpleOptionView        mSimpleOptionView;
    private ListView                mVoiceMailContainer;
    private List<VoiceMailDetailEntity> 
                                    mVoiceMailDetailEntities;
    private VoiceMailDetailAdapter  mVoiceMailDetailAdapter;
    /**
     * Set when a tap on an account with a voicemail ID is accepted, and cleared five seconds later
     * by mHandler or earlier by onResume; while it is set, such taps do nothing.
     */
    private boolean                 mLock = false;
    private Handler                 mHandler = new Handler();
    private IntentFilter            mFilter = new IntentFilter(ACTION_VOICEMAIL_CHANGE);
    private BroadcastReceiver mVoiceMailChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive action:" + intent.getAction());
            initData();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the list refreshes on voicemail
        // changes for the activity's whole lifetime, not only while it is resumed.
        registerReceiver(mVoiceMailChangeReceiver , mFilter);
        setContentView(com.cynonex.wave.R.layout.voice_mail_detail_activity);
        mSimpleOptionView = (SimpleOptionView) findViewById(R.id.message_option);
        mSimpleOptionView.setTitle(R.string.voicemail);
        mSimpleOptionView.setBackOption(true);
        mVoiceMailContainer = (ListView) findViewById(R.id.voicemail_listview);
        // The adapter keeps this same list object, so the clear-and-add done in initData reaches
        // the adapter once notifyDataSetChanged is called.
        mVoiceMailDetailEntities = new ArrayList<VoiceMailDetailEntity>();
        mVoiceMailDetailAdapter = new VoiceMailDetailAdapter(this, mVoiceMailDetailEntities);
        mVoiceMailContainer.setAdapter(mVoiceMailDetailAdapter);
        // initData has to run after the adapter is created, because it calls notifyDataSetChanged
        // on it.
        initData();
        mVoiceMailContainer.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row's mAccountId is used as an order ID to find the account, and it is also
                // passed on as the account ID for the dial plan check and for the call.
                int accountId = mVoiceMailDetailAdapter.getItem(position).mAccountId;
                String vmailId = AccountManager.instance().getAccountByOrderID(accountId).getVoiceMailUserID();
                // With no voicemail user ID the user is sent to the account editor for this
                // account instead of dialing.
                if(TextUtils.isEmpty(vmailId)){
                     Utils.showToast(VoiceMailDetailActivity.this,getString(R.string.vmail_id_null));
                     startActivity(new Intent(VoiceMailDetailActivity.this,AccountEditActivity.class).putExtra("accountId",accountId));
                }else{
                    // The lock is taken before the dial plan check, so a tap that then fails the
                    // check still blocks further taps for five seconds.
                    synchronized (VoiceMailDetailActivity.this) {
                        if ( mLock){
                            return;
                        }
                        // ignore further clicks for 5 seconds
                        mLock = true;
                        mHandler.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                mLock = false;
                            }
                        }, 5000);
                    }
                    if (!isDialPlanCanDialout(vmailId,accountId)) {
                         showToast(R.string.dialplan_voicemail_fail);
                         return;
                     }
                    DialUtils.callVoiceMail(VoiceMailDetailActivity.this,vmailId,accountId,true,false,false);
                    
                }
            }});
        
    }
    
    private void showToast(int resId) {
        Toast.makeText(this, resId, 0).show();
    }

    /**
     * Returns true only when DialPlan reports ENTER_MORE_MATCH or PM_SUCCESS_MATCH; an empty
     * number, a null state, PARTIAL_MATCH or MATCH_ERROR all give false. When the account's dial
     * plan is off, dialPlanCheck answers ENTER_MORE_MATCH, so any non-empty number passes.
     */
    private boolean isDialPlanCanDialout(String numberText,int dialpayAccountId ) {
        boolean isCanDialout = false;
        if (!TextUtils.isEmpty(numberText)) {

            // The whole voicemail ID and its length are checked, together with the account's
            // pound-dial setting.
            DialPlanStateValue state 
                        = DialPlan.instance().dialPlanCheck(dialpayAccountId, numberText,
                                        numberText.length(), CallSettings.instance()
                                        .isEnablePoundDial(dialpayAccountId));
            
            if(null != state) {
                switch(state.mState) {
                    case DialPlanStateValue.STATE_DP_ENTER_MORE_MATCH:
                    case DialPlanStateValue.STATE_DP_PM_SUCCESS_MATCH:
                        isCanDialout = true;
                        break;
                    case DialPlanStateValue.STATE_DP_PARTIAL_MATCH:
                        break;
                    case DialPlanStateValue.STATE_DP_MATCH_ERROR:
                        break;
                }
            }
        }
        return isCanDialout;
    }
    
    /**
     * Rebuilds the shown rows from the VoiceMailEntity array, skipping null slots and accounts
     * with zero total voicemails; for example, slots holding null, a total of 0 and a total of 3
     * yield one row.
     */
    private void initData(){
        VoiceMailEntity voiceMailEntity = VoiceMailEntity.instance(this);
        mVoiceMailDetailEntities.clear();
        for(int i = 0;i < voiceMailEntity.mVoiceMailEntites.length ; i++){
            if(null != voiceMailEntity.mVoiceMailEntites[i] && 0 != voiceMailEntity.mVoiceMailEntites[i].mTotalVMail)
            mVoiceMailDetailEntities.add(voiceMailEntity.mVoiceMailEntites[i]);
        }
        mVoiceMailDetailAdapter.notifyDataSetChanged();
        Log.i(TAG,"VoiceMailEntity.length = " + voiceMailEntity.mVoiceMailEntites.length);
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        Log.i(TAG,"onResume");
        // Clears any lock still pending from before the pause, so the first tap after returning is
        // accepted.
        mLock = false;
        // These MessageModule statics mark the voicemail detail screen as showing while it is
        // resumed; onPause resets them to false and an empty string.
        MessageModule.mDetailGroupNumber = "sip_server";
        MessageModule.isDetailShowing = true;
        
    }
    
    @Override 
    protected void onPause(){
        super.onPause();
        MessageModule.isDetailShowing = false;
        MessageModule.mDetailGroupNumber = "";
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(mVoiceMailChangeReceiver);
        Utils.resetLastTime();
    }
}
