/*
 * Shows a sectioned list with pinned headers, where subclasses supply the counts, the item views
 * and the header binding. onViewCreated builds a MyPinnedAdapter with one partition per header.
 * Each partition holds placeholder strings "0".."n-1" that only give the section its size.
 * notifyDataSetChanged rebuilds the partitions the same way. A list click is turned from a flat
 * position into a section and an offset, then passed to the subclass's onItemClick. The inner
 * adapter sends item creation and binding to the abstract methods and builds each header from a
 * preference category.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.settings.headerlist.CompositeBaseAdapter;
import com.garnelio.settings.headerlist.PinnedHeaderBaseAdapter;
import com.garnelio.settings.headerlist.PinnedHeaderListView;
import com.garnelio.settings.preference.AppPreferenceCategory;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHeaderFragment extends MyFragment {

	private PinnedHeaderListView mPinnedHeaderListView;
	private MyPinnedAdapter mAdapter;
	
	/**
	 * The click listener in onViewCreated ignores the returned int.
	 */
	public abstract int onItemClick(AdapterView<?> parent,int section,int position);
	
	public abstract int getHeaderCount();
	
	public abstract int getChildCount(int section);

	public abstract View newChildView(int section,int position);
	
	public abstract void bindChildView(View v,int section,int position);
	
	public abstract void bindPartitionView(View view, int section);
	
	public abstract View getItemView(int section, List<Object> objs, int position,View convertView, ViewGroup parent);
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Does nothing until onViewCreated has created mAdapter. After that it drops every partition
	 * and rebuilds all of them from the current header and child counts.
	 */
	protected void notifyDataSetChanged() {
		if(mAdapter != null) {
			mAdapter.removeAllPartitions();
			// getHeaderCount and getChildCount are called again on every loop test, so they should
			// be cheap and must not change during the rebuild.
			for (int i = 0; i < getHeaderCount(); i++) {
				CompositeBaseAdapter.Partition partition  = new CompositeBaseAdapter.Partition(true, true);
				mAdapter.addPartition(partition);
				List<Object> object = new ArrayList<Object>();
				
				for(int j = 0; j < getChildCount(i); j++ ){
					// Items are only their own index as text: a child count of 3 gives "0", "1",
					// "2". Subclasses receive the position separately and never need this content.
					object.add(j+"");
				}
				
				// The partition at index i was added just above, so changeObject has a slot to
				// fill.
				mAdapter.changeObject(i, object);
			}
			
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.base_header_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new adapter is made each time the view is created, and it is filled before it is
		// attached to the list.
		mAdapter = new MyPinnedAdapter(getActivity());
		
		mPinnedHeaderListView = (PinnedHeaderListView)view.findViewById(R.id.pinned_header_list);

		for (int i = 0; i < getHeaderCount(); i++) {
			CompositeBaseAdapter.Partition partition  = new CompositeBaseAdapter.Partition(true, true);
			mAdapter.addPartition(partition);
			
			List<Object> object = new ArrayList<Object>() ;
			
			for(int j = 0; j < getChildCount(i); j++ ){
				object.add(j+"");
			}
			
			mAdapter.changeObject(i, object);
		}
		
		mPinnedHeaderListView.setAdapter(mAdapter);
		
		mPinnedHeaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The flat list position is split into the section and the offset inside it before
				// it is handed to the subclass.
				final int section = mAdapter.getPartitionForPosition(position);
				final int item = mAdapter.getOffsetInPartition(position);
				BaseHeaderFragment.this.onItemClick(parent, section, item);
			}
		});
		
		removeRightOption();
	}
	
	     
	class MyPinnedAdapter extends PinnedHeaderBaseAdapter{

		public MyPinnedAdapter(Context context, int initialCapacity) {
			super(context, initialCapacity);
		}

		public MyPinnedAdapter(Context context) {
			super(context);
		}
		
		@Override
		protected View getView(int section,
				List<Object> objs, int position,
				View convertView, ViewGroup parent) {
			// The subclass builds or reuses the item view. bindView then runs, so bindChildView is
			// called on every getView.
			final View view = getItemView(section, objs, position, convertView, parent);
			bindView(view, section, objs, position);
			return view; 
		}
		
		@Override
		protected View newView(Context context, int section,
				List<Object> objs, int position,
				ViewGroup parent) {
			// Ignores the context and item list and creates the view from the section and position
			// alone.
			return newChildView(section, position);
		}
		
		@Override
		protected void bindView(View v, int section,
				List<Object> objs, int position) {
			bindChildView(v, section, position);
		}

		@Override
		protected View newHeaderView(Context context, int section,
				List<Object> objs, ViewGroup parent) {
				// The header is the view of an AppPreferenceCategory with the title "header" plus
				// the section index. bindHeaderView later passes it to bindPartitionView. The
				// casts below assume that view is a TextView.
				AppPreferenceCategory category = new AppPreferenceCategory(getActivity());
				category.setTitle("header "+section);
				View v = category.onCreateView(null);
				((TextView)v).setHeight(getContext().getResources().getDimensionPixelSize(R.dimen.preference_category_height));
				// Header text uses the default color from ColorsController.
				int defaultColor = ColorsController.getDefaultColor(getContext());
				((TextView)v).setTextColor(defaultColor);
				return v;
		}

		@Override
		protected void bindHeaderView(View view, int section,
				List<Object> objs) {
			bindPartitionView(view, section);
		}
		
	}

}
