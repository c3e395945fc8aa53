/*
 * Keeps a launcher shortcut whose icon shows the weather as an image picked from the weather code
 * plus a temperature label. All values live in one map under paired old and new keys. The old pair
 * is what the icon shows at rest, and the new pair is what it shows while an animation runs.
 * Provider callbacks post runnables to TaskWorker that write the new pair, compare it with the old
 * pair and ask the animate callback to animate. onAnimationEnd then copies new into old and
 * rebuilds the cached icon bitmap, while drawables are cached per image id in three maps that
 * refreshConfig clears when a config object changes.
 */
package net.ixlalor.h2launcher.dynamicicon.weather;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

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
import net.ixlalor.h2launcher.WeatherProvider;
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
 * Weather shortcut info.
 * @see IDynamicShortcut
 */
public class WeatherShortcutInfo extends ShortcutInfo implements IDynamicShortcut{

    private static final String TAG = WeatherShortcutInfo.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Keys for the values the icon shows at rest; onAnimationEnd overwrites them with the new
     * values.
     */
    private static final String KEY_OLD_WEATHER_IMAGE_ID = "old_weather_image_id";
    private static final String KEY_OLD_WEATHER_ID = "old_weather_id";
    private static final String KEY_OLD_TEMP = "old_temp";
    private static final String KEY_OLD_TEMP_STRING = "old_temp_string";

    /**
     * Keys for the latest provider values, written by putNewData and compared against the old keys
     * in needInvalidate.
     */
    private static final String KEY_NEW_WEATHER_IMAGE_ID = "new_weather_image_id";
    private static final String KEY_NEW_WEATHER_ID = "new_weather_id";
    private static final String KEY_NEW_TEMP = "new_temp";
    private static final String KEY_NEW_TEMP_STRING = "new_temp_string";

    /**
     * Temperatures outside this range are replaced by MIN_ACCEPT_TEMP, which also serves as the
     * no-temperature marker, so a reading of exactly -99 is shown as NONE_TEMP_STRING too.
     */
    private static final int MIN_ACCEPT_TEMP = -99;
    private static final int MAX_ACCEPT_TEMP = 99;
    private static final String NONE_TEMP_STRING = "--˚";

    /**
     * Holds Integer temperatures, the weather code, String image ids and String labels; readers
     * cast by key, so each key must keep its value type.
     */
    private HashMap<String, Object> mDataMap = new HashMap<>();

    /**
     * Non-null exactly while subscribed to the weather provider; read and written under a lock on
     * this.
     */
    private WeatherProvider.IWeatherCallback mRegisterWeatherCallback;

    /**
     * The deferred update that keeps reposting itself while an animation runs; a runnable with a
     * later createTime replaces it.
     */
    private UpdateRunnable mUpdateRunnable;

    private Context mContext;
    /**
     * Written and read under mCheckAnimatingObject; decides whether drawables use the old or the
     * new values.
     */
    private boolean mRunningAnimation;
    private final Object mCheckAnimatingObject = new Object();
    /**
     * Drawable caches keyed by image id: resting icon, animation target, and plain images from the
     * asset cache; refreshConfig clears all three.
     */
    private HashMap<String, WeatherFastBitmapDrawable> mCurrentDrawable;
    private HashMap<String, WeatherFastBitmapDrawable> mNewDrawable;
    private HashMap<String, WeatherFastBitmapDrawable> mBaseDrawable;

    /**
     * Default and asset-pack configs fetched in refreshConfig; when both exist, the asset-pack one
     * wins for image ids and background config.
     */
    private DynamicIconConfig mOriginalConfig = null;
    private DynamicIconConfig mAssetPackConfig = null;
    private DynamicIconManager.NeedAnimateIconCallback mNeedAnimateIconCallback;

    public WeatherShortcutInfo(Context context, DynamicIconManager.NeedAnimateIconCallback callback) {
        super();
        init(context, callback);
    }

    public WeatherShortcutInfo(Context context, AppInfo info, DynamicIconManager.NeedAnimateIconCallback callback) {
        super(info);
        init(context, callback);
    }

    public WeatherShortcutInfo(Context context, Intent intent,
                               CharSequence title, CharSequence contentDescription,
                               Bitmap icon, UserHandleCompat user, DynamicIconManager.NeedAnimateIconCallback callback) {
        super(intent, title, contentDescription, icon, user);
        init(context, callback);
    }

