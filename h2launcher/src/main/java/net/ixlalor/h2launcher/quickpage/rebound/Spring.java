package net.ixlalor.h2launcher.quickpage.rebound;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A damped spring moving its current value toward its end value. The integration is done by a
 * spring of the served rebound library; its events are handed on to this app's
 * {@link SpringListener}s with this spring as the argument.
 */
public class Spring {

    private final com.facebook.rebound.Spring mSpring;
    private final CopyOnWriteArraySet<SpringListener> mListeners = new CopyOnWriteArraySet<>();

    Spring(com.facebook.rebound.Spring spring) {
        mSpring = spring;
        mSpring.addListener(new com.facebook.rebound.SpringListener() {
            @Override
            public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                for (SpringListener listener : mListeners) {
                    listener.onSpringUpdate(Spring.this);
                }
            }

            @Override
            public void onSpringAtRest(com.facebook.rebound.Spring spring) {
                for (SpringListener listener : mListeners) {
                    listener.onSpringAtRest(Spring.this);
                }
            }

            @Override
            public void onSpringActivate(com.facebook.rebound.Spring spring) {
                for (SpringListener listener : mListeners) {
                    listener.onSpringActivate(Spring.this);
                }
            }

            @Override
            public void onSpringEndStateChange(com.facebook.rebound.Spring spring) {
                for (SpringListener listener : mListeners) {
                    listener.onSpringEndStateChange(Spring.this);
                }
            }
        });
    }

    public Spring setSpringConfig(SpringConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("springConfig is required");
        }
        mSpring.setSpringConfig(config.mConfig);
        return this;
    }

    public double getCurrentValue() {
        return mSpring.getCurrentValue();
    }

    /**
     * Jumps to the value and rests there: the end value becomes the same value.
     */
    public Spring setCurrentValue(double currentValue) {
        // The served spring tells the listeners at once (onSpringUpdate).
        mSpring.setCurrentValue(currentValue);
        return this;
    }

    /**
     * Sets the value the spring moves to; the system animates toward it frame by frame.
     */
    public Spring setEndValue(double endValue) {
        mSpring.setEndValue(endValue);
        return this;
    }

    public Spring addListener(SpringListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("newListener is required");
        }
        mListeners.add(listener);
        return this;
    }
}
