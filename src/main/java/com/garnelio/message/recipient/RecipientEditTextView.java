/*
 * Turns free text in a recipients field into chip spans and keeps text and chips consistent as the
 * user types, taps and leaves the field. Typed text reaches commitTypedText from the text watcher
 * (on an unchipped comma, semicolon or new line), from append, from the IME action and from focus
 * loss. A picked suggestion goes through the item click listener instead. Each of these ends in
 * commitRange, which asks the OnUpdateListener and swaps the text for chips. The mEditing flag is
 * shared by all the view's own edits, so the watcher does not react to them. Touches find chips
 * through the bounds each RecipientChipSpan records when drawn.
 */
package com.garnelio.message.recipient;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cynonex.wave.R;
import com.garnelio.message.recipient.recipientchip.DrawableRecipientChip;
import com.garnelio.message.recipient.recipientchip.RecipientChipSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The recipients field. Numbers typed and ended by a comma, a semicolon, a new line or the IME
 * action, appended, or picked from the suggestions become chips: the text "number, " under a
 * RecipientChipSpan. Before chips are made the OnUpdateListener sees their entries and may refuse
 * them all (the text they came from is then dropped). A tap selects a chip; a tap on the delete
 * icon of a selected chip, or a backspace into a chip, removes it.
 */
public class RecipientEditTextView extends MyAutoCompleteTextView {
    /**
     * One or more commas, semicolons or whitespace characters. For example, "123; 456 789" splits
     * into three numbers.
     */
    private static final String SEPARATORS = "[,;\\s]+";

