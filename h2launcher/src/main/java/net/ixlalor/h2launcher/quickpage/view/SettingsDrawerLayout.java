/*
 * Keeps track of the disallow-intercept flag so that multi-pointer events still reach the drawer's
 * own interception, and passes window insets on to the hosting activity.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.ixlalor.h2launcher.Insettable;
import net.ixlalor.h2launcher.quickpage.QuickPageBaseActivity;

/**
 * Drawer layout for settings.
 */
public class SettingsDrawerLayout extends DrawerLayout implements Insettable {

    private boolean mDisallowIntercept;

    public SettingsDrawerLayout(Context context) {
        super(context);
    }

    public SettingsDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The flag is stored so dispatchTouchEvent knows whether to restore it.
        mDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 && mDisallowIntercept) {
            // Temporarily allow intercepting our touch event because we are
            // receiving multi-touch events and want the DrawerLayout to have a
            // chance to respond.
            requestDisallowInterceptTouchEvent(false);
            // The flag is set back to true after dispatch, so children keep their disallow for
            // later single-pointer events.
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setInsets(Rect insets) {
        // Insets are ignored unless the context is a QuickPageBaseActivity.
        if (getContext() instanceof QuickPageBaseActivity) {
            ((QuickPageBaseActivity)getContext()).setInsets(insets);
        }
    }
}
