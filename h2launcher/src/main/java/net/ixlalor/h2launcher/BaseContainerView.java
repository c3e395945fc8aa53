/*
 * Keeps a container's content padding and search-bar bounds in step with window insets and with
 * bounds supplied for a search bar. setInsets recomputes at once, while setSearchBarBounds stores
 * the bounds and posts the recompute. The recompute uses the supplied bounds when they are
 * non-empty and fit the measured size, otherwise it derives both rectangles from the insets plus a
 * fixed margin, and it calls the subclass hook only on change or when forced.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * A base container view for drawing a background for the search bar, and an initial handler for
 * Insets.
 */
public abstract class BaseContainerView extends FrameLayout implements Insettable {

    private static final String TAG = "BaseContainerView";

    private boolean mHasSearchBar;
    private Rect mInsets = new Rect();
    private Rect mFixedSearchBarBounds = new Rect();
    private Rect mSearchBarBounds = new Rect();

    protected Rect mContentPadding = new Rect();
    /**
     * Extra margin read from resources at construction and added to the window insets used for
     * padding.
     */
    protected int mContainerBoundsInset = getResources().getDimensionPixelSize(R.dimen.container_bounds_inset);

    public BaseContainerView(Context context) {
        this(context, null);
    }

    public BaseContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void setInsets(Rect insets) {
        mInsets.set(insets);
        updateBackgroundAndPaddings();
    }

    /**
     * Calling this will enable the subclass to resize in response to a search bar.
     */
    protected void setHasSearchBar() {
        mHasSearchBar = true;
    }

    /**
     * Sets the search bar bounds.
     */
    public final void setSearchBarBounds(Rect searchBarBounds) {
        // Bounds are only checked and logged in dogfood builds; they are stored either way.
        if (LauncherAppState.isDogfoodBuild() && !isValidSearchBarBounds(searchBarBounds)) {
            Log.e(TAG, "Invalid search bar bounds: " + searchBarBounds);
        }
        mFixedSearchBarBounds.set(searchBarBounds);
        // Posting defers the recompute to a later pass on the UI thread instead of running it
        // inside this call.
        post(new Runnable() {
            @Override
            public void run() {
                updateBackgroundAndPaddings();
            }
        });
    }

    /**
     * Called when the background or padding needs to be updated.
     */
    protected void updateBackgroundAndPaddings() {
        updateBackgroundAndPaddings(false);
    }

    protected void updateBackgroundAndPaddings(boolean forceUpdate) {
        // Update the padding and search bar bounds
        Rect searchBarBounds = new Rect();
        Rect padding = new Rect();
        // Example: width 1080, bounds left 40 and right 1040, insets top 24 and bottom 48, margin
        // 8, no search bar gives padding (40, 32, 40, 56).
        if (isValidSearchBarBounds(mFixedSearchBarBounds)) {
            // Pad the container up to the search bar bounds
            padding.set(mFixedSearchBarBounds.left, (!mHasSearchBar
                            ? mInsets.top + mContainerBoundsInset
                            : 0),
                    getMeasuredWidth() - mFixedSearchBarBounds.right,
                    mInsets.bottom + mContainerBoundsInset);
            searchBarBounds.set(mFixedSearchBarBounds);
        } else {
            padding.set(mInsets.left + mContainerBoundsInset,
                    mHasSearchBar ? 0 : mInsets.top + mContainerBoundsInset,
                    mInsets.right + mContainerBoundsInset,
                    mInsets.bottom + mContainerBoundsInset);
            // With a bottom of 0, these fallback bounds have no height and only carry the
            // horizontal extent.
            searchBarBounds.set(
                    mInsets.left + mContainerBoundsInset,
                    mInsets.top + mContainerBoundsInset,
                    getMeasuredWidth() - (mInsets.right + mContainerBoundsInset),
                    0);
        }
        // Unless forced, unchanged rectangles skip the hook, so a repeated inset call causes no
        // redundant update.
        if (!forceUpdate) {
            if (padding.equals(mContentPadding) && searchBarBounds.equals(mSearchBarBounds)) {
                return;
            }
        }

        // Update the views
        mContentPadding.set(padding);
        mSearchBarBounds.set(searchBarBounds);
        onUpdateBackgroundAndPaddings(mSearchBarBounds, padding);
    }

    private boolean isValidSearchBarBounds(Rect searchBarBounds) {
        // Before measurement the measured size is 0, so any non-empty bounds fail here and the
        // inset-based layout is used.
        return !searchBarBounds.isEmpty() &&
                searchBarBounds.right <= getMeasuredWidth() &&
                searchBarBounds.bottom <= getMeasuredHeight();
    }

    protected abstract void onUpdateBackgroundAndPaddings(Rect searchBarBounds, Rect padding);
}
