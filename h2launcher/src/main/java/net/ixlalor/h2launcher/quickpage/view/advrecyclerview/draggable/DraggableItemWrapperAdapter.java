/*
 * Sits between RecyclerView and the app's draggable adapter: view creation, binding, ids, view
 * types and holder lifecycle calls are passed to the wrapped adapter, and an observer re-raises
 * each change it reports as the same change here. Before each bind it works out the holder's drag
 * state flags from the drag-drop manager, so the wrapped adapter's bind already sees the current
 * state. release() unregisters the observer and drops both references; afterwards getItemCount is
 * 0 and the null-checked lifecycle calls do nothing, while creating, binding, ids and view types
 * still need a wrapped adapter and must not be called.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

import android.view.ViewGroup;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.List;

import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.utils.WrapperAdapter;

/**
 * Shows the items of a {@link DraggableItemAdapter} one to one, hands on its change
 * notifications, and keeps each holder's drag state flags current while binding.
 */
@SuppressWarnings("unchecked")
class DraggableItemWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WrapperAdapter {

    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewDragDropManager mDragDropManager;
    /**
     * Positions map one to one, so every change is forwarded with the same arguments.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // notifyItemMoved moves a single item, so a block of several moved items can only be
            // reported as a full data change.
            if (itemCount == 1) {
                notifyItemMoved(fromPosition, toPosition);
            } else {
                notifyDataSetChanged();
            }
        }
    };

    DraggableItemWrapperAdapter(RecyclerViewDragDropManager manager, RecyclerView.Adapter adapter) {
        // Both checks run up front: getDraggableItemAdapter casts without checking, and the
        // dragged item is recognised by its id through isDraggingItemId, which needs ids that stay
        // with their items.
        if (!(adapter instanceof DraggableItemAdapter)) {
            throw new IllegalArgumentException("adapter does not implement DraggableItemAdapter");
        }
        if (!adapter.hasStableIds()) {
            throw new IllegalArgumentException("adapter does not have stable IDs");
        }
        mDragDropManager = manager;
        mWrappedAdapter = adapter;
        // This adapter returns the wrapped adapter's ids, so it declares them stable as well.
        setHasStableIds(true);
        // The wrapped adapter holds this observer until release() removes it; until then it keeps
        // forwarding changes to this wrapper.
        mWrappedAdapter.registerAdapterDataObserver(mObserver);
    }

    DraggableItemAdapter getDraggableItemAdapter() {
        return (DraggableItemAdapter) mWrappedAdapter;
    }

    @Override
    public RecyclerView.Adapter getWrappedAdapter() {
        return mWrappedAdapter;
    }

    @Override
    public void release() {
        if (mWrappedAdapter != null) {
            mWrappedAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mWrappedAdapter = null;
        mDragDropManager = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mWrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Flags are set before forwarding so the wrapped adapter's bind reads the state of this
        // bind, not the previous one.
        updateDragStateFlags(holder, position);
        mWrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        updateDragStateFlags(holder, position);
        mWrappedAdapter.onBindViewHolder(holder, position, payloads);
    }

    private void updateDragStateFlags(RecyclerView.ViewHolder holder, int position) {
        // After release the manager is null and holders keep their last flags; holders that are
        // not draggable are left untouched.
        if (!(holder instanceof DraggableItemViewHolder) || mDragDropManager == null) {
            return;
        }
        int flags = 0;
        // All flags are set only while a drag is in progress; otherwise the value stays 0, which
        // clears whatever an earlier drag left on the holder.
        if (mDragDropManager.isDragging()) {
            flags |= DraggableItemConstants.STATE_FLAG_IS_ACTIVE;
            if (mDragDropManager.isDraggingItemId(getItemId(position))) {
                flags |= DraggableItemConstants.STATE_FLAG_DRAGGING;
            }
            if (mDragDropManager.isInDraggableRange(position)) {
                flags |= DraggableItemConstants.STATE_FLAG_IS_IN_RANGE;
            }
        }
        final DraggableItemViewHolder draggable = (DraggableItemViewHolder) holder;
        // The old flags are compared without the updated bit, and that bit is added only when
        // something else differs, e.g. old IS_ACTIVE|IS_UPDATED with new IS_ACTIVE stores
        // IS_ACTIVE alone, while old 0 with new IS_ACTIVE stores IS_ACTIVE|IS_UPDATED.
        if ((draggable.getDragStateFlags() & ~DraggableItemConstants.STATE_FLAG_IS_UPDATED) != flags) {
            flags |= DraggableItemConstants.STATE_FLAG_IS_UPDATED;
        }
        draggable.setDragStateFlags(flags);
    }

    @Override
    public int getItemCount() {
        // Reports an empty list after release instead of touching the cleared reference.
        return mWrappedAdapter == null ? 0 : mWrappedAdapter.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return mWrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mWrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (mWrappedAdapter != null) {
            mWrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // After release no holder can be recycled through the wrapped adapter, so false is
        // returned.
        return mWrappedAdapter != null && mWrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (mWrappedAdapter != null) {
            mWrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (mWrappedAdapter != null) {
            mWrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mWrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (mWrappedAdapter != null) {
            mWrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
