/*
 * Shows a single-choice list of interface languages and stores the chosen language code in shared
 * preferences. onCreate builds the display list with an "auto" entry first, followed by the titles
 * from the language_title_list array. List position n therefore matches the code that
 * LanguageList.getkey(n) returns. onViewCreated turns the stored code into a row index with
 * LanguageList.getIndex and gives it to the adapter as the checked row. A click goes through the
 * adapter's checkedLanguage, and only a real change of selection stores the new code and calls
 * CommonUtils.changeLanguage. onCreate must run before onViewCreated, because the adapter is
 * handed mLanguages.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.AppRadioButton;
import com.garnelio.settings.preference.RadioPreference;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseLanguageFragment extends MyPreferenceFragment {
    /**
     * Shared-preference key that holds a LanguageList code such as "fr"; when it is absent, AUTO
     * is assumed.
     */
    public static final String SHAREDPREFERENCE_KEY = "language_value";

    private ChooseLanguageAdapter mAdapter;
    /**
     * Filled in onCreate with the auto entry at index 0, so list positions line up with the
     * indices used by LanguageList.
     */
    private List<String> mLanguages;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightOptionVisible(false);  //删除保存
        // A missing or unrecognized stored code falls back to AUTO or to getIndex's default of 0,
        // so the auto row is checked in either case.
        String languageValue = SharePreferenceUtil.getString(getActivity(), SHAREDPREFERENCE_KEY, LanguageList.AUTO);
        mAdapter = new ChooseLanguageAdapter(mLanguages, LanguageList.getIndex(languageValue));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Tapping the row that is already checked returns false, so the preference is not
                // rewritten and the language is not applied again.
                if (mAdapter.checkedLanguage(position)) {
                    // The position is turned straight into a code; for example, position 2 stores
                    // "fr". This depends on the resource array order matching the switch in
                    // getkey.
                    SharePreferenceUtil.setString(getActivity(), SHAREDPREFERENCE_KEY, LanguageList.getkey(position));
                    CommonUtils.changeLanguage(getActivity());
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] languageTitle = getResources().getStringArray(R.array.language_title_list);
        mLanguages = new ArrayList<String>();
        mLanguages.add(getString(R.string.language_auto));
        // Appended after the auto entry in array order; the first array title ends up at position
        // 1.
        Collections.addAll(mLanguages,languageTitle);
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.choose_language);
    }


    /**
     * Binds the language titles to radio-style rows and tracks which single position is checked.
     */
    private class ChooseLanguageAdapter extends BaseAdapter {
        private List<String> mLanguageList;
        /**
         * Holds at most one true entry, because the constructor puts one and checkedLanguage
         * clears the array before putting another.
         */
        private SparseBooleanArray mBooleanArray;
        private int mPressedColor;
        private int mNormalColor;
        public ChooseLanguageAdapter(List<String> languageList, int currentLangugeIndex) {
            mLanguageList = languageList;
            mBooleanArray = new SparseBooleanArray();
            mBooleanArray.put(currentLangugeIndex, true);
            mPressedColor = ColorsController.getDefaultColor(getActivity());
            // Resolves the list_item_bg theme attribute to a color resource, then to the color
            // used for the unpressed row background.
            mNormalColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(getActivity(),R.attr.list_item_bg));
        }

        /**
         * Returns true only when the selection moves. For example, with row 0 checked, tapping row
         * 3 finds get(3) false, clears the array, marks 3, refreshes and returns true; tapping row
         * 3 again returns false.
         */
        public boolean checkedLanguage(int languageIndex) {
            boolean currentValue = mBooleanArray.get(languageIndex);
            boolean changed = true;
            if (!currentValue) {
                mBooleanArray.clear();
                mBooleanArray.put(languageIndex, true);
                // Rebinding the visible rows is what clears the radio on the previously checked
                // row.
                this.notifyDataSetChanged();
            }else {
                changed = false;
            }

            return changed;
        }

        @Override
        public int getCount() {
            // A null list shows zero rows instead of throwing.
            return mLanguageList == null ? 0 : mLanguageList.size();
        }

        @Override
        public String getItem(int position) {
            return mLanguageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // A RadioPreference is used only to inflate its row layout and is kept as the
                // view's tag. It is set non-persistent so the row object itself stores nothing.
                RadioPreference radioPreference = new RadioPreference(getActivity());
                view = radioPreference.onCreateView(parent);
                view.setTag(radioPreference);
                radioPreference.setPersistent(false);
            } else {
                view = convertView;
                RadioPreference tag = (RadioPreference) convertView.getTag();
            }

            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            if (titleView != null) {
                titleView.setText(getItem(position));  //设置列名
                titleView.setVisibility(View.VISIBLE);
            }
            TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
            if (summaryView != null) {
                summaryView.setVisibility(View.GONE);
            }
            ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
            // The pressed/normal state background is rebuilt on every bind, for new and recycled
            // rows alike.
            SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getActivity(), mPressedColor, mNormalColor));
            AppRadioButton mAppRadioButton = (AppRadioButton) view.findViewById(R.id.app_radio_button);
            // SparseBooleanArray.get returns false for any position not stored, so this resets
            // recycled rows and leaves only the selected row checked.
            mAppRadioButton.setChecked(mBooleanArray.get(position));
            return view;
        }
    }

    /**
     * Maps between list positions 0 to 13 and the stored language codes; getkey and getIndex are
     * inverses over that range.
     */
    public static class LanguageList {
        public final static String AUTO = "auto";
        public final static String US = "us";
        public final static String FR = "fr";
        public final static String AR = "ar";
        public final static String IT = "it";
        public final static String PL = "pl";
        public final static String DE = "de";
        public final static String RU = "ru";
        public final static String ES = "es";
        public final static String PT = "pt";
        public final static String TR = "tr";
        public final static String UK = "uk";
        public final static String TW = "tw";
        public final static String ZH = "zh";

        /**
         * An index outside 0 to 13 matches no case and returns AUTO.
         */
        public static String getkey(int index) {
            String languages = AUTO;
            switch (index) {
                case 0:
                    languages = AUTO;
                    break;
                case 1:
                    languages = US;
                    break;
                case 2:
                    languages = FR;
                    break;
                case 3:
                    languages = AR;
                    break;
                case 4:
                    languages = IT;
                    break;
                case 5:
                    languages = PL;
                    break;
                case 6:
                    languages = DE;
                    break;
                case 7:
                    languages = RU;
                    break;
                case 8:
                    languages = ES;
                    break;
                case 9:
                    languages = PT;
                    break;
                case 10:
                    languages = TR;
                    break;
                case 11:
                    languages = UK;
                    break;
                case 12:
                    languages = TW;
                    break;
                case 13:
                    languages = ZH;
                    break;
            }
            return languages;
        }

        /**
         * A null or unmatched string gives 0, the AUTO index. Calling equals on the constant means
         * a null argument never throws.
         */
        public static int getIndex(String languages) {
            int index = 0;
            if (AUTO.equals(languages)) {
                index = 0;
            } else if (US.equals(languages)) {
                index = 1;
            } else if (FR.equals(languages)) {
                index = 2;
            } else if (AR.equals(languages)) {
                index = 3;
            } else if (IT.equals(languages)) {
                index = 4;
            } else if (PL.equals(languages)) {
                index = 5;
            } else if (DE.equals(languages)) {
                index = 6;
            } else if (RU.equals(languages)) {
                index = 7;
            } else if (ES.equals(languages)) {
                index = 8;
            } else if (PT.equals(languages)) {
                index = 9;
            } else if (TR.equals(languages)) {
                index = 10;
            } else if (UK.equals(languages)) {
                index = 11;
            } else if (TW.equals(languages)) {
                index = 12;
            } else if (ZH.equals(languages)) {
                index = 13;
            }
            return index;
        }
    }
}
