package net.ixlalor.h2launcher.quickpage.rebound;

/**
 * Spring system driven by the display frames (Choreographer) of the calling thread.
 */
public class SpringSystem extends BaseSpringSystem {

    private SpringSystem(com.facebook.rebound.SpringSystem system) {
        super(system);
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread.
     */
    public static SpringSystem create() {
        return new SpringSystem(com.facebook.rebound.SpringSystem.create());
    }
}
