/*
 * Drives the launcher's global search panel. On first show it inflates the search view, may
 * request contact read permission, then resets the view or stops its animation. Package and icon
 * events go to the view once it exists. App icons and labels are refreshed from the asset cache,
 * using the view's app list or, before inflation, the launcher model's list. Contact loading is
 * posted to a TaskWorker thread, and the history database is closed through the launcher's stats
 * object.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.Manifest;
import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;

import net.ixlalor.h2launcher.AppInfo;
import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.util.TaskWorker;

public class GlobalSearchController  implements DynamicIconManager.UpdateIconCacheCallback {

	public static final int PERMISSIONS_REQUEST = 200;
	public static final String TAG = GlobalSearchController.class.getSimpleName();
	private Launcher mLauncher;
	private GlobalSearchView mGlobalSearchView;
	private AssetCache mAssetCache;

	public GlobalSearchController(Launcher launcher, AssetCache assetCache) {
		this.mLauncher = launcher;
		this.mAssetCache = assetCache;
	}

	public void showGlobalSearch() {
		// Search stays closed until all apps are loaded, and the view is not inflated before then.
		if (!mLauncher.isAllAppsLoaded()) {
			Logger.d(TAG, "All apps still loading, can't access global search !");
			return;
		} else {
			if (mGlobalSearchView == null) {
				mGlobalSearchView = mLauncher.inflateGlobalSearchView();
				if (mGlobalSearchView == null) {
					Logger.d(TAG, "Inflate GlobalSearchView failed, can't access global search !");
					return;
				}
			}
			// Requests READ_CONTACTS only while it is missing and
			// Utilities.shouldShowRequestPermission allows it. After each request the
			// hasShowRequestWindow preference is set to true.
			if (!PermissionUtils.hasGrantedPermission(mLauncher, Manifest.permission.READ_CONTACTS)
					&& Utilities.shouldShowRequestPermission(mLauncher) ) {
				PermissionUtils.requestPermission(mLauncher,
						Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST);
				PreferenceManager.getDefaultSharedPreferences(mLauncher)
						.edit().putBoolean("hasShowRequestWindow", true).apply();
			}
		}

		// If the view is mid-animation, this call only cancels the animation and skips the reset
		// below.
		if (!mGlobalSearchView.isAnimating()) {
			mGlobalSearchView.initInputBackground();
			mGlobalSearchView.init();
			mGlobalSearchView.setTranslationY(0);
			mGlobalSearchView.setVisibility(View.VISIBLE);
			mGlobalSearchView.getSearchContainer().setAlpha(1.0f);
			mGlobalSearchView.getSearchInputContainer().setVisibility(View.VISIBLE);
			mGlobalSearchView.getSearchInputContainer().setBackgroundResource(R.drawable.global_search_input_card);
		} else {
			mGlobalSearchView.cancelAnimation();
		}
	}

	public void hideGlobalSearchWithoutAnimation() {
		if (mGlobalSearchView == null) {
			return;
		}
		mGlobalSearchView.cancelAnimation();
		mGlobalSearchView.exitWithoutAnimation();
		// Forces alpha to 0; showGlobalSearch sets it back to 1.0f.
		mGlobalSearchView.getSearchContainer().setAlpha(0);
	}

	public void hideGlobalSearch() {
		if (mGlobalSearchView == null) {
			return;
		}
		mGlobalSearchView.cancelAnimation();
		mGlobalSearchView.exitAnimation();
	}

	public void getContactsDb(){
		// The view field is read when the task runs, not when it is posted, so a view inflated in
		// between is still used.
		TaskWorker.get().post(new Runnable() {

			@Override
			public void run() {
				if (mGlobalSearchView != null)	mGlobalSearchView.getContactsDb(false);
			}
		});
	}

	public void onComponentChanged() {
		ArrayList<AppInfo> allAppsList = null;
		// Before the view exists, the model's list is used, so icons and labels are refreshed
		// either way.
		if (mGlobalSearchView != null) {
			allAppsList = mGlobalSearchView.getAppInfos();
		} else {
			allAppsList = LauncherAppState.getInstance().getModel().getAllAppsList();
		}
		updateAppIconAndName(allAppsList);
	}

	public void updateAppInfo(ComponentName component, UserHandleCompat user) {
		ArrayList<AppInfo> allAppsList = null;
		if (mGlobalSearchView != null) {
			allAppsList = mGlobalSearchView.getAppInfos();
		} else {
			allAppsList = LauncherAppState.getInstance().getModel().getAllAppsList();
		}

		if (allAppsList != null) {
			for (AppInfo app : allAppsList) {
				// Stops at the first app whose component and user both match. Each entry's
				// componentName must be non-null, because equals is called on it.
				if (app.componentName.equals(component) && app.user.equals(user)) {
					app.updateIcon(mAssetCache);
					app.updateLabel(mAssetCache);
					break;
				}
			}
		}
	}

	public void onPackageAdded(String packageName, UserHandleCompat user, AssetCache assetCache) {
		if (mGlobalSearchView != null) {
			mGlobalSearchView.onPackageAdded(packageName, user, assetCache);
		}
	}

	public void updateAllAppsList(String packageName, AssetCache assetCache) {
		if (mGlobalSearchView != null) {
			mGlobalSearchView.updateAllAppsList(packageName, assetCache);
		}
	}

	private void updateAppIconAndName(ArrayList<AppInfo> allAppsList) {
		if (allAppsList != null) {
			for (int i = 0; i < allAppsList.size(); i++) {
				AppInfo info = allAppsList.get(i);
				info.updateIcon(mAssetCache);
				info.updateLabel(mAssetCache);
			}
		}
	}

	public void onSystemLowMemory(int level) {
		if(mGlobalSearchView != null) {
			mGlobalSearchView.trimMemory(level);
		}
	}

	public void closeGlobalSearchDatabase() {
		GlobalSearchDbHelper dbHelper = mLauncher.getStats().getGlobalSearchDbHelper();
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Runs when DynamicIconManager finishes one icon and reloads that app's icon and label.
	 */
	@Override
	public void updateIconCacheFinish(ComponentName component, UserHandleCompat user) {
		updateAppInfo(component, user);
	}
}
