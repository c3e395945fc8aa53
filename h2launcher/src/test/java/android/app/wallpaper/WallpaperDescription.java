package android.app.wallpaper;

/**
 * Test-only: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which the
 * SDK 35 android-all jar lacks; without it WallpaperManager can't load under Robolectric.
 */
public final class WallpaperDescription {
}
