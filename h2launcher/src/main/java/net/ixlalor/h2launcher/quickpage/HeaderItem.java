/*
 * Supplies a fixed placeholder entry to the data provider: id 9998, index -1 and view type 101. It
 * is never a section header and never pinned, and setPinned does nothing.
 */
package net.ixlalor.h2launcher.quickpage;

import net.ixlalor.h2launcher.quickpage.view.util.AbstractDataProvider;

public class HeaderItem implements AbstractDataProvider.Data {

    public static final int TYPE = 101;

    @Override
    public int getId() {
        return 9998;
    }

    @Override
    public int getIndex() {
        return -1;
    }

    @Override
    public int getViewType() {
        return TYPE;
    }

    @Override
    public boolean isSectionHeader() {
        return false;
    }

    @Override
    public void setPinned(boolean pinned) {

    }

    @Override
    public boolean isPinned() {
        return false;
    }
}
