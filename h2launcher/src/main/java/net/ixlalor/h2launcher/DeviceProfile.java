package net.ixlalor.h2launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.ixlalor.h2launcher.oos.StyleManager;

/**
 * The pixel sizes of the launcher for one orientation, worked out from the
 * {@link InvariantDeviceProfile}, the screen size and the system insets.
 * <p>
 * The workspace page is the screen less the insets and less {@link #getWorkspacePadding};
 * {@link #cellWidthPx} x {@link #cellHeightPx} is the page divided by the grid.
 */
public class DeviceProfile {
    public final InvariantDeviceProfile inv;
    public final boolean isLandscape;

    /** The whole screen in this orientation. */
    public final int widthPx;
    public final int heightPx;
    /** The screen less the system insets. */
    public int availableWidthPx;
    public int availableHeightPx;

    public final int edgeMarginPx;
    public final int pageIndicatorHeightPx;

    /** Workspace icons. */
    public int iconSizePx;
    public int iconTextSizePx;
    public int iconDrawablePaddingPx;
    /** One grid cell of a workspace page. */
    public int cellWidthPx;
    public int cellHeightPx;

    /** Hotseat, along the bottom of the screen. */
    public int hotseatBarHeightPx;
    public int hotseatIconSizePx;

    /** Folder grid. */
    public int folderIconSizePx;
    public int folderCellWidthPx;
    public int folderCellHeightPx;

    /** Apps view grid. */
    public int allAppsNumCols;

    private final Rect mInsets = new Rect();
    /** The icon size before it is shrunk to fit the cells. */
    private final int mBaseIconSizePx;

    public DeviceProfile(Context context, InvariantDeviceProfile inv, int width, int height,
            boolean isLandscape) {
        this.inv = inv;
        this.isLandscape = isLandscape;
        widthPx = width;
        heightPx = height;
        availableWidthPx = width;
        availableHeightPx = height;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        edgeMarginPx = InvariantDeviceProfile.dpToPx(8, dm);
        pageIndicatorHeightPx = InvariantDeviceProfile.dpToPx(24, dm);
        iconDrawablePaddingPx = InvariantDeviceProfile.dpToPx(6, dm);

        mBaseIconSizePx = InvariantDeviceProfile.dpToPx(inv.iconSize, dm);
        iconSizePx = mBaseIconSizePx;
        iconTextSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                inv.iconTextSize, dm);
        hotseatIconSizePx = InvariantDeviceProfile.dpToPx(inv.hotseatIconSize, dm);
        hotseatBarHeightPx = hotseatIconSizePx + 4 * edgeMarginPx;
        folderIconSizePx = iconSizePx;
        allAppsNumCols = inv.numAppsColumns;

        updateAvailableDimensions();
    }

    private static boolean showHotseat() {
        StyleManager style = StyleManager.getInstance();
        return style == null || style.showHotSeat();
    }

    /** Recomputes the cell sizes from the available size. */
    private void updateAvailableDimensions() {
        Rect padding = getWorkspacePadding(false);
        int pageWidth = availableWidthPx - padding.left - padding.right;
        int pageHeight = availableHeightPx - padding.top - padding.bottom;
        cellWidthPx = Math.max(0, pageWidth / Math.max(1, inv.numColumns));
        cellHeightPx = Math.max(0, pageHeight / Math.max(1, inv.numRows));

        int textHeight = getTextHeight();
        // The icon and its label must fit in a cell; shrink the icon if they don't.
        int maxIcon = Math.min(cellWidthPx, cellHeightPx - iconDrawablePaddingPx - textHeight);
        iconSizePx = maxIcon > 0 ? Math.min(mBaseIconSizePx, maxIcon) : mBaseIconSizePx;
        folderIconSizePx = iconSizePx;

        folderCellWidthPx = cellWidthPx;
        folderCellHeightPx = iconSizePx + iconDrawablePaddingPx + textHeight + 2 * edgeMarginPx;
    }

    /** Height of one line of icon label. */
    private int getTextHeight() {
        // One line of text is about 1.2 times the text size.
        return (int) Math.ceil(iconTextSizePx * 1.2f);
    }

    /** The system insets, in px, as last passed to {@link #updateInsets}. */
    public Rect getInsets() {
        return mInsets;
    }

    /** Takes the system insets and recomputes the available size and cells. */
    public void updateInsets(Rect insets) {
        mInsets.set(insets);
        availableWidthPx = widthPx - insets.left - insets.right;
        availableHeightPx = heightPx - insets.top - insets.bottom;
        updateAvailableDimensions();
    }

    /**
     * The workspace padding inside the insets: side margins, and the hotseat and page indicator
     * along the bottom.
     */
    public Rect getWorkspacePadding(boolean isRtl) {
        Rect padding = new Rect();
        int side = 2 * edgeMarginPx;
        int bottom = pageIndicatorHeightPx + (showHotseat() ? hotseatBarHeightPx : 0);
        padding.set(side, edgeMarginPx, side, bottom);
        return padding;
    }

    public void updateAppsViewNumCols(int numCols) {
        if (numCols > 0) {
            allAppsNumCols = numCols;
        }
    }

    /**
     * Sizes and places the workspace, the hotseat and the page indicator of the launcher.
     * Their parent applies the insets as margins.
     */
    public void layout(Launcher launcher) {
        boolean isRtl = Utilities.isRtl(launcher.getResources());
        Rect padding = getWorkspacePadding(isRtl);

        View workspace = launcher.getWorkspace();
        if (workspace != null) {
            workspace.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }

        View hotseat = launcher.getHotseat();
        if (hotseat != null) {
            ViewGroup.LayoutParams lp = hotseat.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = hotseatBarHeightPx;
                if (lp instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM;
                }
                hotseat.setLayoutParams(lp);
            }
        }

        View pageIndicator = launcher.getPageIndicator();
        if (pageIndicator != null) {
            ViewGroup.LayoutParams lp = pageIndicator.getLayoutParams();
            if (lp != null) {
                lp.height = pageIndicatorHeightPx;
                if (lp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    flp.bottomMargin = showHotseat() ? hotseatBarHeightPx : 0;
                }
                pageIndicator.setLayoutParams(lp);
            }
        }
    }
}
