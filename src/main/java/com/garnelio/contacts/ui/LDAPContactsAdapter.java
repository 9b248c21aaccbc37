/*
 * Feeds a ListView with LDAP contacts that the caller hands over through
 * notifyDataSetChanged(ArrayList), which stores a shallow copy and then refreshes the list.
 * getView recycles rows through a ViewHolder kept in the view's default tag. Each row shows the
 * name, or the number when the name is empty, over the number. It also stores the bound contact
 * under R.id.ldap_tag so click code can read it back from the row. Pressed and unpressed colors
 * are resolved once, in the constructor.
 */
package com.garnelio.contacts.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.List;

public class LDAPContactsAdapter extends BaseAdapter {

	private int mUnressedColor;
	private int mPressedColor;
	private Context mContext;
	private List<LDAPContact> mContactsList;

	public LDAPContactsAdapter(Context c) {
		this.mContext = c;
		// The pressed color comes from the app's default color, and the unpressed color from the
		// theme's list_item_bg attribute; both feed the state-list background built in getView.
		mPressedColor = ColorsController.getDefaultColor(mContext);
		mUnressedColor = mContext.getResources().getColor(
				ColorDrawableUtils.getThemeAttrResourceId(c, R.attr.list_item_bg));
	}

	@Override
	public long getItemId(int position) {
		return -1L;
	}

	@Override
	public LDAPContact getItem(int position) {
		return mContactsList.get(position);
	}

	@Override
	public int getCount() {
		// Reports an empty list until notifyDataSetChanged has been given a non-null list.
		return null == mContactsList ? 0 : mContactsList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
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
		// A new state-list background is built on every bind, so a recycled row always gets the
		// current colors.
		SDKVersionWrapper.instance().setBackgroundDrawable(convertView,
				ColorDrawableUtils.getPressedStateListColorDrawable(mContext,
						mPressedColor, mUnressedColor));

		LDAPContact contact = getItem(position);
		if (null != contact) {
			String name = contact.getContactName();
			String number = contact.getContactNumber();
			// With an empty name and the number 1001, both lines read 1001; a null number shows as
			// an empty second line.
			holder.mContactsName.setText(TextUtils.isEmpty(name) ? number
					: name);
			holder.mContactsNumber.setText(null == number ? "" : number);
			// Uses a keyed tag so it does not clash with the ViewHolder stored in the default tag.
			convertView.setTag(R.id.ldap_tag, contact);
		} else {
			holder.mContactsName.setText("");
			holder.mContactsNumber.setText("");
			// Clears the key so a recycled row cannot hand out the contact it showed before.
			convertView.setTag(R.id.ldap_tag, null);
		}
		return convertView;
	}

	class ViewHolder {
		TextView mContactsName;
		TextView mContactsNumber;
	}

	public void notifyDataSetChanged(ArrayList<LDAPContact> contactsList) {
		if (null != contactsList) {
			// ArrayList.clone is shallow: later adds or removes on the caller's list do not reach
			// the adapter until the next call, but the contact objects are shared.
			mContactsList = (List<LDAPContact>) contactsList.clone();
		} else {
			mContactsList = null;
		}
		super.notifyDataSetChanged();
	}
}
