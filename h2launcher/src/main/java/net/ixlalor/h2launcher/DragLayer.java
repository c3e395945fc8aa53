/*
 * Gives each touch controller, in the order added, a chance to intercept. The first controller
 * that claims a gesture becomes active and receives the rest of that gesture in onTouchEvent.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.ixlalor.h2launcher.util.TouchController;

/**
 * Holds the home screen's views and lets touch controllers (the folders transition) take a
 * gesture before the views under it.
 */
public class DragLayer extends InsettableFrameLayout {

    private final ArrayList<TouchController> mControllers = new ArrayList<>();
    private TouchController mActiveController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps a second finger from being sent to a different child than the first.
        setMotionEventSplittingEnabled(false);
    }

    public void addTouchController(TouchController controller) {
        mControllers.add(controller);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Cleared at each new gesture, so a controller from the last gesture gets no more events.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mActiveController = null;
        }
        for (TouchController controller : mControllers) {
            if (controller.onControllerInterceptTouchEvent(ev)) {
                mActiveController = controller;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mActiveController != null) {
            // The active controller's result decides whether the gesture is consumed.
            return mActiveController.onControllerTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }
}
