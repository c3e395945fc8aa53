/*
 * Shows the current day of the month on a launcher calendar shortcut, drawn over a background
 * taken from dynamic-icon configs. Two day strings sit in a shared map: the old day is the one on
 * screen, and the new day is the latest read from Calendar. A receiver for date, time and timezone
 * broadcasts re-reads the day on a worker thread. When the two days differ, it asks the supplied
 * callback to animate the icon. When the animation ends, the old day catches up and a rendered
 * bitmap is pushed into the asset cache. Drawables are cached and dropped whenever refreshConfig
 * sees different config objects.
 */
package net.ixlalor.h2launcher.dynamicicon.calendar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.ixlalor.h2launcher.AppInfo;
import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.BubbleTextView;
import net.ixlalor.h2launcher.FastBitmapDrawable;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconConfig;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconDrawableConfig;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconUtil;
import net.ixlalor.h2launcher.dynamicicon.IDynamicShortcut;
import net.ixlalor.h2launcher.dynamicicon.UpdateRunnable;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * mDataMap is also the lock for every access to the day strings in this class, while
 * mCheckAnimatingObject guards the mRunningAnimation flag.
 */
public class CalendarShortcutInfo extends ShortcutInfo implements IDynamicShortcut {
    private static final String TAG = CalendarShortcutInfo.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Context mContext;
    private OneplusCalendarInfoReceiver mInfoReceiver;
    private IntentFilter mInfoIntentFilter;
    private HashMap<String, Object> mDataMap = new HashMap<String, Object>();
    /**
     * mBaseDrawable is the text-free background and the image source for all other drawables;
     * mNewDrawable and mCurrentDrawable are reused across calls, with their text reset each time;
     * refreshConfig nulls all three.
     */
    private CalendarFastBitmapDrawable mBaseDrawable;
    private CalendarFastBitmapDrawable mNewDrawable;
    private CalendarFastBitmapDrawable mCurrentDrawable;
    /**
     * Both configs are filled by refreshConfig; when present, the asset pack config wins over the
     * original one for choosing the background.
     */
    private DynamicIconConfig mOriginalConfig = null;
    private DynamicIconConfig mAssetPackConfig = null;
    private boolean mRunningAnimation;

    private static final String KEY_OLD_DAY = "old_day";
    private static final String KEY_NEW_DAY = "new_day";

    private DynamicIconManager.NeedAnimateIconCallback mNeedAnimateIconCallback;

    public CalendarShortcutInfo(Context context, Intent intent, CharSequence title,
            CharSequence contentDescription, Bitmap icon, UserHandleCompat user, DynamicIconManager.NeedAnimateIconCallback needAnimateIconCallback){
        super(intent, title, contentDescription, icon, user);
        init(context, needAnimateIconCallback);
    }

    public CalendarShortcutInfo(Context context, AppInfo info, DynamicIconManager.NeedAnimateIconCallback needAnimateIconCallback){
        super(info);
        init(context, needAnimateIconCallback);
    }

    public CalendarShortcutInfo(Context context, DynamicIconManager.NeedAnimateIconCallback needAnimateIconCallback){
        init(context, needAnimateIconCallback);
    }

    /**
     * refreshConfig runs first so the configs exist before any drawable is built, and the
     * synchronous updateCalendarData seeds both day keys so needInvalidate never sees them
     * missing; registration is posted to the UI thread, and the day is read again there because it
     * may have changed meanwhile.
     */
    public void init(Context context, DynamicIconManager.NeedAnimateIconCallback needAnimateIconCallback){
        mContext = context;
        mIsDynamicIcon = true;
        refreshConfig();
        mNeedAnimateIconCallback = needAnimateIconCallback;

        // Date rollover, a timezone switch or a manual clock change can each change the day of the
        // month.
        mInfoIntentFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        mInfoIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mInfoIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        updateCalendarData();

        TaskWorker.get().postUI(new Runnable() {
            @Override
            public void run() {
                registerDataProvider();
                updateCalendarData();
            }
        });
    }

