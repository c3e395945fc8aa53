/*
 * Lets upgrade helpers report a new highest screen id or item id.
 */
package net.ixlalor.h2launcher.launcherProviderHelper;

public interface DataBaseHelperCallback {

    void onMaxScreenIdChange(long id);
    void onMaxItemIdChange(long id);
}
