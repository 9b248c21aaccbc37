/*
 * Edits the do-not-disturb schedule: mode 1 is all day, and any other mode is treated as interval
 * mode with start and end times. The start and end rows are shown only while interval mode is
 * checked, both on load and whenever the radio group changes. A time picked in a dialog goes only
 * into that row's summary. doSaveAction then reads the mode and both summaries back, stores them
 * through SharePreferenceUtil and calls DNDManager.setAlarmManager. Leaving without saving
 * discards the picks.
 */
package com.garnelio.settings.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.TimePicker;

import com.cynonex.wave.R;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.phone.manager.DNDManager;
import com.garnelio.settings.preference.RadioGroupPreference;
import com.garnelio.settings.preference.RadioPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DNDSettingsFragment extends SaveActionFragment
{
	RadioGroupPreference mGroup;
	RadioPreference mDNDMode1;
	RadioPreference mDNDMode2;
	Preference mStartTime;
	Preference mEndTime;
	
	TimePickerDialog mStartDialog;
	TimePickerDialog mEndDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_dnd);
				
		mDNDMode1 = (RadioPreference) findPreference("all_day");
		mDNDMode2 = (RadioPreference) findPreference("intermittent");
		mGroup = (RadioGroupPreference) findPreference("group");
		mStartTime = findPreference("start_time");
		mEndTime = findPreference("end_time");
		
		int mode = SharePreferenceUtil.getDNDMode(getActivity());
		
		// Any stored mode other than 1 checks the interval radio and keeps the time rows visible.
		if(mode == 1)
		{
			mDNDMode1.setChecked(true);
			getPreferenceScreen().removePreference(mStartTime);  //选择全天免打扰，则去掉具体时间
			getPreferenceScreen().removePreference(mEndTime);
		}else
		{
			mDNDMode2.setChecked(true);
			getPreferenceScreen().addPreference(mStartTime);
			getPreferenceScreen().addPreference(mEndTime);
		}
		
		// These strings are read once and seed the pickers' initial times; later picks change only
		// the summaries.
		final String start_time = SharePreferenceUtil.getDNDStartTime(getActivity());
		mStartTime.setSummary(start_time);
		final String end_time = SharePreferenceUtil.getDNDEndTime(getActivity());
		mEndTime.setSummary(end_time);
		
		mGroup.setOnRadioChangeListener(new RadioGroupPreference.OnRadioChangeListener()
		{
			@Override
			public void onRadioChange()
			{
				if(mDNDMode1.isChecked())  //点击全天
				{
					getPreferenceScreen().removePreference(mStartTime);  //选择全天免打扰，则去掉具体时间
					getPreferenceScreen().removePreference(mEndTime);
				}else
				{
					getPreferenceScreen().addPreference(mStartTime); //选择间歇时间，则显示具体时间
			
					getPreferenceScreen().addPreference(mEndTime);
				}
			}
		});
		
		mStartTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				// Expects "H:mm" or "HH:mm" text; for example, "9:30" gives hour 9 and minute 30.
				// Text without a colon or with non-numeric parts throws here.
				String[] times = start_time.split(":");  //9:30,
		        int hour = Integer.parseInt(times[0]);
		        int min = Integer.parseInt(times[1]);	        
				// The dialog is built once and reused, so the parsed hour and minute matter only
				// on first open; later opens keep the dialog's own state.
				if(mStartDialog == null)
				{					
					mStartDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
					{
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							// Formats the choice as zero-padded 24-hour "HH:mm"; for example, 7
							// and 5 give "07:05", which the split-and-parse above accepts on the
							// next load.
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							String format = "HH:mm";
							SimpleDateFormat sdf = new SimpleDateFormat(format);
							String time = sdf.format(calendar.getTime());
							mStartTime.setSummary(time);
						}
					}, hour, min, true);
					mStartDialog.setTitle(mStartTime.getTitle());		
				}
				
				mStartDialog.show();
				// Returning false leaves the click unconsumed, so default preference click
				// handling still runs.
				return false;

			}
		});
		
		mEndTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				String[] times = end_time.split(":");
		        int hour = Integer.parseInt(times[0]);
		        int min = Integer.parseInt(times[1]);

				if (mEndDialog == null)
				{
					mEndDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
					{
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							String format = "HH:mm";
							SimpleDateFormat sdf = new SimpleDateFormat(format);
							String time = sdf.format(calendar.getTime());
							mEndTime.setSummary(time);
						}
					}, hour, min, true);
					mEndDialog.setTitle(mEndTime.getTitle());
				}
				
				mEndDialog.show();
				return false;
			}
		});
	}
	@Override
	protected String getTitleText()
	{
		return getString(R.string.dnd_setting);
	}

	@Override
	protected void doSaveAction()
	{
		// Only the all-day radio stores mode 1; every other state stores mode 2.
		if(mDNDMode1.isChecked())
		{
			SharePreferenceUtil.setDNDMode(getActivity(), 1);
		}else
		{
			SharePreferenceUtil.setDNDMode(getActivity(), 2);
		}
		
		// The summaries are the only record of the picked times, and they are stored even when
		// all-day mode is chosen.
		SharePreferenceUtil.setDNDStartTime(getActivity(), mStartTime.getSummary().toString());
		SharePreferenceUtil.setDNDEndTime(getActivity(), mEndTime.getSummary().toString());
		
		// Called after the mode and times are written.
		DNDManager.instance().setAlarmManager();
		
		getActivity().onBackPressed();
	}

}
