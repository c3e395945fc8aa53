/*
 * Keeps the widget requests of other apps in its own small database, which it opens through
 * DatabaseHelper. query, insert, update and delete accept only the table URI or the table URI plus
 * a row id, and they share the URI checks below. call builds a request row and stores it through
 * insert, so it raises the same change notification. Add requests are refused once the quick
 * page's items plus the pending adds reach the panel limit.
 */
package net.ixlalor.h2launcher.quickpage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherSettings;
import net.ixlalor.h2launcher.LauncherSettings.ExternalWidget;
import net.ixlalor.h2launcher.util.Logger;

/**
 * The door through which other apps ask the quick page to show or drop one of their widgets.
 *
 * <p>Each request is a row of the {@code widgets} table ({@link ExternalWidget}): the operation
 * (0 add, 1 remove), the app widget id, the provider component and, for widgets that only the
 * requesting app manages, the content {@code EXTERNAL}. Every insert or delete notifies
 * {@link ExternalWidget#CONTENT_URI}; the quick page watches it, handles one pending row per
 * notification and deletes it.</p>
 *
 * <p>Apps can insert rows directly or call {@code call("manageWidget", arg, extras)} with arg
 * {@code add}, {@code remove} or {@code available} and the extras {@code widget_id},
 * {@code package}, {@code class}, {@code external_only}; the result bundle holds
 * {@code success}, {@code seat_available} and {@code reach_limit}.</p>
 */
public class ExternalWidgetProvider extends ContentProvider {
    private static final String TAG = ExternalWidgetProvider.class.getSimpleName();

