/*
 * Picks the launcher's style resources for the current device tag and the layout mode reported by
 * StyleManager. These are the layout, workspace XML, logo drawable, wallpaper arrays, default
 * wallpaper indices, default drawables and a color. It collects them as resource ids in a map
 * keyed by fixed strings, turns the map into a StyleResourceInfo and hands that to the caller's
 * callback. Each private helper maps a device tag to a resource id, and any tag without a case is
 * retried with "16859", which always has one, so the recursion ends after one extra call. The int
 * layout argument means simplified only when it equals 1.
 */
package net.ixlalor.h2launcher.oos;

import android.content.Context;

import java.util.HashMap;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;

class StyleResourceLoader extends BaseLoader {

    StyleResourceLoader(Context context) {
        super(context);
    }

    @Override
    protected void reload() {
        // Style resource loader does not support reload
    }

    /**
     * Runs on the calling thread and calls the callback once, after the map has been filled.
     */
    @Override
    public void load(StyleLoaderCallback callback) {
        StyleResourceInfo resourceInfo = new StyleResourceInfo();

        HashMap<String, Integer> resourceInfoMap = new HashMap<>();

        // The same tag goes to every helper, so an unrecognised tag yields the 16859 resource set
        // throughout.
        String deviceTag = Utilities.getDeviceTag();

        // layout: 1 = simplified, 0 = standard; wallpaper screen: 1 = home, 0 = lock
        if (StyleManager.isSimplifiedLayout()) {
            resourceInfoMap.put("launcher_layout", R.layout.launcher_h2);
            resourceInfoMap.put("workspace_xml", R.xml.default_workspace_3x5_no_all_apps);
            resourceInfoMap.put("workspace_screen_options_translation_y", R.dimen.customization_cell_layout_translation_y_h2);
            resourceInfoMap.put("system_default_icons",
                    StyleManager.isO2Device() ? R.drawable.ic_oxygen_logo : R.drawable.ic_hydrogen_logo);
            resourceInfoMap.put("landscape_wallpapers", getLandscapeWallpaper(deviceTag));
            resourceInfoMap.put("portrait_wallpapers",
                    getPortraitWallpapers(deviceTag, 1));
            // Only the simplified branch stores an overlay array; the standard branch leaves this
            // key unset.
            resourceInfoMap.put("portrait_overlay_wallpapers",
                    getPortraitOverlayWallpapers(deviceTag));
            resourceInfoMap.put("wallpaper_names",
                    getWallpaperNames(deviceTag, 1));
            resourceInfoMap.put("wallpaper_thumbnails",
                    getWallpaperThumbs(deviceTag, 1));
            // In simplified mode the home default list is the landscape array, while the standard
            // branch below uses the portrait array for it.
            resourceInfoMap.put("default_wallpapers", getLandscapeWallpaper(deviceTag));
            // The second argument picks the home (1) or lock (0) index and the third picks
            // simplified (1). For "17801" this still resolves to a 16859 integer, because that
            // helper only knows "16859".
            resourceInfoMap.put("default_wallpaper_index",
                    getDefaultWallpaperIndex(deviceTag, 1, 1));
            resourceInfoMap.put("default_lock_wallpapers",
                    getPortraitWallpapers(deviceTag, 1));
            resourceInfoMap.put("default_lock_wallpaper_index",
                    getDefaultWallpaperIndex(deviceTag, 0, 1));
        } else if (StyleManager.isStandardLayout()) {
            resourceInfoMap.put("launcher_layout", R.layout.launcher_o2);
            resourceInfoMap.put("workspace_xml", R.xml.default_workspace_4x5);
            resourceInfoMap.put("workspace_screen_options_translation_y", R.dimen.customization_cell_layout_translation_y_o2);
            resourceInfoMap.put("system_default_icons",
                    StyleManager.isO2Device() ? R.drawable.ic_oxygen_logo : R.drawable.ic_hydrogen_logo);
            resourceInfoMap.put("landscape_wallpapers", getLandscapeWallpaper(deviceTag));
            resourceInfoMap.put("portrait_wallpapers",
                    getPortraitWallpapers(deviceTag, 0));
            resourceInfoMap.put("wallpaper_names",
                    getWallpaperNames(deviceTag, 0));
            resourceInfoMap.put("wallpaper_thumbnails",
                    getWallpaperThumbs(deviceTag, 0));
            resourceInfoMap.put("default_wallpapers",
                    getPortraitWallpapers(deviceTag, 0));
            resourceInfoMap.put("default_wallpaper_index",
                    getDefaultWallpaperIndex(deviceTag, 1, 0));
            resourceInfoMap.put("default_lock_wallpapers",
                    getPortraitWallpapers(deviceTag, 0));
            resourceInfoMap.put("default_lock_wallpaper_index",
                    getDefaultWallpaperIndex(deviceTag, 0, 0));
        }
        // These three entries are added after the branches, so both default drawables and the
        // color are present whichever layout is active. They are the only entries when neither
        // layout check holds.
        resourceInfoMap.put("default_simplified_wallpaper",
                getDefaultWallpaper(deviceTag, 1));
        resourceInfoMap.put("default_standard_wallpaper",
                getDefaultWallpaper(deviceTag, 0));
        resourceInfoMap.put("default_wallpaper_color",
                getDefaultWallpaperColor(deviceTag));

        resourceInfo.fillStyleResourceInfo(resourceInfoMap);
        callback.onStyleResourceLoaded(resourceInfo);
    }

