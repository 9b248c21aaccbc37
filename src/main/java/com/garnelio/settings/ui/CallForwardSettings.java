/*
 * Edits one account's call forwarding settings. Three radio options choose a mode: unconditional,
 * time-based, or busy/no-answer. reflashItem shows only the fields that belong to the checked
 * mode. The field preferences are not persistent and are keyed per account, so their edited values
 * are written only when doSaveAction calls doPersistent, which is followed by
 * CallForwardManager.changeMode. Each number field's button opens ContactsSelectActivity with its
 * own request code, and onActivityResult puts the picked number into that field. The time and
 * timeout rows open dialogs that call storeString on their preference directly.
 */
package com.garnelio.settings.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.TimePicker;

import com.cynonex.wave.R;
import com.garnelio.common.view.NumberPickDialog;
import com.garnelio.contacts.SelectResultsCache;
import com.garnelio.contacts.ui.ContactsSelectActivity;
import com.garnelio.settings.CallForwardManager;
import com.garnelio.settings.preference.BasePreference;
import com.garnelio.settings.preference.RadioGroupPreference;
import com.garnelio.settings.preference.RadioPreference;
import com.garnelio.settings.preference.SimpleEditPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CallForwardSettings extends SaveActionFragment {

	private RadioPreference mTimeBase;
	private RadioPreference mOthers;
	private RadioPreference mUnconditional;

	private RadioGroupPreference mGroup;

	private SimpleEditPreference mAllTo;
	private SimpleEditPreference mInTimeTo;
	private SimpleEditPreference mOutTimeTo;
	private SimpleEditPreference mBusyTo;
	private SimpleEditPreference mNoAnswerTo;
	private BasePreference mNoAnswerTimeout;
	private BasePreference mStartTime;
	private BasePreference mEndTime;

	/**
	 * Request codes for the contact picker. onActivityResult uses them to decide which field
	 * receives the picked number.
	 */
	public static final int ALLTO_CODE = 1;
	public static final int INTIMETO_CODE = 2;
	public static final int OUTTIMETO_CODE = 3;
	public static final int BUSYTO_CODE = 4;
	public static final int NOANSWERTO_CODE = 5;
	public static final String CALL_FORWARD_TYPE = "display_";
	/**
	 * Mode strings compared against CallForwardManager.getMode in initRes.
	 */
	private static final String[] FORWARD_TYPE_ENTRYVALUES = { "None",
		"allTo", "TimeRule", "WorkRule" };

	/**
	 * The account id is stored in the arguments bundle under "accountId".
	 */
	public static CallForwardSettings newInstantce(int accountId){
		CallForwardSettings tpf = new CallForwardSettings();
		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		tpf.setArguments(args);
		return tpf;
		
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.call_forward);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be loaded before the findPreference lookups below. Each cast
		// assumes the XML declares that type.
		addPreferencesFromResource(R.xml.settings_call_forward);

		mTimeBase = (RadioPreference) findPreference("time_base");
		mOthers = (RadioPreference) findPreference("others");
		mUnconditional = (RadioPreference) findPreference("unconditional");

		mGroup = (RadioGroupPreference) findPreference("callforward_group");

		mAllTo = (SimpleEditPreference) findPreference("all_to");
		mInTimeTo = (SimpleEditPreference) findPreference("in_time_forward");
		mOutTimeTo = (SimpleEditPreference) findPreference("out_time_forward");
		mBusyTo = (SimpleEditPreference) findPreference("busy_to");
		mNoAnswerTo = (SimpleEditPreference) findPreference("noanswer_to");

		mNoAnswerTimeout = (BasePreference) findPreference("noanswer_timeout");
		mStartTime = (BasePreference) findPreference("start_time");
		mEndTime = (BasePreference) findPreference("end_time");

		// Only the field preferences lose persistence. The three radio preferences keep theirs.
		closePersistent();
		
		// Each account keeps its own values under keys suffixed with the account id
		mTimeBase.setKey(mTimeBase.getKey()+"_"+getAccountId());
		mOthers.setKey(mOthers.getKey()+"_"+getAccountId());
		mUnconditional.setKey(mUnconditional.getKey()+"_"+getAccountId());
		
		mAllTo.setKey(mAllTo.getKey()+"_"+getAccountId());
		mInTimeTo.setKey(mInTimeTo.getKey()+"_"+getAccountId());
		mOutTimeTo.setKey(mOutTimeTo.getKey()+"_"+getAccountId());
		mBusyTo.setKey(mBusyTo.getKey()+"_"+getAccountId());
		mNoAnswerTo.setKey(mNoAnswerTo.getKey()+"_"+getAccountId());
		
		mNoAnswerTimeout.setKey(mNoAnswerTimeout.getKey()+"_"+getAccountId());
		mStartTime.setKey(mStartTime.getKey()+"_"+getAccountId());
		mEndTime.setKey(mEndTime.getKey()+"_"+getAccountId());

		

		// Runs after every key has been given its account suffix.
		initRes();
	}

	private void closePersistent() {
		mAllTo.setPersistent(false);
		mInTimeTo.setPersistent(false);
		mOutTimeTo.setPersistent(false);
		mBusyTo.setPersistent(false);
		mNoAnswerTo.setPersistent(false);
		mNoAnswerTimeout.setPersistent(false);
		mStartTime.setPersistent(false);
		mEndTime.setPersistent(false);
	}

	/**
	 * Persists all eight fields, including those hidden for the current mode.
	 */
	private void doPersistent() {
		mAllTo.persist();
		mInTimeTo.persist();
		mOutTimeTo.persist();
		mBusyTo.persist();
		mNoAnswerTo.persist();
		mNoAnswerTimeout.persist();
		mStartTime.persist();
		mEndTime.persist();
	}

	/**
	 * Clears all eight fields so reflashItem can add back only those for the checked mode.
	 */
	private void removeAll() {
		getPreferenceScreen().removePreference(mAllTo);
		getPreferenceScreen().removePreference(mInTimeTo);
		getPreferenceScreen().removePreference(mOutTimeTo);
		getPreferenceScreen().removePreference(mBusyTo);
		getPreferenceScreen().removePreference(mNoAnswerTo);
		getPreferenceScreen().removePreference(mNoAnswerTimeout);
		getPreferenceScreen().removePreference(mStartTime);
		getPreferenceScreen().removePreference(mEndTime);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initRes() {
		CallForwardManager manager = CallForwardManager.instance(getActivity(), getAccountId());
		// A mode of "WorkRule" checks the busy/no-answer option and "TimeRule" checks the
		// time-based option. Any other value, such as "None" or "allTo", falls through to
		// unconditional.
		if (manager.getMode().equals(FORWARD_TYPE_ENTRYVALUES[3])) {
			mOthers.setChecked(true);
			mTimeBase.setChecked(false);
			mUnconditional.setChecked(false);
		} else if (manager.getMode().equals(FORWARD_TYPE_ENTRYVALUES[2])) {
			mOthers.setChecked(false);
			mTimeBase.setChecked(true);
			mUnconditional.setChecked(false);
		} else {
			mOthers.setChecked(false);
			mTimeBase.setChecked(false);
			mUnconditional.setChecked(true);
		}
		// Shows the fields for the initial choice and again after every radio change.
		reflashItem();
		mGroup.setOnRadioChangeListener(new RadioGroupPreference.OnRadioChangeListener() {

			@Override
			public void onRadioChange() {
				reflashItem();
			}
		});

		mAllTo.setImageButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startContactPick(ALLTO_CODE);
			}
		});
		mInTimeTo.setImageButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startContactPick(INTIMETO_CODE);
			}
		});
		mOutTimeTo.setImageButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startContactPick(OUTTIMETO_CODE);
			}
		});
		mBusyTo.setImageButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startContactPick(BUSYTO_CODE);
			}
		});
		mNoAnswerTo.setImageButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startContactPick(NOANSWERTO_CODE);
			}
		});

		// Defaults are "09:00" and "21:00" when nothing is stored. These captured strings give
		// only the dialogs' first times.
		final String start_time = mStartTime.getStoredString("09:00");
		mStartTime.setSummary(start_time);
		final String end_time = mEndTime.getStoredString("21:00");
		mEndTime.setSummary(end_time);


		mStartTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Parses "HH:mm", so "09:00" gives hour 9 and minute 0. This runs on every click,
				// but it only affects the dialog created on the first click, because that dialog
				// is cached and reused.
				String[] tmp = start_time.split(":");
				int hour = Integer.parseInt(tmp[0]);
				int min = Integer.parseInt(tmp[1]);
				if (mStartDialog == null) {
					mStartDialog = 
							new TimePickerDialog(getActivity(),
									new TimePickerDialog.OnTimeSetListener() {

										@Override
										public void onTimeSet(
												TimePicker timePicker,
												int hourOfDay, int minute) {
											String str = getTimeString(hourOfDay, minute);
											mStartTime.setSummary(str);
											mStartTime.storeString(str);
										}
									}, hour, min, true);
					mStartDialog.setTitle(mStartTime.getTitle());
				}

				mStartDialog.show();
				// Returning false reports the click as not fully handled by this listener.
				return false;
			}
		});

		mEndTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				String[] tmp = end_time.split(":");
				int hour = Integer.parseInt(tmp[0]);
				int min = Integer.parseInt(tmp[1]);
				if (mEndDialog == null) {
					mEndDialog = 
							new TimePickerDialog(getActivity(),
									new TimePickerDialog.OnTimeSetListener() {

										@Override
										public void onTimeSet(
												TimePicker timePicker,
												int hourOfDay, int minute) {
											String str = getTimeString(hourOfDay, minute);
											mEndTime.setSummary(str);
											mEndTime.storeString(str);
										}
									}, hour, min, true);
					mEndDialog.setTitle(mEndTime.getTitle());
				}
				mEndDialog.show();
				return false;
			}
		});

		// The summary shows the stored timeout, or "30" if nothing is stored.
		mNoAnswerTimeout.setSummary(mNoAnswerTimeout.getStoredString("30"));
		mNoAnswerTimeout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (mNumberPickDialog == null) {
					mNumberPickDialog = 
							new NumberPickDialog(getActivity(), 60, 15,
									mNoAnswerTimeout.getTitle().toString());
				}
				// Unlike the time dialogs, the current value is reloaded from storage each time
				// the dialog opens. A stored value that is not numeric would make parseInt throw.
				mNumberPickDialog.setNumber(Integer.parseInt(mNoAnswerTimeout
						.getStoredString("30")));
				mNumberPickDialog.setNagativeButton(null, null);
				mNumberPickDialog.setPositiveButton(
						getActivity().getResources().getText(android.R.string.ok)
						.toString(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int number = mNumberPickDialog.getNumber();
								mNoAnswerTimeout.setSummary(number + "");
								mNoAnswerTimeout.storeString(number + "");
							}
						});
				mNumberPickDialog.show();
				return false;
			}
		});
	}

	/**
	 * Formats in 24-hour form with two digits each, so hour 7 and minute 5 give "07:05".
	 */
	private String getTimeString(int hour, int min) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		String format = "HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(calendar.getTime());
	}

	/**
	 * Time-based shows the in-time and out-time numbers and the start and end times. Unconditional
	 * shows one number. Busy/no-answer shows two numbers and the timeout. If no option is checked,
	 * no field is shown.
	 */
	private void reflashItem() {
		removeAll();
		if (mTimeBase.isChecked()) {
			getPreferenceScreen().addPreference(mInTimeTo);
			getPreferenceScreen().addPreference(mOutTimeTo);
			getPreferenceScreen().addPreference(mStartTime);
			getPreferenceScreen().addPreference(mEndTime);
		} else if (mUnconditional.isChecked()) {
			getPreferenceScreen().addPreference(mAllTo);
		} else if (mOthers.isChecked()) {
			getPreferenceScreen().addPreference(mBusyTo);
			getPreferenceScreen().addPreference(mNoAnswerTo);
			getPreferenceScreen().addPreference(mNoAnswerTimeout);
		}
	}

	/**
	 * The request code comes back to onActivityResult and selects the target field.
	 */
	private void startContactPick(int code) {
		Intent intent = new Intent(getActivity(), ContactsSelectActivity.class);
		intent.putExtra("single_select_mode", true);
		startActivityForResult(intent, code);
	}

	/**
	 * Field values are persisted before changeMode runs. After that the keyboard is hidden and the
	 * screen closes.
	 */
	@Override
	protected void doSaveAction() {
		doPersistent();
		CallForwardManager manager = CallForwardManager.instance(getActivity(), getAccountId());
		manager.changeMode();
		hideInputMethod();
		getActivity().onBackPressed();
	}

	TimePickerDialog mStartDialog;
	TimePickerDialog mEndDialog;
	NumberPickDialog mNumberPickDialog;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Results come from SelectResultsCache, not from the Intent. An empty list leaves str
			// null, and nothing changes.
			List<ContactsSelectActivity.PhoneInfo> phoneInfos = SelectResultsCache.getResults();
			String str=null;
			// The last selected number is used
			for (ContactsSelectActivity.PhoneInfo info : phoneInfos) {
				str =info.getPhoneNumber();
			}
			
			if(str!=null){
				// Request codes not listed here are ignored.
				switch (requestCode) {
				case ALLTO_CODE:
					mAllTo.setEditText(str);
					break;
				case INTIMETO_CODE:
					mInTimeTo.setEditText(str);
					break;
				case OUTTIMETO_CODE:
					mOutTimeTo.setEditText(str);
					break;
				case BUSYTO_CODE:
					mBusyTo.setEditText(str);
					break;
				case NOANSWERTO_CODE:
					mNoAnswerTo.setEditText(str);
					break;
				}
				
			}
		}
	}
}
