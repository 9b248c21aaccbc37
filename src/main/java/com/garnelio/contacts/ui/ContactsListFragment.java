/*
 * Shows the device's contacts under three tabs (all contacts, contacts that have a SIP address,
 * and LDAP directory entries), with a search mode, a favourites block, a letter index bar and
 * multi-select delete. Contact rows are read from the Contacts provider on worker threads by
 * loadFromDb and searchContacts, and each result reaches the UI as a Message to mHandler, which
 * passes copies to the list adapters. The mLoad and mPreLoad flags keep one load running at a time
 * and queue one follow-up SIP reload. SIP addresses gathered per contact are matched against the
 * stored BLF member list so rows can show presence, and the rows are redrawn after BLF broadcasts,
 * which are debounced. Views are built once in onCreate, and onCreateView returns that same view.
 */
package com.garnelio.contacts.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.blf.entity.BLFStatus;
import com.garnelio.blf.entity.BLFStatusAccount;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.PrefixHighlighter;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.common.view.TabView;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.ldap.LDAPSearchUtil;
import com.garnelio.ldap.LDAPUtil;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ContactsListFragment extends Fragment implements View.OnClickListener, TabView.OnTabClickListener, ISettingsUiObserver{

	/**
	 * The three search states handled by changeSearchStatus: typing with text, search focused but
	 * empty, and the normal list.
	 */
	private enum Status {
		SEARCH_MODE_WITH_KEYWORD, SEARCH_MODE_WITHOUT_KEYWORD, OUT_OF_SEARCH_MODE
	};

	private static final String TAG = "ContactsListFragment";

	/**
	 * Message codes for mHandler. They share one number space with the SHOW_* codes, so each value
	 * must differ from the others handled by the same switch.
	 */
	private static final int DELETE_CONTACT_COMPLETELY = 3;
	private static final int SERACH_FINISH = 4;

	private static final int LOAD_CONTACTS_COMPLETELY = 7;
	private static final int NOTIFY_DATA_CHANGE = 6;

	private static final int FAVORITE_COMPLETELY = 5;
	private static final int UNFAVORITE_COMPLETELY = 8;

	/**
	 * Item ids for the long-press context menu; onContextItemSelected and processItem switch on
	 * them.
	 */
	private static final int MENU_ITEM_EDIT = 0;
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_FAVORITE_UNFAVORITE = 2;
	private static final int MENU_ITEM_MULTY_SELECT = 3;
	private static final int MENU_ITEM_ADD_TO_CONTACT = 4;
	/**
	 * SHOW_SIPCONTACTS and SHOW_ALLCONTACTS are sent by the tab callbacks, and SHOW_LDAPCONTACTS
	 * carries the LDAP result list; all three are handled by mHandler.
	 */
	private static final int SHOW_SIPCONTACTS = 1;
	private static final int SHOW_ALLCONTACTS = 2;
	private static final int SHOW_LDAPCONTACTS = 9;
	/**
	 * Ids of the select-all and unselect-all entries in the multi-select popup; the popup click
	 * listener compares the clicked item id against them.
	 */
	private static final int SELECT_ALL = 1234;
	private static final int UNSELECT_ALL = 1235;

	/**
	 * Ids of contacts that own at least one SIP address, filled on a worker thread by a SIP reload
	 * and read on the UI thread, which is why onCreate wraps it in a synchronized set.
	 */
	private Set<Long> mSipContactId;
	/**
	 * Ids that select-all adds on the all-contacts tab; a SIP reload refills it with the SIP ids,
	 * and a load on the all-contacts tab adds every listed contact.
	 */
	private Set<Long> mAllContactIds;
	/**
	 * Starred contact ids from the last load. loadFromDb replaces the whole set rather than
	 * editing it, and the volatile field lets the UI thread see the new set.
	 */
	private volatile Set<Long> mStarredContactIdSet = new HashSet<Long>();

	/**
	 * BLF member numbers from shared preferences, reread each time the main adapter refreshes.
	 */
	private Set<String> mBlfNumbers;
	/**
	 * Maps a contact id to its SIP addresses; isBlfContact and setBLFStatus look numbers up here.
	 */
	private Map<Long, List<String>> mContactNumbers;
	/**
	 * True while the user is scrolling the main list; the scroll listener updates the letter bar
	 * only then.
	 */
	private boolean mReady = false;

	private LinearLayout mProgressContainer;
	private ContactsListAdapter mContactsListAdapter;
	private LDAPContactsAdapter mLDAPContactsAdapter;
	private TextView mEmptyView;
	private String mCurFilter;
	private boolean mShowSip;
	private EditText mSearchView;
	private TextView mSearchCancel;
	private ImageView mSearchClear;
	private View mViewDark;
	private TextView mSearchHinit;
	private boolean mIsLdapTab = false;
	/**
	 * Set after a delete finishes in search mode and cleared when the main list is shown again.
	 */
	private boolean mFresh;
	private LDAPContact mLDAPContact;
	/**
	 * True between onResume and onPause; onBackPressed leaves search mode only while it is set.
	 */
	private boolean mIsActive = false;

	/**
	 * Static, so one pending BLF refresh is shared by every instance of this fragment; the
	 * broadcast receiver cancels and replaces it, and onDestroy cancels it.
	 */
	private static ScheduledFuture<?> mFuture;

	/**
	 * Adapter for the local search results list (mListView), showing the name, an optional
	 * matching number snippet and, on the SIP tab, BLF presence.
	 */
	private class SearchAdapter extends BaseAdapter {

		private List<ContactInfo> mContactInfoList;
		private LayoutInflater mLayoutInflater;
		private int mPressedColor;
		private int mUnressedColor;

		public SearchAdapter(Context context) {
			super();
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPressedColor = ColorsController.getDefaultColor(mContext);
			mUnressedColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.list_item_bg));
		}

		/**
		 * Keeps a shallow copy so that later changes by the sender do not alter what is shown; the
		 * argument must be an ArrayList because it is cast before cloning, and null empties the
		 * list.
		 */
		public void notifyDataSetChanged(List<ContactInfo> contactInfoList) {
			if (contactInfoList != null) {
				mContactInfoList = (List<ContactInfo>) ((ArrayList<ContactInfo>) contactInfoList).clone();
			} else {
				mContactInfoList = null;
			}

			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mContactInfoList == null ? 0 : mContactInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mContactInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			Object temp = getItem(position);
			// Rows that are not a ContactInfo report id -1, which detailContact treats as having
			// nothing to open.
			return temp != null && temp instanceof ContactInfo ? ((ContactInfo) temp).getContactId() : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = null;
			if (convertView == null) {
				v = mLayoutInflater.inflate(R.layout.contacts_search_item, null);
			} else {
				v = convertView;
			}
			// The pressed/unpressed background is rebuilt on every bind so recycled rows pick up
			// the current theme colours.
			SDKVersionWrapper.instance().setBackgroundDrawable(v, ColorDrawableUtils.getPressedStateListColorDrawable(mContext, mPressedColor, mUnressedColor));
			Object temp = getItem(position);
			if (temp != null && temp instanceof ContactInfo) {
				ContactInfo contactInfo = (ContactInfo) temp;
				TextView nameTv = (TextView) v.findViewById(R.id.name);
				TextView snippetTv = (TextView) v.findViewById(R.id.snippet);
				String displayName = contactInfo.getDisplayName();
				String snippet = contactInfo.getSnippet();
				long contactId = contactInfo.getContactId();

				// Both branches highlight the part of the name that matches mCurFilter; the
				// snippet line is shown only when the search matched a number or address.
				if (TextUtils.isEmpty(snippet)) {
					snippetTv.setVisibility(View.GONE);
					PrefixHighlighter.setViewTextByFilterColor(nameTv, displayName, mCurFilter);
				} else {
					snippetTv.setVisibility(View.VISIBLE);
					PrefixHighlighter.setViewTextByFilterColor(nameTv, displayName, mCurFilter);
					PrefixHighlighter.setViewTextByFilterColor(snippetTv, snippet, mCurFilter);
				}

				LinearLayout statuslayout = (LinearLayout) v.findViewById(R.id.status_layout);
				// Presence is shown only on the SIP tab and only for contacts whose SIP address is
				// a BLF member.
				if (mShowSip && isBlfContact(contactId)) {
					statuslayout.setVisibility(View.VISIBLE);
					TextView statusView = (TextView) statuslayout.findViewById(R.id.status);
					ImageView statusIcon = (ImageView) statuslayout.findViewById(R.id.statusicon);
					BLFStatusAccount status = setBLFStatus(statusView, statusIcon, contactId);

					TextView accountView = (TextView) v.findViewById(R.id.account_show);
					Account account = AccountManager.instance().getAccountByAccountID(status.getAccountId());
					// The account name is shown only when the account exists and getAccountWritten
					// returns true; otherwise the label is cleared so a recycled row does not keep
					// an old name.
					if (account != null && account.getAccountWritten()) {
						accountView.setText(account.getAccountName());
					} else {
						accountView.setText("");
					}
				} else {
					statuslayout.setVisibility(View.GONE);
				}
			}
			return v;
		}
	}

	/**
	 * Adapter for the main contact list: starred contacts first under one favourites header, then
	 * the other contacts grouped by letter, with checkboxes in multi-select mode and optional BLF
	 * presence.
	 */
	private class ContactsListAdapter extends BaseAdapter {

		private List<ContactInfo> mDataList;
		private LayoutInflater mInflater;
		private int mPressedColor;
		private int mUnressedColor;

		@Override
		public void notifyDataSetChanged() {
			// Reloads the BLF member set before redrawing so presence rows match the current
			// preference; mBlfNumbers must already be non-null, which onCreate ensures before the
			// first refresh.
			mBlfNumbers.clear();
			mBlfNumbers = SharePreferenceUtil.getBLFMembers(getActivity(), mBlfNumbers);
			super.notifyDataSetChanged();
			// Runs after 500 ms so the list has laid out its new rows before the first visible
			// row's tag, its section letter, is read to sync the letter bar.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// An empty list has no child rows, so the bar falls back to "#".
					if(mContactsListView.getChildCount()>0){
					View textV = mContactsListView.getChildAt(0);
					if (textV != null) {
						Object tag = textV.getTag();
						if(tag!=null&&!TextUtils.isEmpty(tag.toString())){
							mPrevLetter = tag.toString();
						}
						if (mLetterListView != null) {
							mLetterListView.setCurrentSectionHeader(mPrevLetter);
						}
					}}else{
						mPrevLetter="#";
						if (mLetterListView != null) {
							mLetterListView.setCurrentSectionHeader(mPrevLetter);
						}
					}

				}
			}, 500);
		}

		/**
		 * Redraws rows without reloading BLF members or touching the letter bar; used when only
		 * checkbox state changes.
		 */
		public void notifyDataSetChangedMultySelect() {
			super.notifyDataSetChanged();
		}

		/**
		 * Copies the list as SearchAdapter does, so it must be an ArrayList, then runs the full
		 * refresh that also reloads BLF members.
		 */
		public void notifyDataSetChanged(List<ContactInfo> dataList) {

			if (dataList != null) {
				mDataList = (List<ContactInfo>) ((ArrayList<ContactInfo>) dataList).clone();
			} else {
				mDataList = null;
			}

			notifyDataSetChanged();
		}

		/**
		 * Rereads both row colours before redrawing; called when the theme colour changes.
		 */
		public void notifyDataSetChangedColored() {
			mPressedColor = ColorsController.getDefaultColor(mContext);
			mUnressedColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.list_item_bg));
			super.notifyDataSetChanged();
		}

		public ContactsListAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);

			mPressedColor = ColorsController.getDefaultColor(mContext);
			mUnressedColor = getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.list_item_bg));
		}

		/**
		 * Looks up the first row of a section in the map built by loadFromDb; -1 means the letter
		 * has no contacts or the header is empty.
		 */
		public int getPositionForSection(String sectionHeader) {
			int position = -1;
			if (!TextUtils.isEmpty(sectionHeader) && mSectionHeaderPosMap.get(sectionHeader) != null) {
				position = mSectionHeaderPosMap.get(sectionHeader);
			}

			return position;
		}

		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public ContactInfo getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Used for item clicks and the context menu, so list ids are contact ids.
			return getItem(position).getContactId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.contactslist_item, null);
			}
			SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(mContext, mPressedColor, mUnressedColor));
			ContactInfo contactInfo = getItem(position);
			long contactId = contactInfo.getContactId();
			boolean starred = contactInfo.isStarred();
			String displayName = contactInfo.getDisplayName();

			ImageView cb = (ImageView) view.findViewById(R.id.ct_checkbox);
			// In multi-select mode the checkbox state comes from mSelectedContactIds; outside it
			// the checkbox is hidden.
			if (mMultySelectMode) {
				cb.setVisibility(View.VISIBLE);
				SDKVersionWrapper.instance().setBackgroundDrawable(
						cb,
						ColorDrawableUtils.getSelectedStateListDrawableWithColorOriginal(mContext, R.drawable.check_box_normal, R.drawable.check_box_selected,
								ColorsController.getIconColor(mContext)));
				cb.setSelected(mSelectedContactIds.contains(getItemId(position)));
			} else {
				cb.setVisibility(View.GONE);
			}

			TextView nameView = (TextView) view.findViewById(R.id.name);
			nameView.setVisibility(View.VISIBLE);

			nameView.setText(displayName);

			TextView sectionHeaderView = (TextView) view.findViewById(R.id.sectionheader);

			// A non-starred row shows its letter header when it is the first row, when the
			// previous row is starred (the first letter after the favourites), or when the
			// previous row has a different non-empty header. Example: rows [starred, A, A, B] show
			// headers on rows 0, 1 and 3.
			if (!starred) {
				String sectionHeader = contactInfo.getSectionHeader();
				if (position == 0) {
					sectionHeaderView.setVisibility(View.VISIBLE);
					sectionHeaderView.setText(sectionHeader);
				} else {

					// check favorite & section gone/visible
					ContactInfo contactInfoPrevious = getItem(position - 1);
					boolean starredPrevious = contactInfoPrevious.isStarred();
					String sectionHeaderPrevious = contactInfoPrevious.getSectionHeader();
					if (starredPrevious || (!TextUtils.isEmpty(sectionHeaderPrevious) && (!sectionHeaderPrevious.equals(sectionHeader)))) {
						sectionHeaderView.setVisibility(View.VISIBLE);
						sectionHeaderView.setText(sectionHeader);
					} else {
						sectionHeaderView.setVisibility(View.GONE);
					}
				}
				// The row's tag holds its section letter, which the scroll listener and the
				// delayed refresh read to move the letter bar.
				view.setTag(sectionHeader);
			} else {
				// Starred rows carry no letter, so scrolling through favourites keeps the
				// previously shown letter; only the first row shows the favourites header, since
				// starred contacts sit at the top.
				view.setTag(null);
				if (position == 0) {
					sectionHeaderView.setVisibility(View.VISIBLE);
					sectionHeaderView.setText(R.string.favourite_contacts);
				} else {
					sectionHeaderView.setVisibility(View.GONE);
				}
			}

			LinearLayout statuslayout = (LinearLayout) view.findViewById(R.id.status_layout);
			// Same presence block as the search rows, but the account label is looked up inside
			// the status layout.
			if (mShowSip && isBlfContact(contactId)) {
				statuslayout.setVisibility(View.VISIBLE);
				TextView statusView = (TextView) statuslayout.findViewById(R.id.status);
				ImageView statusIcon = (ImageView) statuslayout.findViewById(R.id.statusicon);
				BLFStatusAccount status = setBLFStatus(statusView, statusIcon, contactId);

				TextView accountView = (TextView) statuslayout.findViewById(R.id.account_show);
				Account account = AccountManager.instance().getAccountByAccountID(status.getAccountId());
				if (account != null && account.getAccountWritten()) {
					accountView.setText(account.getAccountName());
				} else {
					accountView.setText("");
				}

			} else {
				statuslayout.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/**
	 * Offers unselect-all when every row is selected and select-all otherwise. Example: 5 rows
	 * with 5 selected gives unselect-all; with 4 selected it gives select-all.
	 */
	private List<SimpleOptionView.MenuItem> getMenuItemList() {
		List<SimpleOptionView.MenuItem> dataList = new ArrayList<SimpleOptionView.MenuItem>();
		if (mContactsListAdapter.getCount() == mSelectedContactIds.size()) {
			dataList.add(new SimpleOptionView.MenuItem(UNSELECT_ALL, getResources().getString(R.string.unselect_all)));
		} else {
			dataList.add(new SimpleOptionView.MenuItem(SELECT_ALL, getResources().getString(R.string.select_all)));
		}

		return dataList;
	}

	/**
	 * Enters multi-select with the long-pressed contact already ticked; if the menu info is not
	 * adapter info, the id stays -1 and the mode is not entered.
	 */
	private void gointoSelectMode(MenuItem item) {
		long contactId = -1;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			contactId = info.id;
			Log.i(TAG, "delete id:" + contactId);

		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
		}

		// Passes clearSelect=false so the single preselected id survives the mode switch.
		if (contactId != -1) {
			mSelectedContactIds.clear();
			mSelectedContactIds.add(contactId);
			changeSelectMode(true, false);
		}
	}

	private boolean mMultySelectMode = false;
	private SimpleOptionView mSimpleOptionView;
	private List<Long> mSelectedContactIds = new ArrayList<Long>();

	private void changeSelectMode(boolean isSelect) {
		changeSelectMode(isSelect, true);
	}

	/**
	 * Switches the list between normal and multi-select mode. clearSelect decides whether earlier
	 * selections are dropped; the one-argument form always drops them.
	 */
	private void changeSelectMode(boolean isSelect, boolean clearSelect) {
		mMultySelectMode = isSelect;
		if (clearSelect) {
			mSelectedContactIds.clear();
		}

		// Long press is turned off while selecting so the context menu cannot open over the
		// selection toolbar.
		mContactsListView.setLongClickable(!isSelect);

		// The search bar is hidden and made unfocusable so search mode cannot start while
		// selecting.
		View searchLayout = mView.findViewById(R.id.middlelayout);
		if (searchLayout != null) {
			searchLayout.setVisibility(isSelect ? View.GONE : View.VISIBLE);
			mSearchView.setEnabled(!isSelect);
			mSearchView.setFocusable(!isSelect);
			mSearchView.setFocusableInTouchMode(!isSelect);
		}

		if (mContactsListAdapter != null) {
			mContactsListAdapter.notifyDataSetChangedMultySelect();
		}

		// Puts the title bar into selection mode, where back leaves the mode, delete asks to
		// delete the ticked contacts, and the popup selects or clears everything.
		if (isSelect) {
			mSimpleOptionView.setSelectedMode(isSelect, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doMultyDelete();
				}
			}, getMenuItemList(), new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mSimpleOptionView.hidePopupWindow();
					if (SELECT_ALL == id) {
						mSelectedContactIds.clear();
						// Select-all copies the id set for the current tab, so ids of contacts on
						// the other tab are not selected.
						if (mShowSip) {
							mSelectedContactIds.addAll(mSipContactId);
						} else {
							mSelectedContactIds.addAll(mAllContactIds);
						}
					} else if (UNSELECT_ALL == id) {
						mSelectedContactIds.clear();
					}
					mSimpleOptionView.freshMenuItem(getMenuItemList(), mSelectedContactIds.size());
					if (mContactsListAdapter != null) {
						mContactsListAdapter.notifyDataSetChangedMultySelect();
					}
				}
			}, mSelectedContactIds.size());
		} else {
			mSimpleOptionView.setSelectedMode(isSelect);
		}
	}

	private TabView mTabView;
	private View mView;

	/**
	 * Puts the tab switcher into the title bar and wires the add button, which asks for contacts
	 * permission first; the permission result then opens the editor under request code 1000000.
	 */
	private void initTitleView() {
		mSimpleOptionView.setCustomeView(mTabView);
		mSimpleOptionView.setBackOption(false);
		mSimpleOptionView.setRightOption(R.drawable.tab_add, "add Icon", new View.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Taps closer together than Utils.isFastDoubleClick allows are ignored, so one tap
				// opens one editor.
				if (!Utils.isFastDoubleClick()) {
					if (!PermissionUtil.hasContactPermission(getActivity())) {
						requestPermissions(PermissionUtil.PERMISSION_CONTACTS, 1000000);
					} else {
						newContact();
					}
				}
			}
		});
	}

	/**
	 * Continues the action that asked for permission once it is granted: 1000000 opens a new
	 * contact, 1000002 saves the pending LDAP entry.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (!PermissionUtil.checkSelfPermission(permissions, getActivity())) {
			return;
		}
		if (requestCode == 1000000) {
			newContact();
		} else if (requestCode == 1000002) {
			addContact();
		}
	}

	/**
	 * The layout is inflated in onCreate, so this returns the existing view instead of inflating a
	 * new one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Moves the search UI into the given state. Entering without text opens the search bar and
	 * keyboard and dims the list; typing text shows the clear button and the results list; leaving
	 * resets the bar and shows the main list again.
	 */
	private void changeSearchStatus(Status tag) {
		if (Status.SEARCH_MODE_WITHOUT_KEYWORD.equals(tag)) {
			if (!mIsSearchmode) {
				changeSearchUi(true);
				showSoft(mSearchView);
				if(mContextMenu!=null){
					mContextMenu.close();
				}
			}

			// The clear button is shown only while there is text, and mHasSearchwords tracks that
			// so the listener is set or removed once per change.
			if (mHasSearchwords) {
				mSearchClear.setVisibility(View.GONE);
				mSearchClear.setOnClickListener(null);
				mHasSearchwords = false;
			}

			setSearchmode(true);
			showSearchList(false);
			showTranslucent(true);

		} else if (Status.SEARCH_MODE_WITH_KEYWORD.equals(tag)) {

			if (!mHasSearchwords) {
				mSearchClear.setVisibility(View.VISIBLE);
				mSearchClear.setOnClickListener(this);
				mHasSearchwords = true;
			}
			setSearchmode(true);
			showSearchList(true);
			showTranslucent(false);

		} else if (Status.OUT_OF_SEARCH_MODE.equals(tag)) {
			// Leaving search restores the title and tab bars before resetting the search field.
			setSearchmode(false);
			showTranslucent(false);
			resetSearchView();
			showSearchList(false);

		}

	}

	/**
	 * Shows either the search results list or the main list. The empty view and the context-menu
	 * registration move to whichever list is visible, so the hidden list neither shows the empty
	 * message nor answers long presses.
	 */
	private void showSearchList(boolean showSearchList) {
		if (showSearchList) {
			mContactsListView.setEmptyView(null);
			mContactsListView.setVisibility(View.GONE);
			mLetterListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setEmptyView(mEmptyView);
			registerForContextMenu(mListView);
		} else {
			mContactsListView.setVisibility(View.VISIBLE);
			mLetterListView.setVisibility(View.VISIBLE);
			mContactsListView.setEmptyView(mEmptyView);
			// The letter bar is hidden on the LDAP tab, since LDAP entries are not grouped by
			// letter here.
			if (mIsLdapTab){
				mLetterListView.setVisibility(View.GONE);
			} else {
				mLetterListView.setVisibility(View.VISIBLE);
			}
			if (mFresh) {
				mFresh = false;
			}
			registerForContextMenu(mContactsListView);
			mListView.setEmptyView(null);
			// Clearing the search adapter drops old results so they do not flash when search is
			// opened again.
			mSearchAdapter.notifyDataSetChanged(null);
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when the back press was consumed: first to leave multi-select, then to leave
	 * search mode while the fragment is resumed; otherwise the host handles it.
	 */
	public boolean onBackPressed() {
		boolean res = true;
		if (mMultySelectMode) {
			changeSelectMode(false);
		} else if (mIsSearchmode&&mIsActive) {
			changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
		} else {
			res = false;
		}
		return res;
	}

	private boolean mIsSearchmode;
	private LettersSelectionBar mLetterListView;
	private String mPrevLetter;

	// Switches the search mode; the title bar and the tab bar are hidden while searching.
	private void setSearchmode(boolean isSearchmode) {

		if (mIsSearchmode != isSearchmode) {
			mIsSearchmode = isSearchmode;

			if (isSearchmode) {
				mSimpleOptionView.setVisibility(View.GONE);
			} else {
				mSimpleOptionView.setVisibility(View.VISIBLE);
			}
			// The tab bar belongs to the host activity's layout, so it is looked up through
			// getActivity().
			getActivity().findViewById(R.id.table_bar).setVisibility(isSearchmode ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Shows the dark overlay over the list while search is open with no text; touching it exits
	 * search. Only ACTION_DOWN is consumed, so one touch exits once.
	 */
	private void showTranslucent(boolean bool) {
		if (bool) {
			mViewDark.setVisibility(View.VISIBLE);
			mViewDark.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean res = false;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
						res = true;
					}

					return res;
				}
			});
		} else {
			mViewDark.setVisibility(View.GONE);
			mViewDark.setOnTouchListener(null);
		}
	}

	/**
	 * When no view has focus, getCurrentFocus returns null and the exception is swallowed, so
	 * hiding the keyboard without focus does nothing.
	 */
	private void hideSoft() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	private void showSoft(final View view) {
		InputMethodManager systemService = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			systemService.showSoftInput(view, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void resetSearchView() {
		hideSoft();
		changeSearchUi(false);
	}

	// whether the search view has search words. if true, has search words, else
	// not search words.
	private boolean mHasSearchwords = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_cancel:
			changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
			break;

		case R.id.clear_search_text:
			mSearchView.setText("");
			break;
		}
	}

	/**
	 * Left tab: all contacts. The search adapter is detached and the main adapter restored, then
	 * SHOW_ALLCONTACTS makes the handler reload the list without requerying SIP addresses.
	 */
	@Override
	public void onTabLeft() {
		mListView.setAdapter(null);
		mIsLdapTab = false;
		mContactsListView.setAdapter(mContactsListAdapter);
		mLetterListView.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(SHOW_ALLCONTACTS);
	}

	/**
	 * Right tab: LDAP. The directory is queried with "*" on the single-thread executor and the
	 * list is filled when SHOW_LDAPCONTACTS arrives; the adapter is created once and reused.
	 */
	@Override
	public void onTabRight() {
		mListView.setAdapter(null);
		mLetterListView.setVisibility(View.GONE);
		mIsLdapTab = true;
		if (mLDAPContactsAdapter == null) {
			mLDAPContactsAdapter = new LDAPContactsAdapter(getActivity());
		}
		mContactsListView.setAdapter(mLDAPContactsAdapter);
		ThreadManager.executeSingleThread(new Runnable() {
			@Override
			public void run() {
				List<LDAPContact> listResult = LDAPSearchUtil.searchByNameOrNumber(getActivity(), "*");
				Message msg = new Message();
				msg.what = SHOW_LDAPCONTACTS;
				msg.obj = listResult;
				mHandler.sendMessage(msg);
			}
		});

	}

	/**
	 * Middle tab: SIP contacts, loaded through SHOW_SIPCONTACTS from the SIP ids of the last SIP
	 * reload.
	 */
	@Override
	public void onTableMiddle() {
		mListView.setAdapter(null);
		mIsLdapTab = false;
		mContactsListView.setAdapter(mContactsListAdapter);
		mLetterListView.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(SHOW_SIPCONTACTS);
	}

	private Context mContext;

	private ContentResolver mContentResolver;

	/**
	 * Runs the same path as a provider change: a full SIP reload and, while searching, a new
	 * search.
	 */
	public void reloadContactInfo() {
		mContactsObserver.onChange(true);
	}

	private void showToast(int resId) {
		Toast.makeText(mContext, resId, 0).show();
	}

	/**
	 * Builds the whole view tree here rather than in onCreateView, then registers for contact
	 * changes and BLF broadcasts and starts the first load. The progress container stays visible
	 * until the first LOAD_CONTACTS_COMPLETELY message arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate " + this);
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mContentResolver = getActivity().getContentResolver();
		// Must be filled before the adapter refreshes, because
		// ContactsListAdapter.notifyDataSetChanged clears this set.
		mBlfNumbers = SharePreferenceUtil.getBLFMembers(getActivity(), new HashSet<String>());

		setHasOptionsMenu(true);

		LayoutInflater from = LayoutInflater.from(mContext);
		View v = from.inflate(R.layout.contacts_list_fragment, null);
		mView = v;

		mSimpleOptionView = (SimpleOptionView) v.findViewById(R.id.simple_option);

		// The tab order maps to onTabLeft (all), onTableMiddle (SIP) and onTabRight (LDAP).
		mTabView = new TabView(mContext, 1);
		mTabView.setLeftText(R.string.all);
		mTabView.setMiddleText(R.string.sip);
		mTabView.setRightText(R.string.ldap);
		mTabView.setOnTabClickListener(this);

		initTitleView();

		mSearchView = (EditText) v.findViewById(R.id.search);

		mSearchCancel = (TextView) v.findViewById(R.id.btn_search_cancel);
		mSearchCancel.setTextColor(ColorsController.getDefaultColor(mContext));

		mSearchHinit = (TextView) v.findViewById(R.id.search_hinit);

		mSearchClear = (ImageView) v.findViewById(R.id.clear_search_text);
		SDKVersionWrapper.instance().setBackgroundDrawable(
				mSearchClear,
				ColorDrawableUtils.getPressedStateListDrawableOriginFromAttr(mContext, R.attr.search_text_delete, R.drawable.search_delete_pressed,
						ColorsController.getDefaultColor(mContext)));

		mEmptyView = (TextView) v.findViewById(R.id.empty);
		mProgressContainer = (LinearLayout) v.findViewById(R.id.progressContainer);
		mEmptyView.setText("");
		mProgressContainer.setVisibility(View.VISIBLE);

		mContactsListView = (ListView) v.findViewById(R.id.expandlist);
		mLetterListView = (LettersSelectionBar) v.findViewById(R.id.letterListView);

		// Tapping the letter bar jumps the main list to the first contact under the chosen letter.
		mLetterListView.setOnTouchingLetterChangedListener(new LettersSelectionBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterEnd() {

			}

			@Override
			public void onTouchingLetterChanged(int choose, float densityDpi, float scaledDensity) {
				String chooseLetter = LettersSelectionBar.getLetterBychoose(choose);
				int pos = -1;
				// getLetterBychoose can return several characters; pos ends as the first lookup
				// above zero, or otherwise as the last character's lookup. Nothing moves when the
				// final value is -1.
				for (int i = 0; i < chooseLetter.length(); i++) {
					pos = mContactsListAdapter.getPositionForSection(chooseLetter.charAt(i) + "");
					if (pos > 0) {
						break;
					}
				}
				Log.i(TAG, "position:" + pos);
				if (pos != -1) {
					mContactsListView.setSelection(pos);
					mPrevLetter = chooseLetter;
					if (mLetterListView != null) {
						mLetterListView.setCurrentSectionHeader(choose);
					}
				}
			}

		});

		mContactsListView.setEmptyView(mEmptyView);

		mListView = (ListView) v.findViewById(R.id.list);
		mViewDark = v.findViewById(R.id.viewdark);
		mSipContactId = Collections.synchronizedSet(new HashSet<Long>());
		mAllContactIds = Collections.synchronizedSet(new HashSet<Long>());
		mContactNumbers = new Hashtable<Long, List<String>>();
		mContactsListAdapter = new ContactsListAdapter(getActivity());
		mContactsListView.setAdapter(mContactsListAdapter);

		// A tap toggles the contact in multi-select mode; otherwise it opens details, using the
		// LDAP entry stored under ldap_tag when the row has one.
		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is boxed to a Long, so remove and contains work on values, not indexes.
				if (mMultySelectMode) {
					if (mSelectedContactIds.contains(id)) {
						mSelectedContactIds.remove(id);
					} else {
						mSelectedContactIds.add(id);
					}
					if (mSimpleOptionView != null) {
						mSimpleOptionView.setSelectedCount(mSelectedContactIds.size());
						mSimpleOptionView.freshMenuItem(getMenuItemList(), mSelectedContactIds.size());
					}
					if (mContactsListAdapter != null) {
						mContactsListAdapter.notifyDataSetChangedMultySelect();
					}
				} else {
					if (!Utils.isFastDoubleClick()) {
						detailContact(id, view.getTag(R.id.ldap_tag));
					}
				}
			}
		});

		// Keeps the letter bar in step with user scrolling by reading the section tag of the first
		// visible row.
		mContactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// mReady is true only while the list is moving, so layout passes that call
				// onScroll while idle do not change the bar.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mReady = false;
				} else {
					mReady = true;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mReady) {
					View textV = view.getChildAt(0);
					if (textV != null) {
						Object tag = textV.getTag();
						if (tag != null && !TextUtils.isEmpty(tag.toString())) {
							mPrevLetter = tag.toString();
						}
						if (mLetterListView != null) {
							mLetterListView.setCurrentSectionHeader(mPrevLetter);

						}
					}
				} else {
					Log.i(TAG, "scroll not ready");
				}
			}
		});

		registerForContextMenu(mContactsListView);

		mSearchAdapter = new SearchAdapter(mContext);
		mListView.setAdapter(mSearchAdapter);
		// Tapping a result leaves search first, so going back from the detail page returns to the
		// normal list.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
				Object contact = null;
				// Only LDAP rows carry an LDAP entry; local results open by contact id.
				if (mIsLdapTab) {
					if (view != null) {
						if (mIsLdapTab) {
							contact = view.getTag(R.id.ldap_tag);
						}
					}
				}
				detailContact(id, contact);
			}
		});

		// Set listeners for search view.
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "hasFocus:" + hasFocus);
				// Focusing the search field enters search mode, with or without text. A focus
				// change that counts as a fast double-click drops the focus and hides the keyboard
				// instead.
				if (hasFocus) {
					if (!Utils.isFastDoubleClick()) {
						changeSearchStatus(TextUtils.isEmpty(mSearchString) ? Status.SEARCH_MODE_WITHOUT_KEYWORD : Status.SEARCH_MODE_WITH_KEYWORD);
					} else {
						mSearchView.clearFocus();
						hideSoft();
					}
				}
			}
		});

		mSearchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			private String beforeString = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				beforeString = s.toString().trim();
			}

			@Override
			public void afterTextChanged(Editable s) {
				mSearchString = s.toString().trim();
				Log.i(TAG, "afterTextChanged:" + mSearchString);

				// Reacts only in search mode, and only when the text is non-empty or differs from
				// before the edit, so clearing an already empty field does nothing.
				if ((!TextUtils.isEmpty(mSearchString) || !mSearchString.equals(beforeString)) && mIsSearchmode) {
					final String newText = s == null ? null : s.toString().trim();
					// Empty text leaves mCurFilter null and skips the query. Example: typing "a"
					// sets mCurFilter to "a", searches and switches to the with-keyword state;
					// deleting it switches back to the dimmed no-keyword state.
					mCurFilter = TextUtils.isEmpty(newText) ? null : newText;
					if (mCurFilter != null) {
						searchContacts();
					}

					changeSearchStatus(TextUtils.isEmpty(mSearchString) ? Status.SEARCH_MODE_WITHOUT_KEYWORD : Status.SEARCH_MODE_WITH_KEYWORD);
				}
			}
		});

		// The observer is registered only when contacts permission is already granted; without it,
		// provider changes do not trigger reloads.
		ContentResolver cr = getActivity().getContentResolver();
		if (PermissionUtil.hasContactPermission(getActivity())) {
			cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
		}
		IntentFilter in = new IntentFilter("com.garnelio.app.blf_status_change");
		getActivity().registerReceiver(mBLFBroadcast, in);
		attachColorObsever();
		// true asks for a SIP reload, which builds the SIP ids and addresses the SIP tab and BLF
		// rows need.
		loadContacts(true);
	}

	/**
	 * Switches the search field between its active look (icon, hint, cancel button) and its idle
	 * look. The idle branch also empties the text and clears focus, which ends the search.
	 */
	private void changeSearchUi(boolean isSearchMode) {
		if (isSearchMode) {
			Drawable searchDrawable = getActivity().getResources().getDrawable(R.drawable.search_icon_wh);
			searchDrawable.setBounds(0, 0, searchDrawable.getIntrinsicWidth(), searchDrawable.getIntrinsicHeight());
			mSearchView.setCompoundDrawables(searchDrawable, null, null, null); // 设置圖标到对应的位置
			mSearchHinit.setVisibility(View.GONE);
			mSearchView.setHint(R.string.searchhinit);
			mSearchCancel.setVisibility(View.VISIBLE);
			mSearchCancel.setOnClickListener(this);
		} else {
			mSearchView.setCompoundDrawables(null, null, null, null); // 设置圖标到对应的位置
			mSearchHinit.setVisibility(View.VISIBLE);
			mSearchView.setHint("");
			mSearchView.setText("");
			mSearchView.clearFocus();
			mSearchCancel.setOnClickListener(null);
			mSearchCancel.setVisibility(View.GONE);
			mSearchClear.setOnClickListener(null);
			mSearchClear.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		mIsActive = true;
	}

	private int mCount = 0;

	/**
	 * Redraws BLF presence after status broadcasts, only while the SIP tab is shown. Each
	 * broadcast cancels the pending redraw and schedules a new one 1.5 s later, and the 20th
	 * broadcast in a burst redraws at once. Example: 25 broadcasts in quick succession redraw at
	 * the 20th and again 1.5 s after the 25th.
	 */
	private BroadcastReceiver mBLFBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("contacts BLF  status change");
			if (mShowSip && mContactsListAdapter != null) {
				mCount++;
				if (mFuture != null) {
					mFuture.cancel(true);
				}
				// mCount counts broadcasts since the last redraw; both redraw paths reset it to 0.
				if (mCount >= 20) {
					mCount = 0;
					Log.i("blf notify listview");
					mHandler.sendEmptyMessage(NOTIFY_DATA_CHANGE);
				} else {
					mFuture = ThreadManager.schedule(new Runnable() {
						@Override
						public void run() {
							mCount = 0;
							Log.i("blf notify listview");
							mHandler.sendEmptyMessage(NOTIFY_DATA_CHANGE);
						}
					}, 1500);
				}
			}
		}
	};

	/**
	 * mLoad is true while a load or a contact change runs; mPreLoad records that a SIP reload was
	 * asked for meanwhile.
	 */
	private volatile boolean mLoad = false;
	private volatile boolean mPreLoad = false;

	/**
	 * Reads contacts on a worker thread and posts one LOAD_CONTACTS_COMPLETELY message with the
	 * ordered rows and a map from section letter to first row. starredValue 0 or 1 means the load
	 * follows an unstar or star, -1 means neither, and isDeleteLoad marks a load after a delete.
	 */
	private void loadFromDb(boolean sipLoad, boolean isDeleteLoad, int starredValue) {
		mLoad = true;
		Set<Long> starredIds = new HashSet<Long>();
		boolean safety = false;
		Message msg = new Message();
		msg.what = LOAD_CONTACTS_COMPLETELY;
		msg.arg1 = 0;

		try {

			// Only a SIP reload rebuilds the id sets and the per-contact SIP addresses that BLF
			// matching uses. A tab switch calls loadContacts(false) and reuses the SIP ids from the
			// last SIP reload.
			if (sipLoad) {
				// All three collections are cleared before refilling, so contacts that lost their
				// SIP address drop out.
				mSipContactId.clear();
				mAllContactIds.clear();
				mContactNumbers.clear();
				Cursor c = null;
				try {
					// One row per SIP address with a non-null value; a contact with two addresses
					// appears twice, and both addresses are kept in its list.
					c = mContentResolver.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.SipAddress.CONTACT_ID, ContactsContract.CommonDataKinds.SipAddress.DATA1, },
							ContactsContract.CommonDataKinds.SipAddress.MIMETYPE + " =? AND " + ContactsContract.CommonDataKinds.SipAddress.DATA1 + " IS NOT NULL",
							new String[] { ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE }, ContactsContract.CommonDataKinds.SipAddress.DISPLAY_NAME
									+ " COLLATE NOCASE ");
					if (c != null) {
						if (c.moveToFirst()) {
							do {
								long contactId = c.getLong(0);
								mSipContactId.add(contactId);
								mAllContactIds.add(contactId);
								String number = c.getString(1);
								if (!TextUtils.isEmpty(number)) {
									List<String> numbers = mContactNumbers.get(contactId);
									if (numbers == null) {
										numbers = new ArrayList<String>();
										mContactNumbers.put(contactId, numbers);
									}
									numbers.add(number);
								}
							} while (!c.isClosed() && c.moveToNext());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
						c = null;
					}
				}
			}

			// On the SIP tab the contact query is limited to the SIP ids; on the all-contacts tab
			// the selection stays null and every contact is read.
			StringBuilder selectionBuilder = new StringBuilder();

			// An empty SIP id set becomes in(-1) instead of an empty IN list, so the SIP tab shows
			// no contacts.
			if (mShowSip) {
				if (mSipContactId.isEmpty()) {
					selectionBuilder.append(ContactsContract.Contacts._ID + " in(-1)");
				} else {
					selectionBuilder.append(ContactsContract.Contacts._ID + " in(").append(Utils.join(mSipContactId, ",")).append(")");
				}
			}

			String selection = selectionBuilder.length() == 0 ? null : selectionBuilder.toString();

			HashMap<String, Integer> posMap = new HashMap<String, Integer>();

			Cursor cursor = null;
			List<ContactInfo> dataList = new ArrayList<ContactInfo>();
			try {

				cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.SORT_KEY_PRIMARY }, selection, null,
						ContactsContract.Contacts.SORT_KEY_PRIMARY);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Orders non-starred contacts by section letter. Equal letters compare as
						// 1, so the set keeps every contact and leaves them in cursor (sort key)
						// order, and '#' sorts ahead of the letters. Example: sections B, #, A
						// inserted give #, A, B.
						Set<ContactInfo> nonFavoriteContactSet = new TreeSet<ContactInfo>(new Comparator<ContactInfo>() {

							@Override
							public int compare(ContactInfo lhs, ContactInfo rhs) {
								if (rhs == null || lhs == null) {
									return 0;
								}

								if (rhs.getSection() == '#') {
									return 1;
								} else {
									int variance = lhs.getSection() - rhs.getSection();
									return variance == 0 ? 1 : variance;
								}
							}
						});
						do {
							long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
							int favourite = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
							String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							String sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
							// On the all-contacts tab every listed contact becomes selectable by
							// select-all.
							if (!mShowSip) {
								mAllContactIds.add(contactId);
							}
							// Starred contacts keep cursor order and go straight into dataList
							// ahead of the sorted set; they get no section header.
							if (favourite != 1) {
								ContactInfo info = getSectionHeader(sortKey, new ContactInfo(contactId, displayName, false));
								nonFavoriteContactSet.add(info);
							} else {
								ContactInfo info = new ContactInfo(contactId, displayName, true, null);
								dataList.add(info);
								starredIds.add(contactId);
							}
						} while (!cursor.isClosed() && cursor.moveToNext());

						// Starred rows come first, then the letter-sorted rows, which is the
						// layout ContactsListAdapter.getView expects.
						dataList.addAll(nonFavoriteContactSet);
						// Records the first row index of each letter, counting the starred rows
						// above it. Example: 2 starred then A, A, B gives A=2 and B=4.
						int pos = 0;
						for (ContactInfo info : dataList) {
							if (!info.isStarred() && (posMap.get(info.getSectionHeader()) == null)) {
								posMap.put(info.getSectionHeader(), pos);
							}
							pos++;
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			// The set is replaced in one assignment, so context-menu and detail lookups see either
			// the old or the new set.
			mStarredContactIdSet = starredIds;
			Bundle bundle = new Bundle();
			bundle.putSerializable("section_map", posMap);
			msg.setData(bundle);
			msg.obj = dataList;
			// arg1 tells the handler which toast to show: 1 after a delete, 2 after unstarring
			// (starredValue 0), 3 after starring (starredValue 1), and 0 for a plain reload.
			if (isDeleteLoad) {
				msg.arg1 = 1;
			} else {
				if (starredValue == 0) {
					msg.arg1 = 2;
				} else if (starredValue == 1) {
					msg.arg1 = 3;
				} else {
					msg.arg1 = 0;
				}
			}
			// A SIP reload was asked for during this load: the current result is posted now, and
			// safety stops the finally block from posting it a second time, then a SIP reload runs
			// at once on this thread.
			if (mPreLoad) {
				Log.i("preload");
				safety = true;
				mHandler.sendMessage(msg);
				mPreLoad = false;
				loadFromDb(true, false, -1);
			}
		} finally {
			// Posts the result when it was not posted above, even if an exception escaped the
			// queries.
			if (!safety) {
				mHandler.sendMessage(msg);
			}
			// Checked under the same lock as loadContacts, so a request that arrived after the
			// check above is not lost: mLoad is cleared first, then a new SIP load is started.
			synchronized (this) {
				mLoad = false;
				if (mPreLoad) {
					mPreLoad = false;
					loadContacts(true);
				}
			}
		}

	}

	/**
	 * Starts a background load unless one is running. A SIP reload asked for during a load is
	 * queued through mPreLoad; a plain tab reload is dropped because the running load will post
	 * fresh data.
	 */
	private void loadContacts(final boolean loadSip) {
		synchronized (this) {
		if (mLoad) {
			Log.i(TAG, "loadContacts already loadSip:" + loadSip);
			if (loadSip) {
				mPreLoad = true;
			}
		} else {
			ThreadManager.execute(new Runnable() {
				@Override
				public void run() {
					loadFromDb(loadSip, false, -1);

				}
			});
		}
		}
	}

	/**
	 * Returns the upper-case initial used as a section letter: Latin letters map to themselves,
	 * digits to '\0' (shown as "#"), and other characters to the initial of their pinyin reading,
	 * or '\0' when there is none.
	 */
	private char pinyin(char ch) {

		String str = String.valueOf(ch);
		char finalPinyin = '\0';
		// The class also accepts a comma, which the later A-Z check in getSectionHeader turns into
		// "#".
		if (str.matches("^[A-Z,a-z]$")) {
			finalPinyin = str.toUpperCase().charAt(0);
		} else if (str.matches("^[0-9]$")) {
			finalPinyin = '\0';
		} else {
			// A character can have several readings; the one chosen is the initial closest at or
			// after mPreviousChar, the letter picked for the last such character. Example:
			// previous 'C' with readings starting 'Z' then 'C' gives 'C', since C-C=0 is smaller
			// than Z-C=23.
			String[] strings = PinyinHelper.toHanyuPinyinStringArray(ch);
			char currentPinyin = '\0';
			if (strings != null) {
				for (String pinyin : strings) {
					if (!TextUtils.isEmpty(pinyin)) {
						currentPinyin = pinyin.toUpperCase().charAt(0);
						// A reading that does not start with A-Z stops the search and returns what
						// has been picked so far.
						if (!String.valueOf(currentPinyin).matches("^[A-Z]$")) {
							return finalPinyin;
						}
						if (finalPinyin == '\0') {
							finalPinyin = currentPinyin;
						} else {
							if (currentPinyin - mPreviousChar >= 0) {
								if (currentPinyin - mPreviousChar < finalPinyin - mPreviousChar) {
									finalPinyin = currentPinyin;
								}
							} else {
								continue;
							}
						}

					}
				}
			}
			// Only characters that go through the pinyin path update mPreviousChar.
			mPreviousChar = finalPinyin;
		}

		return finalPinyin;

	}

	private char mPreviousChar = '\0';

	/**
	 * Sets the row's letter header from the first character of its sort key; anything that is not
	 * a single A-Z letter becomes "#". Example: "alice" gives "A", and "3com" gives "#".
	 */
	private ContactInfo getSectionHeader(String sortkey, ContactInfo info) {

		String sectionHeader = "#";
		if (!TextUtils.isEmpty(sortkey)) {
			String header = null;
			// Above SDK 17 the initial goes through pinyin; older versions use the upper-cased
			// first character of the sort key.
			if (Build.VERSION.SDK_INT > 17) {
				char initial = pinyin(sortkey.charAt(0));
				if (initial == '\0') {
					header = "#";
				} else {
					header = initial + "";
				}
			} else {
				header = sortkey.substring(0, 1).toUpperCase();
			}

			if (!TextUtils.isEmpty(header) && header.matches("^[A-Z]$")) {
				sectionHeader = header;
			}
		}
		info.setSectionHeader(sectionHeader);
		// section is the header's first character, which the TreeSet comparator in loadFromDb
		// sorts on.
		info.setSection(sectionHeader.charAt(0));
		return info;

	}

	/**
	 * Kept so the open context menu can be closed when search starts or the fragment is hidden.
	 */
	private ContextMenu mContextMenu;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		// A hidden fragment leaves the menu empty.
		if (isHidden()) {
			Log.i(TAG, "not creat menu for ContactlistFragment hidden");
		} else {
			menu.setHeaderTitle(R.string.option);
			// LDAP rows offer only adding to local contacts; other rows offer edit, delete, a
			// favourite toggle and, outside search mode, multi-delete.
			if (mIsLdapTab) {
				menu.add(0, MENU_ITEM_ADD_TO_CONTACT, 0, R.string.addtocontact);
			} else {
				long id = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
				menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit);
				menu.add(0, MENU_ITEM_DELETE, 1, R.string.delete);
				if (mStarredContactIdSet.contains(id)) {
					menu.add(0, MENU_ITEM_FAVORITE_UNFAVORITE, 2, R.string.unfavourite);
				} else {
					menu.add(0, MENU_ITEM_FAVORITE_UNFAVORITE, 2, R.string.favourite);
				}
				if (!mIsSearchmode) {
					menu.add(0, MENU_ITEM_MULTY_SELECT, 3, R.string.multy_delete);
				}
			}
		}
		
		mContextMenu=menu;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
		case MENU_ITEM_DELETE:
		case MENU_ITEM_FAVORITE_UNFAVORITE:

			processItem(item);
			break;

		case MENU_ITEM_MULTY_SELECT:
			gointoSelectMode(item);

			break;

		case MENU_ITEM_ADD_TO_CONTACT:
			addToContacts(item);
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the long-pressed LDAP entry before asking for permission, so addContact can still use
	 * it when the permission result arrives.
	 */
	@SuppressLint("NewApi")
	private void addToContacts(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			View view = info.targetView;
			if (view != null) {
				mLDAPContact = (LDAPContact) view.getTag(R.id.ldap_tag);
			}

		}
		if (!PermissionUtil.hasContactPermission(getActivity())) {
			requestPermissions(PermissionUtil.PERMISSION_CONTACTS, 1000002);
		} else {
			addContact();
		}
	}

	private void addContact() {
		if (mLDAPContact != null) {
			LDAPUtil.addContact(mContext, mLDAPContact);
		}
	}

	/**
	 * Runs edit, delete or the favourite toggle for the long-pressed row; if the menu info cannot
	 * be read, the id passed on is -1.
	 */
	private void processItem(MenuItem item) {

		long id = -1;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			id = info.id;
			Log.i(TAG, "delete id:" + id);

		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
		}
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			editContact(id);
			break;
		case MENU_ITEM_DELETE:
			deleteContact(id);
			break;
		case MENU_ITEM_FAVORITE_UNFAVORITE:
			favoriteUnFavoriteContact(id);
			break;
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (mFuture != null) {
			mFuture.cancel(true);
		}
		// Drops pending load results and BLF redraws so they are not delivered after the fragment
		// is destroyed.
		mHandler.removeCallbacksAndMessages(null);

		try {
			detachColorObserver();
			ContentResolver cr = getActivity().getContentResolver();
			cr.unregisterContentObserver(mContactsObserver);
			getActivity().unregisterReceiver(mBLFBroadcast);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception :" + e);
		}
		super.onDestroy();
	}

	private AlertDialog mRemoveDialog;

	/**
	 * Every worker-thread result passes through this handler, which runs on the thread that
	 * created the fragment, so list and view changes happen there.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// Reached only when a delete failed or threw, since a successful delete posts
			// LOAD_CONTACTS_COMPLETELY instead; arg1 picks the toast.
			case DELETE_CONTACT_COMPLETELY:
				Log.i(TAG, "delete finish");
				dimissProgressDialog();
				if (mMultySelectMode) {
					changeSelectMode(false);
				}
				if (mIsSearchmode) {
					mFresh = true;
				}
				if (msg.arg1 == 1) {
					showToast(R.string.delete_successfully);
				} else {
					showToast(R.string.delete_failed);
				}

				break;

			// Applies a finished load: arg1 chooses the toast, the section map is replaced, and
			// the adapter receives its own copy of the rows.
			case LOAD_CONTACTS_COMPLETELY: {
				Log.i(TAG, "loaddata finish");
				dimissProgressDialog();
				if (msg.arg1 == 1) {
					showToast(R.string.delete_successfully);
					if (mMultySelectMode) {
						changeSelectMode(false);
					}
				} else if (msg.arg1 == 2) {
					showToast(R.string.remove_successfully);
				} else if (msg.arg1 == 3) {
					showToast(R.string.add_successfully);
				}
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// The map arrives through a Bundle because msg.obj already carries the row
					// list.
					mSectionHeaderPosMap = (HashMap<String, Integer>) bundle.getSerializable("section_map");
				}
				@SuppressWarnings("unchecked")
				List<ContactInfo> dataList = (List<ContactInfo>) msg.obj;
				if (dataList != null) {
					Log.i(TAG, "contact size :" + dataList.size());
					Log.i(TAG, "sip contact size :" + (mSipContactId == null ? 0 : mSipContactId.size()));
				} else {
					Log.i(TAG, "contact datalist null");
				}
				mProgressContainer.setVisibility(View.GONE);
				mEmptyView.setText(R.string.no_contact_show);
				// The empty message is set before and after the refresh, and the progress
				// container is hidden, so an empty result shows "no contact" instead of the
				// spinner.
				mContactsListAdapter.notifyDataSetChanged(dataList);
				mEmptyView.setText(R.string.no_contact_show);
				break;
			}

			case UNFAVORITE_COMPLETELY:
				dimissProgressDialog();
				if (msg.arg1 == 1) {
					showToast(R.string.remove_successfully);
				} else {
					showToast(R.string.remove_failed);
				}

				break;

			// Tab switches only change the filter; loadContacts(false) reuses the SIP data from
			// the last SIP reload.
			case SHOW_SIPCONTACTS:
				mShowSip = true;
				loadContacts(false);
				break;

			case SHOW_ALLCONTACTS:
				mShowSip = false;
				loadContacts(false);
				break;

			// Full refresh, which rereads BLF members and redraws presence.
			case NOTIFY_DATA_CHANGE:
				mContactsListAdapter.notifyDataSetChanged();
				break;
			case FAVORITE_COMPLETELY:
				dimissProgressDialog();
				if (msg.arg1 == 1) {
					showToast(R.string.add_successfully);
				} else {
					showToast(R.string.add_failed);
				}

				break;
			// LDAP results get a new adapter built with the current filter; local results reuse
			// mSearchAdapter, which copies the list.
			case SERACH_FINISH: {
				if (mIsLdapTab) {
					@SuppressWarnings("unchecked")
					List<LDAPContact> dataResult = (List<LDAPContact>) msg.obj;
					LDAPSearchAdapter adapter = new LDAPSearchAdapter(getActivity(), dataResult, mCurFilter);
					mListView.setAdapter(adapter);
				} else {
					@SuppressWarnings("unchecked")
					List<ContactInfo> dataList = (List<ContactInfo>) msg.obj;
					mListView.setAdapter(mSearchAdapter);
					mSearchAdapter.notifyDataSetChanged(dataList);
				}
				break;
			}

			// msg.obj must be an ArrayList, as posted by onTabRight.
			case SHOW_LDAPCONTACTS: {
				@SuppressWarnings("unchecked")
				ArrayList<LDAPContact> dataList = (ArrayList<LDAPContact>) msg.obj;
				mLDAPContactsAdapter.notifyDataSetChanged(dataList);
				break;
			}

			}

		};
	};

	private String mSearchString = "";
	private ListView mContactsListView;
	private ListView mListView;
	private SearchAdapter mSearchAdapter;

	/**
	 * Searches with mSearchString on a worker thread and posts SERACH_FINISH; on the LDAP tab the
	 * results list is detached first so old rows are not shown meanwhile.
	 */
	private void searchContacts() {
		if (mIsLdapTab) {
			mListView.setAdapter(null);
			ThreadManager.executeSingleThread(new Runnable() {

				@Override
				public void run() {
					List<LDAPContact> listResult = LDAPSearchUtil.searchByNameOrNumber(getActivity(), mSearchString);
					Message msg = new Message();
					msg.what = SERACH_FINISH;
					msg.obj = listResult;
					mHandler.sendMessage(msg);
				}
			});
		} else {
			ThreadManager.execute(new Runnable() {
				@Override
				public void run() {

					Cursor c = null;
					String selection;
					String[] selectionArg;
					// The SIP tab matches SIP address rows by address or contact name; the
					// all-contacts tab also matches phone rows and structured-name rows. Both use
					// a LIKE match anywhere in the text.
					if (mShowSip) {
						selection = "(" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " =? ) AND ( " + ContactsContract.CommonDataKinds.Phone.DATA1 + " like ? OR " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
								+ " like ? )";
						selectionArg = new String[] { ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "%" + mSearchString + "%", "%" + mSearchString + "%" };
					} else {
						selection = "(" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " =? OR " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " =?  OR  " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "  =? ) AND ("
								+ ContactsContract.CommonDataKinds.Phone.DATA1 + " like ?  OR " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? )";
						selectionArg = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								"%" + mSearchString + "%", "%" + mSearchString + "%" };
					}
					try {

						List<ContactInfo> dataList = new ArrayList<ContactInfo>();
						// Keeps one result per contact, in the order contacts are first met in the
						// id-ordered cursor.
						Map<Long, ContactInfo> tempContactsMap = new HashMap<Long, ContactInfo>();
						c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArg, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
						if (c != null) {
							if (c.moveToFirst()) {
								do {
									long contactId = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
									String type = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
									// If the contact already matched, a non-name row replaces a
									// name-only row, so the row shows a matching number as its
									// snippet. Example: for "ann", a name row then a phone row of
									// the same contact leave the phone row with the number as
									// snippet.
									ContactInfo contactInfo = tempContactsMap.get(contactId);
									if (contactInfo != null) {
										// A name-only match is replaced by a match on a number or address
										if (!ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type) && ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(contactInfo.getMimetype())) {
											String displayname = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
											String snippet = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type) ? "" : c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
											dataList.remove(contactInfo);
											contactInfo = new ContactInfo(contactId, displayname, snippet, type);
											tempContactsMap.put(contactId, contactInfo);
											dataList.add(contactInfo);
										}
									} else {
										String displayname = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
										// Name rows get an empty snippet, so SearchAdapter hides
										// the snippet line.
										String snippet = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type) ? "" : c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
										contactInfo = new ContactInfo(contactId, displayname, snippet, type);
										tempContactsMap.put(contactId, contactInfo);
										dataList.add(contactInfo);
									}
								} while (c.moveToNext());
							}
						}
						Message msg = new Message();
						msg.what = SERACH_FINISH;
						msg.obj = dataList;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (c != null) {
							c.close();
							c = null;
						}
					}
				}

			});
		}

	}

	private ProgressDialog mProgressDialog;

	/**
	 * Builds a dialog the user cannot dismiss, so it stays until the handler closes it.
	 */
	public ProgressDialog getProgressDialog(String title, String message) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Exceptions from dismissing are swallowed, so a dialog whose window is gone does not crash
	 * the handler.
	 */
	private void dimissProgressDialog() {
		Log.i(TAG, "dimissProgressDialog");
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles the star on a contact: favourite is 1 to star and 0 to unstar, chosen from the
	 * current starred set.
	 */
	private void favoriteUnFavoriteContact(final long id) {
		final int favourite = mStarredContactIdSet.contains(id) ? 0 : 1;
		mProgressDialog = getProgressDialog(getString(favourite == 1 ? R.string.favourite : R.string.unfavourite), getString(R.string.whileprocess));
		mProgressDialog.show();
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {

				Message msg = new Message();
				msg.what = favourite == 1 ? FAVORITE_COMPLETELY : UNFAVORITE_COMPLETELY;
				try {
					// mLoad is held across the provider write so that observer reloads fired by it
					// queue a SIP reload instead of starting a parallel load.
					mLoad = true;
					boolean res = ContactsDao.changeFavouriteContact(mContext, id, favourite);
					msg.arg1 = res ? 1 : 0;
					mLoad = false;
					// On success the list is reloaded with the star value, so the handler shows
					// the add or remove toast; on failure the star message carries arg1 0 for the
					// failure toast.
					if (res && !mLoad) {
						loadFromDb(mShowSip, false, favourite);
					} else {
						mHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					msg.arg1 = 0;
					mHandler.sendMessage(msg);
				}

			}
		});
	}

	/**
	 * Asks for confirmation, then deletes every ticked contact on a worker thread; with nothing
	 * ticked it only shows a toast.
	 */
	private void doMultyDelete() {
		if (mSelectedContactIds.size() > 0) {
			mRemoveDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_contact).setMessage(R.string.multy_delete_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							mProgressDialog = getProgressDialog(getString(R.string.delete), getString(R.string.whiledelete));
							mProgressDialog.show();
							ThreadManager.execute(new Runnable() {
								@Override
								public void run() {
									Message msg = new Message();
									msg.what = DELETE_CONTACT_COMPLETELY;
									try {
										mLoad = true;
										// Success reloads the list with isDeleteLoad, which shows
										// the success toast and leaves multi-select in the load
										// handler.
										boolean res = ContactsDao.deleteContacts(mContext, mSelectedContactIds);
										msg.arg1 = res ? 1 : 0;
										mLoad = false;
										if (res && !mLoad) {
											loadFromDb(mShowSip, true, -1);
										} else {
											mHandler.sendMessage(msg);
										}

									} catch (Exception e) {
										msg.arg1 = 0;
										mHandler.sendMessage(msg);
									}

								}
							});
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			mRemoveDialog.show();
		} else {
			showToast(R.string.noitem_selected);
		}

	}

	/**
	 * Confirms, then deletes one contact on a worker thread, handled as in the multi-delete path.
	 */
	private void deleteContact(final long id) {
		mRemoveDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_contact).setMessage(R.string.delete_contact_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						mProgressDialog = getProgressDialog(getString(R.string.delete), getString(R.string.whiledelete));
						mProgressDialog.show();
						ThreadManager.execute(new Runnable() {

							@Override
							public void run() {
								Message msg = new Message();
								msg.what = DELETE_CONTACT_COMPLETELY;
								try {
									mLoad = true;
									boolean res = ContactsDao.deleteContact(mContext, id);
									msg.arg1 = res ? 1 : 0;
									mLoad = false;
									if (res && !mLoad) {
										loadFromDb(mShowSip, true, -1);
									} else {
										mHandler.sendMessage(msg);
									}

								} catch (Exception e) {
									msg.arg1 = 0;
									mHandler.sendMessage(msg);
								}
							}
						});
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		mRemoveDialog.show();
	}

	/**
	 * Opens details only inside HomeActivity. An LDAP entry takes priority, then a contact id; -1
	 * opens nothing.
	 */
	private void detailContact(long contactId, Object contact) {
		if (getActivity() instanceof HomeActivity) {
			hideSoft();
			if (contact != null) {
				LdapContactDetailFragment ldapDetailFragment = new LdapContactDetailFragment();
				Bundle args = new Bundle();
				args.putSerializable("contact", (LDAPContact) contact);
				ldapDetailFragment.setArguments(args);
				((HomeActivity) getActivity()).startFragment(ldapDetailFragment, true);
			} else if (contactId != -1) {
				ContactDetailFragment detailFragment = new ContactDetailFragment();
				Bundle args = new Bundle();
				args.putLong("contactId", contactId);
				args.putBoolean("starred", mStarredContactIdSet.contains(contactId));
				detailFragment.setArguments(args);
				((HomeActivity) getActivity()).startFragment(detailFragment, true);
			} else {
				Log.i("contactid == -1");
			}

		}

	}

	/**
	 * Leaves search first, then opens the editor for the given contact inside HomeActivity.
	 */
	private void editContact(long contactId) {
		if (getActivity() instanceof HomeActivity) {
			if (mIsSearchmode) {
				changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
			}
			ContactsEditFragment editFragment = new ContactsEditFragment();
			Bundle args = new Bundle();
			args.putLong("contactId", contactId);
			editFragment.setArguments(args);
			((HomeActivity) getActivity()).startFragment(editFragment, true);
		}

	}

	/**
	 * Stops a second editor from opening while the first is shown; onHiddenChanged clears it when
	 * this fragment is shown again.
	 */
	boolean mNewContactLock = false;

	private void newContact() {
		if (!mNewContactLock) {
			if (getActivity() instanceof HomeActivity) {
				mNewContactLock = true;
				ContactsEditFragment editFragment = new ContactsEditFragment();
				((HomeActivity) getActivity()).startFragment(editFragment, true);
			}
		}

	}

	private Handler mObserverHandler = new Handler();
	/**
	 * Any change under the contacts URI triggers a SIP reload and, while searching, a new search.
	 */
	private ContentObserver mContactsObserver = new ContentObserver(mObserverHandler) {
		@Override
		public void onChange(boolean selfChange) {
			Log.i("contacts change");
			loadContacts(true);
			if (mIsSearchmode) {
				searchContacts();
			}
		}

	};

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		hideSoft();

	}

	/**
	 * Leaving the screen always exits search mode.
	 */
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		if (mIsSearchmode) {
			changeSearchStatus(Status.OUT_OF_SEARCH_MODE);
		}
		mIsActive = false;
	}

	/**
	 * On hide, the context menu, the delete dialog and multi-select are closed so they are not
	 * left over the next screen.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.i(TAG, "hidden:" + hidden);
		if (hidden) {
			if(mContextMenu!=null){
				mContextMenu.close();
			}
			if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
				mRemoveDialog.dismiss();
			}
			if (mMultySelectMode) {
				changeSelectMode(false);
			}

		} else {
			mNewContactLock = false;
		}
	}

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

	private void initListViewSelector() {

		if (mContactsListAdapter != null) {
			mContactsListAdapter.notifyDataSetChangedColored();
		}

	}

	/**
	 * Colour tag 0 recolours list rows and tabs; tag 1 recolours the search cancel text.
	 */
	@Override
	public void onSettingsColorChanged(int viewTag) {
		if (viewTag == 0) {
			initListViewSelector();
			if (mTabView != null) {
				mTabView.colorThreeTabBg(mContext);
			}
		} else if (1 == viewTag) {
			if (mSearchCancel != null) {
				mSearchCancel.setTextColor(ColorsController.getIconColor(mContext));
			}
		}
	}

	/**
	 * One row of contact data. loadFromDb fills id, name, starred and section fields;
	 * searchContacts fills snippet and mimetype.
	 */
	public class ContactInfo {

		long contactId;
		String displayName;
		String lookupkey;
		long photoId;
		long rawContactId;
		String photoUri;
		boolean starred;
		String sectionHeader;
		char section;
		private boolean isSipContact;
		private String snippet;
		private String mimetype;

		public ContactInfo(long contactId, String displayName, String lookupkey, long photoId, long rawContactId, String photoUri, int starred) {
			super();
			this.contactId = contactId;
			this.displayName = displayName;
			this.lookupkey = lookupkey;
			this.photoId = photoId;
			this.rawContactId = rawContactId;
			this.photoUri = photoUri;
			this.starred = starred == 1 ? true : false;
		}

		public ContactInfo(long contactId, String displayName, boolean starred, String sectionHeader) {
			super();
			this.contactId = contactId;
			this.displayName = displayName;
			this.starred = starred;
			this.sectionHeader = sectionHeader;
		}

		public ContactInfo(long contactId, String displayName, boolean starred) {
			super();
			this.contactId = contactId;
			this.displayName = displayName;
			this.starred = starred;
		}

		/**
		 * Search-result form: mimetype records which kind of data row matched, so a later non-name
		 * row can replace a name-only match.
		 */
		public ContactInfo(long contactId, String displayName, String snippet, String mimetype) {
			super();
			this.contactId = contactId;
			this.displayName = displayName;
			this.snippet = snippet;
			this.mimetype = mimetype;
		}

		public String getSnippet() {
			return snippet;
		}

		public void setSnippet(String snippet) {
			this.snippet = snippet;
		}

		/**
		 * The sort character, '#' or A-Z, that loadFromDb's comparator orders by.
		 */
		public char getSection() {
			return section;
		}

		public void setSection(char section) {
			this.section = section;
		}

		public long getContactId() {
			return contactId;
		}

		public void setContactId(long contactId) {
			this.contactId = contactId;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public long getPhotoId() {
			return photoId;
		}

		public void setPhotoId(long photoId) {
			this.photoId = photoId;
		}

		public String getPhotoUri() {
			return photoUri;
		}

		public void setPhotoUri(String photoUri) {
			this.photoUri = photoUri;
		}

		public String getLookupkey() {
			return lookupkey;
		}

		public void setLookupkey(String lookupkey) {
			this.lookupkey = lookupkey;
		}

		public long getRawContactId() {
			return rawContactId;
		}

		public void setRawContactId(long rawContactId) {
			this.rawContactId = rawContactId;
		}

		public boolean isSipContact() {
			return isSipContact;
		}

		public void setSipContact(boolean isSipContact) {
			this.isSipContact = isSipContact;
		}

		public boolean isStarred() {
			return starred;
		}

		public void setStarred(boolean starred) {
			this.starred = starred;
		}

		public String getSectionHeader() {
			return sectionHeader;
		}

		public void setSectionHeader(String sectionHeader) {
			this.sectionHeader = sectionHeader;
		}

		public String getMimetype() {
			return mimetype;
		}

		public void setMimetype(String mimetype) {
			this.mimetype = mimetype;
		}

	}

	/**
	 * Maps a section letter to its first row index; replaced after each load.
	 */
	private Map<String, Integer> mSectionHeaderPosMap = new HashMap<String, Integer>();

	/**
	 * True only when BLF is enabled in preferences and one of the contact's SIP addresses exactly
	 * equals a BLF member number; contacts with no stored addresses return false.
	 */
	private boolean isBlfContact(long contactId) {
		boolean isBlfContact = false;
		boolean blfEnabled = SharePreferenceUtil.isBlfEnabled(getActivity(), false);
		if (blfEnabled) {

			List<String> numbers = mContactNumbers.get(contactId);
			if (numbers != null && mBlfNumbers != null) {

				out: for (String blfNumber : mBlfNumbers) {
					for (String number : numbers) {
						if (TextUtils.equals(blfNumber, number)) {
							isBlfContact = true;
							break out;
						}
					}
				}
			}
		}

		return isBlfContact;
	}

	/**
	 * Fills the status text and icon from the presence of the contact's addresses and returns the
	 * status so the caller can show its account name.
	 */
	private BLFStatusAccount setBLFStatus(TextView statusView, ImageView statusIcon, long contactId) {
		List<String> list = mContactNumbers.get(contactId);
		BLFStatusAccount statusAccount = BLFStatus.getStatus(getActivity(), list);
		// Values 1, 3 and 4 all display as busy, 2 as online, and 0 or any other value as offline.
		switch (statusAccount.getStatusValue()) {
		case 0:
			statusView.setText(R.string.status_offline);
			statusIcon.setImageResource(R.drawable.offline);
			break;
		case 1:
			statusView.setText(R.string.status_busy);
			statusIcon.setImageResource(R.drawable.error_line);
			break;
		case 2:
			statusView.setText(R.string.status_online);
			statusIcon.setImageResource(R.drawable.online);
			break;
		case 3:
		case 4:
			statusView.setText(R.string.status_busy);
			statusIcon.setImageResource(R.drawable.error_line);
			break;
		default:
			statusView.setText(R.string.status_offline);
			statusIcon.setImageResource(R.drawable.offline);
			break;
		}
		return statusAccount;
	}

}
