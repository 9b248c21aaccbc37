/*
 * Lets the user pick one of four video profile types for an account from a single-choice list, and
 * writes the pick to nvram when the fragment is destroyed. onCreate reads the nvram value under
 * the account's profile-type key and loads the row titles from a string array. onViewCreated maps
 * the value to a list position and builds the adapter. Taps move the check mark and update the
 * chosen value. onDestroy writes the value and sends a "cfupdated" event only if it differs from
 * the state read at start, and getSummary maps a stored value to its title without opening the
 * screen.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.account.AccountService;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.AppRadioButton;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.Settings;
import com.garnelio.settings.preference.RadioPreference;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UI: Video->ProfileType
 * 
 */
public class VideoSettingsProfileType extends MyPreferenceFragment {
	/**
	 * Stored values by list position: row i of the video_profile_type titles stands for the value
	 * at index i.
	 */
	private static final String[] VIDEO_IMAGE_SIZE_VALUES = {
		"0", "1", "2","3"
	};

	private List<String> mImageSize;
	private int mCurrentIndex = 0;

	private ChooseLanguageAdapter mAdapter;
	private String mNvramKey;
	private String mCheckedNvramValue;
	/**
	 * Value read in onCreate, or "" when nothing was stored; onDestroy compares the final pick
	 * with it.
	 */
	private String mOldState;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRightOptionVisible(false);

		// Linear search for the stored value; if it matches none of the four, mCurrentIndex stays
		// 0 and the first row is checked.
		for (int i = 0; i < VIDEO_IMAGE_SIZE_VALUES.length; i++) {
			if (mCheckedNvramValue.equals(VIDEO_IMAGE_SIZE_VALUES[i])) {
				mCurrentIndex = i;
				break;
			}
		}

		mAdapter = new ChooseLanguageAdapter(mImageSize, mCurrentIndex);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Only a tap on a row that was not already checked changes the value; for example,
				// tapping row 2 sets "2".
				if (mAdapter.checkedLanguage(position)) {
					mCheckedNvramValue = VIDEO_IMAGE_SIZE_VALUES[position];
				}
			}
		});
	}

	/**
	 * Only the account id goes into the arguments; onCreate uses it to pick the nvram key.
	 */
	public static VideoSettingsProfileType newInstantce(int accountId) {
		VideoSettingsProfileType fragment = new VideoSettingsProfileType();
		Bundle bundle = new Bundle();
		bundle.putInt("accountId", accountId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A value left unchanged by taps is not written again, so leaving without a change sends
		// no event.
		if (!mCheckedNvramValue.equals(mOldState)) {
			Settings.setNvram(mNvramKey, mCheckedNvramValue);
			PhoneJNI.instance().handleGuiEvent("cfupdated");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNvramKey = AccountService.VIDEO_PROFILE_TYPE[getAccountId()];
		mCheckedNvramValue = Settings.getSafeNvram(mNvramKey);
		// With no stored value the screen shows "0" but records the old state as "", so onDestroy
		// sees a difference and writes "0" even if the user taps nothing.
		if (mCheckedNvramValue == null
				|| TextUtils.isEmpty(mCheckedNvramValue.trim())){
			mCheckedNvramValue = VIDEO_IMAGE_SIZE_VALUES[0];
			mOldState = "";
		}else{
			mOldState = mCheckedNvramValue;
		}
		// Titles are taken in array order, so their positions must line up with
		// VIDEO_IMAGE_SIZE_VALUES.
		String[] ImageTitle = getResources().getStringArray(R.array.video_profile_type);
		mImageSize = new ArrayList<String>();
		Collections.addAll(mImageSize, ImageTitle);
	}

	/**
	 * Returns the title for the stored value; a blank value counts as "0", and the result is ""
	 * when the context is null or the value matches none of the four.
	 */
	public static String getSummary(Context context, int accountId) {
		String summary = "";
		if (context != null) {
			String value = Settings.getSafeNvram(AccountService.VIDEO_PROFILE_TYPE[accountId]);
			if (value == null || TextUtils.isEmpty(value.trim())) {
				value = VIDEO_IMAGE_SIZE_VALUES[0];
			}
			for (int i = 0; i < VIDEO_IMAGE_SIZE_VALUES.length; i++) {
				if (value.equals(VIDEO_IMAGE_SIZE_VALUES[i])) {
					summary = context.getResources().getStringArray(
							R.array.video_profile_type)[i];
					break;
				}
			}
		}
		return summary;
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.video_profile_type);
	}

	/**
	 * Single-choice adapter: mBooleanArray holds the one marked position, and getView sets each
	 * row's radio button from it.
	 */
	private class ChooseLanguageAdapter extends BaseAdapter {
		private List<String> mImageSizeList;
		private SparseBooleanArray mBooleanArray;
		private int mPressedColor;
		private int mNormalColor;

		public ChooseLanguageAdapter(List<String> languageList,
				int currentLanguageIndex) {
			mImageSizeList = languageList;
			mBooleanArray = new SparseBooleanArray();
			mBooleanArray.put(currentLanguageIndex, true);
			mPressedColor = ColorsController.getDefaultColor(getActivity());
			mNormalColor = getResources()
					.getColor(
							ColorDrawableUtils.getThemeAttrResourceId(
									getActivity(), R.attr.list_item_bg));
		}

		/**
		 * Returns whether the tap checked a new row; for the row already checked it returns false
		 * and skips the redraw, since clearing and re-marking would give the same state.
		 */
		public boolean checkedLanguage(int languageIndex) {
			boolean currentValue = mBooleanArray.get(languageIndex);
			if (!currentValue) {
				mBooleanArray.clear();
				mBooleanArray.put(languageIndex, true);
				notifyDataSetChanged();
			}
			return !currentValue;
		}

		@Override
		public int getCount() {
			return mImageSizeList == null ? 0 : mImageSizeList.size();
		}

		@Override
		public String getItem(int position) {
			return mImageSizeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RadioPreference radioPreference = null;
			View view = convertView;
			// Recycled rows reuse the RadioPreference stored as their tag; new rows get one
			// created with persistence turned off.
			if (convertView == null) {
				radioPreference = new RadioPreference(getActivity());
				view = radioPreference.onCreateView(parent);
				view.setTag(radioPreference);
				radioPreference.setPersistent(false);
			} else {
				radioPreference = (RadioPreference) convertView.getTag();
			}

			// Only the title is shown; summary and icon are hidden below.
			TextView title = (TextView) view.findViewById(android.R.id.title);
			if (title != null) {
				title.setText(getItem(position));
				title.setVisibility(View.VISIBLE);
			}
			TextView summary = (TextView) view
					.findViewById(android.R.id.summary);
			if (summary != null) {
				summary.setVisibility(View.GONE);
			}
			ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
			if (icon != null) {
				icon.setVisibility(View.GONE);
			}

			// The row background is built from the default color and the theme's list_item_bg
			// color each time a row is bound.
			SDKVersionWrapper
					.instance()
					.setBackgroundDrawable(
							view,
							ColorDrawableUtils.getPressedStateListColorDrawable(
									getActivity(), mPressedColor, mNormalColor));
			AppRadioButton mAppRadioButton = (AppRadioButton) view
					.findViewById(R.id.app_radio_button);
			// Positions missing from the sparse array read as false, so only the marked row
			// appears checked.
			mAppRadioButton.setChecked(mBooleanArray.get(position));
			return view;
		}

	}
}
