package net.ixlalor.h2launcher.model;

import android.graphics.Bitmap;

import net.ixlalor.h2launcher.ItemInfo;

/**
 * An item standing for a whole package (not one of its activities), with the package's
 * application icon and label.
 */
public class PackageItemInfo extends ItemInfo {
    public final String packageName;
    public Bitmap iconBitmap;

    public PackageItemInfo(String packageName) {
        this.packageName = packageName;
    }
}
