package net.ixlalor.h2launcher;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * A folder on the workspace or hotseat, and the shortcuts it holds.
 */
public class FolderInfo extends ItemInfo {

    /** Whether the folder is open. */
    public boolean opened;

    /** The shortcuts in the folder, in rank order. */
    public ArrayList<ShortcutInfo> contents = new ArrayList<>();

    private final ArrayList<FolderListener> mListeners = new ArrayList<>();

    public FolderInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
    }

    /** Adds the item at the end of the folder. */
    public void add(ShortcutInfo item) {
        add(item, false);
    }

    public void add(ShortcutInfo item, boolean animate) {
        item.rank = contents.size();
        contents.add(item);
        for (FolderListener listener : copyListeners()) {
            listener.onAdd(item);
        }
        itemsChanged(animate);
    }

    /**
     * Fills the folder with the items in the given order, then tells the listeners once about
     * each new item and once that the contents changed.
     */
    public void createWithContents(ArrayList<ShortcutInfo> items) {
        ArrayList<ShortcutInfo> added = new ArrayList<>(items);
        for (ShortcutInfo item : added) {
            item.rank = contents.size();
            contents.add(item);
        }
        for (FolderListener listener : copyListeners()) {
            for (ShortcutInfo item : added) {
                listener.onAdd(item);
            }
        }
        itemsChanged(false);
    }

    public void remove(ShortcutInfo item) {
        remove(item, false);
    }

    public void remove(ShortcutInfo item, boolean animate) {
        if (!contents.remove(item)) {
            return;
        }
        for (int i = 0; i < contents.size(); i++) {
            contents.get(i).rank = i;
        }
        for (FolderListener listener : copyListeners()) {
            listener.onRemove(item);
        }
        itemsChanged(animate);
    }

    public boolean contains(ShortcutInfo item) {
        return contents.contains(item);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        for (FolderListener listener : copyListeners()) {
            listener.onTitleChanged(title);
        }
    }

    public void addListener(FolderListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void itemsChanged(boolean animate) {
        for (FolderListener listener : copyListeners()) {
            listener.onItemsChanged(animate);
        }
    }

    private ArrayList<FolderListener> copyListeners() {
        return new ArrayList<>(mListeners);
    }

    @Override
    public void onAddToDatabase(Context context, ContentValues values) {
        super.onAddToDatabase(context, values);
        values.put(LauncherSettings.Favorites.TITLE, title != null ? title.toString() : null);
    }

    /** Told about changes of the folder's contents and title. */
    public interface FolderListener {
        void onAdd(ShortcutInfo item);
        void onRemove(ShortcutInfo item);
        void onTitleChanged(CharSequence title);
        void onItemsChanged(boolean animate);
    }

    @Override
    public String toString() {
        return "FolderInfo(id=" + id + " type=" + itemType + " container=" + container
                + " screen=" + screenId + " cellX=" + cellX + " cellY=" + cellY
                + " title=" + title + " items=" + contents.size() + ")";
    }
}