    /**
     * Has no layout argument, so both layouts get the same landscape array. For example, "17801"
     * gives the 17801 array, while an unknown tag recurses once and gives the simplified 16859
     * landscape array.
     */
    private int getLandscapeWallpaper(String deviceTag) {
        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = R.array.wallpapers_simplified_landscape_16859;
                break;
            case "17801":
                labelIdX = R.array.wallpapers_landscape_17801;
                break;
            default:
                labelIdX = getLandscapeWallpaper("16859");
        }
        return labelIdX;
    }

    /**
     * Works in two passes that reuse one variable: the tag is first reduced to 0 ("16859"), 1
     * ("17801") or -1, then that code becomes an array id. For ("17801", 0) the code 1 gives the
     * single 17801 portrait array, ignoring the layout. For an unknown tag with layout 0, the -1
     * code recurses with "16859" and yields the standard 16859 portrait array.
     */
    private int getPortraitWallpapers(String deviceTag, int layout) {
        boolean isSimplified = layout == 1;
        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = 0;
                break;
            case "17801":
                labelIdX = 1;
                break;
            default:
                labelIdX = -1;
        }
        switch (labelIdX) {
            case 0:
                labelIdX = isSimplified ? R.array.wallpapers_simplified_portrait_16859
                        : R.array.wallpapers_standard_portrait_16859;
                break;
            case 1:
                labelIdX = R.array.wallpapers_portrait_17801;
                break;
            default:
                labelIdX = getPortraitWallpapers("16859", layout);
        }
        return labelIdX;
    }

    /**
     * Overlay arrays exist for the same two tags; any other tag gets the simplified 16859 overlay.
     */
    private int getPortraitOverlayWallpapers(String deviceTag) {
        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = R.array.wallpapers_simplified_portrait_overlay_16859;
                break;
            case "17801":
                labelIdX = R.array.wallpapers_portrait_overlay_17801;
                break;
            default:
                labelIdX = getPortraitOverlayWallpapers("16859");
        }
        return labelIdX;
    }

    /**
     * Uses the same two-pass lookup as getPortraitWallpapers. Only "16859" has separate simplified
     * and standard name arrays, while "17801" has one array for both.
     */
    private int getWallpaperNames(String deviceTag, int layout) {
        boolean isSimplified = layout == 1;
        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = 0;
                break;
            case "17801":
                labelIdX = 1;
                break;
            default:
                labelIdX = -1;
        }
        switch (labelIdX) {
            case 0:
                labelIdX = isSimplified ? R.array.wallpaper_names_simplified_16859
                        : R.array.wallpaper_names_standard_16859;
                break;
            case 1:
                labelIdX = R.array.wallpaper_names_17801;
                break;
            default:
                labelIdX = getWallpaperNames("16859", layout);
        }
        return labelIdX;
    }

    /**
     * Uses the same lookup for thumbnails; an unknown tag with layout 1 ends at the simplified
     * 16859 thumbnail array.
     */
    private int getWallpaperThumbs(String deviceTag, int layout) {
        boolean isSimplified = layout == 1;
        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = 0;
                break;
            case "17801":
                labelIdX = 1;
                break;
            default:
                labelIdX = -1;
        }
        switch (labelIdX) {
            case 0:
                labelIdX = isSimplified ? R.array.wallpaper_thumbnails_simplified_16859
                        : R.array.wallpaper_thumbnails_standard_16859;
                break;
            case 1:
                labelIdX = R.array.wallpaper_thumbnails_17801;
                break;
            default:
                labelIdX = getWallpaperThumbs("16859", layout);
        }
        return labelIdX;
    }

    /**
     * Only "16859" has a case, so every other tag, "17801" included, gets the 16859 color after
     * one recursive call.
     */
    private int getDefaultWallpaperColor(String deviceTag) {
        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = R.color.default_wallpaper_color_16859;
                break;
            default:
                labelIdX = getDefaultWallpaperColor("16859");
        }
        return labelIdX;
    }

    /**
     * whichWallpaper 0 picks a lock-screen index and any other value the home-screen index, so the
     * result is always one of four 16859 integer resources. For example, ("17801", 0, 1) hits the
     * default case, recurses with "16859" and returns the simplified lock index.
     */
    private int getDefaultWallpaperIndex(String deviceTag, int whichWallpaper, int layout) {
        boolean isSimplified = layout == 1;

        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = 0;
                break;
            default:
                labelIdX = -1;
        }
        switch (labelIdX) {
            case 0:
                if (whichWallpaper == 0) {
                    labelIdX = isSimplified ? R.integer.default_lock_wallpaper_index_simplified_16859
                            : R.integer.default_lock_wallpaper_index_standard_16859;
                } else {
                    labelIdX = isSimplified ? R.integer.default_wallpaper_index_simplified_16859
                            : R.integer.default_wallpaper_index_standard_16859;
                }
                break;
            default:
                labelIdX = getDefaultWallpaperIndex("16859", whichWallpaper, layout);
        }
        return labelIdX;
    }

    /**
     * Only "16859" is known here too, so every tag returns one of the two 16859 default drawables,
     * chosen by layout.
     */
    private int getDefaultWallpaper(String deviceTag, int layout) {
        boolean isSimplified = layout == 1;

        int labelIdX;
        switch (deviceTag) {
            case "16859":
                labelIdX = 0;
                break;
            default:
                labelIdX = -1;
        }
        switch (labelIdX) {
            case 0:
                labelIdX = isSimplified ? R.drawable.default_wallpaper_simplified_16859
                        : R.drawable.default_wallpaper_standard_16859;
                break;
            default:
                labelIdX = getDefaultWallpaper("16859", layout);
        }
        return labelIdX;
    }
}