    @Override
    public boolean needRegisterDataProvider() {
        // Locking on this keeps the check, registration and unregistration consistent with each
        // other; registerDataProvider rechecks for null, so a second call after
        // needRegisterDataProvider never registers twice.
        synchronized (this) {
            return mInfoReceiver == null;
        }
    }

    @Override
    public void registerDataProvider() {
        synchronized (this) {
            if (mInfoReceiver == null) {
                mInfoReceiver = new OneplusCalendarInfoReceiver();
                Logger.showCallStack(TAG, 10);
                Logger.d(TAG, "CalendarShortcutInfo registerDataProvider receiver = " + mInfoReceiver);
                Logger.d(TAG, "CalendarShortcutInfo registerDataProvider mContext = " + mContext);
                Logger.d(TAG, "CalendarShortcutInfo registerDataProvider obj = "+this);
                // The receiver is tied to the mContext current here, which is why
                // createShortcutView unregisters before it replaces mContext.
                mContext.registerReceiver(mInfoReceiver, mInfoIntentFilter);
            }
        }
    }

    @Override
    public void unregisterDataProvider() {
        synchronized (this) {
            if (mInfoReceiver != null) {
                Logger.showCallStack(TAG, 10);
                Logger.d(TAG, "CalendarShortcutInfo unregisterDataProvider receiver = " + mInfoReceiver);
                Logger.d(TAG, "CalendarShortcutInfo unregisterDataProvider mContext = " + mContext);
                Logger.d(TAG, "CalendarShortcutInfo unregisterDataProvider obj = " + this);
                mContext.unregisterReceiver(mInfoReceiver);
                mInfoReceiver = null;
            }
        }
    }

    /**
     * Day data comes only from broadcasts and local Calendar reads, so there is nothing to
     * request.
     */
    @Override
    public boolean requestData() {
        return false;
    }

    @Override
    public void onDataChanged() {
        // Relies on the callback handed to init; it is not checked for null.
        mNeedAnimateIconCallback.onNeedAnimateIcon();
    }

    @Override
    public boolean needInvalidate() {
        boolean result;
        String oldDay;
        String newDay;
        synchronized (mDataMap) {
            oldDay = (String) mDataMap.get(KEY_OLD_DAY);
            newDay = (String) mDataMap.get(KEY_NEW_DAY);
        }
        // updateCalendarData always sets both keys, so a null pair means no read has happened yet;
        // for example old "14" and new "15" gives true, while "15" and "15" gives false.
        if ((null == oldDay && null == newDay) || (newDay.equals(oldDay))) {
            Logger.d(TAG, "CalendarShortcInfo needInvalidate false, oldDay = "+oldDay+", newDay = "+newDay+", obj = "+this);
            result = false;
        } else {
            Logger.d(TAG, "DynamicIcon check needInvalidate true, oldDay = "+oldDay+", newDay = "+newDay+", obj = "+this);
            result = true;
        }
        return result;
    }

    @Override
    public boolean isRunningAnimation() {
        synchronized (mCheckAnimatingObject) {
            return mRunningAnimation;
        }
    }

    @Override
    public void onAnimationStart() {
        synchronized (mCheckAnimatingObject) {
            mRunningAnimation = true;
        }
        Logger.d(TAG, "DynamicIcon CalendarShortcutInfo onAnimationStart obj = "+this);
    }

    @Override
    public void onAnimationEnd() {
        // The new day is copied into the old day before the flag is cleared, so a deferred update
        // that then sees no animation compares against the day now displayed; updateIconCache then
        // renders that day.
        synchronized (mDataMap) {
            mDataMap.put(KEY_OLD_DAY, mDataMap.get(KEY_NEW_DAY));
            Logger.d(TAG, "DynamicIcon CalendarShortcutInfo onAnimationEnd put oldDay = "
                    + mDataMap.get(KEY_NEW_DAY) + ", obj = "+this);
        }
        synchronized (mCheckAnimatingObject) {
            mRunningAnimation = false;
        }
        updateIconCache();
    }

