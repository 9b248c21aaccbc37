/*
 * Fills a suggestion dropdown from the contacts provider's Data table as the user types. The
 * Filter runs query on its worker thread, and publishResults swaps mEntries, which getCount,
 * getItem and getView then read. Each row shows the display name above the destination. Choosing a
 * row turns it into its destination text.
 */
package com.garnelio.message.recipient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cynonex.wave.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of a RecipientEditTextView: the contacts' numbers whose number or contact name
 * holds the typed text. Query mode 2 also offers the contacts' SIP addresses.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    /**
     * Any other mode matches phone numbers only.
     */
    private static final int QUERY_MODE_SIP = 2;
    private static final int MAX_RESULTS = 50;
    /**
     * Read by index in query: 0 contact id, 1 data row id, 2 display name, 3 DATA1, the number or
     * SIP address.
     */
    private static final String[] PROJECTION = {Data.CONTACT_ID, Data._ID, Data.DISPLAY_NAME, Data.DATA1};

    private final int mQueryMode;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<RecipientEntry> mEntries = new ArrayList<RecipientEntry>();

    public BaseRecipientAdapter(int queryMode, Context context) {
        mQueryMode = queryMode;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change with each filter result.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chips_recipient_dropdown_item, parent, false);
        }
        RecipientEntry entry = mEntries.get(position);
        ((TextView) convertView.findViewById(android.R.id.title)).setText(entry.getDisplayName());
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(entry.getDestination());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private List<RecipientEntry> query(String constraint) {
        // Substring match on both number and name. For example, "ann" matches every phone row of a
        // contact named Joanne.
        String like = "%" + constraint + "%";
        String selection;
        String[] args;
        if (mQueryMode == QUERY_MODE_SIP) {
            selection = "(" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?) AND ("
                    + Data.DATA1 + " LIKE ? OR " + Data.DISPLAY_NAME + " LIKE ?)";
            // Each mime type has its own placeholder, and the LIKE pattern fills the last two.
            args = new String[] {Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, like, like};
        } else {
            selection = Data.MIMETYPE + "=? AND (" + Data.DATA1 + " LIKE ? OR " + Data.DISPLAY_NAME + " LIKE ?)";
            args = new String[] {Phone.CONTENT_ITEM_TYPE, like, like};
        }
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        ContentResolver resolver = mContext.getContentResolver();
        // Sorted by name, and reading stops after MAX_RESULTS rows, so at most the 50
        // alphabetically first matches are kept.
        Cursor cursor = resolver.query(Data.CONTENT_URI, PROJECTION, selection, args, Data.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return entries;
        }
        try {
            while (cursor.moveToNext() && entries.size() < MAX_RESULTS) {
                entries.add(new RecipientEntry(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                        cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty constraint skips the query and yields an empty list; otherwise the text is
            // trimmed before matching.
            List<RecipientEntry> entries = TextUtils.isEmpty(constraint)
                    ? new ArrayList<RecipientEntry>() : query(constraint.toString().trim());
            results.values = entries;
            results.count = entries.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mEntries = (List<RecipientEntry>) results.values;
            // An empty result invalidates the adapter, while a non-empty one only signals a data
            // change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A chosen entry becomes its destination, a number or SIP address, not its display
            // name.
            return ((RecipientEntry) resultValue).getDestination();
        }
    };
}
