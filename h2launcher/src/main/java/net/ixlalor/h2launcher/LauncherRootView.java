/*
 * Root layout that takes window insets and applies them to itself. When the insets change, it
 * re-lays out the device profile and the workspace and may broadcast a blur wallpaper settings
 * change.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;

public class LauncherRootView extends InsettableFrameLayout {

    public LauncherRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Insets with a zero top are ignored, yet the method still returns true to report them
        // consumed. Both flags are taken before setInsets, so they compare against the insets held
        // before this call. The first non-empty insets give first=true and notify=true, which
        // means a relayout but no broadcast.
        if (insets.top != 0) {
            boolean first = mInsets.equals(new Rect());
            boolean notify = !mInsets.equals(insets);
            setInsets(insets);
            if (notify) {
                // The blur settings are only re-sent when the insets change after the first layout
                if (!first) {
                    notifyBlurWallpaperSettingChanged();
                }

                Launcher launcher = LauncherAppState.getInstance().getLauncher();
                DeviceProfile deviceProfile = launcher.getDeviceProfile();
                deviceProfile.updateInsets(insets);
                deviceProfile.layout(launcher);
                launcher.getWorkspace().requestLayout();
            }
        }
        return true;
    }

    /**
     * The settings are stored with notify set before the broadcast is sent.
     */
    private void notifyBlurWallpaperSettingChanged() {
        BlurWallpaperSettings blurWallpaperSettings = PreferencesHelper.getBlurWallpaperSettings(getContext());
        blurWallpaperSettings.notify = true;
        PreferencesHelper.setBlurWallpaperSettings(getContext(), blurWallpaperSettings);

        String action = "net.ixlalor.h2launcher.action.BLUR_WALLPAPER_SETTINGS_CHANGED";
        getContext().sendBroadcast(new Intent(action));
    }
}
