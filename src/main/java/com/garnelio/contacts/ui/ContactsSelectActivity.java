/*
 * Contact picker screen that lists phone and SIP entries from the system contacts provider,
 * grouped by contact group, with a keyword search list, and hands the chosen entries to
 * SelectResultsCache before finishing with RESULT_OK. onCreate reads intent extras that fix the
 * mode (transfer, single-select, SIP-only, BLF add, preselected numbers, count limit), builds
 * views, registers a broadcast receiver and starts loadData on a ThreadManager worker. The worker
 * fills mAllPhonesMap, mCheckedPhonesIds and mOriginCheckedPhoneId, then posts the group list to
 * mHandler, which swaps it into mGroupList and refreshes MyExpandableListAdapter. Checked state
 * lives in mCheckedPhonesIds, keyed by data row id, and is shared by the group list, the search
 * list and the Done handler, so an entry shows as checked wherever it appears. In single-select
 * mode a tap returns one entry at once; otherwise Done collects the distinct checked numbers plus
 * the preselected entries that were unchecked.
 */
package com.garnelio.contacts.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.BaseActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.blf.BLFManager;
import com.garnelio.blf.entity.BLFStatusAccount;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.Log;
import com.garnelio.common.PhoneNumberUtils;
import com.garnelio.common.PrefixHighlighter;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.common.view.TabView;
import com.garnelio.contacts.SelectResultsCache;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

