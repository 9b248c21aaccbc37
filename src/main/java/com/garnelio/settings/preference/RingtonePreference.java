/*
 * A dialog preference that lists the device's ringtones beneath two header rows, Silent and
 * Default, plays a sample of whichever row is tapped, and on a positive close stores the last
 * sampled ringtone's URI string, or null for Silent. The list is rebuilt each time the dialog view
 * is bound: onBindDialogView queries a fresh cursor and onPrepareListView adds the header rows.
 * showDialog then checks the row that matches the stored value. A tap goes through playRingtone,
 * which posts this object as a Runnable; run stops any sample that is playing, turns the position
 * into a ringtone and records its URI in ringtoneUri. onDialogClosed cancels pending samples,
 * stops audio and closes the cursor.
 */
package com.garnelio.settings.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.uicontroller.ColorsController;

public class RingtonePreference extends  DialogPreference implements Runnable {
    private RingtoneManager mRingtoneManager;
    private ListView mListView;
    /**
     * List position of the checked row, counting the header rows, so Silent is 0 and Default is 1.
     */
    private int mClickedPos;
    /**
     * Position that the next run() call will sample; playRingtone writes it just before posting.
     */
    private int mSampleRingtonePos = POS_UNKNOWN;
    private int mSilentPos = POS_UNKNOWN;
    private int mDefaultRingtonePos = POS_UNKNOWN;
    private static final int POS_UNKNOWN = -1;
    private Cursor mCursor;
    private Handler mHandler;
    private Uri mUriForDefaultItem;
    private Uri mExistingUri;
    /**
     * Number of header rows above the cursor rows. It is reset to 0 on each bind and used to
     * convert between list and manager positions.
     */
    private int mStaticItemCount;
    /**
     * Created lazily in run() and reused for later samples of the Default row.
     */
    private Ringtone mDefaultRingtone;
    /**
     * Value written on a positive close; null means Silent.
     */
    private Uri ringtoneUri;

    public RingtonePreference (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public RingtonePreference (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The cursor is fetched on each dialog bind and closed when the dialog closes.
     */
    private void init() {
        // run() executes on the looper of the thread that builds this preference.
        mHandler = new Handler();
        mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
        mRingtoneManager = new RingtoneManager(getContext());
        // Restricts the manager's cursor and its positions to ringtone sounds.
        mRingtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        return inflater.inflate(android.R.layout.list_content, null);
    };

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int themeColor = ColorsController.getDefaultColor(getContext());
        int bgResourceId = ColorDrawableUtils.getThemeAttrResourceId(getContext(),R.attr.list_item_bg);
        int defaultColor = getContext().getResources().getColor(bgResourceId);

        SDKVersionWrapper.instance().setBackgroundDrawable(view, ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), themeColor, defaultColor));

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(getContext(), themeColor, defaultColor));
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A new cursor on every bind; onDialogClosed closes it and clears the field.
        mCursor = mRingtoneManager.getCursor();
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_single_choice, mCursor, new String[] {MediaStore.Audio.Media.TITLE}, new int[] {android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // The count is reset before onPrepareListView adds the headers, so two headers give 2 and
        // cursor row 0 sits at list position 2.
        mStaticItemCount = 0;
        onPrepareListView(mListView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                mClickedPos = position;
                // A delay of 0 still goes through the handler, so the sample starts after this
                // click returns.
                playRingtone(position,0);
            }
        });



    }

    /**
     * Returns the list position of the new header: the first call gives 0 and the second gives 1.
     */
    private int addStaticItem(ListView listView, String textResId) {
        TextView textView = (TextView) ( (Activity) getContext()).getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, listView, false);
        textView.setText(textResId);
        listView.addHeaderView(textView);
        mStaticItemCount++;
        return listView.getHeaderViewsCount() - 1;
    }


    private int addDefaultRingtoneItem(ListView listView) {
        return addStaticItem(listView,"Default");
    }
    private int addSilentItem(ListView listView) {
        return addStaticItem(listView,"Slient");
    }

    /**
     * The order of these calls fixes the positions: Silent at 0, Default at 1.
     */
    public void onPrepareListView(ListView listView) {
        mSilentPos = addSilentItem(listView);
        mDefaultRingtonePos = addDefaultRingtoneItem(listView);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    /**
     * Stops the cached Default ringtone and whatever the manager last played, because either may
     * be sounding.
     */
    private void stopAnyPlayingRingtone() {
        if (mDefaultRingtone != null && mDefaultRingtone.isPlaying()) {
            mDefaultRingtone.stop();
        }
        if (mRingtoneManager != null) {
            mRingtoneManager.stopPreviousRingtone();
        }
    }
    private void playRingtone(int position,int delayMs) {
        // Dropping any pending post means that only the latest tap plays when taps come quickly.
        mHandler.removeCallbacks(this);
        mSampleRingtonePos = position;
        mHandler.postDelayed(this,delayMs);
    }
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // With nothing stored this returns null, which selects the Silent row below.
        String existingUriStr = getPersistedString(null);
        if (existingUriStr != null) {
            mExistingUri = Uri.parse(existingUriStr);
        } else {
            mExistingUri = null;
        }
        // Keep the stored ringtone unless the user picks another one
        ringtoneUri = mExistingUri;
        if (mExistingUri == null) {
            mClickedPos = mSilentPos;
        } else if (RingtoneManager.isDefault(mExistingUri)) {
            mClickedPos = mDefaultRingtonePos;
        } else {
            // Example: manager position 3 with two headers maps to list position 5; a manager
            // result of -1 stays -1.
            mClickedPos = this.getListPosition(mRingtoneManager.getRingtonePosition(this.mExistingUri));
        }
        // mListView exists here because super.showDialog has already bound the dialog view.
        mListView.setItemChecked(mClickedPos, true);
    };

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            if (ringtoneUri != null) {
                // A null ringtoneUri stores null, matching the Silent row.
                persistString(ringtoneUri.toString());
            } else {
                persistString(null);
            }
            callChangeListener(ringtoneUri);
        }

        // Cancels a pending sample so that it cannot start after the dialog has closed.
        mHandler.removeCallbacks(this);
         // Stop audio, including previous ringtone sample
        stopAnyPlayingRingtone();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public void run() {
        stopAnyPlayingRingtone();

        // Tapping Silent only clears the pending value; no sound plays.
        if (mSampleRingtonePos == mSilentPos) {
            ringtoneUri = null;// reset uri to be stored.
            return;
        }

        Ringtone ringtone;
        if (mSampleRingtonePos == mDefaultRingtonePos) {
            if (mDefaultRingtone == null) {
                mDefaultRingtone = RingtoneManager.getRingtone(getContext(), mUriForDefaultItem);
            }

            ringtone = mDefaultRingtone;
            ringtoneUri = mUriForDefaultItem;

        }else {
            // Example: list position 4 with two headers gives manager position 2.
            ringtone = mRingtoneManager.getRingtone(getRingtoneManagerPosition(mSampleRingtonePos));
            ringtoneUri = mRingtoneManager.getRingtoneUri(getRingtoneManagerPosition(mSampleRingtonePos));
        }

        if (ringtone != null) {
            ringtone.play();
        }
    }
    private int getRingtoneManagerPosition(int listPos) {
        return listPos - mStaticItemCount;
    }

    /**
     * Example: with two headers, manager position 0 gives list position 2, while -1 passes through
     * unchanged.
     */
    private int getListPosition(int ringtoneManagerPos) {

        // If the manager position is -1 (for not found), return that
            return (ringtoneManagerPos < 0) ? ringtoneManagerPos : (ringtoneManagerPos + mStaticItemCount);
    }



}