    /**
     * refreshConfig must run before the data is seeded, because image ids are resolved through the
     * configs and are null when neither config exists. The context is cast to Launcher, so it must
     * be one.
     */
    public void init(Context context, DynamicIconManager.NeedAnimateIconCallback callback) {
        mContext = context;
        mIsDynamicIcon = true;

        mCurrentDrawable = new HashMap<>();
        mNewDrawable = new HashMap<>();
        mBaseDrawable = new HashMap<>();
        refreshConfig();
        mNeedAnimateIconCallback = callback;

        // Seeds the old values from offline data, so the icon has something to show before the
        // first provider callback.
        WeatherProvider.WeatherData data = ((Launcher) mContext).getWeatherProvider().getOfflineWeatherInformation();
        if (data != null) {
            putOldData(data);
        } else {
            initEmptyData();
        }

        // Subscription is deferred to the UI thread through postUI rather than done inside init.
        TaskWorker.get().postUI(new Runnable() {
            @Override
            public void run() {
                registerDataProvider();
            }
        });
    }

    /**
     * Check app needs register provider or not.
     */
    @Override
    public boolean needRegisterDataProvider() {
        // True when no callback is currently subscribed.
        synchronized (this) {
            return mRegisterWeatherCallback == null;
        }
    }

    /**
     * Subscribes to the weather provider so the icon always gets the
     * latest data.
     */
    @Override
    public void registerDataProvider() {
        // The null check makes repeated calls subscribe only once.
        synchronized (this) {
            if (mRegisterWeatherCallback == null) {
                mRegisterWeatherCallback = new WeatherProvider.IWeatherCallback() {
                    @Override
                    public void onWeatherUpdated(@NonNull WeatherProvider.WeatherData weatherData) {
                        update(weatherData);
                    }
                };
                ((Launcher) mContext).getWeatherProvider().subscribeCallback(mRegisterWeatherCallback);
            }
        }
    }

    /**
     * Unsubscribes from the weather provider.
     */
    @Override
    public void unregisterDataProvider() {
        synchronized (this) {
            if (mRegisterWeatherCallback != null) {
                ((Launcher) mContext).getWeatherProvider().unsubscribeCallback(mRegisterWeatherCallback);
                // Cleared so that a later registerDataProvider subscribes again, as
                // createShortcutView does after switching context.
                mRegisterWeatherCallback = null;
            }
        }
    }

    /**
     * Does nothing and returns false; data arrives only through the subscribed callback.
     */
    @Override
    public boolean requestData() {
        return false;
    }

    /**
     * Update data for app.
     *
     * @param newData New data for the app.
     */
    private void update(WeatherProvider.WeatherData newData) {
        // Each provider update becomes a runnable ordered by its createTime. Example: A (time 10)
        // is deferred and stored, then B (time 20) replaces it. When A runs again, neither branch
        // matches, so A stops reposting. After the animation ends, B has an equal createTime,
        // clears the slot and applies its data.
        UpdateRunnable updateRunnable = new UpdateRunnable() {
            @Override
            public void run() {
                if (isRunningAnimation()) {
                    // The first deferred runnable is stored and reposted, so it retries later.
                    if (mUpdateRunnable == null) {
                        mUpdateRunnable = this;
                        TaskWorker.get().post(mUpdateRunnable);
                    } else if (mUpdateRunnable.createTime < createTime) {
                        mUpdateRunnable = this;
                        TaskWorker.get().post(mUpdateRunnable);
                    } else if (mUpdateRunnable.createTime == createTime) {
                        TaskWorker.get().post(mUpdateRunnable);
                    }
                } else {
                    // Once idle, a runnable older than the stored one is dropped so stale data
                    // cannot overwrite newer data; otherwise the slot is cleared and this data is
                    // applied.
                    if (mUpdateRunnable != null) {
                        if (mUpdateRunnable.createTime > createTime) {
                            return;
                        } else {
                            mUpdateRunnable = null;
                        }
                    }
                    putNewData(newData);
                    if (needInvalidate()) {
                        onDataChanged();
                    }
                }
            }
        };

        TaskWorker.get().post(updateRunnable);
    }

