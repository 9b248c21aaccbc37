/*
 * Lets the user pick a video image size for one account and one mode from a single-choice list,
 * and saves the pick when the fragment is destroyed. onCreate loads the saved value from shared
 * preferences under a key built from the mode and account, and keeps a copy as the old state.
 * onViewCreated, which the fragment lifecycle runs after onCreate, turns that value into a list
 * position and builds the adapter. Taps move the single check mark inside the adapter. onDestroy
 * compares the final pick with the old state and, only on a change, writes it back and may also
 * push it to nvram.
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
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.AppRadioButton;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.settings.ImageSizeHelper;
import com.garnelio.settings.Settings;
import com.garnelio.settings.VideoCodecManager;
import com.garnelio.settings.preference.RadioPreference;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.List;

/**
 * UI: Video->Image Size
 * 
 */
public class VideoSettingsImageSize extends MyPreferenceFragment {

	/**
	 * Display texts of the supported sizes, loaded in onCreate; list position i is the index that
	 * ImageSizeHelper maps to and from a stored value.
	 */
	private List<String> mImageSize;
	private int mCurrentIndex = 0;

	private ChooseLanguageAdapter mAdapter;

	/**
	 * Preference key for this mode and account, fixed in initFirst and reused in onDestroy so the
	 * value is written back where it was read.
	 */
	private String mKey;
	
	/**
	 * Stored value of the current pick; set in initFirst, replaced on each tap that checks a new
	 * row, and recomputed from the adapter in onDestroy.
	 */
	private String mCheckedNvramValue;
	/**
	 * Value as loaded in onCreate; onDestroy writes only when the final pick differs from it.
	 */
	private String mOldState;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRightOptionVisible(false);

