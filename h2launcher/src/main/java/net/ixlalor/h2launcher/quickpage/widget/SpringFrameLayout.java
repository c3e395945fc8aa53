package net.ixlalor.h2launcher.quickpage.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.ixlalor.h2launcher.quickpage.rebound.Spring;
import net.ixlalor.h2launcher.quickpage.rebound.SpringListener;

/**
 * Root of every quick page list item. The list's overscroll spring moves all of them together:
 * each one is shifted vertically by the spring's current value.
 */
public class SpringFrameLayout extends FrameLayout implements SpringListener {

    public SpringFrameLayout(Context context) {
        super(context);
    }

    public SpringFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        setTranslationY((float) spring.getCurrentValue());
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        setTranslationY((float) spring.getCurrentValue());
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }

    @Override
    public void onSpringChainUpdate(Spring spring, Spring below) {
    }
}
