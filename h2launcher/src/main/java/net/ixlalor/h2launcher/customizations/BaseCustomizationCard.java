/*
 * A bottom card that the user drags up and down between a collapsed and an expanded height, each a
 * fixed fraction of the screen height. A subclass supplies the content and may also supply a
 * scrollable view inside it. The constructor makes the card its full expanded height and uses a
 * negative bottom margin so only the collapsed part shows. It then creates a DragHelper whose
 * callback turns the card's top into mSlideOffset (0 collapsed, 1 expanded). dispatchTouchEvent
 * decides on each move whether the scrollable view or the drag helper gets the gesture, and
 * onInterceptTouchEvent and onTouchEvent feed the helper. The pager drives the card from outside
 * through onPageScrolled, onPageIdle and the show/leave callbacks.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.util.ScrimUtil;

public abstract class BaseCustomizationCard extends LinearLayout {

    /**
     * onPageScrolled treats a page scroll within this distance of 1 as fully scrolled away.
     */
    private static final float CUTOFF_THRESHOLD = 0.01f;
    private static final float DRAG_HELPER_SENSITIVITY = 2.0f;

    /**
     * These are fractions of the screen height, and their difference is the slide range. On a 1920
     * px screen the card is about 933 px tall, shows about 678 px when collapsed and slides 255
     * px.
     */
    protected static final float CARD_COLLAPSED_FRACTION = 0.353125f;
    protected static final float CARD_EXPANDED_FRACTION = 0.4859375f;
    protected static final float DISABLED_VIEW_ALPHA = 0.26f;

    TextView mTitle;
    ViewGroup mContent;
    View mCard;
    View mHeaderShadow;

    Launcher mLauncher;
    private DragHelper mDragHelper;
    /**
     * Watches the subclass's scrollable view so the header shadow follows its scroll position.
     * dispatchTouchEvent also asks it how far that view can scroll.
     */
    private ScrollableViewHelper mScrollableViewHelper = new ScrollableViewHelper();

    /**
     * This is the visible height when collapsed, not the full card height; computePanelTopPosition
     * measures from it.
     */
    private int mCardHeight;
    private int mSlideRange;
    /**
     * Must be set through setCardContainer before touches arrive, because onTouchEvent and the
     * drag callback dereference it.
     */
    BaseCardContainer mContainer;
    /**
     * Read from the display metrics and used by isSlideEnabled to tell whether the bottommost
     * content reaches past the screen bottom.
     */
    private int mScreenHeight;
    /**
     * Written by the drag callback on every position change, and read to decide snapping, touch
     * routing and whether sliding is allowed.
     */
    private float mSlideOffset;
    private boolean mEnabled = true;
    /**
     * The last scroll value given by the pager. A released drag only settles while this is 0, that
     * is, while the page is centred.
     */
    private float mPagePosition = 0.0f;
    /**
     * Set when a move turns out to be horizontal or starts outside the card. dispatchTouchEvent
     * then bypasses sliding until the next ACTION_DOWN.
     */
    private boolean mIsUnableToDrag;
    /**
     * Down-point coordinates relative to this view, recorded in onInterceptTouchEvent and reused
     * by dispatchTouchEvent for hit tests.
     */
    private float mInitialMotionX;
    private float mInitialMotionY;
    /**
     * True while the scrollable view owns the current gesture. onInterceptTouchEvent then cancels
     * the helper and lets children have the events.
     */
    private boolean mIsScrollableViewHandlingTouch;
    private float mPrevMotionY;

    public BaseCustomizationCard(Context context) {
        this(context, null);
    }

    public BaseCustomizationCard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCustomizationCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The context has to be a Launcher, otherwise this cast throws.
        mLauncher = (Launcher) context;

        inflate(context, R.layout.customization_card, this);

        mTitle = (TextView) findViewById(R.id.title);
        mContent = (LinearLayout) findViewById(R.id.content);
        if (mContent != null) {
            // getContentView runs inside this constructor, so a subclass's own field initializers
            // have not run yet when it is called.
            View view = getContentView();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mContent.addView(view, lp);
        }

        int screenHeight = Utilities.getScreenDimensions(getContext(), true).y;

        mCard = findViewById(R.id.card);
        if (mCard != null) {
            Drawable background = mCard.getBackground();
            if (background != null) {
                int backgroundColorNormal =
                        context.getColor(R.color.customization_card_background_color);
                // SRC_ATOP tints the background's existing shape with the card colour.
                background.setColorFilter(backgroundColorNormal, PorterDuff.Mode.SRC_ATOP);
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCard.getLayoutParams();
            // The card is laid out at its expanded height. The negative margin, equal to the slide
            // range, pushes the extra part below the parent's bottom edge so the collapsed part is
            // what shows.
            lp.height = (int) (screenHeight * CARD_EXPANDED_FRACTION);
            lp.bottomMargin = (int) (screenHeight * (CARD_EXPANDED_FRACTION - CARD_COLLAPSED_FRACTION) * -1);
        }

        mHeaderShadow = findViewById(R.id.header_shadow);
        if (mHeaderShadow != null) {
            Drawable shadowDrawable = ScrimUtil.makeCubicGradientScrimDrawable(
                    getContext().getColor(R.color.customization_header_shadow_color), 2, Gravity.TOP);
            mHeaderShadow.setBackground(shadowDrawable);
        }

        View scrollableView = getScrollableView();
        if (scrollableView != null) {
            mScrollableViewHelper.monitorTopScrolled(scrollableView,
                    new ScrollableViewHelper.OnScrollListener() {
                        @Override
                        public void onScroll(int scrollPosition) {
                            // The header shadow shows whenever the content is scrolled away from
                            // its top.
                            setHeaderShadowVisible(scrollPosition != 0);
                        }
                    });
        }

        // These use the same formulas as the layout params above, so computePanelTopPosition
        // matches the laid-out card.
        mCardHeight = (int) (screenHeight * CARD_COLLAPSED_FRACTION);
        mSlideRange = (int) (screenHeight * (CARD_EXPANDED_FRACTION - CARD_COLLAPSED_FRACTION));
        mDragHelper = DragHelper.create(this, DRAG_HELPER_SENSITIVITY, new DragHelperCallback());

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager) mLauncher.getSystemService(Context.WINDOW_SERVICE);
        winMgr.getDefaultDisplay().getMetrics(metrics);
        mScreenHeight = metrics.heightPixels;
    }

    /**
     * Gives the same collapsed height as an instance would, for callers that only have a Context.
     */
    public static int getCollapsedHeight(Context context) {
        return (int) (Utilities.getScreenDimensions(context, true).y *
                BaseCustomizationCard.CARD_COLLAPSED_FRACTION);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // This only records the flag and does not change the View's own enabled state. A disabled
        // card intercepts and consumes every touch, so its children receive none.
        mEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mEnabled) {
            return true;
        }

        if (mDragHelper == null) {
            return super.onInterceptTouchEvent(ev);
        }

        // Once the scrollable view owns the gesture, the helper must not start a drag underneath
        // it.
        if (mIsScrollableViewHandlingTouch) {
            mDragHelper.cancel();
            return false;
        }

        final int action = ev.getActionMasked();
        final float x = ev.getX();
        final float y = ev.getY();
        // These are distances from the down point, so they are only meaningful after an
        // ACTION_DOWN has been seen.
        final float adx = Math.abs(x - mInitialMotionX);
        final float ady = Math.abs(y - mInitialMotionY);
        final int slop = mDragHelper.getTouchSlop();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mIsUnableToDrag = false;
                mInitialMotionX = x;
                mInitialMotionY = y;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // A move that is past the slop and more horizontal than vertical, or a gesture
                // that began outside the card, gives up sliding for the rest of the gesture.
                // Horizontal swipes are then left to the parent.
                if ((ady > slop && adx > ady) || !isViewUnder(mCard, (int) mInitialMotionX,
                        (int) mInitialMotionY)) {
                    mDragHelper.cancel();
                    mIsUnableToDrag = true;
                    return false;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // On release during a drag, the helper gets the event directly so it can settle
                // the card, and the event is consumed.
                if (mDragHelper.isDragging()) {
                    mDragHelper.processTouchEvent(ev);
                    return true;
                }
                break;
            }
        }

        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // A disabled card, or one whose container is not showing, swallows the event without
        // sliding.
        if (!mEnabled || !mContainer.isShowing()) {
            return true;
        }

        if (!isSlideEnabled() || mDragHelper == null) {
            return super.onTouchEvent(ev);
        }

        boolean wantTouchEvents = true;
        // Any exception from the helper is swallowed and the event is reported as unhandled.
        try {
            mDragHelper.processTouchEvent(ev);
        } catch (Exception ignored) {
            wantTouchEvents = false;
        }

        return wantTouchEvents;
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        final int action = ev.getActionMasked();
        // When sliding is off, or the gesture was already rejected, the helper is cancelled and
        // children get normal dispatch.
        if (!isSlideEnabled() || (mIsUnableToDrag && action != MotionEvent.ACTION_DOWN)) {
            mDragHelper.cancel();
            return super.dispatchTouchEvent(ev);
        }

        final float y = ev.getY();
        // State is reset on each new gesture. mInitialMotionX/Y are set later in this same down
        // pass, by onInterceptTouchEvent through super.dispatchTouchEvent.
        if (action == MotionEvent.ACTION_DOWN) {
            mIsScrollableViewHandlingTouch = false;
            mPrevMotionY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A positive dy means the finger is moving down, and the sign selects the branch
            // below.
            float dy = y - mPrevMotionY;
            mPrevMotionY = y;

            // Only gestures that began over the scrollable view go through the arbitration between
            // scrolling and sliding.
            if (!isViewUnder(getScrollableView(), (int) mInitialMotionX, (int) mInitialMotionY)) {
                return super.dispatchTouchEvent(ev);
            }

            if (dy > 0) {
                // drag down to close
                int dy2Top = mScrollableViewHelper.getScrollableViewScrollPosition(
                        getScrollableView(), true);
                if (dy2Top > 0) {
                    // no gesture conflict, so prohibits the drag helper to intercept touch events
                    // and the scrollable view shall handle touch events itself immediately
                    mIsScrollableViewHandlingTouch = true;
                    return super.dispatchTouchEvent(ev);
                }

                if (mIsScrollableViewHandlingTouch) {
                    // reset the dispatching of touch events to the drag helper
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();

                    ev.setAction(MotionEvent.ACTION_DOWN);
                }

                mIsScrollableViewHandlingTouch = false;
                // Calling onTouchEvent directly sends the move to the drag helper without passing
                // it to children.
                return onTouchEvent(ev);
            } else if (dy < 0) {
                // drag up to open
                if (mSlideOffset < 1.0f) {
                    // card not fully extended, hand over touch events to the drag helper
                    mIsScrollableViewHandlingTouch = false;
                    return onTouchEvent(ev);
                }

                // otherwise, card fully extended

                if (!mIsScrollableViewHandlingTouch && mDragHelper.isDragging()) {
                    // The card is fully expanded and a drag was in progress, so the helper stops.
                    // If the scrollable view reports room towards its bottom, the move becomes a
                    // down so the child begins its own gesture here.
                    mDragHelper.cancel();

                    int dy2Bottom = mScrollableViewHelper.getScrollableViewScrollPosition(
                            getScrollableView(), false);
                    if (dy2Bottom > 0) {
                        ev.setAction(MotionEvent.ACTION_DOWN);
                    }
                }

                mIsScrollableViewHandlingTouch = true;
                return super.dispatchTouchEvent(ev);
            }
        } else if (action == MotionEvent.ACTION_UP && mIsScrollableViewHandlingTouch) {
            // back to the idle drag state
            mDragHelper.setDragState(0);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Keeps drawing frames while the helper is still settling after smoothSlideTo or a
        // release.
        if (mDragHelper != null && mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    protected abstract View getContentView();

    /**
     * These defaults return null, which makes isSlideEnabled false, so the card only slides when a
     * subclass overrides both methods.
     */
    protected View getScrollableView() {
        return null;
    }

    protected View getBottommostViewInScrollableView() {
        return null;
    }

    protected abstract void reloadCustomizationSettings();

    protected abstract SaveCustomizationTask getSaveCustomizationTask();

    protected float getSlideOffset() {
        return mSlideOffset;
    }

    protected void setSlideOffset(float f) {
        mSlideOffset = f;
    }

    protected void onLeavingCustomization() {
        // Cancel scroller/settler, if any
        mDragHelper.stopSettling();
    }

    protected void onShowCustomization() {
    }

    protected void onLeftCustomization() {
    }

    /**
     * A scroll of 0 means the page is centred and 1 means it is a full page away. The card only
     * ever collapses from here and never expands. For example, a scroll of 0.3 gives a target of
     * 0.7: a card at 1.0 slides to 0.7, while one already at 0.5 stays put. A scroll of 0.995 is
     * cut off to 1, giving 0.
     */
    protected void onPageScrolled(float scroll) {
        mPagePosition = scroll;
        float position = scroll;
        if (position + CUTOFF_THRESHOLD > 1.0f) {
            position = 1.0f;
        }

        float slideOffset = 1.0f - position;
        if (isSlideEnabled() && slideOffset < mSlideOffset) {
            slideTo(slideOffset);
        }
    }

    protected void onPageIdle() {
        if (isSlideEnabled()) {
            // Snaps to the nearer end: an offset of 0.6 settles at 1 and 0.4 settles at 0.
            float slideOffset = mSlideOffset >= 0.5f ? 1.0f : 0.0f;
            if (slideOffset != mSlideOffset) {
                smoothSlideTo(slideOffset);
            }
        }
    }

    protected void trimMemory(int level) {
        // Let the derivative implement this.
    }

    protected void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public BaseCardContainer getCardContainer() {
        return mContainer;
    }

    public void setCardContainer(BaseCardContainer container) {
        mContainer = container;
    }

    private int getSlideRange() {
        return mSlideRange;
    }

    /**
     * Needs both the scrollable view and its bottommost view. While collapsed, sliding is allowed
     * only if the bottommost view's bottom lies below the screen bottom (for example 2000 on a
     * 1920 screen), so there is hidden content to reveal. Once the card is partly expanded,
     * sliding stays allowed so it can return.
     */
    private boolean isSlideEnabled() {
        boolean slideEnabled = false;
        View view = getScrollableView();
        if (view != null) {
            View bottommostView = getBottommostViewInScrollableView();
            if (bottommostView != null) {
                int viewPosition[] = new int[2];
                bottommostView.getLocationOnScreen(viewPosition);
                boolean canEscapeFromBottom = viewPosition[1] + bottommostView.getHeight()
                        > mScreenHeight;
                slideEnabled = (mSlideOffset == 0.0f && canEscapeFromBottom) || mSlideOffset > 0.0f;
            }
        }

        return slideEnabled;
    }

    /**
     * x and y are relative to this view, so they are shifted to screen coordinates and compared
     * with the view's on-screen bounds. The right and bottom edges are exclusive, and a null view
     * never matches.
     */
    private boolean isViewUnder(View view, int x, int y) {
        if (view == null) {
            return false;
        }

        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);

        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);

        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;

        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth() &&
                screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    private void setHeaderShadowVisible(boolean visible) {
        float alpha = visible ? 1.0f : 0.0f;
        // Skips setAlpha when the value would not change, because scroll callbacks arrive often.
        if (mHeaderShadow != null && mHeaderShadow.getAlpha() != alpha) {
            mHeaderShadow.setAlpha(alpha);
        }
    }

    void slideTo(float slideOffset) {
        // Jumps straight to the position with no animation. smoothSlideTo animates instead, and
        // computeScroll carries the animation on.
        if (isSlideEnabled()) {
            final int topBound = computePanelTopPosition(slideOffset);
            mDragHelper.slideTo(mCard, topBound);
        }
    }

    void smoothSlideTo(float slideOffset) {
        if (isSlideEnabled()) {
            final int topBound = computePanelTopPosition(slideOffset);
            if (mDragHelper.smoothSlideViewTo(mCard, topBound)) {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * The card's top is the inner bottom edge minus the collapsed height minus the slid distance.
     * With a measured height of 1920, no padding, a collapsed height of 678 and a range of 255: an
     * offset of 0 gives 1242, 1 gives 987 and 0.5 gives 1115 (127.5 truncated to 127).
     */
    private int computePanelTopPosition(float slideOffset) {
        int collapsedTop = getMeasuredHeight() - getPaddingBottom();
        int slidePixelOffset = (int) (slideOffset * getSlideRange());
        return collapsedTop - mCardHeight - slidePixelOffset;
    }

    private float computeSlideOffset(int topPosition) {
        // This is the inverse of computePanelTopPosition: a top of 1115 gives (1242 - 1115) / 255,
        // about 0.498.
        final int topBoundCollapsed = computePanelTopPosition(0);
        return (float) (topBoundCollapsed - topPosition) / getSlideRange();
    }

    private class DragHelperCallback extends DragHelper.Callback {
        @Override
        public void onViewPositionChanged(View changedView, int top, int dy) {
            mSlideOffset = computeSlideOffset(top);
            if (isSlideEnabled()) {
                // The container is told about the new offset only while sliding is allowed.
                getCardContainer().onCardSlided(mSlideOffset);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float yvel) {
            // A release only settles while the page is centred; during a page swipe,
            // onPageScrolled controls the offset instead. yvel is negated so upward motion is
            // positive: any upward fling expands fully, any downward fling collapses, and zero
            // velocity snaps at the 0.5 midpoint.
            if (mPagePosition == 0.0f) {
                float slideOffset;
                float velocity = -yvel;
                if (velocity > 0) {
                    slideOffset = 1.0f;
                } else if (velocity < 0) {
                    slideOffset = 0.0f;
                } else {
                    slideOffset = mSlideOffset >= 0.5f ? 1.0f : 0.0f;
                }
                if (slideOffset != mSlideOffset) {
                    int top = computePanelTopPosition(slideOffset);
                    mDragHelper.settleCapturedViewAt(top);
                    invalidate();
                }
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return !isSlideEnabled() ? super.getViewVerticalDragRange(child) : getSlideRange();
        }

        @Override
        public int clampViewPositionVertical(View child, int top) {
            int collapsedTop = computePanelTopPosition(0.0f);
            int expandedTop = computePanelTopPosition(1.0f);
            // The expanded top is the smaller y value, so the top is kept between the expanded and
            // collapsed positions.
            return Math.min(Math.max(top, expandedTop), collapsedTop);
        }
    }

    // Tagged task that saves a card's customization.
    abstract class SaveCustomizationTask implements Runnable {
        private final String mTag;

        public SaveCustomizationTask(String tag) {
            mTag = tag;
        }

        public String getTag() {
            return mTag;
        }
    }
}
