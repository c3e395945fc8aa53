/*
 * Keeps the launcher's registry of apps whose icons are redrawn live, the weather and calendar
 * components, and builds the matching ShortcutInfo subclass for them. A lazily created singleton
 * holds the context set by init. Every shortcut it creates receives that context and one shared
 * animate callback, which posts to the UI thread and, when the context is a Launcher, runs its
 * workspace or folder icon animation. verifyConfig picks the per-app config check from the class
 * mapped to a component. Icon-cache listeners are notified in registration order. onDestroy
 * unregisters the data providers of all dynamic items and drops the context.
 */
package net.ixlalor.h2launcher.dynamicicon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import net.ixlalor.h2launcher.AppInfo;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.dynamicicon.calendar.CalendarShortcutInfo;
import net.ixlalor.h2launcher.dynamicicon.weather.WeatherShortcutInfo;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

public class DynamicIconManager {
    public static final String TAG = DynamicIconManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DynamicIconManager sSingleton;

    /**
     * Set by init and cleared by onDestroy; shortcuts built before init or after onDestroy receive
     * null here.
     */
    private Context mContext;
    /**
     * Of the component constants, only weather and calendar go into the refresh set and the class
     * map below.
     */
    public static final ComponentName COMPONENT_NAME_DESKCLOCK
            = new ComponentName("com.ixlalor.deskclock",
            "com.ixlalor.deskclock.DeskClock");

    public static final ComponentName COMPONENT_NAME_WEATHER
            = new ComponentName("net.ixlalor.weather",
            "net.ixlalor.weather.app.MainActivity");
    public static final ComponentName COMPONENT_NAME_CALENDAR
            = new ComponentName("com.ixlalor.calendar",
            "com.android.calendar.AllInOneActivity");
    public static final ComponentName COMPONENT_NAME_GALLERY
            = new ComponentName("com.ixlalor.gallery",
            "com.ixlalor.gallery.OPGalleryActivity");
    public static final ComponentName COMPONENT_NAME_DIALER
            = new ComponentName("com.android.contacts",
            "com.ixlalor.contacts.activities.OPDialtactsActivity");
    public static final ComponentName COMPONENT_NAME_MMS
            = new ComponentName("com.android.mms",
            "com.android.mms.ui.ConversationList");
    /**
     * Seeds mNeedRefreshAppsSets in the constructor; isDynamicIcon and every createShortcutInfo
     * overload test membership in that set.
     */
    public static final ComponentName sDefaultNeedRefreshApps[] =
            {
                    COMPONENT_NAME_WEATHER,
                    COMPONENT_NAME_CALENDAR
            };


    /**
     * Maps a component to the shortcut class whose static verifyConfig applies to it; a component
     * missing here gets null from get.
     */
    private HashMap<ComponentName, Class> mDynamicIconMap;
    private HashSet<ComponentName> mNeedRefreshAppsSets;
    /**
     * Kept free of duplicates by registerUpdateIconCacheCallback.
     */
    private ArrayList<UpdateIconCacheCallback> mUpdateIconCacheCallback;

    private NeedAnimateIconCallback mNeedAnimateIconCallback;


    private DynamicIconManager(){
        mDynamicIconMap = new HashMap<>();
        mNeedRefreshAppsSets = new HashSet<>();
        mUpdateIconCacheCallback = new ArrayList<>();
        Collections.addAll(mNeedRefreshAppsSets, sDefaultNeedRefreshApps);

        mNeedAnimateIconCallback = new NeedAnimateIconCallback() {
            @Override
            public void onNeedAnimateIcon() {
                // The animation is posted to the UI thread rather than run on the caller's thread.
                // mContext is read only when the runnable runs, so a post that runs after
                // onDestroy does nothing.
                TaskWorker.get().postUI(new Runnable() {
                    @Override
                    public void run() {
                        if(mContext != null) {
                            if (mContext instanceof Launcher) {
                                Launcher launcher = (Launcher) mContext;
                                launcher.doWorkspaceOrFolderIconAnimation();
                            }
                        }
                    }
                });
            }
        };

        mDynamicIconMap.put(COMPONENT_NAME_WEATHER, WeatherShortcutInfo.class);
        mDynamicIconMap.put(COMPONENT_NAME_CALENDAR,
                CalendarShortcutInfo.class);
    }

