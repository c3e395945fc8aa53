/*
 * Reads the configuration XML resource for the current layout and turns each configuration element
 * into a setting on a fresh StyleConfigurationInfo, which it passes to the callback. load picks
 * the resource, walks the document with an XmlPullParser, and calls fillStyleConfigurationInfo
 * with each element's first attribute as the setting name and its text as the value. Each call
 * builds a new info object, so settings from an earlier load do not carry over. The callback is
 * held in a field only for the duration of one load.
 */
package net.ixlalor.h2launcher.oos;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import net.ixlalor.h2launcher.R;

import org.xmlpull.v1.XmlPullParser;

public class StyleConfigurationLoader extends BaseLoader {
    private static final boolean DEBUG = false;
    private static final String TAG = "Launcher.StyleConfigurationLoader";
    /**
     * Only start tags with this name are read; every other start tag is passed over.
     */
    private static final String TAG_CONFIGURATION = "configuration";
    private static final String TAG_STYLE = "style";

    /**
     * Setting names matched against the first attribute of each configuration element; matching is
     * exact and case-sensitive.
     */
    private static final String ATTR_SHOW_SEARCH_BAR = "show_search_bar";
    private static final String ATTR_SHOW_INTERNAL_CLOCK = "show_internal_clock";
    private static final String ATTR_SHOW_ALL_APPS = "show_all_apps";
    private static final String ATTR_SHOW_HOT_SEAT = "show_hot_seat";
    private static final String ATTR_WORKSPACE_ROWS = "workspace_rows";
    private static final String ATTR_WORKSPACE_COLUMNS = "workspace_columns";
    private static final String ATTR_SHOW_WIDGETS_BUTTON = "show_widgets_button";
    private static final String ATTR_SHOW_CLEAR_BUTTON = "show_clear_button";
    private static final String ATTR_CARD_TYPE = "card_type";
    private static final String ATTR_SHOW_SEARCH_BAR_IN_OPTIONS = "show_search_bar_in_options";
    private static final String ATTR_WORKSPACE_SCREEN_SCALE_IN_OPTIONS = "workspace_screen_scale_in_options";
    private static final String ATTR_CAPTURE_ENTIRE_SCREEN = "capture_entire_screen";
    private static final String ATTR_DRAW_WALLPAPER_COLOR_MASK = "draw_wallpaper_color_mask";
    private static final String ATTR_SCROLLABLE_WALLPAPER = "scrollable_wallpaper";
    private static final String ATTR_ADD_EXTRA_WORKSPACE_ITEMS = "add_extra_workspace_items";
    private static final String ATTR_SHOW_DYNAMIC_ICON = "show_dynamic_icon";
    private static final String ATTR_SHOW_ICON_REARRANGEMENT = "show_icon_rearrangement";
    private static final String ATTR_SHOW_STANDARD_FOLDER = "show_standard_folder";
    private static final String ATTR_WORKSPACE_ALLOW_REORDERING_HOME_SCREEN = "workspace_allow_reordering_home_screen";
    private static final String ATTR_SHOW_WIDGETS_CONFIGURABLE = "show_widgets_configurable";
    private static final String ATTR_DISALLOW_SAME_ICON_ON_DESKTOP = "disallow_same_icon_on_desktop";

    /**
     * Set at the start of load and cleared in its finally block after delivery, so it is non-null
     * only while a load runs.
     */
    private StyleLoaderCallback mCallback;

    public StyleConfigurationLoader(Context context) {
        super(context);
    }

    @Override
    protected void reload() {

    }

