package net.ixlalor.h2launcher;

import android.net.Uri;
import android.provider.BaseColumns;

import net.ixlalor.h2launcher.config.ProviderConfig;
import net.ixlalor.h2launcher.launcherProviderHelper.LauncherProviderUtil;

/**
 * Static holder for the provider's table names, content URIs, column names and stored constants.
 * The integer constants below are written to the database, so existing values must keep their
 * numbers.
 */
public class LauncherSettings {
    /**
     * Update database table name due to the table name changed by {@link LauncherProviderUtil}.
     */
    public static void reloadTable() {
        Favorites.sTableName = LauncherProviderUtil.getFavoritesTable();
        // A Uri already read from CONTENT_URI does not follow a reload, but getContentUri(long)
        // reads sTableName on each call and does.
        Favorites.CONTENT_URI = Uri.parse("content://"
                + ProviderConfig.AUTHORITY + "/" + LauncherProviderUtil.getFavoritesTable());
        WorkspaceScreens.sTableName = LauncherProviderUtil.getWorkspaceScreensTable();
        WorkspaceScreens.CONTENT_URI = Uri.parse("content://"
                + ProviderConfig.AUTHORITY + "/" + WorkspaceScreens.sTableName);
    }

    /**
     * H2 Launcher special settings keys.
     */
    public static final class Settings {
        public static final String EXTRA_DEFAULT_VALUE = "default_value";
        public static final String EXTRA_VALUE = "value";
        /**
         * Fixed "settings" path on the main authority. reloadTable() never changes it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + ProviderConfig.AUTHORITY + "/settings");

        /**
         * The method and extra names are a contract between the provider and its callers, so
         * renaming any of them breaks both sides.
         */
        public static final String METHOD_GET_BOOLEAN = "get_boolean_setting";
        public static final String METHOD_SET_BOOLEAN = "set_boolean_setting";

        public static final String METHOD_SET_EXTRACTED_COLORS_AND_WALLPAPER_ID =
                "set_extracted_colors_and_wallpaper_id_setting";
        public static final String EXTRA_EXTRACTED_COLORS = "extra_extractedColors";
        public static final String EXTRA_WALLPAPER_ID = "extra_wallpaperId";
    }

    /**
     * Settings related to the Launcher model in this package.
     */
    interface BaseLauncherColumns extends ChangeLogColumns {
        /**
         * Descriptive name of the application or folder.
         * <P>Type: TEXT</P>
         */
        public static final String TITLE = "title";

        /**
         * The Intent URL of the application or folder.
         * <P>Type: TEXT</P>
         */
        public static final String INTENT = "intent";

        /**
         * The type of the item. (e.g. Application, shortcut, folder, appWidget, etc.)
         * <p>Type: INTEGER</p>
         * @see #ITEM_TYPE_APPLICATION
         * @see #ITEM_TYPE_SHORTCUT
         * @see LauncherSettings.Favorites#ITEM_TYPE_FOLDER
         * @see LauncherSettings.Favorites#ITEM_TYPE_APPWIDGET
         * @see LauncherSettings.Favorites#ITEM_TYPE_CUSTOM_APPWIDGET
         */
        public static final String ITEM_TYPE = "itemType";
        /**
         * Values of the ITEM_TYPE column. Favorites adds 2, 4 and 5, and also defines
         * ITEM_TYPE_DEEP_SHORTCUT; the two copies of 6 must stay equal.
         */
        public static final int ITEM_TYPE_APPLICATION = 0;
        public static final int ITEM_TYPE_SHORTCUT = 1;
        public static final int ITEM_TYPE_DEEP_SHORTCUT = 6;

        /**
         * The type of icon.
         * <p>Type: INTEGER</p>
         * @see #ICON_TYPE_RESOURCE
         * @see #ICON_TYPE_BITMAP
         * @see #ICON_TYPE_APPLICATION
         */
        public static final String ICON_TYPE = "iconType";
        /**
         * Values of the ICON_TYPE column.
         */
        public static final int ICON_TYPE_RESOURCE = 0;
        public static final int ICON_TYPE_BITMAP = 1;

        /**
         * The custom icon is same the default activity icon. Never create a picture for it to save
         * space.
         */
        public static final int ICON_TYPE_APPLICATION = 2;

        /**
         * The application icon bitmap.
         * <p>Type: BLOB</p>
         */
        public static final String ICON = "icon";

