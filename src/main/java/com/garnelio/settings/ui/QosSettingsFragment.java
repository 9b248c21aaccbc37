/*
 * Edits two layer 3 QoS values, one for SIP and one for audio, each a whole number from 0 to 63.
 * onCreateView fills both fields from nvram keys "1558" and "1559", and the OK button added in
 * onViewCreated runs doSaveAction. doSaveAction normalises the numbers. Only when writeNvramValues
 * accepts both are they written, the phone service notified and restarted, and the screen closed.
 */
package com.garnelio.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cynonex.wave.R;
import com.garnelio.common.Utils;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;

public class QosSettingsFragment extends MyFragment {

	Activity mActivity;
	
	EditText mQosForSipEditText; 
	EditText mQosForAudioEditText;
	
	
	String   QosForSipKey = "1558";
	String   QosForAudioKey = "1559";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_qos_settings, container,false);
		mQosForSipEditText = (EditText)v.findViewById(R.id.layer_3_qos_for_sip);
		mQosForAudioEditText = (EditText)v.findViewById(R.id.layer_3_qos_for_audio);	
		
		mQosForSipEditText.setText(Settings.getNvram(QosForSipKey));
		mQosForAudioEditText.setText(Settings.getNvram(QosForAudioKey));
		return v;
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRightOption(R.drawable.tab_ok, new View.OnClickListener() {
			public void onClick(View view) {
				doSaveAction();
			}
		});
	}
	
	
	protected void doSaveAction() {
		String qossip = mQosForSipEditText.getText().toString().trim();
		String qosaudio = mQosForAudioEditText.getText().toString().trim();
		try {
			// Parsing and printing again drops leading zeros and a plus sign, so " 046 " becomes
			// "46"; if a field is not a number, the parsing stops there, that string stays as
			// trimmed and the check below rejects it.
			int qQos = Integer.parseInt(qossip);
			qossip = String.valueOf(qQos);
			int qQosAudio = Integer.parseInt(qosaudio);
			qosaudio = String.valueOf(qQosAudio);
		} catch (NumberFormatException e) {
		}
		if (writeNvramValues(qossip, qosaudio)) {
			PhoneJNI.instance().handleGuiEvent("cfupdated");
	        PhoneJNI.instance().restartPhoneService();
			hideInputMethod();
			getActivity().onBackPressed();
		}
	}
	
	private boolean writeNvramValues(String qosforsip,String qosforaudio) {
		boolean result = true;

		// The audio value is checked first, and && stops there when it fails, so at most one error
		// toast is shown and nothing is written.
		if (isSip(qosforaudio)
				&& isSip(qosforsip)) {
			Settings.setNvram(QosForSipKey,qosforsip);
			Settings.setNvram(QosForAudioKey,qosforaudio);
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Accepts 0 to 63 inclusive; empty text or a value like 64 shows the qos_error toast, while
	 * text that is not a number returns false without a toast.
	 */
	private boolean isSip(String qos){
		boolean res = false;
		if(TextUtils.isEmpty(qos)){
			Utils.showToast(getActivity(),getString(R.string.qos_error));
		}else{
			try {
				if(Integer.parseInt(qos) < 0 || Integer.parseInt(qos) > 63){
					Utils.showToast(getActivity(),getString(R.string.qos_error));
				}else{
					res = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.qos_settings);
	}

}
