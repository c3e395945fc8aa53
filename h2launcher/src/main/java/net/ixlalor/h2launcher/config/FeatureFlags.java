package net.ixlalor.h2launcher.config;

/**
 * Various flags used to enable/disable features in Launcher.
 */
public final class FeatureFlags {

    // Enable light status bar wallpaper aware flag
    public static final boolean LIGHT_STATUS_BAR = false;
}
