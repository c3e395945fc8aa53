package net.ixlalor.h2launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.WidgetPreviewLoader;
import net.ixlalor.h2launcher.model.WidgetItem;

/**
 * One widget in a widget list: its preview image, its name and its size in cells. Bind it with
 * {@link #applyFromCellItem}, then {@link #ensurePreview()} loads the preview; {@link #clear()}
 * empties a recycled cell before it is bound again.
 */
public class WidgetCell extends LinearLayout {

    private final ImageView mWidgetImage;
    private final TextView mWidgetName;
    private final TextView mWidgetDims;

    private final int mPreviewHeight;

    private WidgetItem mItem;
    private WidgetPreviewLoader mPreviewLoader;
    private boolean mPreviewLoaded;

    public WidgetCell(Context context) {
        this(context, null);
    }

    public WidgetCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mPreviewHeight = getResources().getDimensionPixelSize(R.dimen.widget_cell_preview_height);
        mWidgetImage = new ImageView(context);
        mWidgetImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mWidgetImage, new LayoutParams(LayoutParams.MATCH_PARENT, mPreviewHeight));

        mWidgetName = new TextView(context);
        mWidgetName.setGravity(Gravity.CENTER);
        mWidgetName.setSingleLine(true);
        mWidgetName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mWidgetName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mWidgetDims = new TextView(context);
        mWidgetDims.setGravity(Gravity.CENTER);
        mWidgetDims.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(mWidgetDims, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Empties the cell: no preview, no texts. */
    public void clear() {
        mItem = null;
        mPreviewLoader = null;
        mPreviewLoaded = false;
        mWidgetImage.setImageDrawable(null);
        mWidgetName.setText(null);
        mWidgetDims.setText(null);
    }

    public void applyFromCellItem(WidgetItem item, WidgetPreviewLoader loader) {
        mItem = item;
        mPreviewLoader = loader;
        mPreviewLoaded = false;
        mWidgetName.setText(item.label);
        mWidgetDims.setText(getContext().getString(R.string.widget_dims_format,
                item.spanX, item.spanY));
        setContentDescription(item.label);
    }

    /**
     * Shows the bound widget's preview (from the preview loader, sized to the preview area). Does
     * nothing when it is already shown or nothing is bound.
     */
    public void ensurePreview() {
        if (mItem == null || mPreviewLoaded || mPreviewLoader == null) {
            return;
        }
        int maxWidth = mWidgetImage.getWidth() > 0 ? mWidgetImage.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        Bitmap preview = mPreviewLoader.getPreview(mItem.widgetInfo, maxWidth, mPreviewHeight);
        mWidgetImage.setImageBitmap(preview);
        mPreviewLoaded = true;
    }
}
