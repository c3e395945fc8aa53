/*
 * Creates one EdgeEffect per edge slot on the first pull, feeds later pulls to it and asks the
 * list for animation frames; onDrawOver then turns and shifts the canvas so each glow, which
 * EdgeEffect draws along a top edge, lands on its own edge. The expected order is start() to
 * register the decoration, pulls and releases while dragging, then finish() to unregister and drop
 * the glows, so the next pull sizes new ones from the list's current size.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

import android.graphics.Canvas;
import android.widget.EdgeEffect;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

/**
 * Draws the overscroll glow at two opposite edges of the list while an item is dragged against
 * them. Subclasses say which edges: {@link #getEdgeDirection(int)} maps edge 0 and 1 to a
 * direction (0 left, 1 top, 2 right, 3 bottom).
 */
abstract class BaseEdgeEffectDecorator extends RecyclerView.ItemDecoration {

    private static final int EDGE_LEFT = 0;
    private static final int EDGE_TOP = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_BOTTOM = 3;

    private final RecyclerView mRecyclerView;
    /**
     * Slot 0 is the first edge and slot 1 the second; getEdgeDirection turns a slot into a
     * direction.
     */
    private final EdgeEffect[] mGlows = new EdgeEffect[2];
    private boolean mStarted;

    public BaseEdgeEffectDecorator(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    protected abstract int getEdgeDirection(int no);

    /**
     * Starts drawing (adds this decoration to the list).
     */
    public void start() {
        // The flag keeps adding and removing paired, so the decoration is never registered twice.
        if (!mStarted) {
            mRecyclerView.addItemDecoration(this);
            mStarted = true;
        }
    }

    /**
     * Stops drawing and forgets the glows.
     */
    public void finish() {
        if (mStarted) {
            mRecyclerView.removeItemDecoration(this);
            mStarted = false;
        }
        // Glows are cleared even when the decoration was not started, so a later pull always
        // creates fresh ones.
        for (int i = 0; i < mGlows.length; i++) {
            if (mGlows[i] != null) {
                mGlows[i].finish();
                mGlows[i] = null;
            }
        }
    }

    /**
     * @param deltaDistance the pull as a share of the list size (0..1)
     */
    public void pullFirstEdge(float deltaDistance) {
        pull(0, deltaDistance);
    }

    public void pullSecondEdge(float deltaDistance) {
        pull(1, deltaDistance);
    }

    public void releaseBothGlows() {
        boolean needsInvalidate = false;
        for (EdgeEffect glow : mGlows) {
            if (glow != null) {
                glow.onRelease();
                // onRelease starts the glow receding; more frames are requested only if some glow
                // is still animating afterwards.
                needsInvalidate |= !glow.isFinished();
            }
        }
        if (needsInvalidate) {
            mRecyclerView.postInvalidateOnAnimation();
        }
    }

    private void pull(int no, float deltaDistance) {
        if (mGlows[no] == null) {
            mGlows[no] = new EdgeEffect(mRecyclerView.getContext());
            final int direction = getEdgeDirection(no);
            // Top and bottom glows lie along a horizontal edge and take the content size as is;
            // left and right glows are drawn on a rotated canvas, so width and height swap, e.g.
            // 300x500 content gives (300, 500) for top and (500, 300) for left.
            final boolean horizontal = direction == EDGE_TOP || direction == EDGE_BOTTOM;
            final int width = mRecyclerView.getMeasuredWidth() - mRecyclerView.getPaddingLeft()
                    - mRecyclerView.getPaddingRight();
            final int height = mRecyclerView.getMeasuredHeight() - mRecyclerView.getPaddingTop()
                    - mRecyclerView.getPaddingBottom();
            if (horizontal) {
                mGlows[no].setSize(width, height);
            } else {
                mGlows[no].setSize(height, width);
            }
        }
        // The size is fixed when the glow is created; a list resized during a drag keeps the old
        // glow size until finish().
        mGlows[no].onPull(deltaDistance);
        mRecyclerView.postInvalidateOnAnimation();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        boolean needsInvalidate = false;
        for (int i = 0; i < mGlows.length; i++) {
            // Finished glows are skipped; each drawn glow reports whether it needs further frames.
            if (mGlows[i] != null && !mGlows[i].isFinished()) {
                needsInvalidate |= drawGlow(c, parent, getEdgeDirection(i), mGlows[i]);
            }
        }
        if (needsInvalidate) {
            parent.postInvalidateOnAnimation();
        }
    }

    private static boolean drawGlow(Canvas c, RecyclerView parent, int direction, EdgeEffect glow) {
        final int save = c.save();
        final int width = parent.getWidth();
        final int height = parent.getHeight();
        // Each case rotates the canvas so the glow's drawing edge faces inward from the chosen
        // side, then shifts it by that side's padding; an unknown direction draws unrotated at the
        // origin.
        switch (direction) {
            case EDGE_LEFT:
                c.rotate(-90);
                c.translate(-height + parent.getPaddingBottom(), parent.getPaddingLeft());
                break;
            case EDGE_TOP:
                c.translate(parent.getPaddingLeft(), parent.getPaddingTop());
                break;
            case EDGE_RIGHT:
                c.rotate(90);
                c.translate(parent.getPaddingTop(), -width + parent.getPaddingRight());
                break;
            case EDGE_BOTTOM:
                c.rotate(180);
                c.translate(-width + parent.getPaddingRight(), -height + parent.getPaddingBottom());
                break;
            default:
                break;
        }
        final boolean more = glow.draw(c);
        // Restoring undoes the rotation and shift so the next glow and later decorations draw on
        // an untouched canvas.
        c.restoreToCount(save);
        return more;
    }
}
