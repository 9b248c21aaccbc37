/*
 * Shows LDAP search results, using a list and a filter string that are fixed when the adapter is
 * built. getView recycles rows through a ViewHolder and passes the name and the trimmed number,
 * together with the filter, to PrefixHighlighter to color the matching text. It tags each row with
 * its contact under R.id.ldap_tag for click handlers.
 */
package com.garnelio.contacts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.PrefixHighlighter;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.List;

@SuppressLint("NewApi")
public class LDAPSearchAdapter extends BaseAdapter {

	private int mUnressedColor;
	private int mPressedColor;
	private Context mContext;
	private List<LDAPContact> mContactsList;
	/**
	 * The same filter is applied to both the name line and the number line.
	 */
	private String mCurFilter;

	public LDAPSearchAdapter(Context c, List<LDAPContact> contactsList, String curFilter) {
		this.mContext = c;
		// Kept by reference, not copied, so changes to the caller's list show up here.
		this.mContactsList = contactsList;
		mPressedColor = ColorsController.getDefaultColor(mContext);
		mUnressedColor = mContext.getResources().getColor(
				ColorDrawableUtils.getThemeAttrResourceId(c, R.attr.list_item_bg));
		this.mCurFilter = curFilter;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return mContactsList.get(position);
	}

	@Override
	public int getCount() {
		return (mContactsList == null ? 0 : mContactsList.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.contacts_search_item, null);
			holder.mContactsName = (TextView) convertView
					.findViewById(R.id.name);
			holder.mContactsNumber = (TextView) convertView
					.findViewById(R.id.snippet);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rebuilt on every bind, so recycled rows always carry a fresh pressed/unpressed
		// background.
		SDKVersionWrapper.instance().setBackgroundDrawable(convertView,
				ColorDrawableUtils.getPressedStateListColorDrawable(mContext,
						mPressedColor, mUnressedColor));

		String name = mContactsList.get(position).getContactName();
		// Trimmed before highlighting, so the filter is matched against the number without
		// surrounding spaces.
		String number = mContactsList.get(position).getContactNumber().trim();
		PrefixHighlighter.setViewTextByFilterColor(holder.mContactsName, name, mCurFilter);
		PrefixHighlighter.setViewTextByFilterColor(holder.mContactsNumber, number, mCurFilter);
		
		// Stored under a separate key because the default tag already holds the ViewHolder.
		convertView.setTag(R.id.ldap_tag, mContactsList.get(position));
		
		return convertView;
	}

	class ViewHolder {
		TextView mContactsName;
		TextView mContactsNumber;
	}
	
}
