/*
 * Forwards layout, hit-test, alpha, translation and accessibility calls to the launcher's hotseat,
 * checking on every call that the hotseat exists. Without one, setters do nothing and queries
 * return 0, false or null, except getHitRect, which returns true. The hotseat is looked up on each
 * call rather than stored, so it may appear after construction.
 */
package net.ixlalor.h2launcher;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

public class HotseatController {
    private static final String TAG = "Launcher.HotseatController";
    Launcher mLauncher;

    public HotseatController(Launcher launcher) {
        this.mLauncher = launcher;
    }

    public void setOnLongClickListener(Launcher launcher) {
        if (this.mLauncher.getHotseat() != null) {
            this.mLauncher.getHotseat().setOnLongClickListener(launcher);
        }
    }

    /**
     * Returns 0 when there is no hotseat, which callers cannot tell apart from a real order of 0.
     */
    public int getOrderInHotseat(int x, int y) {
        if (this.mLauncher.getHotseat() != null) {
            return this.mLauncher.getHotseat().getOrderInHotseat(x, y);
        }
        return 0;
    }

    public boolean isHotseatLayout(View layout) {
        // True only when the given view is the hotseat's own CellLayout instance.
        return (this.mLauncher.getHotseat() == null || layout == null || !(layout instanceof CellLayout) || layout != this.mLauncher.getHotseat().getLayout()) ? false : true;
    }

    public CellLayout getHotSeatLayout() {
        if (this.mLauncher.getHotseat() != null) {
            return this.mLauncher.getHotseat().getLayout();
        }
        return null;
    }

    public void resetLayout() {
        if (this.mLauncher.getHotseat() != null) {
            this.mLauncher.getHotseat().resetLayout();
        }
    }

    public boolean isAllAppsButtonRank(int originalScreenId) {
        if (this.mLauncher.getHotseat() != null) {
            return this.mLauncher.getHotseat().isAllAppsButtonRank(originalScreenId);
        }
        return false;
    }

    public void setAlpha(float alpha) {
        if (this.mLauncher.getHotseat() != null) {
            this.mLauncher.getHotseat().setAlpha(alpha);
        }
    }

    /**
     * Returns false only when inflate is true and the point lies inside the hotseat's hit
     * rectangle, in its parent's coordinates; every other case returns true. Example: inflate true
     * and a point inside gives false, while inflate false always gives true.
     */
    public boolean getHitRect(int x, int y, boolean inflate) {
        if (this.mLauncher.getHotseat() != null && inflate) {
            Rect frame = new Rect();
            this.mLauncher.getHotseat().getHitRect(frame);
            if (frame.contains(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends to the caller's list only when a hotseat exists; otherwise the list is left
     * unchanged.
     */
    public void addCellLayout(ArrayList<CellLayout> list) {
        if (this.mLauncher.getHotseat() != null) {
            list.add(this.mLauncher.getHotseat().getLayout());
        }
    }

    public void addShortcutsAndWidgets(ArrayList<ShortcutAndWidgetContainer> list) {
        if (this.mLauncher.getHotseat() != null) {
            list.add(this.mLauncher.getHotseat().getLayout().getShortcutsAndWidgets());
        }
    }

    public void setTranslationX(float x) {
        if (this.mLauncher.getHotseat() != null) {
            this.mLauncher.getHotseat().setTranslationX(x);
        }
    }

    public void enableAccessibleDrag(boolean enable, int type) {
        if (this.mLauncher.getHotseat() != null && this.mLauncher.getHotseat().getLayout() != null) {
            this.mLauncher.getHotseat().getLayout().enableAccessibleDrag(enable, 2);
        }
    }

    /**
     * Gives the same result as getHotSeatLayout.
     */
    public CellLayout getLayout() {
        if (this.mLauncher.getHotseat() != null) {
            return this.mLauncher.getHotseat().getLayout();
        }
        return null;
    }

    public int getCellXFromOrder(int rank) {
        if (this.mLauncher.getHotseat() != null) {
            return this.mLauncher.getHotseat().getCellXFromOrder(rank);
        }
        return 0;
    }

    public int getCellYFromOrder(int rank) {
        if (this.mLauncher.getHotseat() != null) {
            return this.mLauncher.getHotseat().getCellYFromOrder(rank);
        }
        return 0;
    }
}
