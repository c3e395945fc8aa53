/*
 * Fixed data entry for the list footer: view type 102, constant id 9999 and index -1, never a
 * section header and never pinned, since pinning is ignored.
 */
package net.ixlalor.h2launcher.quickpage;

import net.ixlalor.h2launcher.quickpage.view.util.AbstractDataProvider;

public class FooterItem implements AbstractDataProvider.Data {
    public static final int TYPE = 102;

    @Override
    public int getId() {
        return 9999;
    }

    @Override
    public boolean isSectionHeader() {
        return false;
    }

    @Override
    public int getViewType() {
        return TYPE;
    }

    @Override
    public void setPinned(boolean pinned) {
        // NO-OP;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public int getIndex() {
        return -1;
    }
}
