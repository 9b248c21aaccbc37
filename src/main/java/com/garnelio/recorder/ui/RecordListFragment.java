/*
 * Shows the saved recordings in a list and lets each row act as a small player. onCreate creates
 * the player and starts a background query of RecorderEntity rows through ThreadManager. The
 * worker posts the result to mHandler, which stores the list, hides the progress view and
 * refreshes the adapter. RecordEntityAdapter builds each row from the fields mRecordEntitys,
 * mSelectMode, mCurPosition and mMediaPlayer. Settings color callbacks, attached in onViewCreated
 * and detached in onDestroyView, make the adapter reload its colors and redraw.
 */
package com.garnelio.recorder.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.AppCheckBox;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.recorder.db.RecordDao;
import com.garnelio.recorder.db.RecorderDBHelper;
import com.garnelio.recorder.db.RecorderEntity;
import com.garnelio.recorder.player.MyMediaPlayer;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class RecordListFragment extends ListFragment implements
		ISettingsUiObserver{
	
	
	/**
	 * Handled only while getActivity() is non-null: it leaves select mode and dismisses
	 * progressDialog if it is showing.
	 */
	private static final int DELETE_DATA_FINISH = 1003;
	
	
	
	/**
	 * Menu item ids. getMenuItemList offers exactly one of SELECT_ALL and UNSELECT_ALL at a time.
	 */
	private static final int SELECT_ALL = 1234;
	private static final int UNSELECT_ALL = 1235;

	public static final String TAG = "RecordListFragment";
	
	/**
	 * Evaluated once when the class loads. The trailing slash lets a file name be appended
	 * directly.
	 */
	public static final String RECORD_DIR = Environment.getExternalStorageDirectory()
		+ "/GSWave/record/";
		 
	private static final int INIT_DATA_FINISH = 1002;

	/**
	 * Read by the adapter's own handler, not by the fragment's mHandler.
	 */
	private final static int SHOW_PROGRESS = 2;
	
	private ProgressDialog progressDialog;

	
	/**
	 * While true, rows show checkboxes and hide the play controls. quitSelectMode clears it.
	 */
	private boolean mSelectMode = false;

	
	/**
	 * Stays null until the INIT_DATA_FINISH message arrives. getCount returns 0 in the meantime,
	 * so the adapter can be attached before loading ends.
	 */
	private List<RecorderEntity> mRecordEntitys;

	private RecordEntityAdapter mRecordEntityAdapter;

	
	private TextView mEmptyView;

	
	private LinearLayout mProgressContainer;

	
	private MyMediaPlayer mMediaPlayer;

	private SimpleOptionView mSimpleOptionView;

	/**
	 * Index of the row that shows play controls and current time. -1 means no row does.
	 */
	private int mCurPosition = -1;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before loading starts because every row's pause button and progress tick read
        // this player.
        mMediaPlayer = new MyMediaPlayer();
        initData();
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.record_list_content, container, false);
		
	}   

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LayoutTransition transition = new android.animation.LayoutTransition();
		getListView().setLayoutTransition(transition);
		
		mEmptyView = (TextView) view.findViewById(R.id.empty);
		// Kept blank while loading so the no-records text cannot appear before the query result.
		// The handler sets the real text.
		mEmptyView.setText("");
		mProgressContainer = (LinearLayout) view
				.findViewById(R.id.progressContainer);
		mProgressContainer.setVisibility(View.VISIBLE);
		// The ListView switches to mEmptyView whenever the adapter's count is 0, including before
		// the data arrives.
		getListView().setEmptyView(mEmptyView);
		mSimpleOptionView = (SimpleOptionView) view.findViewById(R.id.message_option);
		mSimpleOptionView.setBackOption(false);
		// Paired with detachObserver in onDestroyView, so color callbacks stop once the views are
		// gone.
		SettingUiObserverController.attachObserver(this);
		if(mSimpleOptionView != null){
			mSimpleOptionView.attachColorObserver();
		}
		mRecordEntityAdapter = new RecordEntityAdapter(getActivity());
		setListAdapter(mRecordEntityAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SettingUiObserverController.detachObserver(this);
		if (mSimpleOptionView != null) {
			mSimpleOptionView.detachColorObserver();
		}
	}
	
	/**
	 * Does nothing unless select mode is on. It restores long click and redraws the rows so their
	 * checkboxes hide.
	 */
	private void quitSelectMode() {

		if (mSelectMode) {
			mSelectMode = false;
			getListView().setLongClickable(true);
			mSimpleOptionView.setSelectedMode(false);
			if (mRecordEntityAdapter != null) {
				mRecordEntityAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Counts the selected entries. With 3 of 3 selected it offers UNSELECT_ALL, and with 2 of 3 it
	 * offers SELECT_ALL. An empty list gives 0 == 0, so UNSELECT_ALL. mRecordEntitys must already
	 * be loaded.
	 */
	private List<SimpleOptionView.MenuItem> getMenuItemList() {
		List<SimpleOptionView.MenuItem> list = new ArrayList<SimpleOptionView.MenuItem>();

		int selectNum = 0;

		int totalNum = 0;

		for (RecorderEntity info : mRecordEntitys) {
			totalNum++;

			if (info.isSelected()) {
				selectNum++;
			}
		}

		if (selectNum == totalNum) {
			Log.d("sss", "add mMessage unselect");
			list.add(new SimpleOptionView.MenuItem(UNSELECT_ALL, this.getResources().getString(
					R.string.unselect_all)));
		} else {
			Log.d("sss", "add mMessage select");
			list.add(new SimpleOptionView.MenuItem(SELECT_ALL, this.getResources().getString(
					R.string.select_all)));
		}

		return list;
	}

	private void initData() {

		ThreadManager.execute(new Runnable() {

			public void run() {
				
				// The helper is closed in the finally block whether the query succeeds or throws.
				RecorderDBHelper dbhelper = new RecorderDBHelper(getActivity());
				try {
					
					RecordDao dao = new RecordDao(dbhelper.getReadableDatabase());
					List<RecorderEntity> entities = dao.queryRecorder();
					
					
					// The result goes to the handler, so the list and views are changed on the
					// handler's thread, not the worker. If the query throws, an empty list is sent,
					// so the progress view is hidden and the empty text appears.
					Message msg = mHandler.obtainMessage();
					msg.what = INIT_DATA_FINISH;
					msg.obj = entities;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.obtainMessage(INIT_DATA_FINISH,
							new ArrayList<RecorderEntity>()).sendToTarget();
				}finally {
					if(dbhelper != null){
						dbhelper.close();
					}
				}
			}
		});
	}

	
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs the
	 * fragment. The worker's messages are therefore handled there.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_DATA_FINISH:
				// Replaces the whole list, then refreshes. The adapter reads mRecordEntitys on
				// each call, so no copy is kept.
				mRecordEntitys = (List<RecorderEntity>) msg.obj;
				mProgressContainer.setVisibility(View.GONE);
				if (mRecordEntityAdapter != null) {
					mRecordEntityAdapter.notifyDataSetChanged();
				}
				// Set only after loading, so the empty text is shown only when the query really
				// returned no rows.
				mEmptyView.setText(R.string.no_record_show);
				break;
			case DELETE_DATA_FINISH:
				// The fragment may be detached by the time deletion finishes, and then the view
				// work is skipped.
				if (getActivity() != null) {
					quitSelectMode();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reloads the pressed and unpressed colors and redraws every row.
	 */
	private void initListViewSelector() {
		if(mRecordEntityAdapter != null){
			mRecordEntityAdapter.notifyDataSetChangedColored();
		}
	}
	
	/**
	 * Cached as the row view's tag, so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView mRecordName;

		public TextView mPlayTime;
		
		public TextView mCurrentTime;

		public AppCheckBox mCheckBox;

		public ImageButton mPause;

		public SeekBar mProgressBar;
		
		public RelativeLayout mPlayControllLayout;
	}

	public class RecordEntityAdapter extends BaseAdapter {

		
		private LayoutInflater mInflater;
		
		/**
		 * Background color for the unpressed state, read from the theme attribute list_item_bg.
		 */
		private int mUnressedColor;

		private Context mContext;

		private int mPressedColor;
		
		/**
		 * The progress tick reschedules itself only while mShowing is true, mDragging is false and
		 * the player is playing.
		 */
		private boolean mShowing = false;

		
		private boolean mDragging = false;

		/**
		 * One builder is shared by every stringForTime call. It is cleared at the start of each
		 * call, so calls must not overlap.
		 */
		StringBuilder mFormatBuilder;

		Formatter mFormatter;
		
		SparseBooleanArray mBooleanArray;
		
		@Override
		public RecorderEntity getItem(int position) {
			return mRecordEntitys.get(position);
		}

		public RecordEntityAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mBooleanArray = new SparseBooleanArray();
			mFormatBuilder = new StringBuilder();
			mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
			mPressedColor = ColorsController.getDefaultColor(mContext);
			mUnressedColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.list_item_bg));
		}

		/**
		 * Scales playback to the SeekBar's 0..1000 range. Position 45000 with duration 180000
		 * gives 1000*45000/180000 = 250. The bar is left alone when duration is 0, which avoids a
		 * division by zero. It returns the raw position so the caller can time the next tick.
		 */
		private int setProgress(ViewHolder holder) {
	
			int position = mMediaPlayer.getCurrentPosition();
			int duration = mMediaPlayer.getDuration();
			if (holder.mProgressBar != null && duration > 0) {
				long pos = 1000L * position / duration;
				holder.mProgressBar.setProgress((int) pos);
			}

			holder.mCurrentTime.setText(stringForTime(position) + "/");
			return position;
		}
		
		/**
		 * Shows hours only when non-zero. 3725000 ms is 3725 s, which prints 1:02:05, and 65000 ms
		 * prints 01:05.
		 */
		private String stringForTime(int timeMs) {
			int totalSeconds = timeMs / 1000;

			int seconds = totalSeconds % 60;
			int minutes = (totalSeconds / 60) % 60;
			int hours = totalSeconds / 3600;

			mFormatBuilder.setLength(0);
			return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours,
					minutes, seconds).toString() : mFormatter.format("%02d:%02d",
					minutes, seconds).toString();
		}
		
		/**
		 * getView builds each row's background from these two fields, so they must be reloaded
		 * before the redraw.
		 */
		public void notifyDataSetChangedColored() {
			mPressedColor = ColorsController.getDefaultColor(mContext);
			mUnressedColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.list_item_bg));
			super.notifyDataSetChanged();
		}

		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_PROGRESS:
					ViewHolder holder = (ViewHolder) msg.obj;
					int pos = setProgress(holder);
					if (!mDragging && mShowing && mMediaPlayer.isPlaying()) {
						msg = obtainMessage(SHOW_PROGRESS);
						msg.obj = holder;
						// Aims the next tick at the next whole second. At position 45300 the delay
						// is 1000 - 300 = 700, so the tick lands at 46000.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
				}
			}
		};

		@Override
		public int getCount() {
			return mRecordEntitys == null ? 0 : mRecordEntitys.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			View convertView = view;
			// A new row is inflated with a null parent and its holder is cached. A recycled row
			// reuses the holder from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.record_entity_item,
						null);
				holder = new ViewHolder();
				holder.mRecordName = (TextView) convertView.findViewById(R.id.record_name);
				holder.mPlayTime = (TextView) convertView.findViewById(R.id.record_play_time);
				holder.mCurrentTime = (TextView) convertView.findViewById(R.id.record_current_time);
				holder.mCheckBox = (AppCheckBox) convertView
						.findViewById(R.id.record_checkbox_selected);

				holder.mPause = (ImageButton) convertView.findViewById(R.id.record_pause);
				
				holder.mProgressBar = (SeekBar) convertView.findViewById(R.id.record_progressbar);
				holder.mPlayControllLayout = (RelativeLayout) convertView.findViewById(R.id.record_play_controll_layout);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Both branches set visibility because a recycled row still carries the state of the
			// row it showed before.
			if (mCurPosition != -1) {
				if(mCurPosition == position){
					holder.mPlayControllLayout.setVisibility(View.VISIBLE);
					holder.mCurrentTime.setVisibility(View.VISIBLE);
				}else{
					holder.mPlayControllLayout.setVisibility(View.GONE);
					holder.mCurrentTime.setVisibility(View.INVISIBLE);
				}

			}else{
				holder.mPlayControllLayout.setVisibility(View.GONE);
				holder.mCurrentTime.setVisibility(View.INVISIBLE);
			}

			SDKVersionWrapper.instance().setBackgroundDrawable(convertView, ColorDrawableUtils.getPressedStateListColorDrawable(mContext, mPressedColor, mUnressedColor));
			holder.mRecordName.setText(mRecordEntitys.get(position)
					.getFilename());
			
			holder.mCheckBox.setChecked(mRecordEntitys.get(position)
					.isSelected());
			// Select mode overrides the play controls and hides them even on the row at
			// mCurPosition.
			if (mSelectMode) {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				holder.mPlayControllLayout.setVisibility(View.GONE);
			} else {
				holder.mCheckBox.setVisibility(View.GONE);
			}
			
			// The listener is set again on each bind so it refers to this row's holder. It toggles
			// the shared player between pause and start and swaps the icon to match.
			holder.mPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						holder.mPause.setImageResource(R.drawable.play_button_start_bg);
					}else{
						mMediaPlayer.start();
						holder.mPause.setImageResource(R.drawable.play_button_pause_bg);
					}
					
				}
			});
			
			// The stored duration is formatted the same way as the current time, in milliseconds.
			holder.mPlayTime.setText(stringForTime( mRecordEntitys.get(position)
					.getDuration())); 
			return convertView;
		}
		
	}

	@Override
	public void onSettingsColorChanged(int type) {
		switch (type) {
		// Only type 0 triggers a recolor. Other types are ignored.
		case 0:
			initListViewSelector();
			break;
		default:
			break;
		}
		
	}

}
