/*
 * Wraps one app widget as a quick page item: the constructor binds or reuses a widget id, loads
 * the provider info and places the widget's host view inside an inflated FrameLayout container.
 * mWidgetValid records whether all of that worked, and callers are expected to check isValid()
 * before using the views. When the item's view is attached, the container's parent gets a height
 * taken from the saved size, from the widget's content or from a default. During and after a user
 * resize, the new height is sent to the widget in dp, and the final pixel height is kept in mSize.
 */
package net.ixlalor.h2launcher.quickpage.widget;

import net.ixlalor.h2launcher.LauncherSettings;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.ixlalor.h2launcher.LauncherAppWidgetHost;
import net.ixlalor.h2launcher.LauncherAppWidgetProviderInfo;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.quickpage.QuickPageItem;
import net.ixlalor.h2launcher.quickpage.view.util.ViewGroupUtils;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.widget.WidgetConstant;

public class WidgetPanel extends QuickPageItem {
    private static final String TAG = WidgetPanel.class.getSimpleName();

    private AppWidgetManager mAppWidgetManager;
    private AppWidgetHostView mWidget;
    private LauncherAppWidgetHost mAppWidgetHost;
    private FrameLayout mParentView;
    private String mContent;
    private String mWidgetLabel;
    private int mAppWidgetId;
    private int mSize;
    private LauncherAppWidgetProviderInfo mAppWidgetProviderInfo;
    private boolean mWidgetValid;
    private Context mContext;
    private boolean mHasScrollableContent;
    private int mMinHeight;
    private int mResolvedMinHeight;

    public WidgetPanel(Context context, LauncherAppWidgetHost appWidgetHost,
                       ComponentName provider, int appWidgetId, int size, int index) {
        mContext = context;
        mId = index;
        mSize = size;

        mAppWidgetManager = AppWidgetManager.getInstance(mContext);

        // The permission method is looked up by reflection. Any of the three failures is only
        // logged, and construction goes on.
        try {
            Method bindAppWidgetPermission = mAppWidgetManager.getClass().getMethod(
                    "setBindAppWidgetPermission", String.class, boolean.class);
            bindAppWidgetPermission.invoke(mAppWidgetManager, mContext.getPackageName(), true);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "Failed to get method by reflection: ", e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "Failed to invoke the method by reflection: ", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Illegal access to the target: ", e);
        }

        mAppWidgetHost = appWidgetHost;
        LayoutInflater viewContainer = (LayoutInflater) mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParentView = (FrameLayout) viewContainer.inflate(R.layout.widget_panel_container, null);

        if (appWidgetId == -1) {
            mAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
            boolean allowed = mAppWidgetManager.bindAppWidgetIdIfAllowed(mAppWidgetId, provider);
            if (!allowed) {
                Logger.e(TAG, "bind widget failed, is the widget component valid?");
            }
            Logger.d(TAG, "allowed:%b, id:%d, component:%s", allowed, mAppWidgetId, provider.flattenToString());
        } else {
            mAppWidgetId = appWidgetId;
        }

        mAppWidgetProviderInfo = LauncherModel.getProviderInfo(
                context.getApplicationContext(), provider, UserHandleCompat.myUserHandle());

        // getAppWidgetInfo returns null for an id that is not bound to a provider, which marks the
        // panel invalid.
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(mAppWidgetId);
        boolean isWidgetValid = info != null;

        // The widget view is created only when both the launcher's provider info and the system's
        // binding exist. Otherwise mWidget stays null and getView() returns null.
        if (mAppWidgetProviderInfo != null && isWidgetValid) {
            mWidgetLabel = mAppWidgetProviderInfo.loadLabel(mContext.getPackageManager());
            mWidget = getWidgetView();
            if (mWidget != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                params.gravity = Gravity.CENTER;
                params.setMargins(0, 0, 0, 0);
                mWidget.setPadding(0, 0, 0, 0);

                // minHeight is stored here and later acts as the lower bound for the default
                // height in onItemViewAttached.
                mMinHeight = mAppWidgetProviderInfo.minHeight;
                mParentView.addView(mWidget, params);
                mParentView.setLayoutParams(params);
                // The widget's children are scanned for scrollable views only once, right after
                // the host view is created, so content added later does not change the result.
                mHasScrollableContent = ViewGroupUtils.hasScrollableChildren(mWidget);
                mWidgetValid = true;
                // This must run after mWidgetValid is set: isVerticalResize calls isInHouseWidget,
                // which returns false while the panel is not yet valid.
                mVerticalResizable = isVerticalResize(mAppWidgetProviderInfo);
            } else {
                mWidgetValid = false;
            }
        } else {
            mWidgetValid = false;
        }
    }

    /**
     * Widgets outside the in-house list are always reported as vertically resizable. In-house
     * widgets are resizable only if their resizeMode has the RESIZE_VERTICAL bit.
     */
    private boolean isVerticalResize(LauncherAppWidgetProviderInfo info) {
        boolean isResizeable = true;
        if (isInHouseWidget()) {
            isResizeable = (info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) ==
                    AppWidgetProviderInfo.RESIZE_VERTICAL;
        }
        return isResizeable;
    }

    @Override
    public int getViewType() {
        return LauncherSettings.QuickPage.WIDGET;
    }

    @Override
    public int getIndex() {
        return mId;
    }

    @Override
    public String getTitle() {
        // The label is only loaded for a valid widget, so the generic panel name is shown
        // otherwise.
        return mWidgetLabel == null ? mContext.getString(R.string.widget_panel) : mWidgetLabel;
    }

