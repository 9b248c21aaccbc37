/*
 * Loads recordings from the database in the background, then shows them in an expandable,
 * swipeable list where they can be played, selected and deleted. onCreate creates the player and
 * calls initData, whose result reaches mHandler, which stores it in mRecordEntitys and refreshes
 * RecordAdapter. A long click enters select mode: taps then toggle selection, mSelectCount tracks
 * how many are marked, and the option bar offers select-all, unselect-all and a delete dialog.
 * Playback state is shared through the player's CurrentPlaying, which links one record to its
 * expand view; deletions and view recycling check it first. onPause, onResume and onDestroy pause,
 * resume and release the player.
 */
package com.garnelio.recorder.ui;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.recorder.RecorderManager;
import com.garnelio.recorder.RecorderUtil;
import com.garnelio.recorder.db.RecordDao;
import com.garnelio.recorder.db.RecorderDBHelper;
import com.garnelio.recorder.db.RecorderEntity;
import com.garnelio.recorder.player.CurrentPlaying;
import com.garnelio.recorder.player.MyMediaPlayer;
import com.garnelio.recorder.view.GuardAdapter;
import com.garnelio.recorder.view.GuardListItem;
import com.garnelio.recorder.view.GuradListView;
import com.garnelio.recorder.view.SwipeMenu;
import com.garnelio.recorder.view.SwipeMenuItem;
import com.garnelio.recorder.view.SwipeMenuView;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class NewRecordListFragment extends Fragment implements ISettingsUiObserver {
    private static final int DELETE_FINISH = 1003;

    private SimpleOptionView mSimpleOptionView;
    /**
     * When true, rows show checkboxes instead of durations, expansion is disabled, and taps toggle
     * selection.
     */
    private boolean isSelectMode = false;
    private GuradListView mListView;

    private RecordAdapter mRecordAdapter;

    /**
     * Stays null until the INIT_DATA_FINISH message is handled, and getCount reports 0 until then.
     * Rows index into it by position, and deletions remove from it in place.
     */
    private List<RecorderEntity> mRecordEntitys;

    private TextView mEmptyView;
    private MyMediaPlayer mMediaPlayer;
    private LinearLayout mProgressContainer;
    /**
     * Number of selected entries, kept in step with each toggle; when it drops to 0 the item click
     * handler leaves select mode.
     */
    private int mSelectCount = 0;
    private AlertDialog mRemoveDialog;
    /**
     * Set to true by stopPlayRecord and to false by a pause or a start. The play button reads it
     * to choose between resuming the player and loading the row again from a fresh data source.
     */
    private boolean mMediaPlayStop = false;
    /**
     * Set only when onPause interrupts active playback, so that onResume restarts only what it
     * paused.
     */
    private boolean mNeedStart = false;

    /**
     * Clears the stop flag, so the next tap on the play button resumes the current source instead
     * of reloading it.
     */
    private void pausePlayRecord(){
        mMediaPlayStop = false;
        if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
        }
    }

    private void stopPlayRecord(){
        mMediaPlayStop = true;
        if(mMediaPlayer==null)return;
        // stop can throw IllegalStateException when the player is not in a stoppable state; the
        // exception is ignored so reset still runs and a new data source can be set afterwards.
        try {
            mMediaPlayer.stop();
        } catch (IllegalStateException e) {
        }
        mMediaPlayer.reset();
    }

    /**
     * v is the play button, whose tag is the ExpandHolder set in getExpandView. A new
     * CurrentPlaying records this row's expand view, position and entity, so getExpandView can
     * hand that same view back to the row and deletions can tell whether the playing record is
     * being removed.
     */
    private void startPlayRecord(View v,int position){
        stopPlayRecord();
        // stopPlayRecord has just set the flag to true; it is cleared again because playback is
        // about to start.
        mMediaPlayStop = false;
        RecorderEntity entity = mRecordEntitys.get(position);
        RecordAdapter.ExpandHolder holder = (RecordAdapter.ExpandHolder) v.getTag();
        CurrentPlaying playing = new CurrentPlaying();
        playing.setView(holder.view);
        playing.setCurrentPosition(position);
        playing.setRecord(entity);
        mMediaPlayer.setCurrentPlaying(playing);
        mMediaPlayer.setDataSource(entity.getPaths());
        mMediaPlayer.setSeekBar(holder.progressBar);
        mMediaPlayer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaPlayer = new MyMediaPlayer();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Both nulls are checked because playback may never have been started; the icon on
                // the playing row's view is set back to play.
                if(null!=mMediaPlayer.getCurrentPlaying()&&null!=mMediaPlayer.getCurrentPlaying().getView()){
                    RecordAdapter.ExpandHolder holder = (RecordAdapter.ExpandHolder) mMediaPlayer.getCurrentPlaying().getView().getTag();
                    holder.pause.setImageResource(R.drawable.record_play);
                }

            }
        });
        initData();
    }

    /**
     * Does nothing outside select mode. It clears every entity's flag and redraws, so checkboxes
     * give way to durations again. mSelectCount is left as is; the long-click handler sets it to 1
     * on the next entry.
     */
    private void quitSelectMode() {
        if (isSelectMode) {
            isSelectMode = false;
            for (RecorderEntity recorderEntity : mRecordEntitys) {
                recorderEntity.setSelected(false);
            }
            mRecordAdapter.notifyDataSetChanged();
            mSimpleOptionView.setSelectedMode(false);
        }
    }

    /**
     * Returns true when the back press was used to leave select mode, and false so the host
     * handles it otherwise.
     */
    public boolean onBackPressed() {
        if (isSelectMode) {
            quitSelectMode();
            return true;
        } else {
            return false;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_list_content, container,
                false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mListView = (GuradListView) view.findViewById(android.R.id.list);
    // Animates rows and expand layouts as they are added or removed.
    mListView.setLayoutTransition(new LayoutTransition());
    mEmptyView = (TextView) view.findViewById(R.id.empty);
    // Kept blank until loading finishes, so the empty view stays silent while the progress
    // container is shown.
    mEmptyView.setText("");
    mProgressContainer = (LinearLayout) view.findViewById(R.id.progressContainer);
    mProgressContainer.setVisibility(View.VISIBLE);
    mListView.setEmptyView(mEmptyView);
    mSimpleOptionView = (SimpleOptionView) view.findViewById(R.id.message_option);
    mSimpleOptionView.setBackOption(true);
    // Registered here and detached in onDestroy.
    SettingUiObserverController.attachObserver(this);
    if (mSimpleOptionView != null) {
        mSimpleOptionView.attachColorObserver();
    }

    mRecordAdapter = new RecordAdapter(getActivity(), mListView);
    mListView.setAdapter(mRecordAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Only select mode reacts to a tap here. Example: with 2 of 5 selected, unselecting
            // both brings the count to 0 and quitSelectMode runs; otherwise the list only redraws.
            if (isSelectMode) {
                mRecordEntitys.get(position).setSelected(
                        !mRecordEntitys.get(position).isSelected());
                if (mRecordEntitys.get(position).isSelected()) {
                    mSelectCount++;
                } else {
                    mSelectCount--;
                }
                if (mSelectCount == 0) {
                    quitSelectMode();
                } else {
                    mRecordAdapter.notifyDataSetChanged();
                }
                // Relabels the option menu, since the select-all or unselect-all choice depends on
                // whether every entry is now selected.
                mSimpleOptionView.freshMenuItem(getMenuItemList(),mSelectCount);
            }
        }
    });
    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // A long click only enters select mode; once in it, the click is still consumed by
            // returning true, but nothing changes.
            if (!isSelectMode) {
                isSelectMode = true;
                mRecordEntitys.get(position).setSelected(true);
                mRecordAdapter.notifyDataSetChanged();
                // Only the pressed row is marked, so the count starts at 1.
                mSelectCount = 1;
                // Passes a listener that leaves select mode, a listener that opens the delete
                // confirmation, the current menu, the menu-item handler and the starting count.
                mSimpleOptionView.setSelectedMode(true,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                quitSelectMode();
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showRemoveDialog();
                            }
                        }, getMenuItemList(),
                        new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(
                                    AdapterView<?> parent,
                                    View view, int position,
                                    long id) {

                                mSimpleOptionView.hidePopupWindow();
                                // These ids match the MenuItem ids built in getMenuItemList: 0 for
                                // unselect all and 1 for select all.
                                if (id == 0) {
                                    quitSelectMode();
                                } else if (id == 1) {
                                    for (RecorderEntity entity : mRecordEntitys) {
                                        entity.setSelected(true);
                                    }
                                    // The count is set to the list size so later toggles stay in
                                    // step; with 5 records it becomes 5, and unselecting one
                                    // leaves 4.
                                    mSelectCount = mRecordEntitys
                                            .size();
                                    mSimpleOptionView.freshMenuItem(getMenuItemList(),mSelectCount);
                                    mRecordAdapter.notifyDataSetChanged();
                                }

                            }
                        },mSelectCount);

            }
            return true;
        }
    });
    }

    private void showRemoveDialog() {
        mRemoveDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete)
                .setMessage(R.string.delete_record_confirm)
                .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entries are removed in place, so i-- makes the entry that shifts into
                        // slot i get checked next. Example: for [A,B,C] with A and B selected, A
                        // is removed at 0, i returns to 0, B is removed there, then C is checked.
                        for (int i = 0; i < mRecordEntitys.size(); i++) {
                            final RecorderEntity entity = mRecordEntitys.get(i);
                            if(entity.isSelected()){
                                // Compared by reference with the record the player holds; playback
                                // of a record is stopped before that record leaves the list.
                                if(mMediaPlayer!=null&&mMediaPlayer.getCurrentPlaying()!=null&&mMediaPlayer.getCurrentPlaying().getRecord() == mRecordEntitys.get(i)){
                                    stopPlayRecord();
                                }
                                mRecordEntitys.remove(i);
                                i--;
                                // The list entry is removed at once on this thread, while the
                                // stored recording is deleted on ThreadManager's single thread;
                                // each task captures its own final entity.
                                ThreadManager.executeSingleThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecorderManager.getInstance().deleteRecord(
                                                getActivity(), entity);
                                    }
                                });

                            }
                        }
                        // Redraws the list without the removed rows and ends select mode.
                        quitSelectMode();
                    }
                })
                .setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        mRemoveDialog.show();
    }

    @Override
    public void onSettingsColorChanged(int colorResId) {
    }

    class RecordAdapter extends GuardAdapter {
        private StringBuilder       mFormatBuilder = new StringBuilder();
        private Formatter           mFormatter     = new Formatter(mFormatBuilder, Locale.getDefault());

        /**
         * Converts milliseconds to text and shows hours only when nonzero. Example: 3725000 ms
         * gives 3725 s, then 1:02:05; 65000 ms gives 01:05. The shared builder is cleared first
         * because the Formatter appends to it.
         */
        private String              stringForTime(int timeMs) {
            int totalSeconds = timeMs / 1000;
    
            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;
    
            mFormatBuilder.setLength(0);
            if (hours > 0) {
                return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                return mFormatter.format("%02d:%02d", minutes, seconds).toString();
            }
        }
        public RecordAdapter(Context context,GuradListView listView) {
            super(context,listView);
        }
        @Override
        public int getCount() {
            // Reports no rows until the background query result has been stored.
            return mRecordEntitys == null ? 0 : mRecordEntitys.size();
        }

        @Override
        public void onExpandModeChange(GuardListItem view, int type,int position) {
            super.onExpandModeChange(view,type,position);
            // Types 1 and 3 hide the control icon in the content layout; any other type shows it.
            if(type != 1 && type != 3){
                ImageView src = (ImageView) view.getContentLayout().findViewById(R.id.record_list_control_src);
                if (src != null) {
                    src.setVisibility(View.VISIBLE);
                }
            }else{
                ImageView src = (ImageView) view.getContentLayout().findViewById(R.id.record_list_control_src);
                if (src != null) {
                    src.setVisibility(View.GONE);
                }
            }
            SeekBar progressBar = (SeekBar) view.getExpandLayout().findViewById(R.id.record_progressbar);
            ImageButton pause = (ImageButton) view.getExpandLayout().findViewById(R.id.record_pause);
            // Whatever the type, the play icon and progress are reset and playback is stopped, so
            // a change of expand mode always ends playback.
            pause.setImageResource(R.drawable.record_play);
            progressBar.setProgress(0);
            stopPlayRecord();
        }

        @Override
        public View getContentView(final int position, View convertView,final ViewGroup parent) {
            // Recycles convertView when given one; child views are looked up by id on every call.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.record_item_content, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.record_name);
            TextView time = (TextView) convertView.findViewById(R.id.record_duration);
            ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkbox_selected);
            // In select mode the duration gives way to a checkbox tinted with the icon color from
            // settings, and its selected state mirrors the entity.
            if (isSelectMode) {
                time.setVisibility(View.GONE);
                checkbox.setVisibility(View.VISIBLE);
                SDKVersionWrapper.instance().setBackgroundDrawable(checkbox, ColorDrawableUtils.getSelectedStateListDrawableWithColorOriginal(
                        getActivity(),
                        R.drawable.check_box_normal,
                        R.drawable.check_box_selected,
                        ColorsController.getIconColor(getActivity())
                        ));
                checkbox.setSelected(mRecordEntitys.get(position).isSelected());
            } else {
                checkbox.setVisibility(View.GONE);
                time.setVisibility(View.VISIBLE);
            }
            textView.setText(mRecordEntitys.get(position).getFilename());
            time.setText(stringForTime(mRecordEntitys.get(position).getDuration()));
            return convertView;
        }

        /**
         * Groups the play button, seek bar and root expand view. It is stored as the tag of both
         * the root and the button, so the click handler and startPlayRecord can reach it from the
         * button.
         */
        class ExpandHolder{
            SeekBar     progressBar;
            ImageButton pause;
            View view;
        }

        @Override
        public boolean isExpandable(final int position) {
            // Expansion is turned off in select mode so taps only toggle selection.
            return isSelectMode?false:super.isExpandable(position);
        }

        @Override
        public View getExpandView(final int position, View convertView,final ViewGroup parent) {
            // If this row's record is the one playing, the playback's own view is returned
            // unchanged, keeping its progress and icon, and no new listener is attached.
            if(mMediaPlayer!=null&&mMediaPlayer.getCurrentPlaying()!=null&&
                    mMediaPlayer.getCurrentPlaying().getRecord()==mRecordEntitys.get(position)){
                convertView = mMediaPlayer.getCurrentPlaying().getView();
            }else{

                ExpandHolder holder;
                // The view held by the current playback must not be reused for another row
                if(convertView == null||(mMediaPlayer!=null&&mMediaPlayer.getCurrentPlaying()!=null&&mMediaPlayer.getCurrentPlaying().getView()==convertView)){
                     convertView = getActivity().getLayoutInflater().inflate(R.layout.record_expand_layout,null);
                     holder = new ExpandHolder();
                     holder.pause      = (ImageButton) convertView.findViewById(R.id.record_pause);
                     holder.progressBar = (SeekBar) convertView.findViewById(R.id.record_progressbar);
                     holder.view        = convertView;
                }else{
                     holder = (ExpandHolder) convertView.getTag();
                }
                convertView.setTag(holder);
                holder.pause.setTag(holder);
                // Resets the icon and progress because a recycled view may still show another
                // row's state.
                holder.pause.setImageResource(R.drawable.record_play);
                holder.progressBar.setProgress(0);

                // The listener is replaced on each bind so the captured position matches the row
                // now shown.
                holder.pause.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ImageButton pause = (ImageButton) v;
                        if(mMediaPlayer!=null){
                            // If the player is playing, the tap pauses it. When isPause reports
                            // true, it resumes or, after a stop, reloads this row. Otherwise it
                            // starts this row. Starting or resuming happens only when
                            // RecorderUtil.channelIsBusy returns false; if it returns true, the
                            // tap does nothing.
                            if(!mMediaPlayer.isPlaying()){
                                if(mMediaPlayer.isPause()){
                                    if(!RecorderUtil.channelIsBusy(getActivity())){
                                        if(mMediaPlayStop){
                                            startPlayRecord(v,position);
                                            pause.setImageResource(R.drawable.record_pause);
                                        }else{
                                            mMediaPlayer.start();
                                            pause.setImageResource(R.drawable.record_pause);
                                        }
                                    }
                                }else{
                                    if(!RecorderUtil.channelIsBusy(getActivity())){
                                        startPlayRecord(v,position);
                                        pause.setImageResource(R.drawable.record_pause);
                                    }
                                }
                            }else{
                                pausePlayRecord();
                                pause.setImageResource(R.drawable.record_play);
                            }
                        }
                    }

                });
            }
            return convertView;
        }

    @Override
    public SwipeMenu getSwipeMenu(final int position, SwipeMenu swipeMenu) {
        // The menu is built only once. A recycled menu is returned as is, keeping the listener and
        // the position captured when it was first built.
        if (swipeMenu == null) {
            swipeMenu = new SwipeMenu(getActivity());
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setTitle("delete");
            deleteItem.setIcon(R.drawable.record_list_delete);
            swipeMenu.addMenuItem(deleteItem);
            swipeMenu.setOnSwipeItemClickListener(new SwipeMenu.OnSwipeItemClickListener() {
                @Override
                public void onItemClick(SwipeMenuView view, SwipeMenu menu,
                        int index) {
                    // delete
                    if (index == 0) {
                        // Stops playback first when the swiped row is the one playing, compared by
                        // reference.
                        if (mMediaPlayer!=null) {
                            if (mMediaPlayer.getCurrentPlaying()!=null) {
                                if (mMediaPlayer.getCurrentPlaying().getRecord() == mRecordEntitys.get(position)) {
                                    stopPlayRecord();
                                }
                            }
                        }
                        // Unlike the dialog path, this deletion runs on the calling thread before
                        // the list is redrawn.
                        final RecorderEntity entity = mRecordEntitys.remove(position);
                        RecorderManager.getInstance().deleteRecord(getActivity(), entity);
                        mRecordAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return swipeMenu;

    }
    }

    /**
     * Builds a one-item menu from the current selection. Example: with 2 of 5 selected the counts
     * differ, so select all (id 1) is offered.
     */
    private List<SimpleOptionView.MenuItem> getMenuItemList() {
        int selectedCount = 0;
        int totalCount = 0;
        List<SimpleOptionView.MenuItem> menuItems = new ArrayList<SimpleOptionView.MenuItem>();
        for (RecorderEntity entity : mRecordEntitys) {
            totalCount ++;
            if (entity.isSelected()) {
                selectedCount++;
            }
        }
        // When every entry is selected, including an empty list (0 == 0), the menu offers id 0;
        // otherwise it offers id 1.
        if (selectedCount == totalCount) {
            menuItems.add(new SimpleOptionView.MenuItem(0, getResources().getString(R.string.unselect_all)));
        } else {
            menuItems.add(new SimpleOptionView.MenuItem(1, getResources().getString(R.string.select_all)));
        }
        return menuItems;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only when onPause paused playback and the player still reports paused. The flag
        // is cleared even if the channel is busy, so a skipped resume is not tried again.
        if(mMediaPlayer!=null&&mMediaPlayer.isPause()&&mNeedStart){
            if(!RecorderUtil.channelIsBusy(getActivity())){
                mMediaPlayer.start();
            }
            mNeedStart = false;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pauses only active playback and notes it in mNeedStart for onResume.
        if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
            mNeedStart = true;
        }
    }
    @Override
    public void onDestroy() {
        // Observers are detached before the player is stopped and released; stop errors are
        // ignored so release still runs.
        SettingUiObserverController.detachObserver(this);
        if (mSimpleOptionView != null) {
            mSimpleOptionView.detachColorObserver();
        }
        super.onDestroy();
        if(mMediaPlayer!=null){
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mMediaPlayer.release();
        }
    }

    /**
     * The what code of the message that carries the loaded record list.
     */
    private static final int INIT_DATA_FINISH = 1002;

    private void initData() {
        // The query runs off the main thread and the list is handed to mHandler. If it throws, an
        // empty list is sent, so the progress container is hidden. The helper is closed in
        // finally either way.
        ThreadManager.executeSingleThread(new Runnable() {

            @Override
            public void run() {
                RecorderDBHelper dbHelper = new RecorderDBHelper(getActivity());
                try {
                    RecordDao dao = new RecordDao(dbHelper.getReadableDatabase());
                    List<RecorderEntity> recorderEntityList = dao.queryRecorder();
                    // The message is obtained from mHandler, so the list is applied on mHandler's
                    // looper rather than on the worker thread.
                    Message msg = mHandler.obtainMessage();
                    msg.what = INIT_DATA_FINISH;
                    msg.obj = recorderEntityList;
                    msg.sendToTarget();


                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.obtainMessage(INIT_DATA_FINISH,
                            new ArrayList<RecorderEntity>()).sendToTarget();
                }finally{
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                }

            }
        });

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * receives the loaded list, hides the progress container and sets the empty text.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {


            case INIT_DATA_FINISH:
                // The received list replaces the previous one entirely, and later deletions change
                // it in place.
                mRecordEntitys = (List<RecorderEntity>) msg.obj;
                mProgressContainer.setVisibility(View.GONE);
                if(mRecordAdapter!=null){
                    mRecordAdapter.notifyDataSetChanged();
                }

                // The list shows mEmptyView only when it has no rows, so the no-record message is
                // set only for an empty result.
                if (mRecordEntitys.size() == 0) {
                    mEmptyView.setText(R.string.no_record_show);
                } else {
                    mEmptyView.setText("");
                }

                break;

            default:
                break;
            }
        }

    };

}
