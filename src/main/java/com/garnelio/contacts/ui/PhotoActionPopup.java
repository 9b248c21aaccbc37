/*
 * Builds a ListPopupWindow anchored to a view. The bits of mode choose its rows, and each click
 * goes to one Listener method. Each row keeps an action id beside its caption, the adapter shows
 * the caption through toString, and the click handler dispatches on the clicked row's id.
 */
package com.garnelio.contacts.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.cynonex.wave.R;

import java.util.ArrayList;

/**
 * The menu shown under the contact photo in the editor. The mode is a set of flags: 1 offers "use
 * as primary", 2 "remove", 4 "take" and "pick", 8 says there is a photo already, so taking and
 * picking give a new one. The editor passes 4 (no photo) and 14 (a photo it may remove).
 */
public class PhotoActionPopup {

    public interface Listener {
        void onUseAsPrimaryChosen();

        void onRemovePictureChosen();

        void onTakePhotoChosen();

        void onPickFromGalleryChosen();
    }

    private static final int FLAG_ALLOW_PRIMARY = 1;
    private static final int FLAG_REMOVE_PHOTO = 2;
    private static final int FLAG_TAKE_OR_PICK = 4;
    private static final int FLAG_HAS_PHOTO = 8;

    /**
     * Action ids stored in each row, so dispatch does not depend on which rows the mode left out.
     */
    private static final int ID_USE_AS_PRIMARY = 0;
    private static final int ID_REMOVE = 1;
    private static final int ID_TAKE = 2;
    private static final int ID_PICK = 3;

    /**
     * ArrayAdapter displays toString, so the caption is the text of each row.
     */
    private static final class ChoiceListItem {
        final int mId;
        final String mCaption;

        ChoiceListItem(int id, String caption) {
            mId = id;
            mCaption = caption;
        }

        @Override
        public String toString() {
            return mCaption;
        }
    }

    public static ListPopupWindow createPopupMenu(Context context, View anchorView, final Listener listener,
            int mode) {
        // Rows go in a fixed order: primary, remove, take, pick. For example, mode 14 (2, 4 and 8)
        // gives remove, take new and pick new; mode 4 gives take and pick; mode 0 gives an empty
        // popup.
        final ArrayList<ChoiceListItem> choices = new ArrayList<ChoiceListItem>(4);
        if ((mode & FLAG_ALLOW_PRIMARY) != 0) {
            choices.add(new ChoiceListItem(ID_USE_AS_PRIMARY, context.getString(R.string.use_photo_as_primary)));
        }
        if ((mode & FLAG_REMOVE_PHOTO) != 0) {
            choices.add(new ChoiceListItem(ID_REMOVE, context.getString(R.string.removePhoto)));
        }
        if ((mode & FLAG_TAKE_OR_PICK) != 0) {
            // FLAG_HAS_PHOTO changes only the two captions, never the actions they trigger.
            boolean replace = (mode & FLAG_HAS_PHOTO) != 0;
            choices.add(new ChoiceListItem(ID_TAKE,
                    context.getString(replace ? R.string.take_new_photo : R.string.take_photo)));
            choices.add(new ChoiceListItem(ID_PICK,
                    context.getString(replace ? R.string.pick_new_photo : R.string.pick_photo)));
        }

        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAnchorView(anchorView);
        popup.setAdapter(new ArrayAdapter<ChoiceListItem>(context, android.R.layout.simple_list_item_1, choices));
        // As wide as the anchor, but never narrower than the min-width dimension.
        popup.setContentWidth(Math.max(anchorView.getWidth(),
                context.getResources().getDimensionPixelSize(R.dimen.photo_action_popup_min_width)));
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before any listener method runs, whichever row was clicked.
                popup.dismiss();
                // position indexes choices, the same list the adapter shows, so it maps back to
                // that row's action id.
                switch (choices.get(position).mId) {
                    case ID_USE_AS_PRIMARY:
                        listener.onUseAsPrimaryChosen();
                        break;
                    case ID_REMOVE:
                        listener.onRemovePictureChosen();
                        break;
                    case ID_TAKE:
                        listener.onTakePhotoChosen();
                        break;
                    case ID_PICK:
                        listener.onPickFromGalleryChosen();
                        break;
                }
            }
        });
        return popup;
    }
}
