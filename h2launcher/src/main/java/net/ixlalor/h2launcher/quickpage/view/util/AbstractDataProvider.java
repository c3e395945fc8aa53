package net.ixlalor.h2launcher.quickpage.view.util;

/**
 * Abstract list model addressed by position. Subclasses decide how items are stored and how later
 * positions shift after an add, remove or move.
 */
public abstract class AbstractDataProvider {

    /**
     * An interface that describes a data item
     */
    public interface Data {
        /**
         * Each item reports its own view type, id and pinned state, so an adapter can bind it
         * without knowing the concrete class.
         */
        int getViewType();
        int getId();
        boolean isSectionHeader();
        int getIndex();
        boolean isPinned();
        void setPinned(boolean pinned);
    }

    /**
     * Get the number of items in the data provider
     * @return The number of items
     */
    public abstract int getCount();

    /**
     * Get the data item associated with the specified position in the
     * data provider
     * @param index The position in the data provider
     * @return The descriptor of the data item
     */
    public abstract Data getItem(int index);

    /**
     * Add a new data item to the data provider
     * @param data the new data item
     */
    public abstract void addItem(Data data);

    /**
     * Remove the associated data item from this data provider
     * @param position the position of the data item to be removed
     */
    public abstract void removeItem(int position);

    /**
     * Move the data item at the first position in the data provider to the second one
     * @param fromPosition The position of the data item that will move
     * @param toPosition The new position of the data item
     */
    public abstract void moveItem(int fromPosition, int toPosition);
}
