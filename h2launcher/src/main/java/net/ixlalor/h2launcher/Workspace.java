/*
 * Holds the home screen pages as full-width children laid side by side and scrolled horizontally,
 * with a map from screen id to page kept alongside the child list. Every page change ends in
 * onPageEndMoving, which commits mCurrentPage, refreshes the indicator and may notify the
 * launcher; snapToPage reaches it either at once or after a decelerating scroll animation. Touch
 * handling intercepts horizontal drags past the paging slop, or a downward swipe that opens global
 * search. While dragging, the pages follow the finger within clamped bounds and snap on release by
 * position or by fling. Inserting or removing pages shifts mCurrentPage so the visible page stays
 * in place, and the page order is stored on a worker thread.
 */
package net.ixlalor.h2launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixlalor.h2launcher.dynamicicon.IDynamicIcon;
import net.ixlalor.h2launcher.dynamicicon.IDynamicShortcut;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * The home screen pages, side by side, paged by a horizontal swipe. Each page is a
 * {@link CellLayout}; with the quick page on, page 0 is the custom-content screen that holds it.
 */
public class Workspace extends ViewGroup {

    private static final String TAG = "Launcher.Workspace";
    /**
     * This id is negative, so updateWorkspaceScreenOrder leaves the quick page out of the stored
     * order.
     */
    private static final long CUSTOM_CONTENT_SCREEN_ID = -301;
    /**
     * Milliseconds of an animated snap.
     */
    private static final int SNAP_DURATION = 350;
    /**
     * Pixels per second; a release faster than this moves exactly one page from the page where the
     * drag began.
     */
    private static final int MIN_FLING_VELOCITY = 500;

    private final Launcher mLauncher;
    /**
     * The running snap animation, or null; it is kept so that a new snap or a touch can cancel it.
     */
    private ValueAnimator mSnapAnimator;
    private final int mTouchSlop;
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;

    /**
     * Maps screen id to page; getIdForScreen searches it by view identity.
     */
    private final HashMap<Long, CellLayout> mWorkspaceScreens = new HashMap<>();

    private int mCurrentPage;
    /**
     * -1 while no snap is in flight, otherwise the snap's target page; read it through
     * getNextPage.
     */
    private int mNextPage = -1;
    private boolean mIsBeingDragged;
    private boolean mIsPageMoving;
    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    /**
     * The scroll offset at touch down, used to find the page a fling starts from.
     */
    private int mDownScrollX;
    private PageIndicator mPageIndicator;
    /**
     * The grid given to each newly inserted page; it is 4x5 until setGridSize is called.
     */
    private int mCountX = 4;
    private int mCountY = 5;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLauncher = Launcher.getLauncher(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledPagingTouchSlop();
        mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
        setHapticFeedbackEnabled(true);
        setClipToPadding(false);
    }

    void setGridSize(int countX, int countY) {
        // Only pages inserted afterwards use this grid; existing pages keep theirs.
        mCountX = countX;
        mCountY = countY;
    }

    void setPageIndicator(PageIndicator indicator) {
        mPageIndicator = indicator;
        updatePageIndicator();
    }

    // ---- Screens -------------------------------------------------------------------------------

    public static long getCustomContentScreenId() {
        return CUSTOM_CONTENT_SCREEN_ID;
    }

    public boolean hasCustomContent() {
        // Only child 0 is checked, because createCustomContentContainer places the quick page
        // there.
        return getChildCount() > 0 && ((CellLayout) getChildAt(0)).isCustomContent();
    }

