/*
 * Shows a single-choice list of video bit rates for one account and one network mode, passed as
 * the "mode" argument. List positions map to entries of VIDEO_IMAGE_SIZE_VALUES. onCreate runs
 * initFirst to load the current value, then builds the labels from R.array.video_bit_rate.
 * onViewCreated finds the position of that value and attaches ChooseLanguageAdapter. onDestroy
 * reads the adapter's checked position and, on a change, stores it in shared preferences under the
 * mode's key. It also writes nvram and sends "cfupdated" when the edited mode is the active one.
 * Labels and values are matched by index, so the array resource and the value table must keep the
 * same length and order.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoSettingsBitRate extends MyPreferenceFragment {
	/**
	 * This is the prefix of a shared-preference flag; the account id is appended, so each account
	 * has its own first-open flag.
	 */
	public static final String VIDEO_BITE_ISFIRST = "isvideo_bite_setting_first_account";

	/**
	 * Position i here pairs with label i in R.array.video_bit_rate. Index 9, "512", is the
	 * default.
	 */
	private static final String VIDEO_IMAGE_SIZE_VALUES[] = { "32", "64", "96",
			"128", "160", "192", "210", "256", "384", "512", "640", "768",
			"1024" };
	private ChooseLanguageAdapter mAdapter;
	/**
	 * This stays at 9 when the loaded value matches no entry, so the list then shows "512" as
	 * checked.
	 */
	private int mCurrentIndex = 9;
	private List<String> mImageSize;
	private String mCheckedNvramValue;
	private String mOldState;
	private String mKey;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRightOptionVisible(false);
		for (int i = 0; i < VIDEO_IMAGE_SIZE_VALUES.length; i++) {
			// This relies on initFirst having set mCheckedNvramValue during onCreate.
			if (mCheckedNvramValue.equals(VIDEO_IMAGE_SIZE_VALUES[i])) {
				mCurrentIndex = i;
				break;
			}
		}
		mAdapter = new ChooseLanguageAdapter(mImageSize, mCurrentIndex);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// checkedLanguage returns false for the row that is already checked, so tapping it
				// again changes nothing here.
				if (mAdapter.checkedLanguage(position)) {
					mCheckedNvramValue = VIDEO_IMAGE_SIZE_VALUES[position];
				}
			}
		});
	}

	public static VideoSettingsBitRate newInstantce(int accountId, String mode) {
		VideoSettingsBitRate fragment = new VideoSettingsBitRate();
		Bundle args = new Bundle();
		args.putInt("accountId", accountId);
		args.putString("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The saved value comes from the adapter's checked position, not from the click handler.
		// If the loaded value matched no entry and nothing was tapped, position 9 is saved as
		// "512".
		mCheckedNvramValue = VIDEO_IMAGE_SIZE_VALUES[mAdapter.getChecked()];
		Log.d("sss", "current_mode=" + VideoCodecManager.getCurrentBitMode(getActivity()) + "    " + getMode() + "     " + mCheckedNvramValue + "    " + mOldState);
		// mOldState is "" on a first open with blank nvram, so in that case the default is saved.
		if (!mCheckedNvramValue.equals(mOldState)) {
			String current_mode = VideoCodecManager
					.getCurrentBitMode(getActivity());
			// Only push to nvram when editing the currently active network mode
			if (current_mode.equals(getMode())) {
				Settings.setNvram(
						AccountService.VIDEO_BIT_RATE[getAccountId()],
						mCheckedNvramValue);
				PhoneJNI.instance().handleGuiEvent("cfupdated");
			}
			// The per-mode preference is stored whether or not this mode is currently active.
			SharePreferenceUtil.setString(getActivity(), mKey,
					mCheckedNvramValue);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFirst();
		String[] ImageTitle = getResources().getStringArray(
				R.array.video_bit_rate);
		mImageSize = new ArrayList<String>();
		Collections.addAll(mImageSize, ImageTitle);
	}

	private void initFirst() {
		// This key for the mode and account is read on later opens and written in onDestroy.
		mKey = VideoCodecManager.getVideoBiteKeys(getMode(), getAccountId());
		// First open for this account: seed the stored values from nvram
		if (SharePreferenceUtil.getBoolean(getActivity(), VIDEO_BITE_ISFIRST
				+ getAccountId(), true)) {
			// The flag is cleared first, so only the first open for an account seeds from nvram.
			SharePreferenceUtil.setBoolean(getActivity(), VIDEO_BITE_ISFIRST
					+ getAccountId(), false);
			mCheckedNvramValue = Settings
					.getSafeNvram(AccountService.VIDEO_BIT_RATE[getAccountId()]);
			if (mCheckedNvramValue == null
					|| TextUtils.isEmpty(mCheckedNvramValue.trim())) {
				mCheckedNvramValue = VIDEO_IMAGE_SIZE_VALUES[9];
				mOldState = "";
			} else {
				mOldState = mCheckedNvramValue;
			}
			// Both the 3G and the Wi-Fi keys are seeded with the same value, whichever mode this
			// screen is editing.
			SharePreferenceUtil.setString(getActivity(), VideoCodecManager.getVideoBiteKeys(
					VideoCodecManager.KEY_3G_VIDEO_BITE_CODEC, getAccountId()), mCheckedNvramValue);
			SharePreferenceUtil.setString(getActivity(), VideoCodecManager.getVideoBiteKeys(
					VideoCodecManager.KEY_WIFI_VIDEO_BITE_CODEC, getAccountId()), mCheckedNvramValue);
		} else {
			// Later opens read the per-mode value, falling back to
			// ImageSizeHelper.getValueByIndex(0). mOldState equals it, so only a real change is
			// saved.
			mCheckedNvramValue = SharePreferenceUtil.getString(getActivity(), mKey, ImageSizeHelper.getValueByIndex(0));
			mOldState = mCheckedNvramValue;
		}
	}

	public String getMode() {
		Bundle bundle = getArguments();
		// Returns null when there are no arguments or no "mode" entry.
		return bundle != null ? bundle.getString("mode", null) : null;
	}

	public static String getSummary(Context context, int accountId) {
		String str = "";
		if (context == null) {
			return str;
		}
		String imageSizeStr = Settings
				.getSafeNvram(AccountService.VIDEO_BIT_RATE[accountId]);
		// Blank storage shows the label of the default entry ("512"); an unmatched value gives an
		// empty summary.
		if (imageSizeStr == null || TextUtils.isEmpty(imageSizeStr.trim()))
			imageSizeStr = VIDEO_IMAGE_SIZE_VALUES[9];
		for (int i = 0; i < VIDEO_IMAGE_SIZE_VALUES.length; i++) {
			if (imageSizeStr.equals(VIDEO_IMAGE_SIZE_VALUES[i])) {
				// The label is looked up in the array resource by the matched index.
				str = context.getResources().getStringArray(
						R.array.video_bit_rate)[i];
				break;
			}
		}
		return str;
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.video_bit_rate);
	}

	/**
	 * Single-choice adapter. mBooleanArray holds one true entry for the row shown as checked, and
	 * mCheckedPosition records the last row passed to checkedLanguage. Rows reuse RadioPreference
	 * views.
	 */
	private class ChooseLanguageAdapter extends BaseAdapter {
		private List<String> mImageSizeList;

		private SparseBooleanArray mBooleanArray;
		private int mCheckedPosition;
		private int mNormalColor;
		private int mPressedColor;

		public ChooseLanguageAdapter(List<String> languageList,
				int currentLanguageIndex) {
			this.mImageSizeList = languageList;
			mBooleanArray = new SparseBooleanArray();
			mBooleanArray.put(currentLanguageIndex, true);
			mCheckedPosition = currentLanguageIndex;

			mPressedColor = ColorsController
					.getDefaultColor(getActivity());
			mNormalColor = getResources().getColor(
					ColorDrawableUtils.getThemeAttrResourceId(getActivity(),
							R.attr.list_item_bg));
		}

		public boolean checkedLanguage(int languageIndex) {
			// The position is recorded even when the row is already checked.
			mCheckedPosition = languageIndex;
			// Returns true only when the row was not already checked. In that case the array is
			// cleared and refilled so that just this row is checked, and the list redraws.
			boolean needUpdateContent = !mBooleanArray.get(languageIndex);
			if (!mBooleanArray.get(languageIndex)) {
				mBooleanArray.clear();
				mBooleanArray.put(languageIndex, true);
				notifyDataSetChanged();
			}
			return needUpdateContent;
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
			View view;
			RadioPreference preference;
			// A new row creates a RadioPreference, inflates its view and keeps the preference as
			// the view's tag, so recycled views reuse it. setPersistent(false) stops it from
			// saving its own state.
			if (convertView == null) {
				preference = new RadioPreference(getActivity());
				view = preference.onCreateView(parent);
				view.setTag(preference);
				preference.setPersistent(false);
			} else {
				view = convertView;
				preference = (RadioPreference) convertView.getTag();
			}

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
			// Each row gets a pressed-state background built from the theme default color and the
			// list item background color.
			SDKVersionWrapper
					.instance()
					.setBackgroundDrawable(
							view,
							ColorDrawableUtils.getPressedStateListColorDrawable(
									getActivity(), mPressedColor, mNormalColor));
			AppRadioButton mAppRadioButton = (AppRadioButton) view
					.findViewById(R.id.app_radio_button);
			// The radio state is set from mBooleanArray on every bind, so a recycled row does not
			// keep a stale check.
			mAppRadioButton.setChecked(mBooleanArray.get(position));
			return view;
		}
	}
}
