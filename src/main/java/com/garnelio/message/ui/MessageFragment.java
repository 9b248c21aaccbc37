package com.garnelio.message.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.TimeUtils;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.message.ContactsEditActivity;
import com.garnelio.message.MessageModule;
import com.garnelio.message.MessageService;
import com.garnelio.message.db.MessageDBHelper;
import com.garnelio.message.db.MessageDao;
import com.garnelio.message.entity.MessageDetailEntity;
import com.garnelio.message.entity.MessageEntity;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.entity.VoiceMailEntity;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * Conversation list with one row per group plus an optional voicemail row, supporting single
 * delete, multi-select delete and contact shortcuts.
 */
public class MessageFragment extends ListFragment implements
        AdapterView.OnItemClickListener, ISettingsUiObserver {

    private static final String TAG = MessageFragment.class.getSimpleName();

    /** 多人会话时,联系人名超过此长度则截断显示 */
    private static final int CHAR_LIMIT = 8;

    private TextView mEmptyView;

    private MessageEntityAdapter mMessageEntityAdapter;
    private List<MessageEntity> mMessageEntitys;

    /** 菜单多选；全选/取消全选 */
    private static final int SELECT_ALL = 1234;
    private static final int UNSELECT_ALL = 1235;

    /** 更新数据库返回的消息 */
    private static final int INIT_DATA_FINISH = 1002;
    private static final int DELETE_DATA_FINISH = 1003;
    private static final int DELETE_SINGLE_DATA_FINISH = 1004;

    /** 联系人权限请求码 */
    private static final int CONTACTS_PERMISSION_REQUEST_CODE = 1000006;

    private ProgressDialog mProgressDialog;
    private AlertDialog mRemoveDialog;

    private ContextMenu mContextMenu;

    /** ContextMenu对应的消息 */
    private MessageEntity mContextMenuEntity;

    private MessageDetailReceiver mMessageDetailReceiver = new MessageDetailReceiver();

    // 广播Intent的Action
    private static final String ACTION_VOICEMAIL_CHANGE = "com.garnelio.voice_mail_change";

    private LinearLayout mProgressContainer;

    private SimpleOptionView mSimpleOptionView;

    /** 缓存联系人,避免多次查询数据库 */
    private Map<String, String> mContactsTempMap = new HashMap<String, String>();

    /** 缓存联系人id */
    private Map<String, Long> mContactsIdTempMap = new HashMap<String, Long>();

    private boolean isSelectMode = false;

    private boolean mIsLoading = false;

    private int mPosition;

    // 防止重复点击新建消息按钮,在onResume中重置
    private boolean mLockNewMessage;

    private ScheduledFuture<?> mFuture;

    /**
     * Every change to mMessageEntitys after a background job finishes goes through this handler,
     * on the thread that created the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case INIT_DATA_FINISH:
                // Selection is remembered by group string before the list is replaced, then
                // restored on the new entities. This lets a background reload during multi-select
                // keep the user's checks. Two rows with the same group would both come back
                // selected.
                List<String> selected = new ArrayList<String>();
                if(mMessageEntitys != null){
                    for (MessageEntity entity : mMessageEntitys) {
                        if(entity.isSelected()){
                            selected.add(entity.getGroup());
                        }
                    }
                }
                
                mMessageEntitys = (List<MessageEntity>) msg.obj;
                
                for (MessageEntity entity : mMessageEntitys) {
                    if(selected.contains(entity.getGroup())){
                        entity.setSelected(true);
                    }
                }
                
                mProgressContainer.setVisibility(View.GONE);
                if (mMessageEntityAdapter != null) {
                    mMessageEntityAdapter.notifyDataSetChanged();
                }
                mEmptyView.setText(R.string.no_message_show);
                break;
            // The selected rows were already removed from the list before the delete ran. Here
            // select mode is left and the unread total is recomputed from what remains. The
            // voicemail row counts its new messages instead of getUnreadCount().
            case DELETE_DATA_FINISH:
                //当选中的数据被删除后需要退出选择模式
               	if(getActivity()==null) break;
               	quitSelectMode();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                int unreadcount = 0;
                if (mMessageEntitys != null) {
                    for (MessageEntity entity : mMessageEntitys) {
                        if (entity instanceof VoiceMailEntity) {
                        	if(getActivity()==null) return;
                            VoiceMailEntity vmailEntity = VoiceMailEntity.instance(getActivity());
                            unreadcount += vmailEntity.mNewVMail;
                            continue;
                        }
                        unreadcount += entity.getUnreadCount();
                    }
                }

            	if(getActivity()==null) break;
                
                if (unreadcount > 0) {
                    Intent intent = new Intent("com.garnelio.unread_message");
                    intent.putExtra("count", unreadcount);
                    getActivity().sendBroadcast(intent);
                    Log.i(TAG, "unreadcount:" + unreadcount);
                } else {
                    Intent intent = new Intent("com.garnelio.unread_message");
                    intent.putExtra("count", -1);
                    getActivity().sendBroadcast(intent);
                }
                break;
            case DELETE_SINGLE_DATA_FINISH:
                if(getActivity()==null) break;
                // Removes only the first row whose group matches the deleted one.
                mMessageEntityAdapter.deleteMessage((String)msg.obj);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                //重新计算未读消息
                int unreadcount2 = 0;
                if (mMessageEntitys != null) {
                    for (MessageEntity entity : mMessageEntitys) {
                        if (entity instanceof VoiceMailEntity) {
                        	if(getActivity()==null) return;
                            VoiceMailEntity vmailEntity = VoiceMailEntity.instance(getActivity());
                            unreadcount2 += vmailEntity.mNewVMail;
                            continue;
                        }
                        unreadcount2 += entity.getUnreadCount();
                    }
                }

            	if(getActivity()==null) break;
                
                if (unreadcount2 > 0) {
                    Intent intent = new Intent("com.garnelio.unread_message");
                    intent.putExtra("count", unreadcount2);
                    getActivity().sendBroadcast(intent);
                    Log.i(TAG, "unreadcount:" + unreadcount2);
                } else {
                    Intent intent = new Intent("com.garnelio.unread_message");
                    intent.putExtra("count", -1);
                    getActivity().sendBroadcast(intent);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Reloads on contact, voicemail and unread-count changes. Contact changes also empty the name
     * cache first.
     */
    private class MessageDetailReceiver extends BroadcastReceiver {
        private int mCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.messagedetail.change".equals(action)) {
                mCount++;

                // Debounces bursts of detail-change broadcasts. Each broadcast cancels the pending
                // refresh and schedules a new one 1.5 s later, so a burst leads to a single
                // reload.
                if (mFuture != null) {
                    mFuture.cancel(true);
                }

                // Every 20th broadcast in an uninterrupted burst reloads at once. Without this, a
                // steady stream of changes less than 1.5 s apart would keep postponing the refresh
                // forever.
                if (mCount == 20) {
                    initData();
                    mCount = 0;
                } else {
                    // The delayed task hands fresh() to the single worker thread, but it does
                    // not go through the mIsLoading guard that initData() uses.
                    mFuture = ThreadManager.schedule(new Runnable() {
                        @Override
                        public void run() {
                            mCount = 0;
                            ThreadManager.executeSingleThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        fresh();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }, 1500L);
                }
            } else if ("com.garnelio.contacts_data_changed"
                    .equals(action)) {
                // Cleared and reloaded in one task, so a reload already queued cannot keep the old
                // names.
                ThreadManager.executeSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactsTempMap.clear();
                        try {
                            fresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                initData();
            }
        }
    }

    /**
     * Starts a background reload unless one is already pending. A request that arrives while the
     * flag is set is dropped, not queued. The flag is cleared only after fresh() returns.
     */
    private void initData() {
        if (!mIsLoading) {
            mIsLoading = true;
            ThreadManager.executeSingleThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fresh();
                        mIsLoading = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Runs on a worker thread. It returns early once the fragment is detached and hands the new
     * list to the handler, so the shared list is replaced only on the handler's thread.
     */
    private void fresh() {
    	if(getActivity()==null) return;
        MessageDBHelper db_help = null;
        try {
            db_help = new MessageDBHelper(getActivity());

            MessageDao message_dao = new MessageDao(
                    db_help.getReadableDatabase());
            List<MessageEntity> messageEntitys = message_dao.queryMessage();
            int unreadcount = 0;
            for (MessageEntity entity : messageEntitys) {
                String[] str = entity.getGroup().split(",");
                setContactInfo(str, entity);
                unreadcount += entity.getUnreadCount();
                // A trash count of exactly 1 marks a draft. Its text is taken from the first trash
                // detail row, so at least one row is expected.
                if (entity.getTrashCount() == 1) {
                    List<MessageDetailEntity> entitys = message_dao
                            .queryTrashDetail(entity.getGroup(),
                                    entity.getAccountNumber());
                    entity.setTrashContent(entitys.get(0).getContent());
                }
            }

            // The voicemail box appears as a list row only when it holds any voicemail. Its
            // new-message count adds to the unread total.
            VoiceMailEntity vmailEntity = VoiceMailEntity
                    .instance(getActivity());
            if (vmailEntity.mTotalVMail > 0) {
                sortAddVmail(messageEntitys, vmailEntity);
                unreadcount += vmailEntity.mNewVMail;
            }

            // Broadcasts -1 rather than 0 when nothing is unread. Receivers of this action get a
            // positive count or -1.
            if (unreadcount > 0) {
                Intent intent = new Intent("com.garnelio.unread_message");
                intent.putExtra("count", unreadcount);
                getActivity().sendBroadcast(intent);
            } else {
                Intent intent = new Intent("com.garnelio.unread_message");
                intent.putExtra("count", -1);
                getActivity().sendBroadcast(intent);
            }

            Message msg = mHandler.obtainMessage();
            msg.what = INIT_DATA_FINISH;
            msg.obj = messageEntitys;
            msg.sendToTarget();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db_help != null) {
                db_help.close();
            }
        }
    }

    /**
     * add vmail insert to a mail box
     * @param vmailEntity
     */
    private void sortAddVmail(List<MessageEntity> entitys, VoiceMailEntity vmailEntity) {
        // Expects the list to be ordered newest first by update time. The voicemail row goes
        // before the first entry that is strictly older. Example: times [50, 40, 30] with
        // voicemail 35 gives index 2. Ties land after equal entries, and if nothing is older the
        // row is appended.
        int i = 0;
        for(; i < entitys.size(); i ++) {
            MessageEntity message = entitys.get(i);
            if(message.getUpdateTime() < vmailEntity.mUpdateTime) {
                break;
            }
        }
        entitys.add(i, vmailEntity);
    }

    /**
     * The group is a comma-separated list of numbers, and blank parts are skipped. The title uses
     * full names. The shown title shortens names longer than CHAR_LIMIT to the first 5 characters
     * plus "...", but only when the group has more than one number. Example: an 11-character name
     * becomes its first 5 characters followed by "...".
     */
    private void setContactInfo(String[] str, MessageEntity entity) {
        if (str != null) {
            StringBuffer title = new StringBuffer();
            StringBuffer showTitle = new StringBuffer();
            for (String number : str) {
                if (!TextUtils.isEmpty(number.trim())) {
                    String name = mContactsTempMap.get(number);
                    Long contactId = mContactsIdTempMap.get(number);
                	// Checks containsKey rather than null, so a number with no contact is cached
                	// as null and is not looked up again. The id map is refilled through the same
                	// branch, which is why clearing only the name map is enough to force a fresh
                	// lookup.
                	if(!mContactsTempMap.containsKey(number)){
                        Map<String, Object> map = ContactsDao 
                                .getContactsPhoneMapFromBySipNumber(getActivity(), number);
                        name = (String) map
                                .get("contacts_name");
                        mContactsTempMap.put(number, name);
                        contactId = (Long) map
                                .get("contact_id");
                        mContactsIdTempMap.put(number, contactId);
                    }
                    
                    // With no contact name, the raw number is used as the display name.
                    if (name == null) {
                        name = number;
                    }
                    title.append(name + ",");
                    if (name.length() > CHAR_LIMIT && str.length > 1) {
                        showTitle.append(name.substring(0, 5) + "...,");
                    } else {
                        showTitle.append(name + ",");
                    }
                    // The contact id ends up as that of the last non-blank number, or -1 when it
                    // has none.
                    if (contactId == null) {
                        entity.setContactId(-1L);
                    } else {
                        entity.setContactId(contactId);
                    }

                }
            }
            // Drops the trailing comma added after the last name.
            int index = 0;
            index = title.lastIndexOf(",");
            if (index != -1) {
                title.deleteCharAt(index);
            }
            index = showTitle.lastIndexOf(",");
            if (index != -1) {
                showTitle.deleteCharAt(index);
            }
            entity.setTitle(title.toString());
            entity.mShowTitle = showTitle.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // 动态 注册消息监听器
        IntentFilter filter = new IntentFilter();
        // Registered in onCreate and unregistered in onDestroy, so updates arrive even while the
        // view is destroyed or hidden.
        filter.addAction("action.messagedetail.change");
        filter.addAction(ACTION_VOICEMAIL_CHANGE);
        filter.addAction("message.unreadcount.change");
        filter.addAction("com.garnelio.contacts_data_changed");
        getActivity().registerReceiver(mMessageDetailReceiver, filter);

        initData();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_list_content, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView = (TextView) view.findViewById(R.id.empty);
        // The empty text stays blank and the progress bar shows until the first load finishes.
        // Only then does the "no message" text appear.
        mEmptyView.setText("");
        mProgressContainer = (LinearLayout) view
                .findViewById(R.id.progressContainer);
        mProgressContainer.setVisibility(View.VISIBLE);
        getListView().setEmptyView(mEmptyView);

        mSimpleOptionView = (SimpleOptionView) view
                .findViewById(R.id.message_option);
        mSimpleOptionView.setBackOption(false);
        mSimpleOptionView.setRightOption(R.drawable.tab_add, "add Icon",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "click new message");
                        // Blocks repeated taps until onResume clears the lock.
                        if(mLockNewMessage) {
                            Log.i(TAG, "lock Click");
                            return;
                        }
                        mLockNewMessage = true;
                        Intent intent = new Intent(getActivity(),
                                NewMessageDetailActivity.class);
                        getActivity().startActivity(intent);
                    }
                });
        SettingUiObserverController.attachObserver(this);
        if(mSimpleOptionView != null) {
            mSimpleOptionView.attachColorObserver();
        }
    }

    private List<SimpleOptionView.MenuItem> getMenuItemList() {
        List<SimpleOptionView.MenuItem> menuList = new ArrayList<SimpleOptionView.MenuItem>();
        int selectedCount = 0;
        int selectableCount = 0;
        // Voicemail rows never count toward selection. "Unselect all" is offered when every other
        // row is checked, which includes the case of no such rows at all.
        for (MessageEntity entity : mMessageEntitys) {
            if (!(entity instanceof VoiceMailEntity)) {
                selectableCount++;
                if (entity.isSelected()) {
                    selectedCount++;
                }
            }
        }
        if (selectedCount == selectableCount) {
            android.util.Log.d("sss", "add mMessage unselect");
            menuList.add(new SimpleOptionView.MenuItem(UNSELECT_ALL, getResources().getString(
                    R.string.unselect_all)));
        } else {
            android.util.Log.d("sss", "add mMessage select");
            menuList.add(new SimpleOptionView.MenuItem(SELECT_ALL, getResources().getString(
                    R.string.select_all)));
        }
        return menuList;
    }

    /**
     * Does nothing unless select mode is active. It restores long click and cancels a pending
     * remove dialog.
     */
    private void quitSelectMode() {
        if (isSelectMode) {
            isSelectMode = false;
            getListView().setLongClickable(true);
            mSimpleOptionView.setSelectedMode(false);
            if (mMessageEntityAdapter != null) {
                mMessageEntityAdapter.notifyDataSetChanged();
            }
            if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
                mRemoveDialog.cancel();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SettingUiObserverController.detachObserver(this);
        if(mSimpleOptionView != null) {
            mSimpleOptionView.detachColorObserver();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, and
     * that exception is ignored here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(mMessageDetailReceiver);
        } catch (IllegalArgumentException e) {
            //过滤接收者未注册的异常
        }
    }

    /**
     * Hiding the fragment closes the context menu and the remove dialog and leaves select mode.
     * Showing it clears pending notifications.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        MessageModule.isMessageShowing = !hidden;
        if (!hidden) {
            MessageService.instance().clearNotification();
            VoiceMailEntity.instance(getActivity()).clearNotification();
        } else {
            if (mContextMenu != null) {
                mContextMenu.close();
            }
            if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
                mRemoveDialog.dismiss();
            }
            quitSelectMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mLockNewMessage = false;
        if (!isHidden()) {
            MessageService.instance().clearNotification();
            VoiceMailEntity.instance(getActivity()).clearNotification();
        }
        MessageModule.isMessageShowing = !isHidden();

        // The first resume only wires up the adapter, because onCreate already started a load.
        // Later resumes reload the data.
        if (mMessageEntityAdapter == null) {
            mMessageEntityAdapter = new MessageEntityAdapter(getActivity());
            setListAdapter(mMessageEntityAdapter);

            getListView().setOnItemClickListener(this);
            registerForContextMenu(getListView());
        } else {
            initData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isMessageShowing is true only while the fragment is resumed and not hidden.
        MessageModule.isMessageShowing = false;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (isSelectMode) {
            // The voicemail row cannot be checked, but the list is still redrawn.
            if (!(mMessageEntitys.get(position) instanceof VoiceMailEntity)) {
                mMessageEntitys.get(position).setSelected(
                        !mMessageEntitys.get(position).isSelected());

                int count = 0;
                for (MessageEntity entity : mMessageEntitys) {
                    if (entity.isSelected()) {
                        count++;
                    }
                }
                mSimpleOptionView.freshMenuItem(getMenuItemList(), count);

            }
            mMessageEntityAdapter.notifyDataSetChanged();
        } else {
            if (mMessageEntitys.get(position) instanceof VoiceMailEntity) {
                Intent intent = new Intent(getActivity(),
                        VoiceMailDetailActivity.class);
                getActivity().startActivity(intent);
            } else{
                // Ignores a second tap within 1500 ms so the detail screen is not opened twice.
                if (!Utils.isFastDoubleClick(1500L)) {
                    MessagePair messagePair = new MessagePair(getActivity());
                    messagePair.setGroups(mMessageEntitys.get(position)
                            .getGroup());
                    messagePair.setAccounts(getActivity(), mMessageEntitys
                            .get(position).getAccountNumber());
                    Intent intent = new Intent(getActivity(),
                            NewMessageDetailActivity.class);
                    intent.putExtra("key_group", messagePair);
                    intent.putExtra("key_title", mMessageEntitys
                            .get(position).getTitle());
                    getActivity().startActivity(intent);
                }
            }
        }
    }

    /**
     * 当颜色改变的时候,改变ListView被按下的颜色
     */
    private void initListViewSelector() {
        if (mMessageEntityAdapter != null) {
            mMessageEntityAdapter.notifyDataSetChangedColored();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pending action runs only when the requested permissions were granted.
        if (PermissionUtil.checkSelfPermission(permissions, getActivity())) {
            switch (requestCode) {
            case CONTACTS_PERMISSION_REQUEST_CODE:
                addContact();
                break;

            default:
                break;
            }
        }
    }

    private class MessageEntityAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private int mPressedColor;
        private int mUnressedColor;

        public MessageEntityAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mPressedColor = ColorsController.getDefaultColor(mContext);
            mUnressedColor = getResources().getColor(
                    ColorDrawableUtils.getThemeAttrResourceId(mContext,
                            R.attr.list_item_bg));
        }

        /**
         * Reloads both colors before redrawing, because getView reads them from these fields.
         */
        public void notifyDataSetChangedColored() {
            mPressedColor = ColorsController.getDefaultColor(mContext);
            mUnressedColor = getResources().getColor(
                    ColorDrawableUtils.getThemeAttrResourceId(mContext,
                            R.attr.list_item_bg));
            super.notifyDataSetChanged();
        }

        /**
         * 删除第一条属于该group的消息
         * 
         * @param group
         */
        public void deleteMessage(String group) {
            for (int i = 0; i < mMessageEntitys.size(); i++) {
                if (mMessageEntitys.get(i).getGroup().equals(group)) {
                    mMessageEntitys.remove(i);
                    this.notifyDataSetChanged();
                    break;
                }
            }

        }

        @Override
        public int getCount() {
            return mMessageEntitys == null ? 0 : mMessageEntitys.size();
        }

        @Override
        public String getItem(int position) {
            // Returns the group string, or null for a position past the end.
            return position < mMessageEntitys.size() ? mMessageEntitys.get(
                    position).getGroup() : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.message_entity_item, null);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.mContacts = (TextView) view
                        .findViewById(R.id.message_textview_contacts);
                holder.mContent = (TextView) view
                        .findViewById(R.id.message_textview_content);
                holder.mTime = (TextView) view
                        .findViewById(R.id.message_textview_time);
                holder.mMessageCount = (TextView) view
                        .findViewById(R.id.message_count);
                holder.mCheckBox = (ImageView) view
                        .findViewById(R.id.message_checkbox_selected);
                holder.mVoiceIcon = (ImageView) view
                        .findViewById(R.id.voice_icon);
                view.setTag(holder);
            }

            // The voicemail row hides the time and builds its own title.
            if (mMessageEntitys.get(position) instanceof VoiceMailEntity) {
                holder.mVoiceIcon.setVisibility(View.VISIBLE);
                holder.mTime.setVisibility(View.INVISIBLE);
                holder.mContacts
                        .setText(((VoiceMailEntity) mMessageEntitys
                                .get(position))
                                .getTitle(getActivity()));
            } else {
                holder.mVoiceIcon.setVisibility(View.GONE);
                holder.mTime.setVisibility(View.VISIBLE);
                holder.mTime.setText(TimeUtils.formatDate(mContext,
                        mMessageEntitys.get(position).getUpdateTime()));
                holder.mContacts.setText(mMessageEntitys.get(position).mShowTitle);
            }
            if (isSelectMode) {
                if (mMessageEntitys.get(position) instanceof VoiceMailEntity) {
                    holder.mCheckBox.setVisibility(View.GONE);
                } else {
                    holder.mCheckBox.setVisibility(View.VISIBLE);
                    SDKVersionWrapper
                            .instance()
                            .setBackgroundDrawable(
                                    holder.mCheckBox,
                                    ColorDrawableUtils
                                            .getSelectedStateListDrawableWithColorOriginal(
                                                    mContext,
                                                    R.drawable.check_box_normal,
                                                    R.drawable.check_box_selected,
                                                    ColorsController
                                                            .getIconColor(mContext)));
                    holder.mCheckBox.setSelected(mMessageEntitys.get(position)
                            .isSelected());
                }
            } else {
                holder.mCheckBox.setVisibility(View.GONE);
            }
            SDKVersionWrapper
                    .instance()
                    .setBackgroundDrawable(
                            view,
                            ColorDrawableUtils
                                    .getPressedStateListColorDrawable(mContext,
                                            mPressedColor, mUnressedColor));

            int count = mMessageEntitys.get(position).getTotalCount();
            int unreadCount = mMessageEntitys.get(position).getUnreadCount();
            if (unreadCount > 0) {
                // The paint belongs to a recycled view, so bold must be set in both branches.
                // Otherwise an old unread state would leak onto a read row.
                TextPaint tp = holder.mContent.getPaint();
                tp.setFakeBoldText(true);
                holder.mMessageCount.setText(Html
                        .fromHtml("(<font color=red>" + unreadCount
                                + "</font>/" + count + ")"));
            } else {
                TextPaint tp = holder.mContent.getPaint();
                tp.setFakeBoldText(false);
                holder.mMessageCount.setText("(" + unreadCount + "/" + count
                        + ")");
            }
            // Drafts show a red "[draft]" prefix followed by the draft text instead of the last
            // message.
            if (mMessageEntitys.get(position).getTrashCount() == 1) {
                holder.mContent.setText(Html.fromHtml("<font color=red>["
                        + mContext.getString(R.string.draft) + "]</font>"
                        + mMessageEntitys.get(position).getTrashContent()));
            } else {
                holder.mContent.setText(mMessageEntitys.get(position)
                        .getContent());
            }

            return view;
        }
    }

    private class ViewHolder {
        public TextView mContent;
        public TextView mContacts;
        public TextView mTime;
        public TextView mMessageCount;
        public ImageView mCheckBox;
        public ImageView mVoiceIcon;
    }

    private static final int ADD_CONTACT = 4;
    private static final int DELETE_MESSAGE = 2;
    private static final int MULTY_DELETE_MESSAGE = 3;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is always cleared. While the fragment is hidden, or for the voicemail row, it
        // stays empty. It is kept so that hiding the fragment can close it.
        menu.clear();
        if (isHidden()) {
            Log.i(TAG, "not creat menu for MessageFragment hidden");
        } else {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            if (position < mMessageEntitys.size()
                    && !(mMessageEntitys.get(position) instanceof VoiceMailEntity)) {
                mContextMenuEntity = mMessageEntitys.get(position);

                menu.setHeaderTitle(R.string.option);
                menu.add(0, DELETE_MESSAGE, 0, R.string.delete);
                menu.add(0, MULTY_DELETE_MESSAGE, 1, R.string.multy_delete);
                // Add or edit contact is offered only for single-number groups. The label depends
                // on whether a contact id above 0 was found.
                if (mMessageEntitys.get(position).getGroup().split(",").length <= 1) {
                    if (mMessageEntitys.get(position).getContactId() > 0) {
                        menu.add(0, ADD_CONTACT, 2, R.string.editorviewcontact);
                    } else {
                        menu.add(0, ADD_CONTACT, 2, R.string.newcontact);
                    }

                }
            }
        }
        mContextMenu = menu;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case MULTY_DELETE_MESSAGE: {
            /**当item处于选择状态的时候，不弹出新的对话框*/
            if (!isSelectMode) {
                // Entering multi-select clears any earlier checks and pre-checks the long-pressed
                // row, unless it is voicemail. Long click is turned off so the context menu cannot
                // open again while selecting.
                for (MessageEntity entity : mMessageEntitys) {
                    entity.setSelected(false);
                }
                int position = menuInfo.position;
                if (position < mMessageEntitys.size()) {
                    if (mMessageEntitys.get(position) instanceof VoiceMailEntity) {
                        Utils.showToast(getActivity(), getString(R.string.voice_cant_delete));
                    } else {
                        mMessageEntitys.get(position).setSelected(true);
                    }
                }
                isSelectMode = true;
                getListView().setLongClickable(false);
                mMessageEntityAdapter.notifyDataSetChanged();

                /** 退出多选对话框并取消所有选择的数据 */
                View.OnClickListener backOnClicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quitSelectMode();
                    }
                };
                /**
                 * rightOnClick, 删除所有选择的数据，给出提醒是否要删除所有选中的信息？确定取消框
                 */
                View.OnClickListener rightOnClicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int count = 0;
                        for (MessageEntity entity : mMessageEntitys) {
                            if (entity.isSelected()) {
                                count++;
                            }
                        }
                        // 判断count的值，当selected的值不为0时才弹出对话框。
                        if (count > 0) {
                        	showRemoveDialog();
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.noitem_selected));
                        }
                    }
                };

                AdapterView.OnItemClickListener itemClicker = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view,
                            int position, long id) {
                        mSimpleOptionView.hidePopupWindow();
                        // Compares the clicked item id with the menu constants built in
                        // getMenuItemList().
                        if (SELECT_ALL == id) {
                            int count = 0;
                            for (MessageEntity entity : mMessageEntitys) {
                                if (!(entity instanceof VoiceMailEntity)) {
                                    entity.setSelected(true);
                                    count++;
                                }
                            }
                            mSimpleOptionView.freshMenuItem(getMenuItemList(),
                                    count);
                            mMessageEntityAdapter.notifyDataSetChanged();
                        } else if (UNSELECT_ALL == id) {
                            for (MessageEntity entity : mMessageEntitys) {
                                entity.setSelected(false);
                            }
                            mSimpleOptionView.freshMenuItem(getMenuItemList(),
                                    0);
                            mMessageEntityAdapter.notifyDataSetChanged();
                        }
                    }
                };

                mSimpleOptionView.setSelectedMode(true, backOnClicker,
                        rightOnClicker, getMenuItemList(), itemClicker,
                        1);
            }
        }
            break;
        case DELETE_MESSAGE: {
            if (mContextMenuEntity != null) {
                deleteMessage(mContextMenuEntity);
            }
        }
            break;
        case ADD_CONTACT:
            // The position is stored so that addContact() can still run after the asynchronous
            // permission result arrives.
            mPosition = menuInfo.position;
            if(!PermissionUtil.hasContactPermission(getActivity())){
                requestPermissions(PermissionUtil.PERMISSION_CONTACTS, CONTACTS_PERMISSION_REQUEST_CODE);
            }else{
                addContact();
            }
            break;
        default:
            break;
        }

        return super.onContextItemSelected(item);
    }

    private void addContact() {
        if (mPosition < mMessageEntitys.size()) {
            Intent intent = new Intent(getActivity(),
                    ContactsEditActivity.class);
            long contactid = mMessageEntitys.get(mPosition).getContactId();
            if (contactid > 0) {
                intent.putExtra("contact_id", contactid);
                Log.i(TAG, "contact_id", contactid);
            } else {
                ArrayList<String> numberlist = new ArrayList<String>();
                // The whole group string is passed as the number. Only single-number groups reach
                // this path from the context menu.
                numberlist.add(mMessageEntitys.get(mPosition).getGroup());
                intent.putStringArrayListExtra("number",
                        numberlist);
            }
            startActivity(intent);
        }
    }

    /**
     * Single delete: asks for confirmation, deletes the rows on the single worker thread, then the
     * handler removes the row by group.
     */
    private void deleteMessage(MessageEntity mde) {
        final String group = mde.getGroup();
        final String accountNumber = mde.getAccountNumber();
        mRemoveDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_message_confirmation)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d(TAG, "delete message!!!!");
                                if (mProgressDialog == null) {
                                    mProgressDialog = new ProgressDialog(
                                            getActivity());
                                    mProgressDialog
                                            .setTitle(getString(R.string.delete));
                                    mProgressDialog
                                            .setMessage(getString(R.string.whiledelete));
                                    mProgressDialog.setCancelable(false);
                                }
                                mProgressDialog.show();
                                ThreadManager.executeSingleThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    	if(getActivity() == null)return;
                                        MessageDBHelper db_help = null;
                                        try {
                                            db_help = new MessageDBHelper(
                                                    getActivity());
                                            MessageDao message_dao = new MessageDao(
                                                    db_help.getWritableDatabase());
                                            message_dao.deleteAllDetail(group, accountNumber);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (db_help != null) {
                                                db_help.close();
                                            }
                                        }
                                        Log.i(TAG, "deleted message and send msg to handler!!!!");
                                        // 发出删除成功后的消息通知
                                        Message msg = mHandler
                                                .obtainMessage();
                                        msg.what = DELETE_SINGLE_DATA_FINISH;
                                        msg.obj = group;
                                        msg.sendToTarget();
                                    }
                                });
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();
    }
    
    private void showRemoveDialog() {
        android.util.Log.d("sss", "show remove dialog");
        mRemoveDialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.delete)
        .setMessage(R.string.delete_sms_message)
        .setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.d(TAG, "delete message!!!!");
                        if (mProgressDialog == null) {
                            mProgressDialog = new ProgressDialog(
                                    getActivity());
                            mProgressDialog
                                    .setTitle(getString(R.string.delete));
                            mProgressDialog
                                    .setMessage(getString(R.string.whiledelete));
                            mProgressDialog.setCancelable(false);
                        }
                        mProgressDialog.show();
                        Log.d("start remove");
                        final List<MessageEntity> tempEntity = new ArrayList<MessageEntity>();
                        // Removes the selected rows in place. The i-- is needed because remove()
                        // shifts the next row into slot i. Example: with [A*, B*, C], A is
                        // removed, B moves to index 0 and is checked again instead of being
                        // skipped.
                        for (int i = 0; i < mMessageEntitys.size(); i++) {
                            MessageEntity mde = mMessageEntitys.get(i);
                            if (mde.isSelected()) {
                            	tempEntity.add(mde);
                                mMessageEntitys.remove(i);
                                i--;
                            }
                        }              
                        mMessageEntityAdapter.notifyDataSetChanged();
                        Log.d("end remove");
                        ThreadManager.executeSingleThread(new Runnable() {
                            @Override
                            public void run() {
                            	// Skips the delete entirely if the fragment was detached before
                            	// the job ran.
                            	if(getActivity() == null)return;
                                MessageDBHelper db_help = null;
                                try {
                                    db_help = new MessageDBHelper(
                                            getActivity());
                                    MessageDao message_dao = new MessageDao(
                                            db_help.getWritableDatabase());
                                    // Builds a comma-joined id list and removes the trailing
                                    // comma. Example: ids 3 and 7 give "3,7". deleteMessage is
                                    // called only when at least one id was appended.
                                    StringBuffer sb = new StringBuffer();
                                    Log.d("start delete");
                                    for (MessageEntity mde : tempEntity) {
                                        sb.append(mde.getId()).append(",");
                                        message_dao.deleteAllDetail(mde.getGroup(), mde.getAccountNumber());
                                    }
                                    Log.d("end delete");
                                    if (sb.length() > 0) {
                                        message_dao.deleteMessage(sb.deleteCharAt(sb.length() -1).toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (db_help != null) {
                                        db_help.close();
                                    }
                                }
                                Log.i(TAG, "deleted message and send msg to handler!!!!");
                                // 发出删除成功后的消息通知
                                Message msg = mHandler
                                        .obtainMessage();
                                msg.what = DELETE_DATA_FINISH;
                                msg.sendToTarget();
                            }
                        });
                    }
                })
        .setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).show();
    }

    @Override
    public void onSettingsColorChanged(int type) {
        // Only color change type 0 repaints the list.
        if (type == 0) {
            initListViewSelector();
        }
    }
    
    /**
     * Returns true when the back press was used to leave select mode.
     */
    public boolean onBackPressed() {
        if (isSelectMode) {
            quitSelectMode();
            return true;
        }

        return false;
    }

    // 不保存Fragment状态
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
