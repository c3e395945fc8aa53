/*
 * Draws a thin vertical scrollbar beside a FolderScrollView and fades it in and out. The scroll
 * view notifies it through onScrollChange once setFolderScrollView has registered it, and that
 * call must come before any scroll or notify call, since those read mFolderScrollView. mState
 * tracks the visibility and fade, and the animator listeners set it when each fade ends. Folder
 * events go through showScrollBarDelay, which posts mShowScrollBarRunnable on the view's handler.
 */
package net.ixlalor.h2launcher;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class FolderScrollBar extends View implements View.OnScrollChangeListener {

    private FolderScrollView mFolderScrollView;
    private Point mThumbPosition = new Point(0, 0);
    private int mThumbHeight;
    private Paint mTrack;
    private Paint mThumb;

    /**
     * Auto-hide delay in milliseconds. It is used only when ENABLE_AUTO_HIDE is true.
     */
    private static final int AUTO_HIDE_DELAY = 1500;
    private static final boolean ENABLE_AUTO_HIDE = false;
    /**
     * Fade length in milliseconds, 225 after the subtraction, used for both fade-in and fade-out.
     */
    private static final int FADE_DURATION = 255 - 30;

    /**
     * Holds a show request made while the view was detached, so onAttachedToWindow can replay it.
     * Only the latest request is kept.
     */
    private Runnable mPendingRunnable = null;
    private final Runnable mHideRunnable;

    /**
     * HIDE means nothing is drawn. Both animation states still draw, so the fade stays visible.
     */
    private enum State {
        SHOW,
        HIDE,
        PLAY_SHOW_ANIMATION,
        PLAY_HIDE_ANIMATION
    }

    private State mState = State.HIDE;

    public FolderScrollBar(Context context) {
        this(context, null, 0);
    }

    public FolderScrollBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderScrollBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final Resources resources = context.getResources();
        final Resources.Theme theme = context.getTheme();
        // The thumb has a fixed pixel height and does not scale with the content length.
        mThumbHeight = resources.getDimensionPixelSize(R.dimen.folder_scrollbar_thumb_height);
        mThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrack.setColor(resources.getColor(R.color.folder_content_scrollbar_track, theme));
        mThumb.setColor(resources.getColor(R.color.folder_content_scrollbar_thumb, theme));
        // Fades alpha to 0. Only the end callback moves the state to HIDE, so onDraw keeps drawing
        // while the fade is still running.
        mHideRunnable = new Runnable() {
            @Override
            public void run() {
                mState = State.PLAY_HIDE_ANIMATION;
                animate().setDuration(FADE_DURATION).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mState = State.HIDE;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        };
    }

    /**
     * Registering through addOnScrollChangeListener replaces any bar that was registered before.
     * Calling this again does not leave two bars listening.
     */
    public void setFolderScrollView(FolderScrollView scrollView) {
        mFolderScrollView = scrollView;
        mFolderScrollView.addOnScrollChangeListener(this);
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // A fade-out that is still running counts as hidden here, so scrolling during the fade
        // reverses it into a fade-in. If the content fits, the bar is not shown.
        if ((mState == State.HIDE || mState == State.PLAY_HIDE_ANIMATION) && shouldShowScrollBar()) {
            playShowAnimation();
        }
        updateThumbPosition();
        postAutoHideDelayed();
    }

    private void postAutoHideDelayed() {
        if (ENABLE_AUTO_HIDE) {
            removeCallbacks(mHideRunnable);
            postDelayed(mHideRunnable, AUTO_HIDE_DELAY);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The track fills the whole view. The thumb spans the full width, from mThumbPosition.y
        // down by mThumbHeight.
        if (mState != State.HIDE) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mTrack);
            canvas.drawRect(0, mThumbPosition.y, getWidth(), mThumbPosition.y + mThumbHeight, mThumb);
        }
    }

    /**
     * Maps scrollY onto the free track length. Example: with scrollY 100, view height 200, thumb
     * 40, range 1000 and extent 200, y is 100*160/800 = 20. The divisor is never zero, because
     * shouldShowScrollBar requires extent < range.
     */
    private void updateThumbPosition() {
        int y = 0;
        if (shouldShowScrollBar()) {
            y = (mFolderScrollView.getScrollY() * (getHeight() - mThumbHeight))
                    / (mFolderScrollView.getVerticalScrollRange()
                    - mFolderScrollView.getVerticalScrollExtent());
        }

        if (mThumbPosition.y != y) {
            mThumbPosition.set(0, y);
            // Only redraws when the bar is visible. A hidden bar just stores the position for its
            // next draw.
            if (mState != State.HIDE) {
                invalidate();
            }
        }
    }

    /**
     * True only when the content is taller than the visible area. An extent of 0, as before
     * layout, gives false.
     */
    private boolean shouldShowScrollBar() {
        return mFolderScrollView.getVerticalScrollExtent() > 0
                && mFolderScrollView.getVerticalScrollExtent()
                < mFolderScrollView.getVerticalScrollRange();
    }

    private void showScrollBarDelay(long delayTime) {
        // Removing first means that repeated calls leave only one pending show, at the latest
        // delay.
        removeCallbacks(mShowScrollBarRunnable);
        postDelayed(mShowScrollBarRunnable, delayTime);
        postAutoHideDelayed();
    }

    private void playShowAnimation() {
        if (!isAttachedToWindow()) {
            // Animating a detached view would be lost, so the request is deferred until attach.
            mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    playShowAnimation();
                }
            };
            return;
        }
        mState = State.PLAY_SHOW_ANIMATION;
        // Forces a frame so onDraw sees the non-HIDE state while alpha rises from its current
        // value.
        postInvalidateOnAnimation();
        animate().setDuration(FADE_DURATION).alpha(1.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mState = State.SHOW;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    private static final long SHOW_SCROLL_BAR_DELAY = 300;

    /**
     * Runs after the delay, so the scroll range reflects the folder's layout. The thumb position
     * is refreshed even when the bar stays hidden.
     */
    private Runnable mShowScrollBarRunnable = new Runnable() {
        @Override
        public void run() {
            if ((mState == State.HIDE || mState == State.PLAY_HIDE_ANIMATION)
                    && shouldShowScrollBar()) {
                playShowAnimation();
                postAutoHideDelayed();
            }
            updateThumbPosition();
        }
    };

    public void notifyFolderOpen() {
        showScrollBarDelay(SHOW_SCROLL_BAR_DELAY);
    }

    public void notifyFolderRearrange(boolean rearrange) {
        if (rearrange) {
            showScrollBarDelay(0);
        }
    }

    public void notifyFolderItemChanged() {
        // Resets to hidden at alpha 0 first, so the bar fades in again from nothing instead of
        // continuing a previous fade.
        dismissScrollBar();
        showScrollBarDelay(0);
    }

    public void dismissScrollBar() {
        removeCallbacks(mHideRunnable);
        removeCallbacks(mShowScrollBarRunnable);
        animate().cancel();
        // Alpha is set directly, with no fade, so the bar disappears at once.
        setAlpha(0.0f);
        mState = State.HIDE;
    }

    void cancelShowScrollbarAnimation() {
        removeCallbacks(mShowScrollBarRunnable);
        animate().cancel();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mPendingRunnable != null) {
            post(mPendingRunnable);
            mPendingRunnable = null;
        }
    }

    /**
     * Reports visible only after the fade-in has finished. During either animation it returns
     * false.
     */
    @Override
    public boolean isShown() {
        return mState == State.SHOW;
    }
}