    /**
     * Load configuration information from XML file. Support Simplified/Standard layout now.
     *
     * The callback always receives the configuration, even if loading failed part way.
     *
     * @param loaderCallback which including onStyleConfigurationLoaded
     */
    @Override
    public void load(StyleLoaderCallback loaderCallback) {
        mCallback = loaderCallback;

        // Left at 0 when neither layout predicate holds; getXml then throws, the catch handles it,
        // and the callback receives an info object with only defaults. With isSimplifiedLayout
        // returning true, the simplified resource is the one chosen.
        int xmlId = 0;

        if (StyleManager.isSimplifiedLayout()) {
            xmlId = R.xml.oos_config_h2;
        } else if (StyleManager.isStandardLayout()) {
            xmlId = R.xml.oos_config_o2;
        }

        // Created before the try so the finally block can still reach and deliver it when parsing
        // throws, with whatever entries were applied before the failure.
        StyleConfigurationInfo configurationInfo = new StyleConfigurationInfo();
        XmlResourceParser parser = null;

        try {
            Resources resources = mContext.getResources();
            parser = resources.getXml(xmlId);
            int eventType = parser.getEventType();
            String tag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG :
                        tag = parser.getName();
                        if (TAG_CONFIGURATION.equals(tag)) {
                            // The first attribute is taken as the setting name, whatever that
                            // attribute is called.
                            String name = parser.getAttributeValue(0);
                            // nextText returns the element's text and leaves the parser on the
                            // matching end tag, so the next() below moves past it. Example: an
                            // element whose first attribute is workspace_rows and whose text is 4
                            // leads to setWorkspaceRows(4).
                            String value = parser.nextText();
                            fillStyleConfigurationInfo(configurationInfo, name, value);
                        }
                        break;
                    default :
                        break;
                }

                eventType = parser.next();
            }

        } catch (Exception e) {
            // When we exception when load configuration, it should not influence launcher's function,
            // We should catch Exception to avoid crash here. Just print stack for test easily.
            e.printStackTrace();
            // Returning here does not skip the finally block, which still closes the parser and
            // invokes the callback.
            return;
        } finally {
            // parser stays null if getResources or getXml threw before it was assigned, hence the
            // check.
            if (parser != null) {
                parser.close();
            }
            if (mCallback != null) {
                mCallback.onStyleConfigurationLoaded(configurationInfo);
                // Cleared so the loader keeps no reference to the callback between loads.
                mCallback = null;
            }
        }
    }

    /**
     * Maps one name/value pair to its setter through a chain of exact string comparisons; a name
     * matching none of the constants is ignored, and a repeated name overwrites the earlier value
     * because entries arrive in document order. Boolean values are true only for the text true in
     * any letter case, so anything else, including a typo, silently becomes false. The integer and
     * float parses throw NumberFormatException on malformed text, which propagates to load and
     * stops reading any further entries.
     */
    private void fillStyleConfigurationInfo(StyleConfigurationInfo configurationInfo,
                                            String name, String value) {

        if (ATTR_SHOW_SEARCH_BAR.equals(name)) {
            configurationInfo.setShowSearchBar(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_INTERNAL_CLOCK.equals(name)) {
            configurationInfo.setShowInternalClock(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_ALL_APPS.equals(name)) {
            configurationInfo.setShowAllApps(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_HOT_SEAT.equals(name)) {
            configurationInfo.setShowHotSeat(Boolean.parseBoolean(value));
        } else if (ATTR_WORKSPACE_ROWS.equals(name)) {
            configurationInfo.setWorkspaceRows(Integer.parseInt(value));
        } else if (ATTR_WORKSPACE_COLUMNS.equals(name)) {
            configurationInfo.setWorkspaceColumns(Integer.parseInt(value));
        } else if (ATTR_CARD_TYPE.equals(name)) {
            configurationInfo.setCardType(value);
        } else if (ATTR_SHOW_SEARCH_BAR_IN_OPTIONS.equals(name)) {
            configurationInfo.setShowSearchBarInOptions(Boolean.parseBoolean(value));
        } else if (ATTR_WORKSPACE_SCREEN_SCALE_IN_OPTIONS.equals(name)) {
            configurationInfo.setWorkspaceScreenScaleInOptions(Float.parseFloat(value));
        } else if (ATTR_SHOW_WIDGETS_BUTTON.equals(name)) {
            configurationInfo.setShowWidgetsButton(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_CLEAR_BUTTON.equals(name)) {
            configurationInfo.setShowClearButton(Boolean.parseBoolean(value));
        } else if (ATTR_CAPTURE_ENTIRE_SCREEN.equals(name)) {
            configurationInfo.setCaptureEntireScreen(Boolean.parseBoolean(value));
        } else if (ATTR_DRAW_WALLPAPER_COLOR_MASK.equals(name)) {
            configurationInfo.setDrawWallpaperColorMask(Boolean.parseBoolean(value));
        } else if (ATTR_SCROLLABLE_WALLPAPER.equals(name)) {
            configurationInfo.setScrollableWallpaper(Boolean.parseBoolean(value));
        } else if (ATTR_ADD_EXTRA_WORKSPACE_ITEMS.equals(name)) {
            configurationInfo.setAddExtraWorkspaceItems(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_DYNAMIC_ICON.equals(name)) {
            configurationInfo.setShowDynamicIcon(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_ICON_REARRANGEMENT.equals(name)) {
            configurationInfo.setShowIconRearrangement(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_STANDARD_FOLDER.equals(name)) {
            configurationInfo.setShowStandardFolderIconShape(Boolean.parseBoolean(value));
        } else if (ATTR_WORKSPACE_ALLOW_REORDERING_HOME_SCREEN.equals(name)) {
            configurationInfo.setWorkspaceAllowReorderingHomeScreen(Boolean.parseBoolean(value));
        } else if (ATTR_SHOW_WIDGETS_CONFIGURABLE.equals(name)) {
            configurationInfo.setShowWidgetsConfigurable(Boolean.parseBoolean(value));
        } else if (ATTR_DISALLOW_SAME_ICON_ON_DESKTOP.equals(name)) {
            configurationInfo.setDisallowSameIconOnDesktop(Boolean.parseBoolean(value));
        }
    }

    /**
     * System default icons name.
     */
    public static final String O2_SYSTEM_DEFAULT_ICONS  = "SYSTEM_DEFAULT_ICONS";
    /**
     * Icon pack name StyleManager.getSystemDefaultIcons returns for the simplified layout; the O2
     * value above is returned otherwise.
     */
    public static final String H2_SYSTEM_DEFAULT_ICONS  = "com.ixlalor.iconpack.h2default";
}