    /**
     * Checking dynamic data icon should be refresh or not,
     * refresh when temp or weather image change!
     */
    @Override
    public boolean needInvalidate() {
        // Missing old values fall back to the default image id and MIN_ACCEPT_TEMP. Example: old
        // image "a" at 20, new image "a" at 21 fails the equality test; the new temperature is
        // non-null, so the method returns true.
        Integer oldTemp = (Integer) mDataMap.get(KEY_OLD_TEMP);
        Integer newTemp = (Integer) mDataMap.get(KEY_NEW_TEMP);
        String newWeatherImageId = (String) mDataMap.get(KEY_NEW_WEATHER_IMAGE_ID);
        String oldWeatherImageId = (String) mDataMap.get(KEY_OLD_WEATHER_IMAGE_ID);

        if (oldWeatherImageId == null) {
            oldWeatherImageId = getDefaultImageId();
            Logger.d(TAG, "DynamicIcon check " + KEY_OLD_WEATHER_IMAGE_ID + " == null, put empty value");
        }
        if (oldTemp == null) {
            oldTemp = MIN_ACCEPT_TEMP;
            Logger.d(TAG, "DynamicIcon check oldTemp == null, put empty value");
        }
        boolean result = false;
        // Equal image ids and equal Integer temperatures mean nothing visible changed.
        if(oldWeatherImageId.equals(newWeatherImageId) && oldTemp.equals(newTemp)) {
            Logger.d(TAG, "DynamicIcon check needInvalidate false because weather image and temp no change");
            result = false;
        } else if(newWeatherImageId != null && !oldWeatherImageId.equals(newWeatherImageId) || newTemp != null){
            Logger.d(TAG, "DynamicIcon check needInvalidate true");
            result = true;
        } else {
            Logger.d(TAG, "DynamicIcon check needInvalidate false because no new weather image or temp");
            result = false;
        }
        return result;

    }

