/*
 * Shows a reorderable, checkable list of strings under a title bar, for screens whose subclasses
 * fill and save it. Subclasses supply the strings and their first check marks; onActivityCreated
 * binds the adapter, whose backing list is mShowValues, and then applies the marks. A drag runs
 * the drop listener, which moves a string and its check state together, so getShowValue and
 * isChecked always read the current order. The public drag and remove flags are read while the
 * view is built, so they must be set before onCreateView; the title bar's right option calls
 * doSaveAction.
 */
package com.garnelio.settings.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.mobeta.android.dslv.CheckableRelativeLayout;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.settings.preference.BasePreference;

import java.util.ArrayList;

public abstract class DSLVFragment extends ListFragment {
	private DragSortListView mDslv;

	private DragSortController mController;
	private SimpleOptionView mSimpleOptionView;
	private ArrayList<String> mShowValues;

	/**
	 * Moves the dragged string in place: for [A, B, C] and a drop from 0 to 2, remove gives [B, C]
	 * and insert at 2 gives [B, C, A]. moveCheckState shifts the checked flags the same way, so
	 * each mark stays with its string. A drop onto its own slot changes nothing.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				String item = (String) mBaseAdapter.getItem(from);

				mBaseAdapter.remove(from);
				mBaseAdapter.insert(item, to);
				mBaseAdapter.notifyDataSetChanged();

				DragSortListView list = (DragSortListView) getListView();
				list.moveCheckState(from, to);
			}
		}
	};

	protected int getLayout() {
		return R.layout.dslv_fragment_main;
	}

	protected int getItemLayout() {
		return R.layout.list_item_checkable;
	}

	public int dragStartMode = DragSortController.ON_DRAG;
	public boolean removeEnabled = false;
	public int removeMode = DragSortController.FLING_REMOVE;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;

	public DragSortController getController() {
		return mController;
	}

	/**
	 * Reloads the strings from getShowArray and sets the adapter before applying getCheckStatus by
	 * position. The check list must hold at least as many entries as there are strings, since
	 * get(i) is read for each one.
	 */
	public void setListAdapter() {
		mShowValues = getShowArray();
		setListAdapter(mBaseAdapter);
		ArrayList<Boolean> arrayList = getCheckStatus();
		for (int i = 0; i < mBaseAdapter.getCount(); i++)
			mDslv.setItemChecked(i, arrayList.get(i));
	}

	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		controller.setBackgroundColor(0x88000000);
		return controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(getLayout(),
				container, false);
		// The list is found by index, not id, so it must stay the second child of the layout's
		// root LinearLayout.
		mDslv = (DragSortListView) view.getChildAt(1);
		// One controller serves as both float-view manager and touch listener, so it draws the
		// dragged row and also turns touches on the drag handle into drags.
		mController = buildController(mDslv);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(dragEnabled);

		mSimpleOptionView = (SimpleOptionView) view
				.findViewById(R.id.settings_option);
		mSimpleOptionView.attachColorObserver();
		return view;
	}

	public abstract ArrayList<Boolean> getCheckStatus();

	public abstract ArrayList<String> getShowArray();

	protected abstract String getTitleText();

	protected abstract void doSaveAction();

	public int getCount() {
		return mBaseAdapter.getCount();
	}

	public boolean isChecked(int position) {
		return mDslv.isItemChecked(position);
	}

	public String getShowValue(int position) {
		return mShowValues.get(position);
	}

	public class MyBaseAdapter extends BaseAdapter {

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mShowValues.get(position);
		}

		@Override
		public int getCount() {
			return mShowValues.size();
		}

		/**
		 * Builds a fresh row on each call. A BasePreference view is wrapped in a
		 * CheckableRelativeLayout and its children are replaced by the checkable item layout.
		 * initCheckable runs only after that layout is in place, and the string goes into
		 * R.id.text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BasePreference preference = new BasePreference(getActivity());
			LinearLayout view = (LinearLayout) preference.onCreateView(null);
			
			CheckableRelativeLayout checkable = (CheckableRelativeLayout) getActivity()
					.getLayoutInflater().inflate(
							R.layout.list_checkable_relativelayout, null);
			checkable.addView(view);
			view.removeAllViews();
			view.addView(getActivity().getLayoutInflater().inflate(
					R.layout.list_item_checkable, null));
			checkable.initCheckable();
			
			TextView textview = (TextView) checkable.findViewById(R.id.text);
			textview.setText(mShowValues.get(position));

			return checkable;
		}

		public void remove(int position) {
			mShowValues.remove(position);
		}

		public void insert(String item, int position) {
			mShowValues.add(position, item);
		}
	}

	private MyBaseAdapter mBaseAdapter = new MyBaseAdapter();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitleText(getTitleText());
		setBackOption(true);
		setRightOption(R.drawable.tab_ok, mRightOption);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Rebinds mDslv to the list the ListFragment found; the drop listener and setListAdapter
		// both work on this list.
		mDslv = (DragSortListView) getListView();
		mDslv.setDropListener(onDrop);

		setListAdapter();
	}
	
	private View.OnClickListener mRightOption = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			doSaveAction();
		}
	};

	protected void setTitleText(String text) {
		mSimpleOptionView.setTitle(text);
	}

	public void setBackOption(boolean isVisible) {
		mSimpleOptionView.setBackOption(isVisible);
	}

	public void setRightOption(int resId, View.OnClickListener l) {
		mSimpleOptionView.setRightOption(resId, l);
	}

	public void setLeftOption(int resId, View.OnClickListener l) {
		mSimpleOptionView.setLeftOption(resId, l);
	}
}
