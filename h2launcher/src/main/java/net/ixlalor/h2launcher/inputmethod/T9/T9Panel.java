/*
 * Builds a four-by-three keypad in code and relays key presses. init lays out one horizontal row
 * per entry of ROWS, giving rows and keys equal weights. Each key's Digit is stored as its view
 * tag, and this panel is set as every key's click and long-click listener. The handlers read the
 * tag back and forward it to the single listener set through setOnClickHandler. init must run
 * before any key exists, and presses are dropped while no listener is set.
 */
package net.ixlalor.h2launcher.inputmethod.T9;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixlalor.h2launcher.R;

/**
 * The 12-key phone keypad of the quick (T9) search: 1-9, 0 and delete, four rows of three keys.
 * A key press reports its {@link Digit} to the listener set by {@link #setOnClickHandler}.
 */
public class T9Panel extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /** The keys of the panel; {@link #getValue()} is the text a key types. */
    public enum Digit {
        /**
         * ONE and ZERO carry no letters, so their keys show only the digit. DEL types nothing,
         * since its value is empty.
         */
        ONE("1", ""), TWO("2", "ABC"), THREE("3", "DEF"),
        FOUR("4", "GHI"), FIVE("5", "JKL"), SIX("6", "MNO"),
        SEVEN("7", "PQRS"), EIGHT("8", "TUV"), NINE("9", "WXYZ"),
        ZERO("0", ""), DEL("", "");

        /**
         * What the key types into the search; empty for DEL.
         */
        private final String mValue;
        /**
         * Shown under the digit at half size; empty means a single-line key.
         */
        private final String mLetters;

        Digit(String value, String letters) {
            mValue = value;
            mLetters = letters;
        }

        public String getValue() {
            return mValue;
        }

        public String getLetters() {
            return mLetters;
        }
    }

    /**
     * onPanelLongClick is only ever called with DEL.
     */
    public interface OnPanelClickedListener {
        void onPanelClick(Digit d);

        void onPanelLongClick(Digit d);
    }

    /** Key layout, row by row; null leaves the cell empty. */
    private static final Digit[][] ROWS = {
            {Digit.ONE, Digit.TWO, Digit.THREE},
            {Digit.FOUR, Digit.FIVE, Digit.SIX},
            {Digit.SEVEN, Digit.EIGHT, Digit.NINE},
            {null, Digit.ZERO, Digit.DEL}};

    /**
     * Null until setOnClickHandler is called; until then every press is ignored.
     */
    private OnPanelClickedListener mListener;

    public T9Panel(Context context) {
        this(context, null);
    }

    public T9Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows are stacked top to bottom in the order of ROWS.
        setOrientation(VERTICAL);
    }

    /**
     * Builds the keys, once; the search view that holds the panel calls this.
     */
    public void init(View searchView) {
        // Guards against repeated calls, which would otherwise add a second set of rows.
        if (getChildCount() > 0) {
            return;
        }
        Context context = getContext();
        for (Digit[] row : ROWS) {
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(HORIZONTAL);
            // Zero height with weight 1 gives each of the four rows a quarter of the panel's
            // height.
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            for (Digit digit : row) {
                // An empty cell is a plain view with no tag or listener. It only keeps 0 and DEL
                // in the middle and right columns.
                View key = digit == null ? new View(context) : createKey(context, digit);
                // Zero width with weight 1 gives every cell a third of its row.
                rowView.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
    }

    private TextView createKey(Context context, Digit digit) {
        TextView key = new TextView(context);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(context.getColor(R.color.search_t9_key_text));
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        key.setBackgroundResource(R.drawable.search_t9_key_background);
        if (digit == Digit.DEL) {
            key.setText(R.string.search_t9_delete_key);
            key.setContentDescription(context.getString(R.string.search_t9_delete));
        } else {
            String letters = digit.getLetters();
            // For TWO the text is "2\nABC".
            SpannableString text = new SpannableString(letters.isEmpty()
                    ? digit.getValue() : digit.getValue() + "\n" + letters);
            if (!letters.isEmpty()) {
                // The span starts after the digit (offset 1) and runs to the end, so the newline
                // and "ABC" are drawn at half size.
                text.setSpan(new RelativeSizeSpan(0.5f), digit.getValue().length(), text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            key.setText(text);
            key.setContentDescription(digit.getValue());
        }
        // onClick reads this tag back to find which key was pressed.
        key.setTag(digit);
        key.setOnClickListener(this);
        key.setOnLongClickListener(this);
        return key;
    }

    public void setOnClickHandler(OnPanelClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The instanceof check also keeps untagged views from reaching the listener.
        if (mListener != null && v.getTag() instanceof Digit) {
            mListener.onPanelClick((Digit) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press of DEL, so no ordinary click follows it.
        if (mListener != null && v.getTag() == Digit.DEL) {
            mListener.onPanelLongClick(Digit.DEL);
            return true;
        }
        // A long press on a digit types it like a click.
        return false;
    }
}
