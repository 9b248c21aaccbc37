/*
 * Keeps voice-mail counts for up to six accounts and turns the native "mwi" event into counts, a
 * notification and a change broadcast. The single instance registers its listener with PhoneJNI as
 * it is built. Each valid event replaces one account slot, sums all slots again and sends the
 * broadcast. The notification is shown when that account's new count rises and cleared once no new
 * mail is left. deleteAccount takes one slot away in the same way.
 */
package com.garnelio.message.entity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cynonex.wave.R;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.message.MessageModule;
import com.garnelio.message.ui.VoiceMailDetailActivity;
import com.garnelio.phone.manager.PhoneService;

public class VoiceMailEntity extends MessageEntity{
	private static final long serialVersionUID = 1L;
	public int mNewVMail;
	public int mTotalVMail;
	public int mNewUrgentVMail;
	public int mTotalUrgentVMail;
	public long mUpdateTime;
	/**
	 * Slot index is the account number from the event's first parameter, so the listener needs
	 * that value to be 0..5.
	 */
	public VoiceMailDetailEntity[] mVoiceMailEntites = new VoiceMailDetailEntity[6];
	private Context mContext;
	private int mNumber;
	private static VoiceMailEntity mVoiceMailEntity;
	private static final String ACTION_VOICEMAIL_CHANGE = "com.garnelio.voice_mail_change";
	private VoiceMailEntity(Context context){
		mContext = context;
		mVoiceMailEntites = new VoiceMailDetailEntity[6];
		// Field initializers run before the constructor body, so mVMailListener is already set
		// when it is registered here.
		PhoneJNI.instance().addPhoneEventListenerUnBlock(mVMailListener);
	}
	/**
	 * Rebuilds all four totals from the non-null slots rather than adjusting them, so a replaced
	 * slot's old counts drop out.
	 */
	private void updateCount(){
		int oldMail = mNewVMail;
		mNewVMail = 0;
		mTotalVMail = 0;
		mNewUrgentVMail = 0;
		mTotalUrgentVMail = 0;
		for(VoiceMailDetailEntity detailEntity:mVoiceMailEntites){
			if(detailEntity != null){
				mNewVMail += detailEntity.mNewVMail;
				mTotalVMail += detailEntity.mTotalVMail;
				mNewUrgentVMail += detailEntity.mNewUrgentVMail;
				mTotalUrgentVMail += detailEntity.mTotalUrgentVMail;
				Log.d("sss", detailEntity.mNewVMail+" "+detailEntity.mTotalVMail);
			}
		}
		// The time is stamped only when new mail grew: with 2 before and slots summing to 3 it
		// changes, but not with 1.
		if(oldMail < mNewVMail){
			mUpdateTime = System.currentTimeMillis();
		}
	}
	/**
	 * Subtracts the slot's counts from the totals and empties the slot; positions outside 0..5 are
	 * ignored. The broadcast goes out only when the new-mail count drops.
	 */
	public void deleteAccount(int position){
		if(position < 0 || position >= 6)
			return;
		int oldMail = mNewVMail;
		VoiceMailDetailEntity detailEntity = mVoiceMailEntites[position];
		if(detailEntity != null){
			mNewVMail -= detailEntity.mNewVMail ;
			mTotalVMail -= detailEntity.mTotalVMail ;
			mNewUrgentVMail -= detailEntity.mNewUrgentVMail;
			mTotalUrgentVMail -= detailEntity.mTotalUrgentVMail;
			mVoiceMailEntites[position] = null;
			if(oldMail > mNewVMail){
				mUpdateTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction(ACTION_VOICEMAIL_CHANGE);
				mContext.sendBroadcast(intent);
			}
			// The notification is removed only once no new mail is left in any remaining slot.
			if(mNewVMail == 0){
				clearNotification();
			}
		}
	}
	private PhoneJNI.PhoneEventListener mVMailListener = new PhoneJNI.PhoneEventListener() {
		@Override
		public PhoneJNI.PhoneEventListener.EventResult guiCallBack(String sigName, Object[] params) {
			// Only an "mwi" event with exactly five Integer parameters changes state; every other
			// signal or shape is ignored, and null is always returned.
			int length = params.length;
			if(sigName.equals("mwi")){
				Log.d("sss", "mwi");
				if(length == 5 && params[0] instanceof Integer && params[1] instanceof Integer 
						&& params[2] instanceof Integer && params[3] instanceof Integer && params[4] instanceof Integer){
					VoiceMailDetailEntity temp = new VoiceMailDetailEntity((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4]);
					VoiceMailDetailEntity old = mVoiceMailEntites[(Integer)params[0]];
					// Notify only when the account has more new voice mails than before
					if((old == null && temp.mNewVMail > 0) || (old != null && temp.mNewVMail > old.mNewVMail)){
						Log.d("sss", "showNotification");
						showNotification();
					}
					// The slot is stored before updateCount so the new totals include it.
					mVoiceMailEntites[(Integer)params[0]] = temp;
					updateCount();
					if(mNewVMail == 0){
						clearNotification();
					}
					Log.d("sss", mNewVMail+"");
					// Sent for every valid "mwi" event, even when the counts did not change.
					Intent intent = new Intent();
					intent.setAction(ACTION_VOICEMAIL_CHANGE);
					mContext.sendBroadcast(intent);
					Log.d("sss", ACTION_VOICEMAIL_CHANGE);
				}
			}else if(sigName.equals("status")){
				
			}
			return null;
		}
	};
    private void showNotification() {
        // No notification while the "sip_server" detail view or the message list is showing;
        // mNumber is then left unchanged.
        if ((MessageModule.isDetailShowing && MessageModule.mDetailGroupNumber.equals("sip_server"))||(MessageModule.isMessageShowing)){
            return;
        }
    	String title = getTitle();
    	String text = mContext.getString(R.string.new_voice_mail);
        Intent intent = new Intent(mContext, VoiceMailDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        if(PhoneService.isReady()){
        	// The number passed rises by one per shown notification and is reset to 0 in
        	// clearNotification.
        	PhoneService.instance().showVoiceMailNotification(title, text, pendingIntent, ++mNumber);
        }
        Log.d("sss", "showNotification "+title+" "+text);
    }
    public void clearNotification() {
    	mNumber = 0;
		if(PhoneService.isReady()){
			PhoneService.instance().cancelVoiceMailNotifcation();
		}
    }	
	@Override
	public String getTitle() {
		return mContext.getString(R.string.voicemail);
	}
	public String getTitle(Context context) {
		return mContext.getString(R.string.voicemail);
	}
	@Override
	public int getTotalCount() {
		return mTotalVMail;
	}
	@Override
	public int getUnreadCount() {
		return mNewVMail;
	}
	@Override
	public String getContent() {
		return mContext.getString(R.string.new_voice_mail);
	}
	/**
	 * Lazily creates one instance; the context from the first call is kept and later contexts are
	 * ignored.
	 */
	public static VoiceMailEntity instance(Context context){
		if(mVoiceMailEntity == null){
			mVoiceMailEntity = new VoiceMailEntity(context);
		}
		return mVoiceMailEntity;
	}
}
