/*
 * Shows the details of one LDAP contact passed in the "contact" argument. onCreateView sets up the
 * top bar with a single add-to-contacts menu item and fills a ListView through the inner
 * LdapDataListAdapter. That list has a photo-and-name header row, then one row per name entry,
 * then one row per phone entry. Call, video-call and message buttons on phone rows carry their
 * number in the view tag and start a call through DialUtils or open NewMessageDetailActivity.
 * Adding the contact runs LDAPUtil.addContact once contacts permission is held, or after the
 * request made with code 1000005 is granted. The fragment registers as a panel slide listener in
 * onCreateView and unregisters in onDestroyView, and it closes the menu popup when hidden or when
 * the panel opens.
 */
package com.garnelio.contacts.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.SlidingBaseActivity;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.common.view.SimpleSlidingPaneLayout;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.ldap.LDAPContact;
import com.garnelio.ldap.LDAPUtil;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.manager.DialUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LdapContactDetailFragment extends Fragment implements SimpleSlidingPaneLayout.PanelSlideListener{

	private static final String TAG = "LdapContactDetailFragment";
	private Context mContext;
	
	private LDAPContact mLdapContact;
	private long mPhotoId;
	/**
	 * Taken from the LDAP contact's name in onCreateView and shown in the header row.
	 */
	private String mDisplayName;
	private String mPhotoUri;
	
	private ListView mListView;
    private View mView;
    private LdapDataListAdapter mDataListAdapter;
    private SimpleOptionView mTopbar;
    
    
    private void showToast(int stringId) {
    	Toast.makeText(getActivity(), stringId, 0).show();
    }
    
    @Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        // The activity is cached here; the menu text and the list adapter both read resources
        // through it.
        mContext = getActivity();
        
    }
    
    @SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		
		if (!PermissionUtil.checkSelfPermission(permissions, getActivity())) {
			return;
		}
		
		switch (requestCode) {
		// Matches the request code passed to requestPermissions in the menu handler, so a grant
		// completes that pending add.
		case 1000005:
			addToContacts();
			break;
		}
	}

	
	private void addToContacts() {
		if (null != mLdapContact) {
			LDAPUtil.addContact(mContext, mLdapContact);
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The contact is expected under the key "contact"; the next line dereferences it, so
            // the fragment must be created with that argument set.
            mLdapContact = (LDAPContact) getArguments().getSerializable("contact");
        }
        mDisplayName = mLdapContact.getContactName();
     
        mView = inflater.inflate(R.layout.contact_detail_fragment, null);
        
        mTopbar = (SimpleOptionView) mView.findViewById(R.id.topbar);
        
        mTopbar.setTitle(R.string.detail);
        mTopbar.setBackOption(true);
        // The click handler works by position, which follows the order of getMenuItemList;
        // position 0 is its only item.
        mTopbar.setMoreOption(true, getMenuItemList(),
        		new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTopbar.hidePopupWindow();
				switch (position) {
				case 0:
					// If permission is already held the contact is added at once; otherwise
					// onRequestPermissionsResult finishes the add after the grant.
					if(PermissionUtil.hasContactPermission(getActivity())){
						addToContacts();
					}else{
						requestPermissions(PermissionUtil.PERMISSION_CONTACTS, 1000005);
					}
					break;
				default:
					break;
				}
			}
		});
        
        mListView = (ListView) mView.findViewById(R.id.listview);
        // The adapter places the names map's entries before the phone numbers map's entries.
        mDataListAdapter = new LdapDataListAdapter(mContext, mLdapContact.getNames(), mLdapContact.getPhoneNumbers());
        mListView.setAdapter(mDataListAdapter);
        
    	// Registration lets onPanelOpened close the popup; onDestroyView removes the same
    	// listener.
    	if (getActivity() instanceof SlidingBaseActivity) {
			((SlidingBaseActivity)getActivity()).addPanelSlideListener(this);
		}
        
        return mView;
    }
    
    private List<SimpleOptionView.MenuItem> getMenuItemList() {
    	List<SimpleOptionView.MenuItem> menuList = new ArrayList<SimpleOptionView.MenuItem>();
    	String menuText = mContext.getResources().getString(R.string.addtocontact);
		// The id is -1 because the menu listener tells items apart by position, not by id.
		SimpleOptionView.MenuItem item = new SimpleOptionView.MenuItem(-1,R.drawable.contacts_detail_more_add_contact,menuText);
		menuList.add(item);
		
    	return menuList;
    }

    private class LdapDataListAdapter extends BaseAdapter implements View.OnClickListener{

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * Entries from both maps share one list, names first; nameCount and phoneNumberCount mark
         * where each group ends.
         */
        private List<Map.Entry<String, String>> mDatas;
        private int phoneNumberCount =  0;
        private int nameCount = 0;
        private LinearLayout.LayoutParams mLayoutParams;
        
        public LdapDataListAdapter(Context context, Map<String, String> names, Map<String, String> phoneNumbers) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            mDatas = new ArrayList<Map.Entry<String, String>>();
            
            Log.i("LDAP", "names size:"+names.size());
            if (names != null) {
            	nameCount = names.size();
            	for (Map.Entry<String, String> e : names.entrySet()) {
            		Log.i("LDAP", e.getKey()+":"+e.getValue());
            		mDatas.add(e);
            	}
            }
            
            if (phoneNumbers != null) {
            	phoneNumberCount = phoneNumbers.size();
            	for (Map.Entry<String, String> e : phoneNumbers.entrySet()) {
            		mDatas.add(e);
            	}
            }
            
            // Applied to the label when the value view is hidden, so the label takes the full row
            // height.
            mLayoutParams = new LinearLayout.LayoutParams(
    				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // One extra row for the header. With 2 names and 3 numbers the count is 6: position 0
            // is the header, 1 to 2 are names and 3 to 5 are numbers.
            return mDatas.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
		@Override
        public View getView(int position, View view, ViewGroup parent) {
        	// Every call inflates a new view, so nothing set on one row can leak into another.
        	if (position == 0){
        		view = mLayoutInflater.inflate(R.layout.contact_detail_item_photo, null);
        		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        		TextView nameView = (TextView) view.findViewById(R.id.nameView);
        		// Passes the photo URI, the photo id and the contacts_detail_user drawable to
        		// ContactsDao.getRoundBitmp.
        		imageView.setImageBitmap(ContactsDao.getRoundBitmp(mContext,mPhotoUri, mPhotoId, R.drawable.contacts_detail_user));
        		nameView.setText(mDisplayName);
        	}else {
	        	// Shifted by one because the header takes position 0.
	        	Map.Entry<String,String> data = mDatas.get(position-1);
	        	
	            view = mLayoutInflater.inflate(R.layout.contacts_detail_number_item, null);
	            TextView numberType = (TextView) view.findViewById(R.id.number_type);
	            TextView numberTv = (TextView) view.findViewById(R.id.number);
	
	            ImageView callbtn =  (ImageView)view.findViewById(R.id.callbtn);
	            ImageView videocallbtn = (ImageView)view.findViewById(R.id.videocallbtn);
	
	            SDKVersionWrapper.instance().setBackgroundDrawable(callbtn, ColorHelper.getIconDrawable(mContext, R.drawable.tab_call));
	            SDKVersionWrapper.instance().setBackgroundDrawable(videocallbtn, ColorHelper.getIconDrawable(mContext, R.drawable.detail_video_call));
	            
	            ImageView messagebtn =  (ImageView)view.findViewById(R.id.messagebtn);
	            SDKVersionWrapper.instance().setBackgroundDrawable(messagebtn, ColorHelper.getIconDrawable(mContext, R.drawable.detail_messages));
	    			
				numberType.setText(data.getKey());
				numberTv.setText(data.getValue());
				
				callbtn.setOnClickListener(this);
				videocallbtn.setOnClickListener(this);
				messagebtn.setOnClickListener(this); 
				// Name rows occupy positions 1 through nameCount; with nameCount 2, positions 1
				// and 2 hide all three buttons.
				if(position < nameCount+1) {
		        	//name
		        	callbtn.setVisibility(View.GONE);
		        	messagebtn.setVisibility(View.GONE);
		        	videocallbtn.setVisibility(View.GONE);
		            // When a name value is blank, only its label is shown, stretched by
		            // mLayoutParams.
		            if (data.getValue() == null || data.getValue().toString().trim().equals("")) {
		            	numberTv.setVisibility(View.GONE);
		            	numberType.setLayoutParams(mLayoutParams);
		            }
				} else if (position < nameCount+phoneNumberCount+1){
		            //phoneNumber
		            if (data.getValue() == null || data.getValue().toString().trim().equals("")) {
		            	numberTv.setVisibility(View.GONE);
		            	numberType.setLayoutParams(mLayoutParams);
		            	callbtn.setVisibility(View.GONE);
		            	messagebtn.setVisibility(View.GONE);
		            	videocallbtn.setVisibility(View.GONE);
		            } else {
		            	// Buttons are explicitly made visible for numbered rows, and each button's
		            	// tag carries the number that onClick reads back.
		            	callbtn.setVisibility(View.VISIBLE);
		            	messagebtn.setVisibility(View.VISIBLE);
		            	videocallbtn.setVisibility(View.VISIBLE);
		                callbtn.setTag(data.getValue());
		                messagebtn.setTag(data.getValue());
		                videocallbtn.setTag(data.getValue());
		            }
				}
                
        	}
            return view;
        }
        
        @Override
        public void onClick(View v) {
            // One listener serves all three buttons and tells them apart by view id.
            switch (v.getId()) {
                case R.id.videocallbtn:
                case R.id.callbtn:
                	String phoneNumbers = (String) v.getTag();
                    
                    // Voice and video share one path; only this flag passed to DialUtils.call
                    // differs.
                    boolean is_video = v.getId() == R.id.videocallbtn;
                	// Repeated taps in quick succession are dropped.
                	if (!Utils.isFastDoubleClick()) {
                		int accountId = -1; 
                		DialUtils.call(mContext, phoneNumbers, accountId, true, is_video, true);
                	}
                    break;
                case R.id.messagebtn:
                    String number = (String) v.getTag();
                    // A null tag is ignored, and a number containing a comma is refused with a
                    // toast by hasSpecialCharacters.
                    if (number != null && !hasSpecialCharacters(number)) {
                    	int mAccountId = -1;
                    	if (!Utils.isFastDoubleClick()) {
                    		Intent intent = new Intent(getActivity(), NewMessageDetailActivity.class);
                    		MessagePair messagePair = new MessagePair(getActivity());
                    		messagePair.add(getActivity(), number, mAccountId);
                    		intent.putExtra("key_group", messagePair);
                    		// The title falls back to the raw number when no display name is found
                    		// for it.
                    		String title = ContactsDao.getDisplayNameBySipNumber(getActivity(), number);
                    		if (TextUtils.isEmpty(title)) {
                    			title = number;
                    		}
                    		intent.putExtra("key_title", title);
                    		getActivity().startActivity(intent);
                    	}
                    }
                    break;
                default:
                    break;
            }
        }
    }
    @Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		Log.i(TAG, "onHiddenChanged:" + hidden);
		if (hidden) {
			// Ensures the menu popup does not stay open while the fragment is hidden.
			mTopbar.hidePopupWindow();
		}
	}
    
    @Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop:");
	}
    
    @Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause:");
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy:");
	}
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
		Log.i(TAG, "onDestroyView:");
		// Must mirror the addPanelSlideListener call in onCreateView.
		if (getActivity() instanceof SlidingBaseActivity) {
			((SlidingBaseActivity)getActivity()).rmPanelSlideListener(this);
		}
    }
    
    private boolean hasSpecialCharacters(String number) {
		boolean specialChar = false;
		// For example, "1001,22" shows the toast and returns true, while an empty string returns
		// false without a toast.
		if (!TextUtils.isEmpty(number) && number.trim().contains(",")) {
			showToast(R.string.special_characters);
			specialChar = true;
		}
		return specialChar;
	}
	@Override
	public void onPanelSlide(View panel, float slideOffset) {
	}
	@Override
	public void onPanelOpened(View panel) {
		// Opening the sliding panel closes the menu popup.
		mTopbar.hidePopupWindow();
	}
	@Override
	public void onPanelClosed(View panel) {
	}
}
