package com.garnelio.common;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.garnelio.settings.uicontroller.ColorsController;

import java.util.Locale;

/**
 * Shows a list row's text with the part matching the search filter in the theme colour.
 */
public class PrefixHighlighter {

    /**
     * The first case-insensitive match of filter in text is coloured; with no filter or no match
     * the text is set plain.
     */
    public static void setViewTextByFilterColor(TextView view, String text, CharSequence filter) {
        if (TextUtils.isEmpty(text) || filter == null) {
            view.setText(text);
            return;
        }
        String filterStr = filter.toString().trim();
        int start = TextUtils.isEmpty(filterStr) ? -1
                : text.toLowerCase(Locale.getDefault()).indexOf(filterStr.toLowerCase(Locale.getDefault()));
        if (start < 0) {
            view.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(ColorsController.getDefaultColor(view.getContext())),
                start, Math.min(start + filterStr.length(), text.length()),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
    }
}
