package net.ixlalor.h2launcher.quickpage.rebound;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Owns the springs and the frame loop that advances them. The loop is the served rebound
 * system's; its integrate events are handed on to this app's {@link SpringSystemListener}s.
 */
public class BaseSpringSystem {

    private final com.facebook.rebound.BaseSpringSystem mSystem;
    private final CopyOnWriteArraySet<SpringSystemListener> mListeners = new CopyOnWriteArraySet<>();

    protected BaseSpringSystem(com.facebook.rebound.BaseSpringSystem system) {
        mSystem = system;
        mSystem.addListener(new com.facebook.rebound.SpringSystemListener() {
            @Override
            public void onBeforeIntegrate(com.facebook.rebound.BaseSpringSystem springSystem) {
                for (SpringSystemListener listener : mListeners) {
                    listener.onBeforeIntegrate(BaseSpringSystem.this);
                }
            }

            @Override
            public void onAfterIntegrate(com.facebook.rebound.BaseSpringSystem springSystem) {
                for (SpringSystemListener listener : mListeners) {
                    listener.onAfterIntegrate(BaseSpringSystem.this);
                }
            }
        });
    }

    /**
     * True while no spring of this system is moving.
     */
    public boolean getIsIdle() {
        return mSystem.getIsIdle();
    }

    public Spring createSpring() {
        return new Spring(mSystem.createSpring());
    }

    public void addSpringSystemListener(SpringSystemListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("newListener is required");
        }
        mListeners.add(listener);
    }

    public void removeSpringSystemListener(SpringSystemListener listener) {
        mListeners.remove(listener);
    }
}
