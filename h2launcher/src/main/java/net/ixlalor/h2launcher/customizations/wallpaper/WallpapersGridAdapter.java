/*
 * Feeds a wallpaper picker grid from two lists: every tile added, and the subset that passes the
 * current filter. Positions, counts and binding all use the filtered subset. Each add, clear or
 * filter change rebuilds the filtered list from scratch and notifies the view, so tile order
 * always follows the full list. Tile types map to four view types, each with its own layout and
 * holder. The holders share a base that tags the item view with its tile, wires the click listener
 * from the WallpaperCard and sizes the cell. setWallpaperCard must run before holders are created,
 * because each holder keeps the card it was given and calls it on bind.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.util.Logger;

public class WallpapersGridAdapter extends RecyclerView.Adapter {
    private static final String TAG = WallpapersGridAdapter.class.getSimpleName();

    /**
     * Tells WallpapersRecyclerView to append the tiles rather than insert them at a position.
     */
    protected static final int INDEX_NONE = Integer.MIN_VALUE;

    private static final int ITEM_VIEW_TYPE_GALLERY = 1;
    private static final int ITEM_VIEW_TYPE_SELECTABLE = 2;
    private static final int ITEM_VIEW_TYPE_EXTERNAL = 3;
    private static final int ITEM_VIEW_TYPE_ONEDAYONEPHOTO = 4;

    private List<WallpaperTileInfo> mWallpaperTileInfos = new ArrayList<>();
    private List<WallpaperTileInfo> mFilteredWallpaperTileInfos = new ArrayList<>();
    private WallpaperCard mWallpaperCard;
    private WallpapersRecyclerView.WallpaperTileInfoFilter mFilter;

    public void setWallpaperCard(WallpaperCard wallpaperCard) {
        mWallpaperCard = wallpaperCard;
    }

    protected void addWallpaperTiles(List<? extends WallpaperTileInfo> tileInfos) {
        mWallpaperTileInfos.addAll(tileInfos);
        applyFilter();
    }

    protected void addWallpaperTiles(int position, List<? extends WallpaperTileInfo> tileInfos) {
        // Valid positions run from 0 to the current size inclusive, where the size means append.
        // Any other position is logged and the tiles are dropped.
        if (position > mWallpaperTileInfos.size() || position < 0) {
            Logger.e(TAG, "failed to add wallpaper tiles: index=%d, wallpaper tile info list size=%d", position, mWallpaperTileInfos.size());
            return;
        }
        mWallpaperTileInfos.addAll(position, tileInfos);
        applyFilter();
    }

    protected void removeAllWallpaperTiles() {
        mWallpaperTileInfos.clear();
        applyFilter();
    }

    protected void applyFilter(WallpapersRecyclerView.WallpaperTileInfoFilter filter) {
        mFilter = filter;
        applyFilter();
    }

    private void applyFilter() {
        // getItemCount returns the filtered size, so the removal notice covers exactly the rows
        // shown before the list is refilled.
        int listSize = getItemCount();
        if (listSize > 0) {
            mFilteredWallpaperTileInfos.clear();
            notifyItemRangeRemoved(0, listSize);
        }

        List<WallpaperTileInfo> filteredList = new ArrayList<>();
        for (WallpaperTileInfo info : mWallpaperTileInfos) {
            // The filter returns true to keep a tile. With no filter set, every tile is kept.
            if (mFilter != null && !mFilter.filter(info)) {
                continue;
            }
            filteredList.add(info);
        }

        mFilteredWallpaperTileInfos.addAll(filteredList);
        notifyDataSetChanged();
    }

    /**
     * Searches the full list, so a tile hidden by the filter is still found. Both the name and the
     * orientation must match, and path must not be null.
     */
    protected WallpaperTileInfo findWallpaperTileInfo(String path, int orientation) {
        for (WallpaperTileInfo info : mWallpaperTileInfos) {
            if (info.getOrientation() == orientation && path.equals(info.getName())) {
                return info;
            }
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseWallpaperTileViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ITEM_VIEW_TYPE_GALLERY: {
                View view = inflater.inflate(R.layout.wallpaper_picker_image_picker_item, parent, false);
                viewHolder = new GalleryTileViewHolder(view, mWallpaperCard);
                break;
            }
            case ITEM_VIEW_TYPE_SELECTABLE: {
                View view = inflater.inflate(R.layout.wallpaper_picker_item, parent, false);
                viewHolder = new SelectableTileViewHolder(view, mWallpaperCard);
                break;
            }
            case ITEM_VIEW_TYPE_EXTERNAL: {
                View view = inflater.inflate(R.layout.wallpaper_picker_external_item, parent, false);
                viewHolder = new ExternalTileViewHolder(view, mWallpaperCard);
                break;
            }
            case ITEM_VIEW_TYPE_ONEDAYONEPHOTO: {
                View view = inflater.inflate(R.layout.wallpaper_picker_one_day_one_photo_item, parent, false);
                viewHolder = new OneDayOnePhotoTileViewHolder(view, mWallpaperCard);
                break;
            }
            // An unmapped view type yields a null holder.
            default: {
                Logger.e(TAG, "invalid item type");
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position indexes the filtered list, the same list getItemViewType reads, so the cast
        // below matches the holder created for that type.
        WallpaperTileInfo info = mFilteredWallpaperTileInfos.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM_VIEW_TYPE_GALLERY: {
                ((GalleryTileViewHolder) holder).bind(info);
                break;
            }
            case ITEM_VIEW_TYPE_SELECTABLE: {
                ((SelectableTileViewHolder) holder).bind(info);
                break;
            }
            case ITEM_VIEW_TYPE_EXTERNAL: {
                ((ExternalTileViewHolder) holder).bind(info);
                break;
            }
            case ITEM_VIEW_TYPE_ONEDAYONEPHOTO: {
                ((OneDayOnePhotoTileViewHolder) holder).bind(info);
                break;
            }
            default: {
                Logger.w(TAG, "unknown item view type: %d", viewType);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFilteredWallpaperTileInfos.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        WallpaperTileInfo info = mFilteredWallpaperTileInfos.get(position);
        if (info != null) {
            switch (info.getType()) {
                case GALLERY: {
                    viewType = ITEM_VIEW_TYPE_GALLERY;
                    break;
                }
                // Resource tiles and file tiles share one layout and holder.
                case RESOURCE:
                case FILE:
                    viewType = ITEM_VIEW_TYPE_SELECTABLE;
                    break;
                case EXTERNAL: {
                    viewType = ITEM_VIEW_TYPE_EXTERNAL;
                    break;
                }
                case ONEDAYONEPHOTO: {
                    viewType = ITEM_VIEW_TYPE_ONEDAYONEPHOTO;
                    break;
                }
                // Tiles of any other type, and null entries, fall back to the base view type,
                // which onCreateViewHolder has no case for.
                default: {
                    viewType = super.getItemViewType(position);
                    break;
                }
            }
        } else {
            viewType = super.getItemViewType(position);
        }

        return viewType;
    }

    public static abstract class BaseWallpaperTileViewHolder extends RecyclerView.ViewHolder {
        protected ImageView mImageView;
        protected WallpaperCard mWallpaperCard;

        public BaseWallpaperTileViewHolder(View itemView, WallpaperCard wallpaperCard) {
            super(itemView);

            mWallpaperCard = wallpaperCard;
            // All four layouts are searched for the same id, so mImageView is null in any layout
            // that lacks it.
            mImageView = (ImageView) itemView.findViewById(R.id.wallpaper_image);
        }

        protected void setupItemView(WallpaperTileInfo info) {
            // The tag lets the click listener and findWallpaperTileView map a view back to its
            // tile.
            itemView.setTag(info);
            itemView.setOnClickListener(mWallpaperCard.getOnThumbnailClickListener());

            // The flag is cleared before the click so a later rebind of the same tile does not
            // click it again. The click comes after the tag and listener are set, so the listener
            // receives this tile.
            if (info.shouldPerformClickOnBound()) {
                info.setShouldPerformClickOnBound(false);
                itemView.performClick();
            }

            // Replaces the inflated size with the card's default thumbnail size. Inflating with
            // the parent gives the view layout params that can be changed.
            Size thumbnailSize = WallpaperCard.getDefaultThumbnailSize(itemView.getResources());
            itemView.getLayoutParams().width = thumbnailSize.getWidth();
            itemView.getLayoutParams().height = thumbnailSize.getHeight();
        }

        protected abstract void bind(WallpaperTileInfo info);
    }
}
