/*
 * Holder contract for reading and storing its drag state bit flags.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

public interface DraggableItemViewHolder {
    int getDragStateFlags();
    void setDragStateFlags(int flags);
}
