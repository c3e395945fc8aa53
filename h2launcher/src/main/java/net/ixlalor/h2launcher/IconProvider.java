/*
 * Exposes the launcher's icon database as a content provider over five tables: icons, dynamicIcon,
 * sound, assetPack and customLabel. Each table has a collection URI and a numeric item URI.
 * uriMatcher turns each incoming URI into a match code, and every CRUD method switches on that
 * code to pick the table. Item URIs first narrow the caller's selection to one rowid through
 * getWithIdSelection, then fall through to the collection case. The read-only /data URI serves a
 * filtered, ordered view of icons that depends on the current asset pack in shared preferences and
 * on StyleManager's dynamic-icon setting.
 */
package net.ixlalor.h2launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

public class IconProvider extends ContentProvider {
    public final static String TAG = IconProvider.class.getSimpleName();
    /**
     * Every URI constant below is built on this authority, so requests reach this provider only
     * when it is the authority the provider is registered under.
     */
    public final static String ICON_AUTHORITY = "net.ixlalor.h2launcher.IconProvider";
    /**
     * These are the match codes returned by uriMatcher; an unmatched URI yields
     * UriMatcher.NO_MATCH, which lands in the default branch of every switch below.
     */
    private final static int ICON_EXTERNAL = 1;
    private final static int ICON = 2;
    private final static int ICON_ID = 3;
    private final static int DYNAMIC_ICON = 4;
    private final static int DYNAMIC_ICON_ID = 5;
    private final static int SOUND = 6;
    private final static int SOUND_ID = 7;
    private final static int ASSET_PACK = 8;
    private final static int ASSET_PACK_ID = 9;
    private final static int CUSTOM_LABEL = 10;
    private final static int CUSTOM_LABEL_ID = 11;
    /**
     * This is the filtered view used by query; insert has no case for it and returns null, while
     * delete and update return 0.
     */
    public final static Uri EXTERNAL_ICON_URI = Uri.parse("content://" + ICON_AUTHORITY + "/data");
    public final static Uri ICON_URI = Uri.parse("content://" +
            ICON_AUTHORITY + "/icon");
    public final static Uri DYNAMIC_ICON_URI = Uri.parse("content://" +
            ICON_AUTHORITY + "/dynamic_icon");
    public final static Uri SOUND_URI = Uri.parse("content://" +
            ICON_AUTHORITY + "/sound");
    public final static Uri ASSET_PACK_URI = Uri.parse("content://" +
            ICON_AUTHORITY + "/asset_pack");
    public final static Uri CUSTOM_LABEL_URI = Uri.parse("content://" +
            ICON_AUTHORITY + "/custom_label");
    private static final String CONTENT_TYPE_ICON =
            "vnd.android.cursor.item/icon";
    private static final String CONTENT_TYPE_DYNAMIC_ICON =
            "vnd.android.cursor.item/dynamic_icon";
    private static final String CONTENT_TYPE_SOUND =
            "vnd.android.cursor.item/sound";
    private static final String CONTENT_TYPE_ASSET_PACK =
            "vnd.android.cursor.item/asset_pack";
    private static final String CONTENT_TYPE_CUSTOM_LABEL =
            "vnd.android.cursor.item/custom_label";
    /**
     * It is shared by every instance and filled once in the static block below.
     */
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private IconDBHelper mIconDb;

    static {
        uriMatcher.addURI(ICON_AUTHORITY, "data",
                ICON_EXTERNAL);
        uriMatcher.addURI(ICON_AUTHORITY, "icon",
                ICON);
        uriMatcher.addURI(ICON_AUTHORITY, "dynamic_icon",
                DYNAMIC_ICON);
        uriMatcher.addURI(ICON_AUTHORITY, "sound",
                SOUND);
        uriMatcher.addURI(ICON_AUTHORITY, "asset_pack",
                ASSET_PACK);
        uriMatcher.addURI(ICON_AUTHORITY, "custom_label",
                CUSTOM_LABEL);
        // The # wildcard matches digits only, so icon/12 maps to ICON_ID while icon/abc matches
        // nothing, and getWithIdSelection gets a digit string to parse.
        uriMatcher.addURI(ICON_AUTHORITY, "icon/#",
                ICON_ID);
        uriMatcher.addURI(ICON_AUTHORITY, "dynamic_icon/#",
                DYNAMIC_ICON_ID);
        uriMatcher.addURI(ICON_AUTHORITY, "sound/#",
                SOUND_ID);
        uriMatcher.addURI(ICON_AUTHORITY, "asset_pack/#",
                ASSET_PACK_ID);
        uriMatcher.addURI(ICON_AUTHORITY, "custom_label/#",
                CUSTOM_LABEL_ID);
    }


