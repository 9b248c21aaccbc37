/*
 * Shows a modal dialog listing every line that is ringing, so the user can pick one and accept it
 * as audio or video, or reject it. The constructor builds the view and fills the list through
 * refreshView, which also picks the last ringing line as the shared selection in
 * StateCache.mCheckedLine. Row taps change that selection and the visible buttons, and the button
 * handlers act on whatever line is selected. A background view passed in is shown while the dialog
 * is up and hidden on dismiss. While attached to a window, a receiver redraws the list when a
 * listed line's call info is refreshed.
 */
package com.garnelio.phone.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so the buttons route to onClick and the list rows route to
 * onItemClick.
 */
public class RingingAlertDialog extends AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	public static final int MODE_LIST = 1;
	public static final int MODE_NORMAL = 2;
	/**
	 * Set after the first accept goes through, so further taps on either accept button send no
	 * second accept event; the reject path neither checks nor resets it.
	 */
	private boolean mIsAccept = false;
	private Context mContext;
	private View mBlurredBg;
	private View mView;
	private ListView mListView;
	private Button mBtnAccept_Audio;
	private Button mBtnAccept_Video;
	private Button mBtnReject;
	private Button mBtnReject2;//when incoming call is video
	private RingingAdapter mRingingAdapter;
    /**
     * Rebuilt by refreshView and read directly by the adapter, so each change must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<LineObj> mRingingObjs = new ArrayList<LineObj>();
    /**
     * Only used to choose between the conference and the plain blurred background when the dialog
     * shows; may be null.
     */
    private LineObj mCurrentLine;
	public RingingAlertDialog(Context context, int theme) {
		super(context, theme);
	    
	}
	
	/**
	 * Order matters: createView must run before refreshView, because refreshView updates the
	 * buttons and adapter that createView creates. blurredView must not be null, since both
	 * listeners and dismiss touch it.
	 */
	public RingingAlertDialog(Context context, View blurredView, LineObj currentLine, OnDismissListener onDismissListener) {
		super(context);
		mContext = context;
		mBlurredBg = blurredView;
        mCurrentLine = currentLine;
		createView();
		refreshView();
		// Wraps the caller's listener so the blurred background is hidden before the caller reacts
		// to the dismissal.
		setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mBlurredBg.setVisibility(View.GONE);
                onDismissListener.onDismiss(dialog);
            }
        });
		setOnShowListener(new OnShowListener() {
            
            @Override
            public void onShow(DialogInterface arg0) {
                // The theme attribute is resolved to a drawable at show time, so the background
                // follows the current theme; a conference line gets its own attribute.
                int viewattrId = R.attr.callview_blurred_bg;
                if(mCurrentLine != null && mCurrentLine.isInConference()){
                    viewattrId = R.attr.conf_blurred_bg;
                }
                mBlurredBg.setBackgroundResource(ColorDrawableUtils.getThemeAttrResourceId(getContext(), viewattrId));
                mBlurredBg.setVisibility(View.VISIBLE);
            }
        });
		// Touches outside do not cancel, so the dialog closes only through dismiss or cancel paths
		// such as back.
		setCanceledOnTouchOutside(false);
	}
	
    /**
     * Switches the button set. A video call shows separate audio and video accept buttons and the
     * second reject button, and relabels the audio button. An audio call shows one accept button
     * and the first reject button. Called whenever the selected line changes.
     */
    private void acceptType(boolean isVideo) {
		if (isVideo) {
			mBtnReject.setVisibility(View.GONE);
			mBtnReject2.setVisibility(View.VISIBLE);
			mBtnAccept_Video.setVisibility(View.VISIBLE);
	    	mBtnAccept_Audio.setText(R.string.acceptaudio);
		}else{
			mBtnReject.setVisibility(View.VISIBLE);
			mBtnReject2.setVisibility(View.GONE);
			mBtnAccept_Video.setVisibility(View.GONE);
	    	mBtnAccept_Audio.setText(R.string.accept);
		}
	}
	
	@Override
	public void dismiss() {
		// Hides the background here as well as in the dismiss listener, so it disappears as soon
		// as dismiss is called.
		mBlurredBg.setVisibility(View.GONE);
		super.dismiss();
	}
	
	
	   /**
	    * Redraws the rows only when the refreshed line is one listed here; updates for other lines
	    * are ignored.
	    */
	   private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if ("com.garnelio.refresh_callview_info".equals(action)) {
	                int lineId = intent.getIntExtra("lineId",-1);
	                LineObj lineObj = LineStatusBase.instance().getLineObj(lineId);
	                if(mRingingObjs.contains(lineObj) && mRingingAdapter != null)
	                    mRingingAdapter.notifyDataSetChanged();
	            }
	        }

	    };
	   
    /**
     * Paired with the registration in onAttachedToWindow; an exception from unregistering is
     * caught and only printed.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            getContext().unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Registered on attach rather than in the constructor, so each registration is matched by the
     * unregister on detach.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter ifilter = new IntentFilter("com.garnelio.refresh_callview_info");
        mContext.registerReceiver(mBroadcastReceiver, ifilter);
    }
	
	/**
	 * Inflates the content view once; show sets it as the content. The list selector tints pressed
	 * rows with the default color from settings.
	 */
	private void createView() {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.ringing_dialog_view_layout, null);
		mBtnAccept_Audio = (Button)mView.findViewById(R.id.accept_audio);
        mBtnAccept_Audio.setOnClickListener(this);
        mBtnReject = (Button)mView.findViewById(R.id.reject);
        mBtnReject.setOnClickListener(this);
        mBtnAccept_Video = (Button)mView.findViewById(R.id.accept_video);
        mBtnAccept_Video.setOnClickListener(this);
        mBtnReject2 = (Button)mView.findViewById(R.id.reject2);
        mBtnReject2.setOnClickListener(this);
        mListView = (ListView)mView.findViewById(R.id.incomingcalllist);
        mListView.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(mContext, ColorsController.getDefaultColor(mContext)));
        mRingingAdapter = new RingingAdapter(mContext);
        mListView.setAdapter(mRingingAdapter);
        mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void show() {
		super.show();
		// Called after super.show, so the inflated view replaces whatever content AlertDialog
		// installed while being created.
		setContentView(mView);
		getWindow().setGravity(Gravity.CENTER);
	}
	
	public void refreshView() {
		mRingingObjs.clear();
        for (int i=0; i<LineStatusBase.MAX_LINE_COUNT; i++) {
            LineObj obj = LineStatusBase.instance().getLineObj(i);
            // state 2: incoming call ringing
            if (obj.getState() == 2) {
                mRingingObjs.add(obj);
            }
        }
        if (mRingingObjs.size() > 0) {
            StateCache.mCheckedLine = mRingingObjs.get(mRingingObjs.size()-1);
            acceptType(StateCache.mCheckedLine.mIsVideoComming);
        }
        mRingingAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches the row's views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ItemHolder {
		TextView name;
		ImageView radio;
	}
	/**
	 * Reads the dialog's mRingingObjs directly; getItem and getItemId return fixed values, so
	 * clicks use the row position.
	 */
	private class RingingAdapter extends BaseAdapter {
		private Context mContext;
		
		public RingingAdapter(Context ct) {
			mContext = ct;
		}
        @Override
        public int getCount() {
        	return mRingingObjs.size();
        }
        
        @Override
        public Object getItem(int arg0) {
        	return null;
        }
        
        @Override
        public long getItemId(int arg0) {
        	return 0;
        }
        
        @Override
        public View getView(int pos, View convertView, ViewGroup arg2) {
        	ItemHolder holder;
        	if (convertView == null) {
        		convertView = LayoutInflater.from(mContext).inflate(R.layout.ringing_dialog_view_item, null);
        		holder = new ItemHolder();
        		holder.name = (TextView)convertView.findViewById(R.id.name);
        		holder.radio = (ImageView)convertView.findViewById(R.id.radio_btn);
        		// The radio background uses tinted selected and unselected drawables, and
        		// setSelected below switches between them.
        		SDKVersionWrapper.instance().setBackgroundDrawable(holder.radio, ColorDrawableUtils.getSelectedStateListDrawableWithColorOriginal(mContext,
		                R.drawable.radio_btn_off, R.drawable.radio_btn_on, ColorsController.getDefaultColor(mContext)));
        		convertView.setTag(holder);
        	}else {
        		holder = (ItemHolder)convertView.getTag();
        	}
        	LineObj lineobj = mRingingObjs.get(pos);
        		holder.name.setText(getContext().getString(R.string.incomingcall)+"("+lineobj.getCallerName()+")");
        	// Identity comparison with the shared selection, so only that exact LineObj instance
        	// shows as checked.
        	if (mRingingObjs.get(pos) == StateCache.mCheckedLine) {
        		holder.radio.setSelected(true);
        	}else {
        		holder.radio.setSelected(false);
        	}
            return convertView;
        }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.accept_audio:
			if (!mIsAccept) {
				if (StateCache.mCheckedLine == null || StateCache.mCheckedLine.getLineId() < 0 || StateCache.mCheckedLine.getLineId() >= LineStatusBase.MAX_LINE_COUNT) {
					break;
				}
				LineStatusBinder.instance().holdOtherLine(StateCache.mCheckedLine.getLineId());
				StateCache.mCheckedLine.mIsAccept = true;
				com.garnelio.common.Log.i("accept line:"+StateCache.mCheckedLine.getLineId());
				PhoneEventHandler.handleEvent(73, StateCache.mCheckedLine.getLineId(), true, 0);
				mIsAccept = true;
			}
			break;
		case R.id.accept_video:
			if (!mIsAccept) {
				if (StateCache.mCheckedLine == null || StateCache.mCheckedLine.getLineId() < 0 || StateCache.mCheckedLine.getLineId() >= LineStatusBase.MAX_LINE_COUNT) {
					break;
				}
				LineStatusBinder.instance().holdOtherLine(StateCache.mCheckedLine.getLineId());
				StateCache.mCheckedLine.mIsAccept = true;
				com.garnelio.common.Log.i("accept line:"+StateCache.mCheckedLine.getLineId());
				PhoneEventHandler.handleEvent(73, StateCache.mCheckedLine.getLineId(), false, 0);
				mIsAccept = true;
			}	
			break;
		// Reject has no mIsAccept guard. It marks the LineStatusBase object for the selected id as
		// rejected, sends event 21 and clears the shared selection. After that, accept taps do
		// nothing until a row is picked or refreshView runs.
		case R.id.reject:
		case R.id.reject2:
			if (StateCache.mCheckedLine == null 
					|| StateCache.mCheckedLine.getLineId() < 0 
					|| StateCache.mCheckedLine.getLineId() >= LineStatusBase.MAX_LINE_COUNT) {
				break;
			}
			LineObj lineObj = LineStatusBase.instance().getLineObj(StateCache.mCheckedLine.getLineId());
			lineObj.setReject(true);
			PhoneEventHandler.handleEvent(21, StateCache.mCheckedLine.getLineId());
			StateCache.mCheckedLine = null;
			break;

		}
		
	}

	/**
	 * Makes the tapped row the shared selection, redraws the rows so its radio shows as checked,
	 * and switches the buttons to that line's call type.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		StateCache.mCheckedLine = mRingingObjs.get(position);
		mRingingAdapter.notifyDataSetChanged();
		acceptType(mRingingObjs.get(position).mIsVideoComming);
	}

}
