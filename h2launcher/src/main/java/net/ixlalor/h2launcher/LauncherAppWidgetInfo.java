package net.ixlalor.h2launcher;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;

/**
 * An app widget (or the launcher's own custom widget) placed on the workspace.
 */
public class LauncherAppWidgetInfo extends ItemInfo {

    /** Restored from a backup; the provider app is not installed or not ready. */
    public static final int FLAG_PROVIDER_NOT_READY = 2;

    /** The app widget id of the custom (internal) widgets. */
    public static final int CUSTOM_WIDGET_ID = -100;

    /** The id given by the AppWidgetHost, or {@link #CUSTOM_WIDGET_ID}. */
    public int appWidgetId = NO_ID;

    public ComponentName providerName;

    /** FLAG_* restore state, stored in the restored column; 0 when the widget is ready. */
    public int restoreStatus;

    /** The view showing the widget, when it is bound. */
    public AppWidgetHostView hostView = null;

    public LauncherAppWidgetInfo(int appWidgetId, ComponentName providerName) {
        this.appWidgetId = appWidgetId;
        this.providerName = providerName;
        itemType = appWidgetId == CUSTOM_WIDGET_ID
                ? LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET
                : LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
        // Until the widget is laid out it takes one cell.
        spanX = 1;
        spanY = 1;
    }

    public boolean hasRestoreFlag(int flag) {
        return (restoreStatus & flag) == flag;
    }

    @Override
    public void onAddToDatabase(Context context, ContentValues values) {
        super.onAddToDatabase(context, values);
        values.put(LauncherSettings.Favorites.APPWIDGET_ID, appWidgetId);
        values.put(LauncherSettings.Favorites.APPWIDGET_PROVIDER,
                providerName != null ? providerName.flattenToString() : null);
        values.put(LauncherSettings.Favorites.RESTORED, restoreStatus);
    }

    @Override
    public String toString() {
        return "AppWidget(id=" + id + " appWidgetId=" + appWidgetId + " provider=" + providerName
                + " screen=" + screenId + " cellX=" + cellX + " cellY=" + cellY
                + " spanX=" + spanX + " spanY=" + spanY + " restore=" + restoreStatus + ")";
    }
}
