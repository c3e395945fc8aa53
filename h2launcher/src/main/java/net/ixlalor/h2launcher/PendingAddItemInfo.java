/*
 * An ItemInfo that also carries the ComponentName of the item to add.
 */
package net.ixlalor.h2launcher;

import android.content.ComponentName;

public class PendingAddItemInfo extends ItemInfo {
    public ComponentName componentName;
}
