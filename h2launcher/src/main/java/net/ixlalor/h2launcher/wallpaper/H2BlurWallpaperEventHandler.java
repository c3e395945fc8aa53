/*
 * Keeps the blur wallpaper and its stored settings in step with the launcher's lifecycle through
 * one lazily created singleton. On create it does one of three things: marks setup done for a live
 * wallpaper, schedules the default-wallpaper setup job, or schedules a migration job. It then
 * posts a task to a shared worker thread that migrates blur data and, unless a reset is pending,
 * restores the settings. On start it consumes the pending-reset flag, or else re-runs setup or
 * re-saves the last tile when the blur wallpaper or the default image is showing. Scheduling setup
 * sets that flag and the next start clears it.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;

import net.ixlalor.h2launcher.JobBuilderWrapper;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperColor;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.migrate.MigrateHydrogenWallpaperService;
import net.ixlalor.h2launcher.migrate.MigrateOxygenWallpaperService;
import net.ixlalor.h2launcher.migrate.MigrationManager;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class H2BlurWallpaperEventHandler implements WallpaperEventHandler {
    private static final String TAG = H2BlurWallpaperEventHandler.class.getSimpleName();

    /**
     * One worker thread serves the whole process and is started when the class loads, so mHandler
     * can take its looper at construction.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread(TAG);

    static {
        sWorkerThread.start();
    }

    private final Handler mHandler = new Handler(sWorkerThread.getLooper());

    private static volatile H2BlurWallpaperEventHandler sInstance;
    /**
     * Set when the setup job is scheduled, and consumed by the next onLauncherStart. The posted
     * runnable in setupWallpaperForUser uses its value at posting time to decide whether to skip the restore.
     */
    private boolean mWillResetWallpaper = false;

    private H2BlurWallpaperEventHandler() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the second check inside the lock stops two threads from both constructing one.
     */
    public static H2BlurWallpaperEventHandler getInstance() {
        if (sInstance == null) {
            synchronized (H2BlurWallpaperEventHandler.class) {
                if (sInstance == null) {
                    sInstance = new H2BlurWallpaperEventHandler();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onLauncherCreate(Context ctx) {
        setupWallpaperForUser(ctx);
    }

    @Override
    public void onLauncherStart(Context ctx) {
        boolean isOnePlusBlurWallpaper2 = WallpaperUtils.isOnePlusBlurWallpaper2(ctx);
        boolean showingDefaultImageWallpaper = showingDefaultImageWallpaper(ctx);
        Logger.d(TAG, "[onLauncherStart] mWillResetWallpaper=%b, isOnePlusBlurWallpaper2=%b, showingDefaultImageWallpaper=%b", mWillResetWallpaper, isOnePlusBlurWallpaper2, showingDefaultImageWallpaper);
        // A pending reset means the setup job will write the default wallpaper, so this start does
        // nothing and clears the flag; only the first start after scheduling is skipped.
        if (mWillResetWallpaper) {
            Logger.d(TAG, "[onLauncherStart] wallpaper is going to reset to default, skip");
            mWillResetWallpaper = false;
        } else if (isOnePlusBlurWallpaper2 || showingDefaultImageWallpaper) {
            // Reached when the active wallpaper is the second blur variant, or when there is no
            // static image and no live wallpaper.
            resetOrRestoreBlurWallpaper(ctx);
        }
    }

    @Override
    public void onUserSwitched(Context ctx) {
        restoreWallpaperForUser(ctx);
    }

    private void setupWallpaperForUser(final Context ctx) {
        final UserHandleCompat user = UserHandleCompat.myUserHandle();
        final long userSN = UserManagerCompat.getInstance(ctx).getSerialNumberForUser(user);
        Drawable wallpaper = WallpaperManager.getInstance(ctx).peekDrawable();
        boolean wallpaperSetupCompleted = PreferencesHelper.hasWallpaperSetupCompleted(ctx);
        Logger.d(TAG, "[setupWallpaperForUser] user=%d, wallpaper=%s, wallpaperSetupCompleted=%b", userSN, wallpaper, wallpaperSetupCompleted);
        // No static image and setup not yet done: a live wallpaper counts as finished setup,
        // otherwise the setup job is scheduled.
        if (wallpaper == null && !wallpaperSetupCompleted) {
            Logger.d(TAG, "wallpaper has NOT been setup for user: %d", userSN);
            if (WallpaperUtils.isNormalLiveWallpaper(ctx)) {
                Logger.d(TAG, "user is using live wallpaper");
                PreferencesHelper.setWallpaperSetupCompleted(ctx);
            } else {
                Logger.d(TAG, "setup default blur wallpaper for user");
                ComponentName service = new ComponentName(ctx, SetupWallpaperService.class);
                JobInfo.Builder builder = JobBuilderWrapper.create(service);
                JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // The pending-reset flag is set only when the job was actually scheduled; with no
                // scheduler, the posted task below still restores settings.
                if (jobScheduler != null) {
                    jobScheduler.schedule(builder.build());
                    mWillResetWallpaper = true;
                }
            }
        } else if (!wallpaperSetupCompleted) {
            // A still image from the launcher this one replaces becomes the blur wallpaper.
            scheduleWallpaperMigration(ctx);
        }
        // Copied into a final local because the anonymous Runnable can capture only effectively
        // final locals, and so a later onLauncherStart clearing the field cannot change this
        // task's choice.
        final boolean willResetWallpaper = mWillResetWallpaper;
        // On the worker thread, migration runs first and the restore, if any, runs after it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MigrationManager.migrateBlurWallpaper(ctx);
                if (!willResetWallpaper) {
                    restoreWallpaperForUser(ctx);
                }
            }
        });
    }

    /** The Hydrogen launcher's wallpaper file when it left one, else the system's image. */
    private void scheduleWallpaperMigration(Context ctx) {
        File hydrogenWallpaper = null;
        // Scans the app's files directory; if several files match, the last one listed is used.
        for (File file : ctx.getFilesDir().listFiles()) {
            String name = file.getName();
            if (name.equals(MigrationManager.HYDROGEN_RESOURCE_WALLPAPER_FILENAME)
                    || name.contains(MigrationManager.HYDROGEN_CUSTOM_WALLPAPER_FILENAME_INFIX)) {
                hydrogenWallpaper = file;
            }
        }
        // Example: a file whose name contains the custom infix picks the Hydrogen job and passes
        // its URI, while no match picks the Oxygen job with no extras.
        JobInfo.Builder builder = JobBuilderWrapper.create(new ComponentName(ctx,
                hydrogenWallpaper != null ? MigrateHydrogenWallpaperService.class
                        : MigrateOxygenWallpaperService.class));
        if (hydrogenWallpaper != null) {
            Bundle extras = new Bundle();
            extras.putParcelable(MigrateHydrogenWallpaperService.EXTRA_WALLPAPER_URI,
                    Uri.fromFile(hydrogenWallpaper));
            // Transient extras reach the running job but are not persisted with it.
            builder.setTransientExtras(extras);
        }
        JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    private void restoreWallpaperForUser(Context ctx) {
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        final long userSN = UserManagerCompat.getInstance(ctx).getSerialNumberForUser(user);
        BlurWallpaperSettings settings = PreferencesHelper.getBlurWallpaperSettings(ctx);
        WallpaperTileInfo wallpaperTile = PreferencesHelper.getWallpaperTile(ctx);
        Logger.d(TAG, "[restoreWallpaperForUser] user=%d, settings=%s, tile=%s", userSN, settings, wallpaperTile);
        // Restores only when the context is not a Launcher, or is a Launcher in workspace mode.
        if (!(ctx instanceof Launcher) || ((Launcher) ctx).isInWorkspaceMode()) {
            if (wallpaperTile != null) {
                // Saved tile preferences exist but another wallpaper component is active, so the
                // settings are left untouched.
                if (!WallpaperUtils.isOnePlusBlurWallpaper(ctx)) {
                    Logger.w(TAG, "Skip restore wallpaper since wallpaper preferences exist but blur wallpaper not active. The wallpaper component might has been set to another component in the absence of OnePlus H2Launcher");
                    return;
                }
                boolean drawWallpaperColorMask = StyleManager.getInstance().drawWallpaperColorMask();
                // Without the color mask, a WallpaperColor built from zeros is compared and copied
                // instead of the stored one.
                WallpaperColor wallpaperColor = drawWallpaperColorMask ? PreferencesHelper.getWallpaperColor(ctx) : new WallpaperColor(0, 0);
                BlurWallpaperSettings defaultSettings = BlurWallpaperSettings.emptySettings();
                boolean isOrientationSync = settings.orientation == wallpaperTile.getOrientation();
                boolean isScrollModeSync = settings.scrollMode == defaultSettings.scrollMode;
                // A null color counts as in sync; a stored mask color differing from the color's
                // rgb, or differing blur flags, makes this false.
                boolean isMaskColorSync = !(wallpaperColor != null && (settings.maskColor != wallpaperColor.rgb || settings.blurEnabled != wallpaperColor.blurEnabled));

                Logger.d(TAG, "isOrientationSync=%b, isScrollModeSync=%b, isMaskColorSync=%b", isOrientationSync, isScrollModeSync, isMaskColorSync);

                // Any one mismatch rewrites all three fields, saves the settings and broadcasts
                // the change; when all three match, nothing is written.
                if (!isOrientationSync ||
                        !isScrollModeSync ||
                        !isMaskColorSync) {
                    Logger.d(TAG, "restore wallpaper for user: %d", userSN);
                    Logger.d(TAG,"user wallpaper tile: %s", wallpaperTile);
                    Logger.d(TAG,"user wallpaper color: %s", wallpaperColor);
                    Logger.d(TAG,"blur wallpaper settings: %s", settings);

                    settings.notify = true;
                    settings.orientation = wallpaperTile.getOrientation();
                    settings.scrollMode = defaultSettings.scrollMode;
                    if (wallpaperColor != null) {
                        settings.maskColor = wallpaperColor.rgb;
                        settings.blurEnabled = wallpaperColor.blurEnabled;
                    }
                    PreferencesHelper.setBlurWallpaperSettings(ctx, settings);

                    // Sent only after the settings are saved.
                    ctx.sendBroadcast(new Intent("net.ixlalor.h2launcher.action.BLUR_WALLPAPER_SETTINGS_CHANGED"));
                }
            } else {
                Logger.d(TAG, "wallpaperTile is null");
            }
        } else {
            Logger.d(TAG, "skip restore wallpaper for user since launcher is not in workspace mode");
        }
    }

    private void resetOrRestoreBlurWallpaper(final Context ctx) {
        WallpaperTileInfo tileInfo = PreferencesHelper.getWallpaperTile(ctx);
        // No saved tile: the setup-completed flag is cleared, because SetupWallpaperService
        // returns early when it is set, and then that job is scheduled. Unlike
        // setupWallpaperForUser, this path does not set the pending-reset flag.
        if (tileInfo == null) {
            Logger.d(TAG, "[resetOrRestoreBlurWallpaper] reset to default blur wallpaper");
            PreferencesHelper.setWallpaperSetupCompleted(ctx, false);
            // reset to default
            ComponentName service = new ComponentName(ctx, SetupWallpaperService.class);
            JobInfo.Builder builder = JobBuilderWrapper.create(service);
            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.schedule(builder.build());
            }
        } else {
            Logger.d(TAG, "[resetOrRestoreBlurWallpaper] restore to last blur wallpaper");
            // restore to last blur wallpaper
            tileInfo.onBeforeSave(tileInfo.getOrientation());
            tileInfo.onSave(ctx, 1);
        }
    }

    private boolean showingDefaultImageWallpaper(Context ctx) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(ctx);
        // True only when there is no static image and no live wallpaper info.
        return wallpaperManager.peekDrawable() == null && wallpaperManager.getWallpaperInfo() == null;
    }
}
