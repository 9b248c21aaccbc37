/*
 * Shows a grid of three theme thumbnails with a check mark on the theme index stored under
 * "app_theme", or 0 if nothing is stored. Tapping a tile records its position and redraws the
 * marks. doSaveAction then runs at once, storing the index and applying the theme through
 * CommonUtils.
 */
package com.garnelio.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cynonex.wave.R;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.SharePreferenceUtil;

public class ChangeThemeFragment extends MyFragment {

    private GridView mGridView;
    private MyAdapter mAdapter;
    public static final String SHAREDPREFERENCE_KEY = "app_theme";
    /**
     * Stays -1 until onCreate loads the stored index.
     */
    private int mCheckItemPosition = -1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCheckItemPosition = SharePreferenceUtil.getInt(getActivity(), SHAREDPREFERENCE_KEY, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_change_theme, container, false);
		mGridView = (GridView) view.findViewById(R.id.theme_gridview);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The new position is set before notifyDataSetChanged so the check mark moves. It
				// is then saved and applied immediately, with no separate save step.
				mCheckItemPosition = position;
				mAdapter.notifyDataSetChanged();
				doSaveAction();
			}
		});
		
		removeRightOption();
	}
	
	@Override
	protected void doSaveAction() {
		// The index is stored before changeToTheme is called with the same value.
		SharePreferenceUtil.setInt(getActivity(), SHAREDPREFERENCE_KEY, mCheckItemPosition);
		CommonUtils.changeToTheme(getActivity(), mCheckItemPosition);
	}
	
	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.change_theme);
	}
	
	class MyAdapter extends BaseAdapter {
		
		/**
		 * The grid position is the index that is stored and passed to changeToTheme. The order of
		 * this array must therefore match the order of the themes.
		 */
		int[] mThemResId = {R.drawable.theme_wh, R.drawable.theme_bla, R.drawable.theme_blu};
		
		@Override
		public int getCount() {
			return mThemResId.length;
		}

		@Override
		public Integer getItem(int position) {
			return mThemResId[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Recycled views are reused. The image and the check mark visibility are set on every
			// call, so a reused view shows no stale state.
			if(null == convertView){
				convertView = inflater.inflate(R.layout.settings_theme_item, null);
			}
			ImageView themeSrc = (ImageView)convertView.findViewById(R.id.theme_image);
			ImageView themeChoose = (ImageView)convertView.findViewById(R.id.selected_image);
			themeSrc.setImageResource(getItem(position));
			if(mCheckItemPosition == position){
				themeChoose.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the check mark's space, so every tile has the same layout.
				themeChoose.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
	
}
