/*
 * Creates or edits a device contact's name, phone numbers, SIP addresses, groups, ringtone and
 * photo, and writes all changes to the contacts provider in one batch. A contactId argument above
 * zero selects edit mode: ContactLoader results pass through onDetailsLoaded and setContactData
 * into mNumbersAndAddresses, group arrays and the form, and initSipOrNumbersFields builds one
 * editor row per entry. In create mode GroupListLoader supplies the groups and the rows are built
 * at once. Tapping OK runs a worker thread that appends name, group and photo operations, then
 * each row's save(), to the shared mOps list, applies it with applyBatch and reports back through
 * mHandler. Photos come from the camera or a picker, usually pass through a crop activity, and
 * reach mPhotoBytes through a background scale-and-compress step.
 */
package com.garnelio.contacts.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Log;
import com.garnelio.common.PermissionUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.contacts.BitmapUtil;
import com.garnelio.contacts.ContactLoader;
import com.garnelio.contacts.ContactPhotoUtils;
import com.garnelio.contacts.GroupListLoader;
import com.garnelio.contacts.RingtoneUtils;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.contacts.db.ContactsDao.EditType;
import com.garnelio.contacts.entity.GroupMetaData;
import com.garnelio.settings.uicontroller.ColorsController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements OnClickListener only for the photo ImageView, whose click opens the PhotoActionPopup;
 * every other view gets its own anonymous listener.
 */
public class ContactsEditFragment extends Fragment implements OnClickListener {
    /**
     * Request code for the crop activity started by the doCropPhotoAbsolutePath overloads and
     * answered in handlePhotoActivityResult.
     */
    private static final int REQUEST_CROP_PHOTO = 1003;

    private static final String TAG = "ContactsEditFragment";

    /**
     * Message.what for compressed photo bytes that setPhotoBytes sends from its worker thread; the
     * handler stores them in mPhotoBytes.
     */
    private static final int SET_PHOTO_BYTES = 1002;

    /**
     * Request code for the ringtone picker; onActivityResult only reaches its case after
     * handlePhotoActivityResult returns false.
     */
    public static final int RINGSTONE_REQUEST_CODE = 1;

    /**
     * Message.what sent by the save worker once applyBatch has run; arg1 is 1 when the batch
     * returned results and 0 otherwise.
     */
    private static final int SAVE_FINISH = 1000;

    /**
     * Message.what sent when getDisplayName finds both name fields blank, so the worker stops
     * before building any operation.
     */
    private static final int NAME_EMPTY = 1001;

    /**
     * These request codes share values with NAME_EMPTY and SET_PHOTO_BYTES without clashing, since
     * those are Message.what values. RINGSTONE_REQUEST_CODE must stay distinct from the photo
     * codes, because the photo handler sees every result first.
     */
    public static final int REQUEST_CODE_CAMERA_WITH_DATA = 1001;

    /**
     * Request code for the gallery or document picker started from onPickFromGalleryChosen.
     */
    public static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 1002;

    /**
     * Input type given to the custom label EditText in EditTypeAdapter.showDialog.
     */
    private static final int INPUT_TYPE_CUSTOM = 0x00002001;

    /**
     * Sentinel spinner item compared by identity (==), never by value; it sits first in a phone
     * row's type list when the row has a custom label, and its spinner text is that label rather
     * than a string resource.
     */
    public static final EditType CUSTOM_SELECTION = new EditType(0, 0, 0);

    /**
     * Loader id for ContactLoader; used only in edit mode and destroyed once its result arrives.
     */
    private static final int LOADER_DETAILS = 1204;

    /**
     * Loader id for GroupListLoader; used only in create mode and destroyed after its cursor has
     * been read.
     */
    private static final int LOADER_GROUPS = 1205;

    /**
     * Bundle key that carries mLookupUri from onViewCreated into the detail loader's
     * onCreateLoader.
     */
    private static final String LOADER_ARG_CONTACT_URI = "contactUri";

    private Context mContext;

    /**
     * Stays true unless the contactId argument is above zero; it picks insert or update paths in
     * the save methods, the top bar title and the result toast text.
     */
    private boolean mIsNewContact = true;

    private LayoutInflater mLayoutInflater;

    /**
     * The loaded contact, or null when the loader found none; savePhoto reads its photo id to
     * choose between update, delete and insert.
     */
    private ContactLoader.Result mContactData;

    private LinearLayout mSipEditors;

    private LinearLayout mPhoneEditors;

    /**
     * Shared batch of provider operations; the create and update methods, saveGroup, savePhoto and
     * every row's save() and delete() append to it, and the OK worker applies it at once. It is
     * cleared when applyBatch throws or back navigation fails.
     */
    private ArrayList<ContentProviderOperation> mOps;

    /**
     * One entry per editor row in both containers, plus entries read from the contact; rows
     * removed with their delete button leave the list, and the OK worker calls save() on each
     * remaining entry.
     */
    private List<NewOrUpdatedNumberOrAddress> mNumbersAndAddresses;

    private EditText mFirstName;

    private EditText mLastName;

    private Button mGroupButton;

    /**
     * Groups offered in the group dialog; after initGroup, index i here matches mGroupSelect[i]
     * and mArrayGroup[i].
     */
    private List<GroupMetaData> mAllGroups;

    /**
     * Group row ids the contact already belongs to, taken from its GroupMembership rows; saveGroup
     * compares the dialog's checks against this set, and for a new contact it stays empty, so
     * every checked group becomes an insert.
     */
    private Set<Long> mSelectedGroupIds;

    /**
     * Contacts URI built from mContactID in edit mode; the detail loader's result must report the
     * same requested URI or it is ignored.
     */
    private Uri mLookupUri;

    /**
     * Values passed under "NewSipAdress"; each becomes a SIP row in initSipOrNumbersFields, even
     * when it is a phone number.
     */
    private ArrayList<String> mNewSipOrNumberToAdd;

    private View mView;

    /**
     * Contact id from the arguments, -1 when absent; a value above zero switches to edit mode and
     * is the target of the ringtone and name updates.
     */
    private long mContactID;

    /**
     * First raw contact id seen in the loaded entities; stays 0 for a new contact, and data rows
     * added to an existing contact are attached to it.
     */
    private long mRawContactID;

    /**
     * Read from an "isDialContact" argument that newInstance does not set, so it is only true when
     * a caller supplies that key.
     */
    private boolean mIsDialContact = false;

    /**
     * Created during field initialisation, so it uses the looper of the thread that constructs the
     * fragment; worker threads hand results to the UI through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_FINISH:
                    Log.i(TAG, "save finish");
                    // Hides the keyboard before the toast and navigation, so it does not stay open
                    // over the next screen.
                    hideSoft();
                    if (mIsNewContact) {
                        if (msg.arg1 == 1)
                            showToast(R.string.add_successfully);
                        else
                            showToast(R.string.add_failed);
                    } else {
                        if (msg.arg1 == 1)
                            showToast(R.string.edit_successfully);
                        else
                            showToast(R.string.edit_failed);
                    }
                    // Only on API level N exactly, and only for edits started from the dialer, the
                    // host is cast to HomeActivity and switched to its keypad instead of going
                    // back.
                    if (mIsDialContact && Build.VERSION_CODES.N == Build.VERSION.SDK_INT) {
                        ((HomeActivity) getActivity()).doKeyPadClick();
                    } else {
                        onBackPressed();
                    }
                    break;
                case NAME_EMPTY:
                    showToast(R.string.name_null_toast);
                    break;
                // The case has no break, so it falls into default, which does nothing more.
                case SET_PHOTO_BYTES:
                    if (msg.obj != null) {
                        mPhotoBytes = (byte[]) msg.obj;
                    }
                default:
                    break;
            }

        }
    };

    /**
     * File path the cropped photo is written to; handlePhotoActivityResult compares a picked URI's
     * path with it and uses it when the crop result carries no data.
     */
    private String mCropPhotoPath;

    private void showToast(final int resId) {
        Toast.makeText(mContext, resId, 0).show();
    }

    /**
     * Builds the fragment with its arguments. A null or empty name is stored as "", and an id
     * above zero opens the contact for editing; for example, newInstance(list, 0, null) creates a
     * new contact with blank names and one SIP row per list entry.
     */
    public static ContactsEditFragment newInstance(ArrayList<String> number, long id, String name) {
        ContactsEditFragment cef = new ContactsEditFragment();
        Bundle b = new Bundle();
        b.putStringArrayList("NewSipAdress", number);
        b.putLong("contactId", id);
        b.putString("displayname", (null != name && !name.equals("")) ? name : "");

        cef.setArguments(b);
        return cef;
    }

