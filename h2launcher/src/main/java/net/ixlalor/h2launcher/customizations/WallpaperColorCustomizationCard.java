package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperColor;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * Card that shows the swatches of the selected wallpaper tile as a row of color circles,
 * COLORS_PER_GROUP at a time. Picking a circle tints the preview and applies the tile. New
 * swatches arrive through onWallpaperColorsChanged.
 */
public class WallpaperColorCustomizationCard extends BaseCustomizationCard
        implements WallpaperCard.WallpaperColorsListener {
    private static final String TAG = WallpaperColorCustomizationCard.class.getSimpleName();
    /**
     * Swatch index i belongs to group i / 5. For example, index 7 is in group 1, which shows
     * indices 5 to 9.
     */
    private static final int COLORS_PER_GROUP = 5;

    private BlurWallpaperSettings mBlurWallpaperSettings;
    private ColorCircleView mSelectedCircle;
    private WallpaperColor mWallpaperColor;
    private WallpaperColor mSelectedColor;
    private WallpaperTileInfo mSelectedTileInfo;
    private List<ColorCircleView> mColorCircles = new ArrayList<>();
    private List<Palette.Swatch> mWallpaperSwatches = new ArrayList<>();
    private int mSwatchesVersion;
    private Switch mBlurSwitch;
    private ViewGroup mBlurBox;
    private View mChangeColors;

    private View.OnClickListener mOnColorCircleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ColorCircleView circle = (ColorCircleView) view;
            Palette.Swatch swatch = circle.getSwatch();
            if (swatch != null) {
                // Update the mask color of wallpaper preview.
                getWallpaperPreview().setMaskColor(swatch.getRgb());

                // Trigger real wallpaper changing once the client has initialized.
                if (mSelectedTileInfo != null) {
                    // Applies the tile to the page the preview currently shows, so the chosen
                    // color and the visible page stay in step.
                    int screen = getWallpaperPreview().getCurrentPage();
                    mSelectedTileInfo.onClick(getWallpaperCard(), screen, true);
                }

                // Choose the color circle to which the view belongs.
                selectColorCircle(circle);
            }
        }
    };
    private WallpaperPreview.OnPageChangeListenerAdapter mPreviewItemChangeListener =
            new WallpaperPreview.OnPageChangeListenerAdapter() {
        @Override
        public void onPageSelected(int position) {
            // The comparison runs before super.onPageSelected, so the enabled state is recomputed
            // only on a real page change. The card is usable only on page 1 and only once a tile
            // exists.
            if (mCurrentPosition != position) {
                setComponentsEnabled(Component.CARD,
                        mSelectedTileInfo != null && position == 1);
            }
            super.onPageSelected(position);
        }
    };

    public WallpaperColorCustomizationCard(Context context) {
        this(context, null);
    }

    public WallpaperColorCustomizationCard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallpaperColorCustomizationCard(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Order matters: reloadCustomizationSettings reads mColorCircles, mChangeColors and
        // mBlurSwitch, which only setupContentView fills.
        setupContentView(mContent);
        reloadCustomizationSettings();

        getWallpaperPreview().addOnPageChangeListener(mPreviewItemChangeListener);
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.customization_wallpaper_color, this, false);
    }

    @Override
    protected View getScrollableView() {
        return findViewById(R.id.change_color_set);
    }

    @Override
    protected View getBottommostViewInScrollableView() {
        return findViewById(R.id.change_color_set);
    }

    @Override
    protected void reloadCustomizationSettings() {
        // Reset members.
        mSelectedCircle = null;
        mSelectedColor = null;
        // Any previous selection is dropped. The stored tile may be null, which takes the disabled
        // branch below.
        mSelectedTileInfo = PreferencesHelper.getWallpaperTile(getContext());
        mWallpaperColor = PreferencesHelper.getWallpaperColor(getContext());
        mBlurWallpaperSettings = PreferencesHelper.getBlurWallpaperSettings(getContext());

        if (mSelectedTileInfo != null) {
            // Update wallpaper color circles.
            Runnable onLoaded = new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread after the background swatch load. With no saved color,
                    // it falls back to the first group.
                    int color_index = mWallpaperColor != null ? mWallpaperColor.index : 0;
                    updateColorCirclesForIndex(color_index);
                }
            };
            loadWallpaperColors(mSelectedTileInfo, onLoaded);

            // Use the saved wallpaper color as the preview mask, falling back to the mask
            // color of the blurring settings.
            int colorRgb = mWallpaperColor != null ? mWallpaperColor.rgb : mBlurWallpaperSettings.maskColor;
            getWallpaperPreview().setMaskColor(colorRgb);

        } else {
            // There is no wallpaper tile info available currently. Prepare an empty item list
            // of colors, and update views for the selection of the wallpaper colors.
            mWallpaperSwatches = Collections.emptyList();
            updateColorCirclesForIndex(0);

            // Set mask color for the wallpaper preview by the given settings wallpaper.
            getWallpaperPreview().setMaskColor(mBlurWallpaperSettings.maskColor);

            // Disable color selection zone once the client is not available.
            setComponentsEnabled(Component.CARD, false);
        }

        // Restore wallpaper blurring settings.
        TaskWorker.get().postUI(new Runnable() {

            // Capture blurring states when the task is created.
            boolean mIsBlurWallpaper = WallpaperUtils.isOnePlusBlurWallpaper(getContext());
            // Field initializers run when the Runnable is built, so these values are taken at post
            // time, not when run() executes.
            boolean mIsBlurEnabled = mBlurWallpaperSettings.blurEnabled;

            @Override
            public void run() {
                if (mBlurSwitch != null) {
                    mBlurSwitch.setChecked(mIsBlurEnabled);
                    updateBlurSwitch(mIsBlurWallpaper);
                }
            }

        });
    }

    @Override
    protected SaveCustomizationTask getSaveCustomizationTask() {
        // The current blur switch state is copied into the selection first, so both the equality
        // check and the saved copy carry it.
        if (mSelectedColor != null) {
            mSelectedColor.setBlurEnabled(getBlurWallpaperSettings().blurEnabled);
        }

        SaveCustomizationTask task = null;
        // Returns null when nothing is selected or the selection equals the stored color.
        if (mSelectedColor != null && !mSelectedColor.equals(mWallpaperColor)) {
            // Take a copy of the color in case mSelectedColor is changed before the task runs.
            final WallpaperColor color =
                    new WallpaperColor(mSelectedColor.index, mSelectedColor.rgb, mSelectedColor.blurEnabled);

            task = new SaveCustomizationTask(TAG) {
                @Override
                public void run() {
                    PreferencesHelper.setWallpaperColor(getContext(), color);
                }
            };
        }
        return task;
    }

    /**
     * Not a pure getter. It writes the switch state, and the selected color and tile orientation
     * when both exist, into the shared settings object.
     */
    public BlurWallpaperSettings getBlurWallpaperSettings() {
        if (mBlurSwitch != null) {
            mBlurWallpaperSettings.blurEnabled = mBlurSwitch.isChecked();
        }

        // Set blur color and orientation from the selected color and tile.
        if (mSelectedColor != null && mSelectedTileInfo != null) {
            mBlurWallpaperSettings.maskColor = mSelectedColor.rgb;
            mBlurWallpaperSettings.orientation = mSelectedTileInfo.getOrientation();
        }

        return mBlurWallpaperSettings;
    }

    // Layout this color card by setting components and binding events.
    private void setupContentView(View content) {
        // Setup the switch for wallpaper blurring.
        mBlurBox = (ViewGroup) content.findViewById(R.id.blur_box);
        if (mBlurBox != null) {
            mBlurBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBlurSwitch != null) {
                        mBlurSwitch.toggle();
                    }
                }
            });
            mBlurSwitch = (Switch) mBlurBox.findViewById(R.id.blur_switch);
        }

        // Setup views for wallpaper colors.
        ViewGroup colors = (ViewGroup) content.findViewById(R.id.colors);
        if (colors != null) {
            for (int i = 0, count = colors.getChildCount(); i < count; ++i) {
                View item = colors.getChildAt(i);
                if (item instanceof ColorCircleView) {
                    item.setOnClickListener(mOnColorCircleClickListener);
                    mColorCircles.add((ColorCircleView) item);
                }
            }
        }

        // Setup the button of Change Colors.
        mChangeColors = content.findViewById(R.id.change_color_set);
        if (mChangeColors != null) {
            mChangeColors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedCircle == null) {
                        Logger.w(TAG, "no circle selected");
                    } else {
                        // Find out new location of grouped color circles.
                        int i = getGroupForIndex(mSelectedCircle.getIndex()) + 1;
                        if (getGroupStartIndex(i) >= mWallpaperSwatches.size()) {
                            // Reset the offset to the first group of circles if there is no
                            // more group to be showed.
                            i = 0;
                        }

                        // Update colors for the given group with index.
                        updateColorCirclesForIndex(getGroupStartIndex(i), false);
                    }
                }
            });
        }
    }

    private enum Component {
        CHANGE_COLOR_BUTTON,
        CARD,
        BLUR_SWITCH
    }

    private void setComponentsEnabled(Component component, boolean enabled) {
        setComponentsEnabled(new Component[] { component }, enabled);
    }

    /**
     * CHANGE_COLOR_BUTTON and BLUR_SWITCH dereference mChangeColors, mBlurSwitch and mBlurBox
     * directly, so those views must have been found in setupContentView.
     */
    private void setComponentsEnabled(Component[] components, boolean enabled) {
        for (Component component : components) {
            switch (component) {
                case CHANGE_COLOR_BUTTON:
                    mChangeColors.setClickable(enabled);
                    mChangeColors.setAlpha(enabled ? 1.0f : 0.26f);
                    break;
                case CARD:
                    setEnabled(enabled);
                    mCard.setAlpha(enabled ? 1.0f : 0.26f);
                    break;
                case BLUR_SWITCH:
                    mBlurSwitch.setClickable(enabled);
                    mBlurBox.setClickable(enabled);
                    mBlurBox.setAlpha(enabled ? 1.0f : 0.26f);
                    break;
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        WallpaperPreview preview = getWallpaperPreview();
        // Overrides the requested flag: the card stays disabled on every preview page except page
        // 1.
        if (preview.getCurrentPage() != 1) {
            // It should be disabled as long as not the second page is selected in wallpaper
            // preview.
            super.setEnabled(false);
        } else {
            // Enable this event box by the given flag.
            super.setEnabled(enabled);
        }
    }

    @Override
    public void onWallpaperColorsChanged(WallpaperTileInfo tileInfo, List<Palette.Swatch> swatches) {
        mSelectedTileInfo = tileInfo;
        // Swatches are copied into a new list, and the view resets to group 0. The blur switch
        // becomes usable once colors exist.
        mSwatchesVersion++;
        mWallpaperSwatches = new ArrayList<Palette.Swatch>(swatches);
        updateColorCirclesForIndex(0);
        updateBlurSwitch(true);

        setComponentsEnabled(Component.CARD,
                mSelectedTileInfo != null && getWallpaperPreview().getCurrentPage() == 1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Reapply the slide offset when this card is the current page.
        if (((Integer)getTag()) == getCardContainer().mPager.getCurrentItem()) {
            slideTo(getSlideOffset());
        }
    }

    private void loadWallpaperColors(final WallpaperTileInfo info, final Runnable onLoaded) {
        // Even without a tile, onLoaded is still posted, so the caller's callback always runs on
        // the UI thread.
        if (info == null) {
            Logger.w(TAG, "invalid wallpaper tile info");
            if (onLoaded != null) {
                TaskWorker.get().postUI(onLoaded);
            }

        } else {
            // Start background loading task.
            final int version = ++mSwatchesVersion;
            TaskWorker.get().post(new Runnable() {
                @Override
                public void run() {
                    // Loaded on a worker thread, then assigned on the UI thread unless newer
                    // swatches arrived meanwhile. The circles are updated afterwards by onLoaded.
                    final List<Palette.Swatch> swatches = info.loadSwatches(getContext());
                    TaskWorker.get().postUI(new Runnable() {
                        @Override
                        public void run() {
                            if (version != mSwatchesVersion) {
                                return;
                            }
                            mWallpaperSwatches = swatches;
                            if (onLoaded != null) {
                                onLoaded.run();
                            }
                        }
                    });
                }
            });
        }
    }

    private void updateBlurSwitch(boolean enabled) {
        setComponentsEnabled(Component.BLUR_SWITCH, enabled);
    }

    private void updateColorCirclesForIndex(int index) {
        updateColorCirclesForIndex(index, true);
    }

    private void updateColorCirclesForIndex(int index, boolean specified) {
        if (mWallpaperSwatches == null) {
            Logger.w(TAG, "invalid wallpaper swatches");
            return;
        }

        // Example: with 7 swatches and index 5, the group is 1, start is 5 and end is 7. With 3
        // swatches and index 5, start 5 exceeds end 3 and nothing is updated. An empty list gives
        // 0 to 0, and subList is skipped.
        int the_group = getGroupForIndex(index);
        int start = the_group * COLORS_PER_GROUP;
        int end = Math.min(start + COLORS_PER_GROUP, mWallpaperSwatches.size());
        if (start > end) {
            Logger.w(TAG, "illegal color index, size:%d [start:%d end:%d]",
                    mWallpaperSwatches.size(), start, end);
            return;
        }

        List<Palette.Swatch> subList = Collections.emptyList();
        if (!mWallpaperSwatches.isEmpty()) {
            subList = mWallpaperSwatches.subList(start, end);
        }

        // Enable the button of Change Colors if more colors are available, or disable it.
        setComponentsEnabled(Component.CHANGE_COLOR_BUTTON, mWallpaperSwatches.size() > COLORS_PER_GROUP);

        // Update color circles by displaying iterated colors in circles.
        for (int i = 0, j = start; i < mColorCircles.size(); ++i, ++j) {
            Palette.Swatch swatch = i < subList.size() ? subList.get(i) : null;

            // Associate the color with the panel and update it.
            ColorCircleView circle = mColorCircles.get(i);
            circle.setIndex(j);
            circle.setSwatch(swatch);
            circle.setClickable(swatch != null);
            circle.setSelected(false);

            // Select the circle of the given index if requested.
            boolean selected =  (j == index) && specified;

            // Keep the last selection if its color index is shown in this group.
            if (mSelectedColor != null && mSelectedColor.index == j) {
                selected = true;
            }

            // Update member field on selected.
            if (selected && circle.getSwatch() != null) {
                selectColorCircle(circle);
            }
        }
    }

    private int getGroupStartIndex(int group) {
        return group * COLORS_PER_GROUP;
    }

    private int getGroupForIndex(int index) {
        return index / COLORS_PER_GROUP;
    }

    /**
     * Requires a non-null swatch on the circle. It records a new WallpaperColor built from the
     * circle's absolute index and RGB.
     */
    private void selectColorCircle(ColorCircleView circle) {
        if (mSelectedCircle != null) {
            mSelectedCircle.setSelected(false);
        }
        if (circle != null) {
            mSelectedCircle = circle;
            mSelectedCircle.setSelected(true);
            mSelectedColor = new WallpaperColor(mSelectedCircle.getIndex(),
                    mSelectedCircle.getSwatch().getRgb());
        }
    }

    private WallpaperCard getWallpaperCard() {
        return mLauncher.getWallpapersView().getPager().getWallpaperCard();
    }

    private WallpaperPreview getWallpaperPreview() {
        return mLauncher.getWallpapersView().getWallpaperPreview();
    }
}
