package net.ixlalor.h2launcher;

/**
 * Receives notifications about Launcher transitions.
 */
public interface LauncherTransitionable {
    /**
     * Notification from the Launcher that a transition is about to start.
     */
    void onLauncherTransitionPrepare(Launcher l, boolean animated, boolean toWorkspace);

    /**
     * Notification from the Launcher that a transition is starting.
     */
    void onLauncherTransitionStart(Launcher l, boolean animated, boolean toWorkspace);

    /**
     * Notification from the Launcher that a transition has progressed.
     */
    void onLauncherTransitionStep(Launcher l, float t);

    /**
     * Notification from the Launcher that a transition is ending.
     */
    void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace);
}
