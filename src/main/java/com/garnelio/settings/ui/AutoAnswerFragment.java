/*
 * Lets the user pick one of three auto-answer modes for an account, stored as "0", "1" or "2" in a
 * per-account nvram entry. The radio rows are loaded in onCreate, set from nvram in onViewCreated,
 * and read back in onDestroy. onDestroy writes nvram and notifies only when the choice has
 * changed. getSummary gives a text label for the stored mode.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.RadioPreference;

/**
 * auto answer settings interface.
 *
 */
public class AutoAnswerFragment extends SaveActionFragment {

	private RadioPreference mMode0Preference;
	private RadioPreference mMode1Preference;
	private RadioPreference mMode2Preference;
	
	private static final String AUTOANSWER_MODE0 = "0";
	private static final String AUTOANSWER_MODE1 = "1";
	public static final String AUTOANSWER_MODE2 = "2";
	
	private String mNvramKey ;
    private String mCheckedNvramValue;
    /**
     * Holds the mode shown when the view was built. onDestroy compares against it so an unchanged
     * choice is not written.
     */
    private String mOldState;
	
	public static AutoAnswerFragment newInstantce(int accountId) {
		AutoAnswerFragment f = new AutoAnswerFragment();
		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setRightOptionVisible(false);
		
		int accountId = getAccountId();
		mNvramKey = AccountService.AUTO_ANSWER_MODE[accountId];
		mCheckedNvramValue = Settings.getSafeNvram(mNvramKey);
		// A null or blank stored value is treated as mode 0, and so is any unrecognised value when
		// choosing which radio to check.
		if(mCheckedNvramValue == null || TextUtils.isEmpty(mCheckedNvramValue.trim())){
			mCheckedNvramValue = AUTOANSWER_MODE0;
		}
        mOldState = mCheckedNvramValue;
	
		if(AUTOANSWER_MODE0.equals(mCheckedNvramValue)){
			mMode0Preference.setChecked(true);
		}else if(AUTOANSWER_MODE1.equals(mCheckedNvramValue)){
			mMode1Preference.setChecked(true);
		}else if(AUTOANSWER_MODE2.equals(mCheckedNvramValue)){
			mMode2Preference.setChecked(true);
		}else {
			mMode0Preference.setChecked(true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.settings_auto_answer);
	    mMode0Preference = (RadioPreference)findPreference("mode0");
	    mMode1Preference = (RadioPreference)findPreference("mode1");
	    mMode2Preference = (RadioPreference)findPreference("mode2");
	}
	
	/**
	 * The choice is saved here rather than through a save action, and mode 0 is used if no radio
	 * is checked. A change writes nvram, sends the "cfupdated" event, and broadcasts the
	 * auto-answer-changed intent.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mCheckedNvramValue = AUTOANSWER_MODE0;
		if(mMode0Preference.isChecked()){
			mCheckedNvramValue = AUTOANSWER_MODE0;
		}else if(mMode1Preference.isChecked()){
			mCheckedNvramValue = AUTOANSWER_MODE1;
		}else if(mMode2Preference.isChecked()){
			mCheckedNvramValue = AUTOANSWER_MODE2;
		}

        if (!mCheckedNvramValue.equals(mOldState)) {
            Settings.setNvram(mNvramKey, mCheckedNvramValue);    
            PhoneJNI.instance().handleGuiEvent("cfupdated");
            
            Intent intent = new Intent();
            intent.setAction("com.garnelio.auto_answer_changed");
            getActivity().sendBroadcast(intent);
        }
	}
	
	@Override	
	protected String getTitleText() {
		return getString(R.string.auto_answer);
	}

	/**
	 * Maps the stored mode to the no, yes or paging string. A blank value counts as mode 0, while
	 * a null context or an unrecognised value gives an empty summary.
	 */
	public static String getSummary(Context context,int accountId){
		String summary = "";
		if(context!=null){
			String value = Settings.getSafeNvram(AccountService.AUTO_ANSWER_MODE[accountId]);
			if(value == null || TextUtils.isEmpty(value.trim())){
				value = AUTOANSWER_MODE0;
			}
			if(AUTOANSWER_MODE0.equals(value)){
				summary = context.getString(R.string.no);
			}else if(AUTOANSWER_MODE1.equals(value)){
				summary = context.getString(R.string.yes);
			}else if(AUTOANSWER_MODE2.equals(value)){
				summary = context.getString(R.string.auto_answer_paging);
			}
		}
		return summary;
	}
}
