package net.ixlalor.h2launcher.quickpage.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Title text that ends with an ellipsis when it does not fit its lines, and whose size follows the
 * user's font scale: {@link #updateTextSize()} re-applies the size given in the layout with the
 * current scale (the page calls it on resume, after a settings change).
 */
public class EllipsizingTextView extends TextView {

    private final float mBaseTextSizeSp;

    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEllipsize(TextUtils.TruncateAt.END);
        mBaseTextSizeSp = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }

    public void updateTextSize() {
        // TextView lays out again only when the pixel size really changes.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSizeSp);
    }
}
