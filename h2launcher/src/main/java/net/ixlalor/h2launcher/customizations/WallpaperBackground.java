/*
 * Provides a LinearLayout backdrop whose fixed, full-size child view is filled with the dim colour
 * from resources. The layout's own background can be changed to any solid colour by setColor.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import net.ixlalor.h2launcher.R;

public class WallpaperBackground extends LinearLayout {

    private Drawable mBackground;

    public WallpaperBackground(Context context) {
        this(context, null);
    }

    public WallpaperBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources resources = getResources();
        final android.content.res.Resources.Theme theme = context.getTheme();
        View bgView = new View(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int bgColor = resources.getColor(R.color.wallpaper_picker_background_dim, theme);
        bgView.setLayoutParams(lp);
        bgView.setBackgroundColor (bgColor);
        addView(bgView);
    }

    public void setColor(int color) {
        setColor(color, true);
    }

    /**
     * The first call has no previous drawable, so it always sets the colour at once. Later
     * animated calls cross-fade from the previous ColorDrawable to the new one over 225 ms.
     * mBackground keeps the end drawable so the next transition starts from it.
     */
    public void setColor(int color, boolean isAnimating) {
        if (mBackground != null && isAnimating) {
            final Drawable endDrawable = new ColorDrawable(color);
            final  TransitionDrawable transitionDrawable = 
                    new TransitionDrawable(new Drawable[] {mBackground, endDrawable});
            setBackground(transitionDrawable);
            mBackground = endDrawable;
            transitionDrawable.startTransition(225);
        } else {
            mBackground = new ColorDrawable(color);
            setBackground(mBackground);
        }
    }
}
