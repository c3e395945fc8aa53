/*
 * Groups string constants for style-dependent wallpaper, workspace, layout and icon entries; the
 * class holds no state or logic, and every value except SYSTEM_DEFAULT_ICONS_LOGO's is its
 * constant name in lower case.
 */
package net.ixlalor.h2launcher.oos;

/**
 * Constants which would be used in different style.
 *
 */
public class StyleConstant {

    /**
     * Default wallpaper entries: lists for home and lock screen, the index chosen within each, a
     * default color, and one default per layout.
     */
    public static final String DEFAULT_WALLPAPERS = "default_wallpapers";
    public static final String DEFAULT_LOCK_WALLPAPERS = "default_lock_wallpapers";
    public static final String DEFAULT_LOCK_WALLPAPER_INDEX = "default_lock_wallpaper_index";
    public static final String DEFAULT_WALLPAPER_INDEX = "default_wallpaper_index";
    public static final String DEFAULT_WALLPAPER_COLOR = "default_wallpaper_color";
    public static final String DEFAULT_SIMPLIFIED_WALLPAPER = "default_simplified_wallpaper";
    public static final String DEFAULT_STANDARD_WALLPAPER = "default_standard_wallpaper";

    public static final String WALLPAPER_THUMBNAILS = "wallpaper_thumbnails";
    public static final String WALLPAPER_NAMES = "wallpaper_names";

    public static final String WORKSPACE_XML = "workspace_xml";

    public static final String PORTRAIT_WALLPAPERS = "portrait_wallpapers";
    public static final String PORTRAIT_OVERLAY_WALLPAPERS = "portrait_overlay_wallpapers";
    public static final String LANDSCAPE_WALLPAPERS = "landscape_wallpapers";

    public static final String LAUNCHER_LAYOUT = "launcher_layout";
    /**
     * The one constant whose value drops part of its name, the _LOGO suffix.
     */
    public static final String SYSTEM_DEFAULT_ICONS_LOGO = "system_default_icons";
    public static final String WORKSPACE_SCREEN_OPTIONS_TRANSLATION_Y = "workspace_screen_options_translation_y";
}
