/*
 * Renders each voicemail entry as a list row showing the account name and a (new/total) count. The
 * list is held by reference, so a caller can change it and call notifyDataSetChanged, or hand over
 * a new list through the overload. Rows are inflated once and reused, with their text views cached
 * in a ViewHolder that is stored as the view's tag.
 */
package com.garnelio.message.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.message.entity.VoiceMailDetailEntity;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.List;

public class VoiceMailDetailAdapter  extends BaseAdapter{
    private LayoutInflater mLayoutInflater;
    private List<VoiceMailDetailEntity> mVoiceMailDetailEntities;
    private Context mContext;
    private class ViewHolder{
        public TextView mContacts;
        public TextView mContent;
        public TextView mTime;
        public TextView mMessageCount;
    }
    /**
     * Pressed and normal background colours, read once from the theme in the constructor and
     * combined into a state-list drawable for every row.
     */
    private int mPressedColor;
    private int mUnressedColor;
    public VoiceMailDetailAdapter(Context context,List<VoiceMailDetailEntity> voiceMailDetailEntities){
        mLayoutInflater = LayoutInflater.from(context);
        mVoiceMailDetailEntities = voiceMailDetailEntities;
        mContext = context;
        mPressedColor =  ColorsController.getDefaultColor(mContext);
        mUnressedColor = context.getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.list_item_bg));
    }
    
    @Override
    public int getCount(){
        return mVoiceMailDetailEntities.size();
    }

    @Override
    public VoiceMailDetailEntity getItem(int position){
        return mVoiceMailDetailEntities.get(position);
    }

    @Override
    public long getItemId(int position){
        // The position doubles as the ID, so an entry's ID changes whenever rows before it are
        // added or removed.
        return position;
    }
    
    /**
     * Replaces the held list rather than copying it, so later changes to the passed list show up
     * on the next refresh.
     */
    public void notifyDataSetChanged(List<VoiceMailDetailEntity> voiceMailDetailEntities){
        mVoiceMailDetailEntities  = voiceMailDetailEntities;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.message_entity_item, null);
        }
        // A recycled view already carries its ViewHolder as its tag; only a freshly inflated view
        // needs the findViewById lookups.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if(null == holder){
            holder = new ViewHolder();
            holder.mContacts = (TextView) convertView.findViewById(R.id.message_textview_contacts);
            holder.mContent = (TextView) convertView.findViewById(R.id.message_textview_content);
            holder.mTime = (TextView) convertView.findViewById(R.id.message_textview_time);
            holder.mMessageCount = (TextView) convertView.findViewById(R.id.message_count);
            convertView.setTag(holder);
        }
        String accountName = AccountManager.instance().getAccountNameByAccountID(getItem(position).mAccountId);
        // The content line is removed from the layout, while the time keeps its space but is
        // hidden.
        holder.mContent.setVisibility(View.GONE);
        holder.mTime.setVisibility(View.INVISIBLE);
        holder.mContacts.setText(accountName);
        // A new state-list drawable is built for each row on every bind, using the two colours
        // read in the constructor.
        SDKVersionWrapper.instance().setBackgroundDrawable(convertView,ColorDrawableUtils.getPressedStateListColorDrawable(mContext,mPressedColor,mUnressedColor));
        int totalCount = getItem(position).mTotalVMail;
        int newCount = getItem(position).mNewVMail;
        // With unread messages the new count is drawn in red through HTML markup: 2 new of 5 shows
        // (2/5) with the 2 in red. Otherwise the plain text, such as (0/5), is used.
        if(newCount > 0){
            holder.mContent.getPaint().setFakeBoldText(true);
            holder.mMessageCount.setText(Html.fromHtml("(<font color=red>"
                + newCount + "</font>/" + totalCount+")"));
        }else{
            holder.mContent.getPaint().setFakeBoldText(false);
            holder.mMessageCount.setText("("+ newCount +"/" + totalCount+")");
        }
        return convertView;
    }

}
