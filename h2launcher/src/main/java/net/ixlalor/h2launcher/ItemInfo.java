package net.ixlalor.h2launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;

/**
 * An item of the launcher: an app, shortcut, folder or widget. The fields are the columns of
 * the favorites table ({@link LauncherSettings.Favorites}).
 */
public class ItemInfo {

    public static final int NO_ID = -1;

    /** The row id in the database, or {@link #NO_ID}. */
    public long id = NO_ID;

    /** One of the ITEM_TYPE_* constants of {@link LauncherSettings.Favorites}. */
    public int itemType;

    /**
     * The container: {@link LauncherSettings.Favorites#CONTAINER_DESKTOP},
     * {@link LauncherSettings.Favorites#CONTAINER_HOTSEAT}, the rearrangement panel, or the id of
     * the folder that holds the item.
     */
    public long container = NO_ID;

    /** The screen id (desktop) or the position (hotseat). */
    public long screenId = -1;

    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int minSpanX = 1;
    public int minSpanY = 1;

    /** The position within a folder. */
    public int rank = 0;

    public CharSequence title;
    public CharSequence contentDescription;

    public UserHandleCompat user;

    public ItemInfo() {
        user = UserHandleCompat.myUserHandle();
    }

    ItemInfo(ItemInfo info) {
        copyFrom(info);
    }

    public void copyFrom(ItemInfo info) {
        id = info.id;
        itemType = info.itemType;
        container = info.container;
        screenId = info.screenId;
        cellX = info.cellX;
        cellY = info.cellY;
        spanX = info.spanX;
        spanY = info.spanY;
        minSpanX = info.minSpanX;
        minSpanY = info.minSpanY;
        rank = info.rank;
        title = info.title;
        contentDescription = info.contentDescription;
        user = info.user;
    }

    /** The intent the item launches, or null. */
    public Intent getIntent() {
        return null;
    }

    /** The component the item launches, or null. */
    public ComponentName getTargetComponent() {
        Intent intent = getIntent();
        return intent != null ? intent.getComponent() : null;
    }

    /** Writes the item's columns into the values, to insert or update its row. */
    public void onAddToDatabase(Context context, ContentValues values) {
        values.put(LauncherSettings.Favorites.ITEM_TYPE, itemType);
        writePosition(values);
        long serialNumber = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        values.put(LauncherSettings.Favorites.PROFILE_ID, serialNumber);
    }

    /** Writes the item's position columns (container, screen, cell, span, rank). */
    void writePosition(ContentValues values) {
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screenId);
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
        values.put(LauncherSettings.Favorites.SPANX, spanX);
        values.put(LauncherSettings.Favorites.SPANY, spanY);
        values.put(LauncherSettings.Favorites.RANK, rank);
    }

    /** PNG bytes of the bitmap, for the icon column, or null. */
    static byte[] flattenBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static void writeBitmap(ContentValues values, Bitmap bitmap) {
        byte[] data = flattenBitmap(bitmap);
        if (data != null) {
            values.put(LauncherSettings.Favorites.ICON, data);
        }
    }

    /** Items that can't be launched at the moment (e.g. a suspended app). */
    public boolean isDisabled() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + " type=" + itemType
                + " container=" + LauncherSettings.Favorites.containerToString((int) container)
                + " screen=" + screenId + " cellX=" + cellX + " cellY=" + cellY
                + " spanX=" + spanX + " spanY=" + spanY + " rank=" + rank
                + " user=" + user + " title=" + title + ")";
    }
}
