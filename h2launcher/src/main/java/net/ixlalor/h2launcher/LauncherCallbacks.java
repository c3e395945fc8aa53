package net.ixlalor.h2launcher;

/**
 * Hooks that a launcher extension may supply to the home activity. A null answer means "use the
 * launcher's own default".
 */
public interface LauncherCallbacks {

    /**
     * The search bar controller of the apps view, or null for the apps view's own default.
     */
    Object getAllAppsSearchBarController();
}
