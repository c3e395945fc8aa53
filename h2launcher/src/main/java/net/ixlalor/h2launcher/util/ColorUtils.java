/*
 * Decides whether two colors look different by converting each one to CIELAB and testing whether
 * the Euclidean distance (delta E 1976) exceeds 1. Only the red, green and blue channels are read,
 * so colors that differ only in alpha count as the same.
 */
package net.ixlalor.h2launcher.util;

import android.graphics.Color;

public final class ColorUtils {

    public static final String TAG = ColorUtils.class.getSimpleName();

    /**
     * Calculate whether there is a perceptible difference between colors {@param first} and
     * {@param second}. The difference is perceptible if the value of
     * delta_E 1976 is greater than 1.
     *
     * @param first first color
     * @param second second color
     * @return flag indicating if the colors are perceptibly different.
     */
    public static boolean isColorDifferencePerceptible(int first, int second) {
        float[] firstLab = new float[3];
        float[] secondLab = new float[3];
        rgbToLab(first, firstLab);
        rgbToLab(second, secondLab);

        // Worked example: white maps to L=100 with a and b near 0, and black maps to L=0, a=0,
        // b=0, so deltaE is about 100 and the result is true.
        float delL = firstLab[0] - secondLab[0];
        float delA = firstLab[1] - secondLab[1];
        float delB = firstLab[2] - secondLab[2];
        float deltaE = (float) Math.sqrt(delL * delL + delA * delA + delB * delB);
        return deltaE > 1;
    }

    /**
     * Writes L, a and b into the caller's three-element array, going from sRGB to linear RGB, then
     * to XYZ, then to Lab with a D65 white point.
     */
    private static void rgbToLab(int c, float[] lab) {
        float r = Color.red(c) / 255.0f;
        float g = Color.green(c) / 255.0f;
        float b = Color.blue(c) / 255.0f;

        // sRGB gamma expansion: channel values up to 0.04045 lie on the linear segment, and larger
        // ones use the 2.4 power curve.
        if (r <= 0.04045f) {
            r /= 12.92f;
        } else {
            r = (float) Math.pow((r + 0.055f) / 1.055f, 2.4f);
        }
        if (g <= 0.04045f) {
            g /= 12.92f;
        } else {
            g = (float) Math.pow((g + 0.055f) / 1.055f, 2.4f);
        }
        if (b <= 0.04045f) {
            b /= 12.92f;
        } else {
            b = (float) Math.pow((b + 0.055f) / 1.055f, 2.4f);
        }

        // Converts linear RGB to CIE XYZ with the sRGB matrix; for white (r=g=b=1) this gives
        // y=1.0.
        float x = 0.4124f * r + 0.3576f * g + 0.1805f * b;
        float y = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        float z = 0.0193f * r + 0.1192f * g + 0.9505f * b;

        // The D65 reference white normalises XYZ so that white gives ratios close to 1.
        float xn = 0.95047f;
        float yn = 1.0f;
        float zn = 1.08883f;

        float xr = x / xn;
        float yr = y / yn;
        float zr = z / zn;

        float fx, fy, fz;
        // The CIELAB cube-root function has a linear segment near zero; for black, xr=0 gives
        // f=16/116, which makes L exactly 0.
        if (xr > 0.008856f) {
            fx = (float) Math.pow(xr, 1 / 3.0f);
        } else {
            fx = (7.787f * xr + 16 / 116.0f);
        }
        if (yr > 0.008856f) {
            fy = (float) Math.pow(yr, 1 / 3.0f);
        } else {
            fy = (7.787f * yr + 16 / 116.0f);
        }
        if (zr > 0.008856f) {
            fz = (float) Math.pow(zr, 1 / 3.0f);
        } else {
            fz = (7.787f * zr + 16 / 116.0f);
        }

        // L runs from 0 for black to 100 for white, while a and b are signed axes that are 0 for
        // grays.
        lab[0] = 116.0f * fy - 16;
        lab[1] = 500.0f * (fx - fy);
        lab[2] = 200.0f * (fy - fz);
    }
}
