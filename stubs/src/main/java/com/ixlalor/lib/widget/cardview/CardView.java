/*
 * Stand-in for the maker's CardView (its control library can't be had): hands on to the
 * support library's CardView.
 */
package com.ixlalor.lib.widget.cardview;

import android.content.Context;
import android.util.AttributeSet;

public class CardView extends android.support.v7.widget.CardView {
    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
