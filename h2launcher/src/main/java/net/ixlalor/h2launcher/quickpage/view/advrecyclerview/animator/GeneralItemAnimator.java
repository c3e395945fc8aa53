package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.animator;

import com.ixlalor.lib.widget.recyclerview.DefaultItemAnimator;
import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable.DraggableItemConstants;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable.DraggableItemViewHolder;

/**
 * Item animator of the quick page list: fades items in and out and slides moved items, but leaves
 * the item under the finger alone while it is dragged (the drag manager positions it itself).
 */
public class GeneralItemAnimator extends DefaultItemAnimator {

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        if (holder instanceof DraggableItemViewHolder
                && (((DraggableItemViewHolder) holder).getDragStateFlags()
                & DraggableItemConstants.STATE_FLAG_DRAGGING) != 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }
}
