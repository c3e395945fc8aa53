package net.ixlalor.h2launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps its children clear of the system insets. A child that is itself
 * {@link Insettable} is handed the insets; any other child has its margins moved by the change.
 */
public class InsettableFrameLayout extends FrameLayout implements Insettable {

    protected Rect mInsets = new Rect();

    public InsettableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyInsetsToChild(View child, Rect newInsets, Rect oldInsets) {
        if (child instanceof Insettable) {
            ((Insettable) child).setInsets(newInsets);
        } else if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            lp.topMargin += newInsets.top - oldInsets.top;
            lp.leftMargin += newInsets.left - oldInsets.left;
            lp.rightMargin += newInsets.right - oldInsets.right;
            lp.bottomMargin += newInsets.bottom - oldInsets.bottom;
            child.setLayoutParams(lp);
        }
    }

    @Override
    public void setInsets(Rect insets) {
        final int n = getChildCount();
        for (int i = 0; i < n; i++) {
            applyInsetsToChild(getChildAt(i), insets, mInsets);
        }
        mInsets.set(insets);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A child added after the insets arrived starts from none and is brought to them.
        if (mInsets.left != 0 || mInsets.top != 0 || mInsets.right != 0 || mInsets.bottom != 0) {
            applyInsetsToChild(child, mInsets, new Rect());
        }
    }
}
