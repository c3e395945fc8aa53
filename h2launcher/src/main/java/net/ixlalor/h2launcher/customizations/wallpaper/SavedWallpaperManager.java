/*
 * Stores, lists and removes user-picked wallpapers through static methods that share the singleton
 * SavedWallpaperDatabaseHelper and the app's files directory. saveImage writes the JPEG bytes and
 * a PNG thumbnail named from one timestamp, then inserts a row that holds only the two file names.
 * loadThumbnailsAndImageIdList reads the rows newest first and rebuilds the files from those
 * names. getImageId finds the newest row for a screen and orientation, and deleteImage removes
 * both files and then the row. Every method resolves names against getFilesDir, so a row is usable
 * only while its files are there.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.SavedWallpaperTile;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

import static net.ixlalor.h2launcher.customizations.wallpaper.SavedWallpaperDatabaseHelper.*;

/**
 * Wallpapers the user picked from the gallery and applied: each is kept as a JPEG and a
 * thumbnail in the files directory and listed in {@link SavedWallpaperDatabaseHelper}'s table.
 * Screen 0 is the lock screen, 1 the home screen; orientation 0 portrait, 1 landscape.
 */
public class SavedWallpaperManager {
    private static final String TAG = SavedWallpaperManager.class.getSimpleName();

    /**
     * The current time in milliseconds is appended to both prefixes, giving names like
     * saved_wallpaper_<millis>.jpg and saved_wallpaper_thumb_<millis>.png.
     */
    private static final String IMAGE_PREFIX = "saved_wallpaper_";
    private static final String THUMB_PREFIX = "saved_wallpaper_thumb_";

    /** The id of the saved image for this screen and orientation, or -1. */
    public static int getImageId(Context context, int screen, int orientation) {
        SQLiteDatabase db = SavedWallpaperDatabaseHelper.getInstance(context).getReadableDatabase();
        // Sorting by id descending with a limit of "1" picks the newest match: if rows 3 and 7
        // both have this screen and orientation, 7 is returned.
        try (Cursor c = db.query(TABLE_NAME, new String[] {COLUMN_ID},
                COLUMN_SCREEN + "=? AND " + COLUMN_ORIENTATION + "=?",
                new String[] {String.valueOf(screen), String.valueOf(orientation)},
                null, null, COLUMN_ID + " DESC", "1")) {
            // The result is -1 when no row matches.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Removes the row and its two files. */
    public static void deleteImage(Context context, int id) {
        SQLiteDatabase db = SavedWallpaperDatabaseHelper.getInstance(context).getWritableDatabase();
        String[] args = new String[] {String.valueOf(id)};
        // The file names must be read before the row is deleted, or they could no longer be found.
        try (Cursor c = db.query(TABLE_NAME, new String[] {COLUMN_IMAGE, COLUMN_IMAGE_THUMBNAIL},
                COLUMN_ID + "=?", args, null, null, null)) {
            if (c.moveToFirst()) {
                File dir = context.getFilesDir();
                // Index 0 is the image name and 1 the thumbnail name, in the order of the
                // projection above.
                for (int i = 0; i < 2; i++) {
                    File file = new File(dir, c.getString(i));
                    // A file that is already gone is skipped. A failed delete is only logged, and
                    // the row is removed anyway.
                    if (file.exists() && !file.delete()) {
                        Logger.w(TAG, "cannot delete %s", file);
                    }
                }
            }
        }
        // This also runs when no row was found, and then it deletes nothing.
        db.delete(TABLE_NAME, COLUMN_ID + "=?", args);
    }

    /**
     * Writes the image bytes and the thumbnail and adds a row.
     *
     * @return the absolute path of the image file, or null when it could not be written
     */
    public static String saveImage(Context context, Bitmap thumbnail, byte[] imageBytes,
            int screen, int maskColor, int orientation, String name) {
        File dir = context.getFilesDir();
        // One timestamp is used for both names, so the image and thumbnail of a row share their
        // suffix.
        long now = System.currentTimeMillis();
        File image = new File(dir, IMAGE_PREFIX + now + ".jpg");
        File thumb = new File(dir, THUMB_PREFIX + now + ".png");

        // Without a given thumbnail, one is built from the image bytes at the card's default
        // thumbnail size. It can still come back null.
        if (thumbnail == null) {
            Size size = WallpaperCard.getDefaultThumbnailSize(context.getResources());
            thumbnail = WallpaperUtils.createThumbnail(size, context, null, imageBytes, null, 0,
                    0, false);
        }
        // The image is written first. If that fails, the method returns null before any row is
        // inserted.
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(imageBytes);
        } catch (IOException e) {
            Logger.e(TAG, "cannot write saved wallpaper: %s", e.getMessage());
            return null;
        }
        // A thumbnail failure is only logged; the row is still inserted.
        if (thumbnail != null) {
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Logger.e(TAG, "cannot write saved wallpaper thumbnail: %s", e.getMessage());
            }
        }

        ContentValues values = new ContentValues();
        // Only names are stored, not paths, so moveFromCacheDirectoryIfNecessary can resolve the
        // same names against either the cache or the files directory.
        values.put(COLUMN_IMAGE, image.getName());
        // The thumbnail name is stored even when no thumbnail file was written. The loader then
        // decodes nothing and gives the tile a null drawable.
        values.put(COLUMN_IMAGE_THUMBNAIL, thumb.getName());
        values.put(COLUMN_SCREEN, screen);
        values.put(COLUMN_MASK_COLOR, maskColor);
        values.put(COLUMN_ORIENTATION, orientation);
        values.put(COLUMN_NAME, name);
        SavedWallpaperDatabaseHelper.getInstance(context).getWritableDatabase()
                .insert(TABLE_NAME, null, values);
        return image.getAbsolutePath();
    }

    /** One tile per saved image whose file still exists, newest first. */
    public static List<SavedWallpaperTile> loadThumbnailsAndImageIdList(Context context) {
        List<SavedWallpaperTile> tiles = new ArrayList<>();
        File dir = context.getFilesDir();
        SQLiteDatabase db = SavedWallpaperDatabaseHelper.getInstance(context).getReadableDatabase();
        // The projection order fixes the indexes read below: 0 id, 1 image, 2 thumbnail, 3 mask
        // color, 4 orientation, 5 name.
        try (Cursor c = db.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_IMAGE,
                        COLUMN_IMAGE_THUMBNAIL, COLUMN_MASK_COLOR, COLUMN_ORIENTATION, COLUMN_NAME},
                null, null, null, null, COLUMN_ID + " DESC")) {
            while (c.moveToNext()) {
                File image = new File(dir, c.getString(1));
                // A row whose image file is gone is skipped and logged, but it stays in the table.
                if (!image.exists()) {
                    Logger.w(TAG, "saved wallpaper file is missing: %s", image);
                    continue;
                }
                // decodeFile returns null for a missing or undecodable thumbnail, which gives the
                // tile a null drawable.
                Bitmap thumb = BitmapFactory.decodeFile(new File(dir, c.getString(2)).getPath());
                BitmapDrawable drawable = thumb == null ? null
                        : new BitmapDrawable(context.getResources(), thumb);
                tiles.add(new SavedWallpaperTile(c.getInt(0), image, drawable, c.getInt(3),
                        c.getInt(4), c.getString(5)));
            }
        }
        return tiles;
    }
}
