/*
 * Shows the quick page as a standalone activity. onCreate must give LauncherAppState the
 * application context before calling getInstance. It then takes the model and asset cache from the
 * shared state, creates its own Stats, and builds and shows the quick page view. onResume and
 * onPause report show and hide events. onDestroy stops the shared widget host from listening.
 */
package net.ixlalor.h2launcher;

import android.os.Bundle;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.quickpage.QuickPageBaseActivity;
import net.ixlalor.h2launcher.quickpage.view.WelcomePanel;

/**
 * Entry of quick page.
 */
public class QuickPageExternalActivity extends QuickPageBaseActivity {

    private LauncherModel mModel;
    private AssetCache mAssetCache;
    private Stats mStats;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set the application context for the LauncherAppState.
        LauncherAppState.setApplicationContext(getApplicationContext());
        // Initiate Launcher App State.
        final LauncherAppState app = LauncherAppState.getInstance();
        mModel = app.getModel();
        mAssetCache = app.getAssetCache();
        mStats = new Stats(this);
        createQuickPage();
        setContentView(getQuickPageView());
        invalidateScheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The quick page is reported as shown each time the activity comes to the foreground.
        onQuickPageShow(false);
    }

    @Override
    protected void onPause() {
        // Hide is reported before super.onPause, while the activity is still in its resumed state.
        onQuickPageHide();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stop listening the widget information.
        LauncherAppState.getInstance().getAppWidgetHost().stopListening();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press leaves the activity.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setWelcomePanel(WelcomePanel welcomePanel) {
        super.setWelcomePanel(welcomePanel);
    }

    @Override
    public LauncherModel getModel() {
        return mModel;
    }

    @Override
    public Stats getStats() {
        return mStats;
    }

    @Override
    public AssetCache getAssetCache() {
        return mAssetCache;
    }

    /**
     * Package suspension changes cause no action in this activity.
     */
    @Override
    public void onPackagesSuspended(String[] packageNames, UserHandleCompat user) {
    }

    @Override
    public void onPackagesUnsuspended(String[] packageNames, UserHandleCompat user) {
    }
}
