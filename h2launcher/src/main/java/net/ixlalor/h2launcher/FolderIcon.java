/*
 * Builds and draws a folder's home-screen icon: fromXml inflates the layout, sizes the preview
 * square from the device profile, wires clicks to the launcher and creates the bound Folder, and
 * each draw then paints up to four of the folder's shortcut icons over the preview background.
 * dispatchDraw gathers the drawables, computePreviewDrawingParams derives the grid geometry from
 * the preview size and the shared padding, and computePreviewItemDrawingParams with
 * drawPreviewItem place and paint each item. The geometry fields are shared by these steps and are
 * recomputed only when the first drawable's intrinsic size or the view's measured width changes.
 * The padding comes from FolderRingAnimator's first construction, which fromXml performs before
 * any draw.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A folder on the home screen: a background with the first four apps drawn small in a two by two
 * grid, and the folder's name below. It owns the {@link Folder} that opens on a tap.
 */
public class FolderIcon extends FrameLayout {

    /**
     * Upper bound on drawn items; with 4 the indices 0 to 3 fill the two by two grid exactly, row
     * by row.
     */
    private static final int NUM_ITEMS_IN_PREVIEW = 4;

    protected Launcher mLauncher;
    protected BubbleTextView mFolderName;
    protected ImageView mPreviewBackground;
    protected FolderRingAnimator mFolderRingAnimator;
    /**
     * Reused for every item on each draw: dispatchDraw passes it back into
     * computePreviewItemDrawingParams, which overwrites its fields instead of allocating a new
     * object.
     */
    protected PreviewItemDrawingParams mParams = new PreviewItemDrawingParams(0, 0, 0);

    /**
     * -1 until the first draw, so computePreviewItemDrawingParams uses scale 1 before then, and
     * the -1 values make the first computePreviewDrawingParams call always run.
     */
    protected int mIntrinsicIconSize = -1;
    protected int mTotalWidth = -1;
    /**
     * The preview edge minus the padding on both sides; the two cells and the gap between them are
     * cut from this length.
     */
    protected int mAvailableSpaceInPreview;
    // Written by IconRearrangementAddFolderIcon only.
    protected int mBaselineIconSize;
    protected int mFourGridIconSize;
    protected int mFourGridIconGap;
    protected float mBaselineIconScale;
    protected float mMaxPerspectiveShift;
    protected float mPreviewOffsetX;
    protected float mPreviewOffsetY;

