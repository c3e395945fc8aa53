/*
 * Abstract contract for item animation records: each subclass reports an available ViewHolder and
 * clears a given one.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.animator.impl;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

public abstract class ItemAnimationInfo {
    public abstract RecyclerView.ViewHolder getAvailableViewHolder();

    public abstract void clear(RecyclerView.ViewHolder holder);
}
