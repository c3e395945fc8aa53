/*
 * Wraps a widget provider for picking. It keys the widget by provider component and user, keeps a
 * trimmed label, and clamps the provider's spans to the device grid.
 */
package net.ixlalor.h2launcher.model;

import android.content.pm.PackageManager;

import net.ixlalor.h2launcher.InvariantDeviceProfile;
import net.ixlalor.h2launcher.LauncherAppWidgetProviderInfo;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.util.ComponentKey;

/**
 * A widget that can be picked: its provider, label and grid size.
 */
public class WidgetItem extends ComponentKey {

    public final LauncherAppWidgetProviderInfo widgetInfo;
    public final String label;
    public final int spanX;
    public final int spanY;

    public WidgetItem(LauncherAppWidgetProviderInfo info, PackageManager pm,
            InvariantDeviceProfile idp) {
        // Without provider or application info, the item is keyed to the current user rather than
        // the widget's profile.
        super(info.provider, info.providerInfo == null || info.providerInfo.applicationInfo == null
                ? UserHandleCompat.myUserHandle() : UserHandleCompat.fromUser(info.getProfile()));
        widgetInfo = info;
        label = Utilities.trim(info.loadLabel(pm));
        // Clamped to [1, grid size]. A span of 5 on a 4-column grid gives 4, and 0 gives 1.
        spanX = Math.max(1, Math.min(info.spanX, idp.numColumns));
        spanY = Math.max(1, Math.min(info.spanY, idp.numRows));
    }
}
