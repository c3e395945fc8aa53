/*
 * Forwards app-list, prediction and search-bar updates from the Launcher to its all-apps view.
 * Each call looks the view up on the launcher again instead of caching it, so a replaced view is
 * picked up. Every method first checks that the view exists and does nothing when it is null, so
 * callers may invoke them before the view is built. setUpdateIconsInBackground also requires a
 * non-null adapter. The class holds no state beyond the launcher reference.
 */
package net.ixlalor.h2launcher;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.util.ComponentKey;

public class AllAppsViewController {
    private static final String TAG = "Launcher.AllAppsViewController";
    /**
     * Owning launcher, which supplies the all-apps view and the optional callbacks.
     */
    Launcher mLauncher;

    public AllAppsViewController(Launcher launcher) {
        mLauncher = launcher;
    }

    /**
     * Prefers a controller supplied by the launcher callbacks, and falls back to the view's own
     * default controller when there are no callbacks or they supply none.
     */
    public void setSearchBarController() {
        if (mLauncher.getAppsView() != null) {
            LauncherCallbacks callbacks = mLauncher.getLauncherCallbacks();
            if (callbacks == null || callbacks.getAllAppsSearchBarController() == null) {
                mLauncher.getAppsView().setSearchBarController(mLauncher.getAppsView().newDefaultAppSearchController());
            } else {
                mLauncher.getAppsView().setSearchBarController(callbacks.getAllAppsSearchBarController());
            }
        }
    }

    public void setSearchBarBounds(Rect newBounds) {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().setSearchBarBounds(newBounds);
        }
    }

    public void scrollToTop() {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().scrollToTop();
        }
    }

    /**
     * Acts only when the view already reports first-initialized, so the flag can be cleared or
     * kept true but never set on a view where it is false.
     */
    public void setFirstInitialized(boolean firstInitialized) {
        if (mLauncher.getAppsView() != null && mLauncher.getAppsView().isFirstInitialized()) {
            mLauncher.getAppsView().setFirstInitialized(firstInitialized);
        }
    }

    public void updateAllAppsEntries(AssetCache assetCache, String appEditComponent, boolean updateLabels) {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().updateAllAppsEntries(assetCache, appEditComponent, updateLabels);
        }
    }

    public void notifyDataSetChanged() {
        if (mLauncher.getAppsView() != null) {
            // Rebinds every row of the view's current adapter, not just changed items.
            mLauncher.getAppsView().getAdapter().notifyDataSetChanged();
        }
    }

    public void setPredictedApps(List<ComponentKey> apps) {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().setPredictedApps(apps);
        }
    }

    public void addApps(ArrayList<AppInfo> apps) {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().addApps(apps);
        }
    }

    public void setApps(ArrayList<AppInfo> apps) {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().setApps(apps);
        }
    }

    public void updateApps(ArrayList<AppInfo> apps) {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().updateApps(apps);
        }
    }

    public void removeApps(ArrayList<AppInfo> apps) {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().removeApps(apps);
        }
    }

    public void updateAllAppsFromCustomizations() {
        if (mLauncher.getAppsView() != null) {
            mLauncher.getAppsView().updateAllAppsFromCustomizations();
        }
    }

    public void setAppsAdapter(RecyclerView.Adapter adapter) {
        if (mLauncher.getAppsView() != null) {
            // Sets the adapter on the view's recycler view directly, not through the apps view.
            mLauncher.getAppsView().getAppsRecyclerView().setAdapter(adapter);
        }
    }

    public void setUpdateIconsInBackground(boolean updateIconsInBackground) {
        // The negated OR proceeds only when both the view and its adapter are non-null.
        if (!(mLauncher.getAppsView() == null || mLauncher.getAppsView().getAdapter() == null)) {
            mLauncher.getAppsView().getAdapter().setUpdateIconsInBackground(updateIconsInBackground);
        }
    }
}