		// mCheckedNvramValue is already set here because onCreate runs before onViewCreated.
		mCurrentIndex = ImageSizeHelper.getIndexByValue(mCheckedNvramValue);
		mAdapter = new ChooseLanguageAdapter(mImageSize, mCurrentIndex);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// checkedLanguage returns true only when the tapped row was not checked yet, so
				// tapping the checked row again leaves the value alone.
				if (mAdapter.checkedLanguage(position)) {
					mCheckedNvramValue = ImageSizeHelper.getValueByIndex(position);
				}
			}
		});
	}

	/**
	 * When the key has no saved value, the default is the value at index 1, which is also the
	 * fallback getSummary uses.
	 */
	private void initFirst(){
		mKey = VideoCodecManager.getVideoSizeKeys(getMode(), getAccountId());
		mCheckedNvramValue = SharePreferenceUtil.getString(getActivity(), mKey,
				ImageSizeHelper.getValueByIndex(1));
		mOldState = mCheckedNvramValue;
	}

	/**
	 * Packs the account id and mode into the arguments; getMode reads "mode" back, and the mode
	 * also selects the preference key in initFirst.
	 */
	public static VideoSettingsImageSize newInstantce(int accountId,String mode) {
		VideoSettingsImageSize videoSettingsImageSize = new VideoSettingsImageSize();
		Bundle bundle = new Bundle();
		bundle.putInt("accountId", accountId);
		bundle.putString("mode", mode);
		videoSettingsImageSize.setArguments(bundle);
		return videoSettingsImageSize;
	}
	
	/**
	 * Returns null when there are no arguments or no "mode" entry.
	 */
	public String getMode(){
		Bundle bundle = getArguments();
		if (bundle != null) {
			return bundle.getString("mode", null);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter's last tapped position decides the saved value here, not the field set by
		// the click listener.
		mCheckedNvramValue = ImageSizeHelper.getValueByIndex(mAdapter.getChecked());
		if (!mCheckedNvramValue.equals(mOldState)) {
			
			String current_mode = VideoCodecManager.getCurrentSizeMode(getActivity());
			
			// The nvram write and the "cfupdated" event happen only when this fragment's mode is
			// the current size mode; the preference copy below is written for any mode.
			if (current_mode.equals(getMode())) {
				Settings.setNvram(AccountService.VIDEO_IMAGE_SIZE[getAccountId()],
						mCheckedNvramValue);
				PhoneJNI.instance().handleGuiEvent("cfupdated");
			}
			
			SharePreferenceUtil.setString(getActivity(), mKey, mCheckedNvramValue);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initFirst must run before the view is built so that mKey and mCheckedNvramValue exist.
		initFirst();
		mImageSize = ImageSizeHelper.getSupportSizeText(getActivity());
	}

	/**
	 * Builds the summary from the nvram value, not from the shared preferences; a null context
	 * gives "", and a null or blank value falls back to the index 1 value.
	 */
	public static String getSummary(Context context, int accountId) {
		String summary = "";
		if (context != null) {
			String value = Settings
					.getSafeNvram(AccountService.VIDEO_IMAGE_SIZE[accountId]);
			if (value == null || TextUtils.isEmpty(value.trim())) {
				value = ImageSizeHelper.getValueByIndex(1);
			}
			summary = ImageSizeHelper.getTextByValue(context, value);
		}
		return summary;
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.video_image_size);
	}

	/**
	 * Single-choice adapter: mBooleanArray marks the checked row, and getView draws each row's
	 * radio button from it.
	 */
	private class ChooseLanguageAdapter extends BaseAdapter {
		private List<String> mImageSizeList;
		/**
		 * Last tapped position, updated on every tap even when that row was already checked;
		 * onDestroy reads it through getChecked.
		 */
		private int mCheckedPosition;
		private SparseBooleanArray mBooleanArray;
		private int mPressedColor;
		private int mNormalColor;

		public ChooseLanguageAdapter(List<String> languageList, int currentLanguageIndex) {
			mImageSizeList = languageList;
			mCheckedPosition =  currentLanguageIndex;
			mBooleanArray = new SparseBooleanArray();
			mBooleanArray.put(currentLanguageIndex, true);
			mPressedColor = ColorsController.getDefaultColor(getActivity());
			mNormalColor = getResources().getColor(
					ColorDrawableUtils.getThemeAttrResourceId(getActivity(),
									R.attr.list_item_bg));
		}

		/**
		 * Example: with row 2 checked, tapping row 0 finds false, clears the array, marks 0,
		 * redraws the list and returns true; tapping row 0 again finds true and returns false
		 * without a redraw.
		 */
		public boolean checkedLanguage(int languageIndex) {
			mCheckedPosition = languageIndex;
			boolean currentValue = mBooleanArray.get(languageIndex);
			if (!currentValue) {
				mBooleanArray.clear();
				mBooleanArray.put(languageIndex, true);
				notifyDataSetChanged();
			}
			return !currentValue;
		}

		public int getChecked() {
			return mCheckedPosition;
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
			// A row view is built only when no recycled view is given; its RadioPreference is kept
			// as the view's tag so a recycled row can get it back.
			if (convertView == null) {
				radioPreference = new RadioPreference(getActivity());
				view = radioPreference.onCreateView(parent);
				view.setTag(radioPreference);
				radioPreference.setPersistent(false);
			} else {
				radioPreference = (RadioPreference) convertView.getTag();
			}

			TextView title = (TextView) view.findViewById(android.R.id.title);
			if (title != null) {
				title.setText(getItem(position));
				title.setVisibility(View.VISIBLE);
			}
			// Summary and icon are hidden so each row shows only the size text and its radio
			// button.
			TextView summary = (TextView) view.findViewById(android.R.id.summary);
			if (summary != null) {
				summary.setVisibility(View.GONE);
			}
			ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
			if (icon != null) {
				icon.setVisibility(View.GONE);
			}

			SDKVersionWrapper.instance().setBackgroundDrawable(
					view,
					ColorDrawableUtils.getPressedStateListColorDrawable(getActivity(), mPressedColor, mNormalColor));
			AppRadioButton mAppRadioButton = (AppRadioButton) view.findViewById(R.id.app_radio_button);
			// Positions absent from the sparse array read as false, so only the marked row shows
			// as selected.
			mAppRadioButton.setChecked(mBooleanArray.get(position));
			return view;
		}

	}
}
