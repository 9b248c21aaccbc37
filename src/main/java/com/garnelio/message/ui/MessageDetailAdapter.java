/*
 * Backs a conversation list view with a list of message entities and draws each one as an outgoing
 * or incoming bubble. The list is held by reference, so callers that pass it in see its changes.
 * In select mode the chosen rows are kept as positions in a SparseBooleanArray, with a separate
 * running count. updateMessageState and removeAll post to a Handler, so their list change and
 * refresh run later on that handler's thread. add, addAll and clear change the list at once.
 * getView reuses a row only when its cached message type matches, and it rebinds links, the state
 * icon and the time header on every call.
 */
package com.garnelio.message.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.TimeUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.FrameImageView;
import com.garnelio.message.OwnLinkMovementMethod;
import com.garnelio.message.entity.MessageDetailEntity;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailAdapter extends BaseAdapter{
	private Context mContext;
    private static final int MESSAGE_UPDATE_MSGSTATE = 0;
    private static final int MESSAGE_DELETE = 1;
    private static final int MESSAGE_ADD = 2;
    private static final int MESSAGE_CLEAR = 3;
	private List<MessageDetailEntity> mMessageDetailEntities;
	/**
	 * Keyed by list position, not by entity, so inserting rows needs the keys moved, as addAll
	 * does in select mode.
	 */
	private SparseBooleanArray mSparseBooleanArray = new SparseBooleanArray();
	public static final int MODE_NORMAL = 1;
	public static final int MODE_SELECT = 2;
	private int mMode = MODE_NORMAL;
	private int mSelectCount = 0;
	
	public MessageDetailAdapter(Context context) {
		this(context, new ArrayList<MessageDetailEntity>());
	}
	
	public MessageDetailAdapter(Context context,List<MessageDetailEntity> messageDetailEntities) {
		mContext = context;
		mMessageDetailEntities = messageDetailEntities;
	}
	
	public void updateMessageEntity(List<MessageDetailEntity> messageDetailEntities){
	}
    public void updateMessageState(MessageDetailEntity entity){
        Message msg = Message.obtain();
        msg.obj = entity;
        msg.what = MESSAGE_UPDATE_MSGSTATE;
        handler.sendMessage(msg);
    }
    /**
     * Each message code runs its own change on the list and then calls notifyDataSetChanged; a
     * MESSAGE_ADD arg1 of -1 means append.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            if(msg.what == MESSAGE_UPDATE_MSGSTATE){
            	MessageDetailEntity mde = (MessageDetailEntity) msg.obj;
            	// Matches by id and copies only the state, so every entry with that id is updated.
            	for(MessageDetailEntity temp : mMessageDetailEntities){
            		if(temp.getId() == mde.getId()){
            			temp.setMsgState(mde.getMsgState());
            		}
            	}
            	notifyDataSetChanged();
            }
            if(msg.what == MESSAGE_DELETE){
                @SuppressWarnings("unchecked")
				List<MessageDetailEntity> messageDetailEntities = (List<MessageDetailEntity>) msg.obj;
                // Uses the entities' equals to decide which entries go.
                mMessageDetailEntities.removeAll(messageDetailEntities);
                notifyDataSetChanged();
            }  
            if(msg.what == MESSAGE_CLEAR){
                mMessageDetailEntities.clear();
                notifyDataSetChanged();
            }
            if(msg.what == MESSAGE_ADD){
            	MessageDetailEntity entity = (MessageDetailEntity) msg.obj;
            	int pos = msg.arg1;
                if(pos != -1){
                    mMessageDetailEntities.add(pos, entity);
                }else{
                    mMessageDetailEntities.add(entity);
                } 
                notifyDataSetChanged();
            }
        };
    };
    /**
     * Any mode switch drops the old selection; entering select mode starts with only the given
     * position selected and a count of 1.
     */
    public void setMode(int mode,int position){
    	mMode = mode;
    	mSparseBooleanArray.clear();
    	if(mMode == MODE_SELECT){
    		mSparseBooleanArray.put(position, true);
    		mSelectCount = 1;
    	}else{
    		mSelectCount = 0;
    	}
    	notifyDataSetChanged();
    }
    public int getMode(){
    	return mMode;
    }
    public void clickItem(int position){
    	// SparseBooleanArray.get returns false for an unset key, so the first click on a row
    	// selects it. No refresh is called here.
    	mSparseBooleanArray.put(position, !mSparseBooleanArray.get(position));
        Log.i("SparseBooleanArraySize",""+mSparseBooleanArray.size());
    	if(mSparseBooleanArray.get(position)){
    		mSelectCount++;
    	}else{
    		mSelectCount--;
    	}
    }
    
    public void selectAll(){
        // Marks positions 0..getCount()-1 and sets the count to match.
        for (int position = 0; position < getCount(); position++){
            mSparseBooleanArray.put(position, true);
        }
        mSelectCount = getCount();
        notifyDataSetChanged();
    }
    
    public void unselectAll(){
        for (int position = 0; position < getCount(); position++){
            mSparseBooleanArray.put(position, false);
        }
        mSelectCount = 0;
        notifyDataSetChanged();
    }
    
    public int getSelectCount(){
    	return mSelectCount;
    }
    /**
     * Returns the selected entity with the lowest position, or null if none is selected.
     */
    public MessageDetailEntity getFirstSelectItem(){
    	MessageDetailEntity tempMessageDetailEntity = null;
        for(int i = 0; i < mMessageDetailEntities.size(); i++){
        	tempMessageDetailEntity = mMessageDetailEntities.get(i);
            if(mSparseBooleanArray.get(i)){
            	return tempMessageDetailEntity;
            }
        }
        return null;
    }
    public List<MessageDetailEntity> getSelectItems(){
    	List<MessageDetailEntity> tempMessageDetailEntities = new ArrayList<MessageDetailEntity>();
    	MessageDetailEntity tempMessageDetailEntity = null;
        for(int i = 0; i < mMessageDetailEntities.size(); i++){
        	tempMessageDetailEntity = mMessageDetailEntities.get(i);
            if(mSparseBooleanArray.get(i)){
                tempMessageDetailEntities.add(tempMessageDetailEntity);
            }
        }
        return tempMessageDetailEntities;
    }
    public void removeAll(List<MessageDetailEntity> messageDetailEntities){
        Message msg = Message.obtain();
        msg.what = MESSAGE_DELETE;
        msg.obj = messageDetailEntities;
        handler.sendMessage(msg); 
    }
    /**
     * Runs on the calling thread straight away, unlike removeAll; -1 appends.
     */
    public void add(int position,MessageDetailEntity messageDetailEntity){
    	if(position != -1){
    		mMessageDetailEntities.add(position, messageDetailEntity);
    	}else{
    		mMessageDetailEntities.add(messageDetailEntity);
    	}
    	notifyDataSetChanged();
    }
    /**
     * Each entity is inserted at the same position, so a non-negative position reverses their
     * order: adding [a, b] at 0 to [x] gives [b, a, x].
     */
    public void addAll(int position,List<MessageDetailEntity> messageDetailEntities){
    	if(mMode == MODE_SELECT){
    		// Shift the selected positions by the number of added entities
    		for(int i = mMessageDetailEntities.size() - 1;i >= 0;i--){
        		// Walking downward lets each mark move up without overwriting one not yet moved.
        		// With {0, 2} selected and 3 entities added, 2 moves to 5, then 0 moves to 3.
        		if(mSparseBooleanArray.get(i)){
        			mSparseBooleanArray.put(i, false);
        			mSparseBooleanArray.put(messageDetailEntities.size()+i, true);
        		}
        	}
        }
    	for(MessageDetailEntity mde : messageDetailEntities){
    		// Entities with state 6 are skipped.
    		if(mde.getMsgState() != 6){
    			if(position != -1){
    				mMessageDetailEntities.add(position, mde);
    			}else{
    				mMessageDetailEntities.add(mde);
    			}
    		}
    	}
    	notifyDataSetChanged();
    }
    public void clear(){
    	mMessageDetailEntities.clear();
    	notifyDataSetChanged();
    }
    /**
     * Returns -1 for a view with no holder, so that view is normally inflated again.
     */
    private int getType(View view){
    	ViewHolder holder = (ViewHolder)view.getTag();
    	int result = -1;
    	if(holder != null){
    		result = holder.mType;
    	}
        return result;
    }
    private LayoutInflater inflater;
    private LayoutInflater getInflater(){
    	if(inflater == null){
    		// The context must be an Activity, or the cast throws.
    		inflater = ((Activity)mContext).getLayoutInflater();
    	}
    	return inflater;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageDetailEntity entity = mMessageDetailEntities.get(position);
		// Message type 2 takes the outgoing layout and any other type the incoming one. A recycled
		// view is kept only when its layout matches.
		if(convertView != null && (getType(convertView) == entity.getMsgType())){
			
		}else{
			if(entity.getMsgType() == 2){
				convertView = getInflater().inflate(R.layout.message_detail_out_item, null);
			}else{
				convertView = getInflater().inflate(R.layout.message_detail_in_item, null);
			}
			ViewHolder holder = new ViewHolder();
			// The new view is not attached yet, so getRootView returns the inflated root, which
			// must be a LinearLayout.
			holder.mRootLayout = (LinearLayout) convertView.getRootView();
			holder.mContent = (TextView) (convertView.findViewById(R.id.message_textview_detail_content));
			holder.mTimeView = (TextView) convertView.findViewById(R.id.message_textview_time);
			holder.mCheckBox = (ImageView) convertView.findViewById(R.id.message_checkbox_selected);
			holder.mMessageState = (FrameImageView) convertView.findViewById(R.id.message_state);
			convertView.setTag(holder);
		}

        if(entity.getMsgType() == 2){
        	((ViewHolder)convertView.getTag()).mContent.setBackgroundResource(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.message_out_bg));
        }else{
        	((ViewHolder)convertView.getTag()).mContent.setBackgroundResource(ColorDrawableUtils.getThemeAttrResourceId(mContext, R.attr.message_in_bg));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.mContent.setText(entity.getContent());
        holder.mContent.invalidate();
        // Records the type used by getType on the next reuse.
        holder.mType = entity.getMsgType();
        // The activated state shows selection only in select mode; normal mode always clears it.
        holder.mRootLayout.setActivated(mMode == MODE_SELECT?mSparseBooleanArray.get(position):false);
        if(mMode == MODE_NORMAL){
        	holder.mCheckBox.setVisibility(View.GONE);
            // Normal mode links URLs, emails and, with both permissions granted, phone numbers.
            // OwnLinkMovementMethod handles taps on them.
            Linkify.addLinks(holder.mContent, Linkify.WEB_URLS);
            if(PermissionUtil.hasContactPermission(mContext) && PermissionUtil.hasPhonePermission(mContext)){
                Linkify.addLinks(holder.mContent, Patterns.PHONE, "");
            }
            Linkify.addLinks(holder.mContent, Patterns.EMAIL_ADDRESS, "");
            holder.mContent.setMovementMethod(OwnLinkMovementMethod.getInstance_2());
            holder.mContent.setPressed(false);
        }else{
        	holder.mCheckBox.setVisibility(View.VISIBLE);
        	SDKVersionWrapper.instance().setBackgroundDrawable(holder.mCheckBox, 
        			ColorDrawableUtils.getSelectedStateListDrawableWithColorOriginal(
        					mContext, R.drawable.check_box_normal,R.drawable.check_box_selected, ColorsController.getIconColor(mContext)));
            Linkify.addLinks(holder.mContent, Linkify.WEB_URLS);
            if(PermissionUtil.hasContactPermission(mContext) && PermissionUtil.hasPhonePermission(mContext)){
                Linkify.addLinks(holder.mContent, Patterns.PHONE, "tel:");
            }
            Linkify.addLinks(holder.mContent, Patterns.EMAIL_ADDRESS, "mailto:");
            // In select mode the movement method is removed, so the text does not handle link
            // taps.
            holder.mContent.setMovementMethod(null);
        }
        holder.mCheckBox.setSelected(mSparseBooleanArray.get(position));
        holder.mCheckBox.setClickable(false);
		if(holder.mMessageState != null){
			// Reset first because recycled rows keep the previous message's icon. States 1 and 2
			// show the sending animation and 4 the success icon. State 3 shows the fail icon, and
			// so does 257 on an outgoing message; every other state shows none.
			holder.mMessageState.setBackgroundColor(Color.TRANSPARENT);
			holder.mMessageState.setImageResource(0);
	        if(entity.getMsgState() == 1 || entity.getMsgState() == 2){
	        	holder.mMessageState.setImageResource(R.anim.message_sending);
	        }
	        if(entity.getMsgState() == 4){
	            holder.mMessageState.setImageResource(R.drawable.message_send_successful);
	        }
	        if(entity.getMsgState() == 3 || 
	        		(entity.getMsgState() == 257 && entity.getMsgType() == 2)){
        		holder.mMessageState.setImageResource(R.drawable.message_send_fail);
	        }
		}
        // Hidden by default so a recycled row does not keep an old time.
        holder.mTimeView.setVisibility(View.GONE);
        convertView.setTag(holder);
        // Show the time when more than five minutes passed since the previous message
        if (position != 0) {
        	MessageDetailEntity preEntity = mMessageDetailEntities.get(position - 1);
            if(preEntity != null){
                // 1000 * 60 * 5 is 300000 ms: a gap of 300001 ms shows the time, while exactly
                // 300000 does not.
                if (entity.getUpdateTime() - preEntity.getUpdateTime() > 1000 * 60 * 5) {
                	holder.mTimeView.setVisibility(View.VISIBLE);
                	holder.mTimeView.setText(TimeUtils.formatDate(mContext, entity.getUpdateTime()));
                }
            }
        } else {
        	// The first row always shows its time.
        	holder.mTimeView.setVisibility(View.VISIBLE);
        	holder.mTimeView.setText(TimeUtils.formatDate(mContext, entity.getUpdateTime()));
        }
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessageDetailEntities.get(position);
	}

	@Override
	public int getCount() {
		int count = 0;
		// A null list counts as empty.
		if(mMessageDetailEntities != null){
			count = mMessageDetailEntities.size();
		}
		return count;
	}
	/**
	 * Caches the looked-up child views; mType records the message type the row was built for.
	 */
	private class ViewHolder{
		public int mType;
		public LinearLayout mRootLayout;
		public TextView mContent;
		public TextView mTimeView;
		public ImageView mCheckBox;
		public FrameImageView mMessageState;
	}
}
