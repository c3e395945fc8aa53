/*
 * Draws a weather icon bitmap stretched to its bounds, optionally with a temperature string on
 * top. Text style starts from resources in the constructor and is replaced by the "temp" text
 * config chosen in updateConfig; setText stores the string, and both paths re-measure its width at
 * the unscaled size. At draw time the width, text size and offsets are scaled by the ratio of the
 * bounds to the bitmap width, and the text is placed by the align codes.
 */
package net.ixlalor.h2launcher.dynamicicon.weather;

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

public class WeatherFastBitmapDrawable extends FastBitmapDrawable {
    private Context mContext;
    public static final String KEY_TEMP = "temp";
    private DynamicIconConfig mOriginalConfig;
    private DynamicIconTextConfig mDayTextConfig;
    private DynamicIconConfig mAssetPackConfig;
    private Paint mTextPaint;
    private float mTextWidth;
    private String mText;
    private int mBaseIconSize;

    private int mAlignX;
    private int mAlignY;
    private float mOffsetX;
    private float mOffsetY;
    private float mTextSize;
    private float mIconTextTopPadding;
    private float mIconTextLeftPadding;
    /**
     * Set only in updateTextConfig, so no text is drawn until updateConfig supplies an enabled
     * config.
     */
    private boolean drawTemp = false;


    public WeatherFastBitmapDrawable(Context context, Bitmap b) {
        super(b);
        mContext = context;
        mTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // These paint settings are defaults that an enabled text config overrides in
        // updateTextConfig.
        Resources resources = context.getResources();
        mTextPaint.setAntiAlias(true);
        mTextSize = resources.getDimension(R.dimen.weather_icon_text_size);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(0xFFFFFFFF);
        int color = 0xE000000 | (resources.getColor(R.color.grey_100, null) & 0xFFFFFF);
        mTextPaint.setShadowLayer(1.0f, 1.0f, 1.0f, color);
        Typeface lTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        mTextPaint.setTypeface(lTypeface);

        // The bitmap width is the reference size that refreshIcon scales text against.
        mBaseIconSize = b.getWidth();
    }


    public void updateConfig(DynamicIconConfig originalConfig, DynamicIconConfig assetPackConfig) {
        mOriginalConfig = originalConfig;
        mAssetPackConfig = assetPackConfig;
        mDayTextConfig = null;
        // The asset pack's config wins; the original config is the fallback and must not be null
        // when the asset pack gives none.
        if (mAssetPackConfig != null) {
            mDayTextConfig = mAssetPackConfig.getTextConfig(KEY_TEMP);
        }

        if (mDayTextConfig == null) {
            mDayTextConfig = mOriginalConfig.getTextConfig(KEY_TEMP);
        }

        updateTextConfig();
    }

    private void updateTextConfig() {
        if (mDayTextConfig != null) {
            // A disabled config returns before measureText, but draw skips the text anyway because
            // drawTemp is false.
            if (!mDayTextConfig.isEnable()) {
                drawTemp = false;
                return;
            } else {
                drawTemp = true;
                mTextSize = mDayTextConfig.getTextSize();
                mTextPaint.setColor(mDayTextConfig.getTextColor());
                mTextPaint.setShadowLayer(mDayTextConfig.getShadowLayerRadius(),
                        mDayTextConfig.getShadowLayerX(),
                        mDayTextConfig.getShadowLayerY(),
                        mDayTextConfig.getShadowLayerColor());
                mTextPaint.setTypeface(mDayTextConfig.getTypeFace());
                mAlignX = mDayTextConfig.getAlignX();
                mAlignY = mDayTextConfig.getAlignY();
                mOffsetX = mDayTextConfig.getOffsetX();
                mOffsetY = mDayTextConfig.getOffsetY();
            }
        }else{
            drawTemp = false;
        }
        measureText();
    }

    public void setText(String text) {
        mText = text;
        measureText();
    }

    private void measureText() {
        if (TextUtils.isEmpty(mText)) {
            mTextWidth = 0;
        } else {
            // The size is reset because refreshIcon leaves the paint at the scaled size; null or
            // empty text measures as 0.
            mTextPaint.setTextSize(mTextSize);
            mTextWidth = mTextPaint.measureText(mText);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // A null source rect scales the whole bitmap into the bounds.
        canvas.drawBitmap(mBitmap, null, r, mPaint);
        if (mText != null && drawTemp) {
            refreshIcon(canvas, r);
        }
    }

    protected void refreshIcon(Canvas canvas, Rect r) {
        // Scale comes from r.right, the width when bounds start at 0; for a 192 px bitmap drawn at
        // 144, scale is 0.75 and a 40 px text width becomes 30.
        float scale = ((float) r.right) / mBaseIconSize;
        float textWidth = mTextWidth * scale;
        mTextPaint.setTextSize(mTextSize * scale);
        // The text follows the drawable's alpha, so it fades with the image.
        mTextPaint.setAlpha(getAlpha());
        Paint.FontMetricsInt fmi = mTextPaint.getFontMetricsInt();

        float x = 0;
        float y = 0;

        // horizontal alignment: 0 centers the text, 2 aligns it to the right
        if (mAlignX == 0) {
            x = (r.right - textWidth) / 2;
        } else if (mAlignX == 2) {
            x = r.right - textWidth;
        }

        // Any other mAlignX leaves x at 0, the left edge; centering 30 px text in 144 gives 57,
        // and an offset of 4 scaled by 0.75 moves it to 60.
        x = x + mOffsetX * scale;

        // vertical alignment: 0 centers the text, 4 places it at the bottom
        if (mAlignY == 0) {
            // With bounds 0 to 144, fmi.top -40 and fmi.bottom 10, the text is 50 tall: (144 - 50)
            // / 2 = 47, and subtracting fmi.top gives a baseline of 87.
            y = r.top + (r.bottom - r.top - fmi.bottom + fmi.top) / 2 - fmi.top;
        } else if (mAlignY == 4) {
            // With the same numbers this gives 144 - 50 - 0 = 94; any other mAlignY leaves y at 0
            // before the scaled offset.
            y = r.bottom - (fmi.bottom - fmi.top) - r.top;
        }
        y = y + mOffsetY * scale;

        canvas.drawText(mText, x, y, mTextPaint);
    }
}
