/*
 * Shows wallpaper tiles in a three-column grid backed by WallpapersGridAdapter and fills it from
 * four providers. loadWallpaperThumbnails runs on the TaskWorker thread. It queues a clear of the
 * grid and adds the pick tiles, then registers an observer on each provider and starts that
 * provider's load. Each change notification appends the provider's latest tile. Every tile change
 * this class makes to the adapter is posted to the view's thread, so the changes run in the order
 * they were queued. trimWallpaperTileData drops provider data, then empties the grid and its
 * images.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixlalor.lib.widget.recyclerview.GridLayoutManager;
import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ixlalor.h2launcher.CheckableFrameLayout;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.providers.ImageWallpaperProvider;
import net.ixlalor.h2launcher.customizations.wallpaper.providers.LiveWallpaperProvider;
import net.ixlalor.h2launcher.customizations.wallpaper.providers.SavedWallpaperProvider;
import net.ixlalor.h2launcher.customizations.wallpaper.providers.ThirdPartyWallpaperProvider;
import net.ixlalor.h2launcher.customizations.wallpaper.providers.WallpaperTileInfoProvider;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.OneDayOnePhotoWallpaperTileInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.PickWallpaperTileInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.onedayonephoto.OneDayOnePhotoHelper;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

public class WallpapersRecyclerView extends RecyclerView {
    private static final String TAG = WallpapersRecyclerView.class.getSimpleName();

    private List<WallpaperTileInfoProvider> mProviders = new ArrayList<>();
    private List<WallpaperTileInfo> mPickWallpaperTiles = new ArrayList<>();
    private WallpapersGridAdapter mGridAdapter = new WallpapersGridAdapter();
    private GridLayoutManager mGridLayoutManager;
    private int mCellSpacing;

    public WallpapersRecyclerView(Context context) {
        this(context, null, 0);
    }

    public WallpapersRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallpapersRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Three columns; SpacingDecoration reads the span count from this manager.
        mGridLayoutManager = new GridLayoutManager(getContext(), 3);
        mCellSpacing = getResources().getDimensionPixelSize(R.dimen.picker_flow_layout_spacing);

        setLayoutManager(mGridLayoutManager);
        setAdapter(mGridAdapter);
        addItemDecoration(new SpacingDecoration(mCellSpacing));

        // loadTiles is called in this order, but tiles land in the grid in the order the providers
        // report changes.
        mProviders.add(new SavedWallpaperProvider(getContext()));
        mProviders.add(new ImageWallpaperProvider(getContext()));
        mProviders.add(new LiveWallpaperProvider(getContext()));
        mProviders.add(new ThirdPartyWallpaperProvider(getContext()));
    }

    /**
     * Clear the current tiles, then load the pick tiles and the tiles of every provider in the
     * background. Each provider's newest tile is added when the provider reports a change.
     */
    public void loadWallpaperThumbnails() {
        Logger.d(TAG, "loadWallpaperThumbnails");
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                // Posted from the serial worker like every addition, so it runs after the
                // additions of an earlier load and before any new tile arrives.
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeAllWallpaperTiles();
                    }
                });
                // first, load pick wallpapers then add them into card
                loadAndAddPickWallpaperTiles();
                for (WallpaperTileInfoProvider provider : mProviders) {
                    DataSetObserver observer = new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            // Treats each notification as one appended tile, so only the
                            // provider's last tile is added to the grid.
                            int tileCount = provider.getTileCount();
                            int index = tileCount - 1;
                            WallpaperTileInfo tile = provider.getTile(index);
                            if (tile != null) {
                                addWallpaperTile(provider.getTile(index));
                            }
                        }
                    };
                    // The observer is registered before loadTiles so that it also hears a
                    // notification raised during that call.
                    provider.registerDataSetObserver(observer);
                    provider.loadTiles();
                }
            }
        });
    }

    private void loadAndAddPickWallpaperTiles() {
        mPickWallpaperTiles.clear();
        // The pick tile always comes first. The one-day-one-photo tile follows only when the
        // helper reports its app exists, so getPickWallpaperTilesCount returns 1 or 2.
        mPickWallpaperTiles.add(new PickWallpaperTileInfo());
        if (OneDayOnePhotoHelper.oneDayOnePhotoAppExists(getContext())) {
            mPickWallpaperTiles.add(new OneDayOnePhotoWallpaperTileInfo());
        }
        for (int i = 0; i < mPickWallpaperTiles.size(); i++) {
            addWallpaperTile(mPickWallpaperTiles.get(i));
        }
    }

    /**
     * Add a new tile to the end of the recycler view.
     */
    public void addWallpaperTile(WallpaperTileInfo info) {
        addWallpaperTiles(WallpapersGridAdapter.INDEX_NONE, Collections.singletonList(info));
    }

    /**
     * Because the work is posted, the tiles are not in the adapter when this returns, and
     * findWallpaperTileInfo called right after will not see them. INDEX_NONE means append, and the
     * adapter drops an out-of-range index.
     */
    public void addWallpaperTiles(int index, final List<? extends WallpaperTileInfo> tileInfos) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mGridAdapter == null) {
                    Logger.e(TAG, "wallpapers grid adapter is null");
                    return;
                }

                if (index == WallpapersGridAdapter.INDEX_NONE) {
                    mGridAdapter.addWallpaperTiles(tileInfos);
                } else {
                    mGridAdapter.addWallpaperTiles(index, tileInfos);
                }
            }
        };
        post(runnable);
    }

    public void removeAllWallpaperTiles() {
        if (mGridAdapter != null) {
            mGridAdapter.removeAllWallpaperTiles();
        }
    }

    public WallpaperTileInfo findWallpaperTileInfo(String path, int orientation) {
        if (mGridAdapter == null || TextUtils.isEmpty(path)) {
            return null;
        }
        return mGridAdapter.findWallpaperTileInfo(path, orientation);
    }

    /**
     * Scans only the child views currently attached, so a tile that is in the adapter but scrolled
     * off screen yields null. Views are matched through the tile tag set when each one was bound.
     */
    public View findWallpaperTileView(WallpaperTileInfo info) {
        if (info != null) {
            View targetView = null;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = getChildAt(i);
                Object tag = childView.getTag();
                if (info.equals(tag)) {
                    targetView = childView;
                    break;
                }
            }
            return targetView;
        }
        return null;
    }

    /**
     * Apply filter to the wallpaper tiles.
     */
    public void applyFilter(WallpaperTileInfoFilter filter) {
        if (mGridAdapter != null) {
            mGridAdapter.applyFilter(filter);
        }
    }

    public void setWallpaperCard(WallpaperCard wallpaperCard) {
        if (mGridAdapter != null) {
            mGridAdapter.setWallpaperCard(wallpaperCard);
        }
    }

    /**
     * For cleared memory, trim result data of all wallpaper tiles.
     */
    public void trimWallpaperTileData() {
        // Provider data is cleared at once on the calling thread. Emptying the grid is posted, so
        // it runs after any tile additions already queued.
        for (WallpaperTileInfoProvider provider : mProviders) {
            provider.clearTiles();
        }
        // after trim, remove all wallpapers in list view
        post(new Runnable() {
            @Override
            public void run() {
                removeAllWallpaperTiles();
                // clear thumbnail image after trimmed
                clearWallpaperTileImages();
            }
        });
    }

    /**
     * Clears drawables only on children whose root is a CheckableFrameLayout and leaves other tile
     * layouts untouched.
     */
    private void clearWallpaperTileImages() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView instanceof CheckableFrameLayout) {
                ImageView imageView = (ImageView) childView.findViewById(R.id.wallpaper_image);
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Counts filtered tiles, so this is also true before any load and when the filter hides every
     * tile.
     */
    public boolean isMemoryTrimmed() {
        return mGridAdapter.getItemCount() == 0;
    }

    public int getPickWallpaperTilesCount() {
        return mPickWallpaperTiles.size();
    }

    public interface WallpaperTileInfoFilter {
        boolean filter(WallpaperTileInfo tileInfo);
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int mSpacing = 0;

        public SpacingDecoration(int spacing) {
            mSpacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildAdapterPosition(view);

            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
                int spanCount = gridLayoutManager.getSpanCount();
                // Takes the column from the adapter position, which holds only while every tile
                // spans one cell.
                int column = position % spanCount;
                getGridItemOffsets(outRect, column, spanCount);
            }
        }

        private void getGridItemOffsets(Rect outRect, int column, int spanCount) {
            // Example with spacing 12 and 3 columns: column 0 gets left 0 and right 8, column 1
            // gets 4 and 4, and column 2 gets 8 and 0. Every gap between neighbours is then 12,
            // and every cell loses 8 pixels of width, so the cells stay equal.
            outRect.left = mSpacing * column / spanCount;
            outRect.right = mSpacing * (spanCount - 1 - column) / spanCount;
            // Only a bottom gap is added, so there is no space above the first row.
            outRect.bottom = mSpacing;
        }
    }
}