    public void init(Context context){
        mContext = context;
    }

    /**
     * Creates the instance on first use; init must still be called on its own to supply the
     * context.
     */
    public static DynamicIconManager getInstance(){
        if(sSingleton == null){
            sSingleton = new DynamicIconManager();
        }

        return sSingleton;
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    public static ComponentName[] getsDefaultNeedRefreshApps() {
        return sDefaultNeedRefreshApps;
    }

    /**
     * Returns false without changes for a null config, an already invalid config or a null
     * component. Otherwise it runs the mapped class's check and writes the outcome into the
     * config. For example, COMPONENT_NAME_DESKCLOCK has no mapping, so get returns null, neither
     * branch runs and the config is marked invalid.
     */
    public boolean verifyConfig(ComponentName componentName, DynamicIconConfig config){
        boolean result = false;
        if(config == null || !config.isValid() || componentName == null){
            return result;
        }

        // should use different verify for different dynamic icon package
        if(mDynamicIconMap.get(componentName) == CalendarShortcutInfo.class){
            result = CalendarShortcutInfo.verifyConfig(config);
        }else if(mDynamicIconMap.get(componentName) == WeatherShortcutInfo.class){
            result = WeatherShortcutInfo.verifyConfig(config);
        }

        config.setValid(result);

        return result;
    }

    public boolean isDynamicIcon(LauncherActivityInfoCompat intent) {
        ComponentName cn = intent.getComponentName();
        return mNeedRefreshAppsSets.contains(cn);
    }

    public boolean isDynamicIcon(AppInfo appInfo) {
        ComponentName cn = appInfo.componentName;
        return mNeedRefreshAppsSets.contains(cn);
    }

    /**
     * An intent without a component gives null, and contains(null) is false.
     */
    public boolean isDynamicIcon(Intent intent) {
        ComponentName cn = intent.getComponent();
        return mNeedRefreshAppsSets.contains(cn);
    }

    public boolean isDynamicIcon(ComponentName componentName) {
        return mNeedRefreshAppsSets.contains(componentName);
    }

    public ShortcutInfo createShortcutInfo(LauncherActivityInfoCompat intent) {
        ComponentName cn = intent.getComponentName();

        if(!mNeedRefreshAppsSets.contains(cn)){
            return null;
        }

        return createShortcutInfo(cn);
    }

    /**
     * An intent with no component passes null, which fails the set test and yields null.
     */
    public ShortcutInfo createShortcutInfo(Intent intent) {
        return createShortcutInfo(intent.getComponent());
    }

    /**
     * Returns null for components outside the refresh set. A component that is in the set but has
     * no branch below is logged as an error and also yields null. Adding an app to
     * sDefaultNeedRefreshApps therefore needs a matching branch here and in the two overloads that
     * follow.
     */
    public ShortcutInfo createShortcutInfo(ComponentName cn) {
        ShortcutInfo shortcutInfo = null;
        if (mNeedRefreshAppsSets.contains(cn)) {
            if (cn.equals(DynamicIconManager.COMPONENT_NAME_WEATHER)) {
                shortcutInfo = new WeatherShortcutInfo(mContext,
                        mNeedAnimateIconCallback);
            } else if (cn.equals(DynamicIconManager.COMPONENT_NAME_CALENDAR)) {
                shortcutInfo = new CalendarShortcutInfo(mContext,
                        mNeedAnimateIconCallback);
            }

            if (shortcutInfo == null) {
                Logger.e(TAG, "In DynamicIcon componentName list, but no " +
                        "allocate, log it. " + cn);
            }
        }

        return shortcutInfo;
    }

    /**
     * Same dispatch as above, but the shortcut is built from the given AppInfo.
     */
    public ShortcutInfo createShortcutInfo(AppInfo appInfo) {
        ComponentName cn = appInfo.componentName;
        ShortcutInfo shortcutInfo = null;

        if (mNeedRefreshAppsSets.contains(cn)) {
            if (cn.equals(DynamicIconManager.COMPONENT_NAME_WEATHER)) {
                shortcutInfo = new WeatherShortcutInfo(mContext,
                        appInfo, mNeedAnimateIconCallback);
            } else if (cn.equals(DynamicIconManager.COMPONENT_NAME_CALENDAR)) {
                shortcutInfo = new CalendarShortcutInfo(mContext,
                        appInfo, mNeedAnimateIconCallback);
            }

            if (shortcutInfo == null) {
                Logger.e(TAG, "In DynamicIcon componentName list, but no " +
                        "allocate, log it. " + cn);
            }
        }

        return shortcutInfo;
    }

    /**
     * Same dispatch, building the shortcut from the intent plus the given title, description, icon
     * bitmap and user.
     */
    public ShortcutInfo createShortcutInfo(Intent intent,
                                           CharSequence title,
                                           CharSequence contentDescription,
                                           Bitmap icon,
                                           UserHandleCompat user) {
        ComponentName cn = intent.getComponent();
        ShortcutInfo shortcutInfo = null;

        if (mNeedRefreshAppsSets.contains(cn)) {
            if (cn.equals(DynamicIconManager.COMPONENT_NAME_WEATHER)) {
                shortcutInfo = new WeatherShortcutInfo(mContext,
                        intent, title, contentDescription, icon,
                        user, mNeedAnimateIconCallback);
            } else if (cn.equals(DynamicIconManager.COMPONENT_NAME_CALENDAR)) {
                shortcutInfo = new CalendarShortcutInfo(mContext,
                        intent, title, contentDescription, icon, user,
                        mNeedAnimateIconCallback);
            }

            if (shortcutInfo == null) {
                Logger.e(TAG, "In DynamicIcon componentName list, but no" +
                        " allocate, log it. " + cn);
            }
        }

        return shortcutInfo;
    }

    public void requestDynamicIconsDataChange(){
    }

    /**
     * Call this from onDestroy
     */
    private void unregisterDynamicIconsDataProvider() {
        // Walks the dynamic items held by LauncherModel and has each one drop its data provider.
        for (IDynamicShortcut info : LauncherModel.getDynamicItems()) {
            info.unregisterDataProvider();
        }
    }

    /**
     * Duplicates are found with equals, so registering the same callback twice keeps one entry.
     */
    public void registerUpdateIconCacheCallback(UpdateIconCacheCallback cb){
        if(!mUpdateIconCacheCallback.contains(cb)){
            mUpdateIconCacheCallback.add(cb);
        }
    }

    /**
     * Removing a callback that was never registered changes nothing.
     */
    public void unregisterUpdateIconCacheCallback(UpdateIconCacheCallback cb){
        mUpdateIconCacheCallback.remove(cb);
    }

    /**
     * Callbacks run at once on the caller's thread, in registration order. A callback that
     * registers or unregisters during this loop makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    public void notifyUpdateIconCacheCallback(ComponentName cn,
                                              UserHandleCompat user){
        for(UpdateIconCacheCallback cb: mUpdateIconCacheCallback){
            cb.updateIconCacheFinish(cn, user);
        }
    }

    /**
     * Providers are released first; then the context is cleared, so later animate posts and newly
     * built shortcuts no longer see the launcher.
     */
    public void onDestroy() {
        unregisterDynamicIconsDataProvider();
        mContext = null;
    }


    /**
     * Invoked by notifyUpdateIconCacheCallback with the component and user passed to it.
     */
    public interface UpdateIconCacheCallback{
        void updateIconCacheFinish(ComponentName componentName,
                                   UserHandleCompat userInfo);
    }

    /**
     * The manager creates one implementation and shares it with every shortcut it builds.
     */
    public interface NeedAnimateIconCallback{
        void onNeedAnimateIcon();
    }
}
