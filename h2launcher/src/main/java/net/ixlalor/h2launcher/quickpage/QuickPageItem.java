package net.ixlalor.h2launcher.quickpage;

import android.view.View;

import net.ixlalor.h2launcher.quickpage.view.util.AbstractDataProvider;

/**
 * Quick page item.
 */
public abstract class QuickPageItem implements AbstractDataProvider.Data {
    /**
     * Keeps the pinned and resize state shared by all items. Subclasses supply the views, the
     * sizes and the lifecycle handling.
     */
    protected int mId;
    protected boolean mPinned;
    /**
     * Items can be resized vertically unless a subclass clears this flag.
     */
    protected boolean mVerticalResizable = true;

    /**
     * Null until setCallback is called. Until then, every notify method does nothing.
     */
    protected ActivityCallback mCallback;

    public abstract View getView();

    public abstract View getEmptyView();

    public abstract String getTitle();

    public abstract String getContent();

    public abstract View getParent();

    /**
     * Check if the item contains content.
     *
     * @return {@code true} if nothing is added.
     */
    public abstract boolean isEmpty();

    /**
     * Get the item height in the quick page.
     *
     * @return the quick page item size.
     */
    public abstract int getSize();

    /**
     * Get the standard pixel height in the quick page.
     *
     * @param containerHeight size of the contained view
     * @return the standard height change from the given pixel
     */
    public abstract int getStandardHeight(int containerHeight);

    /**
     * Get the minimize height in the quick page.
     *
     * @return the minimize height in pixels
     */
    public abstract int getMinHeight();

    /**
     * Get the max height in the quick page.
     *
     * @return the max height in pixels
     */
    public abstract int getMaxHeight();

    /**
     * Check if the quick page item support vertical resize.
     *
     * @return {@code true} if the item can be resized vertically
     */
    public boolean isVerticalResizable() {
        return mVerticalResizable;
    }

    public abstract void onContainerVisibilityChanged(boolean visibility);

    /**
     * Called before item is removed from the list.
     */
    public abstract void onRemove();

    /**
     * Implicit changes in quick page item content.
     */
    public abstract void onUiComponentChanged();

    /**
     * Called when the fragment host is visible to the user.
     */
    public void onResume() {

    }

    /**
     * Called while fragment host handles a new intent.
     */
    public void onNewIntent() {

    }

    /**
     * Called when the permissions changed.
     */
    public void onPermissionsChanged() {

    }

    /**
     * Called when the item view is attached to window.
     */
    public abstract void onItemViewAttached();

    /**
     * Called after the item finishes resize.
     */
    public abstract void onItemResizeFinished();

    /**
     * Called while the item is resizing.
     *
     * @param extraHeightChange change of height compared to last resize
     */
    public abstract void onItemResizeProgress(int extraHeightChange);

    /**
     * Check if this item has scrollable content.
     *
     * @return True if the item contains scrollable content.
     */
    public abstract boolean hasScrollableContent();

    public void setCallback(ActivityCallback callback) {
        mCallback = callback;
    }

    /**
     * Asks the host to refresh only this item's content, passing the item itself rather than
     * rebuilding the adapter.
     */
    @SuppressWarnings("WeakerAccess")
    public void notifyItemContentChanged() {
        if (mCallback != null) {
            mCallback.onItemContentChanged(this);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void notifyItemAdapterChanged() {
        // Asks the host to rebuild the adapter. The item is not passed because the change is not
        // limited to it.
        if (mCallback != null) {
            mCallback.onItemAdapterChanged();
        }
    }

    /**
     * Use this when the value from getSize or the height bounds change, so the host can lay the
     * items out again.
     */
    public void notifyItemSizeChanged() {
        if (mCallback != null) {
            mCallback.onItemSizeChanged();
        }
    }

    @Override
    public int getId() {
        // The data id comes from hashCode() and not from mId, so it stays stable only while
        // hashCode does for this object.
        return hashCode();
    }

    @Override
    public boolean isSectionHeader() {
        // Quick page items are never section headers.
        return false;
    }

    @Override
    public void setPinned(boolean pinned) {
        mPinned = pinned;
    }

    @Override
    public boolean isPinned() {
        return mPinned;
    }

    /**
     * Implemented by the host. Items reach it only through the notify methods, and only after
     * setCallback.
     */
    public interface ActivityCallback {
        /**
         * Called to notify item size has changed.
         */
        void onItemSizeChanged();

        /**
         * Called to notify item adapter needs to change.
         */
        void onItemAdapterChanged();

        /**
         * Called to only update the item content.
         *
         * @param item item has implicitly changed
         */
        void onItemContentChanged(QuickPageItem item);
    }
}