    /**
     * A separate file from the launcher database, so requests can be kept apart from the
     * home-screen tables.
     */
    private static final String DATABASE_NAME = "external_widgets.db";
    /**
     * Raising this runs onUpgrade, which drops the table and any requests still pending.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return isItemUri(uri)
                ? "vnd.android.cursor.item/" + ExternalWidget.TABLE_NAME
                : "vnd.android.cursor.dir/" + ExternalWidget.TABLE_NAME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final Cursor c = db.query(ExternalWidget.TABLE_NAME, projection,
                whereWithId(uri, selection), selectionArgs, null, null, sortOrder);
        // Every cursor watches the table URI, even for a single-row query, since notifyChange
        // always uses that URI.
        c.setNotificationUri(getContext().getContentResolver(), ExternalWidget.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // New rows only go in through the table URI; a row id in the URI would be meaningless
        // here.
        if (isItemUri(uri)) {
            throw new IllegalArgumentException("insert into a single row: " + uri);
        }
        final long id = mOpenHelper.getWritableDatabase().insert(ExternalWidget.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure. The caller then gets null and no change is
        // announced.
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(ExternalWidget.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        final int count = mOpenHelper.getWritableDatabase().delete(ExternalWidget.TABLE_NAME,
                whereWithId(uri, selection), selectionArgs);
        // Nothing is announced when no row matched, so the quick page isn't woken for nothing.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        final int count = mOpenHelper.getWritableDatabase().update(ExternalWidget.TABLE_NAME, values,
                whereWithId(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!ExternalWidget.METHOD_MANAGE_WIDGET.equals(method)) {
            return super.call(method, arg, extras);
        }
        final Bundle result = new Bundle();
        // The limit is checked for every manageWidget call, including remove and available. The
        // two result flags are always opposites.
        final boolean reachLimit = isLimitReached(getContext());
        result.putBoolean(ExternalWidget.EXTRA_REACH_LIMIT, reachLimit);
        result.putBoolean(ExternalWidget.EXTRA_SEAT_AVAILABLE, !reachLimit);

        if (ExternalWidget.ARG_SEAT_AVAILABLE.equals(arg)) {
            result.putBoolean(ExternalWidget.EXTRA_SUCCESS, true);
            return result;
        }

        final boolean add = ExternalWidget.ARG_ADD_WIDGET.equals(arg);
        if (!add && !ExternalWidget.ARG_REMOVE_WIDGET.equals(arg)) {
            Logger.w(TAG, "unknown argument of %s: %s", method, arg);
            result.putBoolean(ExternalWidget.EXTRA_SUCCESS, false);
            return result;
        }
        // Missing extras turn into -1 or null and fail the checks below. Widget id 0 is accepted.
        final int widgetId = extras == null ? -1 : extras.getInt(ExternalWidget.EXTRA_WIDGET_ID, -1);
        final String pkg = extras == null ? null : extras.getString(ExternalWidget.EXTRA_WIDGET_PACKAGE);
        final String cls = extras == null ? null : extras.getString(ExternalWidget.EXTRA_WIDGET_CLASS);
        final boolean externalOnly = extras != null
                && extras.getBoolean(ExternalWidget.EXTRA_EXTERNAL_ONLY, false);
        // A remove request still goes through when the limit is reached; only adds are refused.
        if (widgetId < 0 || TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls) || (add && reachLimit)) {
            result.putBoolean(ExternalWidget.EXTRA_SUCCESS, false);
            return result;
        }

        final ContentValues values = new ContentValues();
        values.put(ExternalWidget.TYPE, add ? ExternalWidget.TYPE_ADD : ExternalWidget.TYPE_REMOVE);
        values.put(ExternalWidget.WIDGET_ID, widgetId);
        values.put(ExternalWidget.COMPONENT, pkg + "/" + cls);
        // Without external_only the content column is left null.
        if (externalOnly) {
            values.put(ExternalWidget.CONTENT, ExternalWidget.CONTENT_EXTERNAL);
        }
        // Going through insert means a stored request also triggers the change notification.
        result.putBoolean(ExternalWidget.EXTRA_SUCCESS, insert(ExternalWidget.CONTENT_URI, values) != null);
        return result;
    }

    /**
     * Called when a quick page starts, before it watches the table: requests that came in while
     * no quick page was running are announced again so that it handles them.
     *
     * @param launcher the home activity, or null when it is not running
     */
    public static void syncWithLauncherProvider(Launcher launcher) {
        // Falls back to the application state's context when no home activity is passed in.
        final Context context = launcher != null
                ? launcher.getApplicationContext() : LauncherAppState.getInstance().getContext();
        if (context == null) {
            return;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ExternalWidget.CONTENT_URI,
                    new String[]{ExternalWidget._ID}, null, null, null);
            if (c != null && c.getCount() > 0) {
                Logger.d(TAG, "pending external widget requests: %d", c.getCount());
                // A single notification is sent however many rows are waiting.
                context.getContentResolver().notifyChange(ExternalWidget.CONTENT_URI, null);
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "failed to read the external widget requests: %s", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The quick page holds at most {@link DataProvider#PANEL_COUNT_LIMIT} entries that are not
     * notes, its fixed header and footer included. Pending add requests count as taken seats.
     */
    private boolean isLimitReached(Context context) {
        // With 5 non-note items and 1 pending add, panels becomes 8, which reaches the limit
        // whenever PANEL_COUNT_LIMIT is 8 or less.
        int panels = 2;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(LauncherSettings.QuickPage.CONTENT_URI,
                    new String[]{LauncherSettings.QuickPage._ID},
                    LauncherSettings.QuickPage.TYPE + " != ?",
                    new String[]{String.valueOf(LauncherSettings.QuickPage.NOTE)}, null);
            if (c != null) {
                panels += c.getCount();
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "failed to count the quick page items: %s", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Only pending adds take seats; pending removes free none until they are handled.
        panels += (int) DatabaseUtils.queryNumEntries(mOpenHelper.getReadableDatabase(),
                ExternalWidget.TABLE_NAME, ExternalWidget.TYPE + " = " + ExternalWidget.TYPE_ADD);
        return panels >= DataProvider.PANEL_COUNT_LIMIT;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ExternalWidget.CONTENT_URI, null);
    }

    private static void checkUri(Uri uri) {
        // Accepts "widgets" and "widgets/<id>" only. Any other first segment, or a longer path,
        // throws.
        if (uri.getPathSegments().isEmpty()
                || !ExternalWidget.TABLE_NAME.equals(uri.getPathSegments().get(0))
                || uri.getPathSegments().size() > 2) {
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
    }

    private static boolean isItemUri(Uri uri) {
        return uri.getPathSegments().size() == 2;
    }

    private static String whereWithId(Uri uri, String selection) {
        if (!isItemUri(uri)) {
            return selection;
        }
        // ContentUris.parseId reads the last segment and throws on a non-number. The caller's
        // selection is wrapped in parentheses so an OR inside it can't escape the id: "widgets/7"
        // with "type=0" gives "_id=7 AND (type=0)".
        final String idWhere = ExternalWidget._ID + "=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? idWhere : idWhere + " AND (" + selection + ")";
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids of deleted requests from being reused. A row inserted
            // without a type defaults to 0, which is an add.
            db.execSQL("CREATE TABLE " + ExternalWidget.TABLE_NAME + " ("
                    + ExternalWidget._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ExternalWidget.TYPE + " INTEGER NOT NULL DEFAULT 0,"
                    + ExternalWidget.WIDGET_ID + " INTEGER NOT NULL DEFAULT -1,"
                    + ExternalWidget.CONTENT + " TEXT,"
                    + ExternalWidget.COMPONENT + " TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data is carried over; the table is rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + ExternalWidget.TABLE_NAME);
            onCreate(db);
        }
    }
}
