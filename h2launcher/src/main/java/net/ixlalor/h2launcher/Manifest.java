/*
 * Holds permission name strings, grouped in a nested permission class. One name uses the
 * com.android.launcher prefix; the others use this package's prefix.
 */
package net.ixlalor.h2launcher;

/**
 * Permission names used by the launcher.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The only name here that sits outside this package's namespace.
         */
        public static final String INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
        public static final String READ_SETTINGS = "net.ixlalor.h2launcher.permission.READ_SETTINGS";
        public static final String RECEIVE_FIRST_LOAD_BROADCAST = "net.ixlalor.h2launcher.permission.RECEIVE_FIRST_LOAD_BROADCAST";
        public static final String RECEIVE_LAUNCH_BROADCASTS = "net.ixlalor.h2launcher.permission.RECEIVE_LAUNCH_BROADCASTS";
        public static final String SET_WALLPAPER = "net.ixlalor.h2launcher.permission.SET_WALLPAPER";
        public static final String WRITE_SETTINGS = "net.ixlalor.h2launcher.permission.WRITE_SETTINGS";
        public static final String NOTE = "net.ixlalor.h2launcher.permission.NOTE";
    }
}