    /**
     * Reads the field-order flag before onCreateView, which uses it to decide which EditText
     * receives the display name argument.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        mDisplayOrderPrimary = getResources().getBoolean(R.bool.config_editor_field_order_primary);
    }

    /**
     * Releases the save lock each time the fragment resumes, so OK works again after returning
     * from a picker or another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        mLock = false;
    }

    /**
     * Reads the arguments, inflates the form and wires every control's listener, and creates the
     * empty collections. Loading and row building start later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        String name = "";

        mLayoutInflater = inflater;
        // Starting value of the mode passed to PhotoActionPopup; setContactData and the setPhoto
        // methods move it between 4 and 14.
        mPhotoMode = 4;
        if (getArguments() != null) {
            mContactID = getArguments().getLong("contactId", -1);
            // Only a positive id counts as an existing contact; the default -1 and 0 both leave
            // the fragment in create mode.
            if (mContactID > 0) {
                mIsNewContact = false;

                mLookupUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactID);
            }

            if (getArguments().getStringArrayList("NewSipAdress") != null) {
                mNewSipOrNumberToAdd = getArguments().getStringArrayList("NewSipAdress");
            }

            mIsDialContact = getArguments().getBoolean("isDialContact", false);

            name = getArguments().getString("displayname");
        }

        mView = inflater.inflate(R.layout.contacts_edit_fragment, null);

        mLastName = (EditText) mView.findViewById(R.id.lastname);
        mFirstName = (EditText) mView.findViewById(R.id.firstname);

        // With primary order the display name argument fills the first field, otherwise the last
        // field, matching how the save methods swap the two fields.
        if (mDisplayOrderPrimary) {
            mFirstName.setText(name);
        } else {
            mLastName.setText(name);
        }

        mTopbar = (SimpleOptionView) mView.findViewById(R.id.topbar);
        mTopbar.setBackOption(true);
        // The OK action guards against overlapping saves, then runs validation, operation building
        // and applyBatch on a worker thread.
        mTopbar.setRightOption(R.drawable.tab_ok, "ok Icon", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Synchronizing on the class object makes the lock check and set one step across
                // taps and across every instance of this fragment.
                synchronized (ContactsEditFragment.class) {
                    // When back navigation has already been attempted it is asked for again; the
                    // lock check below still runs afterwards.
                    if (mOnBackPressed) {
                        Log.i(TAG, "mOnBackPressed already");
                        onBackPressed();
                    }
                    if (mLock) {
                        Log.i(" lock save");
                        return;
                    }
                    // A successful save leaves the lock set, so further taps return early until
                    // onResume clears it; only failed validation releases it from the worker.
                    mLock = true;
                }
                ThreadManager.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Validation happens inside the create or update method, which has already
                        // sent NAME_EMPTY when it returns false; the lock is released so the user
                        // can correct the name and tap again.
                        if (mIsNewContact) {
                            if (!createNewContact()) {
                                mLock = false;
                                return;
                            }

                        } else {
                            if (!updateExistingContact()) {
                                mLock = false;
                                return;
                            }
                        }
                        // Row operations are appended after the name, group and photo operations,
                        // so for a new contact the raw contact insert stays first in mOps, the
                        // operation that back reference 0 points to.
                        for (NewOrUpdatedNumberOrAddress numberOrAddress : mNumbersAndAddresses) {
                            numberOrAddress.save();
                        }

                        Message msg = new Message();
                        msg.what = SAVE_FINISH;
                        try {
                            // A batch that returns at least one result counts as success; a null
                            // or empty result array reports failure through arg1 0.
                            ContentProviderResult[] results =
                                    getActivity().getContentResolver().applyBatch(
                                            ContactsContract.AUTHORITY, mOps);
                            if (results != null && results.length > 0) {
                                msg.arg1 = 1;
                            } else {
                                msg.arg1 = 0;
                            }
                        } catch (Exception e) {
                            if (mOps != null) {
                                mOps.clear();
                            }
                            msg.arg1 = 0;
                            e.printStackTrace();
                        } finally {
                            // Sending from finally guarantees the handler always gets SAVE_FINISH,
                            // whether the batch succeeded or threw.
                            mHandler.sendMessage(msg);
                        }
                    }
                }, false);
            }
        });
        if (mIsNewContact) {
            mTopbar.setTitle(R.string.newcontact);
        } else {
            mTopbar.setTitle(R.string.editcontact);
        }

        // Tints the section labels and dividers now that mView exists; initDefaultColor does
        // nothing while mView is null.
        initDefaultColor();

        mLastName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mFirstName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mGroupButton = (Button) mView.findViewById(R.id.select_group_button);
        mGroupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Taps that Utils.isFastDoubleClick reports as a rapid repeat are ignored, so one
                // tap opens one dialog.
                if (!Utils.isFastDoubleClick()) {
                    Log.i("click mGroupButton");
                    showGroupDialog();
                }
            }
        });

        mRingToneButton = (Button) mView.findViewById(R.id.select_ringtone_button);
        mRingToneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!Utils.isFastDoubleClick()) {
                    // Take focus only while the ringtone picker is launched
                    mRingToneButton.setFocusable(true);
                    mRingToneButton.setFocusableInTouchMode(true);
                    mRingToneButton.requestFocus();
                    // The picker is started with the current ringtone URI, and its answer arrives
                    // in onActivityResult under RINGSTONE_REQUEST_CODE.
                    final Intent intent = RingtoneUtils.createRingtoneIntent(mContext,
                            mRingtongUri);
                    startActivityForResult(intent, RINGSTONE_REQUEST_CODE);
                    mRingToneButton.setFocusable(false);
                    mRingToneButton.setFocusableInTouchMode(false);
                }
            }
        });
        mClearRingToneButton = (Button) mView.findViewById(R.id.clear_ringtone);
        mClearRingToneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing sets the URI to null, so the next save writes a null custom ringtone;
                // the button text comes from RingtoneUtils for a null URI.
                mRingtongUri = null;
                String ringtoneTitle = RingtoneUtils.getRingtoneTitleFromUri(mContext, mRingtongUri);
                mRingToneButton.setText(ringtoneTitle);
                mClearRingToneButton.setEnabled(false);
            }
        });

        mSipEditors = (LinearLayout) mView.findViewById(R.id.sip_kind_editors);
        mPhoneEditors = (LinearLayout) mView.findViewById(R.id.phone_kind_editors);
        View add_sip = mView.findViewById(R.id.add_sip_layout);
        // Gives the add-SIP area a pressed-state background in the theme's default color; the
        // add-phone area below gets the same.
        SDKVersionWrapper.instance().setBackgroundDrawable(
                add_sip,
                com.garnelio.common.ColorDrawableUtils.getPressedStateListColorDrawable(mContext,
                        ColorsController.getDefaultColor(mContext)));
        add_sip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // User-added rows take focus, unlike the empty rows that initSipOrNumbersFields
                // adds.
                addEmptyRowToAllowNewNumberOrAddress(mSipEditors, true);
            }
        });
        View add_phone = mView.findViewById(R.id.add_phone_layout);
        SDKVersionWrapper.instance().setBackgroundDrawable(
                add_phone,
                com.garnelio.common.ColorDrawableUtils.getPressedStateListColorDrawable(mContext,
                        ColorsController.getDefaultColor(mContext)));
        add_phone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                addEmptyRowToAllowNewNumberOrAddress(mPhoneEditors, false);
            }
        });

        // Photo clicks go to this fragment's onClick, which opens the photo action popup.
        mPhoto = (ImageView) mView.findViewById(R.id.imageView);
        mPhoto.setOnClickListener(this);
        // The collections are recreated with the view and only filled later by setContactData, the
        // group loader or row creation, so any list contents from an earlier view are dropped.
        mOps = new ArrayList<ContentProviderOperation>();
        mNumbersAndAddresses = new ArrayList<NewOrUpdatedNumberOrAddress>();
        mAllGroups = new ArrayList<GroupMetaData>();
        mSelectedGroupIds = new HashSet<Long>();

        // An existing contact's form stays hidden until initSipOrNumbersFields runs after the
        // details load, so its empty fields are not shown first.
        if (!mIsNewContact) {
            mView.setVisibility(View.INVISIBLE);
        }

        return mView;
    }

    /**
     * Reads GroupListLoader's cursor into mAllGroups. Because the work runs later in a posted
     * runnable, the cursor is checked for being closed both before and during iteration.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mGroupLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public CursorLoader onCreateLoader(int id, Bundle args) {
                    return new GroupListLoader(mContext);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            if (data != null && !data.isClosed() && data.moveToFirst()) {
                                Set<Long> groupIdSet = new HashSet<Long>();
                                do {
                                    // Column 3 is read as the group id and column 4 as its title;
                                    // a group id already seen is skipped, so each group appears
                                    // once in the dialog.
                                    long groupId = data.getLong(3);
                                    String title = data.getString(4);
                                    if (groupIdSet.add(groupId)) {
                                        mAllGroups.add(new GroupMetaData(groupId, title));
                                    }
                                } while (data.moveToNext() && !data.isClosed());
                            }

                            // initGroup must run before initGroupButtonUi, which reads
                            // mGroupSelect with the same indexes as mAllGroups.
                            initGroup();
                            initGroupButtonUi();
                            // Remove the loaders once we're done with them.
                            if (isAdded()) {
                                // The loader is destroyed after one delivery so it cannot deliver
                                // the cursor again and append the same groups to mAllGroups.
                                getLoaderManager().destroyLoader(LOADER_GROUPS);
                            }
                        }
                    });
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {

                }
            };

    /**
     * Loads the contact named by mLookupUri. A result for another URI is ignored, a load error is
     * rethrown as IllegalStateException, a missing contact closes the editor, and a found contact
     * is bound through onDetailsLoaded.
     */
    private final LoaderManager.LoaderCallbacks<ContactLoader.Result> mDetailLoaderListener =
            new LoaderManager.LoaderCallbacks<ContactLoader.Result>() {
                @Override
                public Loader<ContactLoader.Result> onCreateLoader(int id, Bundle args) {
                    final Uri lookupUri = (Uri) args.getParcelable(LOADER_ARG_CONTACT_URI);
                    return new ContactLoader(mContext, lookupUri, true);
                }

                @Override
                public void onLoadFinished(Loader<ContactLoader.Result> loader,
                                           ContactLoader.Result data) {
                    // Remove the loaders once we're done with them.
                    if (isAdded()) {
                        // Destroying the loader first means a later change to the contact does not
                        // reload the form over the user's edits.
                        getLoaderManager().destroyLoader(LOADER_DETAILS);
                    }

                    // mLookupUri is set whenever this loader runs, because the loader only starts
                    // in edit mode.
                    if (!mLookupUri.equals(data.getRequestedUri())) {
                        Log.e(TAG, "Different URI: requested=" + mLookupUri + "  actual="
                                + data);
                        return;
                    }
                    if (data.isError()) {
                        throw new IllegalStateException("Failed to load contact",
                                data.getException());
                    }

                    if (data.isNotFound()) {
                        Log.i(TAG,
                                "No contact found: " + ((ContactLoader) loader).getLookupUri());
                        mContactData = null;
                    } else {

                        // Found contact
                        mContactData = data;
                    }
                    // Leaving is posted to mHandler instead of being called inside the loader
                    // callback.
                    if (mContactData == null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                    } else {
                        onDetailsLoaded(mContactData);
                    }

                }

                @Override
                public void onLoaderReset(Loader<ContactLoader.Result> loader) {
                }
            };

