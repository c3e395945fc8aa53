/*
 * Provides a Button that shows selection only by colour: a fill and selected text colour when
 * selected, a transparent background and normal text colour otherwise.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import net.ixlalor.h2launcher.R;

public class OptionButton extends Button {
    private int mSelectedTextColor;
    private int mSelectedBgColor;
    private int mNonSelectedTextColor;

    public OptionButton(Context context) {
        this(context, null);
    }

    /**
     * The colours are read once here; the one-argument constructor delegates with null attrs.
     */
    public OptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSelectedBgColor = context.getColor(R.color.customization_button_bg_color_selected);
        mSelectedTextColor = context.getColor(R.color.customization_button_text_color_selected);
        mNonSelectedTextColor = context.getColor(R.color.customization_button_text_color);
    }

    /**
     * Does not call super.setSelected, so isSelected and state-based drawables do not change;
     * callers track selection themselves.
     */
    @Override
    public void setSelected(boolean selected) {
        // 0 is a fully transparent background.
        setBackgroundColor(selected ? mSelectedBgColor : 0);
        setTextColor(selected ? mSelectedTextColor : mNonSelectedTextColor);
    }
}
