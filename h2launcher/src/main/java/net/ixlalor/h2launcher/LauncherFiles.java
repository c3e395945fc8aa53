/*
 * Holds the names of the files and shared-preference stores the launcher uses, grouped into one
 * list of current names and one list of obsolete names.
 */
package net.ixlalor.h2launcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Manages files for the Launcher.
 */
public class LauncherFiles {

    /**
     * Files
     */
    public static final String LAUNCHER_DB = "launcher.db";
    public static final String WIDGET_PREVIEWS_DB = "widgetpreviews.db";
    /**
     * This is a shared-preference name, and the file on disk is this name plus .xml, which is why
     * ALL_FILES appends that suffix to each such key.
     */
    public static final String SHARED_PREFERENCES_KEY = "net.ixlalor.h2launcher.prefs";
    public static final String WALLPAPER_CROP_PREFERENCES_KEY =
            "net.ixlalor.h2launcher.WallpaperCropActivity";
    public static final String DEFAULT_WALLPAPER_THUMBNAIL = "default_thumb2.jpg";
    /**
     * This is the suffix of the XML file Android writes for each shared-preference store, used in
     * ALL_FILES alongside the literal ".xml".
     */
    private static final String XML = ".xml";
    public static final String MANAGED_USER_PREFERENCES_KEY =
            "net.ixlalor.h2launcher.managedusers.prefs";
    public static final String APP_ICONS_DB = "app_icons.db";
    public static final String WALLPAPER_IMAGES_DB = "saved_wallpaper_images.db";
    public static final String DEFAULT_WALLPAPER_THUMBNAIL_OLD = "default_thumb.jpg";
    public static final String NOTE_WIDGET_DB = "note_widget.db";
    public static final String STATS_STANDARD_LOG = "stats_standard.log";
    public static final String STATS_SIMPLIFIED_LOG = "stats_simplified.log";
    public static final String LAUNCHES_LOG = "launches.log";
    public static final String STATS_LOG = "stats.log";

    /**
     * The list is read-only, so calls such as add or remove throw UnsupportedOperationException.
     * The old thumbnail name appears here as a literal, so renaming
     * DEFAULT_WALLPAPER_THUMBNAIL_OLD leaves this list unchanged.
     */
    public static final List<String> ALL_FILES = Collections.unmodifiableList(
            Arrays.asList(
                    DEFAULT_WALLPAPER_THUMBNAIL,
                    "default_thumb.jpg",
                    LAUNCHER_DB,
                    SHARED_PREFERENCES_KEY + ".xml",
                    WALLPAPER_CROP_PREFERENCES_KEY + ".xml",
                    WALLPAPER_IMAGES_DB,
                    WIDGET_PREVIEWS_DB,
                    MANAGED_USER_PREFERENCES_KEY + XML,
                    APP_ICONS_DB,
                    LAUNCHES_LOG,
                    STATS_LOG,
                    STATS_SIMPLIFIED_LOG,
                    STATS_STANDARD_LOG
            )
    );

    /**
     * Obsolete file names
     */
    public static final List<String> OBSOLETE_FILES = Collections.unmodifiableList(
            Arrays.asList(
                    "launcher.preferences",
                    "PackageInstallerCompatV16.queue"
            )
    );
}
