/*
 * Picks an accent colour from system settings: oem_black_mode selects white mode (0, also used
 * when the setting is absent) or black mode (1), each reading a colour string from its own setting
 * with the given resource as fallback. Any other value returns the resource colour.
 */
package net.ixlalor.h2launcher.util;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;

public class ThemeUtils {

	public static int getThemeColor(Context context, int colorId) {
	    switch (Settings.System.getInt(context.getContentResolver(), "oem_black_mode", 0)) {
	        case 0:
	            return getThemeWhiteAccentColor(context, colorId);

            case 1:
                return getThemeBlackAccentColor(context, colorId);

            default:
                return context.getColor(colorId);
        }
    }
    public static int getThemeWhiteAccentColor(Context context, int iDefaultColor) {
        return getThemeAccentColor(context, iDefaultColor, "oem_white_mode_accent_color");
    }

    public static int getThemeBlackAccentColor(Context context, int iDefaultColor) {
        return getThemeAccentColor(context, iDefaultColor, "oem_black_mode_accent_color");
    }

    private static int getThemeAccentColor(Context context, int iDefaultColor, String themeModeKey) {
        String value = Settings.System.getString(context.getContentResolver(), themeModeKey);
        // Color.parseColor throws IllegalArgumentException for an unparsable string, and that
        // reaches the caller.
        return value == null ? context.getColor(iDefaultColor) : Color.parseColor(value);
    }

}
