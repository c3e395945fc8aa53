/*
 * Builds its two children in code rather than from XML: a centred vertical stack with 16dp padding
 * holding an image and, below it, a small grey message. The image stays hidden until setEmptyImage
 * supplies one, so by default only the message is shown, centred. Callers fill the view only
 * through the two setters.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown by a card in place of its content when it has nothing to show: an image above a message.
 */
public class EmptyView extends LinearLayout {

    private final ImageView mImage;
    private final TextView mMessage;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // 16dp converted to pixels at the current density, e.g. 32 px at density 2.0; the int cast
        // drops any fraction.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        mImage = new ImageView(context);
        // GONE takes no space, so the message sits alone in the centre until an image is set.
        mImage.setVisibility(GONE);
        addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // ARGB colour: black with partial alpha, giving grey text over whatever background the
        // card has.
        mMessage.setTextColor(0x8a000000);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The gap between image and message is half the padding, e.g. 16 px when the padding is 32
        // px.
        lp.topMargin = padding / 2;
        addView(mMessage, lp);
    }

    public void setEmptyMessage(int resId) {
        mMessage.setText(resId);
    }

    public void setEmptyImage(int resId) {
        // Setting an image also reveals it; once shown it stays visible for later calls.
        mImage.setImageResource(resId);
        mImage.setVisibility(VISIBLE);
    }
}