    @Override
    public String getContent() {
        return mContent;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public boolean hasScrollableContent() {
        return mHasScrollableContent;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View getParent() {
        return mParentView;
    }

    @Override
    public View getView() {
        return mWidget;
    }

    @Override
    public View getEmptyView() {
        return null;
    }

    @Override
    public int getMinHeight() {
        // This reads the provider's minResizeHeight, not the mMinHeight field set in the
        // constructor.
        return mAppWidgetProviderInfo.minResizeHeight;
    }

    @Override
    public int getMaxHeight() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.quick_page_item_max_size);
    }

    @Override
    public int getStandardHeight(int currentViewHeight) {
        // The height passed in is returned unchanged.
        return currentViewHeight;
    }

    @Override
    public void onItemViewAttached() {
        // The height is set on the container's parent, not on the container. If the container is
        // not attached yet, nothing happens.
        final ViewGroup parent = (ViewGroup) mParentView.getParent();

        if (parent != null) {
            // An mSize other than -1 is a pixel height saved by an earlier resize, and it wins
            // over any computed default.
            if (mSize != -1) {
                parent.getLayoutParams().height = mSize;
                parent.requestLayout();
            } else {
                final int defaultHeight = mContext.getResources().getDimensionPixelSize(R.dimen.widget_panel_container_size);
                if (isWrapContentWidget()) {
                    parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    parent.requestLayout();
                    // The measured height is only known after layout, so it is read in a posted
                    // runnable. It is capped at the default; e.g. measured 300 px with a 400 px
                    // default gives 300.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            mResolvedMinHeight = parent.getMeasuredHeight() < defaultHeight ?
                                    parent.getMeasuredHeight() : defaultHeight;
                        }
                    });
                } else {
                    int width = convertPxToDp(mAppWidgetProviderInfo.minWidth);
                    // The larger of the default and the provider minHeight is used; e.g. default
                    // 400 px and minHeight 250 gives 400.
                    int resizedHeight = defaultHeight > mMinHeight ?
                            defaultHeight : mMinHeight;
                    parent.getLayoutParams().height = resizedHeight;
                    parent.requestLayout();
                    // Min and max sizes are passed the same values, so the widget sees a single
                    // fixed size in dp.
                    mWidget.updateAppWidgetSize(
                            null,
                            width,
                            convertPxToDp(resizedHeight),
                            width,
                            convertPxToDp(resizedHeight)
                    );
                }
            }
        }
    }

    @Override
    public void onUiComponentChanged() {
    }

    @Override
    public void onContainerVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onItemResizeProgress(final int height) {
        // The width always comes from the provider's minWidth, so only the height changes during a
        // resize.
        int width = convertPxToDp(mAppWidgetProviderInfo.minWidth);
        int resizedHeight = convertPxToDp(height);
        mWidget.updateAppWidgetSize(
                null,
                width,
                resizedHeight,
                width,
                resizedHeight
        );
    }

    @Override
    public void onItemResizeFinished() {
        // The container's measured pixel height becomes the saved size that onItemViewAttached
        // applies next time.
        mSize = mParentView.getMeasuredHeight();
        int resizedHeight = convertPxToDp(mSize);
        mWidget.updateAppWidgetSize(
                null,
                convertPxToDp(mAppWidgetProviderInfo.minWidth),
                resizedHeight,
                convertPxToDp(mAppWidgetProviderInfo.minWidth),
                resizedHeight);
        notifyItemSizeChanged();
    }

    private int convertPxToDp(int pxValue) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest dp: 250 px at density 1.5 is
        // 166.67, plus 0.5 is 167.17, giving 167.
        return (int) (pxValue / displayMetrics.density + 0.5);
    }

    @Override
    public void onRemove() {
    }

    public boolean isValid() {
        return mWidgetValid;
    }

    public AppWidgetProviderInfo getWidgetInfo() {
        return mAppWidgetProviderInfo;
    }

    public int getWidgetId() {
        return mAppWidgetId;
    }

    public void setContent(String content) {
        mContent = content;
    }

    private AppWidgetHostView getWidgetView() {
        AppWidgetHostView view = mAppWidgetHost.createView(mContext, mAppWidgetId, mAppWidgetProviderInfo);
        // Each host view gets a freshly generated id, unique within the process.
        int id = View.generateViewId();
        view.setId(id);
        return view;
    }

    private boolean isWrapContentWidget() {
        // These widgets get WRAP_CONTENT height on attach instead of a fixed default.
        return isInHouseWidget() || isPartnerWidget();
    }

    private boolean isInHouseWidget() {
        boolean isInHouseWidget = false;
        // Returns false for an invalid panel without reading the provider info. Otherwise the
        // provider component is compared with each entry in the list.
        if (isValid()) {
            for (ComponentName component : WidgetConstant.IN_HOUSE_WIDGET_LIST) {
                if (component.equals(mAppWidgetProviderInfo.provider)) {
                    isInHouseWidget = true;
                    break;
                }
            }
        }
        return isInHouseWidget;
    }

    private boolean isPartnerWidget() {
        boolean isInHouseWidget = false;
        // Same check as isInHouseWidget, but against the partner list.
        if (isValid()) {
            for (ComponentName component : WidgetConstant.PARTNER_WIDGET_LIST) {
                if (component.equals(mAppWidgetProviderInfo.provider)) {
                    isInHouseWidget = true;
                    break;
                }
            }
        }
        return isInHouseWidget;
    }
}