    /**
     * When animation hadn't finished or not started, data icon always wait to invalidate.
     *
     * @return True when animation hadn't finished.
     */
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
        Logger.d(TAG, "DynamicIcon WeatherShortcutInfo onAnimationStart");
    }

    /**
     * Moves the new data to the old data so the next update can be compared against it;
     * updates arriving during the animation are held back in update() until it has ended.
     */
    @Override
    public void onAnimationEnd() {
        // These checks only log; the copy below runs either way and may copy nulls.
        if (mDataMap.get(KEY_NEW_TEMP) == null) {
            Logger.d(TAG, "new value temp = null");
        }
        if (mDataMap.get(KEY_NEW_WEATHER_ID) == null) {
            Logger.d(TAG, "new weather Id = null");
        }
        if (mDataMap.get(KEY_NEW_WEATHER_IMAGE_ID) == null) {
            Logger.d(TAG, "new weather image Id = null");
        }

        // After the copy, old equals new, so needInvalidate returns false until different data
        // arrives, and the resting icon shows what was animated to.
        mDataMap.put(KEY_OLD_TEMP, mDataMap.get(KEY_NEW_TEMP));
        mDataMap.put(KEY_OLD_TEMP_STRING, mDataMap.get(KEY_NEW_TEMP_STRING));
        mDataMap.put(KEY_OLD_WEATHER_ID, mDataMap.get(KEY_NEW_WEATHER_ID));
        mDataMap.put(KEY_OLD_WEATHER_IMAGE_ID, mDataMap.get(KEY_NEW_WEATHER_IMAGE_ID));

        Logger.d(TAG, "DynamicIcon WeatherShortcutInfo onAnimationEnd put oldWeatherId = " + mDataMap.get(KEY_NEW_WEATHER_ID)
                + ", imageId = " + mDataMap.get(KEY_NEW_WEATHER_IMAGE_ID) + ", temp = " + mDataMap.get(KEY_NEW_TEMP_STRING));

        // The flag is cleared only after the copy, so a deferred update waiting in update()
        // compares against the values just shown.
        synchronized (mCheckAnimatingObject) {
            mRunningAnimation = false;
        }

        // The flag is now false, so the cached bitmap is built from the old, just-copied values.
        updateIconCache();
    }

    @Override
    public void updateIconCache() {
        // Runs on TaskWorker: builds the unresized drawable, flattens it with
        // DynamicIconUtil.getCompleteBitmap, stores it in AssetCache for the target component,
        // then notifies listeners with the component and user. A null anywhere along the chain
        // ends the work quietly.
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                FastBitmapDrawable iconDrawable = getStaticDrawable(false);
                if (iconDrawable != null) {
                    Bitmap bitmap = DynamicIconUtil.getCompleteBitmap(iconDrawable);
                    if (bitmap != null) {
                        ComponentName componentName = getTargetComponent();
                        if (componentName != null) {
                            LauncherAppState app = LauncherAppState.getInstance();
                            if (app != null) {
                                AssetCache cache = app.getAssetCache();
                                if (cache != null) {
                                    cache.updateDynamicIconCache(componentName, bitmap);
                                    DynamicIconManager.getInstance().notifyUpdateIconCacheCallback(componentName, user);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the callback to animate the icon when the data changed.
     */
    @Override
    public void onDataChanged() {
        // The callback set in init is used without a null check, so it must be supplied.
        mNeedAnimateIconCallback.onNeedAnimateIcon();
    }

    @Override
    /**
     * This function is to get the latest data about the app.
     * @return the latest data about the app.
     */
    public Map<String, Object> getCurrentData() {
        // Returns the field itself, so callers see later writes and can change the map.
        return mDataMap;
    }

    @Override
    public BubbleTextView createShortcutView(Context context, ViewGroup parent,
                                             boolean attachToRoot, int which) {
        // A different context means a different Launcher and weather provider, so the old
        // subscription is dropped before the swap and a new one is made below.
        if (context != mContext) {
            unregisterDataProvider();
            mContext = context;
        }
        if (needRegisterDataProvider()) {
            registerDataProvider();
        }
        int resId;
        // R.style.Icon selects the workspace layout; any other value gets the folder layout.
        if (which == R.style.Icon) {
            resId = R.layout.app_icon_weather;
        } else {
            resId = R.layout.folder_application_weather;
        }

        return (BubbleTextView) LayoutInflater.from(context).inflate(resId, parent, attachToRoot);
    }

    @Override
    public FastBitmapDrawable getStaticDrawable() {
        return getStaticDrawable(true);
    }

    /**
     * Takes the base image for the new id while animating and the old id otherwise, then wraps it
     * in a fresh, uncached drawable with the matching label. updateIconCache passes false so the
     * cached bitmap is not resized for the Launcher.
     */
    private FastBitmapDrawable getStaticDrawable(boolean resize) {
        Drawable drawable;
        if (mRunningAnimation) {
            drawable = getOriginalIconDrawable(getNewWeatherImageId());
        } else {
            drawable = getOriginalIconDrawable(getOldWeatherImageId());
        }
        Bitmap bitmap = Utilities.createIconBitmap(drawable, mContext);
        WeatherFastBitmapDrawable dataDrawable = new WeatherFastBitmapDrawable(mContext, bitmap);

        dataDrawable.setFilterBitmap(true);
        dataDrawable.updateConfig(mOriginalConfig, mAssetPackConfig);
        if (mRunningAnimation) {
            dataDrawable.setText(getNewTempString());
        } else {
            dataDrawable.setText(getOldTempString());
        }
        if (resize) {
            Launcher launcher = LauncherAppState.getInstance().getLauncher();
            if (launcher != null) {
                launcher.resizeIconDrawable(dataDrawable);
            }
        }
        return dataDrawable;
    }

    @Override
    public void initFlags() {
        // Clears flag bit 8 if it is set.
        if ((flags & 8) != 0) {
            flags ^= 8;
        }
    }

    /**
     * Clamps the temperature before storing it. Example: 25 stores 25 and "25˚", while 120 stores
     * -99 and "--˚". The image id comes from the weather code as a decimal string through
     * getImageId.
     */
    private void putNewData(WeatherProvider.WeatherData weatherData) {
        String weatherImageId;
        String tempString = NONE_TEMP_STRING;
        int weatherTemp = weatherData.temperature;
        if (weatherTemp > MAX_ACCEPT_TEMP || weatherTemp < MIN_ACCEPT_TEMP) {
            weatherTemp = MIN_ACCEPT_TEMP;
        }

        if (weatherTemp != MIN_ACCEPT_TEMP) {
            tempString = String.valueOf(weatherData.temperature) + "˚";
        }

        weatherImageId = getImageId(String.valueOf(weatherData.weatherCode));

        mDataMap.put(KEY_NEW_TEMP, weatherTemp);
        mDataMap.put(KEY_NEW_WEATHER_ID, weatherData.weatherCode);
        mDataMap.put(KEY_NEW_WEATHER_IMAGE_ID, weatherImageId);
        mDataMap.put(KEY_NEW_TEMP_STRING, tempString);

        Logger.d(TAG, "DynamicIcon putNewData weatherId = " + weatherData.weatherCode
                + ", weatherImageId = " + weatherImageId + ", tempString = " + tempString);
    }

    /**
     * Same conversion as putNewData, but it fills the old keys; init uses it to seed from offline
     * data.
     */
    private void putOldData(WeatherProvider.WeatherData weatherData) {
        String weatherImageId;
        String tempString = NONE_TEMP_STRING;

        int weatherTemp = weatherData.temperature;
        if (weatherTemp > MAX_ACCEPT_TEMP || weatherTemp < MIN_ACCEPT_TEMP) {
            weatherTemp = MIN_ACCEPT_TEMP;
        }

        if (weatherTemp != MIN_ACCEPT_TEMP) {
            tempString = String.valueOf(weatherData.temperature) + "˚";
        }

        weatherImageId = getImageId(String.valueOf(weatherData.weatherCode));

        mDataMap.put(KEY_OLD_TEMP, weatherTemp);
        mDataMap.put(KEY_OLD_WEATHER_ID, weatherData.weatherCode);
        mDataMap.put(KEY_OLD_WEATHER_IMAGE_ID, weatherImageId);
        mDataMap.put(KEY_OLD_TEMP_STRING, tempString);
    }

    /**
     * Fills the old keys with the no-temperature marker, the placeholder label and the default
     * image id, so needInvalidate and the getters find values.
     */
    private void initEmptyData() {
        mDataMap.put(KEY_OLD_TEMP, MIN_ACCEPT_TEMP);
        mDataMap.put(KEY_OLD_WEATHER_ID, 9999);
        mDataMap.put(KEY_OLD_WEATHER_IMAGE_ID, getDefaultImageId());
        mDataMap.put(KEY_OLD_TEMP_STRING, NONE_TEMP_STRING);
    }

    /**
     * Falls back to the default image id when no new value has been stored, as before the first
     * update.
     */
    String getNewWeatherImageId() {
        String  result = getDefaultImageId();
        String weatherImageId = (String) mDataMap.get(KEY_NEW_WEATHER_IMAGE_ID);
        if ( weatherImageId != null) {
            result = weatherImageId;
        }
        return result;
    }

    /**
     * Same fallback for the resting image id.
     */
    String getOldWeatherImageId() {
        String  result = getDefaultImageId();
        String weatherImageId = (String) mDataMap.get(KEY_OLD_WEATHER_IMAGE_ID);
        if ( weatherImageId != null) {
            result = weatherImageId;
        }
        return result;
    }

    /**
     * Cached per old image id; the label and resize are reapplied on each call because one cached
     * drawable serves every temperature with that image.
     */
    FastBitmapDrawable getCurrentIconDrawable() {
        String imageId = getOldWeatherImageId();
        WeatherFastBitmapDrawable dataDrawable;
        if (mCurrentDrawable.containsKey(imageId)) {
            dataDrawable = mCurrentDrawable.get(imageId);
        } else {
            Drawable drawable = getOriginalIconDrawable(imageId);
            Bitmap bitmap = Utilities.createIconBitmap(drawable, mContext);
            dataDrawable = new WeatherFastBitmapDrawable(mContext, bitmap);
            dataDrawable.setFilterBitmap(true);
            dataDrawable.updateConfig(mOriginalConfig, mAssetPackConfig);

            mCurrentDrawable.put(imageId, dataDrawable);
        }
        dataDrawable.setText(getOldTempString());
        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.resizeIconDrawable(dataDrawable);
        }
        return dataDrawable;
    }

    /**
     * Same as getCurrentIconDrawable, but it uses the new image id, the new label and its own
     * cache.
     */
    FastBitmapDrawable getNewIconDrawable() {
        String newImageId = getNewWeatherImageId();
        WeatherFastBitmapDrawable dataDrawable;
        if (mNewDrawable.containsKey(newImageId)) {
            dataDrawable = mNewDrawable.get(newImageId);
        } else {
            Drawable drawable = getOriginalIconDrawable(newImageId);
            Bitmap bitmap = Utilities.createIconBitmap(drawable, mContext);
            dataDrawable = new WeatherFastBitmapDrawable(mContext, bitmap);
            dataDrawable.setFilterBitmap(true);
            dataDrawable.updateConfig(mOriginalConfig, mAssetPackConfig);

            mNewDrawable.put(newImageId, dataDrawable);
        }
        dataDrawable.setText(getNewTempString());
        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.resizeIconDrawable(dataDrawable);
        }

        return dataDrawable;
    }

    /**
     * Returns null when neither config has a background config; that null is not cached, so the
     * next call looks again. Otherwise it searches the chosen config's asset pack, then falls back
     * to the default config's pack.
     */
    FastBitmapDrawable getOriginalIconDrawable(String imageId) {
        WeatherFastBitmapDrawable dataDrawable = null;

        if (mBaseDrawable.containsKey(imageId)) {
            dataDrawable = mBaseDrawable.get(imageId);
        } else {
            DynamicIconDrawableConfig drawableConfig = null;
            if (mAssetPackConfig != null) {
                drawableConfig = mAssetPackConfig.getBackgroundDrawableConfig();
            } else if (mOriginalConfig != null) {
                drawableConfig = mOriginalConfig.getBackgroundDrawableConfig();
            }
            if (drawableConfig == null) {
                return dataDrawable;
            }

            Drawable drawable = null;
            LauncherAppState app = LauncherAppState.getInstance();
            if (app != null) {
                AssetCache cache = app.getAssetCache();
                drawable = cache.getDynamicIconDrawable(imageId, drawableConfig.getAssetPackName());
                if (drawable == null && mOriginalConfig != null) {
                    drawable = cache.getDynamicIconDrawable(imageId, mOriginalConfig.getAssetPackName());
                }
            }

            Bitmap bitmap = Utilities.createIconBitmap(drawable, mContext);
            dataDrawable = new WeatherFastBitmapDrawable(mContext, bitmap);
            dataDrawable.setFilterBitmap(true);
            dataDrawable.updateConfig(mOriginalConfig, mAssetPackConfig);

            mBaseDrawable.put(imageId, dataDrawable);
        }

        return dataDrawable;
    }

    /**
     * Resolves the id the config maps to an empty weather id; null when neither config exists.
     */
    private String getDefaultImageId() {
        return getImageId("");
    }

    /**
     * The asset-pack config wins over the default one; returns null when neither has a background
     * config.
     */
    private String getImageId(String weatherId) {
        String result = null;
        DynamicIconDrawableConfig drawableConfig = null;
        if (mAssetPackConfig != null) {
            drawableConfig = mAssetPackConfig.getBackgroundDrawableConfig();
        } else if (mOriginalConfig != null) {
            drawableConfig = mOriginalConfig.getBackgroundDrawableConfig();
        }

        if (drawableConfig != null) {
            result = drawableConfig.getDrawableResource(weatherId);
        }
        return result;
    }

    /**
     * Falls back to the placeholder label when no old label has been stored.
     */
    private String getOldTempString() {
        String  result = (String)mDataMap.get(KEY_OLD_TEMP_STRING);
        if (result == null) {
            result = NONE_TEMP_STRING;
        }
        return result;
    }

    /**
     * Falls back to the placeholder label when no new label has been stored.
     */
    private String getNewTempString() {
        String  result = (String)mDataMap.get(KEY_NEW_TEMP_STRING);
        if (result == null) {
            result = NONE_TEMP_STRING;
        }
        return result;
    }

    @Override
    public void refreshConfig() {
        // Without LauncherAppState the current configs and caches are kept.
        LauncherAppState app = LauncherAppState.getInstance();
        if (app != null) {
            AssetCache cache = app.getAssetCache();
            DynamicIconConfig defaultConfig = cache.getDynamicIconConfig(DynamicIconManager.COMPONENT_NAME_WEATHER, 1);
            DynamicIconConfig assetPackConfig = cache.getDynamicIconConfig(DynamicIconManager.COMPONENT_NAME_WEATHER, 2);
            // Compares by reference, so any new config object clears all three caches and
            // drawables are rebuilt with the new config.
            if (defaultConfig != mOriginalConfig || assetPackConfig != mAssetPackConfig) {
                mOriginalConfig = defaultConfig;
                mAssetPackConfig = assetPackConfig;
                mBaseDrawable.clear();
                mNewDrawable.clear();
                mCurrentDrawable.clear();
            }
        }
    }

    /**
     * True only when the config has a background config and AssetCache reports its default
     * resource present in that asset pack. A null config or any other exception is logged and
     * yields false.
     */
    public static boolean verifyConfig(DynamicIconConfig config) {
        boolean result = false;
        try {
            DynamicIconDrawableConfig bgDrawableConfig = config.getBackgroundDrawableConfig();
            if (bgDrawableConfig != null) {
                String defaultResource = bgDrawableConfig.getDefaultDrawableResource();
                LauncherAppState app = LauncherAppState.getInstance();
                if (app != null) {
                    AssetCache cache = app.getAssetCache();
                    result = cache.checkResourceExist(bgDrawableConfig.getAssetPackName(), defaultResource);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "parse DynamicIconConfig error, message = " + e.getMessage());
        }

        return result;
    }
}
