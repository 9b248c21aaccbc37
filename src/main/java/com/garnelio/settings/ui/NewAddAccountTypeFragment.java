/*
 * Builds the add-account chooser as a two-partition list: a fixed partition of four entries and a
 * second partition filled from VoIP provider data fetched off the UI thread. onCreate starts the
 * background fetch. Its result reaches mHandler on the main thread, is stored in mVoipData, sets
 * mLoadFinish and triggers a redraw. Rows are created by newChildView, reused through getItemView
 * by their "0"/"1" tag and filled by bindChildView, while taps go through onItemClick to the QR
 * activity or to replacement fragments shown via HomeActivity. mImageFetcher loads provider logos
 * and is paused and flushed with the fragment's lifecycle.
 */
package com.garnelio.settings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.fenletro.app.zxing.ui.QRCodeActivity;
import com.garnelio.HomeActivity;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.image.ImageFetcher;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.preference.BasePreference;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.voip.entity.VoipAccount;
import com.garnelio.voip.entity.VoipAccountHelper;
import com.garnelio.voip.entity.VoipData;

import java.util.List;

/**
 * Two-partition list for picking how to add an account. Partition 0 holds fixed entries: camera
 * scan, QR picture, plain SIP account and IP video talk. Partition 1 lists VoIP providers loaded in the
 * background.
 */
public class NewAddAccountTypeFragment extends BaseHeaderFragment {
    /**
     * Request code for both QR activity launches; onActivityResult matches on it to close this
     * screen after a successful scan.
     */
    private static final int QRCODE_REQUESTCODE = 101235;
    private ImageFetcher mImageFetcher;
    private VoipData mVoipData;
    /**
     * Stays false until the background load has delivered a result, even a null one, so
     * bindChildView can tell "loading" from "load failed" when no provider item exists.
     */
    private boolean mLoadFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageFetcher = VoipAccountHelper.instanceImageFetcher(getActivity());

