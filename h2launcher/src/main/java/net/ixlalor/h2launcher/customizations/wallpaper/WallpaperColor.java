/*
 * Holds a wallpaper color choice (a palette index, a packed color int and a blur flag) and
 * converts it to and from a small JSON object. deserialize returns null when the text fails to
 * parse or lacks either the index or the color; a missing blur flag falls back to the same default
 * the constructors use. equals and hashCode cover all three fields, so the same color with blur on
 * and blur off counts as two different values.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperColor {
    /**
     * deserialize substitutes these sentinels for an absent key, so a stored value equal to either
     * one is also rejected.
     */
    public static final int INVALID_INDEX = Integer.MIN_VALUE;
    public static final int INVALID_COLOR = Integer.MIN_VALUE;

    private static final String KEY_INDEX = "index";
    private static final String KEY_RGB = "rgb";
    private static final String KEY_BLUR_ENABLED = "blur_enabled";

    /**
     * Read once when the class loads, so the two-argument constructor and JSON without the flag
     * both end up with the same default.
     */
    private static final boolean DEFAULT_BLUR_ENABLED = BlurWallpaperSettings.emptySettings().blurEnabled;

    public int rgb;
    public int index;
    public boolean blurEnabled = DEFAULT_BLUR_ENABLED;

    public WallpaperColor(int index, int color) {
        this.rgb = color;
        this.index = index;
    }

    public WallpaperColor(int index, int color, boolean blurEnabled) {
        this.rgb = color;
        this.index = index;
        this.blurEnabled = blurEnabled;
    }

    public void setBlurEnabled(boolean enabled) {
        this.blurEnabled = enabled;
    }

    @Override
    public String toString() {
        // The hex has no padding or prefix, so rgb -1 prints as "ffffffff".
        return String.format(Locale.US, "rgb=%s, index=%d", Integer.toHexString(rgb), index);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WallpaperColor)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        WallpaperColor other = (WallpaperColor) obj;
        if (this.rgb != other.rgb || this.index != other.index ||
                this.blurEnabled != other.blurEnabled) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: rgb 1, index 2 and blur on give (1*31+2)*31+1 = 1024.
        int result = rgb;
        result = 31 * result + index;
        result = 31 * result + (blurEnabled ? 1 : 0);
        return result;
    }

    public static WallpaperColor deserialize(String str) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        int index = jsonObj.optInt(KEY_INDEX, WallpaperColor.INVALID_INDEX);
        int rgb = jsonObj.optInt(KEY_RGB, WallpaperColor.INVALID_COLOR);
        boolean blurEnabled = jsonObj.optBoolean(KEY_BLUR_ENABLED, DEFAULT_BLUR_ENABLED);

        WallpaperColor wc = null;
        if (index != INVALID_INDEX && rgb != INVALID_COLOR) {
            wc = new WallpaperColor(index, rgb, blurEnabled);
        }
        return wc;
    }

    public String serialize() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_INDEX, index);
            obj.put(KEY_RGB, rgb);
            obj.put(KEY_BLUR_ENABLED, blurEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }
}
