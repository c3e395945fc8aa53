package net.ixlalor.h2launcher.quickpage.view.util;

import java.util.Arrays;
import java.util.List;

/**
 * Picks a colour for a key from a fixed palette, so the same key (a contact id) always gets the
 * same colour.
 */
public class ColorGenerator {

    /**
     * Material design 500 shades.
     */
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xfff44336, // red
            0xffe91e63, // pink
            0xff9c27b0, // purple
            0xff673ab7, // deep purple
            0xff3f51b5, // indigo
            0xff2196f3, // blue
            0xff039be5, // light blue 600
            0xff0097a7, // cyan 700
            0xff009688, // teal
            0xff43a047, // green 600
            0xff689f38, // light green 700
            0xffef6c00, // orange 800
            0xffff5722, // deep orange
            0xff795548, // brown
            0xff607d8b  // blue grey
    ));

    private final List<Integer> mColors;

    private ColorGenerator(List<Integer> colors) {
        mColors = colors;
    }

    /**
     * A null key gets the first colour.
     */
    public int getColor(Object key) {
        if (key == null) {
            return mColors.get(0);
        }
        return mColors.get(Math.abs(key.hashCode() % mColors.size()));
    }
}