    private Folder mFolder;
    private FolderInfo mInfo;

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the will-not-draw flag that a ViewGroup starts with.
        setWillNotDraw(false);
    }

    public FolderIcon(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public static int getNumItemsInPreview() {
        return NUM_ITEMS_IN_PREVIEW;
    }

    /** Inflates a folder icon for the folder and the {@link Folder} it opens. */
    public static FolderIcon fromXml(int resId, Launcher launcher, ViewGroup group,
            FolderInfo folderInfo) {
        // Inflated without attaching; the caller adds the view to its parent.
        FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher).inflate(resId, group, false);
        icon.setClipToPadding(false);
        icon.mLauncher = launcher;
        icon.mInfo = folderInfo;
        icon.setTag(folderInfo);
        icon.mFolderName = (BubbleTextView) icon.findViewById(R.id.folder_icon_name);
        icon.mFolderName.setText(folderInfo.title);
        icon.mFolderName.setCompoundDrawablePadding(0);
        icon.mPreviewBackground = (ImageView) icon.findViewById(R.id.preview_background);
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) icon.mPreviewBackground.getLayoutParams();
        DeviceProfile grid = launcher.getDeviceProfile();
        // Without a device profile the preview falls back to the app icon size from the resources,
        // so the preview is as large as an app icon either way.
        int previewSize = grid != null ? grid.iconSizePx
                : launcher.getResources().getDimensionPixelSize(R.dimen.launcher_app_icon_size);
        lp.width = previewSize;
        lp.height = previewSize;
        FrameLayout.LayoutParams nameLp =
                (FrameLayout.LayoutParams) icon.mFolderName.getLayoutParams();
        // Puts the name right below the preview: a top margin of 8 and a 96 px preview give the
        // name a top margin of 104.
        nameLp.topMargin = lp.topMargin + previewSize;
        // Constructing it also loads the shared preview padding the first time, which
        // computePreviewDrawingParams reads on the first draw.
        icon.mFolderRingAnimator = new FolderRingAnimator(launcher, icon);
        icon.initFolderBackground();
        icon.setOnClickListener(launcher);
        icon.setOnLongClickListener(launcher);

        // Each icon gets its own Folder bound to the same info; dispatchDraw later asks it for the
        // views that show the folder's items.
        Folder folder = Folder.fromXml(launcher);
        folder.bind(folderInfo, icon);
        icon.mFolder = folder;
        return icon;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public FolderInfo getFolderInfo() {
        return mInfo;
    }

    public void setTextVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the name's space in the layout.
        mFolderName.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Gives the preview its plain round background. */
    public void initFolderBackground() {
        // Clears any image so only the background resource shows.
        mPreviewBackground.setImageDrawable(null);
        mPreviewBackground.setBackgroundResource(R.drawable.folder_preview_background);
    }

    /** Shows the folder's current name. */
    public void updateTitle() {
        // Nothing happens before fromXml has set the info.
        if (mInfo != null) {
            mFolderName.setText(mInfo.title);
            setContentDescription(mInfo.title);
        }
    }

    /**
     * Where item index of the preview is drawn: the two by two grid, row by row, each item
     * mFourGridIconSize wide with mFourGridIconGap between them.
     */
    public PreviewItemDrawingParams computePreviewItemDrawingParams(int index,
            PreviewItemDrawingParams params) {
        // Index 3 gives column 1, row 1; with an offset of 8, a 37 px icon and a 6 px gap its
        // corner lands at 8 + 43 = 51 in both directions.
        int column = index % 2;
        int row = index / 2;
        float transX = mPreviewOffsetX + column * (mFourGridIconSize + mFourGridIconGap);
        float transY = mPreviewOffsetY + row * (mFourGridIconSize + mFourGridIconGap);
        // Maps the drawable's intrinsic size onto a cell: 96 px drawables in 37 px cells give a
        // scale of about 0.385.
        float scale = mIntrinsicIconSize > 0 ? (float) mFourGridIconSize / mIntrinsicIconSize : 1f;
        // Fills the given object when there is one, so callers can reuse it across items and
        // frames.
        if (params == null) {
            params = new PreviewItemDrawingParams(transX, transY, scale);
        } else {
            params.transX = transX;
            params.transY = transY;
            params.scale = scale;
        }
        return params;
    }

    public void drawPreviewItem(Canvas canvas, PreviewItemDrawingParams params) {
        Drawable d = params.drawable;
        // A slot with no icon is left empty.
        if (d == null) {
            return;
        }
        // save and restore keep this item's translate and scale from carrying over to the next
        // item.
        canvas.save();
        canvas.translate(params.transX, params.transY);
        canvas.scale(params.scale, params.scale);
        // Bounds use the intrinsic size taken from the first item for every item, and the canvas
        // scale shrinks that to mFourGridIconSize.
        d.setBounds(0, 0, mIntrinsicIconSize, mIntrinsicIconSize);
        d.draw(canvas);
        canvas.restore();
    }

    private void computePreviewDrawingParams(int drawableSize, int totalSize) {
        // Skips the work unless the drawable size or the width changed; the preview's layout
        // height is read only when one of them did.
        if (mIntrinsicIconSize != drawableSize || mTotalWidth != totalSize) {
            mIntrinsicIconSize = drawableSize;
            mTotalWidth = totalSize;
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) mPreviewBackground.getLayoutParams();
            // Worked example: a 96 px preview with 8 px padding leaves 80; the gap is max(1, 80 /
            // 12) = 6, each icon (80 - 6) / 2 = 37, the grid 37 * 2 + 6 = 80, centred (96 - 80) /
            // 2 = 8 below the preview's top edge.
            int previewSize = lp.height;
            mAvailableSpaceInPreview = previewSize - 2 * FolderRingAnimator.sPreviewPadding;
            mFourGridIconGap = Math.max(1, mAvailableSpaceInPreview / 12);
            mFourGridIconSize = (mAvailableSpaceInPreview - mFourGridIconGap) / 2;
            int gridSize = mFourGridIconSize * 2 + mFourGridIconGap;
            // Integer division happens before the float assignment: a 121 px width and an 80 px
            // grid give 20, not 20.5.
            mPreviewOffsetX = (mTotalWidth - gridSize) / 2;
            mPreviewOffsetY = getPaddingTop() + lp.topMargin + (previewSize - gridSize) / 2;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children, the preview background and the name, are drawn first, so the preview items
        // paint over them.
        super.dispatchDraw(canvas);
        // An empty folder shows only its background.
        if (mInfo == null || mInfo.contents == null || mInfo.contents.isEmpty()) {
            return;
        }
        ArrayList<ShortcutInfo> items = mInfo.contents;
        int count = Math.min(items.size(), NUM_ITEMS_IN_PREVIEW);
        AssetCache assetCache = mLauncher.getAssetCache();
        Drawable[] drawables = new Drawable[count];
        for (int i = 0; i < count; i++) {
            // Prefers the icon the folder's own view already shows, else draws the shortcut's
            // bitmap from the asset cache; a missing bitmap leaves a null slot.
            View view = mFolder != null ? mFolder.getViewForInfo(items.get(i)) : null;
            if (view instanceof BubbleTextView && ((BubbleTextView) view).getIcon() != null) {
                drawables[i] = ((BubbleTextView) view).getIcon();
            } else {
                Bitmap b = items.get(i).getIcon(assetCache);
                drawables[i] = b != null ? new FastBitmapDrawable(b) : null;
            }
        }
        Drawable first = drawables[0];
        // The first item's intrinsic width sets the scale for all items; with no usable first
        // drawable the preview height is used, so items still fill their cells.
        int intrinsic = first != null && first.getIntrinsicWidth() > 0
                ? first.getIntrinsicWidth() : mPreviewBackground.getLayoutParams().height;
        // The measured width centres the grid across the whole view, not only across the preview.
        computePreviewDrawingParams(intrinsic, getMeasuredWidth());
        // Drawn from the last item to the first, so item 0 is painted last.
        for (int i = count - 1; i >= 0; i--) {
            mParams = computePreviewItemDrawingParams(i, mParams);
            mParams.drawable = drawables[i];
            drawPreviewItem(canvas, mParams);
        }
    }

    /** Where and how big one preview item is drawn. */
    public static class PreviewItemDrawingParams {
        public float transX;
        public float transY;
        public float scale;
        public Drawable drawable;

        PreviewItemDrawingParams(float transX, float transY, float scale) {
            this.transX = transX;
            this.transY = transY;
            this.scale = scale;
        }
    }

    /**
     * Keeps the preview's measures shared by all folder icons: the padding inside the preview
     * background, read once from the resources.
     */
    public static class FolderRingAnimator {
        public static int sPreviewPadding = -1;

        public FolderRingAnimator(Launcher launcher, FolderIcon folderIcon) {
            if (sPreviewPadding < 0) {
                sPreviewPadding = launcher.getResources().getDimensionPixelSize(
                        R.dimen.folder_preview_padding);
            }
        }
    }
}