        // Provider data is loaded on a worker thread and handed back through mHandler, so the
        // fields the adapter reads are only written on the main thread.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                // The fetched data, possibly null, travels to the handler as msg.obj with what =
                // 0.
                VoipData data = VoipAccountHelper.getVoipData(getActivity());
                Message msg = new Message();
                msg.what = 0;
                msg.obj = data;
                mHandler.sendMessage(msg);
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Re-enables image tasks that onPause told to exit early, and redraws so logos skipped
        // while paused are requested again.
        mImageFetcher.setExitTasksEarly(false);
        notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Work is unpaused and then flagged to exit early, and the cache is flushed while the
        // fragment is not visible.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Created on the fragment's thread; message 0 carries the loaded VoipData, and any other what
     * value is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                mVoipData = (VoipData) msg.obj;
                mLoadFinish = true;
                notifyDataSetChanged();
                break;
            }
        }
    };
    
    /**
     * Sizes the request to the view's current width and height, which are 0 if the view has not
     * been laid out yet.
     */
    private void loadImage(String data, ImageView imageView) {
        mImageFetcher.setImageSize(imageView.getWidth(), imageView.getHeight());
        mImageFetcher.loadImage(data, imageView);
    }

    @Override
    public void bindChildView(View v, int partition, int position) {
        // Partition 0 rows get their content when created or reused in getItemView, so only
        // provider rows are bound here.
        if (partition != 0) {
            ImageView iv = (ImageView) v.findViewById(R.id.logo_icon);
            TextView tv = (TextView) v.findViewById(R.id.title);

            // Clears the recycled row first so a reused view never keeps a previous provider's
            // logo or name.
            iv.setImageBitmap(null);
            tv.setText("");

            VoipAccount va = getVoipAccountItem(position);
            if (va != null) {
                tv.setText(va.getProviderName());
                loadImage(va.getIconUrl(), iv);
            } else {
                if (mLoadFinish) {
                    tv.setText(R.string.load_failed);
                } else {
                    tv.setText(R.string.loading);
                }
            }
        }
    }

    @Override
    public void bindPartitionView(View v, int partition) {
        TextView tv = (TextView) v.findViewById(android.R.id.title);
        if (tv != null) {
            if (partition == 0) {
                tv.setText(R.string.generic_account);
            } else {
                tv.setText(R.string.voip_provider);
            }
        }
    }

    @Override
    public int getHeaderCount() {
        return 2;
    }

    /**
     * Returns null when data is not loaded, the list is null, or position is at or beyond the list
     * size; callers treat null as a placeholder row or an ignored tap.
     */
    private VoipAccount getVoipAccountItem(int position) {

        List<VoipAccount> list = null;
        VoipAccount va = null;

        if (mVoipData != null) {
            list = mVoipData.getVoipAccountList();
            if (list != null && position < list.size()) {
                va = list.get(position);
            }
        }

        return va;
    }
    

    @Override
    public int getChildCount(int partition) {
        // Default of 1 keeps one placeholder row in partition 1 while data or its list is missing,
        // whereas a loaded empty list gives 0 rows. Example: null data gives 1 row reading
        // loading; a list of 3 providers gives 3 rows.
        int count = 1;

        if (partition == 0) {
            // Must match the four titles in newChildView and getItemView and the four branches of
            // onItemClick.
            count = 4;
        } else {
            if (mVoipData != null && mVoipData.getVoipAccountList() != null) {
                count = mVoipData.getVoipAccountList().size();
            }
        }
        return count;
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the scanner only if PermissionUtil reports the permissions held and the request
        // code is the one onItemClick used for the camera entry.
        boolean ret = PermissionUtil.checkSelfPermission(permissions, getActivity());
        if (ret && requestCode == 1000101) {
            toCodeActivity();
        }
    }

    private void toCodeActivity() {
        Intent intent = new Intent(getActivity(), QRCodeActivity.class);
        // Differs from the picture entry's launch only in "direct_scan" being true.
        intent.putExtra("direct_scan", true);
        intent.putExtra("scan_account", true);
        startActivityForResult(intent, QRCODE_REQUESTCODE);
    }
 
    @SuppressLint("NewApi")
    @Override
    public int onItemClick(AdapterView<?> parent, int partition, int position) {
        // Partition 0 positions: 0 camera scan (needs camera permission), 1 QR picture, 2 plain
        // SIP account with no provider, 3 IP video talk. The returned value is always 0.
        if (partition == 0) {
            if (position == 0) {
                if (PermissionUtil.hasCameraPermission(getActivity())) {
                    toCodeActivity();
                }else{
                    // Without permission the scan starts later from onRequestPermissionsResult,
                    // which checks the same 1000101 code.
                    requestPermissions(PermissionUtil.PERMISSION_CAMERA, 1000101);
                }
            } else if (position == 1) {
                Intent intent = new Intent(getActivity(), QRCodeActivity.class);
                intent.putExtra("direct_scan", false);
                intent.putExtra("scan_account", true);
                startActivityForResult(intent, QRCODE_REQUESTCODE);
            } else if (position == 2) {
                goToaddAccount(null);
            } else if (position == 3) {
                Fragment fragment = new NewAddIPTalkFragment();
                ((HomeActivity) (getActivity())).replaceFragment(this, fragment);
            }

        } else {
            // Taps on the placeholder row get null here and do nothing.
            VoipAccount va = getVoipAccountItem(position);
            if (va != null) {
                goToaddAccount(va);
            }
        }

        return 0;
    }

    /**
     * A null va opens an empty account form with no arguments. With a provider, the account is
     * passed serialized under "voipaccount", plus "isVoipList" true only when its default color is
     * non-empty.
     */
    private void goToaddAccount(VoipAccount va) {
        Fragment fragment = new NewAddAccountFragment();
        if (va != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("voipaccount", va);
            if (!TextUtils.isEmpty(va.getDefaultColor())) {
                bundle.putBoolean("isVoipList", true);
            }
            fragment.setArguments(bundle);
        }
        ((HomeActivity) (getActivity())).replaceFragment(this, fragment);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the QR activity removes this fragment, and a cancel keeps
        // the chooser. Exceptions from the immediate pop are printed and ignored.
        if(QRCODE_REQUESTCODE==requestCode && Activity.RESULT_OK ==resultCode){
            FragmentManager fragmentManager = getFragmentManager();
            try {
                fragmentManager.popBackStackImmediate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.add_account);
    }

    @Override
    public View newChildView(int partition, int position) {
        // Partition 0 rows are built from a BasePreference's own view so they match settings
        // entries, while provider rows inflate voip_item. Tag "0" or "1" records the partition for
        // reuse checks in getItemView. Returns null for partition 1 when the fragment has no
        // activity.
        View convertView = null;

        if (partition == 0) {

            BasePreference preference = new BasePreference(getActivity());
            preference.setWidgetLayoutResource(R.layout.settings_arrow);

            if (position == 0) {
                preference.setTitle(R.string.ucm_qr_code_scan);
            } else if (position==1){
                preference.setTitle(R.string.ucm_account_qr_code_picture);
            } else if(position==2){
                preference.setTitle(R.string.normal_sip_account);
            } else{
                preference.setTitle(R.string.ipvideo_talk);
            }

            // onCreateView(null) builds the preference layout without a parent, and onBindView
            // then fills it by hand from the preference.
            convertView = preference.onCreateView(null);
            onBindView(convertView, preference);
            convertView.setTag("0");
        }

        else if(getActivity() != null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.voip_item, null);

                // Background is a pressed-state drawable built from the app's default color and
                // the theme's list_item_bg color.
                int bgColor = ColorsController.getDefaultColor(getActivity());
                int color = getActivity().getResources().getColor(ColorDrawableUtils
                                    .getThemeAttrResourceId(getActivity(), R.attr.list_item_bg));
                SDKVersionWrapper.instance().setBackgroundDrawable(convertView, ColorDrawableUtils
                                    .getPressedStateListColorDrawable(getActivity(), bgColor, color));

            convertView.setTag("1");
        }
        return convertView;
    }
    
    /**
     * Copies title and summary from the preference into the view, hiding each one that is empty;
     * the icon is always hidden.
     */
    private void onBindView(View view, Preference preference) {
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if (titleView != null) {
            final CharSequence title = preference.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            final CharSequence summary = preference.getSummary();
            if (!TextUtils.isEmpty(summary)) {
                summaryView.setText(summary);
                summaryView.setVisibility(View.VISIBLE);
            } else {
                summaryView.setVisibility(View.GONE);
            }
        }
        ImageView imageView = (ImageView)view.findViewById(android.R.id.icon);
                imageView.setVisibility(View.GONE);

        view.setEnabled(false);

            int bgColor = ColorsController.getDefaultColor(getActivity());
            int color = getActivity().getResources().getColor(ColorDrawableUtils
                                .getThemeAttrResourceId(getActivity(), R.attr.list_item_bg));
            SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils
                                .getPressedStateListColorDrawable(getActivity(), bgColor, color));

        if (titleView != null) {
            // Lets long titles wrap onto several lines.
            titleView.setSingleLine(false);
        }
    }

    @Override
    public View getItemView(int partition, List<Object> listItem, int position, View convertView, ViewGroup parent) {
        View cV = null;
        // A recycled view is reused only if its tag matches the partition; otherwise a fresh view
        // is built. Reused partition 0 rows need their title reset, since each title was fixed
        // when the row was created.
        if (convertView == null) {
            cV = newChildView(partition, position);
        } else {
            String tag = (String) convertView.getTag();
            if (partition == 0) {
                if (TextUtils.equals(tag, "0")) {
                    cV = convertView;
                    TextView titleView = (TextView) cV.findViewById(android.R.id.title);
                    if (titleView != null) {
                        // Same position-to-title mapping as newChildView.
                        titleView.setText(position == 0 ? R.string.ucm_qr_code_scan
                                : position == 1 ? R.string.ucm_account_qr_code_picture
                                : position == 2 ? R.string.normal_sip_account
                                : R.string.ipvideo_talk);
                    }
                } else {
                    cV = newChildView(partition, position);
                }
            } else {
                if (TextUtils.equals(tag, "1")) {
                    // Provider rows are reused as they are; bindChildView fills their content.
                    cV = convertView;
                } else {
                    cV = newChildView(partition, position);
                }
            }
        }

        return cV;
    }

}
