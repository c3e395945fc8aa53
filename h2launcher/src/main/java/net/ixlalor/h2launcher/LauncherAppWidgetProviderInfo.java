package net.ixlalor.h2launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Parcel;

/**
 * An {@link AppWidgetProviderInfo} with the grid spans the widget takes, for both the widgets
 * of installed apps and the launcher's own {@link CustomAppWidget}s.
 */
public class LauncherAppWidgetProviderInfo extends AppWidgetProviderInfo {

    public boolean isCustomWidget = false;
    /** Whether the widget can be moved around on the workspace. */
    public boolean canReorder = true;

    public int spanX;
    public int spanY;
    public int minSpanX;
    public int minSpanY;

    private LauncherAppWidgetProviderInfo(Parcel in) {
        super(in);
    }

    /** Describes one of the launcher's own widgets. */
    public LauncherAppWidgetProviderInfo(Context context, CustomAppWidget widget) {
        isCustomWidget = true;
        provider = new ComponentName(context, widget.getClass().getName());
        // loadLabel reads the label through providerInfo.
        providerInfo = new ActivityInfo();
        providerInfo.packageName = provider.getPackageName();
        providerInfo.name = provider.getClassName();
        providerInfo.applicationInfo = context.getApplicationInfo();
        providerInfo.nonLocalizedLabel = widget.getLabel();
        icon = widget.getIcon();
        label = widget.getLabel();
        previewImage = widget.getPreviewImage();
        initialLayout = widget.getWidgetLayout();
        resizeMode = widget.getResizeMode();
        spanX = widget.getSpanX();
        spanY = widget.getSpanY();
        minSpanX = widget.getMinSpanX();
        minSpanY = widget.getMinSpanY();
    }

    /** A copy of the platform's info, with its spans worked out for this device's grid. */
    public static LauncherAppWidgetProviderInfo fromProviderInfo(Context context,
            AppWidgetProviderInfo info) {
        Parcel p = Parcel.obtain();
        try {
            info.writeToParcel(p, 0);
            p.setDataPosition(0);
            LauncherAppWidgetProviderInfo lawpi = new LauncherAppWidgetProviderInfo(p);
            lawpi.initSpans(context);
            return lawpi;
        } finally {
            p.recycle();
        }
    }

    /**
     * Spans from the minimum sizes (in px), the widget's default padding and the workspace cell
     * size, kept within the grid.
     */
    private void initSpans(Context context) {
        InvariantDeviceProfile idp = LauncherAppState.getInstance().getInvariantDeviceProfile();
        DeviceProfile dp = idp.portraitProfile;
        int cellWidth = Math.max(1, dp.cellWidthPx);
        int cellHeight = Math.max(1, dp.cellHeightPx);

        Rect padding = new Rect();
        if (provider != null) {
            android.appwidget.AppWidgetHostView.getDefaultPaddingForWidget(context, provider,
                    padding);
        }
        int hPadding = padding.left + padding.right;
        int vPadding = padding.top + padding.bottom;

        spanX = clampSpan((int) Math.ceil((minWidth + hPadding) / (float) cellWidth),
                idp.numColumns);
        spanY = clampSpan((int) Math.ceil((minHeight + vPadding) / (float) cellHeight),
                idp.numRows);
        int minResizeW = (resizeMode & RESIZE_HORIZONTAL) != 0 ? minResizeWidth : minWidth;
        int minResizeH = (resizeMode & RESIZE_VERTICAL) != 0 ? minResizeHeight : minHeight;
        minSpanX = Math.min(spanX, clampSpan(
                (int) Math.ceil((minResizeW + hPadding) / (float) cellWidth), idp.numColumns));
        minSpanY = Math.min(spanY, clampSpan(
                (int) Math.ceil((minResizeH + vPadding) / (float) cellHeight), idp.numRows));
    }

    private static int clampSpan(int span, int max) {
        return Math.max(1, Math.min(span, max));
    }

    @Override
    public String toString() {
        return "LauncherAppWidgetProviderInfo(provider=" + provider + " custom=" + isCustomWidget
                + " span=" + spanX + "x" + spanY + " minSpan=" + minSpanX + "x" + minSpanY + ")";
    }
}
