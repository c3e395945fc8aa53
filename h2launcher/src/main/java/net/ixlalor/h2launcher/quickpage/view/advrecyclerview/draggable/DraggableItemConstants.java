package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

// Flag values of DraggableItemViewHolder#getDragStateFlags()
public interface DraggableItemConstants {
    /* Flags for managed drag state of ViewHolder */
    int STATE_FLAG_DRAGGING = (1 << 0);
    int STATE_FLAG_IS_ACTIVE = (1 << 1);
    int STATE_FLAG_IS_IN_RANGE = (1 << 2);
    /**
     * 1 << 31 is the sign bit, so flags including it read negative.
     */
    int STATE_FLAG_IS_UPDATED = (1 << 31);
}