        /**
         * The icon package name.
         * <p>Type: TEXT</p>
         */
        public static final String ICON_PACKAGE = "iconPackage";


        /**
         * The icon resource name.
         * <p>Type: TEXT</p>
         */
        public static final String ICON_RESOURCE = "iconResource";
    }

    /**
     * Extending BaseColumns gives every table that uses this interface the standard _ID column.
     */
    public interface ChangeLogColumns extends BaseColumns {
        /**
         * When the row was last modified.
         */
        public static final String MODIFIED = "modified";
    }

    /**
     * Column names and constants for the favorites table, whose name can change at runtime through
     * reloadTable().
     */
    public static final class Favorites implements BaseLauncherColumns {
        /**
         * The desktop item and folder container.
         * <p>Type: INTEGER</p>
         */
        public static final String CONTAINER = "container";
        /**
         * The fixed containers use negative values. containerToString() prints any other value as
         * a plain number.
         */
        public static final int CONTAINER_DESKTOP = -100;
        public static final int CONTAINER_HOTSEAT = -101;
        public static final int CONTAINER_ICON_REARRANGEMENT = -102;

        /**
         * The screen holding this item.
         * <p>Type: INTEGER</p>
         */
        public static final String SCREEN = "screen";

        /**
         * When {@link #ITEM_TYPE_FOLDER},
         * the order of contents can be customized.
         * <p>Type: INTEGER</p>
         */
        public static final String RANK = "rank";

        /**
         * If {@link #CONTAINER_HOTSEAT} or {@link #CONTAINER_DESKTOP}, it is the X coordinate.
         * <p>Type: INTEGER</p>
         */
        public static final String CELLX = "cellX";

        /**
         * If {@link #CONTAINER_HOTSEAT} or {@link #CONTAINER_DESKTOP}, it is the Y coordinate.
         * <p>Type: INTEGER</p>
         */
        public static final String CELLY = "cellY";

        /**
         * The width of this item.
         * <P>Type: INTEGER</P>
         */
        public static final String SPANX = "spanX";

        /**
         * The height of this item.
         * <P>Type: INTEGER</P>
         */
        public static final String SPANY = "spanY";

        /**
         * The serialized shortcut options (if any).
         * <p>Type: TEXT</p>
         */
        public static final String OPTIONS = "options";

        @Deprecated
        static final String DISPLAY_MODE = "displayMode";

        /**
         * If item type was {@link #ITEM_TYPE_APPWIDGET}, the class name of the widget.
         * <P>Type: STRING</P>
         */
         public static final String APPWIDGET_PROVIDER = "appWidgetProvider";

         /**
          * Indicates whether this favorite is restored.
          * <P>Type: INTEGER</P>
          */
         public static final String RESTORED = "restored";

        /**
         * If item type was {@link #ITEM_TYPE_APPWIDGET}, id in database.
         * <P>Type: INTEGER</P>
         */
        public static final String APPWIDGET_ID = "appWidgetId";

        /**
         * The profile id of the item.
         * <P>Type: INTEGER</P>
         */
        public static final String PROFILE_ID = "profileId";

        /**
         * The type of item stored in the Favorites table. For user created folder.
         */
        public static final int ITEM_TYPE_FOLDER = 2;

        /**
         * The retired values 3 and 1000 to 1002 are kept below, so no new item type should reuse
         * them.
         */
        public static final int ITEM_TYPE_APPWIDGET = 4;

        public static final int ITEM_TYPE_CUSTOM_APPWIDGET = 5;

        public static final int ITEM_TYPE_DEEP_SHORTCUT = 6;

        /**
         * Open live folder.
         */
        @Deprecated
        static final int ITEM_TYPE_LIVE_FOLDER = 3;

        @Deprecated
        static final int ITEM_TYPE_WIDGET_CLOCK = 1000;

        @Deprecated
        static final int ITEM_TYPE_WIDGET_SEARCH = 1001;

        @Deprecated
        static final int ITEM_TYPE_WIDGET_PHOTO_FRAME = 1002;

        /**
         * The current favorites table name of the launcher.
         */
        public static String sTableName = LauncherProviderUtil.getFavoritesTable();

        /**
         * The content:// style URL for the favorites table.
         */
        public static Uri CONTENT_URI = Uri.parse("content://"
                + ProviderConfig.AUTHORITY + "/" + sTableName);