    /**
     * Starts exactly one loader: contact details in edit mode, groups in create mode. In create
     * mode the number rows are built at once, because no loaded data has to arrive first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kick off the loaders
        if (!mIsNewContact) {
            Bundle args = new Bundle();
            args.putParcelable(LOADER_ARG_CONTACT_URI, mLookupUri);
            if (isAdded()) {
                getLoaderManager().initLoader(LOADER_DETAILS, args, mDetailLoaderListener);
            }
        } else {
            if (isAdded()) {
                getLoaderManager().initLoader(LOADER_GROUPS, null, mGroupLoaderListener);
            }
            initSipOrNumbersFields(mSipEditors, mPhoneEditors);
        }
    }

    /**
     * Colors the SIP, phone, group and ringtone labels and their dividers with the theme's default
     * color.
     */
    private void initDefaultColor() {
        if (mView != null) {
            int color = ColorsController.getDefaultColor(getActivity());
            ((TextView) mView.findViewById(R.id.siplabel)).setTextColor(color);
            ((TextView) mView.findViewById(R.id.siplabel_divider)).setBackgroundColor(color);
            ((TextView) mView.findViewById(R.id.phonelabel)).setTextColor(color);
            ((TextView) mView.findViewById(R.id.phonelabel_divider))
                    .setBackgroundColor(color);
            ((TextView) mView.findViewById(R.id.grouplabel)).setTextColor(color);
            ((TextView) mView.findViewById(R.id.grouplabel_divider))
                    .setBackgroundColor(color);
            ((TextView) mView.findViewById(R.id.ringtonelabel)).setTextColor(color);
            ((TextView) mView.findViewById(R.id.ringtonelabel_divider)).setBackgroundColor(color);
        }
    }

