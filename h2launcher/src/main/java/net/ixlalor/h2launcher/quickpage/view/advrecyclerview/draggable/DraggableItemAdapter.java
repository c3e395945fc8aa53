/*
 * Adapter contract for drag support: approve a drag start at a touch point, move an item between
 * positions, and give its allowed range.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

public interface DraggableItemAdapter<T extends RecyclerView.ViewHolder> {
    boolean onCheckCanStartDrag(T holder, int position, int x, int y);
    void onMoveItem(int fromPosition, int toPosition);
    ItemDraggableRange onGetItemDraggableRange(T holder, int position);
}