        public static Uri getContentUri(long id) {
            return Uri.parse("content://" + ProviderConfig.AUTHORITY
                + "/" + sTableName + "/" + id);
        }

        /**
         * Maps fixed containers to readable names. For example, -101 gives "hotseat" and 7 gives
         * "7".
         */
        static final String containerToString(int container) {
            switch (container) {
            case CONTAINER_ICON_REARRANGEMENT:
                return "icon_rearrangement";
            case CONTAINER_DESKTOP:
                return "desktop";
            case CONTAINER_HOTSEAT:
                return "hotseat";
            default:
                return String.valueOf(container);
            }
        }

        @Deprecated
        static final String URI = "uri";

        @Deprecated
        public static final String IS_SHORTCUT = "isShortcut";
    }

    /**
     * Launcher QuickPage keys.
     */
    public static final class QuickPage implements BaseLauncherColumns {
        /**
         * Fixed table name that reloadTable() never changes.
         */
        public static final String TABLE_NAME = "quickPage";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + ProviderConfig.AUTHORITY + "/" + TABLE_NAME);

        public static final String TYPE = "type";
        public static final String SIZE = "size";
        public static final String COMPONENT = "component";
        public static final String WIDGET_ID = "widgetId";
        public static final String REMINDER_ID = "reminderId";
        public static final String REMINDER_TIME = "reminderTime";
        public static final String CONTENT = "content";
        public static final String PACKAGE_NAME = "packageName";
        public static final String CLASS_NAME = "className";
        public static final String TAG_QUICKPAGE = "quickpage";

        /**
         * Values 3 and 5 are deprecated but still hold their numbers, so they should not be
         * reused.
         */
        public static final int FREQUENT_APPS = 0;
        public static final int FAVORITE_CONTACTS = 1;
        public static final int WIDGET = 2;
        @Deprecated
        public static final int WEBSITE = 3;
        public static final int NOTE = 4;
        @Deprecated
        public static final int FITNESS = 5;

        public static Uri getContentUri(long id) {
            return Uri.parse("content://" + ProviderConfig.AUTHORITY
                    + "/" + TABLE_NAME + "/" + id);
        }
    }

    /**
     * Launcher external widget table
     */
    public static final class ExternalWidget implements BaseLauncherColumns {
        public static final String TABLE_NAME = "widgets";
        /**
         * This table sits under NOTE_AUTHORITY, not the launcher's own authority.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + ProviderConfig.NOTE_AUTHORITY + "/" + TABLE_NAME);
        public static final String METHOD_MANAGE_WIDGET = "manageWidget";

        /**
         * The column is named "operationType", unlike the "type" column in QuickPage.
         */
        public static final String TYPE = "operationType";
        public static final int TYPE_ADD = 0;
        public static final int TYPE_REMOVE = 1;

        public static final String WIDGET_ID = "widgetId";
        public static final String COMPONENT = "component";

        public static final String CONTENT = "CONTENT";
        public static final String CONTENT_EXTERNAL = "EXTERNAL";

        public static final String ARG_ADD_WIDGET = "add";
        public static final String ARG_REMOVE_WIDGET = "remove";
        public static final String ARG_SEAT_AVAILABLE = "available";
        public static final String EXTRA_WIDGET_ID = "widget_id";
        public static final String EXTRA_WIDGET_PACKAGE = "package";
        public static final String EXTRA_WIDGET_CLASS = "class";

        public static final String EXTRA_SEAT_AVAILABLE = "seat_available";
        public static final String EXTRA_REACH_LIMIT = "reach_limit";
        public static final String EXTRA_EXTERNAL_ONLY = "external_only";
        public static final String EXTRA_SUCCESS = "success";
    }

    /**
     * Table name and URI follow LauncherProviderUtil and are rebuilt by reloadTable().
     */
    public static final class WorkspaceScreens implements ChangeLogColumns {
        public static final String SCREEN_RANK = "screenRank";

        /**
         * The current workspace screens table name of the launcher.
         */
        public static String sTableName = LauncherProviderUtil.getWorkspaceScreensTable();

        /**
         * The separated table to store workspace screens.
         */
        public static Uri CONTENT_URI = Uri.parse("content://"
                + ProviderConfig.AUTHORITY + "/" + sTableName);
    }
}
