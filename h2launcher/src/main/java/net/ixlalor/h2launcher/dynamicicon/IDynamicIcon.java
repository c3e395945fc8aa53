/*
 * Declares four icon callbacks: performing, invalidating and finishing an update, plus asset-pack
 * changes.
 */
package net.ixlalor.h2launcher.dynamicicon;

public interface IDynamicIcon {

    void performUpdateIcon();

    void invalidateIcon();

    void finishUpdateIcon();

    void updateAssetPackChange();

}