    /** Puts the quick page in a screen left of the first page. */
    void createCustomContentContainer(View customContent) {
        // Once a quick page exists, further calls do nothing.
        if (hasCustomContent()) {
            return;
        }
        CellLayout screen = new CellLayout(getContext());
        screen.setCustomContent(true);
        screen.setGridSize(1, 1);
        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0, 0, 1, 1);
        lp.fillParent = true;
        // A view can have only one parent, so it is detached before being added to the new screen.
        if (customContent.getParent() instanceof ViewGroup) {
            ((ViewGroup) customContent.getParent()).removeView(customContent);
        }
        screen.addViewToCellLayout(customContent, 0, -1, lp, true);
        mWorkspaceScreens.put(CUSTOM_CONTENT_SCREEN_ID, screen);
        addView(screen, 0);
        // Stay on the page that was shown.
        mCurrentPage++;
        // Example: showing page 0 of three at width 1080, mCurrentPage becomes 1 and the scroll
        // becomes 1080, so the same page stays in view after everything shifts right.
        scrollTo(mCurrentPage * getPageWidth(), 0);
        updatePageIndicator();
    }

    public boolean isCustomContentScreen(int page) {
        return hasCustomContent() && page == 0;
    }

    public boolean isOnCustomContent() {
        return isCustomContentScreen(getNextPage());
    }

    /** The page to show when home is pressed: the first one after the quick page. */
    public int getDefaultPage() {
        // With only the quick page present, min keeps the default at 0.
        return hasCustomContent() ? Math.min(1, getChildCount() - 1) : 0;
    }

    public void insertNewWorkspaceScreen(long screenId) {
        insertNewWorkspaceScreen(screenId, getChildCount());
    }

    public CellLayout insertNewWorkspaceScreen(long screenId, int insertIndex) {
        // A duplicate id returns the existing page and adds nothing.
        if (mWorkspaceScreens.containsKey(screenId)) {
            return mWorkspaceScreens.get(screenId);
        }
        CellLayout screen = new CellLayout(getContext());
        screen.setGridSize(mCountX, mCountY);
        screen.setOnLongClickListener(mLauncher);
        screen.setHapticFeedbackEnabled(false);
        DeviceProfile grid = mLauncher.getDeviceProfile();
        if (grid != null) {
            // The padding is applied to the workspace rather than to the page; onMeasure subtracts
            // it from each regular page and onLayout offsets those pages by it.
            Rect padding = grid.getWorkspacePadding(Utilities.isRtl(getResources()));
            screen.setPadding(0, 0, 0, 0);
            setPadding(padding.left, getPaddingTop(), padding.right, getPaddingBottom());
        }
        mWorkspaceScreens.put(screenId, screen);
        addView(screen, insertIndex);
        // Inserting at or before the shown page moves that page one index right, so the index
        // follows it: showing 2 and inserting at 1 gives 3. The first page ever added leaves the
        // index at 0.
        if (insertIndex <= mCurrentPage && getChildCount() > 1) {
            mCurrentPage++;
        }
        updatePageIndicator();
        return screen;
    }

    public void removeWorkspaceScreen(CellLayout screen, boolean persist) {
        long id = getIdForScreen(screen);
        // Unknown pages and the quick page are not removed.
        if (id == -1 || id == CUSTOM_CONTENT_SCREEN_ID) {
            return;
        }
        int index = indexOfChild(screen);
        screen.setDeleted(true);
        mWorkspaceScreens.remove(id);
        removeView(screen);
        // Removing a page before the shown one, or removing the last page while it is shown, moves
        // the index back one, never below 0. Example: showing index 3 of four pages and removing
        // index 3 leaves three pages, and 3 >= 3 gives 2.
        if (index < mCurrentPage || mCurrentPage >= getChildCount()) {
            mCurrentPage = Math.max(0, mCurrentPage - 1);
        }
        scrollTo(mCurrentPage * getPageWidth(), 0);
        updatePageIndicator();
        if (persist) {
            updateWorkspaceScreenOrder();
        }
    }

    /**
     * Removes empty pages from the end, keeping at least one page. With stripEmptyScreens the
     * order is stored afterwards.
     */
    public void removeExtraEmptyScreen(boolean animate, boolean stripEmptyScreens) {
        boolean removed = false;
        int firstPage = hasCustomContent() ? 1 : 0;
        // The walk runs from the last page down and stops at the first page that has items. Index
        // firstPage is never reached, so one regular page always remains. Example: [quick, A,
        // empty, empty] loses indexes 3 and 2.
        for (int i = getChildCount() - 1; i > firstPage; i--) {
            CellLayout layout = (CellLayout) getChildAt(i);
            if (layout.getShortcutsAndWidgets().getChildCount() == 0) {
                // False is passed so the order is stored at most once, after the loop.
                removeWorkspaceScreen(layout, false);
                removed = true;
            } else {
                break;
            }
        }
        if (removed && stripEmptyScreens) {
            updateWorkspaceScreenOrder();
        }
    }

    /** Stores the order of the pages in the workspace screens table. */
    public void updateWorkspaceScreenOrder() {
        // Ids are collected on the calling thread from the current children; negative ids are
        // skipped, and the finished list is handed to the worker task.
        final ArrayList<Long> screens = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            long id = getIdForScreen((CellLayout) getChildAt(i));
            if (id >= 0) {
                screens.add(id);
            }
        }
        // The posted task captures the application context, not the view's context.
        final Context context = getContext().getApplicationContext();
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                LauncherModel.updateWorkspaceScreenOrder(context, screens);
            }
        });
    }

    public long getIdForScreen(CellLayout layout) {
        // A linear scan comparing by reference; a page not in the map gives -1.
        for (Long id : mWorkspaceScreens.keySet()) {
            if (mWorkspaceScreens.get(id) == layout) {
                return id;
            }
        }
        return -1;
    }

    public CellLayout getScreenWithId(long screenId) {
        return mWorkspaceScreens.get(screenId);
    }

    void removeAllWorkspaceScreens() {
        // Children and map are cleared together so the map keeps matching the child list.
        removeAllViews();
        mWorkspaceScreens.clear();
        mCurrentPage = 0;
        scrollTo(0, 0);
    }

    /**
     * Adds an item view to the page or hotseat the container and screen name, at its cells.
     */
    public void addInScreen(View child, long container, long screenId, int x, int y, int spanX,
            int spanY) {
        CellLayout layout;
        // For the hotseat, screenId carries the item's order, which the hotseat turns into cells;
        // the x and y passed in are replaced.
        if (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            Hotseat hotseat = mLauncher.getHotseat();
            if (hotseat == null) {
                return;
            }
            layout = hotseat.getLayout();
            x = hotseat.getCellXFromOrder((int) screenId);
            y = hotseat.getCellYFromOrder((int) screenId);
        } else {
            layout = getScreenWithId(screenId);
        }
        // An item whose screen is missing is logged and not added.
        if (layout == null) {
            Logger.w(TAG, "no screen for id %d", screenId);
            return;
        }
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        CellLayout.LayoutParams lp;
        // Existing params are reused with only cells and spans overwritten, so their other fields
        // stay as set.
        if (child.getLayoutParams() instanceof CellLayout.LayoutParams) {
            lp = (CellLayout.LayoutParams) child.getLayoutParams();
            lp.cellX = x;
            lp.cellY = y;
            lp.cellHSpan = spanX;
            lp.cellVSpan = spanY;
        } else {
            lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
        }
        // A failed add only logs a warning; the listeners below are set regardless.
        if (!layout.addViewToCellLayout(child, -1, -1, lp, true)) {
            Logger.w(TAG, "item does not fit its screen: %d %d %d", screenId, x, y);
        }
        child.setHapticFeedbackEnabled(false);
        child.setOnLongClickListener(mLauncher);
        // Folder icons and non-clickable views get no click listener from here.
        if (!(child instanceof FolderIcon) && child.isClickable()) {
            child.setOnClickListener(mLauncher);
        }
    }

    // ---- Folders -------------------------------------------------------------------------------

    public Folder getOpenFolder() {
        return mLauncher.getOpenFolder();
    }

    // ---- Paging --------------------------------------------------------------------------------

    private int getPageWidth() {
        // Pages are as wide as the whole workspace, padding included, so page i starts at i *
        // width; this is 0 before the first measure.
        return getMeasuredWidth();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getNextPage() {
        return mNextPage != -1 ? mNextPage : mCurrentPage;
    }

    public boolean isPageMoving() {
        return mIsPageMoving;
    }

    public void snapToPage(int page) {
        snapToPage(page, SNAP_DURATION);
    }

    public void snapToPage(int page, int duration) {
        // The page is clamped to existing pages; with no children, min gives -1 and max makes it
        // 0.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        mNextPage = page;
        if (mSnapAnimator != null) {
            mSnapAnimator.cancel();
        }
        int newX = page * getPageWidth();
        int delta = newX - getScrollX();
        // The code jumps without animating when already in place, when unmeasured, or when
        // duration is 0; onPageEndMoving still commits the page.
        if (delta == 0 || getPageWidth() == 0 || duration == 0) {
            scrollTo(newX, 0);
            onPageEndMoving(page);
            return;
        }
        mIsPageMoving = true;
        final int target = page;
        // The animation starts from the current scroll, so a snap begun mid-drag continues from
        // where the pages are.
        final ValueAnimator anim = ValueAnimator.ofInt(getScrollX(), newX);
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // A cancelled snap, whether stopped by a new snap or by a touch, does not commit its
            // target.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is cleared only while it still holds this animator, so a newer snap's
                // animator is kept.
                if (mSnapAnimator == anim) {
                    mSnapAnimator = null;
                }
                if (!mCancelled) {
                    onPageEndMoving(target);
                }
            }
        });
        mSnapAnimator = anim;
        anim.start();
    }

    public void setCurrentPage(int page) {
        snapToPage(page, 0);
    }

    private void onPageEndMoving(int page) {
        int oldPage = mCurrentPage;
        mCurrentPage = page;
        mNextPage = -1;
        mIsPageMoving = false;
        updatePageIndicator();
        // The launcher hears of moves between the quick page and regular pages, and of a re-settle
        // on the same page. With a quick page, moving from 1 to 2 gives false and false and sends
        // nothing.
        if (isCustomContentScreen(page) != isCustomContentScreen(oldPage) || oldPage == page) {
            mLauncher.onWorkspacePageChanged(isCustomContentScreen(page));
        }
    }

    private void updatePageIndicator() {
        if (mPageIndicator != null) {
            int first = hasCustomContent() ? 1 : 0;
            // Only regular pages are counted: with a quick page, 4 children and next page 2 give 3
            // pages with index 1 active, and being on the quick page passes -1.
            mPageIndicator.setPages(getChildCount() - first, getNextPage() - first);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isPagingAllowed()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastMotionX = mDownX;
                mDownScrollX = getScrollX();
                // A touch during a snap stops the animation and intercepts the gesture from the
                // down event.
                mIsBeingDragged = mSnapAnimator != null;
                if (mIsBeingDragged) {
                    mSnapAnimator.cancel();
                    mSnapAnimator = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // A mostly horizontal move past the slop starts a drag when there is another page.
                // A mostly downward move past twice the slop, when not dragging and not on the
                // quick page, is handled only in the plain home state.
                if (dx > mTouchSlop && dx > dy && getChildCount() > 1) {
                    startDrag(ev);
                } else if (!mIsBeingDragged && ev.getY() - mDownY > 2 * mTouchSlop && dy > dx
                        && !isOnCustomContent()
                        && mLauncher.getState() == Launcher.State.WORKSPACE) {
                    // A swipe down on a page opens global search.
                    cancelLongPress();
                    mLauncher.showGlobalSearch();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the children, so onTouchEvent receives
        // it.
        return mIsBeingDragged;
    }

    /** Pages move on the home screen, in overview and while icons are rearranged. */
    private boolean isPagingAllowed() {
        Launcher.State state = mLauncher.getState();
        return state == Launcher.State.WORKSPACE || state == Launcher.State.OVERVIEW
                || state == Launcher.State.ICON_REARRANGEMENT;
    }

    /** The quick page is reached only from the plain home screen. */
    private int getFirstReachablePage() {
        // Outside the plain home state, drags and snaps stop at page 1, so the quick page cannot
        // be reached from overview or icon rearrangement.
        return hasCustomContent() && mLauncher.getState() != Launcher.State.WORKSPACE ? 1 : 0;
    }

    private void startDrag(MotionEvent ev) {
        mIsBeingDragged = true;
        mIsPageMoving = true;
        mLastMotionX = ev.getX();
        cancelLongPress();
        if (getParent() != null) {
            // Ancestors are kept from taking the gesture while the pages follow the finger.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPagingAllowed()) {
            return false;
        }
        if (mVelocityTracker == null) {
            // The tracker is created lazily for each gesture and recycled on up or cancel.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastMotionX = mDownX;
                mDownScrollX = getScrollX();
                if (mSnapAnimator != null) {
                    mSnapAnimator.cancel();
                    mSnapAnimator = null;
                    mIsBeingDragged = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // A touch that reaches this method without being intercepted can still start a
                // drag here.
                if (!mIsBeingDragged) {
                    float dx = Math.abs(ev.getX() - mDownX);
                    if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                        startDrag(ev);
                    }
                }
                if (mIsBeingDragged) {
                    // The scroll moves opposite the finger: dragging left makes delta positive and
                    // scrolls toward the next page.
                    float delta = mLastMotionX - ev.getX();
                    mLastMotionX = ev.getX();
                    // Example: three pages at width 1080 with a quick page, in overview: minX =
                    // 1080 and maxX = 2160.
                    int maxX = Math.max(0, (getChildCount() - 1) * getPageWidth());
                    int minX = getFirstReachablePage() * getPageWidth();
                    int x = (int) Math.max(minX, Math.min(maxX, getScrollX() + delta));
                    scrollTo(x, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // The velocity is in pixels per second, capped at the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    int width = Math.max(1, getPageWidth());
                    // On a slow release the nearest page wins: a scroll of 1700 at width 1080
                    // gives round(1.57) = 2.
                    int page = Math.round((float) getScrollX() / width);
                    if (Math.abs(velocity) > MIN_FLING_VELOCITY) {
                        int startPage = Math.round((float) mDownScrollX / width);
                        // A fast fling goes one page from the start page in the fling direction;
                        // negative velocity, with the finger moving left, goes forward. A start
                        // scroll of 1080 gives page 1, then page 2, and snapToPage clamps the
                        // upper end.
                        page = velocity < 0 ? startPage + 1 : startPage - 1;
                    }
                    mIsBeingDragged = false;
                    snapToPage(Math.max(getFirstReachablePage(), page));
                }
                releaseVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // On cancel, the pages snap back to the pending target or the current page.
                    snapToPage(getNextPage());
                }
                releaseVelocityTracker();
                return true;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // ---- Layout --------------------------------------------------------------------------------

    /** The system insets; the workspace sits inside them. */
    public Rect getInsets() {
        DeviceProfile grid = mLauncher.getDeviceProfile();
        // With no device profile yet, the insets are an empty rect.
        return grid != null ? grid.getInsets() : new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            CellLayout child = (CellLayout) getChildAt(i);
            int childWidth = width;
            int childHeight = height;
            // The quick page is measured at full size; regular pages lose the workspace padding.
            if (!child.isCustomContent()) {
                childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
                childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
            }
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            CellLayout child = (CellLayout) getChildAt(i);
            // Each child starts at a multiple of the full width; regular pages are then offset by
            // the padding inside their slot.
            int left = i * width;
            int top = 0;
            if (!child.isCustomContent()) {
                left += getPaddingLeft();
                top = getPaddingTop();
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // After a layout change the scroll is re-aligned to the page, unless a snap or a drag
        // controls scrolling.
        if (changed && mSnapAnimator == null && !mIsBeingDragged) {
            scrollTo(getNextPage() * width, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The same page stays shown after a width change: page 2 at a new width of 1920 scrolls to
        // 3840.
        scrollTo(getNextPage() * w, 0);
    }

    /** Workspace and hotseat follow the folders view: they fade out as the folder opens. */
    public void setWorkspaceYTranslationAndAlpha(float translation, float alpha, boolean dragging) {
        setTranslationY(translation);
        setAlpha(alpha);
        Hotseat hotseat = mLauncher.getHotseat();
        if (hotseat != null) {
            hotseat.setTranslationY(translation);
            hotseat.setAlpha(alpha);
        }
        if (mPageIndicator != null) {
            mPageIndicator.setAlpha(alpha);
        }
    }

    /** How far the shrunken workspace moves up in overview mode: half the overview panel. */
    public float getOverviewModeTranslationY() {
        int panelHeight = getResources().getDimensionPixelSize(R.dimen.overview_panel_height);
        // Example: a 200 px panel with a 48 px bottom inset gives -(248) / 2 = -124.
        return -(panelHeight + getInsets().bottom) / 2f;
    }

    // ---- Icon size -----------------------------------------------------------------------------

    /** Icons beside the pages (none in this layout style) follow the chosen icon size. */
    public void updateIconSize(float scale) {
        Folder folder = getOpenFolder();
        if (folder != null) {
            updateIconSizeIn(folder.getContent(), scale);
        }
    }

    public void updateAllShortcutIconSize(float scale, Runnable onDone) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every page is covered, including the quick page, and each per-page call gets null so
            // that onDone runs only once, at the end.
            updateShortcutIconSizeInPage(i, scale, null);
        }
        Hotseat hotseat = mLauncher.getHotseat();
        if (hotseat != null) {
            updateIconSizeIn(hotseat.getLayout(), scale);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    public void updateShortcutIconSizeInPage(int page, float scale, Runnable onDone) {
        // An out-of-range page gives null, which fails the instanceof check, so the page is
        // skipped, but onDone still runs.
        View child = getChildAt(page);
        if (child instanceof CellLayout) {
            updateIconSizeIn((CellLayout) child, scale);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    static void updateIconSizeIn(CellLayout layout, float scale) {
        ShortcutAndWidgetContainer container = layout.getShortcutsAndWidgets();
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof BubbleTextView) {
                ((BubbleTextView) v).updateIconSize(scale);
            } else if (v instanceof FolderIcon) {
                // Folder icons are only redrawn, not resized.
                v.invalidate();
            }
        }
    }

    /** Every item view in the pages and the hotseat. */
    ArrayList<View> getAllItemViews() {
        ArrayList<View> views = new ArrayList<>();
        ArrayList<CellLayout> layouts = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            layouts.add((CellLayout) getChildAt(i));
        }
        Hotseat hotseat = mLauncher.getHotseat();
        if (hotseat != null) {
            layouts.add(hotseat.getLayout());
        }
        for (CellLayout layout : layouts) {
            // Quick page content is left out; the hotseat's items are included.
            if (layout.isCustomContent()) {
                continue;
            }
            ShortcutAndWidgetContainer container = layout.getShortcutsAndWidgets();
            for (int i = 0; i < container.getChildCount(); i++) {
                views.add(container.getChildAt(i));
            }
        }
        return views;
    }

    /** Starts the redraw of the dynamic icons whose data changed. */
    void updateDynamicIcons(ArrayList<View> views) {
        for (View v : views) {
            // Only dynamic icon views whose tag is a dynamic shortcut reporting needInvalidate are
            // redrawn.
            if (v instanceof IDynamicIcon && v.getTag() instanceof IDynamicShortcut
                    && ((IDynamicShortcut) v.getTag()).needInvalidate()) {
                ((IDynamicIcon) v).invalidateIcon();
            }
        }
    }
}
