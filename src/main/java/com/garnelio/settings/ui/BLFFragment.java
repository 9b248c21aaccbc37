/*
 * Shows the BLF member list as pairs of number and account, and lets the user add members through
 * the contact picker, remove them by fling or by the context menu, and move a member to another
 * account. The live set mBlfInfos is the source of truth. Each edit is written back through
 * SharePreferenceUtil.setBlfMembers and then posts message 0 to mHandler, which makes DataAdapter
 * re-copy the set and redraw. BLFManager hears of changes on ThreadManager worker threads: the
 * full list after picking and on pause, and single entries on delete or account change. A
 * status-change broadcast, registered in onCreate and unregistered in onDestroy, also triggers a
 * redraw.
 */
package com.garnelio.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.blf.BLFManager;
import com.garnelio.blf.entity.BLFStatusAccount;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.contacts.SelectResultsCache;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.contacts.ui.ContactsSelectActivity;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BLFFragment extends MyPreferenceFragment {

    /**
     * Public preference name; nothing in this class reads it.
     */
    public static final String SHAREPREFERENCE_BLF = "blf_numbers";
    private static final String TAG = "BLFFragment";
    private static final int SELECT_CONTACTS_REQUESTCODE = 1;
    /**
     * Caps the picker: the limit sent is 24 minus the current size, so with 20 members the picker
     * may add 4 more.
     */
    private static final int MAX_BLF_MEMBERS = 24;
    private static final int MENU_ITEM_DELETE = 0;
    private static final int MENU_ITEM_SELECT_ACCOUNT = 1;
    /**
     * Width in dp that a row's touch x must reach before a fling may remove it; it is converted to
     * pixels on each check.
     */
    private static final int HANDLE_DEL_ACOUNT_DIP = 30;
    /**
     * Joins number and account id in toString; the split form escapes every character because
     * String.split takes a regex, in which $ would be an anchor.
     */
    private static final String ACCOUNT_NUMBER_SEPERATE = "@#&$%";
	private static final String ACCOUNT_NUMBER_SEPERATE_SPLIT = "\\@\\#\\&\\$\\%";


    /**
     * Insertion order matters: positions from the list and menus are resolved by copying this set
     * to a list, which must match the order DataAdapter copied. Entries with equal number and
     * account collapse into one.
     */
    private Set<BlfInfo> mBlfInfos = new LinkedHashSet<>();
    private DataAdapter mDataAdapter;
    private AlertDialog mRemoveDialog;
    private AlertDialog mAccountDialog = null;
    private AccountAdapter mAccountAdapter;
    /**
     * The last menu built, kept only so onHiddenChanged can close it.
     */
    private ContextMenu mContextMenu;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // for save the blf guys
        initBlfNumbers();
        //register the broadcast for blf status change
        try {
            // Any failure, such as a missing activity, is swallowed, so the list then simply won't
            // refresh on status changes.
            IntentFilter intentFilter = new IntentFilter("com.garnelio.app.blf_status_change");
            getActivity().registerReceiver(mBroadcast, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, which can happen
            // when registration in onCreate failed, so the call is guarded.
            getActivity().unregisterReceiver(mBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the set from preferences, then resolves display names by SIP number from contacts on
     * a worker thread. The names are written straight onto the shared BlfInfo objects and a redraw
     * is posted. On the call from onCreate the adapter does not yet exist, so an empty set needs
     * no redraw.
     */
    private void initBlfNumbers() {
        mBlfInfos.clear();
        mBlfInfos = SharePreferenceUtil.getBLFMembersWithAccount(getActivity(), mBlfInfos);
        if (!mBlfInfos.isEmpty()) {
            // The copy protects the worker from changes to the set itself, but it holds the same
            // objects, so the name updates show up in mBlfInfos.
            final List<BlfInfo> snapshot = new ArrayList<>(mBlfInfos);
            ThreadManager.execute(new Runnable() {
                @Override
                public void run() {
                    for (final BlfInfo member : snapshot) {
                        String name = ContactsDao.getDisplayNameBySipNumber(
                                getActivity(), member.number);
                        // A failed or empty lookup keeps the existing name, which may be the
                        // number.
                        if (!TextUtils.isEmpty(name)) {
                            member.name = name;
                        }
                    }
                    mHandler.sendEmptyMessage(0);
                }
            });
        } else if (mDataAdapter != null) {
            mDataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The right-hand button opens the contact picker through mOnClickListener.
        setRightOption(R.drawable.tab_add, mOnClickListener);
        initDragListView();
        mDataAdapter = new DataAdapter(getActivity());
        mListView.setAdapter(mDataAdapter);
    }




    private void initDragListView() {
        DragSortController mController = buildController(mListView);
        mListView.setFloatViewManager(mController);
        mListView.setOnTouchListener(mController);
        mListView.setOnPrepareRemoveListener(
                new DragSortListView.OnPrepareRemoveListener() {
                    @Override
                    public boolean isRemove(int position, int x, int y) {
                        boolean removeDstance = false;
                        try {
                            int removeDis = Utils.dip2px(getActivity(),
                                    HANDLE_DEL_ACOUNT_DIP);
                            if (x >= removeDis) {
                                removeDstance = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return removeDstance;
                    }
                });

        mListView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int position) {
                // The set has no index, so it is copied in order and the position is looked up
                // there. A stale position past the end does nothing.
                List<BlfInfo> blfInfos = new ArrayList<>();
                blfInfos.addAll(mBlfInfos);
                if (position < blfInfos.size()) {
                    BlfInfo blfInfo = blfInfos.get(position);
                    mBlfInfos.remove(blfInfo);
                    SharePreferenceUtil.setBlfMembers(getActivity(), mBlfInfos);
                    if (mDataAdapter != null) {
                        mDataAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Long-pressing a row opens the delete and select-account menu built below.
        registerForContextMenu(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is cleared first so repeated calls don't stack items. A hidden fragment gets an
        // empty menu, but it is still stored for closing.
        menu.clear();
        if (isHidden()) {
            Log.i(TAG, "not creat menu for ContactlistFragment hidden");
        } else {
            menu.setHeaderTitle(R.string.option);
            menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete);
            // The order value puts "select account" after "delete".
            menu.add(Menu.NONE, MENU_ITEM_SELECT_ACCOUNT, Menu.NONE + 1, R.string.select_account);
        }
        mContextMenu = menu;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                deleteBlf(item);
                break;
            case MENU_ITEM_SELECT_ACCOUNT:
                selectAccount(item);
                break;
        }

        // The superclass result is returned even when this switch handled the item.
        return super.onContextItemSelected(item);
    }

    /**
     * The row position is taken from the menu info when the menu opens and used only after the
     * user confirms. A menu info that isn't an adapter one is logged and ignored.
     */
    private void deleteBlf(MenuItem item) {
        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            mRemoveDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_blfmember_confirmation)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            List<BlfInfo> blfInfos = new ArrayList<>();
                            blfInfos.addAll(mBlfInfos);
                            // The set may have shrunk while the dialog was open, so the position
                            // is checked again.
                            if (info.position < blfInfos.size()) {
                                final BlfInfo blfInfo = blfInfos.get(info.position);
                                mBlfInfos.remove(blfInfo);
                                SharePreferenceUtil.setBlfMembers(getActivity(), mBlfInfos);
                                // BLFManager is told on a worker thread, after the set without
                                // this entry has been saved.
                                onBLFDelete(blfInfo);
                                mHandler.sendEmptyMessage(0);
                            }
                        }
                    }).setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            }).create();
            mRemoveDialog.show();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
        }
    }

    private void selectAccount(MenuItem item) {
        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            // A new dialog is built only when none is showing, so repeated menu picks don't stack
            // dialogs. Each build takes a fresh snapshot of the active accounts.
            if (mAccountDialog == null || !mAccountDialog.isShowing()) {
                mAccountAdapter = new AccountAdapter(getActivity());

                mAccountDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.select_account)
                        .setAdapter(mAccountAdapter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (which >= 0 && mAccountAdapter != null) {
                                            Account account = mAccountAdapter.getItem(which);
                                            // The entry comes from the adapter's copy, which holds
                                            // the same objects as mBlfInfos, so changing it here
                                            // changes the saved set.
                                            BlfInfo blfInfo = mDataAdapter.getItem(info.position);
                                            // Choosing the account the entry already has does
                                            // nothing, so nothing is saved or reported.
                                            if (blfInfo != null && account != null && blfInfo.accountId != account.getAccountID()) {
                                                // The old id is kept before the change so BLFManager
                                                // gets both ids. Because hashCode uses only the
                                                // number, changing accountId in place leaves the
                                                // entry where the set expects it.
                                                int oldAccountId = blfInfo.accountId;
                                                blfInfo.accountId = account.getAccountID();
                                                onBLFAccountChanged(blfInfo, oldAccountId);
                                                SharePreferenceUtil.setBlfMembers(getActivity(), mBlfInfos);
                                                mHandler.sendEmptyMessage(0);
                                            }
                                        }
                                    }
                                }).create();
                mAccountDialog.show();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
        }
    }

    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter admits only this one.
            if ("com.garnelio.app.blf_status_change".equals(intent.getAction())) {
                if (mDataAdapter != null) {
                    Log.i(TAG, " blf status change for notify");
                    mDataAdapter.notifyDataSetChanged();
                }
            }
        }
    };


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(),
                    ContactsSelectActivity.class);
            intent.putExtra("sip_phone_only", true);
            intent.putExtra("add_blf", true);
            // Slots left under the cap: with 24 members this is 0.
            int selected_limit = MAX_BLF_MEMBERS - (mBlfInfos == null ? 0 : mBlfInfos.size());
            intent.putExtra("selected_limit", selected_limit);
            // Current numbers are passed along so the picker knows who is already a member.
            ArrayList<String> list = new ArrayList<String>();
            for (BlfInfo i : mBlfInfos) {
                list.add(i.number);
            }
            intent.putStringArrayListExtra("selected_numbers", list);
            startActivityForResult(intent, SELECT_CONTACTS_REQUESTCODE);
        }
    };

    /**
     * The drag handle view starts a drag. Sorting is off, so a drag can only end in fling removal.
     * The floating row gets a semi-transparent black background.
     */
    private DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(false);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        controller.setBackgroundColor(0x88000000);
        return controller;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.blf_member);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results and other request codes leave the list untouched.
        if (SELECT_CONTACTS_REQUESTCODE == requestCode && resultCode == Activity.RESULT_OK) {
            // The set is rebuilt only from the picker results, so any member not in the results is
            // dropped.
            mBlfInfos.clear();
            List<ContactsSelectActivity.PhoneInfo> phoneInfos = SelectResultsCache.getResults();
            // Every picked number gets the single account id held by the results cache.
            int accountId = SelectResultsCache.getAccountId();
            for (ContactsSelectActivity.PhoneInfo phoneInfo : phoneInfos) {
                String number = phoneInfo.getPhoneNumber();
                String name = phoneInfo.getDisplayName();
                // Results without a number are skipped. A missing name falls back to the number in
                // the BlfInfo constructor.
                if (!TextUtils.isEmpty(number)) {
                    BlfInfo blfInfo = new BlfInfo(accountId, name, number);
                    mBlfInfos.add(blfInfo);
                }
            }
            SharePreferenceUtil.setBlfMembers(getActivity(), mBlfInfos);
            // The full new list is pushed to BLFManager after it is saved, and then the rows are
            // redrawn.
            processBLfUpdate();
            mHandler.sendEmptyMessage(0);
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG + ": hidden:" + hidden);
        // When hidden, any open delete dialog, account dialog or context menu is dismissed so it
        // doesn't act on a screen the user has left.
        if (hidden) {
            if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
                mRemoveDialog.dismiss();
            }
            if (mAccountDialog != null && mAccountDialog.isShowing()) {
                mAccountDialog.dismiss();
            }
            if (mContextMenu != null) {
                mContextMenu.close();
            }
        }
    }

    /**
     * Lets worker threads ask for a redraw: the no-argument Handler binds to the looper of the
     * thread that creates the fragment, and only message 0 does anything.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mDataAdapter != null) {
                        mDataAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    private void processBLfUpdate() {
		// The worker gets a snapshot taken on the calling thread so it never iterates the live
		// set while the UI thread changes it.
		final List<BlfInfo> blfInfos = new ArrayList<>();
		blfInfos.addAll(mBlfInfos);
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                // BLFManager receives the whole current member list on a worker thread.
                BLFManager.instance(getActivity()).onBLFNumberChange(blfInfos);
            }
        });
    }

    /**
     * Reports one removed entry; the caller has already taken it out of the set and saved.
     */
    private void onBLFDelete(final BlfInfo blfInfo) {
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                BLFManager.instance(getActivity()).onBLFDelete(blfInfo);
            }
        });
    }

    /**
     * Reports one entry whose accountId has already been changed, together with its previous id.
     */
    private void onBLFAccountChanged(final BlfInfo blfInfo, final int oldAccountId) {
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                BLFManager.instance(getActivity()).onBLFAccountChanged(blfInfo, oldAccountId);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The full list is pushed to BLFManager again each time the screen pauses, even without
        // edits.
        processBLfUpdate();
    }

    /**
     * One BLF member: number, account id (-1 when not set) and display name. Equality and the
     * string form are built on number and account id.
     */
    public static class BlfInfo {
        public String name;
        public String number;
        public int accountId = -1;

        public BlfInfo() {
        }

        /**
         * The name stays null; the list row shows the number in its place.
         */
        public BlfInfo(int accountId, String number) {
            this.accountId = accountId;
            this.number = number;
        }

        public BlfInfo(int accountId, String name, String number) {
            this.accountId = accountId;
            // An empty name falls back to the number, so rows always show some text.
            this.name = TextUtils.isEmpty(name) ? number : name;
            this.number = number;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof BlfInfo) {
                BlfInfo blfInfo = (BlfInfo) object;
                // Two members are equal only when number and account both match, so one number
                // under two accounts gives two entries. A null number falls back to identity.
                return number != null ? number.equals(blfInfo.number) && accountId == blfInfo.accountId : super.equals(object);

            }
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            // The hash uses only the number, so entries equal by number and account always share a
            // hash, and changing accountId never invalidates it.
            return number != null ? number.hashCode() : super.hashCode();
        }

        @Override
        public String toString() {
            // Number 1001 with account 3 gives "1001@#&$%3", the form fromString parses back.
            return number + ACCOUNT_NUMBER_SEPERATE + accountId;
        }

        /**
         * Fills this object in place and returns it. "1001@#&$%3" gives number 1001 and account 3.
         * If the id after the separator won't parse, the default account is used. A string with no
         * separator, such as "1001", becomes the number under the default account. An empty or
         * null string leaves the object unchanged.
         */
        public BlfInfo fromString(Context context, String str) {
            if (!TextUtils.isEmpty(str)) {
                String[] accountNumberArray = str.split(ACCOUNT_NUMBER_SEPERATE_SPLIT);
                if (accountNumberArray.length == 2) {
                    int accountId;
                    try {
                        accountId = Integer.parseInt(accountNumberArray[1]);
                    } catch (Exception e) {
                        accountId = AccountManager.instance().getDefaultAccountID(context, -1);
                        e.printStackTrace();
                    }
                    this.accountId = accountId;
                    this.number = accountNumberArray[0];

                } else {
                    this.accountId = AccountManager.instance().getDefaultAccountID(context, -1);
                    this.number = str;
                }
            }
			return this;
        }
    }


    /**
     * Rows are drawn from a private copy of mBlfInfos that is refreshed only in
     * notifyDataSetChanged, so set changes show only after a notify. The pressed and unpressed
     * colors are read once, at construction.
     */
    private class DataAdapter extends BaseAdapter {
        private List<BlfInfo> mBlfInfoList = new ArrayList<>();
        private LayoutInflater mLayoutInflater;
        private Context mContext;
        private int mPressedColor;
        private int mUnressedColor;

        private DataAdapter(Context context) {
            this.mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            mBlfInfoList = new ArrayList<BlfInfo>();
            mBlfInfoList.addAll(mBlfInfos);
            mPressedColor = ColorsController.getDefaultColor(mContext);
            mUnressedColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.list_item_bg));

        }

        @Override
        public void notifyDataSetChanged() {
            // The set is re-copied in its iteration order, which the position-based delete, fling
            // and account code depend on.
            mBlfInfoList.clear();
            mBlfInfoList.addAll(mBlfInfos);
            super.notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return mBlfInfoList == null ? 0 : mBlfInfoList.size();
        }

        @Override
        public BlfInfo getItem(int i) {
            return mBlfInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View view = null;
            if (convertView == null) {
                // A new row is inflated only when there is no recycled view.
                view = mLayoutInflater.inflate(R.layout.settings_blf_listitem, null);
            } else {
                view = convertView;
            }
            // The background is reset on every bind, so recycled rows get the current colors.
            SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(
                    mContext, mPressedColor, mUnressedColor));
            BlfInfo info = getItem(position);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            TextView numView = (TextView) view.findViewById(R.id.snippet);
            nameView.setText(TextUtils.isEmpty(info.name) ? info.number : info.name);
            numView.setText(info.number);
            TextView statusText = (TextView) view.findViewById(R.id.status);
            ImageView statusIcon = (ImageView) view.findViewById(R.id.statusicon);
            TextView accountName = (TextView) view.findViewById(R.id.account_show);
            Account account = AccountManager.instance().getAccountByAccountID(info.accountId);
            // The account name is shown only for an existing account whose getAccountWritten is
            // true. Otherwise it is cleared, so a recycled row never keeps another row's account.
            if (account != null && account.getAccountWritten()) {
                accountName.setText(account.getAccountName());
            } else {
                accountName.setText("");
            }
            setBLFStatus(mContext, statusText, statusIcon, info.number);
            return view;
        }

        /**
         * Reads the stored status for the number from BLFManager and maps it to a label and icon:
         * 0 shows offline, 2 online, 1, 3 and 4 busy, and any other value offline. Nothing is
         * drawn without a context.
         */
        private void setBLFStatus(Context context, TextView statusText, ImageView statusIcon, String number) {
            if (context != null) {
                BLFManager blfManager = BLFManager.instance(context);
                BLFStatusAccount status = blfManager.getStatus(number);
                switch (status.getStatusValue()) {
                    case 0:
                        statusText.setText(R.string.status_offline);
                        statusIcon.setImageResource(R.drawable.offline);
                        break;
                    case 2:
                        statusText.setText(R.string.status_online);
                        statusIcon.setImageResource(R.drawable.online);
                        break;
                    case 1:
                    case 3:
                    case 4:
                        statusText.setText(R.string.status_busy);
                        statusIcon.setImageResource(R.drawable.error_line);
                        break;
                    default:
                        statusText.setText(R.string.status_offline);
                        statusIcon.setImageResource(R.drawable.offline);
                        break;
                }

            }
        }
    }

    /**
     * Backs the account-choice dialog with the active accounts, read when the adapter is built and
     * again on each notify.
     */
    private class AccountAdapter extends BaseAdapter {
        private Account[] mActiveAccounts;
        private LayoutInflater mInflater;
        private Context mContext;

        AccountAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mActiveAccounts = getActiveAccounts();
        }

        private Account[] getActiveAccounts() {
            AccountManager am = AccountManager.instance();
            return am.getActiveAccounts();
        }

        @Override
        public void notifyDataSetChanged() {
            mActiveAccounts = getActiveAccounts();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.alert_dialog_account_item, null);
                // The pressed background is set only when a row is first inflated; recycled rows
                // keep theirs.
                SDKVersionWrapper.instance().setBackgroundDrawable(convertView, ColorDrawableUtils.getPressedStateListColorDrawable(
                        mContext, ColorsController.getDefaultColor(mContext)));
            }
            ImageView status = (ImageView) convertView.findViewById(R.id.status);
            TextView typeName = (TextView) convertView.findViewById(R.id.account_tv);

            Account account = getItem(position);
            typeName.setText(account.getAccountName());
            // Registered accounts get the online icon; all others get the error icon.
            status.setImageResource(account.getRegistered() ? R.drawable.online : R.drawable.error_line);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Account getItem(int position) {
            return mActiveAccounts[position];
        }

        @Override
        public int getCount() {
            return null == mActiveAccounts ? 0 : mActiveAccounts.length;
        }

    }

}
