/*
 * A frame layout that keeps the screen's aspect ratio by deriving one dimension from the other
 * during measurement. The ratio is computed once, when the class loads, from the application
 * context held by LauncherAppState.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.Utilities;

public class WallpaperFrameLayout extends FrameLayout {
    /**
     * Width-to-height ratio: width is height times it, and height is width divided by it.
     */
    private static final float WALLPAPER_FRAME_ASPECT_RATIO = Utilities.getScreenAspectRatio(LauncherAppState.getInstance().getContext(), true);

    public WallpaperFrameLayout(Context context) {
        this(context, null);
    }

    public WallpaperFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallpaperFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public WallpaperFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the screen aspect ratio: derive the non-exact dimension from the exact one
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        boolean makeWidthUseExactly = false;

        // Exact height with a loose or zero width: the width follows the height. Exact height with
        // an exact non-zero width, or an exact width alone: the height follows the width. Neither
        // exact: normal measurement.
        if (hMode == MeasureSpec.EXACTLY) {
            if (wMode != MeasureSpec.EXACTLY || wSize == 0) {
                makeWidthUseExactly = true;
            }
        } else if (wMode == MeasureSpec.EXACTLY) {
            // do nothing and use default measureSpec
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int measuredHeight = heightMeasureSpec;
        int measuredWidth = widthMeasureSpec;

        if (makeWidthUseExactly) {
            // Example: height 2000 with ratio 0.5 gives width 1000; the cast drops any fraction.
            measuredWidth = (int) (hSize * WALLPAPER_FRAME_ASPECT_RATIO);
            measuredWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
        } else {
            // Example: width 1080 with ratio 0.5 gives height 2160.
            measuredHeight = (int) (wSize / WALLPAPER_FRAME_ASPECT_RATIO);
            measuredHeight = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(measuredWidth, measuredHeight);
    }
}
