/*
 * Draws a calendar icon bitmap stretched to its bounds, with an optional day text on top.
 * updateConfig picks the "day" text settings from the asset-pack config and falls back to the
 * original config; it copies size, colour, shadow, typeface, alignment and offsets into the paint
 * and fields. setText and config changes both re-measure the text. At draw time, text size, width
 * and offsets are scaled by the bounds width over the bitmap width captured at construction. Text
 * is drawn only when a text is set and the chosen config enables it.
 */
package net.ixlalor.h2launcher.dynamicicon.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import net.ixlalor.h2launcher.FastBitmapDrawable;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconConfig;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconTextConfig;

public class CalendarFastBitmapDrawable extends FastBitmapDrawable {
    public static final String KEY_DAY = "day";

    private Context mContext;
    private Paint mTextPaint;
    private float mTextSize;
    private float mTextWidth;
    private int mAlignX;
    private int mAlignY;
    private float mOffsetX;
    private float mOffsetY;
    private String mText;
    private int mBaseIconSize;
    private DynamicIconConfig mOriginalConfig;
    private DynamicIconConfig mAssetPackConfig;
    private DynamicIconTextConfig mDayTextConfig;
    /**
     * Stays false until updateConfig finds a day config that is enabled.
     */
    private boolean drawDay = false;

    public CalendarFastBitmapDrawable(Context context, Bitmap b) {
        super(b);
        mContext = context;
        mTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Resources resources = context.getResources();
        mTextPaint.setAntiAlias(true);
        mTextSize = resources.getDimension(R.dimen.calendar_icon_text_size);
        int color = (resources.getColor(R.color.grey_100, null) & 0xFFFFFF) | 0xE000000;
        mTextPaint.setShadowLayer(1f, 1f, 1f, color);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(resources.getColor(R.color.grey_A1000, null));
        Typeface lTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        mTextPaint.setTypeface(lTypeface);
        // Reference width for refreshIcon's scaling; mTextSize and the offsets are meant for this
        // size.
        mBaseIconSize = b.getWidth();
    }

    public void updateConfig(DynamicIconConfig originalConfig,DynamicIconConfig assetPackConfig) {
        mOriginalConfig = originalConfig;
        mAssetPackConfig = assetPackConfig;
        mDayTextConfig = null;
        // The asset pack wins; originalConfig must be non-null whenever the asset pack is null or
        // has no day entry.
        if(mAssetPackConfig != null) {
            mDayTextConfig = mAssetPackConfig.getTextConfig(KEY_DAY);
        }
        if(mDayTextConfig == null) {
            mDayTextConfig = mOriginalConfig.getTextConfig(KEY_DAY);
        }
        updateTextConfig();
    }

    private void updateTextConfig() {
        if(mDayTextConfig != null) {
            // The early return skips measureText, and alignment, offsets and size keep their
            // previous values.
            if(mDayTextConfig.isEnable() == false) {
                drawDay = false;
                return;
            }else{
                drawDay = true;
                mTextSize = mDayTextConfig.getTextSize();
                mTextPaint.setColor(mDayTextConfig.getTextColor());
                mTextPaint.setShadowLayer(mDayTextConfig.getShadowLayerRadius(),
                        mDayTextConfig.getShadowLayerX(),
                        mDayTextConfig.getShadowLayerY(), mDayTextConfig.getShadowLayerColor());
                mTextPaint.setTypeface(mDayTextConfig.getTypeFace());
                mAlignX = mDayTextConfig.getAlignX();
                mAlignY = mDayTextConfig.getAlignY();
                mOffsetX = mDayTextConfig.getOffsetX();
                mOffsetY = mDayTextConfig.getOffsetY();
            }
        } else {
            drawDay = false;
        }
        measureText();
    }

    public void setText(String text) {
        mText = text;
        measureText();
    }

    private void measureText() {
        // Null or empty text measures as width 0. The size is reset before measuring because
        // refreshIcon leaves the paint at the scaled size.
        if(TextUtils.isEmpty(mText)) {
            mTextWidth = 0;
        }else{
            mTextPaint.setTextSize(mTextSize);
            mTextWidth = mTextPaint.measureText(mText);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // A null source rect stretches the whole bitmap into the bounds.
        canvas.drawBitmap(mBitmap, null, r, mPaint);
        if(mText != null && drawDay == true){
            refreshIcon(canvas, r);
        }
    }

    protected void refreshIcon(Canvas canvas, Rect r) {
        // For example, r.right 144 with a base width of 96 gives a scale of 1.5, and a text width
        // of 40 becomes 60. r.right serves as the width, so bounds are assumed to start at 0.
        float iconScaleSize = (float)r.right / mBaseIconSize;
        float scaleTextWidth = mTextWidth * iconScaleSize;
        mTextPaint.setTextSize(mTextSize * iconScaleSize);
        // Text alpha follows the drawable's alpha, so the day text fades along with the bitmap.
        mTextPaint.setAlpha(getAlpha());
        float x = 0;
        float y = 0;
        Paint.FontMetricsInt fmi = mTextPaint.getFontMetricsInt();
        // mAlignX 0 centres the text and 2 right-aligns it; any other value leaves x at 0.
        // Centring 60 within 144 gives x = 42.
        if(mAlignX == 0) {
            x = (r.right - scaleTextWidth)/2;
        }else if(mAlignX == 2) {
            x = r.right - scaleTextWidth;
        }
        x = x + mOffsetX * iconScaleSize;
        // With top 0, bottom 144, fmi.top -40 and fmi.bottom 10: (144 - 10 - 40) / 2 = 47 in
        // integer division, and 47 + 40 gives a baseline of 87. With mAlignY 4, the baseline is
        // 144 - 50 = 94; any other value leaves y at 0.
        if(mAlignY == 0) {
            y = r.top + (r.bottom - r.top - fmi.bottom + fmi.top) /2 - fmi.top;
        }else if(mAlignY == 4) {
            y = r.bottom - (fmi.bottom - fmi.top);
        }
        y = y + mOffsetY * iconScaleSize;
        canvas.drawText(mText, x, y, mTextPaint);
    }
}
