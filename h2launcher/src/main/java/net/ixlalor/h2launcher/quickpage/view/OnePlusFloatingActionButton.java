/*
 * Paints the round button as a StateListDrawable of two plain ovals, rebuilt whenever either
 * colour changes, and gives the view an oval outline so its elevation shadow follows the circle.
 * Both colours start as the same resource colour, so pressing shows no change until
 * setColorPressed supplies a different one. setShadow switches the elevation between a fixed 6dp
 * and zero.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

import net.ixlalor.h2launcher.R;

/**
 * Round floating action button: an oval in the normal colour, in the pressed colour while
 * pressed, with its icon (android:src) in the middle and an elevation shadow that can be
 * switched off (while it is scaled away).
 */
public class OnePlusFloatingActionButton extends ImageButton {

    private int mColorNormal;
    private int mColorPressed;
    private boolean mShadow = true;
    /**
     * 6dp in pixels, computed once in the constructor; setShadow(true) restores exactly this
     * value.
     */
    private final float mElevation;

    public OnePlusFloatingActionButton(Context context) {
        this(context, null);
    }

    public OnePlusFloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnePlusFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mColorNormal = context.getColor(R.color.floating_button_main_color);
        // Pressed starts equal to normal, so the pressed state looks the same as the normal one by
        // default.
        mColorPressed = mColorNormal;
        mElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        setScaleType(ScaleType.CENTER);
        // The outline is an oval filling the view bounds, so the shadow is a circle on a square
        // view and an ellipse otherwise.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        updateBackground();
        setElevation(mElevation);
    }

    public void setColorNormal(int color) {
        // An unchanged colour skips rebuilding and re-setting the background drawable.
        if (color != mColorNormal) {
            mColorNormal = color;
            updateBackground();
        }
    }

    public void setColorPressed(int color) {
        if (color != mColorPressed) {
            mColorPressed = color;
            updateBackground();
        }
    }

    public void setShadow(boolean shadow) {
        if (shadow != mShadow) {
            mShadow = shadow;
            // Zero elevation removes the shadow; the stored mElevation is what comes back when it
            // is re-enabled.
            setElevation(shadow ? mElevation : 0f);
        }
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches; the empty set matches every
        // state, so it must come after the pressed one or the pressed oval would never show.
        background.addState(new int[]{android.R.attr.state_pressed}, createOval(mColorPressed));
        background.addState(new int[]{}, createOval(mColorNormal));
        setBackground(background);
    }

    private static Drawable createOval(int color) {
        // The oval has no intrinsic size, so it stretches to the bounds the view gives its
        // background.
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }
}
