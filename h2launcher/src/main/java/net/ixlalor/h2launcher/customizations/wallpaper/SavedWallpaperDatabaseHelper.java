package net.ixlalor.h2launcher.customizations.wallpaper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import net.ixlalor.h2launcher.util.Logger;

/**
 * The table of wallpapers the user picked and saved: one row per image, with the names of its
 * image and thumbnail files in the app's files directory.
 */
public class SavedWallpaperDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = SavedWallpaperDatabaseHelper.class.getSimpleName();

    private static final String DB_NAME = "saved_wallpaper_images.db";
    private static final int DB_VERSION = 1;

    static final String TABLE_NAME = "saved_wallpaper_images";
    static final String COLUMN_ID = "id";
    static final String COLUMN_IMAGE = "image";
    static final String COLUMN_IMAGE_THUMBNAIL = "image_thumbnail";
    static final String COLUMN_SCREEN = "screen";
    static final String COLUMN_MASK_COLOR = "mask_color";
    static final String COLUMN_ORIENTATION = "orientation";
    static final String COLUMN_NAME = "name";

    private static SavedWallpaperDatabaseHelper sInstance;

    static synchronized SavedWallpaperDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SavedWallpaperDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private SavedWallpaperDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_IMAGE + " TEXT NOT NULL, "
                + COLUMN_IMAGE_THUMBNAIL + " TEXT NOT NULL, "
                + COLUMN_SCREEN + " INTEGER NOT NULL DEFAULT 1, "
                + COLUMN_MASK_COLOR + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_ORIENTATION + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_NAME + " TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far.
    }

    /**
     * Saved images used to be kept in the cache directory, where the system may remove them.
     * Moves every image and thumbnail of the table that is still there into the files directory.
     */
    public static void moveFromCacheDirectoryIfNecessary(Context context) {
        File cacheDir = context.getCacheDir();
        File filesDir = context.getFilesDir();
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        try (Cursor c = db.query(TABLE_NAME, new String[] {COLUMN_IMAGE, COLUMN_IMAGE_THUMBNAIL},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < 2; i++) {
                    String name = c.getString(i);
                    File cached = new File(cacheDir, name);
                    File target = new File(filesDir, name);
                    // Both directories are in the app's data directory: a rename moves the file.
                    if (cached.exists() && !target.exists() && !cached.renameTo(target)) {
                        Logger.e(TAG, "cannot move %s", cached);
                    }
                }
            }
        }
    }
}
