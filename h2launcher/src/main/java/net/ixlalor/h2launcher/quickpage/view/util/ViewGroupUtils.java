package net.ixlalor.h2launcher.quickpage.view.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;

public class ViewGroupUtils {

    /**
     * Depth-first search that stops at the first child that is scrollable or contains a scrollable
     * descendant. A group with no children returns false.
     */
    public static boolean hasScrollableChildren(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        boolean hasScrollableChildren = false;
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            // The value is assigned rather than OR-ed with the previous one. The break below stops
            // the loop before a true result could be overwritten.
            hasScrollableChildren = isViewScrollable(child);
            if (child instanceof ViewGroup) {
                hasScrollableChildren = hasScrollableChildren || hasScrollableChildren((ViewGroup) child);
            }
            if (hasScrollableChildren) {
                break;
            }
        }
        return hasScrollableChildren;
    }

    /**
     * Check if the Event happened within the bounds of a scrollable child
     *
     * @param viewGroup the parent view (direct parent)
     * @param x the event x point
     * @param y the event y point
     * @return true if the event was on a scrollable view's bounds, otherwise false
     */
    public static boolean isEventOnScrollableView(View viewGroup, int x, int y) {
        boolean isScrollable = false;
        // A view that is not a ViewGroup has no children to test, so it returns false even if it
        // is scrollable itself.
        if (viewGroup instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) viewGroup).getChildCount(); i++) {
                View child = ((ViewGroup) viewGroup).getChildAt(i);
                if (isEventOnViewBounds(child, x, y)) {
                    // Only children whose visible rect contains the point are searched. The loop
                    // does not stop after a match, but the result stays true.
                    isScrollable = isScrollable || isViewScrollable(child) || isEventOnScrollableView(child, x, y);
                }
            }
        }
        return isScrollable;
    }

    /**
     * Only AdapterView, ScrollView, WebView and EditText count as scrollable. Any other scrolling
     * view type is treated as not scrollable.
     */
    private static boolean isViewScrollable(View child) {
        return child instanceof AdapterView
                || child instanceof ScrollView
                || child instanceof WebView
                || child instanceof EditText;
    }

    /**
     * Check if the viewGroup is clicked by {x,y}
     *
     * @param viewGroup the viewGroup that the point should be on
     * @param x the events x coordinate
     * @param y the events y coordinate
     * @return true if the point is within a viewGroup bounds, otherwise false
     */
    private static boolean isEventOnViewBounds(View viewGroup, int x, int y) {
        // x and y must be in the same window coordinates that getGlobalVisibleRect reports. A view
        // with no visible part never contains the point.
        Rect rect = new Rect();
        viewGroup.getGlobalVisibleRect(rect);
        return rect.contains(x, y);
    }

    /**
     * Returns the first leaf view, in child order, whose visible rect contains the point. A
     * ViewGroup is never returned itself, and a group with no children gives null.
     */
    public static View findViewAtPosition(View parent, int x, int y) {
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)parent;
            View view = null;
            for (int i = 0; i < group.getChildCount(); i++) {
                view = findViewAtPosition(group.getChildAt(i), x, y);
                if (view != null) {
                    break;
                }
            }
            return view;
        }

        Rect rect = new Rect();
        parent.getGlobalVisibleRect(rect);
        if (rect.contains(x, y))
            return parent;
        else
            return null;
    }
}
