package net.ixlalor.h2launcher.quickpage.rebound;

/**
 * Tension and friction of a spring. Values given in Origami units are converted by the served
 * rebound library, which also runs the physics.
 */
public class SpringConfig {

    final com.facebook.rebound.SpringConfig mConfig;

    private SpringConfig(com.facebook.rebound.SpringConfig config) {
        mConfig = config;
    }

    public static SpringConfig fromOrigamiTensionAndFriction(double tension, double friction) {
        return new SpringConfig(
                com.facebook.rebound.SpringConfig.fromOrigamiTensionAndFriction(tension, friction));
    }
}
