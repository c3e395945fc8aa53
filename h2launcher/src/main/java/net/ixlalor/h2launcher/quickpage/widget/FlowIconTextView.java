/*
 * A TextView that darkens its top compound drawable while it is pressed and sizes the gap between
 * that drawable and the text from the intrinsic size of the default avatar drawable. The
 * constructor builds the tint filter and reads the avatar's width and height once. onMeasure turns
 * those sizes and the current font height into the compound drawable padding. onTouchEvent adds
 * the tint on press and removes it on release or cancel.
 */
package net.ixlalor.h2launcher.quickpage.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import net.ixlalor.h2launcher.R;

public class FlowIconTextView extends TextView {
    private static final String TAG = "FlowIconTextView";
    private PorterDuffColorFilter mHighlightFilter;
    private int mDesiredWidth;
    private int mDesiredHeight;

    public FlowIconTextView(Context context) {
        this(context, null, 0);
    }

    public FlowIconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // SRC_ATOP paints the highlight color only over the drawable's opaque pixels, so the
        // icon's shape is kept while it is tinted.
        mHighlightFilter = new PorterDuffColorFilter(
                context.getResources().getColor(R.color.quick_page_frequent_app_highlight, null),
                PorterDuff.Mode.SRC_ATOP);
        // The avatar drawable is loaded twice, once for each dimension; only its intrinsic size is
        // kept.
        mDesiredWidth = getResources().getDrawable(
                R.drawable.default_avatar,
                null
        ).getIntrinsicWidth();
        mDesiredHeight = getResources().getDrawable(
                R.drawable.default_avatar,
                null
        ).getIntrinsicHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Paint.FontMetricsInt fontMetricsInt = getPaint().getFontMetricsInt();
        int textHeight = fontMetricsInt.bottom - fontMetricsInt.top;
        // Example: an avatar 144 px high and 96 px wide with text 20 px tall gives 144 - 96 - 20 =
        // 28 px of padding. The result is negative when the text is taller than the difference
        // between avatar height and width.
        int compoundDrawablePadding = mDesiredHeight - mDesiredWidth - textHeight;
        // The padding is set after the superclass has measured with the old value.
        setCompoundDrawablePadding(compoundDrawablePadding);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Every event is consumed while the view is enabled, and super.onTouchEvent is never
        // called, so TextView's own touch handling does not run here.
        boolean isConsume = true;
        if (!isEnabled()) {
            isConsume = false;
        } else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Index 1 of getCompoundDrawables() is the top drawable.
                    if (getCompoundDrawables()[1] != null) {
                        getCompoundDrawables()[1].setColorFilter(mHighlightFilter);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (getCompoundDrawables()[1] != null) {
                        getCompoundDrawables()[1].setColorFilter(null);
                    }
                    break;
                default:
                    break;
            }
        }
        return isConsume;
    }
}