    /**
     * One Style object is shared by every chip this field makes, so all chips follow the values
     * set in the constructor.
     */
    private final RecipientChipSpan.Style mChipStyle = new RecipientChipSpan.Style();
    private Tokenizer mTokenizer;
    private View mShowView;
    private OnUpdateListener mOnUpdateListener;
    /**
     * True while the view itself rewrites the text. The watcher then skips its checks, so a
     * removal or replacement does not start another round of chip handling.
     */
    private boolean mEditing;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes fall back to the RecipientEditTextView style, and each drawable that is
        // still missing falls back to a built-in resource through getDrawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecipientEditTextView, 0,
                R.style.RecipientEditTextView);
        mChipStyle.background = getDrawable(a, R.styleable.RecipientEditTextView_chipBackground,
                R.drawable.chip_background);
        mChipStyle.selectedBackground = getDrawable(a, R.styleable.RecipientEditTextView_chipBackgroundPressed,
                R.drawable.chip_background_selected);
        mChipStyle.deleteIcon = getDrawable(a, R.styleable.RecipientEditTextView_chipDelete, R.drawable.chip_delete);
        mChipStyle.padding = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipPadding,
                getResources().getDimensionPixelSize(R.dimen.chip_padding));
        mChipStyle.height = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipHeight,
                getResources().getDimensionPixelSize(R.dimen.chip_height));
        float textSize = a.getDimension(R.styleable.RecipientEditTextView_chipFontSize,
                getResources().getDimension(R.dimen.chip_text_size));
        a.recycle();
        // The chip paint copies the field's paint, so it keeps the field's typeface, and changes
        // only the text size.
        mChipStyle.textPaint = new TextPaint(getPaint());
        mChipStyle.textPaint.setTextSize(textSize);
        mChipStyle.textColor = getCurrentTextColor();
        mChipStyle.selectedTextColor = Color.WHITE;

        addTextChangedListener(mWatcher);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecipientEntry entry = (RecipientEntry) parent.getItemAtPosition(position);
                Editable text = getText();
                // The token runs from the tokenizer's start back from the cursor up to the cursor.
                // That typed fragment is what the picked entry replaces, so setTokenizer must have
                // been called before any suggestion is picked.
                int end = getSelectionEnd();
                // Ends any IME composition before the span under it is replaced.
                clearComposingText();
                commitRange(mTokenizer.findTokenStart(text, end), end, entry);
            }
        });
    }

    private Drawable getDrawable(TypedArray a, int index, int defaultResId) {
        Drawable drawable = a.getDrawable(index);
        return drawable != null ? drawable : getContext().getDrawable(defaultResId);
    }

    public interface OnUpdateListener {
        /**
         * Called with the entries about to become chips; false refuses them.
         */
        boolean onUpdate(List<RecipientEntry> entries);
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        mOnUpdateListener = listener;
    }

    /**
     * The view the suggestions cover: the drop-down takes its width and left edge.
     */
    public void setShowView(View view) {
        mShowView = view;
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        mTokenizer = tokenizer;
        super.setTokenizer(tokenizer);
    }

    /**
     * Left empty so that the base class does not insert the suggestion's text itself.
     */
    @Override
    protected void replaceText(CharSequence text) {
        // A picked suggestion becomes a chip in the item click listener instead.
    }

    @Override
    public void showDropDown() {
        // Only acts once the show view has been laid out. The offset is the difference of the two
        // left edges in the window: a show view at x 0 and this field at x 48 give an offset of
        // -48.
        if (mShowView != null && mShowView.getWidth() > 0) {
            int[] mine = new int[2];
            int[] show = new int[2];
            getLocationInWindow(mine);
            mShowView.getLocationInWindow(show);
            setDropDownHorizontalOffset(show[0] - mine[0]);
            setDropDownWidth(mShowView.getWidth());
        }
        super.showDropDown();
    }

    /**
     * All chips, in the order of the text.
     */
    public DrawableRecipientChip[] getAllChips() {
        final Editable text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        // getSpans does not promise text order, so the chips are sorted by where their spans
        // start.
        Arrays.sort(chips, new Comparator<DrawableRecipientChip>() {
            @Override
            public int compare(DrawableRecipientChip a, DrawableRecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    /**
     * Turns the text typed so far into chips.
     */
    public void defualtChip() {
        commitTypedText();
    }

    public void removeChip(DrawableRecipientChip chip) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // The span is dropped before its text, and the deletion runs with mEditing set, so the
        // watcher does not see a half-removed chip.
        text.removeSpan(chip);
        mEditing = true;
        text.delete(start, end);
        mEditing = false;
    }

    @Override
    public void append(CharSequence text, int start, int end) {
        super.append(text, start, end);
        commitTypedText();
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Commits first, so the typed numbers are already chips when the base class handles the
        // action.
        commitTypedText();
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // On leaving the field, any typed text is committed and a selected chip goes back to
        // normal.
        if (!focused) {
            commitTypedText();
            unselectChips();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Converts the touch into the text's coordinates, which are the same ones the chips
            // record as their bounds when drawn.
            int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
            int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
            RecipientChipSpan chip = findChip(x, y);
            if (chip != null) {
                if (!chip.isSelected()) {
                    unselectChips();
                    setChipSelected(chip, true);
                } else if (x >= chip.getBounds().right - mChipStyle.height) {
                    removeChip(chip);
                } else {
                    setChipSelected(chip, false);
                }
                // A cancel ends the gesture the base view started on ACTION_DOWN. The up on a chip
                // therefore does not also act as a tap in the text.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                requestFocus();
                return true;
            }
            unselectChips();
        }
        return super.onTouchEvent(event);
    }

    /**
     * A chip that has not been drawn yet has empty bounds, which contain no point, so it cannot be
     * hit.
     */
    private RecipientChipSpan findChip(int x, int y) {
        for (RecipientChipSpan chip : getText().getSpans(0, getText().length(), RecipientChipSpan.class)) {
            if (chip.getBounds().contains(x, y)) {
                return chip;
            }
        }
        return null;
    }

    private void setChipSelected(RecipientChipSpan chip, boolean selected) {
        chip.setSelected(selected);
        // Setting the span again makes the text lay it out at its new width.
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        text.removeSpan(chip);
        text.setSpan(chip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void unselectChips() {
        for (RecipientChipSpan chip : getText().getSpans(0, getText().length(), RecipientChipSpan.class)) {
            if (chip.isSelected()) {
                setChipSelected(chip, false);
            }
        }
    }

    /**
     * Commits every run of typed text between the chips, from the last one back.
     */
    private void commitTypedText() {
        Editable text = getText();
        DrawableRecipientChip[] chips = getAllChips();
        int end = text.length();
        // Walks the runs from the end back. Replacing a later run leaves the offsets of the
        // earlier chips unchanged. With chips A and B, it commits the text after B, then between A
        // and B, then before A.
        for (int i = chips.length; i >= 0; i--) {
            int start = i == 0 ? 0 : text.getSpanEnd(chips[i - 1]);
            commitRange(start, end, null);
            if (i > 0) {
                end = text.getSpanStart(chips[i - 1]);
            }
        }
    }

    /**
     * Replaces the text from start to end with chips: of the picked entry, or of the numbers typed
     * there. Refused entries, and text holding no number, leave nothing behind.
     */
    private void commitRange(int start, int end, RecipientEntry picked) {
        // An empty run, such as two chips side by side, asks the listener nothing.
        if (start >= end) {
            return;
        }
        Editable text = getText();
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        if (picked != null) {
            entries.add(picked);
        } else {
            // Leading or doubled separators yield empty strings, which are skipped. For example,
            // ",123" splits into "" and "123".
            for (String token : text.subSequence(start, end).toString().split(SEPARATORS)) {
                if (token.length() > 0) {
                    entries.add(new RecipientEntry(token));
                }
            }
        }
        SpannableStringBuilder chips = new SpannableStringBuilder();
        // If nothing is left, or the listener refuses, chips stays empty and the range is simply
        // deleted.
        if (!entries.isEmpty() && (mOnUpdateListener == null || mOnUpdateListener.onUpdate(entries))) {
            for (RecipientEntry entry : entries) {
                int chipStart = chips.length();
                // Each chip covers "number, ". For "123 456" that gives "123, 456, ", with one
                // span over each five characters. removeBrokenChips relies on this exact text.
                chips.append(entry.getDestination()).append(", ");
                chips.setSpan(new RecipientChipSpan(entry, shownText(entry), mChipStyle), chipStart,
                        chips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        mEditing = true;
        text.replace(start, end, chips);
        mEditing = false;
    }

    private CharSequence shownText(RecipientEntry entry) {
        // The room is the field's inner width less the chip's two paddings and one chip height,
        // the space a selected chip takes for its delete icon. Before layout the width is 0, so
        // the full name is kept.
        int available = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight() - 2 * mChipStyle.padding
                - mChipStyle.height;
        if (available <= 0) {
            return entry.getDisplayName();
        }
        return TextUtils.ellipsize(entry.getDisplayName(), mChipStyle.textPaint, available,
                TextUtils.TruncateAt.END);
    }

    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mEditing) {
                return;
            }
            // Broken chips go first, so a separator check never sees a damaged chip.
            removeBrokenChips(s);
            if (hasTypedSeparator(s)) {
                commitTypedText();
            }
        }
    };

    /**
     * A chip whose text lost a character (a backspace at its end) goes as a whole.
     */
    private void removeBrokenChips(Editable s) {
        for (RecipientChipSpan chip : s.getSpans(0, s.length(), RecipientChipSpan.class)) {
            int start = s.getSpanStart(chip);
            int end = s.getSpanEnd(chip);
            // A backspace at the end of chip "123, " leaves "123,". That no longer matches, so the
            // whole chip and its text are deleted.
            if (!s.subSequence(start, end).toString().equals(chip.getValue() + ", ")) {
                s.removeSpan(chip);
                mEditing = true;
                s.delete(start, end);
                mEditing = false;
            }
        }
    }

    private boolean hasTypedSeparator(Editable s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only separators outside chips count, because every chip's own comma lies inside its
            // span. Whitespace alone never triggers a commit.
            if ((c == ',' || c == ';' || c == '\n') && s.getSpans(i, i + 1, RecipientChipSpan.class).length == 0) {
                return true;
            }
        }
        return false;
    }
}
