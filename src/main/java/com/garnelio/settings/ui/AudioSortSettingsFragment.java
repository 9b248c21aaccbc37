/*
 * Shows the audio codecs of one account and mode as a reorderable list with a check box on each
 * row, and saves the chosen order. On creation, eight codec slots numbered from the account's base
 * key are read, matched against the eight known codecs, and turned into the name and checked lists
 * handed to the base class. A slot's value comes from the preference under the mode's own key, or
 * else from a copy of its nvram value taken on the first run. On save, row i is written to slot
 * base plus i.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.Utils;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.AudioCodecManager;
import com.garnelio.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AudioSortSettingsFragment extends DSLVFragment {

	/**
	 * These are the values a codec slot can hold; any other slot value, such as "" or "-1", counts
	 * as an empty slot.
	 */
	public static final String G722_VALUE="9";
	static final String G726_VALUE="2";
	static final String ILBC_VALUE="97";
	static final String GSM_VALUE="3";
	static final String G729_VALUE="18";
	static final String PCMA_VALUE="8";
	static final String PCMU_VALUE="0";
	static final String OPUS_VALUE="123";
	
	static final String G722 = "G722";
	static final String G726 = "G726_32";
	static final String ILBC = "iLBC";
	static final String GSM = "GSM";
	static final String G729 = "G729";
	static final String PCMA = "PCMA";
	static final String PCMU = "PCMU";
	static final String OPUS = "OPUS";
	
	Set<String> mSharePreferenceSet ;
	
	ArrayList<String> mArray = new ArrayList<String>();
	ArrayList<Boolean> mCheckedStatus = new ArrayList<Boolean>();
	/**
	 * Holds the codec values not yet placed in a slot. initMap removes each value it finds, which
	 * leaves the unused codecs in their listing order.
	 */
	Set<String> mValueSet = new LinkedHashSet<String>();
	
	/**
	 * Maps each slot key to its accepted codec value, or to "" for an empty slot. Insertion order
	 * is slot order, and initStatus relies on that.
	 */
	private Map<String, String> mNvramMap = new LinkedHashMap<String, String>(); //Nvram key : value
	private Map<String, String> mNameValueMap = new LinkedHashMap<String, String>();//Name : value
	private Map<String, String> mValueNameMap = new LinkedHashMap<String, String>();//value : Name


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMap();
		initStatus();
	}
	
	/**
	 * Builds the rows in slot order. A filled slot becomes a checked row with its codec name, and
	 * an empty slot becomes an unchecked row with the next codec left in mValueSet. There are
	 * eight slots and eight codecs, and each match removes one value, so the empty slots equal the
	 * leftover codecs. For example, slots "8", "0" and six empties give PCMA and PCMU checked,
	 * then G722, OPUS, G726_32, iLBC, GSM and G729 unchecked.
	 */
	private void initStatus() {
		Iterator<String> iterator = mNvramMap.keySet().iterator();
		Iterator<String> valueIterator = mValueSet.iterator();
		while (iterator.hasNext()) {
			String nvram = iterator.next();
			String nvramValue = mNvramMap.get(nvram);
			
			if (nvramValue.equals("")){
				String temp = valueIterator.next();
				nvramValue = mValueNameMap.get(temp);
				mArray.add(nvramValue);
				mCheckedStatus.add(false);
			} else {
				String checkValue = mValueNameMap.get(nvramValue);
				mArray.add(checkValue);
				mCheckedStatus.add(true);
			}
		}
	}

	private void initMap() {
		mNameValueMap.put(PCMU, PCMU_VALUE);
		mNameValueMap.put(PCMA, PCMA_VALUE);
		mNameValueMap.put(G722, G722_VALUE);
		mNameValueMap.put(OPUS, OPUS_VALUE);
		mNameValueMap.put(G726, G726_VALUE);
		mNameValueMap.put(ILBC, ILBC_VALUE);
		mNameValueMap.put(GSM, GSM_VALUE);
		mNameValueMap.put(G729, G729_VALUE);
		
		mValueNameMap.put(PCMU_VALUE, PCMU);
		mValueNameMap.put(PCMA_VALUE, PCMA);
		mValueNameMap.put(G722_VALUE, G722);
		mValueNameMap.put(OPUS_VALUE, OPUS);
		mValueNameMap.put(G726_VALUE, G726);
		mValueNameMap.put(ILBC_VALUE, ILBC);
		mValueNameMap.put(GSM_VALUE, GSM);
		mValueNameMap.put(G729_VALUE, G729);
		
		mValueSet.add(PCMU_VALUE);
		mValueSet.add(PCMA_VALUE);
		mValueSet.add(G722_VALUE);
		mValueSet.add(OPUS_VALUE);
		mValueSet.add(G726_VALUE);
		mValueSet.add(ILBC_VALUE);
		mValueSet.add(GSM_VALUE);
		mValueSet.add(G729_VALUE);
		
		
		// keys needs at least eight entries, and key must parse as an integer or parseInt throws.
		// Slot i is numbered key plus i.
		String[] keys = AudioCodecManager.getKeys(getMode() , getAccountId());
		String key = AccountManager.instance().getKey("audio_settings", getAccountId());
		initFirst(key);
		for (int i = 0; i < mNameValueMap.size(); i++) {
			int index = Integer.parseInt(key);
			String finalKey = String.valueOf(index + i);
	        // The preference under the mode's key wins. The slot-numbered copy made by initFirst
	        // is only a fallback, and it defaults to "".
	        String value = SharePreferenceUtil.getString(getActivity(), keys[i], null); 
	        if (value == null) {
	        	value = SharePreferenceUtil.getString(getActivity(), finalKey, "");
			}
	        
	        // remove both tests membership and uses up the codec, so a value repeated in a later
	        // slot counts as empty.
	        if (mValueSet.remove(value)){
	        	Log.i("test", finalKey + " -- :  " + value);
	        	mNvramMap.put(finalKey, value);
	        } else {
	        	mNvramMap.put(finalKey, "");
	        }
	        
		}
	}
	
	/**
	 * Runs once per account, guarded by a preference flag that defaults to true. It copies each
	 * slot's nvram value into a preference named by the slot number, then clears the flag so later
	 * opens keep those copies.
	 */
	private void initFirst(final String key) {
		boolean isFirst = SharePreferenceUtil.getBoolean(getActivity(), "isFirst_Codec_init_" + getAccountId(), true);
		if (isFirst){
			for (int i = 0; i < mNameValueMap.size(); i++) {
				int index = Integer.parseInt(key);
				String k = String.valueOf(index + i);
				String jniValue = Settings.getNvram(k);
				SharePreferenceUtil.setString(getActivity(), k, jniValue);
			}
			SharePreferenceUtil.setBoolean(getActivity(), "isFirst_Codec_init_" + getAccountId(), false);
		} else {
			return;
		}
	}

	public static AudioSortSettingsFragment newInstantce(int id , String mode) {
		AudioSortSettingsFragment f = new AudioSortSettingsFragment() ;
		Bundle bundle = new Bundle();
		bundle.putInt("accountId", id);
		bundle.putString("mode", mode);
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	public String getMode(){
		Bundle arguments = getArguments();
		return arguments != null ? arguments.getString("mode", null) : null;
	}
	
	/**
	 * Returns -1 when there are no arguments or no id.
	 */
	protected int getAccountId(){
		Bundle arguments = getArguments();
		if (arguments != null){
			return arguments.getInt("accountId", -1);
		}
		return -1;
	}

	@Override
	public ArrayList<String> getShowArray() {

		return mArray;
	}

	@Override
	public ArrayList<Boolean> getCheckStatus() {
		
		return mCheckedStatus;
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.audio_settings);
	}

	/**
	 * Refuses to save, with a toast, unless at least one row is checked. Otherwise each row's
	 * preference keys[i] gets its codec value, or "" when unchecked. nvram slot base plus i gets
	 * the value, or "-1", only when this fragment's mode is the current mode, so editing another
	 * mode leaves nvram alone. Then "cfupdated" is sent and the screen closes.
	 */
	@Override
	protected void doSaveAction() {
		//which item is checked.
		
		mSharePreferenceSet = new LinkedHashSet<String>() ;
		
		boolean isSave = false;
		int count = getCount();
		for (int i = 0; i < count; i++) {
			boolean ck = isChecked(i);
			if (ck) {
				isSave = true;
				break;
			}
		}
		
		if (isSave) {
			String[] keys = AudioCodecManager.getKeys(getMode() , getAccountId());
			String key = AccountManager.instance().getKey("audio_settings", getAccountId());
			for (int i = 0; i < count; i++) {
				
				String codecName = getShowValue(i);
				boolean ck = isChecked(i);
				String codecValue = mNameValueMap.get(codecName);
				
				String slotKey = String.valueOf(Integer.parseInt(key) + i);
				String mod = AudioCodecManager.getCurrentMode(getActivity());
				if (ck) {
					// checked
					if (mod.equals(getMode())) {
						Settings.setNvram(slotKey, codecValue);
					}
					mSharePreferenceSet.add(codecValue);
					SharePreferenceUtil.setString(getActivity(), keys[i], codecValue);
				} else {
					if(mod.equals(getMode())){
						Settings.setNvram(slotKey, "-1");
					}
					mSharePreferenceSet.add("");
					SharePreferenceUtil.setString(getActivity(), keys[i], "");
				}
			}
			
		
			PhoneJNI.instance().handleGuiEvent("cfupdated");
			getActivity().onBackPressed();
		} else {
			Utils.showToast(getActivity(), getString(R.string.audio_error));
		}
	}
}
