/*
 * A ScrollView that sends its single scroll-change callback out to a list of listeners. It keeps
 * at most one FolderScrollBar and one Folder in that list, and closes the open folder on a single
 * tap. It also exposes the protected vertical range and extent computations that FolderScrollBar
 * uses to size its thumb.
 */
package net.ixlalor.h2launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class FolderScrollView extends ScrollView {

    private GestureDetector mGestureDetector;

    public FolderScrollView(Context context) {
        super(context);

        init();
    }

    public FolderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FolderScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // This takes the view's one built-in listener slot. Any later setOnScrollChangeListener
        // call would replace the fan-out, so other code should use addOnScrollChangeListener. Null
        // entries are skipped.
        setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                for (OnScrollChangeListener listener : mListeners) {
                    if (listener != null) {
                        listener.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY);
                    }
                }
            }
        });
        // The cast requires the view's context to be the Launcher activity. Any other context
        // throws when a tap is detected.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ((Launcher) getContext()).closeFolder();
                return true;
            }
        });
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    /**
     * This is initialised before the constructor body runs init, so the fan-out listener always
     * sees a list.
     */
    private final List<OnScrollChangeListener> mListeners = new ArrayList<>();

    /**
     * Earlier listeners of the same kind are removed before the new one is added, so
     * re-registering a bar or folder does not deliver each scroll twice. Listeners of any other
     * type are simply appended, duplicates included.
     */
    public void addOnScrollChangeListener(OnScrollChangeListener listener) {
        if (listener instanceof FolderScrollBar) {
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                OnScrollChangeListener l = mListeners.get(i);
                if (l instanceof FolderScrollBar) {
                    mListeners.remove(l);
                }
            }
        }
        if (listener instanceof Folder) {
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                OnScrollChangeListener l = mListeners.get(i);
                if (l instanceof Folder) {
                    mListeners.remove(l);
                }
            }
        }
        mListeners.add(listener);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event but its result is ignored, so scrolling and flinging still
        // go through ScrollView's own handling.
        mGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
