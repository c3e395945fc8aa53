package net.ixlalor.h2launcher.customizations.wallpaper;

import android.graphics.Color;

import java.util.Locale;

import net.ixlalor.h2launcher.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the blur live wallpaper draws on top of files/wallpaper: the colour mask, the blur and the
 * orientation of the image. Stored as a JSON string in Settings.Global by PreferencesHelper.
 */
public class BlurWallpaperSettings {
    private static final String TAG = BlurWallpaperSettings.class.getSimpleName();

    private static final String KEY_BLUR_ENABLED = "blur_enabled";
    private static final String KEY_MASK_COLOR = "mask_color";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_SCROLL_MODE = "scroll_mode";
    private static final String KEY_NOTIFY = "notify";

    /**
     * The image follows the home screen pages when it is wider than the screen; with any other
     * scroll mode it stays centred.
     */
    public static final int SCROLL_MODE_FOLLOW_PAGES = 0;

    public boolean blurEnabled;
    /** Color.TRANSPARENT (0) means no mask. */
    public int maskColor;
    /** 0 = portrait, 1 = landscape. */
    public int orientation;
    public int scrollMode;
    /** Whether the writer announced the change by the BLUR_WALLPAPER_SETTINGS_CHANGED broadcast. */
    public boolean notify;

    public static BlurWallpaperSettings emptySettings() {
        BlurWallpaperSettings settings = new BlurWallpaperSettings();
        settings.blurEnabled = false;
        settings.maskColor = Color.TRANSPARENT;
        settings.orientation = 0;
        settings.scrollMode = SCROLL_MODE_FOLLOW_PAGES;
        settings.notify = false;
        return settings;
    }

    /**
     * Missing keys keep the values of {@link #emptySettings()}; a malformed string gives the empty
     * settings.
     */
    public static BlurWallpaperSettings deserialize(String value) {
        BlurWallpaperSettings settings = emptySettings();
        if (value == null) {
            return settings;
        }
        try {
            JSONObject jso = new JSONObject(value);
            settings.blurEnabled = jso.optBoolean(KEY_BLUR_ENABLED, settings.blurEnabled);
            settings.maskColor = jso.optInt(KEY_MASK_COLOR, settings.maskColor);
            settings.orientation = jso.optInt(KEY_ORIENTATION, settings.orientation);
            settings.scrollMode = jso.optInt(KEY_SCROLL_MODE, settings.scrollMode);
            settings.notify = jso.optBoolean(KEY_NOTIFY, settings.notify);
        } catch (JSONException e) {
            Logger.e(TAG, "cannot parse blur wallpaper settings: %s", value);
        }
        return settings;
    }

    public String serialize() {
        JSONObject jso = new JSONObject();
        try {
            jso.put(KEY_BLUR_ENABLED, blurEnabled);
            jso.put(KEY_MASK_COLOR, maskColor);
            jso.put(KEY_ORIENTATION, orientation);
            jso.put(KEY_SCROLL_MODE, scrollMode);
            jso.put(KEY_NOTIFY, notify);
        } catch (JSONException e) {
            Logger.e(TAG, "cannot serialize blur wallpaper settings: %s", e.getMessage());
            return "";
        }
        return jso.toString();
    }

    /**
     * Compares what the wallpaper draws; {@link #notify} is not part of it.
     */
    public boolean theSameAs(BlurWallpaperSettings other) {
        return other != null
                && blurEnabled == other.blurEnabled
                && maskColor == other.maskColor
                && orientation == other.orientation
                && scrollMode == other.scrollMode;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "blurEnabled=%b, maskColor=%s, orientation=%d, scrollMode=%d, notify=%b",
                blurEnabled, Integer.toHexString(maskColor), orientation, scrollMode, notify);
    }
}
