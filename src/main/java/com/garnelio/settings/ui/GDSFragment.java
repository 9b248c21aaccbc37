/*
 * Lists GDS accounts from GDSManger and opens GDSDetailFragment for a tapped row. Rows whose
 * entity has an empty name show an add view instead of the name and user ID, so the list also
 * holds empty slots that can be filled. The adapter reads the fragment's gdsEntities field
 * directly, and onCreateView replaces that field with the manager's list when the view is built.
 * Row backgrounds use a pressed and unpressed colour pair cached in the adapter.
 * onSettingsColorChanged reloads that pair and redraws the rows when the default colour changes.
 */
package com.garnelio.settings.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.gds.GDSEntity;
import com.garnelio.gds.GDSManger;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;

import java.util.ArrayList;
import java.util.List;

public class GDSFragment extends Fragment implements ISettingsUiObserver {
	private View mView;
	private ListView mListView;
	/**
	 * Replaced in onCreateView by the list GDSManger returns; the initial empty list only covers
	 * calls made before that.
	 */
	private List<GDSEntity> gdsEntities = new ArrayList<GDSEntity>();
	private SimpleOptionView mTopbar;
	private GDSAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.gds_fragment, null);
		mTopbar = (SimpleOptionView) mView.findViewById(R.id.gds_fragment_topbar);
		mListView = (ListView) mView.findViewById(R.id.gds_fragment_listview);
		mTopbar.setTitle(R.string.gds_settings);
		mTopbar.setBackOption(true);
		// getCount and getView read gdsEntities at call time, so the adapter sees the list
		// assigned on the next line.
		mAdapter = new GDSAdapter();
		gdsEntities = GDSManger.instance().getAccounts();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is passed unchanged as the index GDSDetailFragment uses with
				// GDSManger; navigation happens only when the host is HomeActivity.
				if (getActivity() instanceof HomeActivity) {
					GDSDetailFragment gdsDetail = new GDSDetailFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					gdsDetail.setArguments(bundle);
					((HomeActivity) getActivity()).startFragment(gdsDetail, true);
				}
			}
		});
		return mView;
	}
	
	@Override
	public void onSettingsColorChanged(int changeType) {
		// 0: default color changed
		if (changeType == 0) {
			initListViewSelector();
		}
	}

	private void initListViewSelector() {
		if (null != mAdapter) {
			mAdapter.notifyDataSetChangedColored();
		}
	}
	
	class GDSAdapter extends BaseAdapter {
		/**
		 * These initialisers run when the adapter is built in onCreateView, so they rely on the
		 * fragment already being attached to an activity.
		 */
		private int mPressedColor = ColorsController
				.getDefaultColor(getActivity());
		private int mUnressedColor = getResources()
				.getColor(ColorDrawableUtils.getThemeAttrResourceId(
						getActivity(), R.attr.list_item_bg));
		
		public GDSAdapter(){
		}
		
		/**
		 * Reloads both colours before notifying, so rows drawn afterwards pick up the new
		 * background.
		 */
		public void notifyDataSetChangedColored() {
			mPressedColor = ColorsController.getDefaultColor(getActivity());
			mUnressedColor = getResources()
					.getColor(ColorDrawableUtils.getThemeAttrResourceId(
							getActivity(), R.attr.list_item_bg));
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return gdsEntities.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up by position in gdsEntities, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.gds_item, null);
				viewHolder.mName = (TextView) convertView
						.findViewById(R.id.gds_item_name);
				viewHolder.mSipNum = (TextView) convertView
						.findViewById(R.id.gds_item_sip);
				viewHolder.mAddView = (View) convertView
						.findViewById(R.id.gds_item_add);
				viewHolder.mContentView = (View) convertView
						.findViewById(R.id.gds_item_layout_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The background is set on every bind, not only on inflation, so recycled rows also
			// get the current colours.
			SDKVersionWrapper.instance().setBackgroundDrawable(
					convertView,
					ColorDrawableUtils.getPressedStateListColorDrawable(getActivity(),
							mPressedColor, mUnressedColor));
			GDSEntity entity = gdsEntities.get(position);
			// An empty or null name marks an unused slot, which shows only the add view.
			boolean isAddShow = TextUtils.isEmpty(entity.getGDSName()) ? true
					: false;
			viewHolder.mAddView.setVisibility(isAddShow ? View.VISIBLE
					: View.GONE);
			viewHolder.mContentView
					.setVisibility(isAddShow ? View.GONE : View.VISIBLE);
			if (!isAddShow) {
				viewHolder.mName.setText(entity.getGDSName());
				viewHolder.mSipNum.setText(entity.getGDSUserID());
			}
			return convertView;
		}

		class ViewHolder {
			TextView mName;
			TextView mSipNum;
			View mAddView;
			View mContentView;
		}
	}
}
