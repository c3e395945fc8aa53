/*
 * Routes touches for one quick page item, so that a vertical drag on its scrollable content
 * scrolls that content and a leftward swipe goes back to the parent. On ACTION_DOWN it checks the
 * tag and the first child to see whether the touch is on scrollable content, and if so it stops
 * the parent from intercepting. On ACTION_MOVE it either frees the parent again or turns off
 * scrolling in the shared touch guard manager. ACTION_UP and ACTION_CANCEL restore both.
 * setTouchGuardManager must be called before any touch arrives while the view is not being edited.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.quickpage.QuickPageItem;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import net.ixlalor.h2launcher.quickpage.view.util.ViewGroupUtils;
import net.ixlalor.h2launcher.util.Logger;

/**
 * QuickPageItemView for showing the layout of a quick page item view.
 */
public class QuickPageItemView extends RelativeLayout {

    private static final String TAG = QuickPageItemView.class.getSimpleName();

    /**
     * Least leftward travel, in raw pixels, before a move counts as a swipe back to the parent.
     */
    private static final int SWIPE_THRESHOLD = 20;

    private int mScrollbarWidth;

    private int mDownX;
    private int mDownY;

    private boolean mEditing;
    private boolean mShouldScroll;

    private RecyclerViewTouchActionGuardManager mTouchGuardManager;

    public QuickPageItemView(Context context) {
        this(context, null, 0);
    }

    public QuickPageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickPageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchGuardManager(RecyclerViewTouchActionGuardManager manager) {
        mTouchGuardManager = manager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This is read once inflation finishes, so it is 0 until then.
        mScrollbarWidth = getResources().getDimensionPixelSize(R.dimen.container_fastscroll_thumb_min_width);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While editing, returning false leaves every event unhandled by this view and its
        // children. When the guard manager is disabled, returning true swallows the event instead.
        if (mEditing) {
            Logger.d(TAG, "leave quick page on tapping the item view");
            return false;
        } else if (!mTouchGuardManager.isEnabled()) {
            Logger.d(TAG, "ignore touch event for disabled touch manager");
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getRawX();
                mDownY = (int) event.getRawY();
                // The tag must be a QuickPageItem. The test uses raw screen coordinates against
                // the first child.
                mShouldScroll = (((QuickPageItem) getTag()).hasScrollableContent())
                        && ViewGroupUtils.isEventOnScrollableView(getChildAt(0), mDownX, mDownY);
                if (mShouldScroll) {
                    // The right-hand margin is three thumb widths. With an 8 px thumb, getWidth()
                    // minus local X must be at least 24 px before the parent is stopped from
                    // intercepting.
                    if (getWidth() - (int) event.getX() >= (4 * mScrollbarWidth) - mScrollbarWidth) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // A move where either delta is exactly 0 changes nothing, for example a purely
                // vertical move with dx = 0.
                if (dx != 0 && dy != 0) {
                    // Example: dx = -30, dy = 10 is leftward, past 20 and mostly horizontal, so
                    // the parent may intercept. With dx = 3, dy = 12 on scrollable content, guard
                    // scrolling is turned off and the disallow set on ACTION_DOWN stays in place.
                    if (dx < 0 && Math.abs(dx) > SWIPE_THRESHOLD && Math.abs(dx) > Math.abs(dy)) {
                        mTouchGuardManager.setScrollingEnabled(true);
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else if (mShouldScroll && !mTouchGuardManager.hasItemInteractionStarted()
                            && Math.abs(dy) >= 5.0f) {
                        mTouchGuardManager.setScrollingEnabled(false);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Each gesture ends with guard scrolling enabled and the parent free to intercept.
                mTouchGuardManager.setScrollingEnabled(true);
                getParent().requestDisallowInterceptTouchEvent(false);
                mShouldScroll = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public int getDescendantFocusability() {
        // This always reports FOCUS_BEFORE_DESCENDANTS, whatever value was set, so the view is
        // offered focus before its children.
        return FOCUS_BEFORE_DESCENDANTS;
    }

    public void setEditable(boolean editable) {
        mEditing = editable;
    }
}
