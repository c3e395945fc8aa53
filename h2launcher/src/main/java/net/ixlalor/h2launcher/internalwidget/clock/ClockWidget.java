/*
 * Holds the launcher's clock-widget configuration: which of seven styles shows on the home screen
 * and which on the lock screen, plus each style's layout, thumbnail and preview resources. A style
 * number indexes the parallel arrays built in the constructor. The home style is saved in shared
 * preferences and pushed into the provider info and the model. The lock-screen style goes to the
 * preferences helper and global settings. manageClockLayout swaps the chosen view into the root
 * reported by ClockViewGroup, reusing weakly cached views, and can wait for the next layout to
 * refresh the shadow and wallpaper preview.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

import net.ixlalor.h2launcher.CustomAppWidget;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherAppWidgetProviderInfo;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.util.AnalyticHelper;
import net.ixlalor.h2launcher.util.Logger;

public class ClockWidget implements CustomAppWidget{
    public static final String TAG = ClockWidget.class.getSimpleName();
    private static final String SETTINGS_NAME_KEYGUARD_CLOCK_STYLE = "keyguard_clock_widget";
    /**
     * Set by init and cleared by release; it is null before init and after release.
     */
    private static ClockWidget sInstance;
    public LauncherAppWidgetProviderInfo mProviderInfo;
    private int mClockStyle;
    private int mKeyguardClockStyle;
    /**
     * Set by a preview request that asks for a wallpaper update, and cleared by the root's next
     * layout change.
     */
    private boolean mAddingClockView = false;
    /**
     * Indexed by style; mClockLayoutNames, mClockThumbnail and mKeyguardClockPreviewImage each
     * have seven entries in the same order.
     */
    private final int[] mClockLayouts;
    private final String[] mClockLayoutNames ;
    private final int[] mClockPreviewImage = new int[0];
    private final int[] mClockThumbnail;
    private final int[] mKeyguardClockPreviewImage;
    private static final String CLOCK_STYLE = "clock_style";

    private Context mContext;
    private SharedPreferences mSharedPrefs;
    /**
     * Inflated views per style, held weakly so an unused one can be collected and inflated again
     * later.
     */
    private SparseArray<WeakReference<ViewGroup>> mClockCache;
    private ViewGroup mCustomWidgetRoot;

    public ClockWidget(Context context) {
        Logger.d(TAG, "ClockWidget init");
        mClockLayouts = new int[] {
                R.layout.clock_widget_digital_vertical,
                R.layout.clock_widget_digital_horizontal,
                R.layout.clock_widget_analog,
                R.layout.clock_widget_digital_horizontal_small,
                R.layout.clock_widget_digital_circle,
                R.layout.clock_widget_digital_vertical_red_one,
                R.layout.clock_widget_none};
        
        // A 0 entry means the style has no drawable.
        mClockThumbnail = new int[] {
                R.drawable.time_02_thumb,
                R.drawable.time_01_thumb,
                R.drawable.time_03_thumb,
                R.drawable.time_04_thumb,
                R.drawable.time_05_thumb,
                R.drawable.time_06_thumb,
                0 };

        mKeyguardClockPreviewImage = new int[] {
                R.drawable.time_01_preview,
                R.drawable.time_02_preview,
                R.drawable.time_03_preview,
                0, 0, 0,
                0
        };

        mClockLayoutNames = new String[] {
                "digital_vertical",
                "default",
                "analog",
                "digital_horizontal_small",
                "digital_circle",
                "digital_vertical_red_one",
                "blank"};

        mContext = context;
        mSharedPrefs = context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);
        mClockStyle = mSharedPrefs.getInt(CLOCK_STYLE, 0);
        mProviderInfo = new LauncherAppWidgetProviderInfo(context,this);
        mProviderInfo.canReorder = false;
        mKeyguardClockStyle = PreferencesHelper.getKeyguardClockStyle(mContext);
        mClockCache = new SparseArray<>();
    }
     /**
      * Builds the instance only on the first call; later calls ignore their context until release.
      */
     public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new ClockWidget(context);
        } 
    }
    public static ClockWidget getInstance() {
        return sInstance;
    }
    /**
     * Empties the cache and drops the singleton, so the next init rereads the saved styles.
     */
    public void release () {
        if (mClockCache != null) mClockCache.clear();
        sInstance = null;
    }
     public int getCount() {
           return mClockLayouts.length;
     }


    @Override
    public String getLabel() {
        return "Clock Widget";
    }

    @Override
    public int getPreviewImage() {
        int res;
        if (mClockStyle < mClockPreviewImage.length) {
            res = mClockPreviewImage[mClockStyle];
        } else {
            Logger.e(TAG, "preview image index is out of bound.");
            res = 0;
        }

        return res;
    }

    public int getPreviewImage(int style) {
        int res;

        if (style < mClockPreviewImage.length) {
            res = mClockPreviewImage[style];
        } else {
            Logger.e(TAG, "preview image index is out of bound.");
            res = 0;
        }

        return res;
    }

    public int getKeyguardPreviewImage() {
        return getKeyguardPreviewImage(mKeyguardClockStyle);
    }

    public int getKeyguardPreviewImage(int style) {
        int res;

        if (style < mKeyguardClockPreviewImage.length) {
            res = mKeyguardClockPreviewImage[style];
        } else {
            Logger.e(TAG, "keyguard preview image index is out of bound.");
            res = 0;
        }

        return res;
    }

    public int getThumbnail() {
        int res;

        if (mClockStyle < mClockThumbnail.length) {
            res = mClockThumbnail[mClockStyle];
        } else {
            Logger.e(TAG, "thumbnail index is out of bound.");
            res = 0;
        }

        return res;
    }

    public int getThumbnail(int style) {
        int res;

        if (style < mClockThumbnail.length) {
            res = mClockThumbnail[style];
        } else {
            Logger.e(TAG, "thumbnail index is out of bound.");
            res = 0;
        }

        return res;
    }
    
    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public int getWidgetLayout() {
        return getWidgetLayout(mClockStyle);
    }

    /**
     * Only the upper bound is checked: an index at or past the length logs and returns 0, and a
     * negative index throws ArrayIndexOutOfBoundsException. Example: style 7 returns 0.
     */
    public int getWidgetLayout(int style) {
        int res;
        if (style < mClockLayouts.length) {
            res = mClockLayouts[style];
        } else {
            Logger.e(TAG, "mClockStyle is out of bound.");
            res = 0;
        }
        return res;
    }

    /**
     * Fixed at four by two cells; the minimum spans match and resizing is off.
     */
    @Override
    public int getSpanX() {
        return 4;
    }

    @Override
    public int getSpanY() {
        return 2;
    }

    @Override
    public int getMinSpanX() {
        return 4;
    }

    @Override
    public int getMinSpanY() {
        return 2;
    }

    @Override
    public int getResizeMode() {
        return AppWidgetProviderInfo.RESIZE_NONE;
    }

    @Override
    public LauncherAppWidgetProviderInfo getProviderInfo() {
        return mProviderInfo;
    }

    /**
     * Called from ClockViewGroup.onAttachedToWindow with that view's parent; manageClockLayout
     * does nothing until it is set.
     */
    public void setClockWidgetRoot(ViewGroup root) {
        Logger.d(TAG, "setClockWidgetRoot:%s", root);
        mCustomWidgetRoot = root;
    }

    public ViewGroup getClockWidgetRoot() {
        return mCustomWidgetRoot;
    }

    public void previewClockStyle(int style, boolean updateWallpaperPreview) {
        manageClockLayout(style, updateWallpaperPreview);
    }

    /**
     * True while a preview waits for its layout pass or while the launcher is still updating the
     * wallpaper preview.
     */
    public boolean previewingClockStyle() {
        return mAddingClockView ||
                ((Launcher)mContext).isWallpaperPreviewUpdating();
    }

    /**
     * style indexes mClockLayoutNames directly, so it must be 0 to 6. apply writes the preference
     * asynchronously.
     */
    public void setClockStyle(int style) {
        Logger.d(TAG, "clockStyle:" + style + ", mClockStyle:" + mClockStyle);
        mClockStyle = style;
        mProviderInfo.initialLayout = getWidgetLayout();
        LauncherModel.updateClockWidgetProviderInfo(getWidgetLayout());
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(CLOCK_STYLE, mClockStyle);
        editor.apply();
        AnalyticHelper.get().putAnalytics("launcher.options.h2", "time_widget_home",mClockLayoutNames[mClockStyle]);
    }

    /**
     * Saves the lock-screen style in the launcher preferences and in global settings under
     * keyguard_clock_widget, where other apps can read it. The 0 to 6 range applies here too.
     */
    public void setKeyguardClockStyle(int style) {
        mKeyguardClockStyle = style;
        PreferencesHelper.setKeyguardClockStyle(mContext, mKeyguardClockStyle);
        Settings.Global.putInt(mContext.getContentResolver(),
				SETTINGS_NAME_KEYGUARD_CLOCK_STYLE, style);
        AnalyticHelper.get().putAnalytics("launcher.options.h2", "time_widget_lock",mClockLayoutNames[mKeyguardClockStyle]);
    }

    /**
     * Shows the view for style as the root's only child. A cached view that is still alive is
     * reused; otherwise the layout is inflated and cached.
     */
    private void manageClockLayout(int style, boolean updateWallpaperPreview) {
        if (getClockWidgetRoot() == null) {
            return;
        }
        ViewGroup customWidgetView = null;
        // check cache
        WeakReference<ViewGroup> weakRefer = mClockCache.get(style);
        if(weakRefer != null){
            customWidgetView = weakRefer.get();
        } 
        if (customWidgetView != null) {
            // A view can have only one parent, so a cached view still attached elsewhere must be
            // removed first, or addView throws IllegalStateException.
            final ViewParent parent = customWidgetView.getParent();
            
            if (parent != null) {
                Logger.d(TAG, "clock view already have parent, remove it! parent:%s", parent);
                ((ViewGroup) parent).removeView(customWidgetView);
            }
            Logger.d(TAG, "cached clock view, style:%d", style);

            mCustomWidgetRoot.removeAllViews();
            mCustomWidgetRoot.addView(customWidgetView);
        } else {
            Logger.d(TAG, "new clock view, style:%d", style);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            
            mCustomWidgetRoot.removeAllViews();
            // Inflated with no parent, so the layout root's params are dropped, and addView gives
            // the view the root's default params.
            customWidgetView = (ViewGroup)inflater.inflate(getWidgetLayout(style), null);
            mCustomWidgetRoot.addView(customWidgetView);
            
            mClockCache.put(style,  new WeakReference<>(customWidgetView));
        }

        // The listener fires on the root's next layout, once the new clock has a size; the shadow
        // and wallpaper preview can only be redrawn then.
        if (updateWallpaperPreview) {
            mAddingClockView = true;
            mCustomWidgetRoot.addOnLayoutChangeListener(new OnCustomWidgetRootLayoutChangeListener());
        }
    }

    /**
     * One-shot: the first call clears the pending flag and unregisters the listener. The root's
     * first child must be a ClockViewGroup, or the cast throws.
     */
    private class OnCustomWidgetRootLayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

            mAddingClockView = false;
            v.removeOnLayoutChangeListener(this);

            View clockView = mCustomWidgetRoot.getChildAt(0);
            
            if (clockView != null) {
                ((ClockViewGroup)clockView).updateShadowImmediately();
            }
            
            LauncherAppState.getInstance().getLauncher().updateWallpaperPreview();
        }
    }

    public int getClockStyle() {
        return mClockStyle;
    }

    public int getKeyguardClockStyle() {
        return mKeyguardClockStyle;
    }

}
