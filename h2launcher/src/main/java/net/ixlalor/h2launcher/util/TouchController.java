/*
 * Contract for a component that handles touch events and may intercept them.
 */
package net.ixlalor.h2launcher.util;

import android.view.MotionEvent;

public interface TouchController {

    boolean onControllerTouchEvent(MotionEvent ev);

    boolean onControllerInterceptTouchEvent(MotionEvent ev);
}