    @Override
    public void updateIconCache() {
        // Runs on a TaskWorker thread; the unresized drawable is rendered to a bitmap, and any
        // null along the chain silently abandons the update, while success stores the bitmap and
        // notifies the manager with this component and user.
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                FastBitmapDrawable drawable = getStaticDrawable(false);
                if (drawable != null) {
                    Bitmap bitmap = DynamicIconUtil.getCompleteBitmap(drawable);
                    if (bitmap != null) {
                        ComponentName componentName = getTargetComponent();
                        if (componentName != null) {
                            LauncherAppState appState = LauncherAppState.getInstance();
                            if (appState != null) {
                                AssetCache assetCache = appState.getAssetCache();
                                if (assetCache != null) {
                                    assetCache.updateDynamicIconCache(componentName, bitmap);
                                    DynamicIconManager.getInstance().notifyUpdateIconCacheCallback(componentName, user);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public Map<String, Object> getCurrentData() {
        // The live map is returned rather than a copy, so its contents follow later updates.
        return mDataMap;
    }

    @Override
    public BubbleTextView createShortcutView(Context context, ViewGroup parent, boolean attachToRoot,
            int style) {
        // A receiver registered on the previous context is removed first; needRegisterDataProvider
        // then reports true, and the receiver is registered on the new context with a fresh day
        // read, since broadcasts may have been missed.
        if (context != mContext) {
            unregisterDataProvider();
            mContext = context;
        }
        if (needRegisterDataProvider()) {
            Logger.d(TAG, "needRegisterDataProvider");
            registerDataProvider();
            updateCalendarData();
        }
        // R.style.Icon selects the workspace layout; any other style gets the folder layout.
        int layout = (style == R.style.Icon ? R.layout.app_icon_calendar
                : R.layout.folder_application_calendar);
        return (BubbleTextView) LayoutInflater.from(context).inflate(layout, parent, attachToRoot);
    }

    @Override
    public FastBitmapDrawable getStaticDrawable() {
        return getStaticDrawable(true);
    }
    /**
     * Builds a fresh drawable on every call over the cached background; it shows the new day while
     * an animation runs, otherwise the old day, and is scaled to launcher icon size only when
     * resize is true and a Launcher exists.
     */
    private FastBitmapDrawable getStaticDrawable(boolean resize) {
        Drawable d = getOriginalIconDrawable();
        if (d == null) {
            return null;
        }

        Bitmap b = Utilities.createIconBitmap(d, mContext);
        CalendarFastBitmapDrawable drawable = new CalendarFastBitmapDrawable(mContext, b);
        drawable.updateConfig(mOriginalConfig, mAssetPackConfig);
        drawable.setFilterBitmap(true);
        synchronized (mDataMap) {
            if (mRunningAnimation) {
                drawable.setText((String) mDataMap.get(KEY_NEW_DAY));
            } else {
                drawable.setText((String) mDataMap.get(KEY_OLD_DAY));
            }
        }
        if (resize) {
            Launcher launcher = LauncherAppState.getInstance().getLauncher();
            if (launcher != null) {
                launcher.resizeIconDrawable(drawable);
            }
        }
        return drawable;
    }

    @Override
    public void initFlags() {
        // Testing before the XOR turns the toggle into a clear: the 8 bit is removed if set and
        // left unset otherwise.
        if ((this.flags & 8) != 0) {
            this.flags ^= 8;
        }
    }

    /**
     * Holds the background update deferred until an animation finishes; it is read and written
     * inside posted runnables without a lock.
     */
    private UpdateRunnable mUpdateRunnable;

    private final Object mCheckAnimatingObject = new Object();

    /**
     * Every matching broadcast only queues a background update; the action string is used just for
     * logging.
     */
    class OneplusCalendarInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            Logger.d(TAG, "receive Calender intent, action = "+actionString+", obj = "+CalendarShortcutInfo.this);
            updateCalendarData(true);
        }
    }

    /**
     * While an animation runs, the runnable reposts itself instead of updating, keeping only the
     * one with the largest createTime; for example, with r100 held, r200 replaces it and is
     * reposted, and when r100 runs again it finds a larger held value and simply ends. Once the
     * animation stops, a runnable returns if a newer one is held; otherwise it clears the hold,
     * reads the day and triggers the animation callback if the day changed.
     */
    private void updateCalendarData(boolean background) {
        if(!background){
            updateCalendarData();
        }else{
            UpdateRunnable r = new UpdateRunnable() {
                public void run() {
                    if (isRunningAnimation()) {
                        if (mUpdateRunnable == null) {
                            mUpdateRunnable = this;
                            TaskWorker.get().post(mUpdateRunnable);
                        } else {
                            if (mUpdateRunnable.createTime< this.createTime) {
                                mUpdateRunnable = this;
                                TaskWorker.get().post(mUpdateRunnable);
                            } else if (mUpdateRunnable.createTime == this.createTime) {
                                TaskWorker.get().post(mUpdateRunnable);
                            }
                        }
                    } else {
                        if (mUpdateRunnable != null) {
                            if (mUpdateRunnable.createTime > this.createTime) {
                                return;
                            }
                            mUpdateRunnable = null;
                        }
                        updateCalendarData();
                        if (needInvalidate()) {
                            onDataChanged();
                        }
                    }
                }
            };
            TaskWorker.get().post(r);
        }
    }

    private void updateCalendarData() {
        // Calendar.getInstance uses the default timezone, so after a timezone broadcast the day
        // reflects the new zone; DAY_OF_MONTH becomes an unpadded string such as "7". The old day
        // is only seeded when absent, so later reads advance just the new day until
        // onAnimationEnd.
        Calendar calendar = Calendar.getInstance();
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        synchronized (mDataMap) {
            mDataMap.put(KEY_NEW_DAY, day);
            if (!mDataMap.containsKey(KEY_OLD_DAY)) {
                mDataMap.put(KEY_OLD_DAY, day);
            }
            Logger.d(TAG, "updateCalendarData day = "+day+", newDay = "+mDataMap.get(KEY_NEW_DAY)
                    + ", oldDay = "+mDataMap.get(KEY_OLD_DAY)+", obj = "+this);
        }
    }

    /**
     * Returns the cached drawable showing the old day, rebuilt only after refreshConfig cleared
     * it; its text is reset on each call, and it is resized when a Launcher exists. Returns null
     * when no background can be loaded.
     */
    public FastBitmapDrawable getCurrentIconDrawable() {
        if (mCurrentDrawable == null) {
            Drawable d = getOriginalIconDrawable();
            if (d == null) {
                return null;
            }

            Bitmap b = Utilities.createIconBitmap(d, mContext);
            mCurrentDrawable = new CalendarFastBitmapDrawable(mContext, b);
            mCurrentDrawable.setFilterBitmap(true);
            mCurrentDrawable.updateConfig(mOriginalConfig, mAssetPackConfig);
        }
        synchronized (mDataMap) {
            mCurrentDrawable.setText((String) mDataMap.get(KEY_OLD_DAY));
        }
        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.resizeIconDrawable(mCurrentDrawable);
        }
        return mCurrentDrawable;
    }

     /**
      * Counterpart of getCurrentIconDrawable that shows the new day instead of the old one.
      */
     FastBitmapDrawable getNewIconDrawable() {
        if (mNewDrawable == null) {
            Drawable d = getOriginalIconDrawable();
            if (d == null) {
                return null;
            }

            Bitmap b = Utilities.createIconBitmap(d, mContext);
            mNewDrawable = new CalendarFastBitmapDrawable(mContext, b);
            mNewDrawable.setFilterBitmap(true);
            mNewDrawable.updateConfig(mOriginalConfig, mAssetPackConfig);
        }
        synchronized (mDataMap) {
            mNewDrawable.setText((String) mDataMap.get(KEY_NEW_DAY));
        }
        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.resizeIconDrawable(mNewDrawable);
        }
        return mNewDrawable;
    }

    /**
     * The background config comes from the asset pack config if present, otherwise from the
     * original config. Its resource is looked up in the pack named by that config, then under the
     * original config's pack name with the same resource. A null result is not cached, so the next
     * call tries again.
     */
    FastBitmapDrawable getOriginalIconDrawable() {
        if (mBaseDrawable == null) {
            DynamicIconDrawableConfig config = null;
            if (mAssetPackConfig != null) {
                config = mAssetPackConfig.getBackgroundDrawableConfig();
            } else if (mOriginalConfig != null) {
                config = mOriginalConfig.getBackgroundDrawableConfig();
            }
            if (config == null) {
                return null;
            }
            Drawable d = null;
            LauncherAppState app = LauncherAppState.getInstance();
            if (app != null) {
                AssetCache assetCache = app.getAssetCache();
                d = assetCache.getDynamicIconDrawable(config.getDefaultDrawableResource(),
                        config.getAssetPackName());
                if (d == null && mOriginalConfig != null) {
                    d = assetCache.getDynamicIconDrawable(config.getDefaultDrawableResource(),
                            mOriginalConfig.getAssetPackName());
                }
            }
            if (d == null) {
                return null;
            }

            Bitmap b = Utilities.createIconBitmap(d, mContext);
            mBaseDrawable = new CalendarFastBitmapDrawable(mContext, b);
            mBaseDrawable.updateConfig(mOriginalConfig, mAssetPackConfig);
            mBaseDrawable.setFilterBitmap(true);
        }
        return mBaseDrawable;
    }

    /**
     * Configs are compared by reference, so only a different object resets the cached drawables;
     * the getters then rebuild them with the new configs. Without a LauncherAppState, nothing
     * changes.
     */
    @Override
    public void refreshConfig() {
        LauncherAppState app = LauncherAppState.getInstance();
        if (app != null) {
            AssetCache assetCache = app.getAssetCache();
            DynamicIconConfig originalConfig = assetCache.getDynamicIconConfig(
                    DynamicIconManager.COMPONENT_NAME_CALENDAR, 1);
            DynamicIconConfig assetPackConfig = assetCache.getDynamicIconConfig(
                    DynamicIconManager.COMPONENT_NAME_CALENDAR, 2);
            if (originalConfig != mOriginalConfig || assetPackConfig != mAssetPackConfig) {
                mOriginalConfig = originalConfig;
                mAssetPackConfig = assetPackConfig;
                mBaseDrawable = null;
                mNewDrawable = null;
                mCurrentDrawable = null;
            }
        }
    }

    /**
     * Returns true only when a background config exists and the asset cache reports its resource
     * present in its pack; any exception, including a null config, is logged and yields false.
     */
    public static boolean verifyConfig(DynamicIconConfig config) {
        boolean result = false;
        try {
            DynamicIconDrawableConfig drawableConfig = config.getBackgroundDrawableConfig();
            if (drawableConfig != null) {
                String resource = drawableConfig.getDefaultDrawableResource();
                LauncherAppState app = LauncherAppState.getInstance();
                if (app != null) {
                    AssetCache assetCache = app.getAssetCache();
                    result = assetCache.checkResourceExist(drawableConfig.getAssetPackName(),
                            resource);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "parse DynamicIconConfig error, message = "+e.getMessage());
        }
        return result;
    }

}
