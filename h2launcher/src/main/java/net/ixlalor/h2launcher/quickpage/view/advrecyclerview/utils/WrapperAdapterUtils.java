package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.utils;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

/**
 * Walks a chain of {@link WrapperAdapter}s.
 */
public class WrapperAdapterUtils {

    private WrapperAdapterUtils() {
    }

    /**
     * The first adapter of the given class in the chain starting at {@code adapter} (the adapter
     * itself included), or null.
     */
    public static <T> T findWrappedAdapter(RecyclerView.Adapter adapter, Class<T> clazz) {
        RecyclerView.Adapter current = adapter;
        while (current != null) {
            if (clazz.isInstance(current)) {
                return clazz.cast(current);
            }
            current = current instanceof WrapperAdapter
                    ? ((WrapperAdapter) current).getWrappedAdapter() : null;
        }
        return null;
    }

    /**
     * Releases every wrapper of the chain, outermost first. Returns the innermost adapter.
     */
    public static RecyclerView.Adapter releaseAll(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter current = adapter;
        while (current instanceof WrapperAdapter) {
            final WrapperAdapter wrapper = (WrapperAdapter) current;
            current = wrapper.getWrappedAdapter();
            wrapper.release();
        }
        return current;
    }
}
