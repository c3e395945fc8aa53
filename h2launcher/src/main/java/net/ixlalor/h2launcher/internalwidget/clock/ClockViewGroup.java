/*
 * Base view group for a home-screen clock. It keeps a Calendar of the current time and refreshes
 * it on system time broadcasts. It rebuilds a shadow bitmap that it uses as its own background. A
 * receiver is registered when the window becomes visible and removed when it becomes gone; each
 * broadcast runs a task that waits while the workspace pages scroll. Touches go to a gesture
 * detector: a tap inside mRect starts the clock activity, and a long press opens overview mode. On
 * attach, the view reports its parent to the ClockWidget singleton.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.ShadowHelper;

public class ClockViewGroup extends ViewGroup {
    private static final String TAG = "ClockViewGroup";

    /**
     * Patterns for android.text.format.DateFormat: lowercase hh is the 12-hour hour (01 to 12),
     * and uppercase HH is the 24-hour hour (00 to 23).
     */
    protected static final CharSequence DEFAULT_FORMAT_HOUR_12 = "hh"; // 12 hour
    protected static final CharSequence DEFAULT_FORMAT_HOUR_24 = "HH";// 24 hour
    protected static final CharSequence DEFAULT_FORMAT_MINUTE = "mm"; // minute
    protected static final CharSequence DEFAULT_FORMAT_TIME_12 = "hh:mm"; // 12 hour

    protected static final CharSequence DEFAULT_FORMAT_TIME_24 = "HH:mm"; // 24 hour

    protected static final CharSequence DEFAULT_FORMAT_DATE = "E, MMMM d";

    /**
     * Chinese date format.
     */
    protected static final CharSequence FORMAT_MONTH_DAY_zh = "MMMd";
    protected static final CharSequence FORMAT_WEEK_DAY_zh = ", EEEE";
    /**
     * Created with the constructing thread's looper, so receiver callbacks and deferred retries
     * run on that thread.
     */
    protected final Handler mHandler = new Handler();
    /**
     * True while mIntentReceiver is registered; it prevents a second registration and an
     * unregister call that would throw.
     */
    protected boolean mAttached;
    protected final Context mContext;
    protected SimpleDateFormat mFormatter;
    protected Calendar mCalendar;
    protected final Rect mWorkspacePadding;
    /**
     * Tap hit area in view coordinates; while it is null, pointInRect returns false and taps never
     * start the clock.
     */
    protected Rect mRect;
    /**
     * Scaled touch slop in pixels, read on attach; it widens mRect and limits how far a tap may
     * drift from its down point.
     */
    protected float mSlop;
    private Launcher mLauncher;
    private GestureDetector mGestureDetector;
    private int mMotionDownX;
    private int mMotionDownY;
    private ShadowHelper mShadowHelper;
    private Bitmap mShadow = null;

    protected int mParentPaddingTop = 0;
    protected int mParentPaddingBottom = 0;
    protected int mParentPaddingLeft = 0;
    protected int mParentPaddingRight = 0;

    private Intent mIntentClock;

    public ClockViewGroup(Context context) {
        this(context, null);
    }

    public ClockViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is cast to Launcher, so any other context throws ClassCastException here.
     * Workspace padding is read for the current layout direction.
     */
    public ClockViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Resources res = getResources();
        final boolean rtl = Utilities.isRtl(res);
        mLauncher = (Launcher) context;
        mWorkspacePadding = mLauncher.getDeviceProfile().getWorkspacePadding(rtl);
        mShadowHelper = ShadowHelper.obtain(mLauncher.getApplicationContext());
        mGestureDetector = new GestureDetector(context, new ClockGestureDetector());
        mIntentClock = new Intent();
        ComponentName comp = new ComponentName("com.ixlalor.deskclock", "com.ixlalor.deskclock.DeskClock");
        mIntentClock.setComponent(comp);
        // NEW_TASK is required when starting outside an existing task; RESET_TASK_IF_NEEDED lets
        // an existing clock task reset as it comes forward.
        mIntentClock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mIntentClock.setAction(Intent.ACTION_MAIN);
        mIntentClock.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntentClock.setPackage(null);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
    }
    /**
     * The shadow bitmap depends on the view's size, so it is rebuilt whenever the size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShadow();
    }

    protected void onTimeChanged() {
        mCalendar = GregorianCalendar.getInstance();
        updateContentDescription(mCalendar);
    }

    private int mTimeChangedTaskPostDelayCount = 0;

    /**
     * Runs for each time broadcast. While the workspace scrolls, it re-posts itself every 300 ms,
     * at most 20 times, which delays the update by up to 6000 ms. After that, or once scrolling
     * stops, it updates and resets the counter. Example: 1 s of scrolling gives 4 retries, and the
     * update runs at 1200 ms.
     */
    private Runnable mTimeChangedTask = new Runnable() {
        @Override
        public void run() {
            boolean isWorkspacePageMoving = mLauncher.getWorkspace()
                    .isPageMoving();
            // postpone the update while the workspace is scrolling, up to 20 times
            if (isWorkspacePageMoving && mTimeChangedTaskPostDelayCount < 20) {
                mTimeChangedTaskPostDelayCount++;
                mHandler.postDelayed(this, 300);
            } else {
                mTimeChangedTaskPostDelayCount = 0;
                onTimeChanged();
                updateShadow();

                invalidate();
            }
        }
    };

    /**
     * Posts the rebuild to the view's queue so it runs after the current layout pass, when size
     * and content are settled. A null shadow leaves the old background in place.
     */
    private void updateShadow() {
        post(new Runnable() {

            @Override
            public void run() {
                mShadow = mShadowHelper.createShadow(ClockViewGroup.this, 0);
                if (mShadow != null) {
                    setBackground(new BitmapDrawable(getContext().getResources(), mShadow));
                }
            }
        });
    }

    protected void updateShadowImmediately() {
        mShadow = mShadowHelper.createShadow(ClockViewGroup.this, 0);
        if (mShadow != null) {
            setBackground(new BitmapDrawable(getContext().getResources(), mShadow));
        }
    }

    /**
     * Runs the update task directly, on mHandler's thread because the receiver is registered with
     * that handler.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTimeChangedTask.run();
        }
    };

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.d(TAG, "onWindowVisibilityChanged:" + visibility);
        // Registration happens only on the first visible change, but time and shadow refresh on
        // every one, so a hidden clock catches up at once. INVISIBLE keeps the receiver
        // registered; only GONE releases it.
        if (visibility == VISIBLE) {
            if (!mAttached) {
                mAttached = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                getContext().registerReceiver(mIntentReceiver, filter, null,
                        mHandler);
            }
            onTimeChanged();
            updateShadow();
        } else {
            if (visibility == GONE) {
                if (mAttached) {
                    getContext().unregisterReceiver(mIntentReceiver);
                    mAttached = false;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Gives the parent to the singleton as the root whose child manageClockLayout swaps; if
        // init has not run, nothing is recorded.
        if (ClockWidget.getInstance() != null) {
            ClockWidget.getInstance().setClockWidgetRoot((ViewGroup)getParent());
        } else {
            Logger.d(TAG, "ClockWidget instance is null in onAttachedToWindow.");
        }
        if (getParent() != null) {
            mParentPaddingTop = ((ViewGroup) getParent()).getPaddingTop();
            mParentPaddingBottom = ((ViewGroup) getParent()).getPaddingBottom();
            mParentPaddingLeft = ((ViewGroup) getParent()).getPaddingLeft();
            mParentPaddingRight = ((ViewGroup) getParent()).getPaddingRight();
        }

        mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops deferred retries still queued, so the task does not run for a detached view.
        mHandler.removeCallbacks(mTimeChangedTask);
    }

    private void updateContentDescription(Calendar date) {
        if (android.text.format.DateFormat.is24HourFormat(mContext)) {
            setContentDescription(android.text.format.DateFormat.format(
                    DEFAULT_FORMAT_TIME_24, mCalendar));
        } else {
            setContentDescription(android.text.format.DateFormat.format(
                    DEFAULT_FORMAT_TIME_12, mCalendar));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event, including ACTION_DOWN, so the rest of the gesture keeps
        // arriving and the detector can recognise taps and long presses.
        super.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mMotionDownX = (int) event.getX();
            mMotionDownY = (int) event.getY();
            break;
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    class ClockGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap counts only inside mRect widened by mSlop and with under mSlop drift on both
            // axes. Example: slop 8, down (100, 50), up (105, 52): drifts are 5 and 2, so an
            // in-rect tap starts the clock.
            boolean isHandled = false;
            boolean inRect = pointInRect(mRect, e.getX(), e.getY(), mSlop);
            // check the move threshold
            boolean inMoveThreshold = ((Math.abs(e.getX() - mMotionDownX) < mSlop)
                    && (Math.abs(e.getY() - mMotionDownY) < mSlop));
            if (inRect && inMoveThreshold) {
                startClockActivity();
                isHandled = true;
            }
            return isHandled;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mLauncher.getWorkspace()
                    .performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            mLauncher.showOverviewMode(true);
        }

    }

    /**
     * Grows r by slop on every side, inclusive at left and top and exclusive at right and bottom.
     * Example: r (10, 10, 50, 30), slop 4: x passes from 6 up to but not including 54.
     */
    public static boolean pointInRect(Rect r, float x, float y, float slop) {
        boolean inLine = false;
        if(r != null){
            Logger.d(TAG, "pointInRect left:" + r.left + ", top:" + r.top + ", right:" + r.right
                    + ", bottom:" + r.bottom);
            inLine = x >= r.left - slop && y >= r.top - slop && x < r.right + slop
                    && y < r.bottom + slop;
        }
        else{
            Logger.d(TAG, "pointInRect is null");
        }
        return inLine;
    }

    protected void startClockActivity() {
        mLauncher.startActivitySafely(this, mIntentClock, null);
    }

    /**
     * Looks up the framework's status bar dimension id by reflection and converts it to pixels;
     * any failure is printed and the result stays 0.
     */
    protected int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

}
