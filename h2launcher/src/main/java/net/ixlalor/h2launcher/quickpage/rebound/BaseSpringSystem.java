package net.ixlalor.h2launcher.quickpage.rebound;

/**
 * Owns the springs and the frame loop that advances them. The loop is the served rebound
 * system's.
 */
public class BaseSpringSystem {

    private final com.facebook.rebound.BaseSpringSystem mSystem;

    protected BaseSpringSystem(com.facebook.rebound.BaseSpringSystem system) {
        mSystem = system;
    }

    public Spring createSpring() {
        return new Spring(mSystem.createSpring());
    }
}