public class ContactsSelectActivity extends BaseActivity implements
        View.OnClickListener, TabView.OnTabClickListener, ISettingsUiObserver {
    private static final String TAG = "ContactsSelectActivity";
    /**
     * Message codes handled by mHandler: 1 and 2 switch the group list between SIP-only and all
     * entries, 3 delivers search results and 0 delivers the loaded groups.
     */
    private static final int SHOW_SIPNUMBERS = 1;
    private static final int SHOW_ALLNUMBERS = 2;
    private static final int SERACH_FINISH = 3;
    private static final int HANDLER_LOAD_FINISH = 0;

    private SimpleOptionView mSimpleOptionView;
    private TextView mAccountNameView;
    private View mAccountStatusView;
    private ImageView mAccountRegisterStatusView;
    private EditText mSearchView;
    private View mBackView;
    private TextView mSearchCancel;
    private TextView mSearchHinit;
    private ImageView mSearchClear;
    private View mViewDark;
    private TabView mTabView;
    private LinearLayout mButtonlayout;
    private Button mDoneButton;
    private ExpandableListView mExpandableListView;
    private TextView mEmptyView;
    private LinearLayout mProgressContainer;
    private ListView mSearchListView;
    /**
     * True while the search UI is active. It changes only through setSearchmode, which also hides
     * or restores the option bar, and the text watcher reads it to decide whether typing runs a
     * search.
     */
    private boolean mIsSearchmode;
    /**
     * Groups shown by MyExpandableListAdapter. The list is replaced in place on the main thread
     * when a load finishes, and the catch-all no-group entry is last.
     */
    private List<GroupInfo> mGroupList;
    /**
     * Every loaded entry, keyed by its data row id. A contact in several groups gets one PhoneInfo
     * per group, and the map keeps the one put last. Lookups here turn checked ids and search-row
     * ids back into full entries and numbers.
     */
    private Map<Long, PhoneInfo> mAllPhonesMap;
    private ImageView mBack;
    private MyExpandableListAdapter mExpandableListAdapter;
    /**
     * Data row ids that are currently checked. A LinkedHashSet keeps insertion order, so Done
     * walks ids in the order they were checked, and the first id for a given number wins when
     * duplicates are dropped.
     */
    private Set<Long> mCheckedPhonesIds;
    private SearchAdapter mSearchAdapter;
    /**
     * SIP-only mode, taken from the intent or forced by transfer. It picks which member list the
     * first refresh shows, hides the tab bar and narrows preselection to SIP entries.
     */
    private boolean mIsShowSipOnly;
    /**
     * Trimmed search text. The worker in searchContacts reads it as the query pattern, and both
     * adapters read it to highlight matching prefixes.
     */
    private String mSearchString;
    /**
     * When true, leaving the search list reloads everything with loadData instead of only
     * redrawing the adapter; the flag is cleared before that reload.
     */
    private boolean mFresh;
    /**
     * Numbers registered for BLF. The set is reread from preferences on each group-adapter
     * refresh, and isBlfNumber checks membership to decide whether a row shows presence status.
     */
    private Set<String> mBlfNumbers;
    private TextView mLimittipText;
    private LinearLayout mLimittipLayout;
    /**
     * Line being transferred in transfer mode. The receiver closes the screen once this line is no
     * longer active.
     */
    private LineObj mTransferLine;
    private boolean mIsTransfer;

    /**
     * Set from the add_blf extra. It puts an account selector in the title bar in place of the tab
     * bar and keeps that bar visible when search mode ends.
     */
    private boolean mIsAddBlf;
    /**
     * Contact ids already placed in some real group during loading. The no-group query excludes
     * them, so the set must be filled before the catch-all entry is processed.
     */
    private Set<Long> mHaveGroupContactId;
    /**
     * Numbers passed in as already chosen. Entries whose number matches one of them, as given or
     * normalized, start checked; the list may be null.
     */
    private List<String> mSelectedNumbers;
    private boolean mIsSingleSelectMode;
    /**
     * Maximum number of distinct numbers Done accepts; -1 means no limit.
     */
    private int mSelectCountLimit;
    /**
     * When true, the screen sets the in-call temporary-activity flag while resumed and finishes
     * when the call screen resumes.
     */
    private boolean mChangeTempShowState;
    /**
     * Account chosen in the add-BLF title bar, -1 until set. It is passed to SelectResultsCache
     * with a multi-select result.
     */
    private int mAccountId = -1;

    private void showToast(String toast) {
        Toast.makeText(this, toast, 0).show();
    }

    /**
     * States that changeSearchStatus drives: search UI with typed text, search UI with an empty
     * field, and the normal grouped list.
     */
    private enum Status {
        SEARCH_MODE_WITH_KEYWORD, SEARCH_MODE_WITHOUT_KEYWORD, OUT_OF_SEARCH_MODE;
    }

    /**
     * Adapter for the flat search-result list. Its rows come from searchContacts. Checked state
     * and BLF status are read from the activity's shared sets, and item ids are data row ids, so
     * clicks can look up the full PhoneInfo in mAllPhonesMap.
     */
    private class SearchAdapter extends BaseAdapter {
        private List<PhoneInfo> mSearchList;
        private LayoutInflater mLayoutInflater;
        private Context mContext;

        public SearchAdapter(Context context) {
            this.mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the backing list with the worker's results and redraws. It is called on the
         * main thread through the SERACH_FINISH message.
         */
        public void notifyDataSetChanged(List<PhoneInfo> SearchList) {
            mSearchList = SearchList;
            super.notifyDataSetChanged();
        }

        public int getCount() {
            // A null list, as before the first search finishes, counts as empty, so getItem is not
            // reached while there is no data.
            return mSearchList == null ? 0 : mSearchList.size();
        }

        public PhoneInfo getItem(int position) {
            return mSearchList.get(position);
        }

        public long getItemId(int position) {
            PhoneInfo pinfo = getItem(position);
            // The row id is the data row id. The item click listener uses it as the key into
            // mAllPhonesMap.
            return pinfo.phoneId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Only a freshly inflated row gets the tinted checkbox background; recycled rows keep
            // the one set when they were created.
            if (convertView == null) {
                v = mLayoutInflater.inflate(R.layout.contacts_search_item, null);
                SDKVersionWrapper.instance().setBackgroundDrawable(
                        v.findViewById(R.id.ct_checkbox),
                        ColorDrawableUtils
                                .getSelectedStateListDrawableWithColorOriginal(mContext,
                                        R.drawable.check_box_normal,
                                        R.drawable.check_box_selected, ColorsController.getIconColor(mContext)));
            } else {
                v = convertView;
            }
            PhoneInfo pinfo = getItem(position);
            long phoneid = pinfo.getPhoneId();
            TextView tv1 = (TextView) v.findViewById(R.id.name);
            TextView tv2 = (TextView) (v.findViewById(R.id.snippet));
            ImageView cbox = (ImageView) v.findViewById(R.id.ct_checkbox);
            String name = pinfo.getDisplayName();
            tv1.setText(name);
            String number;
            String mimetype = pinfo.getMimetype();

            // A structured-name row carries no number, so its name stands in as the second line;
            // otherwise the phone number or SIP address is shown.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                number = name;
            } else {
                number = pinfo.getPhoneNumber();
            }
            // With no number the second line is hidden and only the name is highlighted against
            // the search text.
            if (TextUtils.isEmpty(number)) {
                tv2.setVisibility(View.GONE);
                PrefixHighlighter.setViewTextByFilterColor(tv1, name,
                        mSearchString);
            } else {
                tv2.setVisibility(View.VISIBLE);
                PrefixHighlighter.setViewTextByFilterColor(tv1, name,
                        mSearchString);
                PrefixHighlighter.setViewTextByFilterColor(tv2, number,
                        mSearchString);
            }
            LinearLayout statuslayout = (LinearLayout) v.findViewById(R.id.status_layout);
            // Presence status shows only in SIP mode and only for numbers on the BLF list. The
            // account label is filled only when the status's account exists and is written;
            // otherwise it is blanked, because recycled rows may still carry an old label.
            if (mExpandableListAdapter.isShowSip() && isBlfNumber(number)) {
                statuslayout.setVisibility(View.VISIBLE);
                TextView statusShow = (TextView) statuslayout.findViewById(R.id.status);
                ImageView statusIcon = (ImageView) statuslayout.findViewById(R.id.statusicon);
                BLFStatusAccount bsa = setBLFStatus(statusShow, statusIcon, number);
                TextView account = ((TextView) statuslayout.findViewById(R.id.account_show));
                Account acc = AccountManager.instance().getAccountByAccountID(bsa.getAccountId());
                if (null != acc && acc.getAccountWritten()) {
                    account.setText(acc.getAccountName());
                } else {
                    account.setText("");
                }
                // In multi-select the status block is aligned left and vertically centred next to
                // the checkbox.
                if (!mIsSingleSelectMode) {
                    statuslayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
            } else {
                statuslayout.setVisibility(View.GONE);
            }

            // Single-select rows have no checkbox because a tap finishes the screen; otherwise the
            // box mirrors membership in mCheckedPhonesIds.
            if (mIsSingleSelectMode) {
                cbox.setVisibility(View.GONE);
            } else {
                cbox.setVisibility(View.VISIBLE);
                cbox.setSelected(mCheckedPhonesIds.contains(phoneid));
            }
            return v;
        }
    }

    /**
     * One contact group whose entries are held in two lists: every phone and SIP entry goes in
     * groupMemberPhoneInfo, and SIP entries alone also go in groupMemberSipPhoneInfo, so the
     * adapter can switch modes without reloading. The catch-all group for contacts in no group
     * uses id -1.
     */
    public class GroupInfo {
        long groupId;
        String groupName;
        int memberCount = 0;
        /**
         * Count adjusted by PhoneInfo.setChecked and set outright by the group checkbox. The group
         * box's displayed state comes from isCheckedAllChecked instead.
         */
        private int checkedCount = 0;
        List<PhoneInfo> groupMemberPhoneInfo;
        List<PhoneInfo> groupMemberSipPhoneInfo;

        public GroupInfo(long groupId, String groupName, int memberCount) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.memberCount = memberCount;
            groupMemberPhoneInfo = new ArrayList<PhoneInfo>();
            groupMemberSipPhoneInfo = new ArrayList<PhoneInfo>();
        }

        /**
         * True when every entry of the current mode's list is in mCheckedPhonesIds. An empty list
         * yields true, which is why getGroupView also requires a nonzero member count before
         * ticking the group box.
         */
        private boolean isCheckedAllChecked() {
            if (mExpandableListAdapter.mShowSip) {
                for (PhoneInfo phoneInfo : groupMemberSipPhoneInfo) {
                    if (!mCheckedPhonesIds.contains(phoneInfo.getPhoneId())) {
                        return false;
                    }
                }
                return true;
            } else {
                for (PhoneInfo phoneInfo : groupMemberPhoneInfo) {
                    if (!mCheckedPhonesIds.contains(phoneInfo.getPhoneId())) {
                        return false;
                    }
                }
                return true;
            }
        }

        private int getCheckedCount() {
            return checkedCount;
        }

        private void setCheckedCount(int checkedCount) {
            this.checkedCount = checkedCount;
        }

        public long getGroupId() {
            return groupId;
        }

        /**
         * @param groupId the groupId to set
         */
        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        /**
         * @return the groupName
         */
        public String getGroupName() {
            return groupName;
        }

        /**
         * @param groupName the groupName to set
         */
        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        /**
         * @return the number of members shown in the current mode
         */
        public int getMemberCount() {
            // Counts the current mode's list rather than the stored memberCount. A group with two
            // phone numbers and one SIP address reports 3 in all mode, since SIP entries sit in
            // both lists, and 1 in SIP mode.
            return mExpandableListAdapter.isShowSip() ? groupMemberSipPhoneInfo.size() : groupMemberPhoneInfo.size();
        }

        /**
         * @param memberCount the memberCount to set
         */
        public void setMemberCount(int memberCount) {
            // The loader stores the cursor row count here; displayed counts come from the list
            // sizes.
            this.memberCount = memberCount;
        }

        /**
         * @return the groupMemberPhoneInfo
         */
        public List<PhoneInfo> getGroupMemberPhoneInfo() {
            return groupMemberPhoneInfo;
        }

        /**
         * The loader calls this for both phone and SIP rows.
         */
        public void addGroupMemberPhoneInfo(PhoneInfo info) {
            groupMemberPhoneInfo.add(info);
        }

        /**
         * @return the groupMemberSipPhoneInfo
         */
        public List<PhoneInfo> getGroupMemberSipPhoneInfo() {
            return groupMemberSipPhoneInfo;
        }

        /**
         * Called only for SIP rows, which are also added to the full list.
         */
        public void addGroupMemberSipPhoneInfo(PhoneInfo info) {
            groupMemberSipPhoneInfo.add(info);
        }
    }

    /**
     * One data row from the provider: a phone number or SIP address with its contact and photo
     * details. Search results use the four-argument constructor and carry no group or contact ids,
     * while the loaded copies in mAllPhonesMap hold the full details.
     */
    public class PhoneInfo {
        long phoneId;
        long contactId;
        long rawContactId;
        String displayName;
        int phoneType;
        String phoneCustomLabel;
        String phoneNumber;
        long photoId;
        String photoUri;
        String mimetype;
        GroupInfo groupInfo;
        /**
         * Follows the checkbox for rows toggled by a tap or preselected while loading. The group
         * checkbox changes mCheckedPhonesIds without touching this flag.
         */
        private boolean checked;

        public PhoneInfo(long phoneId, long contactId, long rawContactId, String displayName, int phoneType, String phoneCustomLabel, String phoneNumber, long photoId, String photoUri, String mimetype) {
            this.phoneId = phoneId;
            this.contactId = contactId;
            this.rawContactId = rawContactId;
            this.displayName = displayName;
            this.phoneType = phoneType;
            this.phoneCustomLabel = phoneCustomLabel;
            this.phoneNumber = phoneNumber;
            this.photoId = photoId;
            this.photoUri = photoUri;
            this.mimetype = mimetype;
        }

        /**
         * Lightweight form used for search rows, which need only the id, name, number and row
         * type.
         */
        public PhoneInfo(long phoneId, String displayName, String phoneNumber, String mimetype) {
            this.phoneId = phoneId;
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
            this.mimetype = mimetype;
        }

        /**
         * @return the phoneId
         */
        public long getPhoneId() {
            return phoneId;
        }

        /**
         * @param phoneId the phoneId to set
         */
        public void setPhoneId(long phoneId) {
            this.phoneId = phoneId;
        }

        /**
         * @return the contactId
         */
        public long getContactId() {
            return contactId;
        }

        /**
         * @param contactId the contactId to set
         */
        public void setContactId(long contactId) {
            this.contactId = contactId;
        }

        /**
         * @return the rawContactId
         */
        public long getRawContactId() {
            return rawContactId;
        }

        /**
         * @param rawContactId the rawContactId to set
         */
        public void setRawContactId(long rawContactId) {
            this.rawContactId = rawContactId;
        }

        /**
         * @return the displayName
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * @param displayName the displayName to set
         */
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        /**
         * @return the phoneType
         */
        public int getPhoneType() {
            return phoneType;
        }

        /**
         * @param phoneType the phoneType to set
         */
        public void setPhoneType(int phoneType) {
            this.phoneType = phoneType;
        }

        /**
         * @return the phoneCustomLabel
         */
        public String getPhoneCustomLabel() {
            return phoneCustomLabel;
        }

        /**
         * @param phoneCustomLabel the phoneCustomLabel to set
         */
        public void setPhoneCustomLabel(String phoneCustomLabel) {
            this.phoneCustomLabel = phoneCustomLabel;
        }

        /**
         * @return the phoneNumber
         */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * @param phoneNumber the phoneNumber to set
         */
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * @return the photoId
         */
        public long getPhotoId() {
            return photoId;
        }

        /**
         * @param photoId the photoId to set
         */
        public void setPhotoId(long photoId) {
            this.photoId = photoId;
        }

        /**
         * @return the photoUri
         */
        public String getPhotoUri() {
            return photoUri;
        }

        /**
         * @param photoUri the photoUri to set
         */
        public void setPhotoUri(String photoUri) {
            this.photoUri = photoUri;
        }

        /**
         * @return the mimetype
         */
        public String getMimetype() {
            return mimetype;
        }

        /**
         * @param mimetype the mimetype to set
         */
        public void setMimetype(String mimetype) {
            this.mimetype = mimetype;
        }

        /**
         * @return the groupInfo
         */
        public GroupInfo getGroupInfo() {
            return groupInfo;
        }

        /**
         * @param groupInfo the groupInfo to set
         */
        public void setGroupInfo(GroupInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        public boolean isChecked() {
            return this.checked;
        }

        /**
         * Besides storing the flag, moves the owning group's checkedCount up or down by one.
         * Entries without a group only store the flag, and repeating the same value counts again.
         */
        private void setChecked(boolean checked) {
            this.checked = checked;
            if (this.groupInfo != null) {
                if (checked) {
                    this.groupInfo.checkedCount++;
                } else {
                    this.groupInfo.checkedCount--;
                }
            }
        }
    }

    /**
     * Child-row view lookups, cached in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView name;
        TextView number;
        LinearLayout statusLayout;
        ImageView cBox;
    }

    /**
     * Adapter for the grouped list. mShowSip picks, in every callback, which of each group's two
     * lists is used, so flipping it and refreshing switches between all entries and SIP-only
     * without reloading.
     */
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;
        private boolean mShowSip;

        /**
         * Entry point for mode switches coming from the tabs and from the load-finish message.
         */
        public void notifyDataSetChanged(boolean showSip) {
            this.mShowSip = showSip;
            this.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // Each refresh clears the BLF number set and rereads it from preferences, so presence
            // rows follow preference changes; the returned set replaces the field.
            mBlfNumbers.clear();
            mBlfNumbers = SharePreferenceUtil.getBLFMembers(ContactsSelectActivity.this, mBlfNumbers);
            super.notifyDataSetChanged();
        }

        public boolean isShowSip() {
            return mShowSip;
        }

        public MyExpandableListAdapter() {
            mInflater = (LayoutInflater) ContactsSelectActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public PhoneInfo getChild(int groupPosition, int childPosition) {
            // Indexes the list for the current mode, so a child position means different entries
            // in all mode and SIP mode.
            return mShowSip ? getGroup(groupPosition).getGroupMemberSipPhoneInfo().get(childPosition) : getGroup(groupPosition).getGroupMemberPhoneInfo().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return (mShowSip ? getGroup(groupPosition).getGroupMemberSipPhoneInfo().get(
                    childPosition) : getGroup(groupPosition).getGroupMemberPhoneInfo().get(childPosition)).getPhoneId();
        }

        /**
         * Children are sorted by primary sort key, so a contact's entries sit next to each other,
         * and only the first of a run shows the name. For children Ann, Ann, Bob, positions 0 and
         * 2 are first entries and position 1 hides its name.
         */
        private boolean isFirstEntry(int groupPosition, int childPosition) {
            boolean result = true;
            if (childPosition > 0) {
                PhoneInfo currentEntry = getChild(groupPosition, childPosition);
                PhoneInfo oldEntry = getChild(groupPosition, childPosition - 1);
                if (currentEntry.getContactId() == oldEntry.getContactId()) {
                    result = false;
                } else {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows carry their ViewHolder in the tag; new rows are inflated, build one
            // and store it.
            if (null != convertView) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.contacts_expandable_child_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.number.setVisibility(View.VISIBLE);
                holder.statusLayout = (LinearLayout) convertView.findViewById(R.id.status_layout);
                holder.cBox = (ImageView) convertView.findViewById(R.id.ct_checkbox);
                convertView.setTag(holder);
            }
            // The checkbox background is reapplied on every bind so it picks up the current icon
            // colour after colour settings change.
            SDKVersionWrapper.instance().setBackgroundDrawable(
                    holder.cBox,
                    ColorDrawableUtils
                            .getSelectedStateListDrawableWithColorOriginal(ContactsSelectActivity.this,
                                    R.drawable.check_box_normal,
                                    R.drawable.check_box_selected, ColorsController.getIconColor(ContactsSelectActivity.this)));
            PhoneInfo gcinfo = getChild(groupPosition, childPosition);
            holder.number.setText(gcinfo.getPhoneNumber());
            // Presence status is shown as in the search list: SIP mode plus BLF membership, with
            // the account label blanked when the account is missing or not written.
            if (mShowSip && isBlfNumber(gcinfo.phoneNumber)) {
                holder.statusLayout.setVisibility(View.VISIBLE);
                TextView statusShow = ((TextView) holder.statusLayout.findViewById(R.id.status));
                ImageView statusIcon = (ImageView) holder.statusLayout.findViewById(R.id.statusicon);
                BLFStatusAccount bsa = setBLFStatus(statusShow, statusIcon, gcinfo.phoneNumber);
                TextView account = ((TextView) holder.statusLayout.findViewById(R.id.account_show));
                Account acc = AccountManager.instance().getAccountByAccountID(bsa.getAccountId());
                if (null != acc && acc.getAccountWritten()) {
                    account.setText(acc.getAccountName());
                } else {
                    account.setText("");
                }
                if (!mIsSingleSelectMode) {
                    holder.statusLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
            } else {
                holder.statusLayout.setVisibility(View.GONE);
            }

            // Single-select hides the box; otherwise its state comes from mCheckedPhonesIds, so
            // the same entry shows as checked in every group that holds it.
            if (mIsSingleSelectMode) {
                holder.cBox.setVisibility(View.GONE);
            } else {
                holder.cBox.setVisibility(View.VISIBLE);
                holder.cBox.setSelected(mCheckedPhonesIds.contains(gcinfo.getPhoneId()));
            }

            // The name is hidden, not blanked, for later entries of the same contact, so the row
            // collapses to the number line.
            if (isFirstEntry(groupPosition, childPosition)) {
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(gcinfo.getDisplayName());
            } else {
                holder.name.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions past the end report no children instead of failing; otherwise the count is
            // the size of the current mode's list.
            return groupPosition >= getGroupCount() ? 0 : (mShowSip ? getGroup(
                    groupPosition).getGroupMemberSipPhoneInfo().size() : getGroup(
                    groupPosition).getGroupMemberPhoneInfo().size());
        }

        @Override
        public GroupInfo getGroup(int groupPosition) {
            // Out-of-range positions return null rather than throwing.
            return groupPosition >= getGroupCount() ? null : mGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mGroupList == null ? 0 : mGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group position itself serves as the id.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The group row is rebuilt on every bind because its count, arrow and checkbox all
            // depend on the current mode and checks.
            final GroupInfo ginfo = getGroup(groupPosition);
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.contacts_expandable_group_item, null);
            }
            TextView tv1 = (TextView) convertView.findViewById(R.id.group_name);
            TextView tv2 = (TextView) convertView.findViewById(R.id.member_count);
            ImageView iv = (ImageView) convertView.findViewById(R.id.group_arrow);
            tv1.setText(ginfo.getGroupName());
            // Shows the child count for the current mode, not the stored memberCount, followed by
            // a spacing string and the member label.
            tv2.setText(getChildrenCount(groupPosition) + Utils.getSpace(ContactsSelectActivity.this) + getString(R.string.membernumber));
            if (isExpanded) {
                iv.setImageResource(R.drawable.list_arrow_down_wh);
            } else {
                iv.setImageResource(R.drawable.list_arrow_wh);
            }
            final ImageView checkBox = (ImageView) convertView.findViewById(R.id.group_ct_checkbox);
            checkBox.setVisibility(View.VISIBLE);
            SDKVersionWrapper.instance().setBackgroundDrawable(
                    checkBox,
                    ColorDrawableUtils
                            .getSelectedStateListDrawableWithColorOriginal(ContactsSelectActivity.this,
                                    R.drawable.check_box_normal,
                                    R.drawable.check_box_selected, ColorsController.getIconColor(ContactsSelectActivity.this)));

            if (mIsSingleSelectMode) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);

                // An empty group never shows a ticked box, even though isCheckedAllChecked returns
                // true for an empty list.
                if (ginfo.getMemberCount() > 0 && ginfo.isCheckedAllChecked()) {
                    checkBox.setSelected(true);
                } else {
                    checkBox.setSelected(false);
                }

                // The listener is reattached on each bind so it captures this row's group and
                // checkbox.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the box first, then applies the new state to every entry of the
                        // current mode's list: checking adds all their ids, and unchecking removes
                        // them, including ones that were checked individually before. An empty
                        // list leaves mCheckedPhonesIds alone.
                        checkBox.setSelected(!checkBox.isSelected());
                        List<PhoneInfo> phoneInfo = isShowSip() ? ginfo.getGroupMemberSipPhoneInfo() : ginfo.getGroupMemberPhoneInfo();
                        if (phoneInfo != null && !phoneInfo.isEmpty()) {
                            if (checkBox.isSelected()) {
                                for (PhoneInfo gcinfo : phoneInfo) {
                                    mCheckedPhonesIds.add(gcinfo.getPhoneId());
                                }
                                (ginfo).setCheckedCount(ginfo.getMemberCount());
                            } else {
                                for (PhoneInfo gcinfo : phoneInfo) {
                                    mCheckedPhonesIds.remove(gcinfo.getPhoneId());
                                }
                                (ginfo).setCheckedCount(0);
                            }
                            // Redraws so child boxes, and other groups that share these ids, show
                            // the new state.
                            notifyDataSetChanged();
                        }
                        // The Done count is refreshed whether or not any id changed.
                        setDoneButtonText();
                    }
                });
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Receiver for four broadcasts. BLF status changes refresh the group list in SIP mode, a line
     * status change or the call screen resuming can close this screen, and an account change
     * refreshes an open account dialog.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        // Pending delayed refresh for BLF updates; it is cancelled whenever a newer update
        // arrives.
        private ScheduledFuture<?> mFuture;
        // BLF updates received since the last refresh.
        private int mCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // BLF updates are batched. Each event cancels the pending refresh and schedules a new
            // one 1.5 s later, but the 20th event in a run refreshes at once. With 25 events in a
            // burst, the list redraws on the 20th and again 1.5 s after the 25th.
            if ("com.garnelio.app.blf_status_change".equals(action)) {
                if (mExpandableListAdapter != null && mExpandableListAdapter.isShowSip()) {
                    mCount++;
                    if (mFuture != null) {
                        mFuture.cancel(true);
                    }

                    if (mCount >= 20) {
                        mCount = 0;
                        mExpandableListAdapter.notifyDataSetChanged();
                    } else {
                        mFuture = ThreadManager.schedule(
                                new Runnable() {
                                    public void run() {
                                        // This runs on the scheduler thread, so the redraw itself
                                        // is posted to the main-thread handler.
                                        mCount = 0;
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                mExpandableListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }, 1500L);
                    }
                }
            } else if ("action_linestatus_change".equals(action)) {

                // In transfer mode the screen closes once the line being transferred is no longer
                // active.
                if (mIsTransfer && mTransferLine != null && !mTransferLine.isActive()) {
                    finish();
                }
            } else if ("com.base.module.phone.ui.CallActivity.resume".equals(action)) {
                // Only screens opened with the temporary-show flag close when the call screen
                // resumes.
                if (mChangeTempShowState) {
                    finish();
                }
            } else if ("com.garnelio.acccount_changed".equals(action)) {
                // An account change redraws the account picker only while its dialog is showing,
                // refetching the active accounts.
                if (mAccountAdapter != null && mAccountDialog != null && mAccountDialog.isShowing()) {
                    mAccountAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * True while the clear-text button is shown and wired, so changeSearchStatus toggles it only
     * when the state actually changes.
     */
    boolean mHasSearchwords = false;

    /**
     * Main-thread handler that receives mode switches from the tabs and results from the load and
     * search workers; all adapter data changes happen here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SHOW_SIPNUMBERS:
                    mExpandableListAdapter.notifyDataSetChanged(true);
                    break;
                case SHOW_ALLNUMBERS:
                    mExpandableListAdapter.notifyDataSetChanged(false);
                    break;
                // The Done count is set first, using ids the loader preselected. The loaded groups
                // then replace mGroupList in place, the spinner gives way to the no-contact text,
                // and the adapter refreshes in the startup mode.
                case HANDLER_LOAD_FINISH:
                    setDoneButtonText();
                    List<GroupInfo> groupList = (List<GroupInfo>) msg.obj;
                    mGroupList.clear();
                    mGroupList.addAll(groupList);
                    mProgressContainer.setVisibility(View.GONE);
                    mEmptyView.setText(R.string.no_contact_show);
                    mExpandableListAdapter.notifyDataSetChanged(mIsShowSipOnly);
                    break;
                case SERACH_FINISH:
                    // Search results go to the search adapter only; the grouped list is left as it
                    // is.
                    List<PhoneInfo> searchList = (List<PhoneInfo>) msg.obj;
                    mSearchAdapter.notifyDataSetChanged(searchList);
                    break;
            }
        }
    };


    /**
     * Reads the mode from the intent, wires views and listeners, registers the receiver and starts
     * the first load. loadData runs last so the adapters and views its result targets already
     * exist when the load-finish message arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_select_activity);
        // Seeds the BLF set from preferences before any adapter refresh reads it.
        mBlfNumbers = SharePreferenceUtil.getBLFMembers(this, new HashSet<String>());
        mSearchString = "";
        mChangeTempShowState = getIntent().getBooleanExtra("change_temp_activity_show_state", false);
        mIsTransfer = getIntent().getBooleanExtra("istransfer", false);
        // Transfer mode forces single-select, SIP-only picking, and closes at once when the line
        // id does not resolve to an active line.
        if (mIsTransfer) {
            int lineId = getIntent().getIntExtra("transferline", -1);
            mTransferLine = LineStatusBase.instance().getLineObj(lineId);
            if (mTransferLine == null || !mTransferLine.isActive()) {
                finish();
            }
            mIsShowSipOnly = true;
            mIsSingleSelectMode = true;
        } else {
            mIsSingleSelectMode = getIntent().getBooleanExtra("single_select_mode", false);
            mIsShowSipOnly = getIntent().getBooleanExtra("sip_phone_only", false);
            mIsAddBlf = getIntent().getBooleanExtra("add_blf", false);
            mSelectedNumbers = getIntent().getStringArrayListExtra("selected_numbers");
            mSelectCountLimit = getIntent().getIntExtra("selected_limit", -1);
            // The limit is widened by the number of preselected numbers so it applies to new
            // picks. A limit of 3 with 2 numbers passed in becomes 5, and the tip text shows 5.
            if (mSelectCountLimit != -1) {
                mSelectCountLimit += mSelectedNumbers == null ? 0 : mSelectedNumbers.size();
            }
        }
        mGroupList = new ArrayList<ContactsSelectActivity.GroupInfo>();
        mAllPhonesMap = new HashMap<Long, ContactsSelectActivity.PhoneInfo>();
        // Insertion-ordered sets, so Done and the no-group exclusion list walk ids in the order
        // they were added.
        mCheckedPhonesIds = new LinkedHashSet<Long>();
        mHaveGroupContactId = new LinkedHashSet<Long>();
        mSearchView = (EditText) findViewById(R.id.search);
        mSearchCancel = (TextView) findViewById(R.id.btn_search_cancel);
        mSearchCancel.setTextColor(ColorsController.getIconColor(this));
        mSearchHinit = (TextView) findViewById(R.id.search_hinit);
        mSearchClear = (ImageView) findViewById(R.id.clear_search_text);

        SDKVersionWrapper.instance().setBackgroundDrawable(
                mSearchClear,
                ColorDrawableUtils
                        .getPressedStateListDrawableOriginFromAttr(this,
                                R.attr.search_text_delete,
                                R.drawable.search_delete_pressed,
                                ColorsController
                                        .getDefaultColor(this)));

        mBackView = findViewById(R.id.select_contact_back);
        mBack = (ImageView) findViewById(R.id.image_back);
        // The tag holds a drawable resource id that colorChange tints now and again after colour
        // settings change.
        mBack.setTag(R.drawable.tab_up);
        colorChange(mBack);
        // The back arrow is shown only in transfer mode.
        mBackView.setVisibility(mIsTransfer ? View.VISIBLE : View.GONE);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The limit tip appears only in multi-select with a limit set.
        if (!mIsSingleSelectMode && mSelectCountLimit > -1) {
            mLimittipLayout = (LinearLayout) findViewById(R.id.tip_layout);
            mLimittipLayout.setVisibility(View.VISIBLE);
            mLimittipText = (TextView)findViewById(R.id.tip_text);
            mLimittipText.setText(getString(R.string.selected_number_limit, mSelectCountLimit));
        }

        mEmptyView = (TextView) findViewById(R.id.empty);
        mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer);
        // Until the load finishes, the empty view is blank and the spinner shows, so an empty list
        // is not reported too early.
        mEmptyView.setText("");
        mProgressContainer.setVisibility(View.VISIBLE);
        mExpandableListView = (ExpandableListView) findViewById(R.id.expandlist);
        mExpandableListView.setEmptyView(mEmptyView);
        mSearchListView = (ListView) findViewById(R.id.searchlist);
        // Called before the adapters exist, so its refresh calls are skipped here by their null
        // checks.
        initListViewSelector();
        mViewDark = findViewById(R.id.viewdark);
        mButtonlayout = (LinearLayout) findViewById(R.id.buttonlayout);
        mButtonlayout.setBackgroundColor(ColorsController.getBottomBgColor(this));
        mDoneButton = (Button) mButtonlayout.findViewById(R.id.done);
        // The Done text is set before any data exists, giving a count of 0.
        setDoneButtonText();
        mExpandableListAdapter = new MyExpandableListAdapter();
        mExpandableListView.setAdapter(mExpandableListAdapter);
        mExpandableListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition, long id) {
                        PhoneInfo gcinfo = mExpandableListAdapter.getChild(groupPosition,
                                childPosition);
                        // Single-select returns the tapped entry immediately. Otherwise the row's
                        // box is flipped and the entry's flag, the shared id set and the Done
                        // count follow it; the redraw updates the group box and any other group
                        // containing the same id.
                        if (mIsSingleSelectMode) {
                            onClickDone(gcinfo);
                        } else {
                            ImageView cb = (ImageView) v.findViewById(R.id.ct_checkbox);
                            cb.setSelected(!cb.isSelected());
                            gcinfo.setChecked(cb.isSelected());
                            if (cb.isSelected()) {
                                mCheckedPhonesIds.add(gcinfo.phoneId);

                            } else {
                                mCheckedPhonesIds.remove(gcinfo.phoneId);

                            }
                            setDoneButtonText();
                            mExpandableListAdapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                });

        mSearchAdapter = new SearchAdapter(this);
        mSearchListView.setAdapter(mSearchAdapter);

        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // Search rows carry only partial data, so the full loaded entry is looked up by
                // row id; results the loader never saw are ignored.
                PhoneInfo gcinfo = mAllPhonesMap.get(id);
                if (gcinfo == null) {
                    return;
                }
                if (mIsSingleSelectMode) {
                    onClickDone(gcinfo);
                } else {
                    // The box is flipped in place; the search list is not redrawn, so other rows
                    // keep their state until the next bind.
                    ImageView cb = (ImageView) v.findViewById(R.id.ct_checkbox);
                    cb.setSelected(!cb.isSelected());
                    gcinfo.setChecked(cb.isSelected());
                    if (cb.isSelected()) {
                        mCheckedPhonesIds.add(gcinfo.phoneId);

                    } else {
                        mCheckedPhonesIds.remove(gcinfo.phoneId);
                    }
                    setDoneButtonText();
                }
            }
        });

        mSimpleOptionView = (SimpleOptionView) findViewById(R.id.simple_option);

        // Title bar setup: add-BLF shows the account selector, SIP-only hides the bar, and
        // otherwise an All/SIP tab pair switches modes through onTabLeft and onTabRight.
        if(mIsAddBlf){
            mSimpleOptionView.setTitle(R.string.add_conference_member);
            mSimpleOptionView.setBackOption(true);
            mAccountStatusView = getLayoutInflater().inflate(R.layout.account_register_status, null);
            mAccountNameView = (TextView) mAccountStatusView.findViewById(R.id.defaultaccountname);
            mAccountRegisterStatusView = (ImageView) mAccountStatusView.findViewById(R.id.registerstatusicon);
            mSimpleOptionView.setRightCustomeView(mAccountStatusView);
            // Starts from the default account, or -1 when there is none, in which case
            // initAccountStatus hides the selector.
            mAccountId = AccountManager.instance().getDefaultAccountID(this, -1);
            initAccountStatus(mAccountId);
        }else if (mIsShowSipOnly) {
            mSimpleOptionView.setVisibility(View.GONE);
        } else {
            mTabView = new TabView(this);
            mTabView.setLeftText(R.string.all);
            mTabView.setRightText(R.string.sip);
            mTabView.setOnTabClickListener(this);
            mSimpleOptionView.setCustomeView(mTabView);
            mSimpleOptionView.setBackOption(false);
        }
        mSearchView
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.i(TAG, "hasFocus:" + hasFocus);
                        // Focusing the field enters search mode; the state depends on whether text
                        // is already present.
                        if (hasFocus) {
                            changeSearchStatus(TextUtils.isEmpty(mSearchString) ? Status.SEARCH_MODE_WITHOUT_KEYWORD
                                    : Status.SEARCH_MODE_WITH_KEYWORD);
                        }
                    }
                });
        mSearchView.addTextChangedListener(new TextWatcher() {
            private String beforeString = "";

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Holds the trimmed text before the edit so afterTextChanged can tell whether an
                // empty field stayed empty.
                beforeString = arg0.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(TAG, "afterTextChanged");
                mSearchString = s.toString().trim();
                // Skips the case where the field was empty and stays empty, such as whitespace
                // typed into an empty field.
                if (TextUtils.isEmpty(mSearchString) && mSearchString.equals(beforeString)) {
                    return;
                }
                // Typing searches only while in search mode. Clearing the text in search returns
                // to the dimmed state with the grouped list.
                if (mIsSearchmode) {
                    searchContacts();
                    changeSearchStatus(TextUtils.isEmpty(mSearchString) ? Status.SEARCH_MODE_WITHOUT_KEYWORD
                            : Status.SEARCH_MODE_WITH_KEYWORD);
                }

            }
        });

        // Multi-select shows the Done and Cancel bar, both handled by onClick; single-select has
        // no bar because a tap returns the result.
        if (mIsSingleSelectMode) {
            mButtonlayout.setVisibility(View.GONE);
        } else {
            mButtonlayout.setVisibility(View.VISIBLE);
            Button done = (Button) mButtonlayout.findViewById(R.id.done);
            Button cancel = (Button) mButtonlayout.findViewById(R.id.cancel);
            done.setContentDescription("ok Icon");
            cancel.setContentDescription("cancel Icon");
            cancel.setOnClickListener(this);
            done.setOnClickListener(this);
        }
        // The receiver is registered for the four actions handled in mBroadcast and unregistered
        // in onDestroy.
        IntentFilter filter = new IntentFilter("com.garnelio.app.blf_status_change");
        filter.addAction("action_linestatus_change");
        filter.addAction("com.base.module.phone.ui.CallActivity.resume");
        filter.addAction("com.garnelio.acccount_changed");
        registerReceiver(mBroadcast, filter);

        attachColorObsever();
        loadData();
    }
    private AlertDialog mAccountDialog = null;
    private AccountAdapter mAccountAdapter;
    /**
     * Shows the given account's name and a registration icon (busy when unregistered) in the title
     * bar if the account exists, is written and is active, and makes it open a picker of active
     * accounts. Picking a different account stores its id and calls this method again to redraw;
     * any other case hides the view and drops its click listener.
     */
    private void initAccountStatus(int accountId) {
        Log.i("initAccountStatus:" + accountId);
        Account defaultAccount = AccountManager.instance().getAccountByAccountID(accountId);
        if (defaultAccount != null && defaultAccount.getAccountWritten() && defaultAccount.getActive()) {
            mAccountStatusView.setVisibility(View.VISIBLE);
            mAccountNameView.setText(defaultAccount.getAccountName());
            mAccountRegisterStatusView.setImageResource(!defaultAccount.getRegistered() ? R.drawable.account_busy_icon : R.drawable.account_line_icon);
            mAccountStatusView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Fast repeat taps are ignored, and no second dialog opens while one is
                    // showing.
                    if(Utils.isFastDoubleClick()){
                        return;
                    }
                    if (mAccountDialog == null || !mAccountDialog.isShowing()) {
                        mAccountAdapter = new AccountAdapter(ContactsSelectActivity.this);
                        mAccountDialog = new AlertDialog.Builder(ContactsSelectActivity.this)
                                .setTitle(R.string.select_account)
                                .setAdapter(
                                        mAccountAdapter,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Negative positions are ignored; picking the
                                                // current account does nothing.
                                                if (which >= 0 && mAccountAdapter != null) {
                                                    Account item = mAccountAdapter.getItem(which);
                                                    if(item != null && mAccountId != item.getAccountID()){
                                                        mAccountId = item.getAccountID();
                                                        initAccountStatus(mAccountId);
                                                    }
                                                }
                                            }
                                        }).create();
                        mAccountDialog.show();
                    }
                }
            });
        } else {
            mAccountStatusView.setVisibility(View.GONE);
            mAccountStatusView.setOnClickListener(null);
        }
    }

    /**
     * Counts distinct numbers, not ids: two checked entries that share a number count once, and
     * ids missing from mAllPhonesMap are skipped. In single-select there is no Done button, so
     * nothing happens.
     */
    private void setDoneButtonText() {
        if (!mIsSingleSelectMode) {
            Set<String> selectedNumber = new HashSet<String>();
            for (Long id : mCheckedPhonesIds) {
                PhoneInfo pinfo = mAllPhonesMap.get(id);
                if (null != pinfo) {
                    selectedNumber.add(pinfo.getPhoneNumber());
                }
            }
            mDoneButton.setText(getString(R.string.done) + "(" + selectedNumber.size() + ")");
        }
    }

    /**
     * Drives the three search states. Without a keyword, the search UI and keyboard appear, the
     * clear button goes and the grouped list stays visible under a dim overlay. With a keyword,
     * the clear button appears and the result list replaces the grouped list. Leaving restores the
     * grouped list and resets the field.
     */
    private void changeSearchStatus(Status status) {
        if (Status.SEARCH_MODE_WITHOUT_KEYWORD.equals(status)) {
            if (!mIsSearchmode) {
                changeSearchUi(true);
                showSoft(mSearchView);
            }
            if (mHasSearchwords) {
                mSearchClear.setVisibility(View.GONE);
                mSearchClear.setOnClickListener(null);
                mHasSearchwords = false;
            }
            setSearchmode(true);
            showSearchList(false);
            showTranslucent(true);
        } else if (Status.SEARCH_MODE_WITH_KEYWORD.equals(status)) {
            if (!mHasSearchwords) {
                mSearchClear.setVisibility(View.VISIBLE);
                mSearchClear.setOnClickListener(this);
                mHasSearchwords = true;
            }
            setSearchmode(true);
            showSearchList(true);
            showTranslucent(false);
        } else if (Status.OUT_OF_SEARCH_MODE.equals(status)) {
            // Search mode is turned off before resetSearchView clears the text, so the text
            // watcher then sees mIsSearchmode false and starts no search.
            setSearchmode(false);
            showTranslucent(false);
            resetSearchView();
            showSearchList(false);
        }

    }

    /**
     * The shared empty view is attached to only one list at a time, so only the visible list can
     * show it. Returning to the grouped list reloads when mFresh is set; otherwise it only
     * redraws, so checks made in the search list show up.
     */
    private void showSearchList(boolean b) {
        if (b) {
            mExpandableListView.setEmptyView(null);
            mExpandableListView.setVisibility(View.GONE);
            mSearchListView.setVisibility(View.VISIBLE);
            mSearchListView.setEmptyView(mEmptyView);
        } else {
            mExpandableListView.setVisibility(View.VISIBLE);
            mExpandableListView.setEmptyView(mEmptyView);
            if (mFresh) {
                mFresh = false;
                loadData();
            } else {
                mExpandableListAdapter.notifyDataSetChanged();
            }
            mSearchListView.setEmptyView(null);
            mSearchListView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first leaves search mode; only outside search does it close the screen.
        if (mIsSearchmode) {
            changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
        } else {
            super.onBackPressed();
        }
    }

    private void setSearchmode(boolean b) {
        // Acts only on a real change, so repeated calls with the same value leave the option bar
        // alone.
        if (mIsSearchmode != b) {
            mIsSearchmode = b;
            if (b) {
                mSimpleOptionView.setVisibility(View.GONE);
            } else {
                // The option bar comes back only in modes where onCreate showed it: not SIP-only,
                // or add-BLF.
                if (!mIsShowSipOnly || mIsAddBlf) {
                    mSimpleOptionView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private void showTranslucent(boolean b) {
        if (b) {
            mViewDark.setVisibility(View.VISIBLE);
            // Touching the dim overlay leaves search mode and consumes the down event so the list
            // underneath does not react.
            mViewDark.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            mViewDark.setVisibility(View.GONE);
            mViewDark.setOnTouchListener(null);
        }
    }

    private void hideSoft() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
            // no focused view, nothing to hide
        }
    }

    private void showSoft(View view) {
        InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // A failure to show the keyboard is logged and otherwise ignored.
            systemService.showSoftInput(view, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True switches the field to its active look, with a search icon, hint and cancel button.
     * False restores the idle look, clears the text and focus and unwires both the cancel and
     * clear buttons.
     */
    private void changeSearchUi(boolean hasFocus) {
        if (hasFocus) {
            Drawable searchDrawable = getResources().getDrawable(
                    R.drawable.search_icon_wh);
            searchDrawable.setBounds(0, 0, searchDrawable.getIntrinsicWidth(),
                    searchDrawable.getIntrinsicHeight());
            mSearchView.setCompoundDrawables(searchDrawable, null, null, null);
            mSearchHinit.setVisibility(View.GONE);
            mSearchView.setHint(R.string.searchhinit);
            mSearchCancel.setVisibility(View.VISIBLE);
            mSearchCancel.setOnClickListener(this);
        } else {

            mSearchView.setCompoundDrawables(null, null, null, null);
            mSearchHinit.setVisibility(View.VISIBLE);
            mSearchView.setHint("");
            // Clearing the text runs the text watcher, which is why search mode must already be
            // off when this runs.
            mSearchView.setText("");
            mSearchView.clearFocus();
            mSearchCancel.setOnClickListener(null);
            mSearchCancel.setVisibility(View.GONE);
            mSearchClear.setOnClickListener(null);
            mSearchClear.setVisibility(View.GONE);

        }

    }

    private void resetSearchView() {
        // The keyboard is hidden before the field loses focus.
        hideSoft();
        changeSearchUi(false);
    }

    /**
     * Runs on a ThreadManager worker. It loads the group summaries, appends the no-group entry,
     * then queries each group's phone and SIP data rows, filling the shared map, the preselected
     * ids and mHaveGroupContactId before posting the list to mHandler with HANDLER_LOAD_FINISH.
     */
    private void loadData() {
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                List<GroupInfo> loadGroupList = new ArrayList<ContactsSelectActivity.GroupInfo>();
                Cursor cursor = null;
                try {
                    // Skips auto-add, favourite and deleted groups, sorted by title in localized
                    // order. The columns are read by position, 3, 4 and 5 for id, title and count,
                    // so the projection order matters.
                    cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                            new String[]{ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE,
                                    ContactsContract.Groups.DATA_SET, ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_COUNT},
                            ContactsContract.Groups.AUTO_ADD + "=0 AND " + ContactsContract.Groups.FAVORITES + "=0 AND " + ContactsContract.Groups.DELETED + "=0",
                            null, ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");

                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            do {
                                long groupId = cursor.getLong(3);
                                String groupName = cursor.getString(4);
                                int memberCount = cursor.getInt(5);
                                GroupInfo gi = new GroupInfo(groupId, groupName, memberCount);
                                loadGroupList.add(gi);
                            } while (cursor.moveToNext());
                        }
                    }

                    // The catch-all group goes last so every real group has filled
                    // mHaveGroupContactId before its query excludes those contacts.
                    GroupInfo noGroup = new GroupInfo(-1, getString(R.string.nogroup), 0);
                    loadGroupList.add(noGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                List<String> sipNumbers = new ArrayList<String>();
                for (GroupInfo ginfo : loadGroupList) {

                    String phoneSelection = Phone.CONTACT_ID + " in(";
                    // Real groups have positive ids; the catch-all, with id -1, takes the else
                    // branch.
                    if (ginfo.getGroupId() > 0) {
                        Set<Long> contactsIds = new HashSet<Long>();
                        // Collects the contact ids that hold a membership row for this group.
                        Cursor groupmcursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                                GroupMembership.MIMETYPE + " =? AND " + GroupMembership.GROUP_ROW_ID + " =? ", new String[]{GroupMembership.CONTENT_ITEM_TYPE, ginfo.getGroupId() + ""}, null);
                        if (null != groupmcursor) {
                            if (groupmcursor.moveToFirst()) {
                                do {
                                    long contactId = groupmcursor.getLong(0);
                                    contactsIds.add(contactId);
                                } while (groupmcursor.moveToNext());
                            }
                            groupmcursor.close();
                        }
                        if (contactsIds.size() > 0) {
                            phoneSelection += Utils.join(contactsIds, ",") + ")";
                        } else {
                            // A group with no member contacts stays in the list with empty member
                            // lists and gets no data query.
                            continue;
                        }
                        // Builds a clause such as contact_id in(4,9,12) AND (mimetype='phone type'
                        // OR mimetype='SIP type'), so only phone and SIP rows of the members come
                        // back.
                        phoneSelection += " AND (" + ContactsContract.Data.MIMETYPE + "=" + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                                + ContactsContract.Data.MIMETYPE + "=" + "'" + SipAddress.CONTENT_ITEM_TYPE + "'" + ")";

                        // Sorted by primary sort key, which keeps each contact's entries together
                        // for isFirstEntry.
                        Cursor mCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                phoneSelection, null, Phone.SORT_KEY_PRIMARY);
                        if (null != mCursor && mCursor.moveToFirst()) {
                            // The stored count is the raw row count across both types.
                            ginfo.setMemberCount(mCursor.getCount());
                            do {
                                long contactid = mCursor.getLong(mCursor.getColumnIndex(Phone.CONTACT_ID));
                                long phoneId = mCursor.getLong(mCursor.getColumnIndex(Phone._ID));
                                String displayname = mCursor.getString(mCursor.getColumnIndex(Phone.DISPLAY_NAME));
                                long photoid = mCursor.getLong(mCursor.getColumnIndex(Phone.PHOTO_ID));
                                long rawContactId = mCursor.getLong(mCursor.getColumnIndex(Phone.RAW_CONTACT_ID));
                                int phoneType = mCursor.getInt(mCursor.getColumnIndex(Phone.TYPE));
                                String phoneCustomLabel = mCursor.getString(mCursor
                                        .getColumnIndex(Phone.LABEL));
                                // Phone.NUMBER names the data1 column, which on SIP rows holds the
                                // SIP address, so one read covers both kinds.
                                String data1 = mCursor.getString(mCursor.getColumnIndex(Phone.NUMBER));
                                String mimeType = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                                String photoUri = mCursor.getString(mCursor.getColumnIndex(Phone.PHOTO_URI));
                                PhoneInfo pi = new PhoneInfo(phoneId, contactid, rawContactId, displayname, phoneType, phoneCustomLabel, data1, photoid, photoUri, mimeType);
                                // The back link lets setChecked update this group's checkedCount.
                                pi.setGroupInfo(ginfo);

                                // load different phone numbers, mark down them
                                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                    ginfo.addGroupMemberPhoneInfo(pi);
                                } else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                    // A SIP row is added to both lists, so it appears in all mode
                                    // and in SIP mode.
                                    ginfo.addGroupMemberSipPhoneInfo(pi);
                                    ginfo.addGroupMemberPhoneInfo(pi);
                                    if (!TextUtils.isEmpty(data1)) {
                                        sipNumbers.add(data1);
                                    }
                                    // In SIP-only multi-select, only SIP entries are preselected,
                                    // matching the number as given or normalized. Each match is
                                    // also recorded in mOriginCheckedPhoneId so Done can report it
                                    // if it is later unchecked.
                                    if (!mIsSingleSelectMode && mIsShowSipOnly && null != mSelectedNumbers && (mSelectedNumbers.contains(data1) || mSelectedNumbers.contains(PhoneNumberUtils.normalizeNumberF(data1)))) {
                                        mCheckedPhonesIds.add(phoneId);
                                        pi.setChecked(true);
                                        mOriginCheckedPhoneId.add(phoneId);
                                    }
                                }
                                // A contact in several groups is put once per group, so the map
                                // ends up holding its last loaded copy.
                                mAllPhonesMap.put(phoneId, pi);
                                // Every contact seen here is excluded later from the no-group
                                // query.
                                mHaveGroupContactId.add(contactid);
                                // Outside SIP-only mode, any phone or SIP entry matching a passed
                                // number starts checked.
                                if (!mIsSingleSelectMode && !mIsShowSipOnly && null != mSelectedNumbers && (mSelectedNumbers.contains(data1) || mSelectedNumbers.contains(PhoneNumberUtils.normalizeNumberF(data1)))) {
                                    mCheckedPhonesIds.add(phoneId);
                                    pi.setChecked(true);
                                    mOriginCheckedPhoneId.add(phoneId);
                                }
                            } while (mCursor.moveToNext());
                        }
                        if (null != mCursor) {
                            mCursor.close();
                        }
                    } else {
                        // The catch-all takes every phone and SIP row whose contact was not seen
                        // in a real group; when no group had members, no exclusion is added and
                        // all such rows qualify.
                        if (mHaveGroupContactId.size() > 0) {
                            phoneSelection = Phone.CONTACT_ID + " not in(" + Utils.join(mHaveGroupContactId, ",") + ")";
                            phoneSelection += " AND (" + ContactsContract.Data.MIMETYPE + "=" + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                                    + ContactsContract.Data.MIMETYPE + "=" + "'" + SipAddress.CONTENT_ITEM_TYPE + "'" + ")";
                        } else {
                            phoneSelection = ContactsContract.Data.MIMETYPE + "=" + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                                    + ContactsContract.Data.MIMETYPE + "=" + "'" + SipAddress.CONTENT_ITEM_TYPE + "'";
                        }
                        Cursor mCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                phoneSelection, null, Phone.SORT_KEY_PRIMARY);
                        if (null != mCursor && mCursor.moveToFirst()) {
                            // Rows are handled as for real groups, but attached to the catch-all
                            // group.
                            ginfo.setMemberCount(mCursor.getCount());
                            do {
                                long contactid = mCursor.getLong(mCursor.getColumnIndex(Phone.CONTACT_ID));
                                long phoneId = mCursor.getLong(mCursor.getColumnIndex(Phone._ID));
                                String displayname = mCursor.getString(mCursor.getColumnIndex(Phone.DISPLAY_NAME));
                                long photoid = mCursor.getLong(mCursor.getColumnIndex(Phone.PHOTO_ID));
                                long rawContactId = mCursor.getLong(mCursor.getColumnIndex(Phone.RAW_CONTACT_ID));
                                int phoneType = mCursor.getInt(mCursor.getColumnIndex(Phone.TYPE));
                                String phoneCustomLabel = mCursor.getString(mCursor
                                        .getColumnIndex(Phone.LABEL));
                                String data1 = mCursor.getString(mCursor.getColumnIndex(Phone.NUMBER));
                                String mimeType = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                                String photoUri = mCursor.getString(mCursor.getColumnIndex(Phone.PHOTO_URI));
                                PhoneInfo pi = new PhoneInfo(phoneId, contactid, rawContactId, displayname, phoneType, phoneCustomLabel, data1, photoid, photoUri, mimeType);
                                pi.setGroupInfo(ginfo);

                                // load different phone numbers, mark down them
                                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                    ginfo.addGroupMemberPhoneInfo(pi);
                                } else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                    ginfo.addGroupMemberSipPhoneInfo(pi);
                                    ginfo.addGroupMemberPhoneInfo(pi);
                                    if (!TextUtils.isEmpty(data1)) {
                                        sipNumbers.add(data1);
                                    }
                                    if (!mIsSingleSelectMode && mIsShowSipOnly && null != mSelectedNumbers && (mSelectedNumbers.contains(data1) || mSelectedNumbers.contains(PhoneNumberUtils.normalizeNumberF(data1)))) {
                                        mCheckedPhonesIds.add(phoneId);
                                        pi.setChecked(true);
                                        mOriginCheckedPhoneId.add(phoneId);
                                    }
                                }
                                mAllPhonesMap.put(phoneId, pi);
                                mHaveGroupContactId.add(contactid);
                                if (!mIsSingleSelectMode && !mIsShowSipOnly && null != mSelectedNumbers && (mSelectedNumbers.contains(data1) || mSelectedNumbers.contains(PhoneNumberUtils.normalizeNumberF(data1)))) {
                                    mCheckedPhonesIds.add(phoneId);
                                    pi.setChecked(true);
                                    mOriginCheckedPhoneId.add(phoneId);
                                }
                            } while (mCursor.moveToNext());
                        }
                        if (null != mCursor) {
                            mCursor.close();
                        }
                    }

                }
                // The list is handed to the main thread rather than touched here, so mGroupList
                // changes only on the handler.
                Message message = Message.obtain();
                message.what = HANDLER_LOAD_FINISH;
                message.obj = loadGroupList;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Runs a LIKE query on a worker thread, matching the current mSearchString as a substring of
     * the number or display name. SIP mode limits rows to SIP addresses; otherwise phone and SIP
     * rows match. Results, ordered by data row id, reach SearchAdapter through the SERACH_FINISH
     * message.
     */
    private void searchContacts() {
        ThreadManager.execute(new Runnable() {
            public void run() {
                String phoneSelection;
                String[] selectionArgs;
                if (mExpandableListAdapter.isShowSip()) {
                    phoneSelection = "(" + ContactsContract.Data.MIMETYPE + " =? ) AND (" + Phone.NUMBER + " like ? OR " + Phone.DISPLAY_NAME + " like ? )";
                    // The text is passed as a selection argument wrapped in %, so 55 becomes %55%
                    // and matches anywhere in the number or name.
                    selectionArgs = new String[]{SipAddress.CONTENT_ITEM_TYPE, "%" + mSearchString + "%", "%" + mSearchString + "%"};
                } else {
                    phoneSelection = "(" + ContactsContract.Data.MIMETYPE + " =? OR " + ContactsContract.Data.MIMETYPE + " =? ) AND (" + Phone.NUMBER + " like ?  OR " + Phone.DISPLAY_NAME + " like ? )";
                    selectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, "%" + mSearchString + "%", "%" + mSearchString + "%"};
                }

                Cursor cursor = null;
                try {
                    List<PhoneInfo> searchList = new ArrayList<ContactsSelectActivity.PhoneInfo>();
                    cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            phoneSelection, selectionArgs, ContactsContract.Data._ID);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {

                            long phoneId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

                            String displayname = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                            String data1 = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                            PhoneInfo pi = new PhoneInfo(phoneId, displayname, data1, mimeType);
                            searchList.add(pi);
                        } while (cursor.moveToNext());
                    }

                    Message message = new Message();
                    message.what = SERACH_FINISH;
                    message.obj = searchList;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Ids preselected from selected_numbers, filled during loading. Ids still checked are left out
     * of the unchecked list on done.
     */
    private Set<Long> mOriginCheckedPhoneId = new HashSet<Long>();

    /**
     * Multi-select result: stores the chosen entries and the unchecked preselected entries, with
     * the account id, in SelectResultsCache, then closes with RESULT_OK.
     */
    public void onClickDone(List<PhoneInfo> checkedPhones, List<PhoneInfo> unCheckedPhones) {
        SelectResultsCache.putResults(mAccountId, checkedPhones, unCheckedPhones);
        setResult(RESULT_OK);
        Log.i(TAG, "click done-- finish");
        finish();
    }

    /**
     * Single-select result: stores the one tapped entry and closes with RESULT_OK.
     */
    public void onClickDone(PhoneInfo info) {
        SelectResultsCache.putResults(info);
        setResult(RESULT_OK);
        Log.i(TAG, "click done--- finish");
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel closes without storing anything in SelectResultsCache.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_search_cancel:
                changeSearchStatus(Status.OUT_OF_SEARCH_MODE);

                break;
            case R.id.clear_search_text:
                // Clearing the text passes through the text watcher, which returns the field to
                // the no-keyword state.
                mSearchView.setText("");

                break;
            case R.id.done:
                Log.i(TAG, "click done");
                // Done keeps one entry per distinct number, the first one checked, and reports
                // preselected ids that are no longer checked as unchecked. For preselected {10,
                // 11} and checked {11, 12}, the checked list is 11 and 12 and the unchecked list
                // is 10.
                List<PhoneInfo> phoneInfos = new ArrayList<PhoneInfo>();
                List<PhoneInfo> unCheckedNewPhoneInfos = new ArrayList<ContactsSelectActivity.PhoneInfo>();
                Set<String> selectedNumber = new HashSet<String>();
                Set<Long> uncheckedOriginIds = new HashSet<Long>(mOriginCheckedPhoneId);
                for (Long id : mCheckedPhonesIds) {
                    PhoneInfo pinfo = mAllPhonesMap.get(id);
                    // Whatever remains in uncheckedOriginIds after this loop was preselected
                    // and is no longer checked.
                    uncheckedOriginIds.remove(id);
                    // Set.add returns false for a number already seen, which drops later entries
                    // that share it.
                    if (null != pinfo && selectedNumber.add(pinfo.getPhoneNumber())) {
                        phoneInfos.add(pinfo);
                    }
                }
                for (Long id : uncheckedOriginIds) {
                    PhoneInfo pinfo = mAllPhonesMap.get(id);
                    if (null != pinfo) {
                        unCheckedNewPhoneInfos.add(pinfo);
                    }
                }
                // Over the limit, the screen stays open with a toast that repeats the limit;
                // otherwise the result is stored and the screen closes.
                if (mSelectCountLimit > -1 && phoneInfos.size() > mSelectCountLimit) {
                    showToast(getString(R.string.selected_number_limit, mSelectCountLimit));
                } else {
                    Log.i(TAG, "click done--");
                    setResult(RESULT_OK);
                    onClickDone(phoneInfos, unCheckedNewPhoneInfos);
                }
                break;
        }

    }

    @Override
    public void onTabLeft() {
        // Tab taps go through the handler, so the switch happens in a later main-thread message.
        mHandler.sendEmptyMessage(SHOW_ALLNUMBERS);
    }

    @Override
    public void onTabRight() {
        mHandler.sendEmptyMessage(SHOW_SIPNUMBERS);
    }

    @Override
    public void onTableMiddle() {
    }

    /**
     * Tints both lists' press selectors with the current default colour and, in multi-select,
     * redraws both adapters so the checkbox tint follows.
     */
    private void initListViewSelector() {
        int color = ColorsController.getDefaultColor(this);
        mSearchListView.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(this, color));
        mExpandableListView.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(this, color));
        if (!mIsSingleSelectMode) {
            if (mExpandableListAdapter != null) {
                mExpandableListAdapter.notifyDataSetChanged();
            }
            // The no-argument call keeps the current result list.
            if (mSearchAdapter != null) {
                mSearchAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy:" + this);
        super.onDestroy();
        detachColorObserver();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mBroadcast);
    }

    /**
     * Registers this screen and its title bar for colour setting changes; detachColorObserver
     * undoes both in onDestroy.
     */
    private void attachColorObsever() {
        SettingUiObserverController.attachObserver(this);
        if (mSimpleOptionView != null) {
            mSimpleOptionView.attachColorObserver();
        }
    }

    private void detachColorObserver() {
        SettingUiObserverController.detachObserver(this);
        if (mSimpleOptionView != null) {
            mSimpleOptionView.detachColorObserver();
        }
    }

    @Override
    public void onSettingsColorChanged(int changedTye) {
        // Type 0 redraws the list selectors, 1 recolours the tabs, the cancel text and the back
        // icon, and 5 recolours the button bar; other types are ignored.
        if (changedTye == 0) {
            initListViewSelector();
        } else if (1 == changedTye) {
            if (!mIsShowSipOnly && mTabView != null) {
                mTabView.colorTwoTabBg(this);
            }

            if (mSearchCancel != null) {
                mSearchCancel.setTextColor(ColorsController.getIconColor(this));
            }
            colorChange(mBack);
        } else if (5 == changedTye) {
            mButtonlayout.setBackgroundColor(ColorsController.getBottomBgColor(this));
        }
    }

    /**
     * Tints the icon according to what the tag holds: a Drawable, a Bitmap, or otherwise a
     * resource id as an Integer. With no tag nothing changes.
     */
    private void colorChange(ImageView imV) {
        Object object = imV.getTag();
        if (null != object) {
            if (object instanceof Drawable) {
                imV.setImageDrawable(ColorHelper.getIconDrawable(this,
                        (Drawable) object));
            } else if (object instanceof Bitmap) {
                imV.setImageDrawable(ColorHelper.getIconDrawable(this,
                        (Bitmap) object));
            } else {
                imV.setImageDrawable(ColorHelper.getIconDrawable(this,
                        ((Integer) object).intValue()));
            }
        }
    }

    /**
     * False when BLF is disabled in preferences or the set is null; otherwise the result is
     * membership in mBlfNumbers.
     */
    private boolean isBlfNumber(String phoneNumber) {
        return SharePreferenceUtil.isBlfEnabled(this, false) && mBlfNumbers != null ? mBlfNumbers.contains(phoneNumber) : false;
    }

    /**
     * Fetches the number's BLF status and sets text and icon: value 2 shows online, 1, 3 and 4
     * show busy, and 0 or any other value shows offline. It returns the status so the caller can
     * label its account.
     */
    private BLFStatusAccount setBLFStatus(TextView statusShow, ImageView statusIcon, String number) {
        int statusLevel;

        BLFStatusAccount bsa = BLFManager.instance(this).getStatus(number);
        statusLevel = bsa.getStatusValue();
        switch (statusLevel) {
            case 0:
                statusShow.setText(R.string.status_offline);
                statusIcon.setImageResource(R.drawable.offline);
                break;
            case 1:
            case 3:
            case 4:
                statusShow.setText(R.string.status_busy);
                statusIcon.setImageResource(R.drawable.error_line);
                break;
            case 2:
                statusShow.setText(R.string.status_online);
                statusIcon.setImageResource(R.drawable.online);
                break;
            default:
                statusShow.setText(R.string.status_offline);
                statusIcon.setImageResource(R.drawable.offline);
                break;
        }
        return bsa;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is in front during a call, StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW is
        // true; onPause sets it back to false.
        if(mChangeTempShowState){
            StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mChangeTempShowState){
            StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW = false;
        }
    }
    /**
     * Lists the active accounts for the picker dialog. They are refetched on every refresh, so the
     * account-change broadcast can update an open dialog.
     */
    private class AccountAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Account[] mActiveAccounts;
        private Context mContext;
        AccountAdapter(Context context){
            mActiveAccounts = getActiveAccounts();
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }
        private Account[] getActiveAccounts() {
            return AccountManager.instance().getActiveAccounts();
        }
        @Override
        public void notifyDataSetChanged() {
            mActiveAccounts = getActiveAccounts();
            super.notifyDataSetChanged();
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.alert_dialog_account_item, null);

                SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(mContext, ColorsController.getDefaultColor(mContext)));
            }
            ImageView statusIcon = (ImageView) view.findViewById(R.id.status);
            TextView accountName = (TextView) view.findViewById(R.id.account_tv);
            Account account = getItem(position);
            accountName.setText(account.getAccountName());
            // Registered accounts get the online icon, others the error icon.
            statusIcon.setImageResource(account.getRegistered() ? R.drawable.online : R.drawable.error_line);
            return view;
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
            // A null account array counts as an empty list.
            return null == mActiveAccounts ? 0 : mActiveAccounts.length;
        }

    }
}