    @Override
    public String getType(Uri uri) {
        System.out.println("getType");
        String type = null;
        // The /data view and both icon URIs report the icon type because all of them read the
        // icons table; unmatched URIs get null.
        switch (uriMatcher.match(uri)) {
            case ICON_EXTERNAL:
            case ICON:
            case ICON_ID:
                type = CONTENT_TYPE_ICON;
                break;
            case DYNAMIC_ICON:
            case DYNAMIC_ICON_ID:
                type = CONTENT_TYPE_DYNAMIC_ICON;
                break;
            case SOUND:
            case SOUND_ID:
                type = CONTENT_TYPE_SOUND;
                break;
            case ASSET_PACK:
            case ASSET_PACK_ID:
                type = CONTENT_TYPE_ASSET_PACK;
                break;
            case CUSTOM_LABEL:
            case CUSTOM_LABEL_ID:
                type = CONTENT_TYPE_CUSTOM_LABEL;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        SQLiteDatabase db = mIconDb.getWritableDatabase();
        try {
            // CONFLICT_REPLACE removes any row that clashes on a uniqueness constraint before
            // inserting, so re-inserting the same key replaces the row instead of failing. Only
            // the five collection URIs are handled; item URIs and /data return null.
            switch (uriMatcher.match(uri)) {
                case ICON:
                    long icon_id = db.insertWithOnConflict("icons",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    result = ContentUris.withAppendedId(ICON_URI, icon_id);
                    break;
                case DYNAMIC_ICON:
                    long dicon_id = db.insertWithOnConflict("dynamicIcon",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    result = ContentUris.withAppendedId(DYNAMIC_ICON_URI, dicon_id);
                    break;
                case SOUND:
                    long sound_id = db.insertWithOnConflict("sound",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    result = ContentUris.withAppendedId(SOUND_URI, sound_id);
                    break;
                case ASSET_PACK:
                    long assetpack_id = db.insertWithOnConflict("assetPack",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    result = ContentUris.withAppendedId(ASSET_PACK_URI, assetpack_id);
                    break;
                case CUSTOM_LABEL:
                    long cl = db.insertWithOnConflict("customLabel",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    result = ContentUris.withAppendedId(CUSTOM_LABEL_URI, cl);
                    break;
                default:
                    break;
            }
        } catch (SQLiteFullException sqle) {
            // SQLiteFullException is a subclass of SQLiteException, so it has to be caught first
            // to be logged separately; in both cases the caller gets null instead of an exception.
            Logger.d(TAG, "insert occur SQLiteFullException " + sqle.getMessage());
        } catch (SQLiteException e) {
            Logger.d(TAG, "insert occur SQLiteException " + e.getMessage());
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = mIconDb.getWritableDatabase();
        try {
            switch (uriMatcher.match(uri)) {
                case ICON_ID:
                    // Each item case has no break: it narrows selection to the URI's rowid, then
                    // falls through to the collection case, which deletes with the narrowed
                    // selection.
                    selection = getWithIdSelection(uri, selection);
                case ICON:
                    count = db.delete("icons", selection, selectionArgs);
                    break;
                case DYNAMIC_ICON_ID:
                    selection = getWithIdSelection(uri, selection);
                case DYNAMIC_ICON:
                    count = db.delete("dynamicIcon", selection, selectionArgs);
                    break;
                case SOUND_ID:
                    selection = getWithIdSelection(uri, selection);
                case SOUND:
                    count = db.delete("sound", selection, selectionArgs);
                    break;
                case ASSET_PACK_ID:
                    selection = getWithIdSelection(uri, selection);
                case ASSET_PACK:
                    count = db.delete("assetPack", selection, selectionArgs);
                    break;
                case CUSTOM_LABEL_ID:
                    selection = getWithIdSelection(uri, selection);
                case CUSTOM_LABEL:
                    count = db.delete("customLabel", selection, selectionArgs);
                    break;
                default:
                    break;
            }
        } catch (SQLiteFullException sqle) {
            Logger.d(TAG, "delete occur SQLiteFullException " + sqle.getMessage());
        } catch (SQLiteException e) {
            Logger.d(TAG, "delete occur SQLiteException " + e.getMessage());
        }
        return count;
    }

    /**
     * Builds a WHERE clause for one row from the URI's last segment and keeps any caller selection
     * as an extra condition. For icon/7 with "name = ?" it returns "rowid=7 AND (name = ?)"; with
     * a null or empty selection it returns just "rowid=7". The parentheses stop an OR in the
     * caller's selection from escaping the rowid test.
     */
    private String getWithIdSelection(Uri uri, String selection) {
        String selectRowId = "rowid=" + ContentUris.parseId(uri);
        if (selection != null && selection.length() > 0) {
            selectRowId += " AND (" + selection + ")";
        }
        return selectRowId;
    }

    @Override
    public boolean onCreate() {
        // The platform calls onCreate before query, insert, update or delete, and all of them rely
        // on the mIconDb set here; returning true reports a successful start.
        mIconDb = new IconDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mIconDb.getReadableDatabase();
        Cursor cursor = null;
        // Item and collection cases follow the same fall-through pattern as delete, and an
        // unmatched URI returns a null cursor.
        switch (uriMatcher.match(uri)) {
            case ICON_ID:
                selection = getWithIdSelection(uri, selection);
            case ICON:
                cursor = db.query("icons", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case DYNAMIC_ICON_ID:
                selection = getWithIdSelection(uri, selection);
            case DYNAMIC_ICON:
                cursor = db.query("dynamicIcon", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case SOUND_ID:
                selection = getWithIdSelection(uri, selection);
            case SOUND:
                cursor = db.query("sound", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case ASSET_PACK_ID:
                selection = getWithIdSelection(uri, selection);
            case ASSET_PACK:
                cursor = db.query("assetPack", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case CUSTOM_LABEL_ID:
                selection = getWithIdSelection(uri, selection);
            case CUSTOM_LABEL:
                cursor = db.query("customLabel", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case ICON_EXTERNAL:
                // Rows with larger iconType come first, and a caller's sort order only orders rows
                // that tie on it. A null or empty sortOrder becomes "iconType desc"; "title"
                // becomes "iconType desc, title".
                if (sortOrder == null) {
                    sortOrder = "";
                }
                sortOrder = "iconType desc" + (sortOrder.isEmpty() ? "" : ", " + sortOrder);

                // Rows of iconType 1 are always left out of this view. The caller's selection is
                // parenthesised so its OR terms cannot bypass the filter.
                String ignoreSystemDefaultAppIcon = "iconType != 1";
                selection = selection == null ? ignoreSystemDefaultAppIcon
                        : ("( " + selection + " ) AND ( " + ignoreSystemDefaultAppIcon + " )");

                // Rows of type 2 pass only when assetPackName equals the current pack, and other
                // types are unaffected. With pack Foo the selection gains " AND ( iconType != 2 OR
                // ( iconType = 2 AND assetPackName = 'Foo') )"; sqlEscapeString adds the quotes
                // and doubles any quote inside the name.
                String assetpack = getCurrentAssetPack();
                if (assetpack != null) {
                    selection += " AND ( iconType != 2"
                            + " OR ( iconType = 2"
                            + " AND assetPackName = "
                            + DatabaseUtils.sqlEscapeString(assetpack)
                            + ") )";
                }
                // Type 4 rows are dropped whenever StyleManager reports that dynamic icons are
                // hidden.
                if (!StyleManager.getInstance().showDynamicIcon()) {
                    selection += " AND ( iconType != 4 )";
                }
                cursor = db.query("icons", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                break;
        }
        return cursor;
    }

    /**
     * Reads the selected pack name. When the key has never been written, getString returns
     * SYSTEM_DEFAULT_ICONS, so query still applies the asset-pack filter with that name.
     */
    private String getCurrentAssetPack() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                "icon_pack_shared_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("current_icon_pack",
                "SYSTEM_DEFAULT_ICONS");
    }

    /**
     * Serialises a drawable as PNG bytes. The drawable must be a BitmapDrawable, otherwise the
     * cast throws ClassCastException. PNG is lossless, so the quality argument of 100 has no
     * effect.
     */
    public static byte[] drawableToByte(Drawable drawable) {
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap bitmap = bd.getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = mIconDb.getWritableDatabase();
        try {
            // Dispatch works as in delete: item cases narrow selection to the rowid and fall
            // through, while /data and unmatched URIs update nothing and return 0.
            switch (uriMatcher.match(uri)) {
                case ICON_ID:
                    selection = getWithIdSelection(uri, selection);
                case ICON:
                    count = db.update("icons", values, selection, selectionArgs);
                    break;
                case DYNAMIC_ICON_ID:
                    selection = getWithIdSelection(uri, selection);
                case DYNAMIC_ICON:
                    count = db.update("dynamicIcon", values, selection, selectionArgs);
                    break;
                case SOUND_ID:
                    selection = getWithIdSelection(uri, selection);
                case SOUND:
                    count = db.update("sound", values, selection, selectionArgs);
                    break;
                case ASSET_PACK_ID:
                    selection = getWithIdSelection(uri, selection);
                case ASSET_PACK:
                    count = db.update("assetPack", values, selection, selectionArgs);
                    break;
                case CUSTOM_LABEL_ID:
                    selection = getWithIdSelection(uri, selection);
                case CUSTOM_LABEL:
                    count = db.update("customLabel", values, selection, selectionArgs);
                    break;
                default:
                    break;
            }
        } catch (SQLiteFullException sqle) {
            // Database errors are logged and swallowed, so a failed update reports 0 rows, just
            // like a selection that matched nothing.
            Logger.d(TAG, "update occur SQLiteFullException " + sqle.getMessage());
        } catch (SQLiteException e) {
            Logger.d(TAG, "update occur SQLiteException " + e.getMessage());
        }

        return count;
    }
}
