package net.ixlalor.h2launcher.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

/**
 * A class containing utility methods related to scrims.
 */
public class ScrimUtil {

    /**
     * Static helpers only; no instances.
     */
    private ScrimUtil() {}

    /**
     * Return a drawable with a gradient intended to be used as a scrim to ensure contrast of
     * things drawn on top of it.
     *
     * The view(s) backed by the resulting drawable should not have their alphas directly or
     * indirectly modified; the alpha of the resulting drawable should only be modified by changes
     * to baseColor.
     *
     * @param baseColor the scrim color
     * @param steps number of gradient steps
     * @param gravity horizontal and vertical {@link Gravity} flags selecting the direction
     *     the gradient points to
     */
    public static Drawable makeCubicGradientScrimDrawable(int baseColor, int steps, int gravity) {
        // At least two stops, so numStops - 1 is never zero in the division below.
        int numStops = Math.max(steps, 2);
        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());
        final int[] stopColors = new int[numStops];
        int red = Color.red(baseColor);
        int green = Color.green(baseColor);
        int blue = Color.blue(baseColor);
        int alpha = Color.alpha(baseColor);


        // Alpha follows x cubed, from fully transparent at the start to baseColor's alpha at the
        // end. Example: 5 steps with alpha 255 give 0, 3, 31, 107, 255.
        for (int i = 0; i < numStops; i++) {
            float x = (float) i / (numStops - 1);
            float opacity = Math.max(0, (float) Math.min(1d, Math.pow(x, 3)));
            stopColors[i] = Color.argb((int) (opacity * alpha), red, green, blue);
        }

        float startX = 0, startY = 0, endX = 0, endY = 0;
        // The gradient ends fully opaque on the gravity side, e.g. LEFT runs from the right edge
        // to the left edge. Without a horizontal flag, x stays 0 on both ends.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                startX = 1;
                endX = 0;
                break;
            case Gravity.RIGHT:
                startX = 0;
                endX = 1;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                startY = 1;
                endY = 0;
                break;
            case Gravity.BOTTOM:
                startY = 0;
                endY = 1;
                break;
        }
        // Copied into finals because the anonymous factory cannot capture the reassigned locals.
        final float startXFinal = startX;
        final float startYFinal = startY;
        final float endXFinal = endX;
        final float endYFinal = endY;

        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Called on each bounds change, so the gradient always spans the current size;
                // CLAMP holds the end colors past the line.
                return new LinearGradient((float) width * startXFinal, (float) height * startYFinal,
                        (float) width * endXFinal, (float) height * endYFinal,
                        stopColors, null, Shader.TileMode.CLAMP);
            }
        });

        return drawable;
    }
}
