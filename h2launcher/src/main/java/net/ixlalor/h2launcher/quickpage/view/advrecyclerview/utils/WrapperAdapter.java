package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.utils;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

/**
 * An adapter that shows another adapter's items, adding behaviour (dragging) on top.
 */
public interface WrapperAdapter {
    RecyclerView.Adapter getWrappedAdapter();

    /**
     * Stops listening to the wrapped adapter and drops the references.
     */
    void release();
}