    /**
     * Rebuilds both row containers from mNumbersAndAddresses, then appends a SIP row for each
     * value passed in the arguments, then adds a row to any container still empty. For example, a
     * contact with two phones and no SIP address ends up with two phone rows and one blank SIP
     * row; the blank row's entry is skipped by save() because it has no id and no text.
     */
    private void initSipOrNumbersFields(LinearLayout sipControls,
            LinearLayout numberControls) {
        sipControls.removeAllViews();
        numberControls.removeAllViews();

        // SIP or phone numbers
        for (NewOrUpdatedNumberOrAddress nna : mNumbersAndAddresses) {
            displayNumberOrAddress(nna.isSipAddress ? sipControls : numberControls, nna);
        }

        // The argument values are added on every call, so each call appends another set of them as
        // new entries.
        if (mNewSipOrNumberToAdd != null) {
            for (String number : mNewSipOrNumberToAdd) {
                NewOrUpdatedNumberOrAddress nna = new NewOrUpdatedNumberOrAddress(true);
                nna.setNumberOrAddress(number);
                mNumbersAndAddresses.add(nna);
                displayNumberOrAddress(sipControls, nna);
            }
        }

        // Empty rows added here take no focus, so the keyboard does not open on its own when the
        // form first appears.
        if (sipControls.getChildCount() == 0) {
            addEmptyRowToAllowNewNumberOrAddress(sipControls, true, false);
        }
        if (numberControls.getChildCount() == 0) {
            addEmptyRowToAllowNewNumberOrAddress(numberControls, false, false);
        }
        // Makes the edit form visible again once the loaded values are in place.
        if (!mIsNewContact) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one editor row for an entry that already exists. Phone rows get a type spinner backed
     * by EditTypeAdapter, SIP rows a fixed label, and text edits flow back into the entry.
     */
    private void displayNumberOrAddress(final LinearLayout controls,
                                        final NewOrUpdatedNumberOrAddress nna) {
        final View view = mLayoutInflater.inflate(R.layout.contacts_phone_fields_edit, null);
        Spinner typeSpinner = (Spinner) view.findViewById(R.id.type_spinner);
        TextView sipLabel = (TextView) view.findViewById(R.id.type_title);
        typeSpinner.setVisibility(nna.isSipAddress ? View.GONE : View.VISIBLE);
        sipLabel.setVisibility(nna.isSipAddress ? View.VISIBLE : View.GONE);

        if (!nna.isSipAddress) {
            typeSpinner.setAdapter(new EditTypeAdapter(mContext, nna, typeSpinner));
        }
        final EditText noa = (EditText) view.findViewById(R.id.number_edit);
        noa.setHint(getStringText(nna.isSipAddress ? R.string.sip_address
                : R.string.phone_number));
        noa.setInputType(nna.isSipAddress ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE);

        final ImageView deleteBtn = (ImageView) view.findViewById(R.id.delete_button);
        // The watcher is attached before setText below, so the initial text also runs through it:
        // the delete button shows only for non-blank text, and the entry is set to the trimmed
        // value, for example "  555 " becomes "555".
        noa.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = noa.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    deleteBtn.setVisibility(View.GONE);
                } else {
                    deleteBtn.setVisibility(View.VISIBLE);
                }
                nna.setNumberOrAddress(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        noa.setText((nna == null || nna.numberOrAddress == null) ? ""
                : nna.numberOrAddress.trim());

        // With one row left the text is only cleared; the entry keeps its id and an empty value,
        // so its save() later deletes the stored row. With more rows, delete() appends a delete
        // operation to mOps at once and the row disappears.
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controls.getChildCount() == 1) {
                    noa.setText("");
                } else {
                    nna.delete();
                    mNumbersAndAddresses.remove(nna);
                    controls.removeView(view);
                }
            }
        });
        controls.addView(view);
    }

    /**
     * A detached fragment yields an empty string instead of reading resources, so rows built after
     * detachment get a blank hint.
     */
    private String getStringText(int resId) {
        return isAdded() ? super.getString(resId) : "";
    }

    /**
     * Used for rows added by the user, which take focus at once.
     */
    private void addEmptyRowToAllowNewNumberOrAddress(LinearLayout controls, boolean isSip) {
        addEmptyRowToAllowNewNumberOrAddress(controls, isSip, true);
    }

    /**
     * Adds a blank row with a fresh entry that has no id, so its save() inserts only if the user
     * types something. It is added to mNumbersAndAddresses as soon as it is created.
     */
    private void addEmptyRowToAllowNewNumberOrAddress(final LinearLayout controls,
                                                      final boolean isSip, boolean requestFocus) {
        final View view = mLayoutInflater.inflate(R.layout.contacts_phone_fields_edit, null);
        final NewOrUpdatedNumberOrAddress nounoa = new NewOrUpdatedNumberOrAddress(isSip);
        Spinner typeSpinner = (Spinner) view.findViewById(R.id.type_spinner);
        TextView sipLabel = (TextView) view.findViewById(R.id.type_title);
        typeSpinner.setVisibility(isSip ? View.GONE : View.VISIBLE);
        sipLabel.setVisibility(isSip ? View.VISIBLE : View.GONE);

        if (!isSip) {
            EditTypeAdapter editTypeAdapterTemp = new EditTypeAdapter(mContext, nounoa,
                    typeSpinner);

            typeSpinner.setAdapter(editTypeAdapterTemp);
            // The phone row count is taken before this row is attached. The new row's type is the
            // position equal to that count, capped at the position of TYPE_OTHER; if "other" sits
            // at position 3, the first four rows get positions 0 to 3 and all later rows get 3.
            // The adapter's first selection callback records that type because the entry's type is
            // still null.
            int exitCount = mPhoneEditors.getChildCount();
            EditType editType = ContactsDao.getPhoneEditType(Phone.TYPE_OTHER);
            int otherPosition = editTypeAdapterTemp.getPosition(editType);
            if (exitCount >= otherPosition) {
                typeSpinner.setSelection(otherPosition);
            } else {
                typeSpinner.setSelection(exitCount);
            }
        }
        final EditText noa = (EditText) view.findViewById(R.id.number_edit);
        final ImageView deleteBtn = (ImageView) view.findViewById(R.id.delete_button);

        mNumbersAndAddresses.add(nounoa);
        noa.setHint(getStringText(isSip ? R.string.sip_address : R.string.phone_number));
        noa.setInputType(isSip ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE);

        if (requestFocus) {
            noa.requestFocus();
        }

        noa.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = noa.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    deleteBtn.setVisibility(View.GONE);
                } else {
                    deleteBtn.setVisibility(View.VISIBLE);
                }
                nounoa.setNumberOrAddress(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule as for loaded rows, but a removed blank row still gets delete() with id 0
        // before leaving the list and the container.
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controls.getChildCount() == 1) {
                    noa.setText("");
                } else {
                    nounoa.delete();
                    mNumbersAndAddresses.remove(nounoa);
                    controls.removeView(view);
                }
            }
        });
        controls.addView(view);
    }

    /**
     * Binds loaded data inside a runnable posted to mHandler; a null result is ignored.
     * setContactData fills the entries before initSipOrNumbersFields turns them into rows.
     */
    public void onDetailsLoaded(final ContactLoader.Result result) {
        if (result == null) {
            return;
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mContactData = result;
                mLookupUri = result.getLookupUri();
                // Bind the data to the editor fields
                setContactData(mContactData);
                initSipOrNumbersFields(mSipEditors, mPhoneEditors);

            }
        });

    }

    /**
     * Custom ringtone URI string; null or empty means none. It is written as CUSTOM_RINGTONE on
     * both create and update.
     */
    private String mRingtongUri;

    /**
     * Copies the loaded contact into the form and the working collections: ringtone, photo preview
     * and bytes, available groups, the first raw contact id, the group memberships, the names and
     * the phone and SIP entries, then rebuilds the group selection.
     */
    private void setContactData(ContactLoader.Result result) {
        Log.i(TAG, "setContactData");

        mRingtongUri = result.getCustomRingtone();
        Log.i(TAG, "ringtongUri:" + mRingtongUri);
        // A stored URI that RingtoneUtils.isExit rejects is replaced with an empty string, so the
        // button shows the title for no ringtone and the clear button is disabled.
        if (!RingtoneUtils.isExit(mContext, mRingtongUri)) {
            mRingtongUri = "";
        }
        String ringtoneTitle = RingtoneUtils.getRingtoneTitleFromUri(mContext, mRingtongUri);
        mRingToneButton.setText(ringtoneTitle);
        if (TextUtils.isEmpty(mRingtongUri)) {
            mClearRingToneButton.setEnabled(false);
        } else {
            mClearRingToneButton.setEnabled(true);
        }

        Bitmap photo = ContactsDao.getRoundBitmpIfnull(mContext, result.getPhotoUri(),
                result.getPhotoId());
        if (photo == null) {
            mPhoto.setImageResource(R.drawable.contacts_detail_user);
            mPhotoBytes = null;
        } else {
            // A loaded photo switches the popup mode to 14 and starts background compression of
            // the bitmap. mPhotoUpdate stays false, so savePhoto writes nothing unless the user
            // changes the photo.
            mPhoto.setImageBitmap(photo);
            mPhotoMode = 14;
            setPhotoBytes(photo);
        }
        if (mContactData.getGroupMetaData() != null) {
            mAllGroups.addAll(mContactData.getGroupMetaData());
        }
        for (Entity entity : mContactData.getEntities()) {
            final ContentValues entValues = entity.getEntityValues();
            // Each entity is one raw contact; the first id seen is kept for new data rows, and
            // each data row is tagged with its own raw contact id.
            final long rawContactId = entValues.getAsLong(RawContacts._ID);
            if (mRawContactID <= 0) {
                mRawContactID = rawContactId;
            }

            for (Entity.NamedContentValues subValue : entity.getSubValues()) {
                ContentValues entryValues = subValue.values;
                entryValues.put(Data.RAW_CONTACT_ID, rawContactId);
                Long dataId = entryValues.getAsLong(Data._ID);
                String mimeType = entryValues.getAsString(Data.MIMETYPE);
                // Rows lacking a MIME type or a data id cannot be matched to an editor and are
                // skipped.
                if (mimeType == null || dataId == null) {
                    continue;
                }

                // Memberships fill mSelectedGroupIds, which initGroup below turns into checked
                // boxes and saveGroup later uses as the baseline.
                if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    Long groupId = entryValues.getAsLong(GroupMembership.GROUP_ROW_ID);
                    if(groupId !=null){
                    	mSelectedGroupIds.add(groupId);
                    }
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String fn = entryValues.getAsString(StructuredName.GIVEN_NAME);
                    if (fn == null) {
                        fn = "";
                    }
                    String mn = entryValues.getAsString(StructuredName.MIDDLE_NAME);
                    if (mn == null) {
                        mn = "";
                    }
                    String ln = entryValues.getAsString(StructuredName.FAMILY_NAME);
                    if (ln == null) {
                        ln = "";
                    }

                    String dn = entryValues.getAsString(StructuredName.DISPLAY_NAME);
                    // When both given and family names are empty the display name goes into the
                    // last field, whatever the field order.
                    if (TextUtils.isEmpty(ln) && TextUtils.isEmpty(fn)) {
                        mLastName.setText(dn);
                        mFirstName.setText("");

                    } else {
                        // The middle name is merged into a field because the form has no middle
                        // field. With given "Ann", middle "B" and family "Lee", primary order
                        // shows first "AnnB" and last "Lee", while the other order shows first
                        // "Lee" and last "BAnn". On save the middle name is written as "" and the
                        // merged text becomes the given name.
                        if (!mDisplayOrderPrimary) {
                            String temp = mn + fn;
                            fn = ln;
                            ln = temp;
                        } else {
                            fn = fn + mn;
                        }
                        if (fn == null) {
                            fn = "";
                        }
                        if (ln == null) {
                            ln = "";
                        }

                        mFirstName.setText(fn);
                        mLastName.setText(ln);
                    }

                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    final String numberOrAddress = entryValues.getAsString(Phone.NUMBER);
                    EditType phoneType = ContactsDao.getPhoneEditType(entryValues
                            .getAsInteger(Phone.TYPE));

                    if (phoneType != null) {
                        Log.i(TAG, "phoneType index:" + phoneType.index + "   phoneType rawValue:"
                                + phoneType.rawValue);
                    } else {
                        Log.i(TAG, "phoneType null");
                    }
                    // Phone entries keep their data id, the type from ContactsDao.getPhoneEditType
                    // and the stored label, so EditTypeAdapter can offer the custom label.
                    final NewOrUpdatedNumberOrAddress nna = new NewOrUpdatedNumberOrAddress(
                            dataId, numberOrAddress, phoneType, false, entryValues.getAsString(Phone.LABEL));
                    mNumbersAndAddresses.add(nna);
                } else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    final String numberOrAddress = entryValues.getAsString(SipAddress.SIP_ADDRESS);
                    // SIP entries carry no type and no label.
                    final NewOrUpdatedNumberOrAddress nna = new NewOrUpdatedNumberOrAddress(
                            dataId, numberOrAddress, null, true);
                    mNumbersAndAddresses.add(nna);
                }
            }
        }
        initGroup();
        initGroupButtonUi();

    }

    /**
     * Joins the titles of checked groups with commas, such as "Family,Work", or shows the default
     * prompt when none is checked. mGroupSelect must have been built by initGroup for the current
     * mAllGroups.
     */
    public void initGroupButtonUi() {
        StringBuffer sb = new StringBuffer();

        int i = 0;
        for (GroupMetaData group : mAllGroups) {
            if (mGroupSelect[i]) {
                if (!sb.toString().isEmpty())
                    sb.append(",");
                sb.append(group.getTitle());
            }
            i++;

        }

        if (sb.length() > 0) {
            mGroupButton.setText(sb.toString());

        } else {
            mGroupButton.setText(getStringText(R.string.select_group));
        }
    }

    /**
     * Rebuilds the check array and title array from mAllGroups and resets every check to the
     * stored membership, dropping any unsaved checks. For groups A (id 5) and B (id 7) with
     * membership {7}, the checks become [false, true] and the titles ["A", "B"].
     */
    public void initGroup() {
        mGroupSelect = new boolean[mAllGroups.size()];
        mArrayGroup = new String[mAllGroups.size()];
        int i = 0;
        for (GroupMetaData group : mAllGroups) {
            for(long id : mSelectedGroupIds){
                if (id == group.getGroupId()) {
                    mGroupSelect[i] = true;
                    break;
                }
            }

            mArrayGroup[i] = group.getTitle();
            i++;
        }
    }

    /**
     * Set only when the user picks, takes or removes a photo; until then savePhoto adds no
     * operation.
     */
    private boolean mPhotoUpdate = false;

    /**
     * Editing state of one phone or SIP row. A positive id marks an existing data row. save()
     * turns the state into an operation appended to mOps through ContactsDao: update when the id
     * and text are both present, delete when the id remains but the text is empty, insert when
     * there is text but no id, nothing when both are missing.
     */
    class NewOrUpdatedNumberOrAddress {
        private long _id;

        private EditType mType;

        private String numberOrAddress = null;

        private boolean isSipAddress = false;

        private String label;

        public NewOrUpdatedNumberOrAddress() {
        }

        public NewOrUpdatedNumberOrAddress(boolean isSip) {
            isSipAddress = isSip;
        }

        /**
         * Used for loaded SIP addresses, which have no label.
         */
        public NewOrUpdatedNumberOrAddress(long _id, String numberOrAddress, EditType type,
                                           boolean isSip) {
            this._id = _id;
            this.mType = type;
            this.numberOrAddress = numberOrAddress;
            isSipAddress = isSip;
        }

        /**
         * Used for loaded phone numbers; the label holds the custom type text and is passed on
         * when the row is saved.
         */
        public NewOrUpdatedNumberOrAddress(long _id, String numberOrAddress, EditType type,
                                           boolean isSip, String label) {
            this._id = _id;
            this.mType = type;
            this.numberOrAddress = numberOrAddress;
            this.isSipAddress = isSip;
            this.label = label;
        }

        public void setNumberOrAddress(String newN) {
            this.numberOrAddress = newN;
        }

        public void setType(EditType type) {
            this.mType = type;
        }

        public String getCustomerLabel() {
            return label;
        }

        public void save() {
            if (_id > 0) {
                if (!TextUtils.isEmpty(numberOrAddress)) {
                    updateNumber();
                } else {
                    delete();
                }
            } else if (!TextUtils.isEmpty(numberOrAddress)) {
                addNewNumber();
            }
        }

        /**
         * Appends the delete operation at once; the delete buttons call this when a row is
         * removed, before the OK worker runs.
         */
        public void delete() {
            ContactsDao.deleteSipAddressOrNumberFromContact(mContext, mOps, _id);
        }

        /**
         * For a new contact mRawContactID is still 0 and is passed as "0", together with
         * mIsNewContact, so ContactsDao can tell it is working on a contact inserted earlier in
         * the same batch.
         */
        private void addNewNumber() {
            ContactsDao.addSipAddressOrNumberToContact(mContext, mOps, numberOrAddress,
                    String.valueOf(mRawContactID), mType, mIsNewContact, isSipAddress, label);
        }

        private void updateNumber() {
            ContactsDao.updateSipAddressOrNumberForContact(mContext, mOps, numberOrAddress, mType, _id, label);
        }
    }

    /**
     * Null until initGroup runs; showGroupDialog and saveGroup do nothing while it is null.
     */
    private boolean[] mGroupSelect;

    /**
     * Group titles in mAllGroups order, shown as the dialog's choices.
     */
    private String[] mArrayGroup;

    /**
     * Compressed photo to store; null after removal or when a loaded contact has no photo.
     */
    private byte[] mPhotoBytes;

    /**
     * The dialog edits mGroupSelect in place, because AlertDialog writes toggles into the
     * checkedItems array it was given. The copy taken first lets Cancel restore the earlier
     * checks, and Save only refreshes the button text; nothing reaches the provider until OK is
     * tapped.
     */
    private void showGroupDialog() {
    	if(mGroupSelect != null){
	        final boolean[] groupSelect = new boolean[mGroupSelect.length];
	        System.arraycopy(mGroupSelect, 0, groupSelect, 0, groupSelect.length);
	        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
	        alertBuilder.setTitle(R.string.grouplabel);
	        alertBuilder.setMultiChoiceItems(mArrayGroup, mGroupSelect,
	                new DialogInterface.OnMultiChoiceClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface dialog, int pos, boolean clinck) {
	                    }
	                });
	
	        alertBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int arg1) {
	                dialog.dismiss();
	                initGroupButtonUi();
	            }
	        });
	        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int arg1) {
	                // Restore the selection from before the dialog was opened
	                System.arraycopy(groupSelect, 0, mGroupSelect, 0, groupSelect.length);
	                dialog.dismiss();
	            }
	        });
	        alertBuilder.show();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }


    /**
     * Hides the keyboard for the view that has focus; any exception is swallowed, including the
     * one when no view has focus and getCurrentFocus returns null.
     */
    private void hideSoft() {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            Log.i("class" + getActivity().getCurrentFocus().getClass().getName());
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    0);
            Log.i("class" + getActivity().getCurrentFocus().getClass().getName());
        } catch (Exception e) {

        }
    }

    /**
     * Asks the input method to show the keyboard for the custom label field; failures are ignored.
     */
    private void showSoft(EditText editText) {
        InputMethodManager systemService = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            systemService.showSoftInput(editText, 0);
        } catch (Exception e) {

        }
    }


    /**
     * Runs on the save worker. With a non-blank name it appends the raw contact insert with no
     * account and the chosen ringtone, then the name insert, then the group and photo operations,
     * and returns true. With both names blank it sends NAME_EMPTY and returns false without
     * touching mOps.
     */
    private boolean createNewContact() {
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(getDisplayName())) {
            mOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .withValue(RawContacts.CUSTOM_RINGTONE, mRingtongUri)
                    .build());
            String firstname = mFirstName.getText().toString().trim();
            String lastname = mLastName.getText().toString().trim();
            // In non-primary order the first field holds the family name, so the two fields swap
            // roles before the values are written.
            if (!mDisplayOrderPrimary) {

                firstname = mLastName.getText().toString().trim();
                lastname = mFirstName.getText().toString().trim();


            }
            // Back reference 0 fills RAW_CONTACT_ID with the id produced by the first operation in
            // mOps, the raw contact insert above.
            mOps.add(ContentProviderOperation
                    .newInsert(
                            ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            firstname)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            lastname).build());


            saveGroup();
            savePhoto();
            isSuccess = true;
        } else {
            mHandler.sendEmptyMessage(NAME_EMPTY);
        }
        return isSuccess;
    }

    /**
     * Turns a user photo change into one operation, or none. A new contact gets an insert only
     * when bytes exist. An existing contact with a photo row gets an update with the new bytes, or
     * a delete when they are empty. An existing contact without a photo row gets an insert for
     * mRawContactID. mPhotoBytes is filled asynchronously through SET_PHOTO_BYTES, so this uses
     * whatever bytes had arrived when the worker runs.
     */
    private void savePhoto() {
        if (mPhotoUpdate) {
            ContentProviderOperation.Builder builder = null;
            if (mIsNewContact) {
                if (null != mPhotoBytes && mPhotoBytes.length > 0) {
                    builder = ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Photo.PHOTO,
                                    mPhotoBytes);
                    Log.i(TAG, "mPhotoBytes length:" + mPhotoBytes.length);
                } else {
                    Log.i(TAG, "mPhotoBytes == null");

                }
            } else {
                if (null != mContactData && mContactData.getPhotoId() > 0) {
                    Uri photoUri = ContentUris.withAppendedId(
                            ContactsContract.Data.CONTENT_URI,
                            mContactData.getPhotoId());

                    if (null != mPhotoBytes && mPhotoBytes.length > 0) {
                        builder = ContentProviderOperation.newUpdate(photoUri);
                        builder.withValue(Photo.PHOTO, mPhotoBytes);
                    } else {
                        builder = ContentProviderOperation.newDelete(photoUri);
                    }

                } else {
                    builder = ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI);
                    builder.withValue(Data.RAW_CONTACT_ID, mRawContactID)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Photo.PHOTO,
                                    mPhotoBytes);
                }

            }

            if (builder != null) {
                mOps.add(builder.build());
            }
        }
    }

    /**
     * Compares each group's check with the stored membership. A checked group not yet joined gets
     * an insert, tied to back reference 0 for a new contact or to mRawContactID otherwise; an
     * unchecked group that was joined gets a delete of that raw contact's membership row. For
     * groups A (5) and B (7), membership {7} and the user checking A and unchecking B, it emits an
     * insert for 5 and a delete for 7.
     */
    private void saveGroup() {
        if (null != mGroupSelect) {
            for (int i = 0; i < mGroupSelect.length; i++) {
                // mGroupSelect and mAllGroups have the same length because initGroup builds the
                // array from the list.
                long groupId = mAllGroups.get(i).getGroupId();
                if (mGroupSelect[i]) {
                    if (!mSelectedGroupIds.contains(groupId)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI);
                        if (mIsNewContact) {
                            builder.withValueBackReference(
                                    ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                                    0);
                        } else {
                            builder.withValue(
                                    ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                                    mRawContactID);
                        }

                        builder.withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                                .withValue(
                                        ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                                        groupId);
                        mOps.add(builder.build());
                    }
                } else {
                    // New contacts have no stored membership, so only existing contacts can
                    // produce deletes.
                    if (mSelectedGroupIds.contains(groupId) && !mIsNewContact) {

                        // GroupMembership.GROUP_ROW_ID is the DATA1 column, so this selection
                        // matches the membership row for groupId on the edited raw contact.
                        mOps.add(ContentProviderOperation
                                .newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(
                                        ContactsContract.Data.MIMETYPE
                                                + "='"
                                                + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                                                + "'" + " AND " + GroupMembership.DATA1
                                                + " =? AND " + Data.RAW_CONTACT_ID + " =? ",
                                        new String[]{String.valueOf(groupId),
                                                String.valueOf(mRawContactID)})
                                .build());
                    }
                }

            }
        }
    }

    /**
     * Runs on the save worker. With a non-blank name it appends the ringtone update on the
     * contact, a name update, and the group and photo operations; with both names blank it sends
     * NAME_EMPTY and returns false.
     */
    private boolean updateExistingContact() {
        boolean result = true;

        if (!TextUtils.isEmpty(getDisplayName())) {
            // The selection matches structured name rows by contact id, so the new name is written
            // to every raw contact of the contact, and the middle name is cleared because the form
            // merges it into another field.
            String select = Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"
                    + StructuredName.CONTENT_ITEM_TYPE + "'";
            String[] args = new String[]{String.valueOf(mContactID)};

            mOps.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactID))
                    .withValue(RawContacts.CUSTOM_RINGTONE, mRingtongUri).build());

            // Unlike the create path, the values are written without trimming.
            String firstname = mFirstName.getText().toString();
            String lastname = mLastName.getText().toString();
            if (!mDisplayOrderPrimary) {

                firstname = mLastName.getText().toString();
                lastname = mFirstName.getText().toString();


            }
            mOps.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection(select, args)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME,
                            firstname).withValue(StructuredName.MIDDLE_NAME, "")
                    .withValue(StructuredName.FAMILY_NAME,
                            lastname).build());
            saveGroup();
            savePhoto();
        } else {
            mHandler.sendEmptyMessage(NAME_EMPTY);
            result = false;
        }
        return result;
    }

    /**
     * Joins the trimmed names with one space, or returns whichever single name is non-blank, or
     * null when both are blank. The result is only tested for emptiness; for example " Ann " and
     * "Lee" give "Ann Lee".
     */
    private String getDisplayName() {
        String displayName = null;

        if (mFirstName.getText().toString().trim().length() > 0
                && mLastName.getText().toString().trim().length() > 0) {
            displayName = (mFirstName.getText().toString().trim()
                    + " " + mLastName.getText().toString())
                    .trim();

        } else if (mFirstName.getText().toString().trim().length() > 0) {
            displayName = mFirstName.getText().toString().trim();
        } else if (mLastName.getText().toString().trim().length() > 0) {
            displayName = mLastName.getText().toString().trim();
        }
        return displayName;
    }

    /**
     * Every result goes to the photo handler first; only results it does not consume reach the
     * ringtone case and the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results not consumed by the photo handler
        if (!handlePhotoActivityResult(requestCode, resultCode, data)) {
            switch (requestCode) {
                case RINGSTONE_REQUEST_CODE:
                    // Any returned intent is applied, whatever the result code; no intent leaves
                    // the ringtone unchanged.
                    if (null != data)
                        opreateContactRingtone(data);
                    Log.i(
                            "ringtone",
                            new StringBuilder(
                                    "=======================  requestCode ---> ")
                                    .append(requestCode).append(" ------------ > ")
                                    .append(requestCode != Activity.RESULT_OK).toString());
                    break;

                default:
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * A null picked URI becomes a null ringtone. The button shows the title RingtoneUtils gives
     * for the new value, and the clear button is enabled only when a URI is set.
     */
    public void opreateContactRingtone(Intent data) {

        Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        mRingtongUri = pickedUri == null ? null : pickedUri.toString();
        String ringtoneTitle = RingtoneUtils.getRingtoneTitleFromUri(mContext, mRingtongUri);
        mRingToneButton.setText(ringtoneTitle);
        if (TextUtils.isEmpty(mRingtongUri)) {
            mClearRingToneButton.setEnabled(false);
        } else {
            mClearRingToneButton.setEnabled(true);
        }
        Log.i("ringtone", "mRingtongUri:" + mRingtongUri);
    }

    /**
     * Delegates to the host activity. If that throws, for example when getActivity returns null,
     * the pending operations are dropped; in every case mOnBackPressed is set, which the OK action
     * checks.
     */
    private void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        try {
            getActivity().onBackPressed();
        } catch (Exception e) {
            if (mOps != null) {
                mOps.clear();
            }
            e.printStackTrace();
        } finally {
            mOnBackPressed = true;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code used by onTakePhotoChosen starts the capture, and only when
        // PermissionUtil reports the requested permissions as granted.
        if (PermissionUtil.checkSelfPermission(permissions, getActivity())) {
            switch (requestCode) {
                case 1000100:
                    takePhotoChosen();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the photo popup's choices. Removing shows the default image and empties the bytes,
     * so savePhoto later deletes an existing photo row or writes nothing for a new contact; taking
     * and picking start other activities whose results come back through
     * handlePhotoActivityResult.
     */
    private PhotoActionPopup.Listener mPhotoEditorListener = new PhotoActionPopup.Listener() {
        @Override
        public void onRemovePictureChosen() {
            mPhotoUpdate = true;
            mPhoto.setImageResource(R.drawable.contacts_detail_user);
            mPhotoMode = 4;
            mPhotoBytes = null;
        }

        @SuppressLint("NewApi")
        @Override
        public void onTakePhotoChosen() {
            Log.i("onTakePhotoChosen mCurrentPhotoFile:" + mCurrentPhotoFile);

            // Without camera permission the request goes out first, and onRequestPermissionsResult
            // starts the capture once it is granted.
            if (!PermissionUtil.hasCameraPermission(getActivity())) {
                requestPermissions(PermissionUtil.PERMISSION_CAMERA,
                        1000100);
            } else {
                takePhotoChosen();
            }
        }

        @Override
        public void onPickFromGalleryChosen() {
            if (Build.VERSION.SDK_INT >= 24) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }

            // A new temporary name each time gives the picker its own crop output path, which
            // handlePhotoActivityResult compares with the returned URI.
            mCurrentPhotoFile = ContactPhotoUtils.generateTempPhotoFileName();
            mCropPhotoPath = ContactPhotoUtils.pathForCroppedPhoto(mContext,
                    mCurrentPhotoFile);
            Uri croppedPhotoUri = Uri.fromFile(new File(mCropPhotoPath));
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // ACTION_OPEN_DOCUMENT exists from API 19; older versions fall back to
            // ACTION_GET_CONTENT.
            if (Build.VERSION.SDK_INT < 19) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            }
            ContactPhotoUtils.addGalleryIntentExtras(intent, croppedPhotoUri,
                    getPhotoPickSize());
            startActivityForResult(intent, REQUEST_CODE_PHOTO_PICKED_WITH_DATA);
        }

        @Override
        public void onUseAsPrimaryChosen() {

        }
    };

    /**
     * Cached display-photo size for this fragment instance; -1 means it has not been looked up
     * yet.
     */
    private int sThumbnailSize = -1;

    /**
     * Starts the camera with a new temporary file as its output. The result arrives under
     * REQUEST_CODE_CAMERA_WITH_DATA and is cropped using the same file name; without a camera app
     * only a toast appears.
     */
    private void takePhotoChosen() {
        mCurrentPhotoFile = ContactPhotoUtils.generateTempPhotoFileName();

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            String newPhotoPath = ContactPhotoUtils.pathForNewCameraPhoto(mCurrentPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newPhotoPath)));
            startActivityForResult(intent, REQUEST_CODE_CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.photoPickerNotFoundText);
        }
    }

    /**
     * Queries the provider's maximum display photo dimension once and caches it. A failed or empty
     * query falls back to 350, so later calls return that without querying again.
     */
    private int getPhotoPickSize() {
        if (sThumbnailSize == -1) {
            Cursor c = null;
            try {
                c = mContext.getContentResolver()
                        .query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                                new String[]{ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM}, null,
                                null, null);
                if (c != null && c.moveToFirst()) {
                    sThumbnailSize = c.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (sThumbnailSize == -1) {
                sThumbnailSize = 350;
            }
        }
        return sThumbnailSize;
    }

    /**
     * Scaling and compressing run on a worker thread, and the bytes reach mPhotoBytes through
     * SET_PHOTO_BYTES on the handler's thread. The image is stretched to a square of
     * getPhotoPickSize() per side, e.g. 350 by 350 when the provider reports no size. Any
     * exception, including a null bitmap, is only logged, and mPhotoBytes keeps its previous
     * value.
     */
    private void setPhotoBytes(final Bitmap photo) {
        ThreadManager.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    int size = getPhotoPickSize();
                    Bitmap scaled = Bitmap.createScaledBitmap(photo, size, size, false);
                    byte[] compressed = ContactPhotoUtils.compressBitmap(scaled);
                    Message msg = Message.obtain(mHandler, SET_PHOTO_BYTES);
                    msg.obj = compressed;
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private ImageView mPhoto;

    private String mCurrentPhotoFile;

    private Button mRingToneButton;

    private Button mClearRingToneButton;

    private SimpleOptionView mTopbar;

    /**
     * Kept so onHiddenChanged can dismiss an open photo popup.
     */
    private ListPopupWindow mPopup;

    /**
     * Mode passed to PhotoActionPopup: 4 while the default image is shown, 14 once a photo is
     * shown.
     */
    private int mPhotoMode;

    /**
     * Set by the OK action while a save is in progress or finished; cleared by onResume and by
     * failed validation.
     */
    private boolean mLock;

    /**
     * Spinner model for one phone row. It lists an optional custom-label item followed by
     * ContactsDao.mPhoneTypeList, registers itself as the spinner's selection listener, and writes
     * the chosen type and label back into the row's entry.
     */
    private class EditTypeAdapter extends ArrayAdapter<EditType> {

        /**
         * True while the CUSTOM_SELECTION item is in the list; reset when the user picks a regular
         * type.
         */
        private boolean mHasCustomSelection;

        /**
         * The first callback, which Spinner sends for its initial selection, is handled specially.
         * An entry with a regular type is moved to that type's position, and the follow-up
         * callback finds the type unchanged and does nothing. An entry with a custom label keeps
         * position 0, the custom item. An entry with no type records the current position as its
         * type.
         */
        private AdapterView.OnItemSelectedListener mListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemSelected:" + position);
                if (mInit) {
                    mInit = false;
                    if (!mHasCustomSelection
                            && (mNounoa.mType != null)) {
                        mSpinner.setSelection(getPosition(mNounoa.mType));
                    } else if (mNounoa.mType == null) {
                        onTypeSelectionChange(position);
                    }
                } else {
                    onTypeSelectionChange(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };

        private NewOrUpdatedNumberOrAddress mNounoa;

        /**
         * True until the first selection callback has been handled.
         */
        private boolean mInit = true;

        private Spinner mSpinner;

        /**
         * The resource id passed to the superclass is 0 because getView and getDropDownView
         * inflate their own layouts.
         */
        public EditTypeAdapter(Context context, NewOrUpdatedNumberOrAddress nounoa, Spinner spinner) {
            super(context, 0);
            this.mNounoa = nounoa;
            this.mSpinner = spinner;

            initTypeList();
            this.mSpinner.setOnItemSelectedListener(mListener);
        }

        /**
         * Rebuilds the items. CUSTOM_SELECTION goes first only when the entry's type has a custom
         * column and the entry has a label, so loaded custom numbers show their label as the
         * selected text.
         */
        private void initTypeList() {

            clear();
            if (mNounoa.mType != null && mNounoa.mType.customColumn != null) {
                String customText = mNounoa.getCustomerLabel();

                if (customText != null) {
                    // We only have these selections: Custom, ALL.
                    add(CUSTOM_SELECTION);
                    mHasCustomSelection = true;
                }
            }
            addAll(ContactsDao.mPhoneTypeList);

        }

        /**
         * Ignores out-of-range positions and a re-pick of the custom item. A type with a custom
         * column opens the label dialog; any other type is stored on the entry and the list is
         * rebuilt without the custom item. A change is applied when the type differs or when the
         * current type is itself custom.
         */
        protected void onTypeSelectionChange(int position) {
            Log.i(TAG, "onTypeSelectionChange" + position);

            if (position < getCount()) {
                EditType selected = getItem(position);
                if (!hasCustomSelection() || selected != CUSTOM_SELECTION) {
                    if (mNounoa.mType != selected
                            || mNounoa.mType.customColumn != null) {
                        if (selected.customColumn != null) {
                            // User has selected "Custom", so prompt for the
                            // custom label
                            // type. The "Custom" selection will be properly
                            // setup in the
                            // callback.
                            showDialog();
                        } else {
                            // Just a regular selection
                            mHasCustomSelection = false;
                            mNounoa.mType = selected;
                            rebuildLabel();
                        }

                    }
                }
            }
        }

        /**
         * Asks for a custom label. OK with printable text stores the first type from
         * ContactsDao.mPhoneTypeList that has a custom column together with the label, then
         * rebuilds the list so the custom item shows it. The keyboard is shown 500 ms after the
         * dialog opens and hidden 800 ms after it closes.
         */
        private void showDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater layoutInflater = LayoutInflater.from(builder.getContext());
            builder.setTitle(R.string.customLabelPickerTitle);
            final View view = layoutInflater
                    .inflate(R.layout.contact_editor_label_name_dialog, null);
            final EditText editText = (EditText) view.findViewById(R.id.custom_dialog_content);
            editText.setInputType(INPUT_TYPE_CUSTOM);
            editText.setSaveEnabled(true);
            builder.setView(view);
            editText.requestFocus();
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String customText = editText.getText().toString().trim();
                    // Text that Utils.isGraphic rejects leaves the entry unchanged; the dialog
                    // still closes, because AlertDialog buttons dismiss it.
                    if (!Utils.isGraphic(customText)) {
                        return;
                    }

                    List<EditType> allTypes = ContactsDao.mPhoneTypeList;
                    for (EditType editType : allTypes) {
                        if (editType.customColumn != null) {
                            mNounoa.setType(editType);
                            break;
                        }

                    }
                    // When no type with a custom column exists and the entry had none, the label
                    // is not stored.
                    if (mNounoa.mType == null) {
                        Log.i("type null");
                        return;
                    }

                    mNounoa.label = customText;
                    // The rebuilt list puts CUSTOM_SELECTION first and the spinner moves to it;
                    // the resulting callback picks the custom item, which onTypeSelectionChange
                    // ignores.
                    rebuildLabel();

                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);
            final AlertDialog dialog = builder.create();

            // The OK button only exists once the dialog is shown, so its enabled state is first
            // set in onShow and then updated on every edit.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    updateCustomDialogOkButtonState(dialog, editText);
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateCustomDialogOkButtonState(dialog, editText);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogi) {
                    Log.i(TAG, "onDismiss");
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            hideSoft();
                        }
                    }, 800);

                }
            });
            dialog.show();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showSoft(editText);
                }
            }, 500);
        }

        /**
         * OK is enabled only while the trimmed text is non-empty.
         */
        void updateCustomDialogOkButtonState(AlertDialog dialog, EditText editText) {
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setEnabled(!TextUtils.isEmpty(editText.getText().toString().trim()));
        }

        /**
         * Reloads the items, then selects the custom item when present, or else the entry's type.
         */
        private void rebuildLabel() {
            initTypeList();
            notifyDataSetChanged();
            if (hasCustomSelection()) {
                mSpinner.setSelection(this.getPosition(CUSTOM_SELECTION));
            } else {
                mSpinner.setSelection(this.getPosition(mNounoa.mType));
            }

        }

        public boolean hasCustomSelection() {
            return mHasCustomSelection;
        }

        /**
         * The closed spinner uses R.layout.spinner and the open list R.layout.spinner_item; both
         * go through createViewFromResource.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, R.layout.spinner);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, R.layout.spinner_item);
        }

        /**
         * Reuses convertView when given and treats the layout root as a TextView. Drop-down items
         * get the pressed-state background, and the text is the entry's label for CUSTOM_SELECTION
         * or the type's string resource for any other item.
         */
        private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                            int resource) {
            View view;
            TextView text;

            if (convertView == null) {
                view = mLayoutInflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            text = (TextView) view;
            if (resource == R.layout.spinner_item) {
                SDKVersionWrapper.instance().setBackgroundDrawable(
                        text,
                        ColorDrawableUtils.getPressedStateListColorDrawable(mContext,
                                ColorsController.getDefaultColor(mContext)));
            }
            final EditType type = getItem(position);
            final String text2;
            if (type == CUSTOM_SELECTION) {
                text2 = mNounoa.getCustomerLabel();
            } else {
                text2 = getContext().getString(type.labelRes);
            }

            text.setText(text2);

            return text;
        }
    }

    @Override
    public void onClick(View v) {
        // The photo ImageView is the only view registered with this listener; its popup menu
        // depends on mPhotoMode.
        switch (v.getId()) {
            case R.id.imageView:
                mPopup = PhotoActionPopup.createPopupMenu(
                        mContext, v, mPhotoEditorListener, mPhotoMode);
                mPopup.show();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // An open photo popup is dismissed when the fragment is hidden, so it does not stay on
        // screen over another page.
        if (hidden) {
            if (mPopup != null && mPopup.isShowing()) {
                mPopup.dismiss();
            }
        }
    }

    /**
     * Crops the camera output: the input path comes from the temporary file name, and the output
     * path is stored in mCropPhotoPath, where the crop result handler looks when the crop returns
     * no data.
     */
    private void doCropPhoto(String fileName) {
        final String photoPath = ContactPhotoUtils.pathForNewCameraPhoto(fileName);
        mCropPhotoPath = ContactPhotoUtils.pathForCroppedPhoto(mContext,
                fileName);
        doCropPhotoAbsolutePath(photoPath, mCropPhotoPath);
    }

    /**
     * Asks the media scanner to index the input file, then turns both paths into file URIs for the
     * crop intent; any exception is only logged.
     */
    private void doCropPhotoAbsolutePath(String inputPath, String outputPath) {
        try {
            MediaScannerConnection.scanFile(mContext,
                    new String[]{inputPath}, new String[1],
                    null);
            final Uri inputPhotoUri = Uri.fromFile(new File(inputPath));
            final Uri croppedPhotoUri = Uri.fromFile(new File(outputPath));
            doCropPhotoAbsolutePath(inputPhotoUri, croppedPhotoUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the crop activity. The read and write grant flags, together with ClipData carrying
     * the output URI, let the crop app read the input and write the output; a failure to start it
     * only shows a toast.
     */
    private void doCropPhotoAbsolutePath(Uri inputPhotoUri, Uri croppedPhotoUri) {
        try {
            Log.i("doCropPhotoAbsolutePath  inputPhotoUri:" + inputPhotoUri
                    + "   croppedPhotoUri:" + croppedPhotoUri);
            final Intent intent = new Intent("com.android.camera.action.CROP");
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            SDKVersionWrapper.instance().setClipData(intent,
                    ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, croppedPhotoUri));
            intent.setDataAndType(inputPhotoUri, "image/*");
            ContactPhotoUtils.addGalleryIntentExtras(intent, croppedPhotoUri,
                    getPhotoPickSize());
            startActivityForResult(intent, REQUEST_CROP_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot crop image", e);
            Toast.makeText(mContext, R.string.photoPickerNotFoundText,
                    1).show();
        }
    }

    /**
     * For a picked content URI, only the output is a file path, turned into a file URI before the
     * crop starts.
     */
    private void doCropPhotoAbsolutePath(Uri inputPhotoUri, String outputPath) {
        try {
            final Uri croppedPhotoUri = Uri.fromFile(new File(outputPath));
            doCropPhotoAbsolutePath(inputPhotoUri, croppedPhotoUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes photo results and returns true for them; any result without RESULT_OK returns false
     * and goes on to the ringtone handling. A camera photo is sent to the crop step. A picked
     * image is cropped unless the picker already wrote to mCropPhotoPath, in which case that file
     * is shown directly. A crop result is read from its content URI, from its file path, or from
     * mCropPhotoPath when no data comes back.
     */
    public boolean handlePhotoActivityResult(int requestCode, int resultCode,
                                             Intent data) {
        boolean result = false;
        Log.i(TAG, "handlePhotoActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA_WITH_DATA:
                    Log.i("takephoto result: mCurrentPhotoFile: "
                            + mCurrentPhotoFile);
                    if (!TextUtils.isEmpty(mCurrentPhotoFile)) {
                        doCropPhoto(mCurrentPhotoFile);
                    }
                    return true;
                case REQUEST_CODE_PHOTO_PICKED_WITH_DATA:
                    String path;
                    if (data.getData() != null) {
                        Log.i(TAG, "path--:" + data.getData());
                        Uri uri = data.getData();
                        path = uri.getPath();
                        // The picker was given the crop path as its output, so a returned path
                        // equal to it means the image is already cropped; the code then falls
                        // through to setPhoto with that path.
                        if (!mCropPhotoPath.equals(uri.getPath())) {
                            if ("file".equals(uri.getScheme())) {
                                doCropPhotoAbsolutePath(path,
                                        ContactPhotoUtils.pathForCroppedPhoto(mContext,
                                                mCurrentPhotoFile));
                                return true;
                            } else {
                                try {
                                    Log.i("doCropPhotoAbsolutePath generateTempCroppedImageUri");
                                    doCropPhotoAbsolutePath(uri,
                                            ContactPhotoUtils.pathForCroppedPhoto(mContext,
                                                    mCurrentPhotoFile));
                                    return true;
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                    Log.d(TAG,
                                            "Did not have read-access to uri : "
                                                    + uri);
                                    return false;
                                }
                            }
                        }

                    } else {
                        path = ContactPhotoUtils
                                .pathForCroppedPhoto(mContext, mCurrentPhotoFile);
                        Log.i(TAG, "path2:" + path);
                    }
                    result = setPhoto(path);

                    break;
                // A content URI from the crop activity is read through the resolver; a file URI or
                // no data at all is read as a path.
                case REQUEST_CROP_PHOTO:

                    if (data != null && data.getData() != null) {
                        if ("content".equals(data.getData().getScheme())) {
                            return setPhoto(data.getData());

                        } else {
                            path = data.getData().getPath();
                        }

                    } else {
                        path = mCropPhotoPath;
                    }
                    Log.i("path:" + path);
                    result = setPhoto(path);
                // The crop case reaches default without a break, which does nothing more.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Decodes the file and shows a rounded preview, or the default image and a failure toast when
     * rounding gives null. Compression starts either way and the photo is marked changed; the
     * method always returns true, so the result counts as consumed.
     */
    private boolean setPhoto(String path) {
        Log.i(TAG, "setPhoto:path" + path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Bitmap roundBitmap = BitmapUtil.getRoundedBitmap(bitmap);
        if (roundBitmap == null) {
            Log.i(TAG, "getPhoto fail");
            mPhoto.setImageResource(R.drawable.contacts_detail_user);
            mPhotoMode = 4;
            showToast(R.string.set_photo_failed);
        } else {
            mPhoto.setImageBitmap(roundBitmap);
            mPhotoMode = 14;
        }
        setPhotoBytes(bitmap);
        mPhotoUpdate = true;

        return true;
    }

    /**
     * Reads the image through the content resolver and closes the stream in finally. The preview
     * logic matches the path version but shows no toast; a FileNotFoundException returns false, so
     * onActivityResult handles the result as unconsumed.
     */
    private boolean setPhoto(Uri pathUri) {
        Log.i(TAG, "setPhoto:" + pathUri);
        boolean result = true;
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(pathUri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Bitmap roundBitmap = BitmapUtil.getRoundedBitmap(bitmap);
            if (roundBitmap == null) {
                Log.i(TAG, "getPhoto fail");
                mPhoto.setImageResource(R.drawable.contacts_detail_user);
                mPhotoMode = 4;
            } else {
                mPhoto.setImageBitmap(roundBitmap);
                mPhotoMode = 14;
            }
            setPhotoBytes(bitmap);
            mPhotoUpdate = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Set once back navigation has been attempted; a later OK tap asks for it again.
     */
    private boolean mOnBackPressed = false;
    /**
     * Loaded from a resource in onCreate: true keeps the given name in the first field, false
     * swaps the two fields when loading and saving.
     */
    boolean mDisplayOrderPrimary = true;
}
