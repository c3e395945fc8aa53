/*
 * Base view holder that stores the drag state flags the drag manager writes when a drag starts and
 * ends, so item code can read them back through getDragStateFlags.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.utils;

import android.view.View;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable.DraggableItemViewHolder;

/**
 * ViewHolder that keeps the drag state flags the drag-and-drop manager sets on it.
 */
public abstract class AbstractDraggableItemViewHolder extends RecyclerView.ViewHolder
        implements DraggableItemViewHolder {

    /**
     * Starts at 0 until the manager sets flags; each set replaces the whole value rather than
     * adding bits.
     */
    private int mDragStateFlags;

    public AbstractDraggableItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setDragStateFlags(int flags) {
        mDragStateFlags = flags;
    }

    @Override
    public int getDragStateFlags() {
        return mDragStateFlags;
    }
}
